/*
 * Flags UpdateModel and TryUpdateModel calls that resolve to a method of System.Web.UI.Page or of
 * ModelMethodContext (or a subtype of it), pass a form, query-string or cookie value provider, and
 * whose first argument's type restricts no binding. matchBodyIRNode walks one function declaration
 * with a new visitor. The visitor's IRFunCall hook sends each call through matchFunCall, which
 * returns at the first failed check. Calls that pass every check are added to funCalls, and that
 * list becomes the match result.
 */
package cn.com.solbevel.java.structural.impl;

import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.metadata.FieldMeta;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 安全设置BinderConfiguration选项禁用绑定选项
 */
public class InsecureBinderConfigurationAnalyzer3 extends StructuralMatch {

    /**
     * matches() needs the whole name to fit, so UpdateModel and TryUpdateModel pass while
     * TryUpdateModelAsync does not.
     */
    private static final Pattern PATTERN_NAME = Pattern.compile("(Try)?UpdateModel");
    /**
     * Tested against the supertypes of each argument's type, so subclasses of these providers also
     * count.
     */
    private static final Pattern PATTERN_CLASS = Pattern.compile("System\\.Web\\.ModelBinding\\.(Form|QueryString|Cookie)ValueProvider");
    /**
     * Looked for on the first argument's types and on their fields; any hit clears the call.
     */
    private static final Pattern PATTERN_ATTRIBUTE = Pattern.compile("System\\.Web\\.ModelBinding\\.Bind(Required|Never)Attribute");


    @Override
    public String getRuleID() {
        return "4CCB7A41-6611-4B4C-985B-FAD2796DC8EC";
    }

    /**
     * funCalls holds the state for one run: it grows during the traversal and is read once accept
     * returns.
     */
    private class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        public List<IRFunCall> getFunCalls() {
            return funCalls;
        }

        private List<IRFunCall> funCalls = new ArrayList<>();

        @Override
        public Object visit(IRFunCall node, Object data) {
            // A call is matched before its children are visited, so an outer call lands in the
            // list ahead of calls nested in its arguments.
            matchFunCall(node);
            super.defaultVisit(node,data);
            return null;
        }

        private void matchFunCall(IRFunCall funCall) {
            // step1: funcall FunMeta is not null
            if (funCall == null) {
                return;
            }
            // Calls with no resolved target are skipped, because step 3 needs the target's
            // enclosing type.
            FunMeta funMeta = funCall.getPrimaryFunResolution();
            if (funMeta == null) {
                return;
            }

            // step2: call name matches pattern (TryUpdateModel|UpdateModel)
            if (!PATTERN_NAME.matcher(funCall.getName()).matches()) {
                return;
            }

            TypeMeta typeMeta = funMeta.getEnclosingType();
            if (typeMeta == null) {
                return;
            }

            //step3 : EnclosingType is System.Web.UI.Page or System.Web.UI.WebControls.ModelMethodContext
            if (!"System.Web.UI.Page".equals(getTypeMetaName(typeMeta))
                    && !"System.Web.UI.WebControls.ModelMethodContext".equals(getTypeMetaName(typeMeta))
                    && !superTypeMetasContains(typeMeta,"System.Web.UI.WebControls.ModelMethodContext")) {
                return;
            }

            //step4 : some argument is a System.Web.ModelBinding.(Form|QueryString|Cookie)ValueProvider
            if (!matchParam(funCall)) {
                return;
            }

            //step5: param1: no field annotated with System.Web.ModelBinding.Bind(Required|Never)Attribute or JsonIgnore
            if (!matchFirstParam(funCall)) {
                return;
            }

            funCalls.add(funCall);
        }

        /**
         * Returns true as soon as one argument's written type has a supertype matching
         * PATTERN_CLASS. Arguments without a written type or metadata are skipped. A null or empty
         * list returns false, so a call with no arguments never matches.
         */
        private boolean matchParam(IRFunCall irFunCall) {
            //1. prepare argument list
            List<IRExpression> argList = getRealArglist(irFunCall);
            if (argList == null || argList.isEmpty()) {
                return false;
            }

            for (IRExpression arg : argList) {
                Type type = arg.getTypeAsWritten();
                if (type == null) {
                    continue;
                }
                TypeMeta typeMeta = type.getTypeMeta();
                if (typeMeta != null && superTypeMetasMatches(typeMeta, PATTERN_CLASS)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Returns false, which clears the call, when the first argument's type cannot be resolved.
         * It also returns false when any type in getSupers() carries a Bind attribute or declares
         * a field with a Bind or JsonIgnore attribute.
         */
        private boolean matchFirstParam(IRFunCall irFunCall) {
            //1. prepare argument list
            List<IRExpression> argList = getRealArglist(irFunCall);
            if (argList == null || argList.isEmpty()) {
                return false;
            }

            // Only the first argument is examined for binding restrictions; the list is known to
            // be non-empty here.
            IRExpression irExpr = argList.get(0);
            Type type = irExpr.getTypeAsWritten();
            if (type == null) {
                return false;
            }

            TypeMeta typeMeta = type.getTypeMeta();
            if (typeMeta == null) {
                return false;
            }

            //class, superclass, interface has @BindRequired or @BindNever
            for (TypeMeta supers : typeMeta.getSupers()) {
                //superclass/interface has @BindRequired or @BindNever annotation
                if (typeMetaAnnotationsMatches(supers, PATTERN_ATTRIBUTE)) {
                    return false;
                }

                Collection<FieldMeta> fieldMetas = supers.getFields();

                // A type without fields has already had its own annotations checked above, so the
                // loop can move on.
                if(fieldMetas.isEmpty()) {
                    continue;
                }

                if (fieldMetas.stream().anyMatch(f ->
                        fieldMetaAnnotationsMatches(f, PATTERN_ATTRIBUTE) ||
                                fieldMetaAnnotationsContains(f, "Newtonsoft.Json.JsonIgnoreAttribute") ||
                                fieldMetaAnnotationsContains(f, "System.Text.Json.Serialization.JsonIgnoreAttribute")
                )) {
                    return false;
                }
            }

            // Reached only when no supertype restricts binding, and the call is then reported.
            return true;
        }
    }

    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl funDecl) {
        // Each function gets its own visitor, so matches from different functions never mix.
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        funDecl.accept(myNSTVisitorAdapter,null);
        return myNSTVisitorAdapter.getFunCalls();
    }
}
