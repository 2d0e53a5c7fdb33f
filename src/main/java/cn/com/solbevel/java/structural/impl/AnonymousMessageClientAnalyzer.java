/*
 * Reports calls that set a client credential type to MessageCredentialType.None on
 * message-security settings for TCP or HTTP. matchBodyIRNode runs a fresh visitor over one
 * function; for each call node the visitor checks, in order, the setter name, the resolved method,
 * whether its enclosing type passes a supertype pattern check, and the first real argument's
 * constant enum value, then walks on into the call's children. Every call passing all checks is
 * returned in visit order.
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
import java.util.regex.Pattern;

/**
 * Rule: WCFService models set ClientCredential Type security to None
 */
public class AnonymousMessageClientAnalyzer extends StructuralMatch {

    /**
     * The alternation spells out two class names, System.ServiceModel.MessageSecurityOverTcp and
     * System.ServiceModel.MessageSecurityOverHttp; the dots are escaped so they match only a
     * literal dot.
     */
    private static final Pattern PATTERN_CLASS = Pattern.compile("System\\.ServiceModel\\.MessageSecurityOver(Tcp|Http)");

    /**
     * One instance per function walk; the collected list becomes the rule's result.
     */
    private class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        public List<IRFunCall> getFunCalls() {
            return funCalls;
        }

        private List<IRFunCall> funCalls = new ArrayList<>();

        @Override
        public Object visit(IRFunCall node, Object data) {
            matchFunCall(node);
            // Children are visited after the check so calls nested in arguments are also tested.
            super.defaultVisit(node, data);
            return null;
        }

        private void matchFunCall(IRFunCall funCall) {
            if (funCall == null)
                return;

            // Name test first rejects unrelated calls before any metadata lookup.
            if (!"set_ClientCredentialType".equals(funCall.getName()))
                return;

            // An unresolved call has no enclosing type to test and is skipped.
            FunMeta funMeta = funCall.getPrimaryFunResolution();
            if (funMeta == null)
                return;

            TypeMeta typeMeta = funMeta.getEnclosingType();
            if (typeMeta == null)
                return;

            // The enclosing type is accepted through superTypeMetasMatches with the class pattern
            // rather than a single fixed name.
            if (!superTypeMetasMatches(typeMeta, PATTERN_CLASS))
                return;

            // With no real arguments there is no credential value to examine.
            List<IRExpression> args = getRealArglist(funCall);
            if(args.isEmpty())
                return;

            IRExpression expression = args.get(0);
            // Only a constant enum value counts; a non-constant argument is never reported.
            ConstantValue constantValue = expression.getConstantValue();
            if (!(constantValue != null && constantValue instanceof EnumConstant))
                return;

            Type enumType = ((EnumConstant) constantValue).getEnumType();
            // The enum type must be exactly System.ServiceModel.MessageCredentialType.
            if (!(enumType != null && "System.ServiceModel.MessageCredentialType".equals(getTypeName(enumType))))
                return;

            // e.g. MessageCredentialType.Windows stops here; only None is added.
            if (!"None".equals(((EnumConstant) constantValue).getEnumeratorName()))
                return;

            funCalls.add(funCall);
        }
    }

    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl fun) {
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        fun.accept(myNSTVisitorAdapter, null);
        return myNSTVisitorAdapter.getFunCalls();
    }

    @Override
    public String getRuleID() {
        return "4BC29A76-C8E6-49D8-97C7-A526F2B78892";
    }
}
