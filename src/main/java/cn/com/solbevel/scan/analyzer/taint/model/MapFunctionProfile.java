/*
 * Describes one map operation, either a put (Store) or a get (Retrieve), as the parameters
 * carrying the map, key and value, the rule that defined it, and a taint sub path of at most one
 * node. The rule-only constructors resolve parameter locations for the C# project language and
 * start with an empty sub path. The other constructors take parameters that are already built,
 * plus an optional node. Store also keeps a separate sub path for the key set.
 */
package cn.com.solbevel.scan.analyzer.taint.model;

import cn.com.solbevel.java.common.SkyCSharpProject;
import cn.com.solbevel.java.rules.MapRule;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.util.serialization.BackEndSerializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class MapFunctionProfile implements BackEndSerializable {

	public enum MapOpType {
		GET,
		PUT
	}
	
	@NotNull
	private final MapParameter mapArg;
	
	@NotNull
	private final MapParameter keyArg;
	
	@NotNull
	private final MapParameter valueArg;
	
	@NotNull
	private final MapRule.MapOpSubRule rule;
	
	@NotNull
	private final TaintPath subpath;
	
	/**
	 * Parameter locations here are always resolved with SkyCSharpProject.LANGUAGE.
	 */
	public MapFunctionProfile(@NotNull MapRule.MapOpSubRule rule) {
		Language lang = SkyCSharpProject.LANGUAGE;
		this.mapArg = MapParameter.mk(rule.getMapArg().toParameterLocation(lang));
		this.keyArg = MapParameter.mk(rule.getKeyArg().toParameterLocation(lang));
		this.valueArg = MapParameter.mk(rule.getValueArg().toParameterLocation(lang));
		this.rule = rule;
		this.subpath = TaintPath.getEMPTYPATH();
	}
	
	public MapFunctionProfile(@NotNull MapParameter mapArg,
							  @NotNull MapParameter keyArg,
							  @NotNull MapParameter valueArg,
							  @NotNull MapRule.MapOpSubRule rule,
							  @Nullable TaintPathNode subnode) {
		this.mapArg = mapArg;
		this.keyArg = keyArg;
		this.valueArg = valueArg;
		this.rule = rule;
		
		// A null node gives the empty path, so getSubPath never returns null.
		if(subnode != null) {
			subpath = new TaintPath();
			subpath.add(subnode);
		} else {
			subpath = TaintPath.getEMPTYPATH();
		}
	}
	
	/**
	 * Compares the op type and the three parameters only; rule and sub paths are ignored, so
	 * profiles from different rules can still match.
	 */
	public boolean isSuperSet(MapFunctionProfile other){
        return other != null &&
                this.getOpType() == other.getOpType() &&
                this.mapArg.equals(other.mapArg) &&
                this.keyArg.equals(other.keyArg) &&
                this.valueArg.equals(other.valueArg);
    }
	
	@NotNull
	public abstract MapOpType getOpType();
	
	@NotNull
	public MapParameter getMapArg() {
		return mapArg;
	}
	
	@NotNull
	public MapParameter getKeyArg() {
		return keyArg;
	}
	
	@NotNull
	public MapParameter getValueArg() {
		return valueArg;
	}
	
	@NotNull
	public TaintPath getSubPath() {
		return subpath;
	}
	
	public float getConfidence() {
		return subpath.getConfidence();
	}
	
	/**
	 * Adds one to the sub path's depth, the same offset GlobalTaintNode applies over its links.
	 */
	public int getDepth() {
		return subpath.getDepth() + 1;
	}
	
	@NotNull
	public MapRule.MapOpSubRule getRule() {
		return rule;
	}

	public static class Store extends MapFunctionProfile {
		
		/**
		 * Sub path for the key set, kept apart from the map sub path passed to the super
		 * constructor; it is empty when no node is given.
		 */
		private final TaintPath keysetSubpath;
		
		public Store(@NotNull MapParameter mapArg,
					 @NotNull MapParameter keyArg,
					 @NotNull MapParameter valArg,
					 @NotNull MapRule.MapOpSubRule rule,
					 @Nullable TaintPathNode mapTpn,
					 @Nullable TaintPathNode keysetTpn) {
			super(mapArg, keyArg, valArg, rule, mapTpn);
			// Checked only when assertions are enabled; otherwise a rule of the wrong kind is
			// accepted.
			assert rule.isStore();
			
			if(keysetTpn != null) {
				keysetSubpath = new TaintPath();
				keysetSubpath.add(keysetTpn);
			} else {
				keysetSubpath = TaintPath.getEMPTYPATH();
			}
		}
		
		public Store(@NotNull MapRule.MapOpSubRule rule) {
			super(rule);
			assert rule.isStore();
			this.keysetSubpath = TaintPath.getEMPTYPATH();
		}
		
		@NotNull
		public TaintPath getKeysetSubpath() {
			return keysetSubpath;
		}
		
		@Override
		@NotNull
		public MapOpType getOpType() {
			return MapOpType.PUT;
		}
	}
	
	public static class Retrieve extends MapFunctionProfile {
		
		public Retrieve(@NotNull MapParameter mapArg,
						@NotNull MapParameter keyArg,
						@NotNull MapParameter valArg,
						@NotNull MapRule.MapOpSubRule rule,
						@Nullable TaintPathNode mapTpn) {
			super(mapArg, keyArg, valArg, rule, mapTpn);
			assert rule.isRetrieve();
		}
		
		public Retrieve(@NotNull MapRule.MapOpSubRule rule) {
			super(rule);
			assert rule.isRetrieve();
		}
		
		@Override
		@NotNull
		public MapOpType getOpType() {
			return MapOpType.GET;
		}
	}
}
