/*
 * Gives rule nodes that summaries generate a value equality: the exact runtime class plus the
 * subclass's own ruleCompare, with a class-name hash so equal nodes always hash alike.
 */
package cn.com.solbevel.scan.analyzer.stateful.ast;

/**
 * A normal rule node that summaries can generate as the label of a GeneratedTransition. Two such
 * nodes are equal when they are of the same class and ruleCompare accepts them.
 */
public abstract class GeneratableRuleNode extends RuleNormalNode {

    /**
     * Compares the rule content with another node of the same class.
     */
    protected abstract boolean ruleCompare(GeneratableRuleNode other);

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requiring the exact same class rather than instanceof keeps equals symmetric and means
        // ruleCompare only ever receives a node of its own class.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return ruleCompare((GeneratableRuleNode) o);
    }

    /**
     * Subclasses whose ruleCompare looks at fields refine this; the class alone is always
     * consistent with equals.
     */
    @Override
    public int hashCode() {
        return getClass().getName().hashCode();
    }
}
