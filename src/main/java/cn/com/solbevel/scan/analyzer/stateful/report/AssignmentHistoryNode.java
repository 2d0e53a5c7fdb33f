/*
 * Adds a history entry for a variable binding being added or removed, or for a return, and keeps
 * the previous entry's machine state instead of recording a transition.
 */
package cn.com.solbevel.scan.analyzer.stateful.report;

import cn.com.solbevel.parse.ir.SourceLocation;
import cn.com.solbevel.scan.analyzer.stateful.BindingMap;
import cn.com.solbevel.scan.analyzer.stateful.RuleVarMeta;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleNodeType;
import cn.com.solbevel.scan.ir.nodes.IRNode;

import org.jetbrains.annotations.NotNull;

class AssignmentHistoryNode extends ComputationHistory {
    /**
     * Takes its location from the node; withRemovedNode uses the other constructor to pass an
     * explicit location.
     */
    AssignmentHistoryNode(ComputationHistory hist, IRNode nst,
                          BindingMap bm, RuleVarMeta var, HistoryType type) {
        this (hist, nst, nst.getSourceInfo(), bm, var, type);
    }

    AssignmentHistoryNode(ComputationHistory hist, @NotNull IRNode nst, @NotNull SourceLocation si,
                          BindingMap bm, RuleVarMeta var, HistoryType type) {
        super(hist.getState(), hist, nst, si, bm, var, type);
    }

    @Override
    public RuleNodeType getType() {
        // Only REMOVE entries report END_SCOPE; every other kind of entry reports UNKNOWN.
        return this.chType == HistoryType.REMOVE ? RuleNodeType.END_SCOPE : RuleNodeType.UNKNOWN;
    }
}
