/*
 * Reports field accesses inside getters whose names begin with get_ and that return a
 * System.Collections.Generic List or IEnumerable. The accessed field must be private and final,
 * have a System.Collections.Generic.List type, and share the getter's enclosing type. A getter
 * that calls AsReadOnly or a constructor is not reported. matchBodyIRNode walks one function with
 * a new visitor, which checks each field access it meets and then continues into its children.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.parse.ir.IRModifiers;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.metadata.FieldMeta;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class ReadonlyCollectionReferenceAnalyzer_R1 extends StructuralMatch {
    /**
     * Example: System.Collections.Generic.List<int> and System.Collections.Generic.IEnumerable<T>
     * match, because the trailing group accepts any text. System.Collections.Generic.IList does
     * not match, because IEnumerable or List must follow the last dot directly.
     */
    private static final Pattern RETURN_TYPE = Pattern.compile("System\\.Collections\\.Generic\\.(IEnumerable|List)(.*)?");
    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl funDecl) {
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        funDecl.accept(myNSTVisitorAdapter, null);
        return myNSTVisitorAdapter.getIrFieldAccessList();
    }

    private class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        public List<IRFieldAccess> getIrFieldAccessList() { return irFieldAccessList; }
        private List<IRFieldAccess> irFieldAccessList = new ArrayList<IRFieldAccess>();

        @Override
        public Object visit(IRFieldAccess node, Object data) {
            matchIRFieldAccess(node);
            super.visit(node, data);
            return null;
        }

        private void matchIRFieldAccess(IRFieldAccess fieldAccess) {
            if (fieldAccess == null) return;
            IRFunDecl irFunDecl = fieldAccess.getEnclosingFunDecl();
            if(irFunDecl == null) return;
            FunMeta funMeta = irFunDecl.getMetaData();
            if(funMeta == null) return;
            String funName = funMeta.getSimpleName();
            // Functions not starting with get_ are rejected. Among those that do, ones flagged as
            // constructors or named init^ are rejected too.
            if(!StringUtil.isEmpty(funName) && funName.startsWith("get_")){
                if(funMeta.isConstructor() || funName.equals("init^"))
                    return;
            }
            else return;
            Type type = funMeta.getReturnType();
            if(type == null) return;
            if(!RETURN_TYPE.matcher(getTypeName(type)).matches()) return;
            FieldMeta fieldMeta = fieldAccess.getFieldResolution();
            // checkModifiers is given both FINAL and PRIVATE, and the access passes only when this
            // call returns true.
            if(!fieldMeta.checkModifiers(IRModifiers.FINAL, IRModifiers.PRIVATE)) return;
            type = fieldMeta.getType();
            if(type == null) return;
            // The field's own type must start with the List name. A field typed IEnumerable is
            // skipped even when the getter returns IEnumerable.
            if(getTypeName(type) == null || !getTypeName(type).startsWith("System.Collections.Generic.List")) return;
            // Enclosing types are compared by identity, so a field inherited from another type's
            // metadata does not match.
            if(funMeta.getEnclosingType() != fieldMeta.getEnclosingType()) return;
            // 若 getter 中调用了 List 的 AsReadOnly 或构造函数，则不报测
            for(FunMeta funCall:funMeta.getCallees()){
                String name = getTypeMetaName(funCall.getEnclosingType());
                // A callee whose declaring type name is null is treated like a List here. Any
                // AsReadOnly or constructor call on an unresolved type therefore also suppresses
                // the report.
                if((name == null || name.startsWith("System.Collections.Generic.List")) && ("AsReadOnly".equals(funCall.getSimpleName()) || funCall.isConstructor() || "init^".equals(funCall.getSimpleName())))
                    return;
            }
            // Every qualifying access in the getter is added, so a getter that reads the field
            // twice yields two entries.
            irFieldAccessList.add(fieldAccess);
        }
    }

    @Override
    public String getRuleID() {
        return "19ACB70C-7395-44DF-A0BD-CA23BE8DB6A4";
    }
}
