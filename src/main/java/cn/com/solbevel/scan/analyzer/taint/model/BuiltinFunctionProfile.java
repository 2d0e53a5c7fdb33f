/*
 * Answers the taint analysis's profile queries for a builtin function from the
 * BuiltinPassthroughAttribute on its InternalFunMeta. Sinks, sources, entry points and cleanses
 * are always empty. Only passthroughs report flow: when the attribute is present, taint moves from
 * each call argument into the return value. All passthroughs share one fixed node that adds no
 * sub-path and no flag change.
 */
package cn.com.solbevel.scan.analyzer.taint.model;

import cn.com.solbevel.java.rules.DataflowRule;
import cn.com.solbevel.java.rules.flags.TaintFlagTransformation;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.metadata.InternalFunMeta;
import cn.com.solbevel.scan.model.AccessPath;
import cn.com.solbevel.scan.model.Parameter;
import cn.com.solbevel.scan.model.ParameterLocation;
import cn.com.solbevel.scan.util.Twin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public class BuiltinFunctionProfile extends FunctionProfile {

    private final InternalFunMeta function;
    /**
     * Shared by every passthrough this profile reports. It has an empty sub-path, no-op flag
     * operations, no rule, depth 0, confidence 1.0 and no aliasing, so a builtin step carries
     * taint through unchanged and at full confidence.
     */
    private final PassthroughNode passthroughNode = new PassthroughNode() {

        @Override
        public TaintPath getSubPath() {

            return TaintPath.getEMPTYPATH();
        }

        @Override
        public TaintFlagTransformation getFlagOps() {

            return TaintFlagTransformation.NOOP_SEQUENCE;
        }

        @Override
        public DataflowRule getRule() {

            return null;
        }

        @Override
        public int getDepth() {

            return 0;
        }

        @Override
        public float getConfidence() {

            return 1.0f;
        }

        @Override
        public boolean isAliasing() {

            return false;
        }
    };

    public BuiltinFunctionProfile(InternalFunMeta function) {

        this.function = function;
    }

    @Override
    public List<Pair<ParameterLocation, Node>> getSinks(IRFunCall callSite) {

        return Collections.emptyList();
    }

    @Override
    public List<Pair<ParameterLocation, Node>> getSources(IRFunCall callSite) {

        return Collections.emptyList();
    }

    @Override
    public List<Pair<Twin<ParameterLocation>, PassthroughNode>> getPassthroughs(IRFunCall callSite) {

        // A null attribute means the builtin moves no taint, and the method returns an empty list.
        // Otherwise there is one pair per argument, so a call with no arguments also gives an
        // empty, though mutable, list.
        BuiltinPassthroughAttribute attribute = function.getBuiltinPassthroughAttribute();
        if (attribute != null) {
            List<Pair<Twin<ParameterLocation>, PassthroughNode>> result = new ArrayList<>();
            // Every pair shares this single target location. For example, under ARRAY_INIT a
            // three-argument call yields three pairs, each ending at RETURN with the composed
            // identity, dereference and unknown-index path.
            ParameterLocation plOut = new ParameterLocation(Parameter.RETURN, attribute.outboundAccessPath);
            for (IRLocation arg : callSite.getArglist()) {
                // The whole argument value, through the identity path, is the source of the flow.
                ParameterLocation plIn = new ParameterLocation(Parameter.forArgument(arg), AccessPath.IDENTITY);
                Twin<ParameterLocation> ppTwin = new Twin<>(plIn, plOut);
                result.add(Pair.of(ppTwin, this.passthroughNode));
            }
            return result;
        }
        return Collections.emptyList();
    }

    @Override
    public List<EntryPoint> getEntryPoints(IRFunDecl decl) {

        return Collections.emptyList();
    }

    @Override
    public List<Pair<ParameterLocation, PassthroughNode>> getCleanses(IRFunCall callSite) {

        return Collections.emptyList();
    }
}
