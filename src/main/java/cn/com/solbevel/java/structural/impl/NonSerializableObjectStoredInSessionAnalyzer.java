/*
 * Flags calls named set_Item or Add that have exactly two real arguments and whose resolved
 * method's enclosing type passes superTypeMetasContains for
 * System.Web.SessionState.HttpSessionState. The second argument is the stored value. It is flagged
 * when its written type does not pass the same check for ISerializable, is not System.Object, is
 * not primitive and is not a null literal. matchBodyIRNode runs a new visitor over one function
 * declaration and returns the calls that visitor collected.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRLiteralExp;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;

import java.util.ArrayList;
import java.util.List;

public class NonSerializableObjectStoredInSessionAnalyzer extends StructuralMatch {
    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {

        /**
         * Returns the visitor's own list, so it holds every match made during the accept call that
         * filled it.
         */
        public List<IRFunCall> getFunDeclList() {
            return funCallList;
        }

        private List<IRFunCall> funCallList = new ArrayList<IRFunCall>();


        @Override
        public Object visit(IRFunCall funCall, Object data) {
            if (funCall == null) {
                return null;
            }
            FunMeta funMeta = funCall.getPrimaryFunResolution();
            // Only these two call names are examined, and the checks below expect exactly two real
            // arguments, with the stored value second.
            if(funCall.getName().equals("set_Item") || funCall.getName().equals("Add")){
                List<IRExpression> list = getRealArglist(funCall);
                if(list.size() == 2){
                    TypeMeta typeMeta = funMeta.getEnclosingType();
                    if(superTypeMetasContains(typeMeta, "System.Web.SessionState.HttpSessionState")){
                        IRExpression expression = list.get(1);
                        Type type  = expression.getTypeAsWritten();
                        // Returning here also skips defaultVisit, so any calls nested inside this
                        // call's arguments are not examined.
                        if(type == null){
                            return null;
                        }
                        TypeMeta typeMeta1 = type.getTypeMeta();
                        // For example, a value of a user type with no ISerializable supertype is
                        // flagged, while an int, a plain object or a null literal argument is not.
                        if(typeMeta1 != null && !superTypeMetasContains(typeMeta1, "System.Runtime.Serialization.ISerializable") && !typeMeta1.getUniqueName().equals("System.Object") && !list.get(1).getTypeAsWritten().isPrimitive() && !(expression instanceof IRLiteralExp.Null)){
                            funCallList.add(funCall);
                        }
                    }

                }

            }
            // Descends into the call's children so that nested calls are also visited, whether or
            // not this call matched.
            super.defaultVisit(funCall, data);
            return null;
        }

    }

    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl funDecl) {
        // A new visitor per declaration keeps matches from one declaration out of the next.
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        funDecl.accept(myNSTVisitorAdapter, null);
        return myNSTVisitorAdapter.getFunDeclList();
    }

    @Override
    public String getRuleID() {
        return "0624C2A8-5520-4464-A8B7-953ECA017E01";
    }
}
