/*
 * Reports reads of instance fields inside the serialization and deserialization hooks of a
 * serializable type as taint sources. A fresh visitor walks the given body once and fills three
 * lists: field accesses that pass every check, field accesses used as the right side of an
 * assignment, and field accesses passed as call arguments. matchBody keeps only the accesses that
 * passed every check and also appear in one of the other two lists, and pairs each with
 * AccessPath.IDENTITY. Every matchBody call builds its own visitor, so no state carries over
 * between bodies.
 */
package cn.com.solbevel.java.taint.impl.source;

import cn.com.solbevel.java.taint.SourceStructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRCallStmt;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.metadata.FieldMeta;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.model.AccessPath;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

public class SourceStructuralMatchCC1F2050FBF1A46859F7E495DA4F39357 extends SourceStructuralMatch {


    /**
     * Covers both OnDeserializedAttribute and OnDeserializingAttribute; matchFunMeta checks method
     * annotations against it.
     */
    private static Pattern patternType = Pattern.compile("System.Runtime.Serialization.OnDeserializ(ed|ing)Attribute");


    /**
     * Each visit override records its match before handing the node to super.defaultVisit, so a
     * node's own check always runs before anything defaultVisit does with it.
     */
    class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {


        public List<IRFieldAccess> getIrFieldAccessList() {
            return irFieldAccessList;
        }

        /**
         * Accesses that pass every check in matchVarAccess, in visit order; matchBody later
         * narrows this list in place.
         */
        private List<IRFieldAccess> irFieldAccessList = new ArrayList<>();

        public List<IRFieldAccess> getIrFieldAccessListAssign() {
            return irFieldAccessListAssign;
        }

        /**
         * Every assignment right side that is a field access, added with no other checks.
         */
        private List<IRFieldAccess> irFieldAccessListAssign = new ArrayList<>();

        public List<IRFieldAccess> getIrFieldAccessListCall() {
            return irFieldAccessListCall;
        }

        /**
         * Field-access arguments of call statements; one call can add several entries.
         */
        private List<IRFieldAccess> irFieldAccessListCall = new ArrayList<>();


        @Override
        public Object visit(IRFieldAccess node, Object data) {
            matchVarAccess(node);
            super.defaultVisit(node, data);
            return null;
        }

        /**
         * Checks run in this order: the field is not static, is not marked
         * System.NonSerializedAttribute, and is declared in a type marked
         * System.SerializableAttribute. The access must then sit inside a function that has
         * metadata, and matchFunMeta decides by that function's shape. Any failed check returns
         * without recording.
         */
        private void matchVarAccess(IRFieldAccess irFieldAccess) {
            if (irFieldAccess == null) {
                return;
            }

            FieldMeta fieldMeta = irFieldAccess.getFieldResolution();
            if (fieldMeta.isStatic()) {
                return;
            }
            if (fieldMetaAnnotationsContains(fieldMeta, "System.NonSerializedAttribute")) {
                return;
            }
            // This is the field's declaring type; matchFunMeta later requires the hook's own type
            // to declare this same field.
            TypeMeta typeMeta = fieldMeta.getEnclosingType();
            if (typeMeta == null) {
                return;
            }
            if (!typeMetaAnnotationsContains(typeMeta, "System.SerializableAttribute")) {
                return;
            }
            IRFunDecl irFunDecl = irFieldAccess.getEnclosingFunDecl();
            if (irFunDecl == null) {
                return;
            }
            FunMeta funMeta = irFunDecl.getMetaData();
            if (funMeta == null) {
                return;
            }
            if (!matchFunMeta(funMeta, fieldMeta)) {
                return;
            }
            irFieldAccessList.add(irFieldAccess);
        }


        @Override
        public Object visit(IRAssignmentStmt node, Object data) {
            matchAssignment(node);
            super.defaultVisit(node, data);
            return null;
        }

        private void matchAssignment(IRAssignmentStmt irAssignmentStmt) {
            if (irAssignmentStmt == null) {
                return;
            }

            IRExpression rhs = irAssignmentStmt.getRhs();
            if (rhs == null) {
                return;
            }

            // Only a bare field access on the right side counts; a field nested inside a larger
            // right-hand expression is not recorded here.
            if (!(rhs instanceof IRFieldAccess)) {
                return;
            }

            irFieldAccessListAssign.add((IRFieldAccess) rhs);
        }


        @Override
        public Object visit(IRCallStmt node, Object data) {
            matchIRCallStmt(node);
            super.defaultVisit(node, data);
            return null;
        }

        private void matchIRCallStmt(IRCallStmt irCallStmt) {
            if (irCallStmt == null) {
                return;
            }
            IRFunCall irFunCall = irCallStmt.getCall();
            if (irFunCall == null) {
                return;
            }

            List<IRExpression> expressions = getRealArglist(irFunCall);

            if (expressions.isEmpty()) {
                return;
            }

            // Keeps only arguments that are themselves field accesses: for f(a.x, 1, b.y), both
            // a.x and b.y are added and the literal is skipped.
            List<IRFieldAccess> fieldAccessList = expressions.stream().filter(e -> e instanceof IRFieldAccess).map(e -> (IRFieldAccess) e).collect(Collectors.toList());

            irFieldAccessListCall.addAll(fieldAccessList);

        }


        /**
         * Returns true when the function's enclosing type declares the field and the function fits
         * one of five hook shapes. The shapes are tried in order and the first fit returns at
         * once.
         */
        private boolean matchFunMeta(FunMeta funMeta, FieldMeta fieldMeta) {
            TypeMeta typeMeta = funMeta.getEnclosingType();
            if (typeMeta == null) {
                return false;
            }

            // Only fields of the type that holds the hook count, so a hook that reads another
            // type's field is not matched.
            if (!typeMeta.getFields().contains(fieldMeta)) {
                return false;
            }


            // Finalize shape: no parameters, a void return, and System.Object among the type's
            // supertypes.
            if ("Finalize".equals(funMeta.getSimpleName())
                    && getRealParams(funMeta).isEmpty()
                    && superTypeMetasContains(typeMeta, "System.Object")
                    && "void".equals(getTypeName(funMeta.getReturnType()))) {
                return true;
            }

            // SetObjectData on an ISerializationSurrogate type: size() > 3 ensures indexes 0 to 3
            // exist before the four parameter types are compared in order.
            if ("SetObjectData".equals(funMeta.getSimpleName())
                    && getRealParams(funMeta).size() > 3
                    && superTypeMetasContains(typeMeta, "System.Runtime.Serialization.ISerializationSurrogate")) {
                List<IRVarDecl> varDecls = getRealParams(funMeta);
                if (matchTypeName(varDecls.get(0), "System.Object")
                        && matchTypeName(varDecls.get(1), "System.Runtime.Serialization.SerializationInfo")
                        && matchTypeName(varDecls.get(2), "System.Runtime.Serialization.StreamingContext")
                        && matchTypeName(varDecls.get(3), "System.Runtime.Serialization.ISurrogateSelector")) {
                    return true;
                }
            }

            // A constructor, or a method named init^, of an ISerializable type whose first two
            // parameters are SerializationInfo then StreamingContext; further parameters are
            // allowed.
            if ((funMeta.isConstructor() || "init^".equals(funMeta.getSimpleName()))
                    && getRealParams(funMeta).size() > 1
                    && superTypeMetasContains(typeMeta, "System.Runtime.Serialization.ISerializable")) {
                List<IRVarDecl> varDecls = getRealParams(funMeta);
                if (matchTypeName(varDecls.get(0), "System.Runtime.Serialization.SerializationInfo")
                        && matchTypeName(varDecls.get(1), "System.Runtime.Serialization.StreamingContext")) {
                    return true;
                }
            }


            // A method with an annotation matching patternType whose first parameter is declared
            // StreamingContext.
            if (funMetaAnnotationsMatches(funMeta, patternType)
                    && getRealParams(funMeta).size() > 0) {
                List<IRVarDecl> varDecls = getRealParams(funMeta);
                if (matchTypeName(varDecls.get(0), "System.Runtime.Serialization.StreamingContext")) {
                    return true;
                }
            }


            // OnDeserialization on an IDeserializationCallback type whose first parameter is
            // declared System.Object.
            if ("OnDeserialization".equals(funMeta.getSimpleName())
                    && getRealParams(funMeta).size() > 0
                    && superTypeMetasContains(typeMeta, "System.Runtime.Serialization.IDeserializationCallback")) {
                List<IRVarDecl> varDecls = getRealParams(funMeta);
                if (matchTypeName(varDecls.get(0), "System.Object")) {
                    return true;
                }
            }

            return false;
        }


        /**
         * Compares the parameter's declared type name, as returned by getTypeName, with an exact
         * string; a null declaration or a missing written type gives false.
         */
        private boolean matchTypeName(IRVarDecl expression, String name) {
            if (expression == null) {
                return false;
            }
            Type type = expression.getTypeAsWritten();
            if (type == null) {
                return false;
            }
            if (name.equals(getTypeName(type))) {
                return true;
            }
            return false;
        }

    }


    /**
     * Example: if the visitor records checked accesses [a, b], assignment right sides [a] and call
     * arguments [c], the merged list is [a, c] and the result holds only a. Access b is dropped
     * because it was neither assigned from nor passed to a call.
     */
    @Override
    public List<Pair<IRExpression, AccessPath>> matchBody(IRBlock body) {
        List<Pair<IRExpression, AccessPath>> rmList = new ArrayList<>();

        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        body.accept(myNSTVisitorAdapter, null);
        List<IRFieldAccess> expressionList = myNSTVisitorAdapter.getIrFieldAccessList();
        List<IRFieldAccess> irFieldAccessListAssign = myNSTVisitorAdapter.getIrFieldAccessListAssign();
        List<IRFieldAccess> irFieldAccessListCall = myNSTVisitorAdapter.getIrFieldAccessListCall();

        // Removing the call entries first and then adding them all back forms the union without
        // repeating entries found in both lists; entries are compared with equals.
        irFieldAccessListAssign.removeAll(irFieldAccessListCall);
        irFieldAccessListAssign.addAll(irFieldAccessListCall);

        // retainAll edits the visitor's list in place; the visitor is not used again after this
        // method.
        expressionList.retainAll(irFieldAccessListAssign);

        for (IRExpression expression : expressionList
                ) {
            Pair<IRExpression, AccessPath> rm = Pair.of(expression, AccessPath.IDENTITY);
            rmList.add(rm);
        }
        return rmList;
    }

    @Override
    public String getRuleID() {
        // The reported rule identifier is a fixed literal, so renaming the class leaves it
        // unchanged.
        return "CC1F205F-BF1A-4685-9F7E-495DA4F39357";
    }
}
