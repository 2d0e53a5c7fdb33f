/*
 * Finds model-update calls on Page or ModelMethodContext and reports their value-provider
 * arguments as sinks. The visitor resolves each call in a body and accepts only four exact callee
 * unique names. It then inspects the written type of the first argument. The whole call is dropped
 * if any supertype carries BindRequired or BindNever, or if any field of a supertype carries
 * either JsonIgnore attribute or one of those bind attributes. Otherwise, every argument with a
 * supertype matching the form, query-string or cookie provider pattern is kept.
 */
package cn.com.solbevel.java.taint.impl.sink;

import cn.com.solbevel.java.taint.SinkStructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.metadata.FieldMeta;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.model.AccessPath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;

public class SinkStructuralMatch0958AFFC3E00440D85C252A9B77BA8DC extends SinkStructuralMatch {

    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object,Object>{
        private List<IRExpression> expressionList = new ArrayList<>();

        public List<IRExpression> getExpressionList() {
            return expressionList;
        }

        private void match(IRFunCall funCall) {
            FunMeta funMeta = funCall.getPrimaryFunResolution();
            if (funMeta == null) {
                return ;
            }
            String uniqueName = funMeta.getUniqueName();
            // The comparison is exact string equality, so an overload whose unique name differs in
            // any parameter type does not pass.
            if (
                    !uniqueName.equals("System~Web~UI~WebControls~ModelMethodContext~~TryUpdateModel~System~Web~UI~WebControls~ModelMethodContext^System~Object~~~^") &&
                            !uniqueName.equals("System~Web~UI~WebControls~ModelMethodContext~~UpdateModel~System~Web~UI~WebControls~ModelMethodContext^System~Object~~~^") &&
                            !uniqueName.equals("System~Web~UI~Page~~TryUpdateModel~System~Web~UI~Page^System~Object~~~^") &&
                            !uniqueName.equals("System~Web~UI~Page~~UpdateModel~System~Web~UI~Page^System~Object~~~^")
            ) {
                return ;
            }
            List<IRExpression> arglist = getRealArglist(funCall);
            if (arglist.isEmpty()) {
                return ;
            }
            // Only the first argument's type decides whether the call is excluded. The later loop
            // still checks every argument, including this one.
            IRExpression expression = arglist.get(0);
            Type typeAsWritten = expression.getTypeAsWritten();
            if (typeAsWritten == null) {
                return ;
            }
            TypeMeta typeMeta = typeAsWritten.getTypeMeta();
            if (typeMeta == null) {
                return ;
            }
            // A return inside these loops drops the entire call, not just one supertype or field.
            for (TypeMeta aSuper : typeMeta.getSupers()) {
                if (typeMetaAnnotationsMatches(aSuper, pattern)) {
                    return ;
                }
                Collection<FieldMeta> fields = aSuper.getFields();
                for (FieldMeta field : fields) {
                    if (fieldMetaAnnotationsContains(field, "Newtonsoft.Json.JsonIgnoreAttribute")) {
                        return ;
                    }
                    if (fieldMetaAnnotationsContains(field, "System.Text.Json.Serialization.JsonIgnoreAttribute")) {
                        return ;
                    }
                    if (fieldMetaAnnotationsMatches(field,pattern)) {
                        return ;
                    }
                }
            }
            // An argument with no written type or no type metadata is skipped; the scan continues
            // with the next argument.
            for (IRExpression irExpression : arglist) {
                Type type = irExpression.getTypeAsWritten();
                if (type == null) {
                    continue;
                }
                TypeMeta argTypeMeta = type.getTypeMeta();
                if (argTypeMeta == null) {
                    continue;
                }
                // For example, in TryUpdateModel(model, provider) where provider's type derives
                // from FormValueProvider, provider is added. model is added only if its own type
                // also matches.
                if (superTypeMetasMatches(argTypeMeta,pattern2)) {
                    expressionList.add(irExpression);
                }
            }
        }

        @Override
        public Object visit(IRFunCall funCall, Object data) {
            match(funCall);
            super.defaultVisit(funCall,data);
            return null;
        }
    }

    /**
     * matches() needs the full canonical name, so only BindRequiredAttribute and
     * BindNeverAttribute in System.Web.ModelBinding count.
     */
    private Pattern pattern = Pattern.compile("System\\.Web\\.ModelBinding\\.Bind(Required|Never)Attribute");

    /**
     * Exactly three provider names are accepted: FormValueProvider, QueryStringValueProvider and
     * CookieValueProvider.
     */
    private Pattern pattern2 =
            Pattern.compile("System\\.Web\\.ModelBinding\\.(Form|QueryString|Cookie)ValueProvider");

    @Override
    public List<Pair<IRExpression, AccessPath>> matchBody(IRBlock body) {
        List<Pair<IRExpression,AccessPath>> cleanseStructuralMatchList = new ArrayList<>();
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        body.accept(myNSTVisitorAdapter,null);
        List<IRExpression> expressionList = myNSTVisitorAdapter.getExpressionList();
        for (IRExpression expression : expressionList) {
            Pair<IRExpression, AccessPath> cleanseStructuralMatch = Pair.of(expression, AccessPath.IDENTITY);
            cleanseStructuralMatchList.add(cleanseStructuralMatch);
        }
        return cleanseStructuralMatchList;
    }

    @Override
    public String getRuleID() {
        return "0958AFFC-3E00-440D-85C2-52A9B77BA8DC";
    }
}
