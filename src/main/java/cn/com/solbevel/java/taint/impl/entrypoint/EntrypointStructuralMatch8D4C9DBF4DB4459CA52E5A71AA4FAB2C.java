/*
 * Marks the second parameter of two-parameter, handler-shaped functions as a taint entry point,
 * with no check on function name or enclosing type. The visitor examines each function declaration
 * in the walked subtree. It keeps the second real parameter only when there are exactly two, the
 * first is written with a type whose unique name is System.Object, and the second's type passes
 * superTypeMetasContains for EventArgs. matchFunDecl returns these in visit order.
 */
package cn.com.solbevel.java.taint.impl.entrypoint;

import cn.com.solbevel.java.taint.EntrypointStructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;

import java.util.ArrayList;
import java.util.List;

public class EntrypointStructuralMatch8D4C9DBF4DB4459CA52E5A71AA4FAB2C extends EntrypointStructuralMatch {

    class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object>{

        private List<IRVarDecl> varDeclList = new ArrayList<>();

        public List<IRVarDecl> getVarDeclList() {
            return varDeclList;
        }

        private void match(IRFunDecl funDecl){
            FunMeta funMeta = funDecl.findFunMeta();
            if(funMeta == null){
                return;
            }

            List<IRVarDecl> realParams = getRealParams(funMeta);
            if (realParams == null) {
                return;
            }
            // Exactly two are needed: (sender, e) qualifies, while (sender, e, extra) or a single
            // parameter is dropped even if the types fit.
            if (realParams.size() != 2) {
                return;
            }
            IRVarDecl irVarDecl = realParams.get(0);
            Type typeAsWritten = irVarDecl.getTypeAsWritten();
            if (typeAsWritten == null) {
                return;
            }
            TypeMeta typeMeta = typeAsWritten.getTypeMeta();
            // The first parameter's type is compared by exact unique name, so a parameter written
            // as any other type, such as System.String, fails here.
            if (typeMeta == null || !typeMeta.getUniqueName().equals("System.Object")) {
                return;
            }
            IRVarDecl irVarDecl2 = realParams.get(1);
            Type typeAsWritten2 = irVarDecl2.getTypeAsWritten();
            if (typeAsWritten2 == null) {
                return;
            }
            TypeMeta definedType = typeAsWritten2.getTypeMeta();
            if (definedType == null) {
                return;
            }
            // Example: in (object sender, EventArgs e), or with any second parameter whose type
            // passes the check, e is added; otherwise the function is skipped without adding
            // anything.
            if(superTypeMetasContains(definedType, "System.EventArgs")){
                varDeclList.add(irVarDecl2);
            }
        }

        @Override
        public Object visit(IRFunDecl funDecl, Object data) {
            match(funDecl);
            // Children are visited after matching, so nested function declarations are checked as
            // well.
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
        return "8D4C9DBF-4DB4-459C-A52E-5A71AA4FAB2C";
    }
}
