/*
 * Collects, as sources, the call expressions that resolve to
 * get_DangerousAcceptAnyServerCertificateValidator on an enclosing type accepted by
 * superTypeMetasContains for System.Net.Http.HttpClientHandler. matchBody walks the block once
 * with MyNSTVisitorAdapter, which records matching calls as they are visited. Each call node
 * itself, not one of its arguments, is paired with AccessPath.IDENTITY.
 */
package cn.com.solbevel.java.taint.impl.source;

import cn.com.solbevel.java.taint.SourceStructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.model.AccessPath;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public class SourceStructMatch05A534D4DFA545ECB74C6CA86A980EA6 extends SourceStructuralMatch {
    /**
     * As a non-static inner class, its superTypeMetasContains call runs on the enclosing matcher
     * instance. Each instance keeps its own irFunCalls list for one walk.
     */
    class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        public  List<IRFunCall> getIrFunCalls() {
            return irFunCalls;
        }
        private  List<IRFunCall> irFunCalls = new ArrayList<>();
        @Override
        public Object visit(IRFunCall node, Object data) {
            matchIRFunCall(node);
            super.defaultVisit(node,data);
            return null;
        }

        /**
         * Stops at a null call, a missing resolution, a different simple name, a null enclosing
         * type, or a type rejected by superTypeMetasContains. Only calls that pass all of these
         * are recorded.
         */
        private void matchIRFunCall(IRFunCall irFunCall){
            if(irFunCall==null){
                return ;
            }

            FunMeta data = irFunCall.getPrimaryFunResolution();
            if(data == null){
                return ;
            }

            if(!"get_DangerousAcceptAnyServerCertificateValidator".equals(data.getSimpleName())){
                return ;
            }

            TypeMeta typeMeta = data.getEnclosingType();

            if(typeMeta==null){
                return ;
            }

            if(!superTypeMetasContains(typeMeta,"System.Net.Http.HttpClientHandler")){
                return ;
            }

            irFunCalls.add(irFunCall);

        }

    }


    @Override
    public List<Pair<IRExpression, AccessPath>> matchBody(IRBlock body) {
        List<Pair<IRExpression, AccessPath>> rmList = new ArrayList<>();
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        body.accept(myNSTVisitorAdapter,null);
        List<IRFunCall> expressionList = myNSTVisitorAdapter.getIrFunCalls();
        // IRFunCall is used here as an IRExpression, so the loop can pair each recorded call
        // directly with an access path.
        for(IRExpression expression : expressionList){
            Pair<IRExpression, AccessPath> rm = Pair.of(expression, AccessPath.IDENTITY);
            rmList.add(rm);
        }
        return rmList;
    }

    @Override
    public String getRuleID() {
        return "05A534D4-DFA5-45EC-B74C-6CA86A980EA6";
    }
}
