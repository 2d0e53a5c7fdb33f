/*
 * Collects the second real parameter of IsValid functions declared in types that pass
 * superTypeMetasContains for ValidationAttribute, where the sibling IsValid rule takes the first.
 * The visitor checks each function declaration in the walked subtree and reads the name from
 * metadata. It adds at most one parameter per qualifying function. Results come back in visit
 * order, or as an empty list when no function qualifies.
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

/**
 * 语义规则：ValidationAttribute或其子类的IsValid方法的第2个参数作为入口
 */

public class EntrypointStructuralMatch87C9372CA7B9414A8DAEBFBA869E3CC5 extends EntrypointStructuralMatch {

    class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        public List<IRVarDecl> getIrVarDecls() {
            return irVarDecls;
        }

        private List<IRVarDecl> irVarDecls = new ArrayList<>();

        @Override
        public Object visit(IRFunDecl node, Object data) {
            matchIRFunDecl(node);
            // Children are visited after matching, so IsValid functions nested inside the walked
            // declaration are also found.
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
            //判断方法名为IsValid？
            if(!"IsValid".equals(funMeta.getSimpleName())) {
                return;
            }
            //得到方法所在的类型元数据
            TypeMeta typeMeta = funMeta.getEnclosingType();
            if (typeMeta == null) {
                return;
            }
            //是否为ValidationAttribute或其子类？
            if(!superTypeMetasContains(typeMeta, "System.ComponentModel.DataAnnotations.ValidationAttribute")){
                return;
            }
            //得到方法的参数
            List<IRVarDecl> varDecls = getRealParams(funMeta);
            //判断参数长度是否小于2？
            if(varDecls.size() < 2){
                return;
            }
            //获取到方法的第2个参数
            IRVarDecl arg1 = varDecls.get(1);
            // Example: IsValid(value) has one real parameter and adds nothing, while
            // IsValid(value, context) adds context.
            irVarDecls.add(arg1);
        }
    }


    @Override
    public List<IRVarDecl> matchFunDecl(IRFunDecl funDecl) {
        //实例化匹配类
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        //匹配方法
        funDecl.accept(myNSTVisitorAdapter, null);
        //获取匹配到的结果
        List<IRVarDecl> irVarDecls = myNSTVisitorAdapter.getIrVarDecls();
        // Each call builds its own visitor, so this list holds only this declaration's matches.
        return irVarDecls;
    }

    //获取规则ID
    @Override
    public String getRuleID() {
        return "87C9372C-A7B9-414A-8DAE-BFBA869E3CC5";
    }
}
