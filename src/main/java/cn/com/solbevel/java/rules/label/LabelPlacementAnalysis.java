/*
 * Applies the structural label rules held by LabelRuleManager to program symbols, as one analysis
 * run by the call-graph builder. For each function the builder schedules, LabelTask runs every
 * match over the FunMeta and then over its declaration. complete() then runs the same matches over
 * every type in the backend name table and sets the shared list to null, so it must come after all
 * function tasks. Both placeLabels overloads are synchronized on this analysis, so matching from
 * concurrent tasks happens one call at a time.
 */
package cn.com.solbevel.java.rules.label;

import cn.com.solbevel.java.rules.label.structural.LabelRuleManager;
import cn.com.solbevel.java.rules.label.structural.LabelStructuralMatch;
import cn.com.solbevel.scan.analyzer.callgraph.CallGraphBuilder;
import cn.com.solbevel.scan.analyzer.preproc.BasicBlockGraph;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.NameTable;
import cn.com.solbevel.scan.metadata.TypeMeta;

import java.util.List;

/**
 * 标签分析
 */
class LabelPlacementAnalysis extends CallGraphBuilder.Analysis{

    // ====================================================================
    // ===================== Nested Classes ===============================
    // ====================================================================

    /** Runs the label placement */
    private class LabelTask extends CallGraphBuilder.Analysis.Task.Cfg{

        @Override
        public void run(CallGraphBuilder.Analysis.Scheduler scheduler, FunMeta runOn, BasicBlockGraph bbg){
            // The scheduler and basic-block graph are not used; only the function itself is
            // matched.
            placeLabels(runOn);
        }

    }

    /** The task run on each function */
    private LabelTask task = new LabelTask();

    /**
     * Passed unchanged to every structural match call, for both functions and types.
     */
    private LabelAccess access;

    public LabelPlacementAnalysis(LabelAccess access){
        super("LabelAnalysis");
        this.access = access;
    }

    // ====================================================================
    // ================== Interface ======================================
    // ====================================================================

    /** Process only when there are structural matches */
    public boolean processInitial(FunMeta fm){
        // The function argument is ignored, so either every function is processed or none,
        // depending only on whether any structural match is registered.
        return !LabelRuleManager.getLabelStructuralMatchList().isEmpty();
    }

    /** Gets the analysis task */
    public CallGraphBuilder.Analysis.Task getTask(){
        return task;
    }

    /** not needed */
    public void processChange(CallGraphBuilder.Analysis.Scheduler s, FunMeta who,
                              CallGraphBuilder.Analysis a){}

    /** Applies the structural label matches
     *  to all types */
    public void complete(){
        for(TypeMeta type : NameTable.getBACKEND().getAllTypes()){
            placeLabels(type);
        }
        // Setting the shared list to null ends structural matching; a later placeLabels or
        // processInitial call would find no list to read.
        LabelRuleManager.setLabelStructuralMatchList(null);
    }

    /** Applies structural matches to this type */
    private synchronized void placeLabels(TypeMeta typeMeta){
        List<LabelStructuralMatch> labelStructuralMatchList = LabelRuleManager.getLabelStructuralMatchList();
        for(LabelStructuralMatch labelStructuralMatch : labelStructuralMatchList){
            labelStructuralMatch.match(typeMeta, access);
        }
    }

    /** Applies structural matches to this FunMeta */
    private synchronized void placeLabels(FunMeta funMeta){
        List<LabelStructuralMatch> labelStructuralMatchList = LabelRuleManager.getLabelStructuralMatchList();
        for(LabelStructuralMatch labelStructuralMatch : labelStructuralMatchList){
            labelStructuralMatch.match(funMeta, access);
        }
        for(LabelStructuralMatch labelStructuralMatch : labelStructuralMatchList){
            // A second pass over the same list matches the declaration object, so each rule sees
            // both the FunMeta and what getDecl returns.
            labelStructuralMatch.match(funMeta.getDecl(), access);
        }
    }


}
