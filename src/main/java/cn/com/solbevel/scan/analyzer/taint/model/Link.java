/*
 * Base for an edge in the taint model that wraps a non-null TaintPath and reports a depth and an
 * optional target node. Equality and hashing look only at the path's flag operations and
 * confidence, while ordering uses the whole path. Two equal links can therefore still compare as
 * different, and GlobalTaintNode uses this to keep the first-sorting one of several equal links.
 */
package cn.com.solbevel.scan.analyzer.taint.model;

import cn.com.solbevel.java.rules.TaintConditionEvaluator;
import cn.com.solbevel.scan.util.serialization.BackEndSerializable;

import java.util.NoSuchElementException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class Link implements Comparable<Link>, BackEndSerializable {
	
	protected static final boolean INCLUDE_COMPARISON_NODE = false;

	protected final TaintPath taintPath;
	
	public Link(TaintPath subPath){
		if(subPath == null){
			throw new NullPointerException();
		}
		this.taintPath = subPath;
		subPath.trimToSize();
	}
	
	public abstract int getDepth();
	
	@Nullable
	public abstract Node getTarget(TaintModel tm);
	
	public TaintPath getTaintPath(){
		return taintPath;
	}
	
	/**
	 * Takes the condition from the last node of the path; an empty path yields null.
	 */
	public TaintConditionEvaluator.PartialEvaluation getConditional() {
		TaintPath tp = getTaintPath();
		if(!tp.isEmpty()) {
			return tp.getLast().getConditional();
		}else{
			return null;
		}
	}
	
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		Link link = (Link) o;
		return taintPath.getFlagOps().equals(link.taintPath.getFlagOps()) &&
				Float.compare(taintPath.getConfidence(),link.taintPath.getConfidence()) == 0 ;
	}
	
	public int hashCode() {
		int result = taintPath.getFlagOps().hashCode();
		float c = taintPath.getConfidence();
		// Confidence is folded in through its float bits, and a zero confidence adds 0.
		result = result * 31 + (c != 0.0f ? Float.floatToIntBits(c) : 0);
		return result;
	}
	
	public String toString() {
		return taintPath.toString()+ " depth "+getDepth();
	}
	
	@Override
	public int compareTo(@NotNull Link o) {
		return taintPath.compareTo(o.taintPath);
	}
	
	@Nullable
	protected final TaintPathNode getFirstTPN() {
		try{
			return taintPath.getFirst();
		} catch(NoSuchElementException e) {
			return null;
		}
	}
}
