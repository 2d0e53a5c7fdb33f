/*
 * Finds reads of the AUTH_PASSWORD entry through a ServerVariables getter, as in
 * Request.ServerVariables["AUTH_PASSWORD"], and reports each as a taint source. matchBody walks
 * the block with a new visitor and pairs every collected call with AccessPath.IDENTITY. The
 * visitor accepts a call only when all of these hold: it is an indexer get_Item on a
 * NameValueCollection subtype, its receiver is a get_ServerVariables call on a type matching the
 * request pattern, and its first argument is the constant string AUTH_PASSWORD.
 */
package cn.com.solbevel.java.taint.impl.source;

import cn.com.solbevel.java.taint.SourceStructuralMatch;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.analyzer.constants.StringConstant;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.model.AccessPath;
import cn.com.solbevel.util.StringUtil;
import lombok.Getter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 匹配通过 Request.ServerVariables["AUTH_PASSWORD"] 读取密码的调用
 */
public class SourceStructMatch929A3B8168C84BE7B223AF59CEF5A9AF extends SourceStructuralMatch {
    /**
     * Matched against the super types of the type that declares get_ServerVariables. It allows
     * System.Web.HttpRequest or System.Web.HttpRequestBase.
     */
    private static Pattern pattern = Pattern.compile("System\\.Web\\.(HttpRequest|HttpRequestBase)");

    @Override
    public List<Pair<IRExpression, AccessPath>> matchBody(IRBlock body) {
        List<Pair<IRExpression, AccessPath>> rmList = new ArrayList<>();

        // Each call builds its own visitor, so results from one body never leak into the next.
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        body.accept(myNSTVisitorAdapter, null);
        List<IRFunCall> expressionList = myNSTVisitorAdapter.getIrFunCalls();
        for (IRExpression expression : expressionList) {
            Pair<IRExpression, AccessPath> rm = Pair.of(expression, AccessPath.IDENTITY);
            rmList.add(rm);
        }
        return rmList;
    }

    @Override
    public String getRuleID() {
        return "929A3B81-68C8-4BE7-B223-AF59CEF5A9AF";
    }

    /**
     * Its only state is the list of accepted calls. The list grows while accept runs and is read
     * once the walk ends.
     */
    class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        @Getter
        private List<IRFunCall> irFunCalls;

        public MyNSTVisitorAdapter() {
            irFunCalls = new ArrayList<>();
        }

        @Override
        public Object visit(IRFunCall node, Object data) {
            matchIRFunCall(node);
            // The check runs first and the descent second, so nested calls, including the receiver
            // call, are tested too.
            super.defaultVisit(node, data);
            return null;
        }

        private void matchIRFunCall(IRFunCall irFunCall) {
            if (irFunCall == null) {
                return;
            }

            FunMeta funMeta = irFunCall.getPrimaryFunResolution();
            if (funMeta == null) {
                return;
            }

            // Selects indexer reads, because C# compiles the indexer getter to get_Item.
            if (!"get_Item".equals(funMeta.getSimpleName())) {
                return;
            }

            TypeMeta typeMeta = funMeta.getEnclosingType();
            if (typeMeta == null) {
                return;
            }

            if (!superTypeMetasContains(typeMeta, "System.Collections.Specialized.NameValueCollection")) {
                return;
            }

            // Indexing a variable that holds the collection fails the next test, because only a
            // direct call receiver counts.
            IRExpression instance = getFunCallInstance(irFunCall);
            if (instance == null) {
                return;
            }

            if (!(instance instanceof IRFunCall)) {
                return;
            }

            funMeta = ((IRFunCall) instance).getPrimaryFunResolution();
            if (funMeta ==  null) {
                return;
            }

            String funName = funMeta.getSimpleName();
            if (StringUtil.isEmpty(funName) || !"get_ServerVariables".equals(funName)) {
                return;
            }

            typeMeta = funMeta.getEnclosingType();
            if (typeMeta == null) {
                return;
            }

            if (!superTypeMetasMatches(typeMeta, pattern)) {
                return;
            }

            // The key is the first real argument. A call without arguments is ignored.
            List<IRExpression> args = getRealArglist(irFunCall);
            if (args.isEmpty()) {
                return;
            }

            IRExpression expression = args.get(0);
            // A key computed at run time has no constant value, so it cannot match.
            ConstantValue constantValue = expression.getConstantValue();
            if (constantValue == null) {
                return;
            }

            if (!(constantValue instanceof StringConstant)) {
                return;
            }

            String str = ((StringConstant) constantValue).getValue();
            // Uses an exact, case-sensitive comparison: "auth_password" or "AUTH_PASSWORD " with a
            // trailing space is not reported.
            if (str != null && "AUTH_PASSWORD".equals(str)) {
                irFunCalls.add(irFunCall);
            }
        }
    }
}
