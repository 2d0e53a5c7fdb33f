/*
 * Collects every variable access in a method body whose name contains passwd, password or
 * passphrase, in any case, and reports each one as a taint source with the identity access path.
 * matchBody runs one fresh visitor over the body. The visitor adds matching accesses as it meets
 * them. At each assignment it drops the accesses collected so far whose name equals the assigned
 * variable's name.
 */
package cn.com.solbevel.java.taint.impl.source;

import cn.com.solbevel.java.taint.SourceStructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;
import cn.com.solbevel.scan.model.AccessPath;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;

/*
 * 项目里面认定password的变量
 * 描述：java项目获取前端输入的password（password的变量名字为XXPassword）
 */

public class SourceStructuralMatch8DA01A328C0349AABA8EFF2FDED15E90 extends SourceStructuralMatch {

    /**
     * Used with matches(), so the pattern must cover the whole name: "userPassword" and "PASSWD"
     * qualify, while "pass" and "pwd" do not.
     */
    public final static Pattern ValuePattern = Pattern.compile("(?i).*pass(wd|word|phrase).*");

    class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {

        /**
         * Filled and pruned by the two visit methods in traversal order; the same name can appear
         * several times.
         */
        private List<IRVarAccess> varAccesses = new ArrayList<>();

        public List<IRVarAccess> getVarAccesses() {
            return varAccesses;
        }

        @Override
        public Object visit(IRVarAccess node, Object data) {
            if (node == null) {
                return null;
            }
            String name = node.getName();
            if (ValuePattern.matcher(name).matches()) {
                varAccesses.add(node);
            }

            super.visit(node, data);
            return null;
        }

        @Override
        public Object visit(IRAssignmentStmt node, Object data) {
            IRLocation lhs = node.getLhs();
            if (lhs == null) {
                return null;
            }
            IRVarAccess varAccess = lhs.getVarAccess();
            // A left side without a variable access, for example one with no variable behind it,
            // removes nothing.
            if (varAccess != null) {
                // Compares names, not node identity. Only entries collected before this point are
                // dropped; matching accesses the traversal reaches later are added again.
                varAccesses.removeIf(a -> a.getName().equals(varAccess.getName()));
            }

            super.visit(node, data);
            return null;
        }
    }


    //traverse internal node
    @Override
    public List<Pair<IRExpression, AccessPath>> matchBody(IRBlock body) {
        List<Pair<IRExpression, AccessPath>> rmList = new ArrayList<>();
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        // A new visitor is built on each call, so entries from one body never carry over into
        // another.
        body.accept(myNSTVisitorAdapter, null);
        List<IRVarAccess> expressionList = myNSTVisitorAdapter.getVarAccesses();
        for (IRExpression expression : expressionList) {
            Pair<IRExpression, AccessPath> rm = Pair.of(expression, AccessPath.IDENTITY);
            rmList.add(rm);
        }
        return rmList;
    }

    @Override
    public String getRuleID() {
        return "AD9E66C7-4D28-4F90-9000-D8104B0002F7";
    }

}
