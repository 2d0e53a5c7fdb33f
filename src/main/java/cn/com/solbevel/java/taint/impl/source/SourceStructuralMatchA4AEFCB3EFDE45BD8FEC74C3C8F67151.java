/*
 * Reports indexer reads of a request's server-variables collection as taint sources. The check
 * walks outward along one call chain. The call must resolve to get_Item on a type whose supertypes
 * include NameValueCollection. Its instance must itself be a get_ServerVariables call on
 * HttpRequest or HttpRequestBase, or a subtype. Its key argument must be a listed header name, a
 * null constant, or have no constant value. The first failed step returns without recording
 * anything. matchBody wraps each recorded call with the identity access path.
 */
package cn.com.solbevel.java.taint.impl.source;

import cn.com.solbevel.java.taint.SourceStructuralMatch;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.analyzer.constants.NullConstant;
import cn.com.solbevel.scan.analyzer.constants.StringConstant;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.model.AccessPath;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;

/*
 * 通过ASP.NET函数获取HTTP头
 * 描述：通过Request.ServerVariables的索引器获取HTTP头，以下是部分可能的未经过过滤的HTTP头的名称：・
ALL_HTTP・ALL_RAW・AUTH_USER・CERT_COOKIE・CERT_ISSUER・CERT_SERIALNUMBER・CERT_SERIALNUMBER・CE
RT_SERVER_ISSUER・CERT_SERVER_SUBJECT・CERT_SUBJECT・HTTP_*（*是任意值）・PATH_INFO・PATH_TRANSLATE
D・QUERY_STRING・REMOTE_ADDR・REMOTE_HOST・REQUEST_METHOD
 */

public class SourceStructuralMatchA4AEFCB3EFDE45BD8FEC74C3C8F67151 extends SourceStructuralMatch {

    /**
     * Passed to the inherited pattern-based supertype check; the dots are escaped, so only these
     * exact qualified names match.
     */
    private static final Pattern SUPER_CLASS = Pattern.compile("System\\.Web\\.(HttpRequest|HttpRequestBase)");
    /**
     * Used with matches(), so the whole key must equal one alternative. HTTP_.+ needs at least one
     * character after the prefix: "HTTP_USER_AGENT" matches, while "HTTP_" and "SERVER_NAME" do
     * not.
     */
    private static final Pattern CONSTANT_VALUE = Pattern.compile("ALL_HTTP|ALL_RAW|AUTH_USER|CERT_COOKIE|CERT_ISSUER|" +
            "CERT_SERIALNUMBER|CERT_SERIALNUMBER|CERT_SERVER_ISSUER|CERT_SERVER_SUBJECT|CERT_SUBJECT|HTTP_.+|" +
            "PATH_INFO|PATH_TRANSLATED|QUERY_STRING|REMOTE_ADDR|REMOTE_HOST|REQUEST_METHOD");

    class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {

        public List<IRFunCall> getIrFunCalls() {
            return irFunCalls;
        }

        private List<IRFunCall> irFunCalls = new ArrayList<>();

        @Override
        public Object visit(IRFunCall funCall, Object data) {
            match(funCall);
            // Matching runs before defaultVisit is called for the node.
            super.defaultVisit(funCall, data);
            return null;
        }

        private void match(IRFunCall funCall) {
            if (funCall == null) {
                return;
            }
            // A call that the resolver cannot tie to a function is skipped.
            FunMeta funMeta = funCall.getPrimaryFunResolution();
            if (funMeta == null) {
                return;
            }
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
            // This is the receiver of the indexer call. It must be the get_ServerVariables call
            // itself, so a collection first stored in a variable and indexed later has an instance
            // that is not an IRFunCall and is not matched.
            IRExpression irExpression = getFunCallInstance(funCall);
            if (!(irExpression instanceof  IRFunCall)) {
                return;
            }
            FunMeta instance = ((IRFunCall) irExpression).getPrimaryFunResolution();
            if (instance == null) {
                return;
            }
            if (!"get_ServerVariables".equals(instance.getSimpleName())) {
                return;
            }
            TypeMeta typeMetaInstance = instance.getEnclosingType();
            if (typeMetaInstance == null) {
                return;
            }
            if (!superTypeMetasMatches(typeMetaInstance, SUPER_CLASS)) {
                return;
            }
            List<IRLocation> args = funCall.getArglist();
            // The key is read from index 1, so at least two arguments are required; with fewer,
            // the call is not recorded.
            if (args == null || args.size() < 2) {
                return;
            }
            ConstantValue constantValue = args.get(1).getConstantValue();
            // && binds tighter than ||, so this reads: no constant value, or a string constant
            // matching CONSTANT_VALUE, or a null constant. A key whose constant value is unknown
            // is therefore recorded as well.
            if (constantValue ==null || constantValue instanceof StringConstant && CONSTANT_VALUE.matcher(((StringConstant) constantValue).getValue()).matches()  || constantValue instanceof NullConstant) {
                irFunCalls.add(funCall);
            }
        }
    }


    //traverse internal node
    @Override
    public List<Pair<IRExpression, AccessPath>> matchBody(IRBlock body) {
        List<Pair<IRExpression, AccessPath>> rmList = new ArrayList<>();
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
        return "A4AEFCB3-EFDE-45BD-8FEC-74C3C8F67151";
    }
}
