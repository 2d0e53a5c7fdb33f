/*
 * Memoizes function profiles from a taint model under one fixed access-path limit. It fetches a
 * profile singly through getProfile or in batches through cacheProfiles, and a cached profile is
 * then served from the local map for as long as the cache exists.
 */
package cn.com.solbevel.scan.analyzer.taint;

import cn.com.solbevel.scan.analyzer.callgraph.CallTarget;
import cn.com.solbevel.scan.analyzer.taint.model.FunctionProfile;
import cn.com.solbevel.scan.analyzer.taint.model.TaintModel;
import cn.com.solbevel.scan.metadata.FunMeta;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Caches profiles in a local map, so that a piece of code involving multiple profile
 * lookups sees each profile fetched from the model only once.
 */
public class ProfileCache {

    private final Map<FunMeta, FunctionProfile> cache = new HashMap<>();

    private final TaintModel model;
    private final TaintModel.AccessPathLimit pathLimit;

    public ProfileCache(@NotNull final TaintModel model,
                        @NotNull final TaintModel.AccessPathLimit pathLimit) {
        this.model = model;
        this.pathLimit = pathLimit;
    }

    public FunctionProfile getProfile(final FunMeta tgt) {
        FunctionProfile result = cache.get(tgt);
        // A null profile does not count as a hit here, so a target whose profile is null is looked
        // up in the model again on each call.
        if (result != null) return result;

        result = model.getProfile(tgt, pathLimit);
        cache.put(tgt, result);

        return result;
    }

    public void cacheProfiles(final Collection<CallTarget> targets) {

        cacheProfiles(targets.stream()
                .map(CallTarget::getTarget)
                .collect(Collectors.toCollection(HashSet::new))
        );
    }

    /**
     * Removes already-cached targets from the given set itself, so the caller's set is changed and
     * must be modifiable; only the rest are fetched in one batch call, which is skipped when
     * nothing remains.
     */
    public void cacheProfiles(final Set<FunMeta> needed) {

        for (final Iterator<FunMeta> iter = needed.iterator(); iter.hasNext(); ) {
            final FunMeta tgt = iter.next();
            if (cache.containsKey(tgt)) iter.remove();
        }

        if (!needed.isEmpty()) {
            cache.putAll(model.getProfiles(needed, pathLimit));
        }
    }

}
