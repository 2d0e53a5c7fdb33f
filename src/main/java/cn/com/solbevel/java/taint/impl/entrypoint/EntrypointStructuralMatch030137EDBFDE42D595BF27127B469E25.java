/*
 * Marks the SerializationInfo parameter of deserialization-style functions as a taint entry point.
 * matchFunDecl walks a function declaration with a fresh visitor that checks each variable
 * declaration it meets. A declaration is kept only when its written type is SerializationInfo and
 * it is the first of at least two real parameters of its enclosing function. The second parameter
 * must be written as StreamingContext, and the enclosing type must pass superTypeMetasContains for
 * ISerializable. Example: a function (SerializationInfo info, StreamingContext ctx) in such a type
 * yields [info].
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

public class EntrypointStructuralMatch030137EDBFDE42D595BF27127B469E25 extends EntrypointStructuralMatch {


    class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        public List<IRVarDecl> getIrVarDecls() {
            return irVarDecls;
        }

        private List<IRVarDecl> irVarDecls = new ArrayList<>();

        @Override
        public Object visit(IRVarDecl node, Object data) {
            // Matching before the default visit means declarations inside nested functions are
            // also reached, each judged against its own enclosing function.
            matchVarDecl(node);
            super.defaultVisit(node, data);
            return null;
        }

        private void matchVarDecl(IRVarDecl varDecl){
            if(varDecl == null){
                return;
            }
            Type type = varDecl.getTypeAsWritten();
            if(type == null){
                return;
            }
            if(!"System.Runtime.Serialization.SerializationInfo".equals(getTypeName(type))){
                return;
            }
            IRFunDecl funDecl = varDecl.getEnclosingFunDecl();
            if(funDecl == null){
                return;
            }
            FunMeta funMeta = funDecl.getMetaData();
            if(funMeta == null){
                return;
            }
            List<IRVarDecl> varDecls = getRealParams(funMeta);
            if(varDecls.size() < 2){
                return;
            }
            // Reference comparison makes a local SerializationInfo variable in the body fail here,
            // even when the function's first parameter has that type.
            if(varDecls.get(0) != varDecl){
                return;
            }

            IRVarDecl varDecl1 = varDecls.get(1);
            Type type1 = varDecl1.getTypeAsWritten();
            if(type1 == null){
                return;
            }

            if(!"System.Runtime.Serialization.StreamingContext".equals(getTypeName(type1))){
                return;
            }
            TypeMeta typeMeta = funMeta.getEnclosingType();
            if(!superTypeMetasContains(typeMeta, "System.Runtime.Serialization.ISerializable")){
                return;
            }
            irVarDecls.add(varDecl);
        }
    }


    @Override
    public List<IRVarDecl> matchFunDecl(IRFunDecl funDecl) {
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        funDecl.accept(myNSTVisitorAdapter, null);
        // Empty when nothing matched; otherwise the declarations in visit order.
        return myNSTVisitorAdapter.getIrVarDecls();
    }

    @Override
    public String getRuleID() {
        return "030137ED-BFDE-42D5-95BF-27127B469E25";
    }
}
