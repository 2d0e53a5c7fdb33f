/*
 * Gathers the first real argument of calls whose function name matches PATTERN and whose enclosing
 * type's simple name matches PATTERN2, and reports each with AccessPath.IDENTITY. Inside match the
 * checks run in a fixed order, and each one returns early on null or mismatch. The visitor applies
 * match to every call it visits and keeps the hits in one list per matchBody call.
 */
package cn.com.solbevel.java.taint.impl.cleanse;

import cn.com.solbevel.java.taint.CleanseStructuralMatch;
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

public class CleanseStructuralMatch65A81521E4CF4BEFA77B8C21202FFAA7 extends CleanseStructuralMatch {
    /**
     * The top-level bar splits the alternation, so under matches() the accepted names are exactly
     * __PageInspector_BeginRenderTracing, __PageInspector_EndRenderTracing and
     * __PageInspector_SetTraceData.
     */
    private static final Pattern PATTERN = Pattern.compile("__PageInspector_(Begin|End)RenderTracing|__PageInspector_SetTraceData");
    /**
     * Accepts a simple name beginning with ASP and a dot, such as ASP.page. ASPX fails because the
     * dot is required.
     */
    private static final Pattern PATTERN2 = Pattern.compile("ASP\\..*");

    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        private List<IRExpression> expressionList = new ArrayList<>();

        public List<IRExpression> getExpressionList() {
            return expressionList;
        }

        private void match(IRFunCall funCall) {
            FunMeta funMeta = funCall.getPrimaryFunResolution();
            if (funMeta == null) return;

            String funName = funMeta.getSimpleName();
            // matches() needs the whole name, so __PageInspector_BeginRenderTracingX is rejected.
            if (!PATTERN.matcher(funName).matches()) return;

            TypeMeta enclosingType = funMeta.getEnclosingType();
            if (enclosingType == null) return;
            String enclosingTypeSimpleName = enclosingType.getSimpleName();

            if (!PATTERN2.matcher(enclosingTypeSimpleName).matches()) return;

            List<IRExpression> realArglist = getRealArglist(funCall);
            // A null list or a call with no real arguments adds nothing. Only index 0 is recorded.
            if (realArglist == null || realArglist.size() < 1) return;

            IRExpression irExpression = realArglist.get(0);
            if (irExpression == null) return;

            expressionList.add(irExpression);
        }

        @Override
        public Object visit(IRFunCall funCall, Object data) {
            match(funCall);
            // match runs before defaultVisit, so hits are stored in visiting order.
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
        return "65A81521-E4CF-4BEF-A77B-8C21202FFAA7";
    }
}
