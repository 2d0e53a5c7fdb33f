/*
 * Matches types against class patterns from XML and records which rule and which ancestor type
 * matched. Each Match element becomes a ClassMatcher that tests namespace, simple name and an
 * optional class label, optionally across supertypes. matchedAncestor tries the matchers in order
 * and pairs the first hit with this rule. Hits go into a static cache shared by every
 * GlobalClassRule and keyed only by type, so a later lookup returns the cached pair even when a
 * different rule is asked.
 */
package cn.com.solbevel.java.rules;

import cn.com.solbevel.java.rules.bean.MatchType;
import cn.com.solbevel.java.rules.label.LabelSet;
import cn.com.solbevel.java.util.LoggerUtil;
import cn.com.solbevel.scan.metadata.TypeMeta;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.w3c.dom.Element;

public class GlobalClassRule extends AbstractRule {
	
	private ClassMatcher[] matchers;
	
	private static Map<TypeMeta, Pair<GlobalClassRule, TypeMeta>> matchedAncestorCache = new HashMap<>();
	
	public GlobalClassRule(Element element) {
		super(element);
		List<Element> matchElements = RuleReader.getChildElementsByTagName(element, "Match");
		matchers = new ClassMatcher[matchElements.size()];
		for (int i = 0;i < matchElements.size();i ++){
			matchers[i] = new ClassMatcher(matchElements.get(i));
		}
	}
	
	public static Pair<GlobalClassRule, TypeMeta> matches(GlobalClassRule classRule, TypeMeta tm){
		return classRule.matchedAncestor(tm);
	}
	
	public Pair<GlobalClassRule, TypeMeta> matchedAncestor(TypeMeta tm){
		// A cache hit returns at once, whichever rule stored it. A miss is never cached, so
		// unmatched types are recomputed on every call.
		Pair<GlobalClassRule, TypeMeta> anc  = matchedAncestorCache.get(tm);
		if(anc != null){
			return anc;
		}
		// Matchers run in Match element order, and the first non-null ancestor wins.
		for (ClassMatcher matcher : matchers){
			TypeMeta matchedTypeMeta = matcher.matchedAncestor(tm);
			if (matchedTypeMeta != null){
				anc = Pair.of(this, matchedTypeMeta);
				matchedAncestorCache(tm, anc);
				return anc;
			}
		}
		return null;
	}

	/**
	 * Writes the pair under every type from tm.getAllSupers() that isA the matched ancestor.
	 * Supertypes outside the matched ancestor's subtree are skipped.
	 */
	private void matchedAncestorCache(TypeMeta tm,
			Pair<GlobalClassRule, TypeMeta> anc) {
		for (TypeMeta stm : tm.getAllSupers()){
			if(!stm.isA(anc.getRight())){
				continue;
			}
			// When an entry already exists with a different pair, a different owning rule is
			// logged as a conflict. The entry is replaced only if the old ancestor isA the new
			// one, so the cache keeps the more general ancestor. For example, an old ancestor B
			// with B extends A is replaced by a new ancestor A.
			Pair<GlobalClassRule, TypeMeta> prev = matchedAncestorCache.get(stm);
			if(prev != null){
				if(!prev.equals(anc)){
					if(!this.equals(prev.getLeft())){
						LoggerUtil.getLogger().error("类型" + stm + "被多个类型全局规则匹配:" 
									+ prev.getLeft().getRuleID() + ":" + getRuleID());
					}
					if (prev.getRight().isA(anc.getRight())){
						matchedAncestorCache.put(stm, anc);
					}
				}
			}else{
				matchedAncestorCache.put(stm, anc);
			}
		}
	}
	
	private static class ClassMatcher implements Serializable{

		private StringMatcher namespaceSM;
		
		private StringMatcher classNameSM;
		
		private boolean matchSubs;
		
		private ConditionEvaluator.PEOperand<LabelSet> classLabel;
		
		private ClassMatcher(Element element){
			Element namespaceNameElement = RuleReader.getChildElementByTagName(element, "NamespaceName");
			if(namespaceNameElement != null){
				MatchType nsMatchType = RuleReader.createMatchTypeFromElement(namespaceNameElement);
				namespaceSM = RuleUtils.convertMatchType(nsMatchType);
			}
			
			Element classNameElement = RuleReader.getChildElementByTagName(element, "ClassName");
			if(classNameElement != null){
				MatchType clMatchType = RuleReader.createMatchTypeFromElement(classNameElement);
				classNameSM = RuleUtils.convertMatchType(clMatchType);
			}
			
			// A missing or blank extends attribute leaves matchSubs false. Boolean.parseBoolean
			// also yields false for any value other than true, ignoring case.
			String extendsAttribute = RuleReader.getAttributeFromElement(element, "extends");
			if(StringUtils.isNotBlank(extendsAttribute)){
				boolean isExtendsAttribute = Boolean.parseBoolean(extendsAttribute);
				matchSubs = isExtendsAttribute;
			}
			
			Element classLabelElement = RuleReader.getChildElementByTagName(element, "ClassTag");
			if (classLabelElement != null) {
				String classLabelText = RuleReader.getTextContentFromElement(classLabelElement);
				if (StringUtils.isNotBlank(classLabelText)) {
					classLabel = new ConditionEvaluator.PELabelCheck(classLabelText);
				}
			}
		}
		
		public TypeMeta matchedAncestor(TypeMeta tm){
			Set<TypeMeta> tmsToSearch ;
			// With matchSubs set, all of tm.getAllSupers() is searched; otherwise only tm itself
			// is.
			if(matchSubs){
				tmsToSearch = tm.getAllSupers();
			} else{
				tmsToSearch = new TreeSet<TypeMeta>();
				tmsToSearch.add(tm);
			}
			TypeMeta highestMatch =  null;
			for (TypeMeta stm : tmsToSearch){
				// A null label or class-name matcher accepts any type. The namespace test is
				// always delegated to NamespaceMatcher, even when namespaceSM is null.
				if((classLabel ==null || RuleUtils.checkLabels(stm, classLabel))
						&& NamespaceMatcher.matches(namespaceSM, stm.getNamespace())
						&& (classNameSM == null || classNameSM.matches(stm.getSimpleName()))){
						// Keeps the most general match: a candidate replaces the current one when
						// the current isA the candidate. For C extends B extends A, with both B
						// and A matching, A is returned.
						if(highestMatch == null || highestMatch.isA(stm)){
							highestMatch = stm;
						}
				}
			}
			return highestMatch;
		}
	}

	
}
