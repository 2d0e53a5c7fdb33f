/*
 * Collects the string literals in one function whose whole value matches a regular expression.
 * matchBody builds a new visitor holding the regex, has the function declaration accept it, and
 * returns the list the visitor filled during that walk. Blocks flagged as tool-generated, and
 * if/else nodes inside automatic toString calls, return before reaching the superclass visit, so
 * their contents are never searched. Because each call makes its own visitor, results never carry
 * over from one function to the next.
 */
package cn.com.solbevel.java.structural;

import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRIfThenElse;
import cn.com.solbevel.scan.ir.nodes.IRLiteralExp;
import cn.com.solbevel.scan.ir.nodes.IRNode;

import java.util.ArrayList;
import java.util.List;

/**
 * 在函数体中查找与正则表达式匹配的字符串字面量
 *
 */
public class StringMatch {

    static class MyIRVisitorAdapter extends IRVisitorAdapter<Object, Object> {

        private final String regex;

        public MyIRVisitorAdapter(String regex) {
            this.regex = regex;
        }

        /**
         * Filled in visit order during a single traversal and handed back as-is by matchBody.
         */
        private List<IRNode> nodeList = new ArrayList<>();

        List<IRNode> getNodeList() {
            return nodeList;
        }

        @Override
        public Object visit(IRBlock node, Object data) {
            //忽略自动生成的方法的代码
            if (node.isToolGeneratedBlock())
                return null;

            // Delegating to the superclass is what continues the walk into the block's statements;
            // the early return above skips that.
            return super.visit(node, data);
        }

        @Override
        public Object visit(IRIfThenElse thenElse, Object data) {
            //忽略自动生成的方法的代码
            if (thenElse.isInAutoToStringCallIfElse())
                return null;

            return super.visit(thenElse, data);
        }

        @Override
        public Object visit(IRLiteralExp literalExp, Object data) {

            // Only string-kind literals are tested, so numeric or other literals are never
            // reported even if their text would match.
            if(literalExp instanceof IRLiteralExp.String) {
                String value = literalExp.getStringValue();
                // String.matches needs the entire value to match, e.g. regex "pass" matches "pass"
                // but not "password"; a literal with no string value is skipped.
                if(value!=null && value.matches(regex)) {
                    nodeList.add(literalExp);
                }
            }

            return null;
        }
    }

    /**
     * 匹配函数体中符合的数据
     * @return
     */
    public static List<? extends IRNode> matchBody(IRFunDecl funDecl, String regex) {
        // A new visitor per call keeps the regex and result list local to this function.
        MyIRVisitorAdapter myIRVisitorAdapter = new MyIRVisitorAdapter(regex);
        funDecl.accept(myIRVisitorAdapter, null);
        return myIRVisitorAdapter.getNodeList();
    }
}
