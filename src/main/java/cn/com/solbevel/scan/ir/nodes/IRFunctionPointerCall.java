/*
 * Models a call made through a pointer or closure expression instead of a named function, adding
 * to the ordinary call node a pointer stored in IRFunctionPointerCallData. The pointer is child 0
 * and the inherited arguments follow it, so child positions here are the parent's shifted by one.
 * When ordinary call typing fails, the result type falls back to the return type of the pointer's
 * function type. The call's name is recovered from the pointer's access path. Language flags
 * decide whether an implicit this or globals argument is assumed.
 */
package cn.com.solbevel.scan.ir.nodes;

import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.scan.ir.IRVisitor;
import cn.com.solbevel.scan.ir.nodes.data.IRFunctionPointerCallData;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.model.AccessPath;
import cn.com.solbevel.scan.model.LocationInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IRFunctionPointerCall extends IRFunCall {

    public IRFunctionPointerCall() {
    }

    public IRFunctionPointerCall(SourceInfoProducer sip) {
        super(sip);
    }

    @Override
    public IRFunctionPointerCall clone() {
        IRFunctionPointerCall retVal = new IRFunctionPointerCall(this);
        // The pointer is deep-cloned before cloneOtherStuff copies the remaining call state, so
        // the copy owns its own pointer subtree.
        retVal.setPointer(getPointer().clone());
        cloneOtherStuff(retVal);
        cloneAnnotations(retVal);
        return retVal;
    }

    @Override
    public @NotNull Type getTypeAsWritten(boolean ignoreCasts) {
        Type ty = super.getTypeAsWritten(ignoreCasts);
        // The pointer is consulted only when ordinary call typing gives UNKNOWN. Outer typedefs
        // are unwrapped so that an alias of a function type still yields its return type; any
        // other pointer type gives UNKNOWN.
        if (ty != Type.UNKNOWN) return ty;
        IRExpression pointer = this.getPointer();
        if (pointer == null) return Type.UNKNOWN;
        Type ptrTy = pointer.getTypeAsWritten(ignoreCasts).unwrapOuterTypedefs();
        if (ptrTy instanceof Type.Function) return ((Type.Function) ptrTy).getRet();
        else return Type.UNKNOWN;
    }

    @Override
    public void setPointer(IRExpression pointer) {
        getNodeData().setPointer(pointer);
        // Reparents the pointer so that upward navigation from it reaches this call.
        pointer.setParent(this);
        dirty();
    }

    @Override
    public @Nullable FunMeta getPrimaryFunResolution() {
        // For Ruby no primary resolution is reported, even if the inherited lookup would find one.
        if (getLanguage().isRuby()) {
            return null;
        }
        return super.getPrimaryFunResolution();
    }

	@Override
    public String getName() {
        IRExpression ptrExpression = this.getPointer();
        if (!(ptrExpression instanceof IRLocation)) return null;
        // A temporary variable is traced to its defining expression, which must itself be a
        // location for a name to be found.
        if (ptrExpression instanceof IRVarAccess && ((IRVarAccess) ptrExpression).isTempVar()) {
            ptrExpression = ((IRVarAccess) ptrExpression).getDef();
            if (!(ptrExpression instanceof IRLocation)) return null;
        }
        LocationInfo li = ((IRLocation) ptrExpression).getLocationInfo();
        if (li == null) return null;
        AccessPath ap = li.getAccessPath();
        String mFld = getLanguage().closureMethodFieldName();
        if (mFld == null) return null;
        // Strips trailing access-path elements until the tail is a field access whose name differs
        // from the language's closure method field. For example, with that field named "call",
        // path a.call drops "call", stops at "a" and returns "a".
        while (ap.size() > 0 && !(ap.getTail() instanceof AccessPath.FieldAccess && !((AccessPath.FieldAccess)ap.getTail()).getFieldName().equals(mFld))) {
            ap = AccessPath.chopTail(ap);
        }
        if (ap.size() > 0) return ((AccessPath.FieldAccess)ap.getTail()).getFieldName();
        // When the whole path has been stripped, the name comes from the base variable, or is
        // "<temp>" when there is no base.
        if (li.getBase() == null) return "<temp>";
        return li.getBase().getSimpleName();
    }
	
    @Override
    public IRExpression getPointer() {
        return getNodeData().getPointer();
    }

    @Override
    public int indexOf(IRNode child) {
        // The pointer takes position 0, so each argument's position is its argument index plus
        // one.
        if (child == getNodeData().getPointer())  return 0;
        else             return super.getArgIndex((IRLocation) child) + 1;
    }

    @Override
    public void replaceChild(IRNode child, IRNode newOne) {
        if (child == getPointer()) this.setPointer((IRExpression) newOne);
        else this.replaceArg((IRLocation) child, (IRLocation) newOne);
        // The replaced node is detached only after its replacement has been installed.
        child.setParent(null);
    }

    public boolean hasImplicitThisArg() {
        Language lang = getLanguage();
        return lang.passClosureAsThis() || lang.allCallsPassThis();
    }

    public boolean hasExplicitThisArg() {
        return getLanguage().hasExplicitThisParam();
    }

    public boolean hasImplicitGlobalsArg() {
        return getLanguage().allCallsPassGlobals() || getLanguage().functionPointerCallPassesGlobals();
    }

    @Override
    public int getChildCount() {
        return 1 + super.getChildCount();
    }

    @Override
    public IRNode getChild(int i) {
        // Uses the same layout as indexOf: position 0 is the pointer and position i maps to the
        // parent's child i - 1.
        if (i == 0) return getNodeData().getPointer();
        return super.getChild(i - 1);
    }

    @Override
    public <P, R> R accept(IRVisitor<P, R> visitor, P data) {
        return visitor.visit(this, data);
    }

    @Override
    protected void initNodeData() {
        this.nodeData = new IRFunctionPointerCallData();
    }

    @Override
    public IRFunctionPointerCallData getNodeData() {
        return (IRFunctionPointerCallData)nodeData;
    }
    
    public void setNodeData(IRFunctionPointerCallData nodeData) {
		this.nodeData = nodeData;
	}
}
