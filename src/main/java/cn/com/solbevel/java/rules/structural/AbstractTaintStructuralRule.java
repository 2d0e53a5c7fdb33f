/*
 * Base for taint rules whose optional Signs child lists flags to add and flags to remove. The
 * constructor parses both sets once and keeps them. transformFlags then applies them to whatever
 * flag set the caller passes in, changing that set in place.
 */
package cn.com.solbevel.java.rules.structural;

import cn.com.solbevel.java.rules.AbstractRule;
import cn.com.solbevel.java.rules.RuleReader;
import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.java.rules.flags.TaintFlagSet;
import cn.com.solbevel.java.rules.flags.TaintFlagTransformer;
import cn.com.solbevel.scan.util.Twin;

import org.w3c.dom.Element;

public abstract class AbstractTaintStructuralRule extends AbstractRule implements SKYRule, TaintFlagTransformer {
	

	/**
	 * True only when a Signs element was present, even if it lists no flags.
	 */
	private boolean flags;
	
	public boolean isFlags() {
		return flags;
	}
	protected TaintFlagSet plusTaintFlags;
	protected TaintFlagSet minusTaintFlags;
	

	public AbstractTaintStructuralRule(Element element) {
		super(element);
		
		Element taintFlagsElement = RuleReader.getChildElementByTagName(element, "Signs");
		if (taintFlagsElement != null) {
			this.flags = true;
			Twin<TaintFlagSet> taintFlags = TaintFlagSet.parse(taintFlagsElement, this.getRuleID());
			this.plusTaintFlags = taintFlags.left;
			this.minusTaintFlags = taintFlags.right;
		} else {
			// Without Signs, both fields share TaintFlagSet.EMPTY_SET rather than staying null.
			this.plusTaintFlags = TaintFlagSet.EMPTY_SET;
			this.minusTaintFlags = TaintFlagSet.EMPTY_SET;
		}
	}
	
	@Override
	public TaintFlagSet getPlusFlags() {
		return this.plusTaintFlags;
	}

	@Override
	public TaintFlagSet getMinusFlags() {
		return this.minusTaintFlags;
	}

	@Override
	public void transformFlags(TaintFlagSet flags) {
		// Removal runs after addition, so a flag named in both the plus and minus sets ends up
		// removed.
		flags.addAll(getPlusFlags());
		flags.removeAll(getMinusFlags());
	}

}
