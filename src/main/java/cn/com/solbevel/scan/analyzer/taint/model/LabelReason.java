/*
 * A Reason that ties a rule to the placed label that triggered it, with instances interned through
 * a shared Canonicalizer so equal reasons become one object. mk builds a candidate and returns the
 * canonical copy, or a plain RuleReason while DISABLED is set, and readResolve does the same for
 * deserialized copies.
 */
package cn.com.solbevel.scan.analyzer.taint.model;

import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.java.rules.label.PlacedLabel;
import cn.com.solbevel.scan.util.Canonicalizer;
import cn.com.solbevel.util.Util;

import org.jetbrains.annotations.NotNull;

public class LabelReason<R extends SKYRule> extends Reason<R> {

	
	private static final boolean DISABLED = false;

	private static final Canonicalizer<LabelReason<? extends SKYRule>> CANON = new Canonicalizer<>();
	
	/**
	 * The label
	 */
	private final PlacedLabel label;
	
	@SuppressWarnings("unchecked")
	public static <R extends SKYRule> Reason<R> mk(R rule, PlacedLabel label) {
		if(DISABLED) {
			return (Reason<R>) RuleReason.mk(rule);
		}
		return (Reason<R>) CANON.get(new LabelReason<>(rule, label));
	}
	
	private LabelReason(R rule, PlacedLabel label) {
		super(rule);
		// A label is required because equals, hashCode and compareTo all dereference it.
		if(label == null) throw new NullPointerException("Label reason with no label");
		this.label = label;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;
		LabelReason<?> reason = (LabelReason<?>) o;
		return label.equals(reason.label);
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + label.hashCode();
		return result;
	}

	@Override
	public int compareTo(@NotNull Reason<?> o) {
		if(this == o) {
			return 0;
		}
		int cmp;
		if((cmp = super.compareTo(o)) != 0) {
			return cmp;
		}
		LabelReason<?> lro = (LabelReason<?>)o;
		if((cmp = Util.compare(label,lro.label,1)) != 0){
			return cmp;
		}
		return 0;
	}

	@Override
	public String toString() {
		return "Label " + label.getLabelName();
	}
	
	/**
	 * Java serialization calls this after reading an object, so a deserialized reason is replaced
	 * by the canonical instance.
	 */
	private Object readResolve() {
		return CANON.get(this);
	}
}
