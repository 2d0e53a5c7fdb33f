/*
 * Collects calls named ToString whose receiver's written type has at least one array dimension, or
 * whose type metadata has System.Collections.ArrayList or System.Collections.BitArray among its
 * supertypes. matchBodyIRNode runs the visitor over one function body and returns the collected
 * calls.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;

import java.util.ArrayList;
import java.util.List;

public class ToStringOnArrayAnalyzer extends StructuralMatch {
    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {

        private List<IRFunCall> funCallList = new ArrayList<IRFunCall>();

        public List<IRFunCall> getFunDeclList() {
            return funCallList;
        }

        @Override
        public Object visit(IRFunCall funCall, Object data) {
            if (funCall == null) {
                return null;
            }
            IRExpression funCallInstance = ToStringOnArrayAnalyzer.getFunCallInstance(funCall);
            // Returning null here, and at the type-metadata check below, also skips defaultVisit,
            // so calls nested inside this call's arguments are not visited.
            if (funCallInstance == null) {
                return null;
            }
            Type typeAsWritten = funCallInstance.getTypeAsWritten();

            // The name is compared textually, without resolving the called function.
            if (funCall.getName().equals("ToString")) {
                if (typeAsWritten.getArrayDims() > 0) {
                    // An array receiver is recorded here and then still falls through to the
                    // supertype test.
                    funCallList.add(funCall);
                }
                TypeMeta definedType = typeAsWritten.getTypeMeta();
                // When the type has no metadata the method returns early; an array receiver has
                // already been recorded by then.
                if (definedType == null) {
                    return null;
                }
                //继承
                if (superTypeMetasContains(definedType, "System.Collections.ArrayList")
                        || superTypeMetasContains(definedType, "System.Collections.BitArray")) {
                    funCallList.add(funCall);
                }
            }
            super.defaultVisit(funCall, data);
            return null;
        }

    }


    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl funDecl) {
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        funDecl.accept(myNSTVisitorAdapter, null);
        return myNSTVisitorAdapter.getFunDeclList();
    }

    @Override
    public String getRuleID() {
        return "B70C2F5D-1786-4296-BF0B-C83AB86157C2";
    }
}
