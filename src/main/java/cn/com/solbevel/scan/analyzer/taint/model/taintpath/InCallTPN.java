/*
 * Models the point where tainted data enters a callee through an argument or receiver position
 * (in) at a call site, and turns it into an InNode for reporting. Equality and hashing extend
 * those of CallTPN with in and reportingLocation. The context-insensitive IDImpl and compareTo add
 * only in. The hash is cached in a transient field that readObject resets after deserialization.
 */
package cn.com.solbevel.scan.analyzer.taint.model.taintpath;

import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.parse.ir.SourceLocation;
import cn.com.solbevel.scan.analyzer.callgraph.CallTarget;
import cn.com.solbevel.scan.analyzer.taint.model.Reason;
import cn.com.solbevel.scan.analyzer.taint.model.TaintPathNode;
import cn.com.solbevel.scan.analyzer.taint.vector.InNode;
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
 *
 * 污染数据流的输入端，通常是call.array/call.this/call.some，通常是向interprocedural传播的末端
 *
 * 形如
 *
 *  void foo(T t1){
 *      //  t1 为被污染变量
 *      Y y =  z.nextCall(t1);
 *  }
 *
 *  void nextCall(T t2){
 *      // t2 为被污染变量
 *      ...
 *  }
 */
public class InCallTPN extends CallTPN{

    private static final long serialVersionUID = -999158453487600295L;

    /** this/array/foo实参所对应的形参位置
     *对应nextCall(t1);中的t1
     */
    private ParameterLocation in;


    /** 注意这个不是被调用函数nextCall处的 SourceLocation而是形如
     *     void foo(T t1){
     *      //  t1 为被污染变量
     *      Y y =  z.nextCall(t1);
     *  }
     *  这里z.nextCall所处的SourceLoation，不同于上面的， 注意看上面那段代码注释
     */
    private SourceLocation reportingLocation;

    //由调用点得到的this类型信息
    private TypeMeta thisTypeMeta;

    /**
     * Cached hashCode, where -1 means not yet computed. If the real hash happens to be -1, it is
     * simply recomputed on each call.
     */
    private transient int hc = -1;

    /**
     * Context-insensitive identity of this node. As an inner class it reads in from its enclosing
     * InCallTPN rather than holding its own copy.
     */
    protected class IDImpl extends CallTPN.IDImpl{

        @Override
        public InCallTPN forTPN() {
            return InCallTPN.this;
        }

        @Override
        public boolean equals(Object obj) {
            // Rejects IDs of other node kinds before the cast.
            if(!(obj instanceof InCallTPN.IDImpl)){
                return false;
            }
            InCallTPN.IDImpl that = (IDImpl) Util.cast(obj);
            // Identity is the CallTPN-level ID plus the input location. reportingLocation is not
            // part of it, so two nodes that differ only in where they are reported share one ID.
            if(super.equals(obj) && in.equals(that.forTPN().in)){
                return true;
            }
            return false;
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            // Mixes in only in, matching equals, so equal IDs hash alike.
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
            // This is reached only when the CallTPN part compares equal. o is cast to this ID kind
            // to reach its input location.
            InCallTPN otherTpn = ((InCallTPN.IDImpl) o).forTPN();

            // Breaks the tie by input location.
            if((cmp = Util.compare(in, otherTpn.in, 1))!=0){
                return cmp;
            }

            return 0;
        }

    }



    public InCallTPN(TPNFactory fact, CallTarget target, FunMeta context, IRFunCall callSite, Reason<? extends SKYRule> reason, ParameterLocation inArg, SourceLocation reportingLocation, boolean cacheIIDString){
        super(fact, target, context, callSite, reason, cacheIIDString);
        this.in = inArg;
        this.reportingLocation = reportingLocation;
        // When inArg is null no input description is computed here.
        if(this.in != null)
            this.inDescirption = getParameterDescription(callSite, this.in.getParameter());
        // The receiver type is taken from the call site so the InNode can carry it.
        this.thisTypeMeta = TaintNode.getThisTypeMeta(callSite);
    }

    @Override
    public TaintNode getTaintNode() {
        // Builds a new InNode on every call. When call is null, the callee passed is null as well.
        InNode result = new InNode(nst, call==null? null: call.getCallee(), call, callName, getContext(), getReason(),
                in, reportingLocation, this.getSecondaryLocation(), getTaintFlagSource(), thisTypeMeta, inDescirption);
        result.setConfidence(getNodeConfidence());
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof keeps subclass instances from ever being
        // equal to a plain InCallTPN.
        if (o == null || getClass() != o.getClass()) return false;
        if(!super.equals(o)) return false;

        InCallTPN inCallSPN = (InCallTPN) o;

        // Unlike the ID, full equality also requires the same reporting location.
        if (!in.equals(inCallSPN.in)) return false;
        return reportingLocation.equals(inCallSPN.reportingLocation);

    }

    @Override
    public int hashCode() {
        if(hc!=-1){
            return hc;
        }

        int result = super.hashCode();
        result = 31 * result + in.hashCode();
        result = 31 * result + reportingLocation.hashCode();

        // Stores the result so later calls return it directly. in and reportingLocation are not
        // reassigned in this class after construction.
        hc = result;

        return result;
    }

    @Override
    public int compareTo(TaintPathNode o) {
        int result;
        result = super.compareTo(o);
        if(result!=0){
            return result;
        }

        // Ties are broken by in alone. reportingLocation takes no part in ordering.
        return this.in.compareTo(((InCallTPN)o).in);
    }

    @Override
    public String toString() {
        // Prints as "->" followed by the callee's canonical name (empty when call is null), then
        // "(in) @ " and the short source location.
        return "->" + (call==null?"":call.getCallee().getCanonicalName()) + "(" + in + ") @ "+ this.getSourceLocation().toShortString();
    }

    @Override
    public TaintPathNode.ID getContextInsensitiveId() {
        // Returns a fresh ID object on each call. IDs of the same node still compare equal by
        // value.
        return new InCallTPN.IDImpl();
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
        // hc is transient, so after deserialization it would read back as 0, and hashCode would
        // return 0 as if it were cached. Resetting it to -1 forces a recompute.
        this.hc = -1;
    }

}
