/*
 * Keeps function summaries for each FunMeta in two stages. add() collects summaries for the
 * current pass in newData, merging equal ones. update() then compares them with the stored history
 * for the given rule IDs and writes the result back into historyData. Both kinds of merge, the
 * handling of added and removed summaries, and the choice of related functions are left to
 * subclasses through abstract hooks. getSnapshot() reads only historyData, so summaries appear
 * there only after update() has run for their function.
 */
package cn.com.solbevel.scan.analyzer.stateful.metadata;

import cn.com.solbevel.scan.metadata.FunMeta;

import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.jetbrains.annotations.NotNull;

public abstract class StatefulSummaryModel<T extends StatefulSummary> {
    protected RequeuesModel requeuesModel;
    /**
     * Per function, stored summaries grouped by the rule ID that created them (getCreateRuleID);
     * update() rewrites only the groups for the rules it is given.
     */
    protected Map<FunMeta, Multimap<String, T>> historyData;// 所有的汇总，以最后一次更新的汇总为准
    /**
     * Pending summaries not yet passed to update(). The inner map maps each summary to itself, so
     * an equal summary added later can find the stored instance and be merged into it.
     */
    private Map<FunMeta, Map<T, T>> newData;

    public StatefulSummaryModel(RequeuesModel requeuesModel) {
        this.requeuesModel = requeuesModel;
        this.historyData = Maps.newHashMap();
        this.newData = Maps.newConcurrentMap();
    }

    public void add(FunMeta meta, T newStatefulSummary) {
        Map<T, T> metaStatefulSummarys = newData.get(meta);
        if (metaStatefulSummarys == null) {
            metaStatefulSummarys = Maps.newHashMap();
            newData.put(meta, metaStatefulSummarys);
        }

        // Lookup relies on T's equals/hashCode: an equal summary keeps the first instance, and the
        // later one's data goes into it.
        T oldStatefulSummary = metaStatefulSummarys.get(newStatefulSummary);
        if (oldStatefulSummary != null) {
            // 合并newStatefulSummary，这里主要是数据的合并，比如多次添加VulStatefulSummary的时候，后面的VulStatefulSummary需要并入之前的VulStatefulSummary
            mergenewAndNew(oldStatefulSummary, newStatefulSummary);
        } else {
            metaStatefulSummarys.put(newStatefulSummary, newStatefulSummary);
        }
    }

    /**
     * 主要考虑之前新添加的StatefulSummary有重复的，合并有重复的元素 ，比如之前：null point1 - > a
     * 现在在向null point1 - > b，那么a，b数据需要合并
     */
    protected abstract void mergenewAndNew(T oldStatefulSummary, T newStatefulSummary);


    /**
     * 合并历史和此次生成的StatefulSummary，主要是数据的合并
     */
    protected abstract void mergeoldAndNew(T oldStatefulSummary, T newStatefulSummary);

    /**
     * @param rules 参数是信息生成的规则id
     */
    public void update(FunMeta meta, Set<String> rules) {
        // Removing the pending entry means each batch from add() is consumed by exactly one
        // update() call for that function.
        Map<T, T> newSummaryEdges = newData.remove(meta);
        Map<T, T> oldSummaryEdges = null;

        Multimap<String, T> metaHistory = historyData.get(meta);
        // With null rules, no history is loaded, so every pending summary is treated as added and
        // no stored one as removed.
        if (metaHistory != null && rules != null) {
            for (String rule : rules) {
                // removeAll takes these rule groups out of the history; the entries that are kept
                // are put back further below, and removed ones simply stay out.
                Collection<T> ruleStatefulSummarys = metaHistory.removeAll(rule);
                if (CollectionUtils.isNotEmpty(ruleStatefulSummarys)) {
                    if (oldSummaryEdges == null) {
                        oldSummaryEdges = new LinkedHashMap<>();
                    }
                    for (T ruleStatefulSummary : ruleStatefulSummarys) {
                        oldSummaryEdges.put(ruleStatefulSummary, ruleStatefulSummary);
                    }
                }
            }
        }

        // With nothing old and nothing new, the abstract update hook is not called at all.
        if (MapUtils.isEmpty(oldSummaryEdges) && MapUtils.isEmpty(newSummaryEdges)) {
            return;// 都等于空，不用更新
        }

        // 所有的变化
        Set<T> addStatefulSummarys = null;// 在这次更新中新添加的
        Set<T> removeStatefulSummarys = null;// 在这次更新中被移除的
        Set<T> noChangeStatefulSummarys = null;// 在这次更新中没有发生改变的

        // 历史与新的进行比较
        if (MapUtils.isEmpty(oldSummaryEdges) && MapUtils.isNotEmpty(newSummaryEdges)) {// 历史中没有，但是这次更新后有，那么添加新更新的
            addStatefulSummarys = newSummaryEdges.keySet();
        } else if (MapUtils.isNotEmpty(oldSummaryEdges) && MapUtils.isEmpty(newSummaryEdges)) {// 之前有，但是这次更新没有
            removeStatefulSummarys = oldSummaryEdges.keySet();
        } else {// 历史中有，并且此次更新也有

            for (T newStatefulSummary : newSummaryEdges.keySet()) {
                // Removing matches from oldSummaryEdges leaves only the unmatched old entries.
                // Example: old {A,B} and new {B,C} give B merged and kept, C added, and A left
                // over as removed.
                T oldStatefulSummary = oldSummaryEdges.remove(newStatefulSummary);
                if (oldStatefulSummary != null) {// 之前存在，这次也存在，两个进行合并
                    // The old instance is kept so that references already handed out stay valid;
                    // only its data absorbs the new one.
                    mergeoldAndNew(oldStatefulSummary, newStatefulSummary);// 依然使用旧的StatefulSummary，只需合并数据

                    if (noChangeStatefulSummarys == null) {
                        noChangeStatefulSummarys = new LinkedHashSet<>();
                    }
                    noChangeStatefulSummarys.add(oldStatefulSummary);
                } else {// 之前不存在，这次有新添加的
                    if (addStatefulSummarys == null) {
                        addStatefulSummarys = new LinkedHashSet<>();
                    }
                    addStatefulSummarys.add(newStatefulSummary);
                }
            }

            if (MapUtils.isNotEmpty(oldSummaryEdges)) {// 数据全部遍历完之后，oldSummaryEdges中剩下的就是被删除的
                removeStatefulSummarys = oldSummaryEdges.keySet();
            }
        }

        if(CollectionUtils.isNotEmpty(addStatefulSummarys)){
            if(metaHistory == null){
                // 值使用set，去除重复
                metaHistory = MultimapBuilder.hashKeys().linkedHashSetValues().build();
                historyData.put(meta, metaHistory);
            }

            for(T addStatefulSummary : addStatefulSummarys){
                String ruleID = addStatefulSummary.getCreateRuleID();
                // Stored under its own creating rule ID, which may differ from the rules passed
                // in; the linked-hash-set values drop duplicates.
                metaHistory.put(ruleID, addStatefulSummary);
            }
        }

        if(CollectionUtils.isNotEmpty(noChangeStatefulSummarys)){
            if(metaHistory == null){
                // 值使用set，去除重复
                metaHistory = MultimapBuilder.hashKeys().linkedHashSetValues().build();
                historyData.put(meta, metaHistory);
            }

            // Kept summaries must go back in because removeAll took their whole rule group out of
            // the history.
            for(T noChangeStatefulSummary : noChangeStatefulSummarys){
                String ruleID = noChangeStatefulSummary.getCreateRuleID();
                metaHistory.put(ruleID, noChangeStatefulSummary);
            }
        }

        // 根据新添加的和移除的StatefulSummary进行更新
        update(meta, addStatefulSummarys, removeStatefulSummarys);
    }

    protected abstract void update(FunMeta meta, Set<T> addStatefulSummarys, Set<T> removeStatefulSummarys);

    @NotNull
    public Set<T> getSnapshot(FunMeta meta, Set<String> ruleIDs) {
        // Insertion-ordered, and never null, even when no related function has history.
        Set<T> snapshot = new LinkedHashSet<T>();

        // 找到所有的关联funmeta
        Set<FunMeta> relationFunMetas = getRelationFunMetas(meta);

        // 将所有关联的StatefulSummary返回
        for(FunMeta relationFunMeta : relationFunMetas){
            Multimap<String, T> metaStatefulSummarys = historyData.get(relationFunMeta);
            if(metaStatefulSummarys == null){
                continue;
            }

            Collection<T> statefulSummarys = metaStatefulSummarys.values();
            if(CollectionUtils.isNotEmpty(statefulSummarys)){
                for(T statefulSummary : statefulSummarys){
                    // 通过ruleIDs进行过滤
                    if(!CollectionUtils.isEmpty(ruleIDs)){
                        if(!ruleIDs.contains(statefulSummary.getCreateRuleID())){
                            continue;
                        }
                    }

                    snapshot.add(statefulSummary);
                }
            }
        }
        return snapshot;
    }

    protected abstract Set<FunMeta> getRelationFunMetas(FunMeta meta);
}
