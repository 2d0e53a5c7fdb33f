/*
 * Collects what getFunCallInstance returns for each set_DtdProcessing call on a type that
 * superTypeMetasMatches accepts with PATTERN. A call is kept only when its first real argument has
 * a constant value that constantValueEquals does not report equal to "Parse". matchBody walks the
 * body with a new visitor and wraps each hit with AccessPath.IDENTITY.
 */
package cn.com.solbevel.java.taint.impl.cleanse;

import cn.com.solbevel.java.taint.CleanseStructuralMatch;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.model.AccessPath;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;

public class CleanseStructuralMatchB50AD1144A974FC38CB0C78D7023591F extends CleanseStructuralMatch {
    /**
     * Names System.Xml.XmlReaderSettings and System.Xml.XmlTextReader, with the dots escaped as
     * literal dots.
     */
    private static final Pattern PATTERN = Pattern.compile("System\\.Xml\\.(XmlReaderSettings|XmlTextReader)");

    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        /**
         * Owned by one visitor and read by matchBody once the traversal ends. Duplicates are kept.
         */
        private List<IRExpression> expressionList = new ArrayList<>();

        public List<IRExpression> getExpressionList() {
            return expressionList;
        }

        private void match(IRFunCall funCall) {
            FunMeta funMeta = funCall.getPrimaryFunResolution();
            if (funMeta == null) return;

            String funName = funMeta.getSimpleName();
            if (!"set_DtdProcessing".equals(funName)) return;

            TypeMeta enclosingType = funMeta.getEnclosingType();
            if (enclosingType == null) return;

            if (!superTypeMetasMatches(enclosingType, PATTERN)) return;

            List<IRExpression> realArglist = getRealArglist(funCall);
            // A null or empty argument list ends the check. Only the first argument is inspected.
            if (realArglist == null || realArglist.size() < 1) return;

            IRExpression irExpression = realArglist.get(0);
            if (irExpression == null) return;

            ConstantValue constantValue = irExpression.getConstantValue();
            // A missing constant value returns before the comparison, so a non-constant argument
            // is never recorded.
            if (constantValue == null) return;

            // A constant equal to "Parse" ends the match here, and any other constant value goes
            // on to be recorded.
            if (constantValueEquals(constantValue, "Parse")) return;

            // The recorded expression comes from getFunCallInstance, not from the argument. A null
            // result drops the match.
            irExpression = getFunCallInstance(funCall);
            if (irExpression == null) return;

            expressionList.add(irExpression);
        }

        @Override
        public Object visit(IRFunCall funCall, Object data) {
            match(funCall);
            // Each visited call is tested by match before defaultVisit processes it.
            super.defaultVisit(funCall, data);
            return null;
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
        return "B50AD114-4A97-4FC3-8CB0-C78D7023591F";
    }
}
