/*
 * Finds writes of a "$where" key into a BsonDocument or an IDictionary and reports the written
 * value as a sink. This covers the constructor, Add and indexer forms. matchBody walks the block
 * with a fresh MyNSTVisitorAdapter. The visitor's visit sends every function call to match, which
 * checks the name, the enclosing type, the argument count and the constant key. The second
 * argument of each accepted call is collected and paired with AccessPath.IDENTITY.
 */
package cn.com.solbevel.java.taint.impl.sink;

import cn.com.solbevel.java.taint.SinkStructuralMatch;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.model.AccessPath;
import cn.com.solbevel.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 寻找如下sink点：
 * <pre>
 * 1. new BsonDocument("$where", javaScript)
 * 2. q.Add("$where", javaScript);
 * 3. dictionary["$where"] = javaScript;
 * </pre>
 *
 */
public class SinkStructuralMatchB278988399CB4401A3A57C1A4A66EA6A extends SinkStructuralMatch {
    /**
     * Matched against the whole name: Add, set_Item (the indexer setter behind
     * dictionary["$where"] = x) and init^. Constructors pass through isConstructor instead.
     */
    private static final Pattern PATTERN_NAME =
            Pattern.compile("Add|set_Item|init\\^");
    /**
     * Accepts System.Collections.IDictionary and System.Collections.Generic.IDictionary followed
     * by any suffix, e.g. a generic arity marker.
     */
    private static final Pattern PATTERN_CLASS =
                    Pattern.compile("System\\.Collections(\\.Generic)?\\.IDictionary.*");

    @Override
    public String getRuleID() {
        return "B2789883-99CB-4401-A3A5-7C1A4A66EA6A";
    }

    @Override
    public List<Pair<IRExpression, AccessPath>> matchBody(IRBlock body) {
        List<Pair<IRExpression, AccessPath>> cleanseStructuralMatchList = new ArrayList<>();
        // A fresh visitor per body, because the collected list is held in the visitor.
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        body.accept(myNSTVisitorAdapter, null);
        List<IRExpression> expressionList = myNSTVisitorAdapter.getExpressionList();
        for (IRExpression expression : expressionList) {
            Pair<IRExpression, AccessPath> sinkStructuralMatch = Pair.of(expression, AccessPath.IDENTITY);
            cleanseStructuralMatchList.add(sinkStructuralMatch);
        }

        return cleanseStructuralMatchList;
    }

    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        private List<IRExpression> expressionList = new ArrayList<>();

        public List<IRExpression> getExpressionList() {
            return expressionList;
        }

        /**
         * A call qualifies only when every check passes; at most one expression is added for each
         * call.
         */
        private void match(IRFunCall funCall) {
            FunMeta funMeta = funCall.getPrimaryFunResolution();
            if (funMeta == null) {
                return;
            }
            String funName = funMeta.getSimpleName();
            // An empty or missing name is rejected before the regex runs.
            if (StringUtil.isEmpty(funName)) {
                return;
            }
            // Either test is enough: q.Add(...) passes by name, and new BsonDocument(...) passes
            // as a constructor.
            if (!PATTERN_NAME.matcher(funName).matches()
                && !funMeta.isConstructor()) {
                return;
            }

            TypeMeta enclosingType = funMeta.getEnclosingType();
            if (enclosingType == null) {
                return;
            }
            // The call must belong to BsonDocument or to a type matching PATTERN_CLASS.
            if (!superTypeMetasContains(enclosingType, "MongoDB.Bson.BsonDocument")
                    && !superTypeMetasMatches(enclosingType, PATTERN_CLASS)) {
                return;
            }


            List<IRExpression> realArglist = getRealArglist(funCall);
            // Exactly a key and a value are required; a one-argument Add or a three-argument
            // constructor is skipped.
            if (realArglist.size() != 2) {
                return;
            }
            //收集常量值
            IRExpression irExpression0 = realArglist.get(0);
            if (irExpression0 == null) {
                return;
            }
            // A key with no constant value, such as a variable read at run time, can't be compared
            // and is skipped.
            ConstantValue constantValue = irExpression0.getConstantValue();
            if (constantValue == null) {
                return;
            }
            if (!constantValue.matchesValueFromRule("$where")) {
                return;
            }
            // For q.Add("$where", js), js is recorded, not the key.
            expressionList.add(realArglist.get(1));
        }

        /**
         * The call is checked first, then defaultVisit continues the walk below it.
         */
        @Override
        public Object visit(IRFunCall funCall, Object data) {
            match(funCall);
            super.defaultVisit(funCall, data);
            return null;
        }
    }
}
