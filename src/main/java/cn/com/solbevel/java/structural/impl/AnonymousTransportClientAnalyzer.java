/*
 * Reports calls that set a transport client credential type to None on TCP or HTTP
 * transport-security settings. matchBodyIRNode runs a fresh visitor over one function; for each
 * call node the visitor checks, in order, the setter name, the resolved method, the enclosing type
 * against one pattern, and the first real argument's constant enum value and its type against a
 * second pattern, then walks on into the call's children. Every call passing all checks is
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
import cn.com.solbevel.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Rule: WCFService models set ClientCredential Type security to None
 */
public class AnonymousTransportClientAnalyzer extends StructuralMatch {

    /**
     * Alternation covers System.ServiceModel.TcpTransportSecurity and
     * System.ServiceModel.HttpTransportSecurity.
     */
    private static final Pattern PATTERN_CLASS = Pattern.compile("System\\.ServiceModel\\.(Tcp|Http)TransportSecurity");
    /**
     * Alternation covers System.ServiceModel.TcpClientCredentialType and
     * System.ServiceModel.HttpClientCredentialType.
     */
    private static final Pattern PATTERN_ENUM_TYPE = Pattern.compile("System\\.ServiceModel\\.(Tcp|Http)ClientCredentialType");

    private class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        public List<IRFunCall> getFunCalls() {
            return funCalls;
        }

        private List<IRFunCall> funCalls = new ArrayList<>();

        @Override
        public Object visit(IRFunCall node, Object data) {
            matchFunCall(node);
            // Children are visited after the check so nested calls are tested too.
            super.defaultVisit(node, data);
            return null;
        }

        private void matchFunCall(IRFunCall funCall) {
            if (funCall == null)
                return;

            // The setter name alone does not separate transport from message security; the type
            // checks below do.
            if (!"set_ClientCredentialType".equals(funCall.getName()))
                return;

            // Unresolved calls are skipped because no enclosing type can be tested.
            FunMeta funMeta = funCall.getPrimaryFunResolution();
            if (funMeta == null)
                return;

            TypeMeta typeMeta = funMeta.getEnclosingType();
            if (typeMeta == null)
                return;

            // The enclosing type must pass the pattern check for one of the two transport-security
            // classes.
            if (!superTypeMetasMatches(typeMeta, PATTERN_CLASS))
                return;

            // A call with no real arguments carries no value to inspect.
            List<IRExpression> args = getRealArglist(funCall);
            if(args.isEmpty())
                return;

            IRExpression expression = args.get(0);
            // Only compile-time enum constants are considered.
            ConstantValue constantValue = expression.getConstantValue();
            if (!(constantValue != null && constantValue instanceof EnumConstant))
                return;

            Type enumType = ((EnumConstant) constantValue).getEnumType();
            // matches() needs the whole type name to fit, e.g.
            // System.ServiceModel.HttpClientCredentialType passes while
            // System.ServiceModel.MessageCredentialType fails; an empty or null name is rejected
            // before the matcher runs.
            if (!(enumType != null && !StringUtil.isEmpty(getTypeName(enumType)) && PATTERN_ENUM_TYPE.matcher(getTypeName(enumType)).matches()))
                return;

            // Only the None enumerator is added; any other credential type ends the check here.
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
        return "9B6865A9-0635-4693-98B6-3C6DB77C7EAF";
    }
}
