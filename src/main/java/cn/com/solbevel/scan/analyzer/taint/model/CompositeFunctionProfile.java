/*
 * Presents two function profiles, a read profile and a read/write profile, as one profile. Each
 * list query asks the read profile first and then appends the read/write profile's answer, keeping
 * duplicates. Boolean queries are true when either side is true. Both profiles are dereferenced on
 * every call, so neither may be null.
 */
package cn.com.solbevel.scan.analyzer.taint.model;

import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.model.ParameterLocation;
import cn.com.solbevel.scan.util.Twin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * {@link FunctionProfile} that aggregates other {@link FunctionProfile}s.
 */
final class CompositeFunctionProfile extends FunctionProfile {

    /**
     * Set once in the constructor. Its entries always come before those of readWriteProfile in
     * each combined list.
     */
    private final FunctionProfile readProfile;
    private final FunctionProfile readWriteProfile;

    public CompositeFunctionProfile(FunctionProfile readProfile, FunctionProfile readWriteProfile) {

        this.readProfile = readProfile;
        this.readWriteProfile = readWriteProfile;
    }

    @Override
    public List<Pair<ParameterLocation, Node>> getSinks(IRFunCall callSite) {

        // A fresh list is built on each call, so callers may change it without touching either
        // underlying profile.
        ArrayList<Pair<ParameterLocation, Node>> result = new ArrayList<>();
        result.addAll(readProfile.getSinks(callSite));
        result.addAll(readWriteProfile.getSinks(callSite));
        return result;
    }

    @Override
    public List<Pair<ParameterLocation, Node>> getSources(IRFunCall callSite) {

        ArrayList<Pair<ParameterLocation, Node>> result = new ArrayList<>();
        result.addAll(readProfile.getSources(callSite));
        result.addAll(readWriteProfile.getSources(callSite));
        return result;
    }

    @Override
    public List<Pair<Twin<ParameterLocation>, PassthroughNode>> getPassthroughs(IRFunCall callSite) {

        ArrayList<Pair<Twin<ParameterLocation>, PassthroughNode>> result = new ArrayList<>();
        result.addAll(readProfile.getPassthroughs(callSite));
        result.addAll(readWriteProfile.getPassthroughs(callSite));
        return result;
    }

    @Override
    public String getRenderSummary() {

        // The two summaries are rendered one after the other and separated by a single newline.
        return readProfile.getRenderSummary() + "\n" + readWriteProfile.getRenderSummary();
    }

    /**
     * Sinks with the read profile first followed by the read/write profile
     */
    @Override
    public List<Pair<ParameterLocation, Node>> getSinksForRender() {

        ArrayList<Pair<ParameterLocation, Node>> result = new ArrayList<>();
        result.addAll(readProfile.getSinksForRender());
        result.addAll(readWriteProfile.getSinksForRender());
        return result;
    }

    /**
     * Sources with the read profile first followed by the read/write profile
     */
    @Override
    public List<Pair<ParameterLocation, Node>> getSourcesForRender() {

        ArrayList<Pair<ParameterLocation, Node>> result = new ArrayList<>();
        result.addAll(readProfile.getSourcesForRender());
        result.addAll(readWriteProfile.getSourcesForRender());
        return result;
    }

    /**
     * Passthroughs with the read profile first followed by the read/write profile
     */
    @Override
    public List<Pair<Twin<ParameterLocation>, PassthroughNode>> getPassthroughsForRender() {

        ArrayList<Pair<Twin<ParameterLocation>, PassthroughNode>> result = new ArrayList<>();
        result.addAll(readProfile.getPassthroughsForRender());
        result.addAll(readWriteProfile.getPassthroughsForRender());
        return result;
    }

    @Override
    public Collection<TaintModel.Issue> getRootsForRender() {

        ArrayList<TaintModel.Issue> result = new ArrayList<>();
        result.addAll(readProfile.getRootsForRender());
        result.addAll(readWriteProfile.getRootsForRender());
        return result;
    }

    @Override
    public List<EntryPoint> getEntryPoints(IRFunDecl decl) {

        ArrayList<EntryPoint> result = new ArrayList<>();
        result.addAll(readProfile.getEntryPoints(decl));
        result.addAll(readWriteProfile.getEntryPoints(decl));
        return result;
    }

    @Override
    public List<Pair<ParameterLocation, PassthroughNode>> getCleanses(IRFunCall callSite) {

        ArrayList<Pair<ParameterLocation, PassthroughNode>> result = new ArrayList<>();
        result.addAll(readProfile.getCleanses(callSite));
        result.addAll(readWriteProfile.getCleanses(callSite));
        return result;
    }

    @Override
    public MapFunctionProfile getMapRuleProfile() {

        // The read profile wins when it has a map rule. Otherwise the answer comes from the
        // read/write profile, even if that one has no map rule either.
        if (this.readProfile.hasMapRule()) {
            return this.readProfile.getMapRuleProfile();
        } else {
            return this.readWriteProfile.getMapRuleProfile();
        }
    }

    @Override
    public boolean isGenerated() {

        // A composite counts as generated if either part is generated, so one generated part is
        // enough to make the whole report true.
        return this.readProfile.isGenerated() || this.readWriteProfile.isGenerated();
    }

    @Override
    public boolean hasMapRule() {

        return this.readProfile.hasMapRule() || this.readWriteProfile.hasMapRule();
    }
}
