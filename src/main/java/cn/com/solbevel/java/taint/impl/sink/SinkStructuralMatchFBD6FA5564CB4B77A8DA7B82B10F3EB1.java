/*
 * Reports, as sink expressions, the first real argument of each call in a body whose resolved
 * simple name matches PATTERN2 and whose enclosing type passes superTypeMetasContains for the
 * BinaryFormatter name. matchBody walks the block once with MyNSTVisitorAdapter, then pairs each
 * collected argument with AccessPath.IDENTITY. For each call that survives the name and type
 * filters, MyNSTVisitorAdapter2 rescans that call's enclosing function for set_Binder calls. The
 * candidate is dropped if any of those calls has a receiver location equal to its own.
 */
package cn.com.solbevel.java.taint.impl.sink;

import cn.com.solbevel.java.taint.SinkStructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.util.Tools;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.model.AccessPath;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;

public class SinkStructuralMatchFBD6FA5564CB4B77A8DA7B82B10F3EB1  extends SinkStructuralMatch {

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
        return "FBD6FA55-64CB-4B77-A8DA-7B82B10F3EB1";
    }

    /**
     * Accumulates matches over a single walk. Because it is a non-static inner class, its calls to
     * superTypeMetasContains, getFunCallInstance and getRealArglist go to the enclosing matcher
     * instance.
     */
    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        public List<IRExpression> getExpressionList() {
            return expressionList;
        }

        private List<IRExpression> expressionList = new ArrayList<>();

        /**
         * Returns at the first filter that fails. A call must have a resolved function, a name
         * matching PATTERN2, a non-null enclosing type accepted by superTypeMetasContains, and a
         * receiver that is not a field access. It must also have no set_Binder on the same
         * receiver location and a non-null first real argument.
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

            if(!superTypeMetasContains(enclosingType,"System.Runtime.Serialization.Formatters.Binary.BinaryFormatter")) {
                return ;
            }

            IRExpression funCallInstance = getFunCallInstance(funCall);

            if(funCallInstance instanceof IRFieldAccess){
                return ;
            }

            // skip formatters whose Binder is set within the same function
            IRFunDecl enclosingFunDecl = funCall.getEnclosingFunDecl();
            // A new adapter is made for every candidate, so its list holds only this function's
            // set_Binder calls. The whole function is scanned, so a set_Binder placed before or
            // after the candidate suppresses it alike.
            MyNSTVisitorAdapter2 myNSTVisitorAdapter2 = new MyNSTVisitorAdapter2();
            enclosingFunDecl.accept(myNSTVisitorAdapter2,null);
            // The receivers are compared as locations, so a set_Binder call suppresses this call
            // when it is made on the same variable.
            if(!myNSTVisitorAdapter2.getExpressionList().isEmpty() &&
                    myNSTVisitorAdapter2.getExpressionList()
                            .stream().anyMatch(call -> getFunCallInstance(call) instanceof IRLocation
                                    && funCallInstance instanceof IRLocation
                                    && Tools.compareLocations((IRLocation) getFunCallInstance(call), (IRLocation) funCallInstance))){
                return;
            }

            List<IRExpression> realArglist = getRealArglist(funCall);
            if(realArglist.isEmpty()){
                return ;
            }

          // Only the first real argument is reported; any later arguments are ignored.
          IRExpression  irExpression0 = realArglist.get(0);

            if(irExpression0==null){
                return;
            }

            expressionList.add(irExpression0);
        }




        /**
         * match runs before the node is handed to defaultVisit. The null return carries nothing,
         * since results live in expressionList.
         */
        @Override
        public Object visit(IRFunCall funCall, Object data) {
            match(funCall);
            super.defaultVisit(funCall,data);
            return null;
        }


    }



    /**
     * Selects calls by their own name only, without resolving the function or its declaring type,
     * so any call named set_Binder is collected.
     */
    public class MyNSTVisitorAdapter2 extends IRVisitorAdapter<Object, Object> {
        public List<IRFunCall> getExpressionList() {
            return expressionList;
        }

        private List<IRFunCall> expressionList = new ArrayList<>();

        private void match(IRFunCall funCall){

            if(!"set_Binder".equals(funCall.getName())){
                return ;
            }
            expressionList.add(funCall);
        }


        @Override
        public Object visit(IRFunCall funCall, Object data) {
            match(funCall);
            super.defaultVisit(funCall,data);
            return null;
        }


    }

    /**
     * matches() needs the whole name, so Deserialize, UnsafeDeserialize, DeserializeMethodResponse
     * and UnsafeDeserializeMethodResponse pass, while DeserializeObject fails.
     */
    private static final Pattern PATTERN2 = Pattern.compile("(Unsafe)?Deserialize(MethodResponse)?");
}
