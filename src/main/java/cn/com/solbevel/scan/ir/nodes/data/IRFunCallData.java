/*
 * Holds everything a call node carries: a unique name, argument locations, argument names,
 * explicit type arguments, a virtual-dispatch flag, candidate FunMeta resolutions, alternative
 * call nodes and a list of CallTarget values. Subclasses for function-pointer calls and
 * alternative calls add their own fields on top. Every field is a plain reference or flag with no
 * checks, and the lists are stored and returned as given, not copied.
 */
package cn.com.solbevel.scan.ir.nodes.data;

import cn.com.solbevel.scan.analyzer.callgraph.CallTarget;
import cn.com.solbevel.scan.ir.nodes.IRAlternativeFunCall;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRType;
import cn.com.solbevel.scan.metadata.FunMeta;

import java.util.List;

public class IRFunCallData extends IRNodeData {
    private String uniqueName;
    private List<IRLocation> arglist;
    /**
     * Extra call nodes that stand beside this one; the IRAlternativeFunCall type is backed by
     * IRAlternativeFunCallData, which subclasses this class.
     */
    private List<IRAlternativeFunCall> altCalls;

    /**
     * Defaults to false until setVirtual is called.
     */
    private boolean virtual;

    private List<IRType> typeArguments;

    private List<String> argNames;

    /**
     * Can hold several candidates at once; it is null until set.
     */
    private List<FunMeta> funResolutions;

    /**
     * Nothing in this class fills or clears this list. Whoever changes the arguments or
     * resolutions must also reset it if it has to stay in step.
     */
    private List<CallTarget> cachedTargets;

    public String getUniqueName() {
        return uniqueName;
    }

    public void setUniqueName(String uniqueName) {
        this.uniqueName = uniqueName;
    }

    public List<IRLocation> getArglist() {
        return arglist;
    }

    public void setArglist(List<IRLocation> arglist) {
        this.arglist = arglist;
    }

    public List<IRAlternativeFunCall> getAltCalls() {
        return altCalls;
    }

    public void setAltCalls(List<IRAlternativeFunCall> altCalls) {
        this.altCalls = altCalls;
    }

    public boolean isVirtual() {
        return virtual;
    }

    public void setVirtual(boolean virtual) {
        this.virtual = virtual;
    }

    public List<IRType> getTypeArguments() {
        return typeArguments;
    }

    public void setTypeArguments(List<IRType> typeArguments) {
        this.typeArguments = typeArguments;
    }

    public List<String> getArgNames() {
        return argNames;
    }

    public void setArgNames(List<String> argNames) {
        this.argNames = argNames;
    }

    public List<FunMeta> getFunResolutions() {
        return funResolutions;
    }

    public void setFunResolutions(List<FunMeta> funResolutions) {
        this.funResolutions = funResolutions;
    }

    public List<CallTarget> getCachedTargets() {
        return cachedTargets;
    }

    public void setCachedTargets(List<CallTarget> cachedTargets) {
        this.cachedTargets = cachedTargets;
    }
}
