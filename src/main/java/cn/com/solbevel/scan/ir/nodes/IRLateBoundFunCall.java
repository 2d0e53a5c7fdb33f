/*
 * Models a function call that this node does not resolve itself. It reports no primary resolution
 * and an empty resolution list. Its name comes from the unique name held in node data: on first
 * request a trailing "~digits" suffix is stripped and the result is cached as the simple name, so
 * later getName calls reuse it. For C#, whether an implicit this argument is passed follows the
 * single cached call target; in every other case the call claims one.
 */
package cn.com.solbevel.scan.ir.nodes;

import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.scan.analyzer.callgraph.CallTarget;
import cn.com.solbevel.scan.ir.IRVisitor;
import cn.com.solbevel.scan.ir.nodes.data.IRLateBoundFunCallData;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.metadata.FunMeta;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * "Call-by-name" function applications and function pointer invocations.
 */
public class IRLateBoundFunCall extends IRFunCall {

    public IRLateBoundFunCall() {
        super();
    }

    public IRLateBoundFunCall(SourceInfoProducer si) {
        super(si);
    }

    /**
     * Requires a non-null unique name. The m.start() > 0 test keeps a name that is nothing but the
     * suffix, so "~12" stays "~12" rather than becoming empty. A name with no suffix is returned
     * unchanged. The result is also stored as the simple name.
     */
    private String computeSimpleName() {
        // Strip the trailing "~N" suffix from the unique name to get the source-code level name.
        // For example, Namespace::func would have the unique form
        // Namespace::func~0
        // and we need to strip the suffix to get back to the source-level name
        // Namespace::func
        Pattern p = Pattern.compile("~\\d+$");
        final String uniqueName = this.nodeData.getUniqueName();
        Matcher m = p.matcher(uniqueName);
        final String simpleName = m.find() && m.start() > 0 ? uniqueName.substring(0, m.start()) : uniqueName;
        this.getNodeData().setSimpleName(simpleName);
        return simpleName;
    }

    public String getName() {
        return getNodeData().getSimpleName() != null ? getNodeData().getSimpleName() : this.computeSimpleName();
    }

    public FunMeta getPrimaryFunResolution() {
        return null;
    }

    @NotNull
    public List<FunMeta> getFunResolutions() {
        return Collections.emptyList();
    }

    /**
     * Only the unique name is copied explicitly; the simple name is left for getName to recompute
     * on the copy.
     */
    public IRLateBoundFunCall clone() {
        IRLateBoundFunCall retVal = new IRLateBoundFunCall(this);
        retVal.getNodeData().setUniqueName(this.nodeData.getUniqueName());
        this.cloneOtherStuff(retVal);
        this.cloneAnnotations(retVal);
        return retVal;
    }

    public boolean hasImplicitOuterThisArg() {
        return false;
    }

    /**
     * Only a C# call with exactly one cached target defers to that target; zero or several targets
     * fall through to true.
     */
    public boolean hasImplicitThisArg() {
        if (this.getLanguage() == Language.CSHARP) {
            List<CallTarget> targets = getCachedTargets();
            if (targets.size() == 1) {
                CallTarget ct = targets.get(0);
                return ct.getTarget().hasImplicitThisArg();
            }
        }
        return true;
    }

    public boolean hasExplicitThisArg() {
        return false;
    }

    public boolean hasImplicitGlobalsArg() {
        return false;
    }

    @Override
    public <P, R> R accept(IRVisitor<P, R> v, P params) {
        return v.visit(this, params);
    }

    @Override
    protected void initNodeData() {
        nodeData = new IRLateBoundFunCallData();
    }

    @Override
    public IRLateBoundFunCallData getNodeData() {
        return (IRLateBoundFunCallData) nodeData;
    }

    public void setNodeData(IRLateBoundFunCallData nodeData) {
        this.nodeData = nodeData;
    }
}
