package cn.com.solbevel.java.rules;

import org.w3c.dom.Element;

/**
 * <p>
 * This class contains {@link Rule} information specific to SingletonMethodRules.
 * <p/>
 */
public class SingletonMethodRule extends AbstractRule implements FunctionRule {

	/** The identifier for the function that constitutes this rule. */
	protected Identifier functionIdentifier;
	/** Additional conditions that must be satisfied for this <code>Rule</code> to be considered matched. */
	protected Conditional conditional;


	/**
	 * Create a {@link Rule} from an XML {@link Element} describing a "SingletonMethod" rule.
	 * @param element an XML Element describing a "SingletonMethod" rule construct.
	 */
	public SingletonMethodRule(Element element) {
		// The common rule data is read first. The method identifier and the optional Check element
		// are then read from the same element.
		super(element);
		// Read function identifier property.
		RuleReader.parserFunctionIdentifier(this, element);
		// Read conditional element, if present.
		Element conditionalParentElement = RuleReader.getChildElementByTagName(element, SkyCSharpRuleNames.EL_CONDITION);
		// Without a Check child, conditional stays null.
		if ( conditionalParentElement != null ) {
			conditional = Conditional.parser(conditionalParentElement, false);
		}
	}

	@Override
	public Identifier getMethodIdentifier() {
		return functionIdentifier;
	}

	@Override
	public Conditional getConditional() {
		return conditional;
	}

	@Override
	public void setMethodIdentifier(Identifier functionIdentifier) {
		this.functionIdentifier = functionIdentifier;
	}
}
