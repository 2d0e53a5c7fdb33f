/*
 * Models the point where taint leaves a callee at an out location, such as its return value, back
 * at the call site, and turns it into an OutNode. equals and hashCode extend CallTPN's with out
 * and reportingLocation. The context-insensitive IDImpl and compareTo add only out. The hash is
 * cached in a transient field that readObject resets after deserialization.
 */
package cn.com.solbevel.scan.analyzer.taint.model.taintpath;

import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.java.rules.flags.TaintFlagTransformation;
import cn.com.solbevel.parse.ir.SourceLocation;
import cn.com.solbevel.scan.analyzer.callgraph.CallTarget;
import cn.com.solbevel.scan.analyzer.taint.model.Reason;
import cn.com.solbevel.scan.analyzer.taint.model.TaintPathNode;
import cn.com.solbevel.scan.analyzer.taint.vector.OutNode;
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
 * 污染数据流的输出端，通常是某个的函数的返回值内容（当前处于被调用语句处）
 *
 * 例如
 *
 *  void foo(T t1){
 *      //  t1 为被污染变量
 *      Z z = x.getZ(t1);
 *  }
 *
 *  Z getZ(T t2){
 *      Z z1 = new Z(...)
 *
 *      // t2 为被污染变量
 *      return z1;
 *
 *  }
 */
public class OutCallTPN extends CallTPN{

    private static final long serialVersionUID = -5127715817650890084L;

    //被调用函数中污染流出的位置，例如返回值
    private ParameterLocation out;

    //用于生成TaintNode，并参与equals/hashCode
    private SourceLocation reportingLocation;

    /**
     * Receiver type taken from the call site and passed on to the OutNode.
     */
    private TypeMeta thisTypeMeta;

    /**
     * Cached hashCode, where -1 means not yet computed.
     */
    private transient int hc = -1;

    /**
     * Context-insensitive identity that reads out from the enclosing node.
     */
    protected class IDImpl extends CallTPN.IDImpl{


        @Override
        public OutCallTPN forTPN() {
            return OutCallTPN.this;
        }

        @Override
        public boolean equals(Object obj) {
            // Rejects IDs of other node kinds before the cast.
            if (!(obj instanceof OutCallTPN.IDImpl)){
                return false;
            }

            OutCallTPN.IDImpl that = (OutCallTPN.IDImpl)Util.cast(obj);
            // Equal only when the CallTPN-level ID matches and the output locations are equal.
            // reportingLocation is not included.
            return super.equals(obj) && this.forTPN().out.equals(that.forTPN().out);

        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            // Mixes in out, matching what equals compares.
            result = result * 31 + out.hashCode();
            return result;
        }

        @Override
        public int compareTo(@NotNull ID o) {
            if(this == o){
                return 0;
            }

            int cmp=0;

            if((cmp = super.compareTo(o))!=0){
                return cmp;
            }

            // This is reached only when the CallTPN part compares equal. The cast gives access to
            // the other node's out.
            OutCallTPN other = ((OutCallTPN.IDImpl) o).forTPN();
            if((cmp = Util.compare(out, other.out, 1))!=0){
                return cmp;
            }

            return 0;
        }

    }


    OutCallTPN(TPNFactory fact, CallTarget target, FunMeta context, IRFunCall callSite, Reason<? extends SKYRule> reason, ParameterLocation outArg, SourceLocation reportingLocation, TaintFlagTransformation flags, boolean defaultVisibility){
        // Unlike InOutCallTPN, which passes false, the last CallTPN argument here is true exactly
        // when a reason is given.
        super(fact, target, context, callSite, reason, flags, defaultVisibility, reason!=null);
        this.out = outArg;


        this.reportingLocation = reportingLocation;

        // The output description is computed only for a non-null location.
        if(this.out != null)
            this.outDescirption = getParameterDescription(callSite, this.out.getParameter());

        this.thisTypeMeta = TaintNode.getThisTypeMeta(callSite);
    }






    @Override
    public TaintNode getTaintNode() {
        // Builds a new OutNode on each call, with a null callee when call is null.
        OutNode result = new OutNode(nst, call==null? null: call.getCallee(),  call, callName, getContext(), getReason(), out, reportingLocation, getSecondaryLocation(), getTaintFlagSource(), thisTypeMeta, outDescirption);
        result.setConfidence(getNodeConfidence());
        return result;
    }

    @Override
    public int compareTo(TaintPathNode o) {
        int result;
        result = super.compareTo(o);
        if(result!=0){
            return result;
        }

        // Ties are broken by out alone. reportingLocation takes no part in ordering.
        return out.compareTo(((OutCallTPN)o).out);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class match, so subclass instances are never equal to a plain OutCallTPN.
        if (o == null || getClass() != o.getClass()) return false;
        if(!super.equals(o)) return false;

        OutCallTPN that = (OutCallTPN) o;

        if (!out.equals(that.out)) return false;
        // Full equality also requires the same reporting location, which the ID does not check.
        return reportingLocation.equals(that.reportingLocation);

    }

    @Override
    public int hashCode() {
        if(hc!=-1){
            return hc;
        }

        int result = super.hashCode();
        result = 31 * result + out.hashCode();
        result = 31 * result + reportingLocation.hashCode();

        // Stores the hash for later calls, since out and reportingLocation are not reassigned in
        // this class.
        hc = result;

        return result;
    }

    @Override
    public String toString() {
        // Prints as "<-" followed by the callee's canonical name (empty when call is null), then
        // "(out) @ " and the short source location.
        return "<-" + (call==null? "":call.getCallee().getCanonicalName())+ "(" + out + ") @ "+ this.getSourceLocation().toShortString();
    }

    @Override
    public TaintPathNode.ID getContextInsensitiveId() {
        // Returns a fresh ID object on each call.
        return new OutCallTPN.IDImpl();
    }


    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
        // hc is transient and would otherwise come back as 0, which hashCode would return as if
        // cached. Resetting it to -1 forces a recompute.
        this.hc = -1;
    }
}
