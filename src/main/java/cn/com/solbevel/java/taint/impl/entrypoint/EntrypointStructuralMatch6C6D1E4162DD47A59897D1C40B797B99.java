/*
 * Treats each real parameter of public action functions in System.Web.Mvc controllers as a taint
 * entry point. The visitor looks at every variable declaration under the given function. It keeps
 * a declaration when it is a real parameter of its enclosing public function, that function
 * carries no NonActionAttribute annotation, and its enclosing type passes superTypeMetasContains
 * for ControllerBase. Metadata here comes from findFunMeta, and a missing result drops the
 * declaration.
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

public class EntrypointStructuralMatch6C6D1E4162DD47A59897D1C40B797B99 extends EntrypointStructuralMatch {

    class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object>{

        private List<IRVarDecl> varDeclList = new ArrayList<>();

        public List<IRVarDecl> getVarDeclList() {
            return varDeclList;
        }

        private void matchVarDecl(IRVarDecl varDecl){
            if(varDecl == null){
                return;
            }
            IRFunDecl funDecl = varDecl.getEnclosingFunDecl();
            if(funDecl == null){
                return;
            }
            FunMeta funMeta = funDecl.findFunMeta();
            if(funMeta == null){
                return;
            }
            if(!funMeta.isPublic()){
                return;
            }
            List<IRVarDecl> varDecls = getRealParams(funMeta);
            // Locals declared in the body also reach this point; they are not in the real
            // parameter list and are dropped.
            if(!varDecls.contains(varDecl)){
                return;
            }
            if(funMetaAnnotationsContains(funMeta, "System.Web.Mvc.NonActionAttribute")){
                return;
            }
            TypeMeta enclosingType = funMeta.getEnclosingType();
            if(enclosingType == null){
                return;
            }
            if(!superTypeMetasContains(enclosingType, "System.Web.Mvc.ControllerBase")){
                return;
            }
            // Example: a public Edit(int id, string name) in a qualifying type adds id and name,
            // each on its own visit.
            varDeclList.add(varDecl);
        }

        @Override
        public Object visit(IRVarDecl node, Object data) {
            matchVarDecl(node);
            // Visiting children after matching reaches declarations in nested bodies as well.
            super.defaultVisit(node, data);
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
        return "6C6D1E41-62DD-47A5-9897-D1C40B797B99";
    }
}
