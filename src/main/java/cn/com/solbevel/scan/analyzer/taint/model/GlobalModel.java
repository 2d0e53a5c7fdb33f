/*
 * Keeps one taint profile per global storage and records, for each function, which globals and
 * access paths that function last wrote. updateGlobalTaint runs under the write lock. It groups a
 * function's global taints by storage and limited path, then merges each group into that storage's
 * profile. It then clears links for globals or paths the function wrote before but no longer
 * writes. Finally it stores the new record and compacts the changed profiles. getTaintForGlobal
 * reads profiles under the read lock.
 */
package cn.com.solbevel.scan.analyzer.taint.model;

import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.StorageMeta;
import cn.com.solbevel.scan.model.AccessPath;
import cn.com.solbevel.scan.util.Timer;
import cn.com.solbevel.scan.util.collections.ThreadSafe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Triple;
import org.jetbrains.annotations.Nullable;

public class GlobalModel {

	/**
	 * updateGlobalTaint takes the write lock and getTaintForGlobal takes the read lock.
	 */
	private ReadWriteLock readWriteLock = new ReentrantReadWriteLock();

	/**
	 * Returns the backing map itself, without taking the lock, so callers see later updates.
	 */
	public Map<StorageMeta, GlobalProfile> getGlobalProfiles() {
		return globalProfiles;
	}

	private Map<StorageMeta, GlobalProfile> globalProfiles = new HashMap<>();

	/**
	 * Per function, the limited access paths it wrote to each global in its latest update; this
	 * becomes the old state for the next update of the same function.
	 */
	private Map<FunMeta, Map<StorageMeta, Set<AccessPath>>> relationStorageMetas = new HashMap<>();

	private Map<StorageMeta, Boolean> nonPropGlobals = new HashMap<>();

	private boolean isNonPropagatingGlobal(StorageMeta global) {
		// Inserts false for a global checked for the first time, so every global passed here gains
		// a map entry.
		return nonPropGlobals.computeIfAbsent(global, k -> false);
	}

	public Set<StorageMeta> updateGlobalTaint(FunMeta function,
											 List<Triple<StorageMeta, AccessPath, Link>> globTaints,
											 Debug.Visit debug) {
		readWriteLock.writeLock().lock();
		try {
			if (TaintModel.DISABLE_GLOBAL_TAINT) {
				return Collections.emptySet();
			}
			// A TreeSet, so the returned globals come out in StorageMeta's natural order.
			Set<StorageMeta> changed = new TreeSet<>();

			Map<StorageMeta, Map<AccessPath, List<Link>>> storageMetaAccessPathLinks = new HashMap<>();
			for (Triple<StorageMeta, AccessPath, Link> globTaint : globTaints) {
				StorageMeta storageMeta = globTaint.getLeft();
				if (isNonPropagatingGlobal(storageMeta)) {
					continue;
				}
				// Groups the taints first by storage and then by limited path, so each profile
				// gets one merged update per call.
				Map<AccessPath, List<Link>> accessPathLinks = storageMetaAccessPathLinks.get(globTaint.getLeft());
				if (accessPathLinks == null) {
					accessPathLinks = new HashMap<>();
					storageMetaAccessPathLinks.put(globTaint.getLeft(), accessPathLinks);
				}
				GlobalProfile
						globalProfile =
						getOrCreateGlobalProfile(storageMeta);
				TaintModel.AccessPathLimit limit = globalProfile.getLimit();
				AccessPath accessPath = globTaint.getMiddle();
				// Trims the path to the profile's limit; a null result means the path is dropped
				// and its link is ignored.
				AccessPath limPath = TaintModel.Limiters.checkAccessPath(storageMeta.getSourceLanguage(), accessPath,
																 limit, 0);
				if (limPath == null) {
					continue;
				}
				// For example, a path of length 5 limited to 3 bumps the counter and logs the drop
				// from 5 to 3.
				if (limPath.size() < accessPath.size()) {
					Timer.incrementCounter("Taint.limited.global");
					debug.def(() -> "Tightened path on " + storageMeta +
							" from " + accessPath.size() +
							" to " + limPath.size());
				}

				// Distinct paths that limit to the same path share one link list here.
				List<Link> links = accessPathLinks.get(limPath);
				if (links == null) {
					links = new ArrayList<>();
					accessPathLinks.put(limPath, links);
				}
				links.add(globTaint.getRight());
			}


			// Holds the key-set views of the grouped maps, so the record matches exactly the
			// limited paths written in this pass.
			Map<StorageMeta, Set<AccessPath>> newRelationStorageMetas = new HashMap<>();
			List<GlobalProfile> compactGlobalProfiles = new ArrayList<>();
			for (Map.Entry<StorageMeta, Map<AccessPath, List<Link>>> entry : storageMetaAccessPathLinks.entrySet()) {
				StorageMeta storageMeta = entry.getKey();
				Map<AccessPath, List<Link>> accessPathLinks = entry.getValue();

				GlobalProfile
						globalProfile =
						getOrCreateGlobalProfile(storageMeta);
				// Only profiles whose links actually changed are reported as changed and compacted
				// afterwards.
				boolean update = globalProfile.updateLinks(function, accessPathLinks, debug);
				if (update) {
					changed.add(storageMeta);
					compactGlobalProfiles.add(globalProfile);
				}
				newRelationStorageMetas.put(storageMeta, accessPathLinks.keySet());
			}

			//移除无匹配的全局变量，包括变量和字段

			Map<StorageMeta, Set<AccessPath>> oldRelationStorageMetas = relationStorageMetas.get(function);
			if (oldRelationStorageMetas != null) {
				// Re-limits the recorded paths with each profile's current limit, so old and new
				// sets are compared in the same form.
				updateOldRelationStorageMetas(oldRelationStorageMetas);
				//在旧的信息中查找新的信息中不存在的全局变量清理
				Set<StorageMeta> oldKeySet = oldRelationStorageMetas.keySet();
				Set<StorageMeta> newKeySet = newRelationStorageMetas.keySet();
				//找出旧的信息中有，新的信息中没有的全局变量
				Collection<StorageMeta> subtractStorageMetas = CollectionUtils.subtract(oldKeySet, newKeySet);
				// Globals the function wrote before but not in this pass lose every link this
				// function had recorded on them.
				for (StorageMeta subtractStorageMeta : subtractStorageMetas) {
					Set<AccessPath> oldAccessPaths = oldRelationStorageMetas.get(subtractStorageMeta);
					boolean update = clear(function, subtractStorageMeta, oldAccessPaths, debug);
					if (update) {
						changed.add(subtractStorageMeta);
					}
				}

				//找出旧的信息中有，新的信息中也有的全局变量
				Collection<StorageMeta> intersectionStorageMetas = CollectionUtils.intersection(oldKeySet, newKeySet);
				// For globals written both times, only the paths no longer written are cleared;
				// for example, old {a.b, a.c} and new {a.b} clear only a.c.
				for (StorageMeta intersectionStorageMeta : intersectionStorageMetas) {
					Set<AccessPath> oldAccessPaths = oldRelationStorageMetas.get(intersectionStorageMeta);
					if (CollectionUtils.isEmpty(oldAccessPaths)) {
						assert false;
						continue;
					}
					Set<AccessPath> newAccessPaths = newRelationStorageMetas.get(intersectionStorageMeta);
					Collection<AccessPath> subtractAccessPaths = null;
					if (CollectionUtils.isEmpty(newAccessPaths)) {
						assert false;
						subtractAccessPaths = oldAccessPaths;
					} else {
						subtractAccessPaths = CollectionUtils.subtract(oldAccessPaths, newAccessPaths);
					}
					if (subtractAccessPaths.isEmpty()) {
						continue;
					}
					boolean update = clear(function, intersectionStorageMeta, subtractAccessPaths, debug);
					if (update) {
						changed.add(intersectionStorageMeta);
					}
				}
			}

			// Replaces the function's record, so the next update diffs against this pass.
			relationStorageMetas.put(function, newRelationStorageMetas);

			// Compaction runs after all links and clears are applied, so each profile is compacted
			// in its final state for this call.
			for (GlobalProfile compactGlobalProfile : compactGlobalProfiles) {
				compactGlobalProfile.compactMaybe(debug);
			}
			return changed;
		} finally {
			readWriteLock.writeLock().unlock();
		}
	}

	private void updateOldRelationStorageMetas(Map<StorageMeta, Set<AccessPath>> oldRelationStorageMetas) {
		for (Map.Entry<StorageMeta, Set<AccessPath>> entry : oldRelationStorageMetas.entrySet()) {
			StorageMeta storageMeta = entry.getKey();
			Set<AccessPath> oldValues = entry.getValue();
			GlobalProfile globalProfile = getOrCreateGlobalProfile(storageMeta);
			TaintModel.AccessPathLimit limit = globalProfile.getLimit();
			Set<AccessPath> newValues = new HashSet<>();
			for (AccessPath oldValue : oldValues) {
				AccessPath limPath = TaintModel.Limiters.checkAccessPath(storageMeta.getSourceLanguage(), oldValue,
																 limit, 0);
				if (limPath == null) {
					continue;
				}
				newValues.add(limPath);
			}
			// Rewrites the old record in place with the limited paths; paths the limit now rejects
			// are gone from it.
			entry.setValue(newValues);
		}
	}

	public void clear() {
		// Drops the lock along with all data; the locking methods dereference it, so none of them
		// may run after this.
		readWriteLock = null;
		globalProfiles.clear();
		relationStorageMetas.clear();
		nonPropGlobals.clear();
	}

	private GlobalProfile getGlobalProfile(StorageMeta storageMeta) {
		return globalProfiles.get(storageMeta);
	}

	/**
	 * Only reached from updateGlobalTaint while the write lock is held.
	 */
	private GlobalProfile getOrCreateGlobalProfile(StorageMeta storageMeta) {
		GlobalProfile globalProfile = globalProfiles.get(storageMeta);
		if (globalProfile == null) {
			globalProfile = new GlobalProfile(storageMeta);
			globalProfiles.put(storageMeta, globalProfile);
		}
		return globalProfile;
	}

	private boolean clear(FunMeta function, StorageMeta storageMeta, Collection<AccessPath> accessPaths, Debug.Visit
			debug) {
		GlobalProfile globalProfile = getGlobalProfile(storageMeta);
		// Reaching this point without a profile breaks an expected invariant; it is reported as no
		// change.
		if (globalProfile == null) {
			assert false;
			return false;
		}
		return globalProfileClear(globalProfile, function, storageMeta, accessPaths, debug);
	}

	private boolean globalProfileClear(GlobalProfile globalProfile, FunMeta function, StorageMeta storageMeta,
			Collection<AccessPath> accessPaths, Debug.Visit debug) {
		boolean update = globalProfile.clearLinks(function, accessPaths, debug);
		if (update) {
			// A profile emptied by the clear is removed, so readers get an empty map and a later
			// update creates a fresh profile.
			if (globalProfile.isEmpty()) {
				globalProfiles.remove(storageMeta);
			}
		} else {
			// A clear that changed nothing is expected to leave a non-empty profile.
			assert !globalProfile.isEmpty();
		}
		return update;
	}

	@ThreadSafe
	public Map<AccessPath, ? extends Node> getTaintForGlobal(StorageMeta storageMeta) {
		// The lock covers only the lookup and the call to getData, not later use of the returned
		// map.
		readWriteLock.readLock().lock();
		try {
			GlobalProfile globalProfile = getGlobalProfile(storageMeta);
			if (globalProfile == null) {
				return Collections.emptyMap();
			}
			return globalProfile.getData();
		} finally {
			readWriteLock.readLock().unlock();
		}
	}


	/**
	 * Get the node with given target for the targeted source.
	 *
	 * @return the node or null if target does not exist.
	 */
	@Nullable
	@ThreadSafe
	public Node getTaintForGlobalTarget(SMTargetedLink smTargetedLink) {
		// Looks up the profile without taking the read lock, unlike getTaintForGlobal.
		GlobalProfile globalProfile = getGlobalProfile(smTargetedLink.getGlobal());
		if (globalProfile == null) {
			return null;
		}
		return globalProfile.getNode(smTargetedLink.getPath());
	}

}
