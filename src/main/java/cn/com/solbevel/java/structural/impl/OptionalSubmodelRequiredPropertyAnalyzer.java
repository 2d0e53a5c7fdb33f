/*
 * Reports public, non-static setters whose names match set_.* and which lack RequiredAttribute,
 * when their single parameter's type declares a public, non-static set_ method that does carry
 * RequiredAttribute. matchBodyIRNode walks one function declaration with a new visitor and returns
 * the declarations that visitor collected. After each check, the visitor continues into the
 * declaration's children.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.util.fset.FList;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class OptionalSubmodelRequiredPropertyAnalyzer extends StructuralMatch {
    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl funDecl) {
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        funDecl.accept(myNSTVisitorAdapter, null);
        return myNSTVisitorAdapter.getFunDeclList();
    }

    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        /**
         * matches() anchors at both ends, so set_Name matches but reset_Name does not.
         */
        private final Pattern pattern = Pattern.compile("set_.*");
        public List<IRFunDecl> getFunDeclList() { return funDeclList; }
        private List<IRFunDecl> funDeclList = new ArrayList<IRFunDecl>();

        @Override
        public Object visit(IRFunDecl funCall, Object data) {
            if(funCall == null) return null;
            FunMeta funResolution = funCall.getMetaData();
            List<IRVarDecl> realParams = getRealParams(funResolution);
            // All five conditions must hold. A setter whose getRealParams list does not have
            // exactly one entry is skipped, but its children are still visited at the end.
            if(pattern.matcher(funResolution.getSimpleName()).matches() && funResolution.isPublic() && !funResolution.isStatic() && !funMetaAnnotationsContains(funResolution, "System.ComponentModel.DataAnnotations.RequiredAttribute") && realParams.size() == 1){
                Type typeAsWritten = realParams.get(0).getTypeAsWritten();
                // These early returns skip super.visit, so declarations nested under a setter
                // whose parameter type cannot be resolved are not walked.
                if(typeAsWritten == null) return null;
                TypeMeta typeMeta = typeAsWritten.getTypeMeta();
                if(typeMeta == null) return null;
                FList<FunMeta> localFunctions = typeMeta.getLocalFunctions();
                if(localFunctions == null || localFunctions.size() == 0) return null;
                // Each qualifying setter on the parameter type adds funCall again. A type with two
                // such setters therefore puts the same declaration in the list twice.
                for(FunMeta funMeta:localFunctions){
                    if(funMeta.isPublic() && !funMeta.isStatic() && pattern.matcher(funMeta.getSimpleName()).matches() && funMetaAnnotationsContains(funMeta, "System.ComponentModel.DataAnnotations.RequiredAttribute")){
                        funDeclList.add(funCall);
                    }
                }
            }
            super.visit(funCall, data);
            return null;
        }
    }

    @Override
    public String getRuleID() {
        return "B08B9B9B-D06D-4F48-A14B-3D2FA86164F4";
    }
}
