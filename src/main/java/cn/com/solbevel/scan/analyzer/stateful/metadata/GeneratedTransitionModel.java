/*
 * Stores the generated transitions each function contributes and feeds the requeue bookkeeping
 * when they change. The related functions for this model are a function's callees. A query groups
 * the snapshot of transitions by source state, and an update marks every caller of the changed
 * function for re-analysis, recording as reasons the rule IDs of the added and removed
 * transitions. When a transition that was already stored appears again, its subtrace is either
 * overwritten or chosen by the pick rule, depending on which merge hook runs.
 */
package cn.com.solbevel.scan.analyzer.stateful.metadata;

import cn.com.solbevel.scan.analyzer.stateful.MachineState;
import cn.com.solbevel.scan.metadata.FunMeta;

import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;
import com.google.common.collect.SetMultimap;

import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

public class GeneratedTransitionModel extends StatefulSummaryModel<GeneratedTransition> {

    public GeneratedTransitionModel(RequeuesModel requeuesModel) {
        super(requeuesModel);
    }

    @Override
    protected void mergeoldAndNew(GeneratedTransition oldStatefulSummary,
                                  GeneratedTransition newStatefulSummary) {
        // Against an older stored summary, the new run's subtrace simply replaces the old one.
        oldStatefulSummary.setSubtrace(newStatefulSummary.getSubtrace());
    }

    @Override
    protected void mergenewAndNew(GeneratedTransition oldStatefulSummary,
                                  GeneratedTransition newStatefulSummary) {
        // Between two summaries from the same run, the pick rule decides which subtrace to keep
        // instead of the last one winning.
        oldStatefulSummary.pickSubtrace(newStatefulSummary.getSubtrace());
    }


    @Override
    protected Set<FunMeta> getRelationFunMetas(FunMeta meta) {
        return meta.getCallees();
    }

    public @NotNull
    Multimap<MachineState, GeneratedTransition> getGeneratedTransitions(FunMeta meta, Set<String> rules) {
        Set<GeneratedTransition> snapshot = getSnapshot(meta, rules);
        // Linked hash set values keep the snapshot's order within each source state and drop equal
        // transitions.
        SetMultimap<MachineState, GeneratedTransition> multimap = MultimapBuilder.hashKeys().linkedHashSetValues().build();
        for (GeneratedTransition generatedTransition : snapshot) {
            multimap.put(generatedTransition.getFrom(), generatedTransition);
        }
        return multimap;
    }

    @Override
    protected void  update(FunMeta meta, Set<GeneratedTransition> addStatefulSummarys,
                           Set<GeneratedTransition> removeStatefulSummarys) {
        Set<FunMeta> callers = meta.getCallers();
        // Callers are registered for requeue even when both sets are empty; the loops below only
        // add the reasons.
        requeuesModel.addRequeue(meta, callers);
        if (CollectionUtils.isNotEmpty(addStatefulSummarys)) {
            for (GeneratedTransition generatedTransition : addStatefulSummarys) {
                String ruleID = generatedTransition.getCreateRuleID();
                // Each caller gets the rule ID as a reason; e.g. two added transitions from rules
                // A and B give every caller the reasons {A, B}.
                requeuesModel.addRequeueReason(callers, ruleID);
            }
        }
        if (CollectionUtils.isNotEmpty(removeStatefulSummarys)){
            for (GeneratedTransition generatedTransition : removeStatefulSummarys) {
                String ruleID = generatedTransition.getCreateRuleID();
                requeuesModel.addRequeueReason(callers, ruleID);
            }
        }

    }
}
