/*
 * Decides, for one field metadata, whether the field is a public, non-final instance field of a
 * public user-defined type that has an accessor named get_ or set_ plus the field name whose body
 * never refers to that field. matchFieldMeta filters on modifiers first. It then feeds each
 * matching accessor's declaration to a private visitor, passing the field as the visit data. The
 * visitor collects field accesses that resolve to that very field metadata.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.parse.ir.IRModifiers;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.metadata.FieldMeta;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.util.fset.FList;

import java.util.ArrayList;
import java.util.List;

public class PublicAccessFieldAnalyzer extends StructuralMatch {
    @Override
    public boolean matchFieldMeta(FieldMeta fieldMeta) {
        TypeMeta enclosingType = fieldMeta.getEnclosingType();
        if(enclosingType != null){
            if(!enclosingType.isUserDefined() || !enclosingType.checkModifiers(IRModifiers.PUBLIC)) return false;
        }
        if(!fieldMeta.checkModifiers(IRModifiers.PUBLIC)) return false;
        if(fieldMeta.checkModifiers(IRModifiers.FINAL)) return false;
        if(fieldMeta.isStatic()) return false;
        FList<FunMeta> localFunctions = enclosingType.getLocalFunctions();
        // One visitor is shared across accessors and its list is cleared before each accessor
        // is visited.
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        for(FunMeta funMeta:localFunctions){
            String funName = funMeta.getSimpleName();
            String fieldName = fieldMeta.getSimpleName();
            // Example: for a field named Count, only local functions named exactly get_Count or
            // set_Count are examined.
            if((("get_" + fieldName).equals(funName) || ("set_" + fieldName).equals(funName))){
                IRFunDecl decl = funMeta.getDecl();
                // The same visitor and list serve every accessor, so clearing is needed. Without
                // it, an access found in the getter would hide a setter that never touches the
                // field.
                myNSTVisitorAdapter.getIrFieldAccessList().clear();
                decl.accept(myNSTVisitorAdapter, fieldMeta);
                // The first accessor with no access to the field makes the result true. If every
                // matching accessor touches the field, or none exist, the result is false.
                if(myNSTVisitorAdapter.getIrFieldAccessList().isEmpty()) return true;
            }
        }
        return false;
    }

    private class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        public List<IRFieldAccess> getIrFieldAccessList() { return irFieldAccessList; }
        private List<IRFieldAccess> irFieldAccessList = new ArrayList<IRFieldAccess>();

        @Override
        public Object visit(IRFieldAccess node, Object data) {
            // The data argument carries the field under test, so this cast relies on the visit
            // being started from matchFieldMeta.
            matchIRFieldAccess(node, (FieldMeta) data);
            super.defaultVisit(node, data);
            return null;
        }

        private void matchIRFieldAccess(IRFieldAccess fieldAccess, FieldMeta fieldMeta){
            if(fieldAccess == null) return;
            FieldMeta fieldResolution = fieldAccess.getFieldResolution();
            // Resolution is compared by identity, so the access must resolve to the same metadata
            // object that was passed in.
            if(fieldResolution != fieldMeta) return;
            irFieldAccessList.add(fieldAccess);
        }
    }

    @Override
    public String getRuleID() {
        return "A6E1DBA9-670D-4CB7-B9D7-984870F7082B";
    }
}
