/*
 * Marks every real parameter of public functions whose enclosing type derives from ApiController
 * as an entry point. The visitor is given the function and checks each function declaration it
 * reaches. Qualifying parameters are appended to one list in visit order.
 */
package cn.com.solbevel.java.taint.impl.entrypoint;

import cn.com.solbevel.java.taint.EntrypointStructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;

import java.util.ArrayList;
import java.util.List;

public class EntrypointStructuralMatchBA761786FD8A4176970F74476AB4C204 extends EntrypointStructuralMatch {

    class MyNSTVisitorAdapter extends IRVisitorAdapter<Object,Object> {

        /**
         * Shared by all match calls of a single visitor. matchFunDecl creates a new visitor each
         * time, so results from one function do not leak into the next.
         */
        private List<IRVarDecl> varDeclList = new ArrayList<>();

        public List<IRVarDecl> getVarDeclList() {
            return varDeclList;
        }

        private void match(IRFunDecl funDecl) {
            FunMeta funMeta = funDecl.findFunMeta();
            if (funMeta == null) {
                return ;
            }
            if (!funMeta.isPublic()) {
                return ;
            }
            TypeMeta enclosingType = funMeta.getEnclosingType();
            if (enclosingType == null) {
                return ;
            }
            if (!superTypeMetasContains(enclosingType, "System.Web.Http.ApiController")) {
                return ;
            }
            // This local shadows the field, so the loop appends through this.varDeclList. Null
            // entries are skipped.
            List<IRVarDecl> varDeclList = getRealParams(funMeta);
            for (IRVarDecl irVarDecl : varDeclList) {
                if (irVarDecl == null) {
                    continue;
                }
                this.varDeclList.add(irVarDecl);
            }
        }

        @Override
        public Object visit(IRFunDecl funDecl, Object data) {
            // Matching before descending places an outer function's parameters ahead of those of
            // any function reached below it.
            match(funDecl);
            super.defaultVisit(funDecl, data);
            return null;
        }
    }

    @Override
    public List<IRVarDecl> matchFunDecl(IRFunDecl funDecl) {
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        funDecl.accept(myNSTVisitorAdapter,null);
        return myNSTVisitorAdapter.getVarDeclList();
    }

    @Override
    public String getRuleID() {
        return "BA761786-FD8A-4176-970F-74476AB4C204";
    }
}
