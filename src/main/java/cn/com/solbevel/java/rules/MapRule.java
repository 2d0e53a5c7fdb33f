/*
 * Builds a map rule from an XML element, turning each PutMethod, GetMethod, ValuesMethod and
 * KeysMethod child into a sub-rule whose ID extends the container's rule ID. Put and Get children
 * become MapOpSubRule subclasses that name map, key and value arguments and can build a
 * MapFunctionProfile. Values and Keys children become passthrough sub-rules that move data from a
 * map argument, extended by a map access path, to an output argument. Every sub-rule also carries
 * a method identifier and a Check condition, both parsed by the shared SubRule base.
 */
package cn.com.solbevel.java.rules;

import cn.com.solbevel.java.rules.flags.TaintFlagSet;
import cn.com.solbevel.scan.analyzer.taint.model.MapFunctionProfile;
import cn.com.solbevel.scan.model.AccessPath;
import cn.com.solbevel.scan.util.ArgumentSpecifier;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;

public class MapRule extends AbstractRule {
	// see cn.com.solbevel.scan.analyzer.taint.model.MapFunctionProfile
	static private final Logger LOG = Logger.getLogger(MapRule.class);

	private List<MapRule.StoreSubRule> storeSubRules = new ArrayList<MapRule.StoreSubRule>();
	private List<MapRule.RetrieveSubRule> retrieveSubRules = new ArrayList<MapRule.RetrieveSubRule>();
	private List<MapRule.PassthroughSubRule> passthroughSubRules = new ArrayList<MapRule.PassthroughSubRule>();
	/**
	 * Becomes true once at least one KeysMethod element exists and stays false otherwise.
	 */
	private boolean hasKeysFunction;

	public List<MapRule.StoreSubRule> getStoreSubRules() {
		return storeSubRules;
	}

	public List<MapRule.RetrieveSubRule> getRetrieveSubRules() {
		return retrieveSubRules;
	}

	public List<MapRule.PassthroughSubRule> getPassthroughSubRules() {
		return passthroughSubRules;
	}
	
	public boolean isHasKeysFunction() {
		return hasKeysFunction;
	}

	public MapRule(Element element) {
		super(element);

		// <PutMethod>
		List<Element> storeFunctionElements = RuleReader.getChildElementsByTagName(element, "PutMethod");
		// Each tag has its own counter, so a rule ID R1 with two PutMethod elements gives R1/S0
		// and R1/S1, while the first GetMethod still gets R1/R0.
		int sidx = 0;
		for (Element storeFunctionElement : storeFunctionElements) {
			storeSubRules.add(new StoreSubRule(storeFunctionElement, sidx++, this));
		}

		// <GetMethod>
		List<Element> retrieveFunctionElements = RuleReader.getChildElementsByTagName(element, "GetMethod");
		int ridx = 0;
		for (Element retrieveFunctionElement : retrieveFunctionElements) {
			retrieveSubRules.add(new RetrieveSubRule(retrieveFunctionElement, ridx++, this));
		}

		// <ValuesMethod>
		List<Element> valuesFunctionElements = RuleReader.getChildElementsByTagName(element, "ValuesMethod");
		int vidx = 0;
		for (Element valuesFunctionElement : valuesFunctionElements) {
			// Values and keys sub-rules share the passthrough list, and their /V and /K suffixes
			// keep IDs apart even when indexes repeat.
			passthroughSubRules.add(new MapRule.MapValuesSubRule(valuesFunctionElement, vidx++, this));
		}

		// <KeysMethod>
		List<Element> keysFunctionElements = RuleReader.getChildElementsByTagName(element, "KeysMethod");
		int kidx = 0;
		for (Element keysFunctionElement : keysFunctionElements) {
			passthroughSubRules.add(new MapRule.MapKeysSubRule(keysFunctionElement, kidx++, this));
			hasKeysFunction = true;
		}
	}

	/**
	 * Reads MethodDefinition into the identifier and Check into the conditional, both taken from
	 * the sub-rule's own element rather than the container's.
	 */
	static abstract private class SubRule extends ContainerSubRule<MapRule> implements FunctionRule {
		private Identifier id;
		private Conditional conditional;

		private SubRule(Element element, String suffix, MapRule container) {
			super(container.getRuleID() + suffix, container);

			// <MethodDefinition>
			Element functionIdentifierElement = RuleReader.getChildElementByTagName(element, "MethodDefinition");
			id = RuleReader.parserFunctionIdentifier(functionIdentifierElement);

			// <Check>
			Element conditionalParentElement = RuleReader.getChildElementByTagName(element, "Check");
			conditional = Conditional.parser(conditionalParentElement, false);
		}

		public Identifier getMethodIdentifier() {
			return id;
		}

		public boolean isDataflowRule() {
			return true;
		}

		/**
		 * Exposed as nullable, so callers must handle a missing condition.
		 */
		@Nullable
		public Conditional getConditional() {
			return conditional;
		}
		
		/**
		 * Replaces the identifier parsed in the constructor; getMethodIdentifier returns the last
		 * value set.
		 */
		@Override
		public void setMethodIdentifier(Identifier functionIdentifier) {
			id = functionIdentifier;
		}
	}
	
	/**
	 * Subclasses assign in, out and origIn in their constructors; this base leaves them null.
	 */
	public static class PassthroughSubRule extends SubRule implements DataflowPassthroughRule {
		protected ArgumentSpecifier in;
		protected ArgumentSpecifier out;

		protected ArgumentSpecifier origIn;
		
		public ArgumentSpecifier getOrigInArg() {
			return origIn;
		}
		
		public ArgumentSpecifier getInArg() {
			return in;
		}

		public ArgumentSpecifier getOutArg() {
			return out;
		}

		/**
		 * Flow through these sub-rules adds and removes no taint flags, because both sets are
		 * empty.
		 */
		public TaintFlagSet getPlusFlags() {
			return TaintFlagSet.EMPTY_SET;
		}

		public TaintFlagSet getMinusFlags() {
			return TaintFlagSet.EMPTY_SET;
		}

		public PassthroughSubRule(Element e, String suffix, MapRule me) {
			super(e, suffix, me);
		}

	}

	public static class MapKeysSubRule extends PassthroughSubRule {
		private MapKeysSubRule(Element element, int idx, MapRule container) {
			super(element, "/K" + idx, container);

			String mapArg = RuleReader.getChildTextByTagName(element, "MapArg");
			String keysArg = RuleReader.getChildTextByTagName(element, "KeysArg");
			// The input is the map argument extended by the key-set access path, so flow starts at
			// the map's keys rather than the whole map; origIn keeps the unextended map argument.
			this.in = ArgumentSpecifier.getExtendedPathSpec(mapArg,
					AccessPath.MAP_KEY_SET);
			this.out = ArgumentSpecifier.getSpec(keysArg);
			this.origIn = ArgumentSpecifier.getSpec(mapArg);			
		}
	}

	public static class MapValuesSubRule extends PassthroughSubRule {
		private MapValuesSubRule(Element element, int idx, MapRule container) {
			super(element, "/V" + idx, container);

			String mapArg = RuleReader.getChildTextByTagName(element, "MapArg");
			String valuesArg = RuleReader.getChildTextByTagName(element, "ValuesArg");
			// Same shape as the keys sub-rule, but the map argument is extended with the
			// unknown-key path instead of the key-set path.
			this.in = ArgumentSpecifier.getExtendedPathSpec(mapArg,
					AccessPath.UNKNOWN_MAP_KEY);
			this.out = ArgumentSpecifier.getSpec(valuesArg);
			this.origIn = ArgumentSpecifier.getSpec(mapArg);			
		}
	}

	/**
	 * Parses MapArg, KeyArg and ValueArg, then runs the subclass's validate. isStore and
	 * isRetrieve default to false, and each subclass turns one of them on.
	 */
	static abstract public class MapOpSubRule extends SubRule {
		private ArgumentSpecifier mapArg;
		private ArgumentSpecifier keyArg;
		private ArgumentSpecifier valueArg;

		private MapOpSubRule(Element element, String suffix, MapRule container) {
			super(element, suffix, container);

			String mapArgText = RuleReader.getChildTextByTagName(element, "MapArg");
			String keyArgText = RuleReader.getChildTextByTagName(element, "KeyArg");
			String valueArgText = RuleReader.getChildTextByTagName(element, "ValueArg");

			mapArg = ArgumentSpecifier.getSpec(mapArgText);
			keyArg = ArgumentSpecifier.getSpec(keyArgText);
			valueArg = ArgumentSpecifier.getSpec(valueArgText);

			// validate runs at the end of this super constructor, so it can use only the three
			// argument fields set just above.
			validate();
		}

		abstract protected void validate();

		
		public abstract ArgumentSpecifier getInArg();

		public abstract ArgumentSpecifier getOutArg();

		public ArgumentSpecifier getMapArg() {
			return mapArg;
		}

		public ArgumentSpecifier getKeyArg() {
			return keyArg;
		}

		public ArgumentSpecifier getValueArg() {
			return valueArg;
		}

		public boolean isStore() {
			return false;
		}

		public boolean isRetrieve() {
			return false;
		}

		abstract public MapFunctionProfile makeProfile();

	}
	/**
	 * Only logs the bad argument; construction continues and the sub-rule is still added to its
	 * list.
	 */
	private void invalidArg(String string, String argName) {
		LOG.error(string + " " + argName + " 错误");
	}
	
	static class StoreSubRule extends MapOpSubRule {
		private StoreSubRule(Element element, int idx, MapRule container) {
			super(element, "/S" + idx, container);
		}

		/**
		 * A put needs map, key and value as real arguments, so each one that matches the return
		 * value is logged.
		 */
		protected void validate() {
			if (getMapArg().matchesReturn()) {
				getContainer().invalidArg(getMapArg().toString(), "MapArg");
			}
			if (getKeyArg().matchesReturn()) {
				getContainer().invalidArg(getKeyArg().toString(), "KeyArg");
			}
			if (getValueArg().matchesReturn()) {
				getContainer().invalidArg(getValueArg().toString(), "ValueArg");
			}
		}

		public boolean isStore() {
			return true;
		}

		public MapFunctionProfile makeProfile() {
			return new MapFunctionProfile.Store(this);
		}


		/**
		 * Data flows from the stored value into the map, so the value is the input and the map the
		 * output.
		 */
		public ArgumentSpecifier getInArg() {
			return getValueArg();
		}


		public ArgumentSpecifier getOutArg() {
			return getMapArg();
		}
	}

	static class RetrieveSubRule extends MapOpSubRule {
		private RetrieveSubRule(Element element, int idx, MapRule container) {
			super(element, "/R" + idx, container);
		}

		/**
		 * The value is not checked, so a get may deliver it as the return value; only map and key
		 * must not match the return.
		 */
		protected void validate() {
			if (getMapArg().matchesReturn()) {
				getContainer().invalidArg(getMapArg().toString(), "MapArg");
			}
			if (getKeyArg().matchesReturn()) {
				getContainer().invalidArg(getKeyArg().toString(), "KeyArg");
			}
		}

		public boolean isRetrieve() {
			return true;
		}

		public MapFunctionProfile makeProfile() {
			return new MapFunctionProfile.Retrieve(this);
		}

		
		/**
		 * Reverse of a store: the map is the input and the value is the output.
		 */
		public ArgumentSpecifier getInArg() {
			return getMapArg();
		}

		
		public ArgumentSpecifier getOutArg() {
			return getValueArg();
		}

	}
}
