/*
 * Stores the incoming states recorded for functions and drives requeuing when they change. The
 * related functions for this model are a function's callers. A query keeps from the snapshot only
 * the states whose function is the very object asked for, grouped by the rule that created them.
 * An update registers, under the changed function, each state's own function for requeue with the
 * state's rule ID as the reason.
 */
package cn.com.solbevel.scan.analyzer.stateful.metadata;

import cn.com.solbevel.scan.metadata.FunMeta;

import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;
import com.google.common.collect.SetMultimap;

import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

public class IncomingStateModel extends StatefulSummaryModel<IncomingState> {

    public IncomingStateModel(RequeuesModel requeuesModel) {
        super(requeuesModel);
    }

    @Override
    protected void mergeoldAndNew(IncomingState oldStatefulSummary, IncomingState newStatefulSummary) {

    }

    @Override
    protected void mergenewAndNew(IncomingState oldStatefulSummary, IncomingState newStatefulSummary) {

    }

    @Override
    protected Set<FunMeta> getRelationFunMetas(FunMeta meta) {
        return meta.getCallers();
    }

    public @NotNull Multimap<String, IncomingState> getIncomingStates(FunMeta meta, Set<String> rules) {
        Set<IncomingState> snapshot = getSnapshot(meta, rules);
        SetMultimap<String, IncomingState> multimap = MultimapBuilder.hashKeys().linkedHashSetValues().build();
        for (IncomingState incomingState : snapshot) {
            // Compared by identity, so only states recorded for this exact FunMeta object are
            // returned.
            if (meta != incomingState.getFunMeta()) {
                continue;
            }
            multimap.put(incomingState.getCreateRuleID(), incomingState);
        }
        return multimap;
    }

    @Override
    protected void  update(FunMeta meta, Set<IncomingState> addStatefulSummarys, Set<IncomingState> removeStatefulSummarys) {
        if (CollectionUtils.isNotEmpty(addStatefulSummarys)) {
            for (IncomingState incomingState : addStatefulSummarys) {
                String ruleID = incomingState.getCreateRuleID();
                // The state's own function is registered for requeue under meta and gets the rule
                // ID as its reason.
                requeuesModel.addRequeue(meta, incomingState.getFunMeta());
                requeuesModel.addRequeueReason(incomingState.getFunMeta(),ruleID);
            }
        }
        if (CollectionUtils.isNotEmpty(removeStatefulSummarys)) {
            for (IncomingState incomingState : removeStatefulSummarys) {
                String ruleID = incomingState.getCreateRuleID();
                // Removed states requeue their function just as added ones do, since losing an
                // entry context also changes its analysis.
                requeuesModel.addRequeue(meta, incomingState.getFunMeta());
                requeuesModel.addRequeueReason(incomingState.getFunMeta(),ruleID);
            }
        }
    }

}
