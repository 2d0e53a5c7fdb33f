/*
 * A link that ends at a fixed TerminalNode, taking its depth from that node and returning it as
 * the target without consulting the model. Equality and the memoized hash combine the base link,
 * the node and the whole taint path.
 */
package cn.com.solbevel.scan.analyzer.taint.model;

import cn.com.solbevel.java.rules.AbstractRule;

import org.jetbrains.annotations.Nullable;

class TerminalLink extends Link {
    final TerminalNode node;

    //lazily computed hash
    private transient int hashMemo = 0;

    public TerminalLink(TerminalNode node, TaintPath taintPath) {
        super(taintPath);
        this.node = node;
    }

    @Override
    public int getDepth() {
        return node.getDepth();
    }

    @Override
    @Nullable
    public TerminalNode getTarget(TaintModel model) {
        return node;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        final TerminalLink that = (TerminalLink) o;
        return node.equals(that.node) && taintPath.equals(that.taintPath);
    }

    @Override
    public int hashCode() {
        // 0 marks the memo as empty; TaintPath caches its own hash, so a recompute stays cheap.
        if (hashMemo == 0) {
            hashMemo = super.hashCode();
            hashMemo = 31 * hashMemo + this.node.hashCode();
            hashMemo = 31 * hashMemo + this.taintPath.hashCode();
        }
        return hashMemo;
    }


    @Override
    public String toString() {
        return taintPath.toString() + AbstractRule.ruleIdForDebug(this.node.getRule()) + " ";
    }
}
