/*
 * Flags console output. A visitor walks one function declaration and collects every call whose
 * resolved function belongs to a type with System.Console among its supertypes and whose called
 * name is Write, WriteLine or Error.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;

import java.util.ArrayList;
import java.util.List;

public class UseSystemOutputAnalyzer extends StructuralMatch {
    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {

        private List<IRFunCall> funCallList = new ArrayList<>();

        public List<IRFunCall> getFunDeclList() {
            return funCallList;
        }

        @Override
        public Object visit(IRFunCall irFunCall, Object arg) {
            if (irFunCall == null) {
                return irFunCall;
            }

            FunMeta funMeta = irFunCall.getPrimaryFunResolution();
            // Calls with no resolved function have no enclosing type and are not flagged, yet
            // their children are still visited below.
            TypeMeta anType = funMeta == null ? null : funMeta.getEnclosingType();
            if (anType != null && superTypeMetasContains(anType, "System.Console")) {
                // The test uses the call's own name, not the resolved function's, and must match
                // exactly, so WriteAsync is not flagged.
                if (irFunCall.getName().equals("Write") || irFunCall.getName().equals("WriteLine") || irFunCall.getName().equals("Error"))
                    funCallList.add(irFunCall);
            }
            super.defaultVisit(irFunCall, arg);
            return null;
        }
    }

    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl irFunDecl) {
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        irFunDecl.accept(myNSTVisitorAdapter, null);
        return myNSTVisitorAdapter.getFunDeclList();
    }

    @Override
    public String getRuleID() {
        return "44DFFD94-E544-4427-B56B-A9C626E7E291";
    }
}
