/*
 * Builds a lambda-call rule from an XML element. It reads the optional `Ins`, `ParamType`, `Sink`
 * and `MethodSignature` children, and lets `RuleReader` parse the function identifier with this
 * rule passed in. Any child that is absent leaves its field null. The inner `ParamType` checks an
 * argument's fully qualified type name, either against a pattern or by exact string equality,
 * depending on the element's `type` attribute.
 */
package cn.com.solbevel.java.rules;

import cn.com.solbevel.java.rules.bean.MatchType;
import cn.com.solbevel.java.rules.bean.RulePattern;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.util.ArgumentSpecifier;

import org.w3c.dom.Element;

public class LambdaCallRule extends AbstractLambdaCallRule implements
		FunctionRule {
	private Identifier functionIdentifier;
	private ArgumentSpecifier inArg;
	private ArgumentSpecifier sinkArg;
	private ParamType paramType;
	private String methodSignature;

	public LambdaCallRule(Element element) {
		super(element);

		// 对应 Ins 标签
		Element inArgs = RuleReader.getChildElementByTagName(element, "Ins");
		if (inArgs != null) {
			String inArgsElementText = RuleReader.getTextContentFromElement(inArgs);
			inArg = ArgumentSpecifier.getSpec(inArgsElementText);
		}
		// The rule object itself is passed, not a child element, so the function identifier is
		// read from the whole rule element.
		RuleReader.parserFunctionIdentifier(LambdaCallRule.this, element);

		Element paramType = RuleReader.getChildElementByTagName(element, "ParamType");
		if (paramType != null) {
			String paramTypeText = RuleReader.getTextContentFromElement(paramType);
			String type = paramType.getAttribute("type");
			// Only the attribute value "pattern" builds a matcher from a `RulePattern`. An absent
			// attribute comes back from DOM as an empty string, so it falls through to exact-text
			// matching, just like any other value.
			if ("pattern".equals(type)) {
				MatchType matchType = new MatchType();
				RulePattern rulePattern = RuleReader.createRulePatternFromElement(paramType);
				matchType.setRulePattern(rulePattern);
				StringMatcher convertMatchType = RuleUtils.convertMatchType(matchType);
				this.paramType = new ParamType(convertMatchType);
			} else {
				this.paramType = new ParamType(paramTypeText);
			}
		}

		Element sink = RuleReader.getChildElementByTagName(element, "Sink");
		if (sink != null) {
			String sinkElementText = RuleReader.getTextContentFromElement(sink);
			sinkArg = ArgumentSpecifier.getSpec(sinkElementText);
		}

		Element methodSignatureElement = RuleReader.getChildElementByTagName(element, "MethodSignature");
		if (methodSignatureElement != null) {
			methodSignature = RuleReader.getTextContentFromElement(methodSignatureElement);
		}
	}

	@Override
	public Identifier getMethodIdentifier() {
		return functionIdentifier;
	}

	@Override
	public void setMethodIdentifier(Identifier functionIdentifier) {
		this.functionIdentifier = functionIdentifier;
	}

	public ArgumentSpecifier getInArg() {
		return inArg;
	}

	public void setInArg(ArgumentSpecifier inArg) {
		this.inArg = inArg;
	}

	public ParamType getParamType() {
		return paramType;
	}

	public void setParamType(ParamType paramType) {
		this.paramType = paramType;
	}

	public ArgumentSpecifier getSinkArg() {
		return sinkArg;
	}

	public void setSinkArg(ArgumentSpecifier sinkArg) {
		this.sinkArg = sinkArg;
	}

	// ParamType 标签的内容，用于按全限定名匹配参数类型。
	public class ParamType {
		/**
		 * Each constructor sets only one of these two fields, and the other stays null.
		 */
		private StringMatcher typeStringMatcher;
		private String typeString;
		public ParamType(StringMatcher typeString) {
			typeStringMatcher = typeString;
		}
		public ParamType(String typeString) {
			this.typeString = typeString;
		}
		public StringMatcher getTypeStringMatcher() {
			return typeStringMatcher;
		}

		public String getTypeString() {
			return typeString;
		}

		@Override
		public String toString() {
			return new StringBuilder("ParamType [typeStringMatcher=").append(typeStringMatcher).append(", typeString=")
					.append(typeString).append("]").toString();
		}
		
		/**
		 * The matcher takes precedence over the plain string. For example, with `typeString`
		 * "java.lang.String", only an argument whose full name is exactly that text matches. If
		 * neither field is set, the result is false.
		 */
		public boolean paramMatch(Type argType) {
			final String fullyQualifiedName = argType.getFullyQualifiedName();
			if(typeStringMatcher != null) {
				return typeStringMatcher.matches(fullyQualifiedName);
			}else if (typeString != null) {
				return typeString.equals(fullyQualifiedName);
			}
			return false;
		}
	}

	public String getMethodSignature() {
		return methodSignature;
	}

	public void setMethodSignature(String methodSignature) {
		this.methodSignature = methodSignature;
	}

}
