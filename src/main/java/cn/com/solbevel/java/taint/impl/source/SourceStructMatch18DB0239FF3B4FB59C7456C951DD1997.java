/*
 * Finds indexer reads on the collection returned by a ServerVariables getter, such as
 * Request.ServerVariables["LOGON_USER"], and reports each as a taint source. matchBody runs a
 * fresh visitor over the block, and the visitor tests every function call it reaches. The test
 * works from the outside in. First it needs a get_Item call on a NameValueCollection subtype. Its
 * receiver must itself be a get_ServerVariables call on a type matching the request pattern.
 * Finally, the first argument must fold to a string constant from a fixed list of variable names.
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
 * 匹配通过 Request.ServerVariables[...] 读取指定服务器变量的调用
 */
public class SourceStructMatch18DB0239FF3B4FB59C7456C951DD1997 extends SourceStructuralMatch {
    /**
     * This pattern is tested against the super types of the type that declares
     * get_ServerVariables. The dots are escaped, so only the System.Web.HttpRequest and
     * System.Web.HttpRequestBase names fit.
     */
    private static Pattern pattern = Pattern.compile("System\\.Web\\.(HttpRequest|HttpRequestBase)");

    @Override
    public List<Pair<IRExpression, AccessPath>> matchBody(IRBlock body) {
        List<Pair<IRExpression, AccessPath>> rmList = new ArrayList<>();

        // A new visitor on each call keeps its result list from carrying matches over from an
        // earlier body.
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
        return "18DB0239-FF3B-4FB5-9C74-56C951DD1997";
    }

    /**
     * Collects passing calls in the order the walk reaches them. The list is filled during accept
     * and read afterwards through the Lombok getter.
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
            // Descending after the check lets calls nested in arguments or receivers be tested as
            // well.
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

            // get_Item is the accessor name of a C# indexer, so this selects collection[key]
            // reads.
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

            // The receiver must be the ServerVariables read itself. A collection first stored in a
            // local variable is not a call here, so it is skipped.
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

            // Only the first real argument, the key, is examined. An empty list leaves nothing to
            // test.
            List<IRExpression> args = getRealArglist(irFunCall);
            if (args.isEmpty()) {
                return;
            }

            IRExpression expression = args.get(0);
            // Only keys whose value is known during analysis qualify, so ServerVariables[name]
            // with a computed name is never reported.
            ConstantValue constantValue = expression.getConstantValue();
            if (constantValue == null) {
                return;
            }

            if (!(constantValue instanceof StringConstant)) {
                return;
            }

            String str = ((StringConstant) constantValue).getValue();
            // String.matches needs the whole key to equal one alternative exactly, case included.
            // For example, "SERVER_NAME" passes, while "server_name" and "SERVER_NAME_X" do not.
            if (str != null && str.matches("APPL_MD_PATH|APPL_MD_PATH|INSTANCE_META_PATH|LOCAL_ADDR|LOGON_USER|PATH_TRANSLATED|SCRIPT_NAME|SERVER_NAME|SERVER_NAME"))
                irFunCalls.add(irFunCall);
        }
    }
}
