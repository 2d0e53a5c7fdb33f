/*
 * Finds the parameter declarations of a function that count as entry points. A visitor walks the
 * given function's tree and checks each variable declaration against its enclosing function's
 * metadata, keeping the declaration only when every condition holds. Each matchFunDecl call
 * creates a new visitor, so results never carry over between calls.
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

public class EntrypointStructuralMatch95C9F2C980BF4FF98E70728AE138152F extends EntrypointStructuralMatch {

    class MyNSTVisitorAdapter extends IRVisitorAdapter<Object,Object> {

        /**
         * Filled in visit order by matchVarDecl and returned as is; duplicates are not filtered.
         */
        private List<IRVarDecl> irVarDecls = new ArrayList<>();

        @Override
        public Object visit(IRVarDecl node, Object data) {
            matchVarDecl(node);
            super.defaultVisit(node, data);
            return null;
        }

        /**
         * The checks stop at the first failure. The declaration must be one of the function's real
         * parameters, and the function must be public and annotated with WebMethodAttribute. Its
         * enclosing type must not have WebService among its supertypes.
         */
        private void matchVarDecl(IRVarDecl varDecl) {
            if (varDecl == null) {
                return ;
            }
            IRFunDecl funDecl = varDecl.getEnclosingFunDecl();
            if (funDecl == null) {
                return ;
            }
            FunMeta funMeta = funDecl.getMetaData();
            if (funMeta == null) {
                return ;
            }
            List<IRVarDecl> varDecls = getRealParams(funMeta);
            if (varDecls.isEmpty()) {
                return ;
            }
            // Local variables of the same function are visited too, and this check drops them.
            if (!varDecls.contains(varDecl)) {
                return ;
            }
            if (!funMeta.isPublic()) {
                return ;
            }
            if (!funMetaAnnotationsContains(funMeta,"System.Web.Services.WebMethodAttribute")) {
                return ;
            }
            TypeMeta typeMeta = funMeta.getEnclosingType();
            if (superTypeMetasContains(typeMeta, "System.Web.Services.WebService")) {
                return ;
            }
            irVarDecls.add(varDecl);
        }

        public List<IRVarDecl> getIrVarDecls() {
            return irVarDecls;
        }
    }

    @Override
    public List<IRVarDecl> matchFunDecl(IRFunDecl funDecl) {
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        funDecl.accept(myNSTVisitorAdapter,null);
        return myNSTVisitorAdapter.getIrVarDecls();
    }

    @Override
    public String getRuleID() {
        return "95C9F2C9-80BF-4FF9-8E70-728AE138152F";
    }
}
