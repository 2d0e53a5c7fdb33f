/*
 * Selects the first real parameter of functions that implement a service-contract operation as a
 * taint entry point. The visitor examines each function declaration in the walked subtree. It
 * requires an enclosing type with at least one super type and membership in the method set that
 * NameTableUtil returns for the WCF_Validation label. The function must also override a local
 * function of some super type annotated with ServiceContractAttribute. matchFunDecl returns the
 * collected parameters, one per qualifying function, in visit order.
 */
package cn.com.solbevel.java.taint.impl.entrypoint;

import cn.com.solbevel.java.rules.script.NameTableUtil;
import cn.com.solbevel.java.taint.EntrypointStructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.util.fset.FSet;

import java.util.ArrayList;
import java.util.List;

public class EntrypointStructuralMatch252348907C734D5FB6F75AEF412C918A extends EntrypointStructuralMatch {



    class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        public List<IRVarDecl> getIrVarDecls() {
            return irVarDecls;
        }

        private List<IRVarDecl> irVarDecls = new ArrayList<>();

        @Override
        public Object visit(IRFunDecl node, Object data) {
            matchIRFunDecl(node);
            super.defaultVisit(node, data);
            return null;
        }

        private void matchIRFunDecl(IRFunDecl irFunDecl) {
            if (irFunDecl == null) {
                return;
            }
            FunMeta funMeta = irFunDecl.getMetaData();
            if (funMeta == null) {
                return;
            }
            TypeMeta typeMeta = funMeta.getEnclosingType();
            if(typeMeta == null){
                return;
            }
            FSet<TypeMeta> supers = typeMeta.getSupers();
            // Types without supers cannot hold the needed override, so the label lookup is skipped
            // for them.
            if(supers.isEmpty()){
                return;
            }
            // The label lookup runs again for each function declaration that reaches this point.
            if(!NameTableUtil.getMethodsByLabel("WCF_Validation").contains(funMeta)){
                return;
            }
            // the method must implement a function of a super type marked as a service contract
            boolean isBreak = true;
            // isBreak stays true unless a qualifying super type is found, and the loop stops at
            // the first hit since one is enough.
            for(TypeMeta typeMeta1 : supers) {
                if(typeMetaAnnotationsContains(typeMeta1, "System.ServiceModel.ServiceContractAttribute")){
                    if(typeMeta1.getLocalFunctions().stream().anyMatch(f -> funMeta.overrides(f))){
                        isBreak = false;
                        break;
                    }
                }
            }
            if(isBreak){
                return;
            }
            List<IRVarDecl> varDecls = getRealParams(funMeta);
            if(varDecls.isEmpty()){
                return;
            }
            // Example: a qualifying function (a, b) adds only a, while one with no real parameters
            // has already returned and adds nothing.
            IRVarDecl arg1 = varDecls.get(0);
            irVarDecls.add(arg1);
        }
    }


    @Override
    public List<IRVarDecl> matchFunDecl(IRFunDecl funDecl) {
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        funDecl.accept(myNSTVisitorAdapter, null);
        return myNSTVisitorAdapter.getIrVarDecls();
    }

    @Override
    public String getRuleID() {
        return "25234890-7C73-4D5F-B6F7-5AEF412C918A";
    }
}
