/*
 * Models taint passing through a call: it enters the callee at in, leaves at out, and subPath
 * holds the path inside the callee. getTaintNode builds a PassthroughNode and attaches, as sub
 * nodes, the TaintNodes of the visible entries of subPath. equals and hashCode add in, out and
 * reportingLocation to CallTPN's. The context-insensitive IDImpl adds only in and out. compareTo
 * orders by out before in. The hash is cached in a transient field that readObject resets.
 */
package cn.com.solbevel.scan.analyzer.taint.model.taintpath;

import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.java.rules.flags.TaintFlagTransformation;
import cn.com.solbevel.parse.ir.SourceLocation;
import cn.com.solbevel.scan.analyzer.callgraph.CallTarget;
import cn.com.solbevel.scan.analyzer.taint.model.Reason;
import cn.com.solbevel.scan.analyzer.taint.model.TaintPath;
import cn.com.solbevel.scan.analyzer.taint.model.TaintPathNode;
import cn.com.solbevel.scan.analyzer.taint.vector.PassthroughNode;
import cn.com.solbevel.scan.analyzer.taint.vector.TaintNode;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.model.ParameterLocation;
import cn.com.solbevel.util.Util;

import java.io.IOException;
import java.io.ObjectInputStream;

import org.jetbrains.annotations.NotNull;

/**
 * 污染数据经过一次调用传递：从被调用函数的in位置流入，从out位置流出，
 * subPath记录被调用函数内部的传播路径（可能为空）。
 */
public class InOutCallTPN extends CallTPN {

    private static final long serialVersionUID = 2162516238917949356L;

    //被调用函数中污染流入的位置
    protected ParameterLocation in;

    //被调用函数中污染流出的位置，可能为形参、this或返回值
    protected ParameterLocation out;

    //用于生成TaintNode，并参与equals/hashCode
    protected SourceLocation reportingLocation;

    //被调用函数内部的传播路径
    private TaintPath subPath;

    /**
     * Fixed at construction and exposed through isAliasing. It takes no part in equality, hashing
     * or ordering.
     */
    private final boolean isAliasing;

    private TypeMeta thisTypeMeta;
    /**
     * Cached hashCode, where -1 means not yet computed.
     */
    private transient int hc = -1;

    /**
     * Context-insensitive identity that reads in and out from the enclosing node.
     */
    protected class IDImpl extends CallTPN.IDImpl{


        @Override
        public InOutCallTPN forTPN() {
            return InOutCallTPN.this;
        }

        @Override
        public boolean equals(Object obj) {
            // Rejects IDs of other node kinds before the cast.
            if (!(obj instanceof InOutCallTPN.IDImpl)){
                return false;
            }
            InOutCallTPN.IDImpl that = (IDImpl) Util.cast(obj);
            if(!super.equals(obj)) return false;
            // Both the input and the output location must match. reportingLocation and subPath do
            // not take part.
            if (!in.equals(that.forTPN().in)) return false;
            return out.equals(that.forTPN().out);
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            // out is mixed in before in. That order changes only the hash value, not which IDs are
            // equal.
            result = result * 31 + out.hashCode();
            result = result * 31 + in.hashCode();

            return result;
        }


        @Override
        public int compareTo(@NotNull ID o) {
            if(this == o){
                return 0;
            }
            int cmp = 0;

            if((cmp = super.compareTo(o))!=0){
                return cmp;
            }

            // This is reached only when the CallTPN part compares equal. The cast gives access to
            // the other node's locations.
            InOutCallTPN other = ((InOutCallTPN.IDImpl) o).forTPN();

            // Orders IDs by in first, then by out.
            if((cmp = Util.compare(in, other.in, 1))!=0){
                return cmp;
            }

            if((cmp = Util.compare(out, other.out, 1))!=0){
                return cmp;
            }


            return 0;
        }
    }





    InOutCallTPN(TPNFactory fact, CallTarget target, FunMeta context, IRFunCall callSite, Reason<? extends SKYRule> reason, ParameterLocation in, ParameterLocation out, SourceLocation reportingLocation, TaintPath subPath, boolean isAliasing, TaintFlagTransformation flags){
        // Delegates with defaultVisibility set to true.
        this(fact, target, context, callSite, reason, in, out, reportingLocation, subPath, isAliasing, flags, true);
    }


    InOutCallTPN(TPNFactory fact, CallTarget target, FunMeta context, IRFunCall callSite, Reason<? extends SKYRule> reason, ParameterLocation in, ParameterLocation out, SourceLocation reportingLocation, TaintPath subPath, boolean isAliasing, TaintFlagTransformation flags, boolean defaultVisibility){
        // Passes false as the last CallTPN argument, where OutCallTPN passes reason!=null.
        super(fact, target, context, callSite, reason, flags, defaultVisibility, false);
        this.in = in;
        this.out = out;
        this.reportingLocation = reportingLocation;
        this.subPath = subPath;
        this.isAliasing = isAliasing;


        // These asserts run only when the JVM has assertions enabled. They validate both locations
        // with CallTPN.checkValidProfileLocation and report the offending location as the message.
        assert CallTPN.checkValidProfileLocation(in) : in;
        assert CallTPN.checkValidProfileLocation(out) : out;
        // Each description is computed only for a non-null location.
        if(this.in != null)
            this.inDescirption = getParameterDescription(callSite, this.in.getParameter());
        if(this.out != null)
            this.outDescirption = getParameterDescription(callSite, this.out.getParameter());

        // The receiver type comes from the call site and is handed to the PassthroughNode.
        this.thisTypeMeta = TaintNode.getThisTypeMeta(callSite);
    }


    @Override
    public TaintNode getTaintNode() {

        // A new PassthroughNode is built on each call, with a null callee when call is null.
        PassthroughNode result = new PassthroughNode(nst, call==null? null: call.getCallee(),  call, callName, getContext(),
                getReason(), in, out, reportingLocation, this.getSecondaryLocation(), getTaintFlagSource(), thisTypeMeta, inDescirption, outDescirption);




        //不可见的子节点不加入结果
        for (TaintPathNode taintPathNode : subPath) {
            // Visible entries are converted through their own getTaintNode, so a nested call node
            // expands its own subPath in turn.
            if (taintPathNode.isVisible()) {
                result.addSubNode(taintPathNode.getTaintNode());
            }
        }

        // Confidence is set after the sub nodes are attached, from this node's own confidence.
        result.setConfidence(getNodeConfidence());

        return result;
    }

    @Override
    public TaintPath getSubPath() {
        // Returns the stored path object itself.
        return subPath;
    }

    @Override
    public boolean isAliasing() {
        return isAliasing;
    }

    @Override
    public int compareTo(TaintPathNode o) {
        int result;
        result = super.compareTo(o);
        if(result!=0){
            return result;
        }

        // Orders by out before in, the reverse of the ID's compareTo. reportingLocation and
        // subPath are not compared.
        result = out.compareTo(((InOutCallTPN) o).out);
        if(result!=0){
            return result;
        }

        return this.in.compareTo(((InOutCallTPN)o).in);

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class match keeps a MapCallTPN from being equal to a plain InOutCallTPN.
        if (o == null || getClass() != o.getClass()) return false;



        if(!super.equals(o))  return false;


        InOutCallTPN that = (InOutCallTPN) o;

        if (!in.equals(that.in)) return false;
        if (!out.equals(that.out)) return false;

        // subPath and isAliasing are not compared, so nodes that differ only there are equal.
        if (!reportingLocation.equals(that.reportingLocation)) return false;

        return true;

    }

    @Override
    public int hashCode() {
        if(hc!=-1){
            return hc;
        }

        int result = super.hashCode();
        result = 31 * result + in.hashCode();
        result = 31 * result + out.hashCode();
        result = 31 * result + reportingLocation.hashCode();

        // Stores the hash for later calls, since in, out and reportingLocation are not reassigned
        // in this class.
        hc = result;

        return result;
    }

    @Override
    public String toString() {
        // Prints as "<->callee(in->out) @ location", followed by subPath's own string, so the
        // nested path prints inline.
        return "<->" + (call==null? "":call.getCallee().getCanonicalName())+ "(" + in + "->" + out  + ") @ "+ this.getSourceLocation().toShortString() + getSubPath().toString();
    }

    @Override
    public TaintPathNode.ID getContextInsensitiveId() {
        // Returns a fresh ID object on each call.
        return new InOutCallTPN.IDImpl();
    }


    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
        // hc is transient and would otherwise come back as 0, which hashCode would treat as
        // cached. Resetting it forces a recompute.
        this.hc = -1;
    }
}
