package cn.com.solbevel.scan.analyzer.stateful.ast;

import cn.com.solbevel.scan.analyzer.stateful.BindingMap;
import cn.com.solbevel.scan.analyzer.stateful.MachineInput;

import org.jetbrains.annotations.Nullable;

/**
 * Base class for rule nodes which can make matches against "meta" machine input,
 * such as whether execution entered a new scope or returned from a function.
 *
 */
public abstract class RuleMetaNode extends RuleNode {

    @Override
    public RuleNodeType getType() {
        return RuleNodeType.UNKNOWN;
    }

    @Override
    @Nullable
    public final BindingMap matchRule(MachineInput input, RunningMatch bindings) {
        // Only meta inputs can match here. Normal inputs that point at an AST node always give
        // null, so subclasses never see them in matchMeta.
        if (input.isMeta()) {
            String matchText = matchMeta(input, bindings);
            if (matchText != null) {
                // A null from matchMeta means no match. Any other text becomes the match
                // description attached to the transition.
                return bindings.executeTraversal(this, input.nst(), input, matchText);
            }
        }
        return null;
    }

    /**
     * Called to determine whether a rule should match a "meta"
     * machine input, meaning it doesn't point to any AST location,
     * but to the "start" of a scope or function body, or the
     * return from a body.
     */
    protected abstract String matchMeta(MachineInput input, RunningMatch bindings);

}
