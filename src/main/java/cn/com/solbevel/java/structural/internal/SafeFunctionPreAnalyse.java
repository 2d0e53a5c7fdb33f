/*
 * Records, per function, where calls to configured safe functions apply. For each rule set whose
 * identifiers match a call's resolved function, the call's own basic block is marked from that
 * call's statement onward, and every block reachable from it is marked whole. matchBodyIRNode
 * walks a declaration with the inner visitor, which fills a fresh per-function map. A non-empty
 * map is stored in a static map keyed by the function's metadata, which the static getter exposes
 * to other code.
 */
package cn.com.solbevel.java.structural.internal;

import cn.com.solbevel.java.rules.Identifier;
import cn.com.solbevel.java.rules.Rules;
import cn.com.solbevel.java.structural.StructuralMatch;
import cn.com.solbevel.scan.analyzer.preproc.BasicBlock;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRStatement;
import cn.com.solbevel.scan.metadata.FunMeta;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

public class SafeFunctionPreAnalyse extends StructuralMatch {
    /**
     * Read once per instance from the active rule set: rule set name to the identifiers of its
     * safe functions.
     */
    private Map<String, List<Identifier>> categoryIdAndSafeFunctionIdentifierListMap = Rules.getRuleSet().getRuleSetNameAndSafeFunctionIdentifierListMap();

    private static Map<FunMeta, Map<String/*规则集名称*/, Map<Integer/*基本块index*/, Integer/*第一次相关函数调用所在Statement的index，null表示整个基本块*/>>> contextAndRuleSetNameAndBasicBlockIndexAndStatementIndexs;



    /**
     * Returns the live static map itself, so callers see entries added by later matchBodyIRNode
     * calls.
     */
    public static Map<FunMeta, Map<String, Map<Integer, Integer>>> getContextAndRuleSetNameAndBasicBlockIndexAndStatementIndexs() {
        return contextAndRuleSetNameAndBasicBlockIndexAndStatementIndexs;
    }

    public SafeFunctionPreAnalyse() {

        // Every construction replaces the shared static map with a new empty one, so entries
        // recorded through earlier instances are no longer reachable by the getter.
        this.contextAndRuleSetNameAndBasicBlockIndexAndStatementIndexs = Maps.newConcurrentMap();
    }

    /**
     * Visitor built once per function declaration; it accumulates results across all calls in that
     * body.
     */
    public class MyNSTVisitorAdapter extends IRVisitorAdapter<Object, Object> {
        private Map<String, Map<Integer, Integer>> ruleSetNameAndBasicBlockIndexAndStatementIndexs;

        public MyNSTVisitorAdapter() {
            this.ruleSetNameAndBasicBlockIndexAndStatementIndexs = new HashMap<>();
        }

        public Map<String, Map<Integer, Integer>> getRuleSetNameAndBasicBlockIndexAndStatementIndexs() {
            return ruleSetNameAndBasicBlockIndexAndStatementIndexs;
        }

        /**
         * A call counts for a rule set when any one of that set's identifiers matches the resolved
         * function; one call can count for several rule sets.
         */
        private void containsSafeFunction(IRFunCall funCall, Map<String, List<Identifier>> categoryIdAndSafeFunctionIdentifierListMap) {
            FunMeta primaryFunResolution = funCall.getPrimaryFunResolution();
            // Unresolved calls cannot be matched, so they leave no mark.
            if(primaryFunResolution == null){
                return;
            }
            Set<String> ruleSetNames = new HashSet<>();
            for (Map.Entry<String, List<Identifier>> entry : categoryIdAndSafeFunctionIdentifierListMap.entrySet()) {
                String ruleSetName = entry.getKey();
                List<Identifier> safeFunctionIdentifierList = entry.getValue();
                boolean isSafe = false;
                for (Identifier safeFunctionIdentifier : safeFunctionIdentifierList) {
                    if (safeFunctionIdentifier.matches(primaryFunResolution)) {
                        isSafe = true;
                        break;
                    }
                }
                if (isSafe) {
                    ruleSetNames.add(ruleSetName);
                }
            }

            if (ruleSetNames.isEmpty()) {
                return;
            }

            IRStatement enclosingStatement = funCall.getEnclosingStatement();
            int indexInBasicBlock = enclosingStatement.getIndexInBasicBlock();
            BasicBlock basicBlock = enclosingStatement.getBasicBlock();
            int index = basicBlock.getIndex();
            Map<Integer, Integer> map = new HashMap<>();
            // The result always contains the call's own block first.
            List<BasicBlock> afterBlocks = collectBlocks(basicBlock);
            map.put(index, indexInBasicBlock);
            // The call's block is removed so the loop below cannot overwrite its statement index
            // with null, even when a loop makes the block reachable from itself.
            afterBlocks.remove(basicBlock);
            for (BasicBlock afterBlock : afterBlocks) {
                int afterIndex = afterBlock.getIndex();
                map.put(afterIndex, null);
            }
            for (String ruleSetName : ruleSetNames) {
                Map<Integer, Integer> basicBlockIndexAndStatementIndexs = ruleSetNameAndBasicBlockIndexAndStatementIndexs.get(ruleSetName);
                if(basicBlockIndexAndStatementIndexs == null){
                    basicBlockIndexAndStatementIndexs = new HashMap<>();
                    ruleSetNameAndBasicBlockIndexAndStatementIndexs.put(ruleSetName, basicBlockIndexAndStatementIndexs);
                }
                for(Map.Entry<Integer, Integer> entry : map.entrySet()){
                    Integer basicBlockIndex = entry.getKey();
                    Integer statementIndex = entry.getValue();
                    // Merge rule: a null (whole block) always wins, and otherwise the earliest
                    // statement is kept. Starting from {3:5}, a call at statement 2 of block 3
                    // gives {3:2}, and a call at statement 7 keeps 5. A call in a block that
                    // reaches block 3 gives {3:null}, and that stays null afterwards.
                    if(statementIndex != null && basicBlockIndexAndStatementIndexs.containsKey(basicBlockIndex)){
                        Integer integer = basicBlockIndexAndStatementIndexs.get(basicBlockIndex);
                        if(integer != null && integer > statementIndex){
                            basicBlockIndexAndStatementIndexs.put(basicBlockIndex, statementIndex);
                        }
                    }else {
                        basicBlockIndexAndStatementIndexs.put(basicBlockIndex, statementIndex);
                    }
                }
            }
        }

        @Override
        public Object visit(IRFunCall funCall, Object data) {
            containsSafeFunction(funCall, categoryIdAndSafeFunctionIdentifierListMap);
            // Continuing into children lets calls nested inside this call, such as in its
            // arguments, be checked too.
            super.defaultVisit(funCall, data);
            return null;
        }

        /**
         * Collects the given block and all blocks reachable from it, in breadth-first order
         */
        private List<BasicBlock> collectBlocks(BasicBlock root) {
            LinkedList<BasicBlock> queue = new LinkedList<>();
            Set<BasicBlock> visited = new LinkedHashSet<>();
            queue.add(root);
            visited.add(root);
            // We use BFS on the block graph
            while (!queue.isEmpty()) {
                BasicBlock b = queue.removeFirst();
                List<BasicBlock> succs = b.getSuccs();
                // Successors are enqueued last to first. For A with successors [B, C] and C with
                // successor [D], the order is A, C, B, D.
                ListIterator<BasicBlock> i = succs.listIterator(succs.size());
                while (i.hasPrevious()) {
                    BasicBlock succ = i.previous();
                    // Marking on enqueue keeps a block from being queued twice when several
                    // predecessors reach it.
                    if (!visited.contains(succ)) {
                        queue.add(succ);
                        visited.add(succ);
                    }
                }
            }
            // The LinkedHashSet keeps discovery order, so the list follows the breadth-first
            // order.
            return new ArrayList<>(visited);
        }
    }

    @Override
    public List<? extends IRNode> matchBodyIRNode(IRFunDecl funDecl) {
        FunMeta context = funDecl.getMetaData();
        // Without metadata there is no key to store results under, so nothing is recorded.
        if (context == null) {
            return Collections.emptyList();
        }
        MyNSTVisitorAdapter myNSTVisitorAdapter = new MyNSTVisitorAdapter();
        funDecl.accept(myNSTVisitorAdapter, null);
        Map<String, Map<Integer, Integer>> ruleSetNameAndBasicBlockIndexAndStatementIndexs = myNSTVisitorAdapter.getRuleSetNameAndBasicBlockIndexAndStatementIndexs();
        // Functions with no matched safe call get no entry in the static map.
        if(ruleSetNameAndBasicBlockIndexAndStatementIndexs.isEmpty()){
            return Collections.emptyList();
        }
        // A second analysis of the same function replaces its earlier entry.
        contextAndRuleSetNameAndBasicBlockIndexAndStatementIndexs.put(context, ruleSetNameAndBasicBlockIndexAndStatementIndexs);
        return super.matchBodyIRNode(funDecl);
    }

    @Override
    public String getRuleID() {
        return "046D2875-D697-91DA-C0B7-C4E164D5C54D";
    }
}
