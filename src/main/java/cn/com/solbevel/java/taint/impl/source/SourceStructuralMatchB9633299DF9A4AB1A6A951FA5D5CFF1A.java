/*
 * Reports two kinds of taint source. The first is field accesses whose name contains passwd,
 * password or passphrase. The second is calls named get_ followed somewhere by such a word.
 * matchBody runs one fresh visitor that keeps a field list and a call list. Field entries are
 * dropped when an assignment targets a field with the same transitive base. The result gives the
 * remaining field accesses first, then the calls, each paired with the identity access path.
 */
package cn.com.solbevel.java.taint.impl.source;

import cn.com.solbevel.java.taint.SourceStructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.model.AccessPath;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;

/*
 * 硬编码的密码
 * 描述：硬编码的公有字段或局部字段的密码容易被解析出来
 */

public class SourceStructuralMatchB9633299DF9A4AB1A6A951FA5D5CFF1A extends SourceStructuralMatch {


    /**
     * Whole-name, case-insensitive match: "dbPassword" and "PASSPHRASE_KEY" qualify, while "pwd"
     * does not.
     */
    public final static Pattern constantValuePattern = Pattern.compile("(?i).*pass(wd|word|phrase).*");
    /**
     * The name must start with get_ and the keyword may follow anything. "get_UserPassword"
     * matches; "getPassword" (no underscore) and "fetch_password" do not.
     */
    public final static Pattern getFunCallPattern = Pattern.compile("(?i)get_(.*)pass(wd|word|phrase).*");
    public final static Pattern setFunCallPattern = Pattern.compile("(?i)set_(.*)pass(wd|word|phrase).*");


    class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        /*
        funcall "get_password"
            "set_password"
         */

        private List<IRFieldAccess> fieldAccessList = new ArrayList<>();

        public List<IRFieldAccess> getFieldAccessList() {
            return fieldAccessList;
        }

        /**
         * null is rejected before getName is called; a name with no match is not collected.
         */
        private boolean match(IRFieldAccess fieldAccess) {
            if (fieldAccess == null) {
                return false;
            }
            if (!constantValuePattern.matcher(fieldAccess.getName()).matches()) {
                return false;
            }

            return true;
        }

        @Override
        public Object visit(IRFieldAccess fieldAccess, Object data) {
            if(match(fieldAccess)) {
                fieldAccessList.add(fieldAccess);
            }

            super.defaultVisit(fieldAccess,data);
            return null;

        }

        private void matchAssign(IRAssignmentStmt node){
            if(node == null) {
                return;
            }
            IRLocation location = node.getLhs();
            // Only field-access targets clear entries; assigning a local variable leaves the list
            // unchanged. Transitive bases are compared by reference, so every collected field
            // sharing the target's base node is dropped, not only the field that is written.
            if(location != null && location instanceof IRFieldAccess){
                IRFieldAccess irFieldAccess = location.getFieldAccess();
                fieldAccessList.removeIf(fieldAccess -> fieldAccess.getTransitiveBase() == irFieldAccess.getTransitiveBase());
            }
        }

        @Override
        public Object visit(IRAssignmentStmt node, Object data) {
            matchAssign(node);
            super.visit(node, data);
            return null;
        }

        private List<IRFunCall> funCalls = new ArrayList<>();

        /**
         * Adding and removing both work on the call node. A set_ call is removed only if that same
         * node is already in funCalls.
         */
        private void match(IRFunCall funCall) {
            if (funCall == null) {
                return;
            }

            if (getFunCallPattern.matcher(funCall.getName()).matches()) {
                funCalls.add(funCall);
            }

            if (setFunCallPattern.matcher(funCall.getName()).matches() && funCalls.contains(funCall)) {
                funCalls.remove(funCall);
            }
        }

        @Override
        public Object visit(IRFunCall funCall, Object data) {
            match(funCall);
            super.visit(funCall, data);
            return null;
        }

        public List<IRFunCall> getFunCalls() {
            return funCalls;
        }

    }


    //traverse internal node
    @Override
    public List<Pair<IRExpression, AccessPath>> matchBody(IRBlock body) {
        List<Pair<IRExpression, AccessPath>> rmList = new ArrayList<>();
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        body.accept(myNSTVisitorAdapter, null);
        List<IRFieldAccess> expressionList = myNSTVisitorAdapter.getFieldAccessList();
        for (IRExpression expression : expressionList) {
            Pair<IRExpression, AccessPath> rm = Pair.of(expression, AccessPath.IDENTITY);
            rmList.add(rm);
        }
        // Calls are appended after all field accesses, so callers see fields first regardless of
        // their order in the source.
        List<IRFunCall> expressionList2 = myNSTVisitorAdapter.getFunCalls();
        for (IRExpression expression : expressionList2) {
            Pair<IRExpression, AccessPath> rm = Pair.of(expression, AccessPath.IDENTITY);
            rmList.add(rm);
        }
        return rmList;
    }

    @Override
    public String getRuleID() {
        return "B9633299-DF9A-4AB1-A6A9-51FA5D5CFF1A";
    }
}
