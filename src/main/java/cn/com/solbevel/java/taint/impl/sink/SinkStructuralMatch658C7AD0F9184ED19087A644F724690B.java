/*
 * Finds UpdateModel and TryUpdateModel calls on a ModelMethodContext-derived type or on
 * System.Web.UI.Page, and reports their value-provider arguments unless the bound model type is
 * marked as excluded. match first screens the call by name and declaring type. It then inspects
 * the first argument's type and its supers for binding or JSON-ignore attributes. Only if none are
 * found does it scan every argument for a type whose supers match the Form, QueryString or Cookie
 * value-provider pattern. matchBody runs a fresh visitor per block and wraps each hit with
 * AccessPath.IDENTITY.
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
import cn.com.solbevel.util.fset.FSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class SinkStructuralMatch658C7AD0F9184ED19087A644F724690B extends SinkStructuralMatch {

    /**
     * These model-type or field attributes stop matching for the whole call: BindRequiredAttribute
     * or BindNeverAttribute in System.Web.ModelBinding.
     */
    private Pattern pattern = Pattern.compile("System\\.Web\\.ModelBinding\\.Bind(Required|Never)Attribute");
    /**
     * An argument is reported when a super of its type matches this pattern: FormValueProvider,
     * QueryStringValueProvider or CookieValueProvider.
     */
    private Pattern pattern2 = Pattern.compile("System\\.Web\\.ModelBinding\\.(Form|QueryString|Cookie)ValueProvider");

    @Override
    public List<Pair<IRExpression, AccessPath>> matchBody(IRBlock body) {
        List<Pair<IRExpression, AccessPath>> cleanseStructuralMatchList = new ArrayList<>();
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        body.accept(myNSTVisitorAdapter, null);
        List<IRExpression> expressionList = myNSTVisitorAdapter.getExpressionList();
        for (IRExpression expression : expressionList) {
            Pair<IRExpression, AccessPath> cleanseStructuralMatch = Pair.of(expression, AccessPath.IDENTITY);
            cleanseStructuralMatchList.add(cleanseStructuralMatch);
        }
        return cleanseStructuralMatchList;
    }

    @Override
    public String getRuleID() {
        return "658C7AD0-F918-4ED1-9087-A644F724690B";
    }

    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {

        private List<IRExpression> expressionList = new ArrayList<>();

        public List<IRExpression> getExpressionList() {
            return expressionList;
        }

        @Override
        public Object visit(IRFunCall funCall, Object data) {
            match(funCall);

            super.defaultVisit(funCall, data);
            return null;
        }

        private void match(IRFunCall funCall) {
            FunMeta funMeta = funCall.getPrimaryFunResolution();
            if (funMeta == null) {
                return;
            }
            String funName = funMeta.getSimpleName();
            // 跳过无名函数及非 UpdateModel / TryUpdateModel 调用
            if (StringUtils.isEmpty(funName) || !funName.matches("(Try)?UpdateModel")) {
                return;
            }
            TypeMeta enclosingType = funMeta.getEnclosingType();
            if (enclosingType == null) {
                return;
            }
            // The ModelMethodContext case goes through the super-type check, while the Page case
            // compares the canonical name exactly.
            if (!superTypeMetasContains(enclosingType,"System.Web.UI.WebControls.ModelMethodContext") && !"System.Web.UI.Page".equals(enclosingType.getCanonicalName())) {
                return;
            }
            List<IRExpression> arglist = getRealArglist(funCall);
            if (arglist.isEmpty()) {
                return;
            }
            // The first argument is treated as the model, and its type decides whether the whole
            // call is excluded.
            IRExpression expression = arglist.get(0);
            Type typeAsWritten = expression.getTypeAsWritten();
            if (typeAsWritten == null) {
                return;
            }
            TypeMeta typeMeta = typeAsWritten.getTypeMeta();
            if (typeMeta == null) {
                return;
            }
            FSet<TypeMeta> supers = typeMeta.getSupers();
            // One hit anywhere among the supers or their fields is enough to return. For example,
            // a model with a single field carrying Newtonsoft JsonIgnoreAttribute yields no
            // results, even if another argument is a FormValueProvider.
            for (TypeMeta aSuper : supers) {
                if (typeMetaAnnotationsMatches(aSuper, pattern)) {
                    return;// 已被标记属性，为安全代码
                }
                Collection<FieldMeta> fields = aSuper.getFields();
                for (FieldMeta field : fields) {
                    if (fieldMetaAnnotationsContains(field, "Newtonsoft.Json.JsonIgnoreAttribute")) {
                        return;
                    }
                    if (fieldMetaAnnotationsContains(field, "System.Text.Json.Serialization.JsonIgnoreAttribute")) {
                        return;
                    }
                    if (fieldMetaAnnotationsMatches(field, pattern)) {
                        return;
                    }
                }
            }
            // Every argument is checked, including the first, so one call can record several
            // expressions, one for each argument whose type matches pattern2.
            for (IRExpression irExpression : arglist) {
                Type type = irExpression.getTypeAsWritten();
                if (type == null) {
                    continue;
                }
                TypeMeta argTypeMeta = type.getTypeMeta();
                if (argTypeMeta == null) {
                    continue;
                }
                if (superTypeMetasMatches(argTypeMeta, pattern2)) {
                    expressionList.add(irExpression);
                }
            }
        }
    }
}
