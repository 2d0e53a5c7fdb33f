package cn.com.solbevel.java.rules.label;

import cn.com.solbevel.java.rules.RuleSet;
import cn.com.solbevel.java.rules.Rules;
import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.scan.analyzer.callgraph.CallGraphBuilder;
import cn.com.solbevel.scan.backend.BackEnd;
import cn.com.solbevel.scan.backend.data.ProgramModel;
import cn.com.solbevel.scan.ir.transformer.TransformingVisitorAdapter;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.meta.Symbol;
import cn.com.solbevel.scan.metadata.Annotatable;
import cn.com.solbevel.scan.metadata.UnknownFieldMeta;
import cn.com.solbevel.scan.metadata.UnknownFunMeta;
import cn.com.solbevel.scan.metadata.UnknownTypeMeta;
import cn.com.solbevel.scan.util.collections.GMultiMap;
import cn.com.solbevel.scan.util.collections.ThreadSafe;
import cn.com.solbevel.util.Util;
import cn.com.solbevel.util.fset.FHashMap;
import cn.com.solbevel.util.fset.FMap;

import java.io.Serializable;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 标签
 */
public class LabelAccess implements Serializable{


    // Phase transition hazard avoidance stuff

    /** Defines the order in which happenings occur
     *  during analysis. */
    private enum Phase{INITIAL_PASS, SCRIPT, ANALYSIS};

    /** The host analysis phase */
    private Phase phase = Phase.INITIAL_PASS;

    /** The host analyzer */
    private transient BackEnd backEnd;

    /** Set of deferred labels, which will be applied when we reach the ANALYSIS phase. */
    private GMultiMap<Symbol,String> deferred;

    /** ThreadLocal so the warning suppression count is per-thread */
    private static ThreadLocal<Integer> disableWarning = new ThreadLocal<Integer>(){
        @Override
        protected Integer initialValue(){
            // Each thread starts at zero, so phase warnings are on until that thread calls
            // disablePhaseWarnings.
            return 0;
        }
    };

    // Symbol specific information

    /** Set of languages we've actually labeled */
    private Set<Language> labeled;

    /** Maps label names to the symbols carrying them and their values */
    private ConcurrentMap<String,FMap<Symbol,Object>> labelSymbolMap = new ConcurrentHashMap<>();

    /**
     * The set of labeled languages starts empty and grows only when applyLabel files a label that
     * was not already present.
     */
    public LabelAccess(BackEnd backEnd){
        labeled = EnumSet.noneOf(Language.class);
        this.backEnd = backEnd;
    }

    /** Recompute transient variables after a restart */
    public void restart(BackEnd backEnd){
        // backEnd is transient and is not serialized, so a deserialized instance has no back end
        // until this is called.
        this.backEnd = backEnd;
    }

    /** Get the analyzer to place labels */
    public CallGraphBuilder.Analysis getCallGraphAnalysis(){
        return new LabelPlacementAnalysis(this);
    }

    public void disablePhaseWarnings(){
        // Calls nest as a per-thread counter, so each disable must be paired with a restore on the
        // same thread.
        disableWarning.set(disableWarning.get() + 1);
    }

    public void restorePhaseWarnings(){
        // Extra restores are ignored, so the count never drops below zero.
        if(disableWarning.get() > 0){
            disableWarning.set(disableWarning.get() - 1);
        }
    }

    /** Get the labels of a symbol
     *  under a rule */
    public LabelSet getLabels(Symbol sym, SKYRule rule){
        // The rule id only becomes the reason text in the early-access warning; it does not filter
        // which labels are returned.
        return getLabelsInternal(sym, "rule " + rule.getRuleID());
    }

    @SuppressWarnings("unused")
    public LabelSet getLabelsRule(Symbol sym, String ruleID) {
        return getLabelsInternal(sym,"rule " + ruleID);
    }

    /** Getting labels under a script */
    @SuppressWarnings("unused")
    public LabelSet getLabels(Symbol sym, String scriptName){
        return getLabelsInternal(sym,"script " + scriptName);
    }

    /** Getting labels inside a NST transformer */
    @SuppressWarnings("unused")
    public LabelSet getLabels(Symbol sym, TransformingVisitorAdapter<Object> nstVisitor){
        return getLabelsInternal(sym, "NST Transformer");
    }

    /** Getting labels when you don't care */
    @SuppressWarnings("unused")
    @Deprecated
    public LabelSet getLabels(Symbol sym){
        return getLabelsInternal(sym, "unknown");
    }

    /** All of the dispatchers call this, which is
     *  notified of the 'reason' for in the event
     *  that the label access is generated at the wrong point
     *  in the execution order. */
    private LabelSet getLabelsInternal(Symbol sym, String where){
        // Before the SCRIPT phase no labels exist yet, so a read warns and returns the empty set.
        // With warnings disabled on this thread, the read goes on to the program model instead.
        if(phase == Phase.INITIAL_PASS && disableWarning.get() == 0){
            MessageManager.warning(13506,where);
            return LabelSet.getEmpty();
        }

        ProgramModel model = backEnd.getProgramModel();
        // Only Annotatable symbols can carry labels; any other symbol always reads as unlabeled.
        if(sym instanceof Annotatable){
            Annotatable fm = Util.cast(sym);
            LabelSet ls = model.get(LabelSet.Key, fm);
            // The model has no entry for a symbol that was never labeled, so the shared empty set
            // stands in for it.
            return ls != null ? ls : LabelSet.getEmpty();
        }else{
            return LabelSet.getEmpty();
        }
    }

    // ====================================================================
    // ========= Phase transitions
    // ====================================================================

    /** Notification that we are beginning the SCRIPT phase */
    public void beginScriptPhase(){
        // Phases only move forward, INITIAL_PASS to SCRIPT to ANALYSIS, so each transition can run
        // only once.
        if(phase != Phase.INITIAL_PASS){
            throw new IllegalStateException("Bad phase order: Script after " + phase);
        }

        phase = Phase.SCRIPT;
        // The deferred map exists only during the SCRIPT phase. Because it is a set per symbol, a
        // label deferred twice on one symbol is applied once.
        deferred = new GMultiMap<>(HashSet.class);
    }

    /** Notification that we have finished the SCRIPT phase */
    public void endScriptPhase(){
        if(phase != Phase.SCRIPT){
            throw new IllegalStateException("Bad phase order: Analysis after " + phase);
        }

        // Deferred labels are applied with a null value, so getLabeledSymbolValue returns null for
        // them.
        phase = Phase.ANALYSIS;
        for(Map.Entry<Symbol,Collection<String>> e : deferred.entrySet()){
            for(String labelName : e.getValue()){
                addLabel(e.getKey(), labelName, null);
            }
        }
        // After the replay the map is dropped; addLabelDeferred rejects the ANALYSIS phase before
        // it would touch this field.
        deferred = null;

        // Drop the cached rule results
        clearRulesCache();
    }

    /** Resets the cached values of the rule set */
    private void clearRulesCache(){
        RuleSet rs = Rules.getRuleSet();
        rs.clearAllCaches();
    }

    // ====================================================================
    // ====================================================================
    // ====================================================================


    /** Notification from an NST Transformer that it wants to label something.
     *  This is only possible in the ANALYSIS phase.*/
    public void addLabelFromNSTTransformer(Symbol sym, String labelName){
        if(phase != Phase.ANALYSIS){
            throw new IllegalStateException("Cannot add label from NST transformer in phase " + phase);
        }

        // Unknown metas and non-Annotatable symbols are warned about and dropped, never labeled.
        // Each entry point uses its own message code.
        if(!canLabel(sym)){
            MessageManager.warnInternal(20607,labelName,sym.getClass());
            return;
        }

        addLabel(sym,labelName, null);
    }

    /** Notification that a thread is deferring a SCRIPT phase label.
     *  This is only possible in the SCRIPT phase. The label will be
     *  applied when the SCRIPT phase ends. */
    @SuppressWarnings({"unused", "unchecked"})
    public void addLabelDeferred(Symbol sym, String labelName){
        if(phase != Phase.SCRIPT){
            throw new IllegalStateException("Cannot add deferred label in phase " + phase);
        }

        if(!canLabel(sym)){
            MessageManager.warnInternal(20608,labelName,sym.getClass());
            return;
        }

        // Order doesn't matter here, use a set collection.
        deferred.putIntoCollection(sym,labelName);
    }

    // ====================================================================
    // ====================================================================
    // ====================================================================

    /** Notification that a thread wishes
     *  to immediately place a label. */
    public void addLabelImmediate(Symbol sym, String labelName){
        addLabelImmediate(sym, labelName, null);
    }

    /** Notification that a thread wishes
     *  to immediately place a label with a value. */
    public void addLabelImmediate(Symbol sym, String labelName, Object val){
        // Unlike the NST and deferred paths, this has no phase check and places the label in any
        // phase.
        if(!canLabel(sym)){
            MessageManager.warnInternal(20609,labelName,sym.getClass());
            return;
        }

        addLabel(sym, labelName, val);
    }

    /** Checks that this symbol can be labeled. */
    private boolean canLabel(Symbol symbol){
        // A symbol is labelable only if it is Annotatable and not one of the three Unknown meta
        // kinds.
        if(symbol instanceof Annotatable
                && !(symbol instanceof UnknownFunMeta)
                && !(symbol instanceof UnknownFieldMeta)
                && !(symbol instanceof UnknownTypeMeta)){
            return true;
        }
        return false;
    }

    /** Adds a label to the matched symbol */
    @ThreadSafe
    private void addLabel(Symbol matched, String labelName, Object val){
        if (matched instanceof Annotatable) {
            applyLabel((Annotatable)matched, labelName);
            // ConcurrentHashMap.compute runs atomically per label name, so concurrent adds under
            // one name do not lose each other's updates.
            labelSymbolMap.compute(labelName, (k,v) -> v == null ?
                            FHashMap.<Symbol,Object>emptyMap().with(matched,val)
                            : v.with(matched,val));
        } else {
            // All public entry points pass canLabel first, so only non-Annotatable symbols reach
            // this branch.
            Util.assertBadType(matched);
        }
    }

    @ThreadSafe
    @SuppressWarnings("unused")
    private void removeLabel(Symbol matched, String labelName, Object val) {
        if (matched instanceof Annotatable) {
            applyLabel((Annotatable)matched, labelName);
            labelSymbolMap.compute(labelName, (k,v) -> v == null ?
                    FHashMap.<Symbol,Object>emptyMap().with(matched,val)
                    : v.with(matched,val));
        } else {
            Util.assertBadType(matched);
        }
    }

    @SuppressWarnings("unused")
    public Set<Symbol> getSymbolsByLabel(String labelName){
        Map<Symbol,Object> labelsyms = labelSymbolMap.get(labelName);
        // Returns null, not an empty set, for a label name that was never placed.
        return labelsyms == null ? null : labelsyms.keySet();
    }

    @SuppressWarnings("unused")
    public @Nullable Object getLabeledSymbolValue(@NotNull String labelName, @Nullable Symbol sym){
        Map<Symbol, Object> labelsyms = labelSymbolMap.get(labelName);
        // A null result can mean the label is unknown, the symbol lacks it, or its stored value is
        // null.
        return labelsyms == null ? null : labelsyms.get(sym);
    }

    /** Adds a label to the LabelSet */
    @ThreadSafe
    private void applyLabel(Annotatable meta, String labelName){
        MessageManager.log("Applying label " + labelName + " to " + meta.getCanonicalName());
        // The first label on a symbol creates and files its LabelSet.
        LabelSet labels = backEnd.getProgramModel().getOrCons(LabelSet.Key,meta, LabelSet::new);
        // A language is recorded only when this call actually added the label.
        if(labels.add(labelName,meta)){
            labeled.add(meta.getSourceLanguage());
        }
    }

}
