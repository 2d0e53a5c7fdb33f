/*
 * Reports, as a sink expression, the second real argument of each call whose resolved simple name
 * matches PATTERN2 and whose enclosing type passes superTypeMetasContains for the
 * RelationalDatabaseFacadeExtensions name. matchBody walks the block once with
 * MyNSTVisitorAdapter, which filters calls as they are visited and collects the chosen arguments
 * in its own list. Each argument is then paired with AccessPath.IDENTITY.
 */
package cn.com.solbevel.java.taint.impl.sink;

import cn.com.solbevel.java.taint.SinkStructuralMatch;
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

public class SinkStructuralMatchFF81C098CD1044FE82B6943E69E08953  extends SinkStructuralMatch {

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
        return "FF81C098-CD10-44FE-82B6-943E69E08953";
    }

    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        public List<IRExpression> getExpressionList() {
            return expressionList;
        }

        private List<IRExpression> expressionList = new ArrayList<>();

        /**
         * Returns at the first failed check: a missing resolution, a name mismatch, a null or
         * rejected enclosing type, fewer than two real arguments, or a null second argument.
         */
        private void match(IRFunCall funCall){

            FunMeta funMeta = funCall.getPrimaryFunResolution();
            if(funMeta==null){
                return ;
            }
            String funName = funMeta.getSimpleName();

            if(!PATTERN2.matcher(funName).matches()){
                return ;
            }

            TypeMeta enclosingType = funMeta.getEnclosingType();
            if (enclosingType == null) {
                return ;
            }

            if(!superTypeMetasContains(enclosingType,"Microsoft.EntityFrameworkCore.RelationalDatabaseFacadeExtensions")) {
                return ;
            }

            List<IRExpression> realArglist = getRealArglist(funCall);
            // Index 1 is the second real argument. A call with zero or one real argument is
            // skipped rather than indexed out of range.
            if(realArglist.size()<2){
                return ;
            }

            IRExpression  irExpression = realArglist.get(1);

            if(irExpression==null){
                return;
            }

            expressionList.add(irExpression);
        }


        /**
         * Records any match before passing the node to defaultVisit. The collected list, not the
         * return value, carries the result.
         */
        @Override
        public Object visit(IRFunCall funCall, Object data) {
            match(funCall);
            super.defaultVisit(funCall,data);
            return null;
        }


    }

    /**
     * Full-name match, so ExecuteSqlCommand and ExecuteSqlCommandAsync pass but
     * ExecuteSqlCommandRaw does not.
     */
    private static final Pattern PATTERN2 = Pattern.compile("ExecuteSqlCommand(Async)?");
}
