/*
 * Reports calls that set an authentication type to AuthenticationTypes.Anonymous on a
 * DirectoryEntry. matchBodyIRNode runs a fresh visitor over one function; for each call node the
 * visitor checks, in order, the setter name, the resolved method, its enclosing type, and the
 * first real argument's constant enum value, then keeps walking into the call's children. Every
 * call that passes all checks is returned in the order the walk reaches it.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.analyzer.constants.EnumConstant;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;

import java.util.ArrayList;
import java.util.List;

/**
 * Rule: DirectoryEntry AuthenticationType set to Anonymous
 */
public class AnonymousLDAPBindAnalyzer extends StructuralMatch {

    /**
     * One instance serves a single function walk; its list is the rule's result for that function.
     */
    private class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        public List<IRFunCall> getFunCalls() {
            return funCalls;
        }

        private List<IRFunCall> funCalls = new ArrayList<>();

        @Override
        public Object visit(IRFunCall node, Object data) {
            matchFunCall(node);
            // Visiting children after the check lets calls nested inside this call's arguments be
            // tested as well.
            super.defaultVisit(node, data);
            return null;
        }

        private void matchFunCall(IRFunCall funCall) {
            if (funCall == null)
                return;

            // The cheap name test runs first so most calls are rejected before any metadata
            // lookup.
            if (!"set_AuthenticationType".equals(funCall.getName()))
                return;

            // A call with no primary resolution cannot be tied to a type, so it is skipped rather
            // than guessed.
            FunMeta funMeta = funCall.getPrimaryFunResolution();
            if (funMeta == null)
                return;

            TypeMeta typeMeta = funMeta.getEnclosingType();
            if (typeMeta == null)
                return;

            // The enclosing type must pass the supertype check for
            // System.DirectoryServices.DirectoryEntry.
            if (!superTypeMetasContains(typeMeta, "System.DirectoryServices.DirectoryEntry"))
                return;

            // A call with no arguments from getRealArglist has no value to inspect and is ignored.
            List<IRExpression> args = getRealArglist(funCall);
            if(args.isEmpty())
                return;

            IRExpression expression = args.get(0);
            // Only a compile-time enum constant is recognised; a value read from a variable with
            // no constant value is not reported.
            ConstantValue constantValue = expression.getConstantValue();
            if (!(constantValue != null && constantValue instanceof EnumConstant))
                return;

            Type enumType = ((EnumConstant) constantValue).getEnumType();
            // The enum's type name must equal System.DirectoryServices.AuthenticationTypes
            // exactly, so a same-named enumerator from another enum is rejected.
            if (!(enumType != null && "System.DirectoryServices.AuthenticationTypes".equals(getTypeName(enumType))))
                return;

            // e.g. AuthenticationTypes.Secure passes every earlier check but stops here; only
            // Anonymous is added.
            if (!"Anonymous".equals(((EnumConstant) constantValue).getEnumeratorName()))
                return;

            funCalls.add(funCall);
        }
    }

    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl fun) {
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        // accept drives the walk; the visitor collects matches as a side effect.
        fun.accept(myNSTVisitorAdapter, null);
        return myNSTVisitorAdapter.getFunCalls();
    }

    @Override
    public String getRuleID() {
        return "EBBBC86A-532A-4FB7-85B4-C9841E9D1641";
    }
}
