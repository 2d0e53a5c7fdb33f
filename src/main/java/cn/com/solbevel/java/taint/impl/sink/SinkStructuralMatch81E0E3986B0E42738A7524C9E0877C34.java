/*
 * Finds sink expressions for one taint rule by walking a function body's IR and checking each call
 * that resolves to a function. matchBody builds a new visitor, has the body accept it, and then
 * pairs each collected argument with the identity access path. The checks on a call run in this
 * order: the callee name, then a declaring type with ControllerBase among its supertypes, then no
 * one-dimensional string array argument, then no Bind attribute and no JsonIgnore field on the
 * types the first argument's type lists as supers. Only when every check passes does it report the
 * arguments whose types have IValueProvider among their supertypes.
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

import org.apache.commons.lang3.tuple.Pair;

/**
 Calls to TryUpdateModelAsync on a ControllerBase subtype that take no
 one-dimensional string array argument, where the first argument's type
 and its supertypes carry no [Bind] attribute and no field marked [JsonIgnore].
 The arguments whose types implement IValueProvider are reported.
 */

public class SinkStructuralMatch81E0E3986B0E42738A7524C9E0877C34 extends SinkStructuralMatch {

    /**
     * Collects matches in the order nodes are visited. matchBody creates one instance per call, so
     * the list never holds results from another body.
     */
    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        private List<IRExpression> expressionList = new ArrayList<>();

        public MyNSTVisitorAdapter() {

        }

        public List<IRExpression> getExpressionList() {
            return expressionList;
        }

        /**
         * Each failed check returns at once, so a call adds nothing unless every check passes. A
         * single call can add several arguments, one for each argument whose type qualifies.
         */
        private void match(IRFunCall node) {
            FunMeta funMeta = node.getPrimaryFunResolution();
            if (funMeta == null) return;
            String funName = funMeta.getSimpleName();
            if (!funName.equals("TryUpdateModelAsync")) return;

            TypeMeta enclosingType = funMeta.getEnclosingType();
            if (enclosingType == null) return;
            if (!superTypeMetasContains(enclosingType, "Microsoft.AspNetCore.Mvc.ControllerBase")) return;

            List<IRExpression> arglist = getRealArglist(node);
            if (arglist.isEmpty()) return;
            // One qualifying argument excludes the whole call. A string[] argument has type name
            // System.String, is an array and has one dimension, so the call is dropped. A plain
            // string argument or a string[][] argument (two dimensions) does not set the flag.
            // Arguments with no written type are skipped.
            boolean hasArrayOfStrings = false;
            for (IRExpression arg : arglist) {
                Type typeAsWritten = arg.getTypeAsWritten();
                if (typeAsWritten == null) continue;
                String typeName = getTypeName(typeAsWritten);
                if ("System.String".equals(typeName)) {
                    if (typeAsWritten instanceof Type.Array) {
                        if (typeAsWritten.getArrayDims() == 1) {
                            hasArrayOfStrings = true;
                            break;
                        }
                    }
                }
            }
            if (hasArrayOfStrings) return;
            // No argument is a one-dimensional string array; inspect the first argument's type hierarchy.
            IRExpression irExpression = arglist.get(0);
            Type typeAsWritten = irExpression.getTypeAsWritten();
            if (typeAsWritten == null) return;
            TypeMeta typeMeta = typeAsWritten.getTypeMeta();
            if (typeMeta == null) return;
            // The loop covers only the types returned by getSupers. A Bind attribute on any of
            // them, or a field on any of them marked with either JSON library's JsonIgnore
            // attribute, ends the match for the whole call.
            for (TypeMeta superMeta : typeMeta.getSupers()) {
                if (typeMetaAnnotationsContains(superMeta, "System.Web.Mvc.BindAttribute")) {
                    return;
                }
                Collection<FieldMeta> fields = superMeta.getFields();
                for (FieldMeta field : fields) {
                    if (fieldMetaAnnotationsContains(field, "Newtonsoft.Json.JsonIgnoreAttribute")) return;
                    if (fieldMetaAnnotationsContains(field, "System.Text.Json.Serialization.JsonIgnoreAttribute")) return;
                }
            }
            // Every argument is tested, not only the first one used above. Arguments without a
            // written type or without type metadata are skipped.
            for (IRExpression expr : arglist) {
                Type type = expr.getTypeAsWritten();
                if (type == null) continue;
                TypeMeta meta = type.getTypeMeta();
                if (meta == null) continue;
                if (!superTypeMetasContains(meta, "Microsoft.AspNetCore.Mvc.IValueProvider")) continue;
                expressionList.add(expr);
            }
        }

        /**
         * match runs before defaultVisit goes into the children. An outer call is therefore
         * recorded before any calls nested in its arguments.
         */
        @Override
        public Object visit(IRFunCall node, Object data) {
            match(node);
            super.defaultVisit(node, data);
            return null;
        }
    }

    /**
     * 获取ruleId(UUID类型)
     */
    @Override
    public String getRuleID() {
        return "81E0E398-6B0E-4273-8A75-24C9E0877C34";
    }

    /**
     * Returns an empty list when no call in the body matches. The list keeps the visitor's order.
     */
    @Override
    public List<Pair<IRExpression, AccessPath>> matchBody(IRBlock body) {
        List<Pair<IRExpression, AccessPath>> cleanseStructuralMatchList = new ArrayList<Pair<IRExpression, AccessPath>>();
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        body.accept(myNSTVisitorAdapter, null);
        List<IRExpression> expressionList = myNSTVisitorAdapter.getExpressionList();
        for (IRExpression irExpression : expressionList) {
            Pair<IRExpression, AccessPath> cleanseStructuralMatch = Pair.of(irExpression, AccessPath.IDENTITY);
            cleanseStructuralMatchList.add(cleanseStructuralMatch);
        }
        return cleanseStructuralMatchList;
    }

}
