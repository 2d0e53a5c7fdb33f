/*
 * Marks the first real parameter of functions named IsValid as a taint entry point when their
 * enclosing type passes superTypeMetasContains for ValidationAttribute. matchFunDecl walks the
 * given declaration with a fresh visitor, which tests each function declaration before visiting
 * its children. The visitor collects at most one parameter per function. The name test uses the
 * declaration's own name and runs before any metadata lookup.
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

public class EntrypointStructuralMatch6993EF53F00C4378A791117C3E467391 extends EntrypointStructuralMatch {

    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {

        public List<IRVarDecl> getVarDeclList() {
            return varDeclList;
        }

        private List<IRVarDecl> varDeclList = new ArrayList<>();

        private void match(IRFunDecl funDecl){
            if(funDecl == null){
                return;
            }
            if(!"IsValid".equals(funDecl.getName())){
                return;
            }
            FunMeta funMeta = funDecl.getMetaData();
            if(funMeta == null){
                return;
            }
            TypeMeta typeMeta = funMeta.getEnclosingType();
            if(typeMeta == null){
                return;
            }
            if(!superTypeMetasContains(typeMeta, "System.ComponentModel.DataAnnotations.ValidationAttribute")){
                return;
            }
            // This local shadows the field of the same name, which is why the add below goes
            // through this.
            List<IRVarDecl> varDeclList = getRealParams(funMeta);
            if(varDeclList.isEmpty()){
                return;
            }
            // Example: IsValid(value) and IsValid(value, context) both yield value, while a
            // parameterless IsValid yields nothing.
            IRVarDecl irVarDecl = varDeclList.get(0);
            if(irVarDecl == null){
                return;
            }
            this.varDeclList.add(irVarDecl);
        }

        @Override
        public Object visit(IRFunDecl funDecl, Object data) {
            match(funDecl);
            // Descending after the match lets functions nested inside this one be checked too.
            super.defaultVisit(funDecl, data);
            return null;
        }
    }


    @Override
    public List<IRVarDecl> matchFunDecl(IRFunDecl funDecl) {
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        funDecl.accept(myNSTVisitorAdapter, null);
        return myNSTVisitorAdapter.getVarDeclList();
    }

    @Override
    public String getRuleID() {
        return "6993EF53-F00C-4378-A791-117C3E467391";
    }
}
