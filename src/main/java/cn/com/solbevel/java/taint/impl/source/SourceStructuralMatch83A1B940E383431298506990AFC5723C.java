/*
 * Reports string literals whose value contains a backslash but none of the characters [ { ] } ^ $
 * * ? +, with AccessPath.IDENTITY as the path. matchBody walks the block with a new visitor. The
 * visitor tests each literal node it reaches, keeps string literals with a known constant value
 * that pass both patterns, and continues the walk in every case.
 */
package cn.com.solbevel.java.taint.impl.source;

import cn.com.solbevel.java.taint.SourceStructuralMatch;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRLiteralExp;
import cn.com.solbevel.scan.model.AccessPath;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 匹配含反斜杠、但不含正则元字符的字符串字面量
 */
public class SourceStructuralMatch83A1B940E383431298506990AFC5723C extends SourceStructuralMatch {

    /**
     * Matches a value holding at least one backslash. Because matches() covers the whole value and
     * . does not cross line terminators, a value containing a line break never matches.
     */
    public final static Pattern constantValuePattern = Pattern.compile(".*\\\\.*");
    /**
     * Any one of these characters rejects the literal. For example, C:\temp passes, while \d+
     * fails on the plus sign.
     */
    public final static Pattern constantValuePattern2 = Pattern.compile(".*\\[.*|.*\\{.*|.*\\].*|.*\\}.*|.*\\^.*|.*\\$.*|.*\\*.*|.*\\?.*|.*\\+.*");

    @Override
    public List<Pair<IRExpression, AccessPath>> matchBody(IRBlock body) {
        List<Pair<IRExpression, AccessPath>> rmList = new ArrayList<>();

        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        body.accept(myNSTVisitorAdapter, null);
        List<IRLiteralExp> expressionList = myNSTVisitorAdapter.getLiteralExps();
        for (IRExpression expression : expressionList) {
            Pair<IRExpression, AccessPath> rm = Pair.of(expression, AccessPath.IDENTITY);
            rmList.add(rm);
        }
        return rmList;
    }

    @Override
    public String getRuleID() {
        return "83A1B940-E383-4312-9850-6990AFC5723C";
    }


    class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {

        /**
         * Collects qualifying literals in walk order. It is read through getLiteralExps after
         * accept returns.
         */
        private List<IRLiteralExp> literCalls;

        public List<IRLiteralExp> getLiteralExps() {
            return this.literCalls;
        }

        public MyNSTVisitorAdapter() {
            this.literCalls = new ArrayList<>();
        }

        @Override
        public Object visit(IRLiteralExp irExpression, Object data) {
            // Only the String literal subtype is tested; numbers and other literals go straight to
            // the descent below.
            if (irExpression instanceof IRLiteralExp.String) {
                ConstantValue constantValue = irExpression.getConstantValue();
                if (constantValue == null) {
                    // Without a folded value there is nothing to test, so the walk continues
                    // without recording the node.
                    super.defaultVisit(irExpression, data);
                    return null;
                }
                Boolean matches = constantValueMatches(constantValue, constantValuePattern);
                Boolean matches2 = constantValueMatches(constantValue, constantValuePattern2);
                // The literal must pass the backslash pattern and fail the metacharacter pattern.
                if (matches && !matches2) {
                    literCalls.add(irExpression);
                }
            }
            super.defaultVisit(irExpression,data);
            return null;
        }

    }
}
