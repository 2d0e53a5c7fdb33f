/*
 * Reports reads of mutable static fields inside assignment statements when no constructor of the
 * declaring type gives that field a non-null value. matchBodyIRNode walks one function body with
 * null data, and for each field access matchNode applies its filters. The last filter walks every
 * constructor of the enclosing type with a fresh visitor and data true. In that mode only
 * assignments are handled: matchAssignNode records each field written with something other than a
 * null constant. A read is kept only if none of those constructor writes resolves to the same
 * FieldMeta.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.parse.ir.IRModifiers;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.metadata.FieldMeta;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;

import java.util.ArrayList;
import java.util.List;

/**
 * A fresh visitor is built on each matchBodyIRNode call, so no state carries over between function
 * bodies.
 */
public class UninitializedVariableAnalyzer extends StructuralMatch {

    /**
     * VisitorAdapter
     */
    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {

        /**
         * 筛选结果收集
         */
        public List<IRFieldAccess> getIrFieldAccessList() {
            return irFieldAccessList;
        }

        /**
         * Read sites that passed every check in matchNode; filled only during a pass started with
         * null data.
         */
        private List<IRFieldAccess> irFieldAccessList;

        /**
         * 排除结果收集
         */
        public List<IRFieldAccess> getExcludeFieldAccessList() {
            return excludeFieldAccessList;
        }

        /**
         * Assignment targets recorded by matchAssignNode; filled only during a constructor pass
         * started with non-null data.
         */
        private List<IRFieldAccess> excludeFieldAccessList;

        /**
         * constructor
         */
        public MyNSTVisitorAdapter() {
            irFieldAccessList = new ArrayList<>();
            excludeFieldAccessList = new ArrayList<>();
        }

        @Override
        public Object visit(IRFieldAccess node, Object data) {
            // Null data marks the top-level pass. The constructor scan passes true, so reads
            // inside constructors are not reported from that scan.
            if (data == null) {
                matchNode(node);
            }

            // Descends with the same data, so nested accesses follow the same mode.
            super.defaultVisit(node, data);
            return null;
        }

        private void matchNode(IRFieldAccess fieldAccess) {
            FieldMeta fieldMeta = fieldAccess.getFieldResolution();
            // An access that does not resolve to a declared field cannot be compared with
            // constructor writes.
            if (fieldMeta == null) {
                return;
            }

            //初始条件需要包含source_location和source_info信息
            if (fieldMeta.isStatic() && !fieldMeta.checkModifiers(IRModifiers.FINAL) &&
                    fieldMeta.getSourceLocation() != null &&
                    fieldAccess.getSourceInfo() != null) {
            } else {
                // Only static, non-final fields whose field and access both carry source positions
                // go past this point.
                return;
            }

            //1. enclosing_function_declaration
            IRFunDecl irFunDecl = fieldAccess.getEnclosingFunDecl();
            if (irFunDecl == null) {
                return;
            }
            // The type comparison is by reference. When the function has no metadata it is skipped
            // here, but the typeMeta check below then returns anyway.
            if (irFunDecl.getMetaData() != null) {
                if (fieldMeta.getEnclosingType() != irFunDecl.getMetaData().getEnclosingType()) {
                    return;
                }
            }

            //2. 父级是赋值语句
            if (fieldAccess.getEnclosingStatement() instanceof IRAssignmentStmt) {
            } else {
                return;
            }

            //3. 未作为赋值左值
            IRAssignmentStmt assignmentStmt = (IRAssignmentStmt) fieldAccess.getEnclosingStatement();
            // Identity test that drops the write target. In x = y the access x stops here while y
            // goes on.
            if (assignmentStmt.getLhs() == fieldAccess) {
                return;
            }

            //4. 所在类无构造函数对这个field赋值
            FunMeta enclosingFunMeta = fieldAccess.getEnclosingFunDecl().getMetaData();
            TypeMeta typeMeta = enclosingFunMeta == null ? null : enclosingFunMeta.getEnclosingType();
            if (typeMeta == null) {
                return;
            } else {
                // A write to the field in any one constructor clears the read, because the loop
                // returns as soon as one constructor scan matches.
                for (FunMeta funMeta : typeMeta.getLocalFunctions()) {
                    if (!funMeta.isConstructor()) {
                        continue;
                    } else {
                        IRFunDecl ctorDecl = funMeta.getDecl();
                        if (ctorDecl == null) {
                            continue;
                        }
                        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
                        // Passing true switches the nested visitor to collecting assignment
                        // targets instead of reads.
                        ctorDecl.accept(myNSTVisitorAdapter, true);

                        // FieldMeta objects are compared by identity, so the constructor must
                        // write the same resolved field.
                        if (myNSTVisitorAdapter.getExcludeFieldAccessList().stream().anyMatch(f -> f.getFieldResolution() == fieldMeta)) {
                            return;
                        }
                    }
                }
            }

            irFieldAccessList.add(fieldAccess);
        }

        @Override
        public Object visit(IRAssignmentStmt node, Object data) {
            // Only the constructor pass, which has non-null data, records assignment targets.
            if (data != null) {
                matchAssignNode(node);
            }

            super.defaultVisit(node, data);
            return null;
        }

        private void matchAssignNode(IRAssignmentStmt assignmentStmt) {
            IRLocation left = assignmentStmt.getLhs();
            if (left instanceof IRFieldAccess) {
            } else {
                return;
            }

            IRFieldAccess fieldAccess = (IRFieldAccess) left;
            FieldMeta fieldMeta = fieldAccess.getFieldResolution();
            if (fieldMeta == null) {
                return;
            }

            // Same static, non-final filter as matchNode, without the source-position requirement.
            if (fieldMeta.isStatic() && !fieldMeta.checkModifiers(IRModifiers.FINAL)) {
            } else {
                return;
            }

            //1. enclosing_function_declaration
            IRFunDecl irFunDecl = fieldAccess.getEnclosingFunDecl();
            if (irFunDecl == null) {
                return;
            }
            // Writes made in a function of another type are not counted as initialization of this
            // field.
            if (irFunDecl.getMetaData() != null) {
                if (fieldMeta.getEnclosingType() != irFunDecl.getMetaData().getEnclosingType()) {
                    return;
                }
            }

            //2. 赋值为null的不计入
            IRExpression right = assignmentStmt.getRhs();
            // A right side whose constant value matches the null rule does not count as
            // initialization. A non-constant right side always counts.
            ConstantValue constantValue = right.getConstantValue();
            if (constantValue != null) {
                if (constantValue.matchesValueFromRule("null")) {
                    return;
                }
            }

            excludeFieldAccessList.add(fieldAccess);
        }
    }

    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl funDecl) {
        // Null data starts the read-matching pass described above.
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        funDecl.accept(myNSTVisitorAdapter, null);

        return myNSTVisitorAdapter.getIrFieldAccessList();
    }

    @Override
    public String getRuleID() {
        return "EAF83C29-9C90-4067-8035-71B3852192E3";
    }

}
