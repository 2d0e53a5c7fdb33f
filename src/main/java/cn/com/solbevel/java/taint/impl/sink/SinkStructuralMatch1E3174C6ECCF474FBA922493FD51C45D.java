/*
 * Reports the first argument of Newtonsoft.Json deserialize-style calls whose result is assigned
 * to a location typed as one of the classes labelled Insecure_TypeNameHandling_Setting. The
 * visitor looks only at assignment statements. It first checks the written type of the left side
 * against that labelled class set. It then requires the right side to be a direct call whose
 * simple name and declaring type both fit patterns. Matching arguments gather in the visitor's
 * list, and matchBody pairs each one with AccessPath.IDENTITY.
 */
package cn.com.solbevel.java.taint.impl.sink;

import cn.com.solbevel.java.rules.script.NameTableUtil;
import cn.com.solbevel.java.taint.SinkStructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.model.AccessPath;
import cn.com.solbevel.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 注意：数据流传播到函数外部的情况，此规则不适用
 */
public class SinkStructuralMatch1E3174C6ECCF474FBA922493FD51C45D extends SinkStructuralMatch {
    /**
     * Passed to superTypeMetasMatches to test the declaring type of the called method against
     * JsonSerializer or JsonConvert in the Newtonsoft.Json namespace.
     */
    private static Pattern pattern = Pattern.compile("Newtonsoft\\.Json\\.(JsonSerializer|JsonConvert)");

    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        private List<IRExpression> expressionList = new ArrayList<>();

        public List<IRExpression> getExpressionList() {
            return expressionList;
        }

        @Override
        public Object visit(IRAssignmentStmt node, Object data) {
            match(node);
            super.defaultVisit(node, data);
            return null;
        }

        /**
         * Any null along the left-side or right-side chain ends the match without recording
         * anything.
         */
        private void match(IRAssignmentStmt returnStmt) {
            if (returnStmt == null) {
                return;
            }
            IRLocation lhs = returnStmt.getLhs();
            if (lhs == null) {
                return;
            }
            Type type = lhs.getTypeAsWritten();
            if (type == null) {
                return;
            }
            TypeMeta typeMeta = type.getTypeMeta();
            if (typeMeta == null) {
                return;
            }

            //左值赋值
            if (!NameTableUtil.getClassesByLabel("Insecure_TypeNameHandling_Setting").contains(typeMeta)) {
                return;
            }
            //右值调用
            IRExpression rhs = returnStmt.getRhs();
            if (rhs == null) {
                return;
            }
            // The right side must itself be the call node; a call reached through some other
            // expression is not matched.
            if (!(rhs instanceof IRFunCall)) {
                return;
            }

            FunMeta funMeta = ((IRFunCall) rhs).getPrimaryFunResolution();
            if (funMeta == null) {
                return;
            }
            String funName = funMeta.getSimpleName();
            if (StringUtil.isEmpty(funName)) {
                return;
            }
            // String.matches requires the whole name to fit. Deserialize, DeserializeObject,
            // DeserializeObjectAsync, DeserializeAnonymousType, DeserializeXmlNode, Populate and
            // PopulateObject pass. SerializeObject and DeserializeAsync fail.
            if (!funName.matches("Deserialize(AnonymousType|Object(Async)?|XmlNode)?|Populate(Object)?")) {
                return;
            }
            TypeMeta typeMeta1 = funMeta.getEnclosingType();
            if (typeMeta1 == null) {
                return;
            }
            if (!superTypeMetasMatches(typeMeta1, pattern)) {
                return;
            }
            // The argument list comes from getRealArglist, and only its first entry is reported; a
            // call with no real arguments is skipped.
            List<IRExpression> varDecls = getRealArglist((IRFunCall) rhs);
            if (varDecls.isEmpty()) {
                return;
            }
            this.expressionList.add(varDecls.get(0));
        }
    }


    @Override
    public List<Pair<IRExpression, AccessPath>> matchBody(IRBlock body) {
        List<Pair<IRExpression, AccessPath>> cleanseStructuralMatchList = new ArrayList<>();
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        body.accept(myNSTVisitorAdapter, null);
        List<IRExpression> expressionList = myNSTVisitorAdapter.getExpressionList();
        for (IRExpression expression : expressionList) {
            Pair<IRExpression, AccessPath> cleanseStructuralMatch = Pair.of(expression, AccessPath.IDENTITY);
            cleanseStructuralMatchList.add(cleanseStructuralMatch);
        }
        return cleanseStructuralMatchList;
    }

    @Override
    public String getRuleID() {
        return "1E3174C6-ECCF-474F-BA92-2493FD51C45D";
    }

}
