/*
 * Treats every real parameter of public action functions in ASP.NET Core controllers as a taint
 * entry point. The visitor checks each variable declaration under the given function. It keeps a
 * declaration when it is a real parameter of its enclosing public function, that function lacks
 * the NonActionAttribute annotation, and its enclosing type passes superTypeMetasContains for
 * ControllerBase. Example: a public Index(string id, int page) in such a type yields [id, page].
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

public class EntrypointStructuralMatch20E64E951E06496CA55B24C525EFE3DF extends EntrypointStructuralMatch {
    class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        public List<IRVarDecl> getIrVarDecls() {
            return irVarDecls;
        }

        private List<IRVarDecl> irVarDecls = new ArrayList<>();

        @Override
        public Object visit(IRVarDecl node, Object data) {
            matchVarDecl(node);
            super.defaultVisit(node, data);
            return null;
        }

        private void matchVarDecl(IRVarDecl varDecl) {
            if (varDecl == null) {
                return;
            }
            IRFunDecl funDecl = varDecl.getEnclosingFunDecl();
            if (funDecl == null) {
                return;
            }
            FunMeta funMeta = funDecl.getMetaData();
            if(!funMeta.isPublic()){
                return;
            }
            List<IRVarDecl> varDecls = getRealParams(funMeta);
            // This membership test filters out locals declared in the body, which also reach this
            // visitor.
            if(!varDecls.contains(varDecl)){
                return;
            }
            // Annotated functions are excluded even when public, so none of their parameters are
            // kept.
            if(funMetaAnnotationsContains(funMeta, "Microsoft.AspNetCore.Mvc.NonActionAttribute")){
                return;
            }
            TypeMeta typeMeta = funMeta.getEnclosingType();
            if(!superTypeMetasContains(typeMeta, "Microsoft.AspNetCore.Mvc.ControllerBase")){
                return;
            }
            irVarDecls.add(varDecl);
        }
    }


    @Override
    public List<IRVarDecl> matchFunDecl(IRFunDecl funDecl) {
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        funDecl.accept(myNSTVisitorAdapter, null);
        // A fresh visitor per call keeps results from earlier declarations out of this list.
        return myNSTVisitorAdapter.getIrVarDecls();
    }

    @Override
    public String getRuleID() {
        return "20E64E95-1E06-496C-A55B-24C525EFE3DF";
    }
}
