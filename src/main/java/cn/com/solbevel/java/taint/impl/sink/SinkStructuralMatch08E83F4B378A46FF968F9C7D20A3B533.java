/*
 * Finds arguments of BinaryFormatter deserialization calls and reports them as sinks. The outer
 * visitor walks a body and resolves each call. It keeps the first real argument when the callee is
 * Deserialize, UnsafeDeserialize, DeserializeMethodResponse or UnsafeDeserializeMethodResponse on
 * a type that derives from BinaryFormatter. Before keeping the argument, a second visitor scans
 * the call's enclosing function for set_Binder calls and drops the match when one targets the same
 * receiver location. Each kept argument is paired with the identity access path.
 */
package cn.com.solbevel.java.taint.impl.sink;

import cn.com.solbevel.java.taint.SinkStructuralMatch;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.util.Tools;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.model.AccessPath;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;

public class SinkStructuralMatch08E83F4B378A46FF968F9C7D20A3B533 extends SinkStructuralMatch {

    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object,Object>{

        /**
         * Holds one entry per qualifying call, in visit order.
         */
        private List<IRExpression> expressionList = new ArrayList<>();

        public List<IRExpression> getExpressionList() {
            return expressionList;
        }

        private void match(IRFunCall funCall) {
            FunMeta funMeta = funCall.getPrimaryFunResolution();
            if (funMeta == null) {
                return ;
            }
            String funName = funMeta.getSimpleName();
            // matches() needs the whole simple name: "Deserialize" and
            // "UnsafeDeserializeMethodResponse" pass, while "DeserializeObject" does not.
            if (!PATTERN2.matcher(funName).matches()) {
                return ;
            }
            TypeMeta enclosingType = funMeta.getEnclosingType();
            if (enclosingType == null) {
                return ;
            }
            if (!superTypeMetasContains(enclosingType, "System.Runtime.Serialization.Formatters.Binary.BinaryFormatter")) {
                return ;
            }
            IRExpression funCallInstance = getFunCallInstance(funCall);
            // A call whose receiver is a field access is skipped outright, before the binder scan
            // runs.
            if (funCallInstance instanceof IRFieldAccess) {
                return ;
            }
            // The whole enclosing function is scanned, so a set_Binder call before or after the
            // Deserialize call suppresses it. Receivers are compared as locations, so a set_Binder
            // call on the same variable counts.
            IRFunDecl enclosingFunDecl = funCall.getEnclosingFunDecl();
            MyNSTVisitorAdapter2 myNSTVisitorAdapter2 = new MyNSTVisitorAdapter2();
            enclosingFunDecl.accept(myNSTVisitorAdapter2,null);
            // Receivers are compared only when both are locations. If either receiver is another
            // kind of expression, a set_Binder call cannot suppress the match.
            if (!myNSTVisitorAdapter2.getExpressionList().isEmpty() &&
                myNSTVisitorAdapter2.getExpressionList().stream().anyMatch( call -> getFunCallInstance(call) instanceof IRLocation
                        && funCallInstance instanceof IRLocation
                        && Tools.compareLocations((IRLocation) getFunCallInstance(call), (IRLocation) funCallInstance))) {
                return ;
            }
            // Only the first real argument is reported; a call with no real arguments adds
            // nothing.
            List<IRExpression> realArglist = getRealArglist(funCall);
            if (realArglist.isEmpty()) {
                return ;
            }
            IRExpression firstArg = realArglist.get(0);
            if (firstArg == null) {
                return ;
            }
            expressionList.add(firstArg);
        }

        @Override
        public Object visit(IRFunCall funCall, Object data) {
            match(funCall);
            super.defaultVisit(funCall,data);
            return null;
        }
    }

    public class MyNSTVisitorAdapter2 extends IRVisitorAdapter<Object,Object>{

        /**
         * Holds calls rather than general expressions. set_Binder is matched by name alone,
         * without resolving the callee or its type.
         */
        private List<IRFunCall> expressionList = new ArrayList<>();

        public List<IRFunCall> getExpressionList() {
            return expressionList;
        }

        private void match(IRFunCall funCall) {
            if (!"set_Binder".equals(funCall.getName())) {
                return ;
            }
            expressionList.add(funCall);
        }

        @Override
        public Object visit(IRFunCall funCall, Object data) {
            match(funCall);
            super.defaultVisit(funCall,data);
            return null;
        }
    }

    /**
     * Both groups are optional, so exactly four names are accepted.
     */
    private static final Pattern PATTERN2 =
            Pattern.compile("(Unsafe)?Deserialize(MethodResponse)?");

    @Override
    public List<Pair<IRExpression, AccessPath>> matchBody(IRBlock body) {
        List<Pair<IRExpression,AccessPath>> cleanseStructuralMatchList = new ArrayList<>();
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        body.accept(myNSTVisitorAdapter,null);
        List<IRExpression> expressionList = myNSTVisitorAdapter.getExpressionList();
        for (IRExpression expression : expressionList) {
            // Every match is paired with AccessPath.IDENTITY; no other access path is produced.
            Pair<IRExpression, AccessPath> cleanseStructuralMatch = Pair.of(expression, AccessPath.IDENTITY);
            cleanseStructuralMatchList.add(cleanseStructuralMatch);
        }
        return cleanseStructuralMatchList;
    }

    @Override
    public String getRuleID() {
        return "08E83F4B-378A-46FF-968F-9C7D20A3B533";
    }
}
