/*
 * Builds a semantic function rule from one XML element. The superclass reads the shared rule data,
 * RuleReader sets the function identifier, and optional child elements supply a "Check"
 * conditional, five argument specifiers and a "Mode" kind that defaults to DEFAULT. After all
 * fields are read, checkRule chooses the argument constraints for that kind, and checkArg tests
 * each specifier against a bit mask, logging violations rather than throwing.
 */
package cn.com.solbevel.java.rules;

import cn.com.solbevel.scan.util.ArgumentSpecifier;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * <p>
 * This class contains {@link Rule} information specific to VulnerabilityRules.
 * <p/>
 */
public class SemanticRule extends AbstractVulnerabilityRule  implements FunctionRule {

	private static final Logger LOG = Logger.getLogger(SemanticRule.class);

	/** The identifier for the function that constitutes this rule. */
	protected Identifier functionIdentifier;
	/** Additional conditions that must be satisfied for this <code>Rule</code> to be considered matched. */
	protected Conditional conditional;

	/**
	 * Each specifier stays null when its element is missing; its getter then returns null, and
	 * checkArg treats null as absent.
	 */
	protected ArgumentSpecifier controlArg;			// Index of control argument
	protected ArgumentSpecifier destinationArg;	// Index of destination buffer argument
	protected ArgumentSpecifier executionPathArg; // Index of path argument
	protected ArgumentSpecifier formatArg;		// Format string argument
	protected ArgumentSpecifier sourceArg;		// Index of source buffer or format string

	/** Kind of semantic check read from the "Mode" element. */
	private TypeType typeType;

	public ArgumentSpecifier getControlArg() {
		return controlArg;
	}
	public ArgumentSpecifier getDestinationArg() {
		return destinationArg;
	}
	public ArgumentSpecifier getExecutionPathArg() {
		return executionPathArg;
	}
	public ArgumentSpecifier getFormatArg() {
		return formatArg;
	}
	public ArgumentSpecifier getSourceArg() {
		return sourceArg;
	}


	/**
	 * Create a {@link Rule} from an XML {@link Element} describing a "Semantic" rule.
	 * @param element an XML Element describing a "Semantic" rule construct.
	 */
	public SemanticRule(Element element) {
		super(element);
		// Read function identifier property.
		RuleReader.parserFunctionIdentifier(this, element);
		// Read conditional element, if present.
		Element conditionalParentElement = RuleReader.getChildElementByTagName(element, "Check");
		if ( conditionalParentElement != null ) {
			conditional = Conditional.parser(conditionalParentElement, false);
		}
		Element controlArgumentElement = RuleReader.getChildElementByTagName(element, "ControlArgument");
		if ( controlArgumentElement != null ) {
			String controlArgumentElementText = RuleReader.getTextContentFromElement(controlArgumentElement);
			controlArg = ArgumentSpecifier.getSpec(controlArgumentElementText);
		}
		Element destinationArgumentElement = RuleReader.getChildElementByTagName(element, "DestinationArgument");
		if ( destinationArgumentElement != null ) {
			String destinationArgumentElementText = RuleReader.getTextContentFromElement(destinationArgumentElement);
			destinationArg = ArgumentSpecifier.getSpec(destinationArgumentElementText);
		}

		Element executionPathArgumentElement = RuleReader.getChildElementByTagName(element, "ExecArgument");
		if ( executionPathArgumentElement !=  null) {
			String executionPathArgumentText = RuleReader.getTextContentFromElement(executionPathArgumentElement);
			executionPathArg = ArgumentSpecifier.getSpec(executionPathArgumentText);
		}

		Element formatArgumentElement = RuleReader.getChildElementByTagName(element, "FormatArgument");
		if ( formatArgumentElement !=  null ) {
			String formatArgumentText = RuleReader.getTextContentFromElement(formatArgumentElement);
			formatArg = ArgumentSpecifier.getSpec(formatArgumentText);
		}

		Element sourceArgumentElement = RuleReader.getChildElementByTagName(element, "SourceArgument");
		if ( sourceArgumentElement != null ) {
			String sourceArgumentElementText = RuleReader.getTextContentFromElement(sourceArgumentElement);
			sourceArg = ArgumentSpecifier.getSpec(sourceArgumentElementText);
		}

		Element typeElement = RuleReader.getChildElementByTagName(element, "Mode");
		if (typeElement != null) {
			String typeElementText = RuleReader.getTextContentFromElement(typeElement);
			typeType = TypeType.fromValue(typeElementText);
		} else {
			// A missing "Mode" yields DEFAULT, which checkRule treats like MEMORY: no argument
			// element may be present.
			typeType = TypeType.DEFAULT;
		}
		// Must run last, because it reads typeType and all five specifiers, which are only settled
		// after the parsing above.
		checkRule();
	}

	@Override
	public Identifier getMethodIdentifier() {
		return functionIdentifier;
	}

	@Override
	public Conditional getConditional() {
		return conditional;
	}

	public boolean isMemoryRule() {
		return typeType.equals(TypeType.MEMORY);
	}

	public boolean isBufferOverflowRule() {
		return typeType.equals(TypeType.BUFFEROVERFLOW);
	}

	public boolean isFormatStringScanRule() {
		return typeType.equals(TypeType.FORMATSTRINGSCAN);
	}

	public boolean isFormatStringPrintRule() {
		return typeType.equals(TypeType.FORMATSTRINGPRINT);
	}

	/**
	 * True for DEFAULT and also for BUFFEROVERFLOW, so a buffer-overflow rule answers true both
	 * here and in isBufferOverflowRule.
	 */
	public boolean isPlainRule() {
		if ( !typeType.equals(TypeType.DEFAULT) && !typeType.equals(TypeType.BUFFEROVERFLOW)) {
			return false;
		}
		return true;
	}

	public boolean isProcessControlRule() {
		return typeType.equals(TypeType.PROCESSCONTROL);
	}

	public boolean isUncheckedReturnValueRule() {
		return typeType.equals(TypeType.UNCHECKEDRETURNVALUE);
	}

	private void checkRule() {
		// Buffer-overflow rules also count as plain, so this branch excludes them and they fall
		// through to the next one. A kind that matches no branch is not checked at all.
		if ( isMemoryRule() || ( isPlainRule() && ! isBufferOverflowRule() ) || isUncheckedReturnValueRule() ) {
			checkArgs(1,1,1,1,1);
		}
		else if ( isBufferOverflowRule() ) {
			// Masks follow the checkArgs order: control, source, dest, fmt, expath. Example: dest
			// 6 = 2|4, so the destination must be present and single. Control 4 allows an absent
			// or single control argument, source 0 is unchecked, and format and exec (1) must be
			// absent.
			checkArgs(4,0,6,1,1);
		}
		else if ( isFormatStringScanRule() ) {
			// Scan: control and source must be single if present, the destination is unchecked,
			// the format is required and exec must be absent.
			checkArgs(4,4,0,2,1);
		}
		else if ( isFormatStringPrintRule() ) {
			checkArgs(4,0,4,2,1);
		}
		else if ( isProcessControlRule() ) {
			// Process control: the exec path argument is required in any form, and the other four
			// must be absent.
			checkArgs(1,1,1,1,2);
		}
	}

	/**
	 * The parameter order (control, source, dest, fmt, expath) differs from the field declaration
	 * order, so the masks in checkRule must follow this signature.
	 */
	private void checkArgs(int control, int source, int dest, int fmt, int expath) {
		checkArg(controlArg,control,"ControlArgument");
		checkArg(sourceArg,source,"SourceArgument");
		checkArg(destinationArg,dest,"DestinationArgument");
		checkArg(formatArg,fmt,"FormatArgument");
		checkArg(executionPathArg,expath,"ExecArgument");
	}

	// Assertion bits: 1 = must be absent, 2 = must be present, 4 = must be a single argument if present.
	private void checkArg(ArgumentSpecifier argSpec, int assertion, String field) {

		// The three bits are tested independently, so 6 runs both the presence and single checks
		// and 0 runs none. A failing check logs and falls through to the next test.
		if ( (assertion & 1) != 0 && argSpec != null ) {
			LOG.error("SemanticRule内部错误");
		}
		// isSingle is called only on a non-null specifier, so an absent argument passes the bit-4
		// check.
		if ( (assertion & 4) != 0 && argSpec != null && ! argSpec.isSingle() ) {
			LOG.error("SemanticRule内部错误");
		}
		if ( (assertion & 2) != 0 && argSpec == null ) {
			LOG.error("SemanticRule内部错误");
		}
	}

	@Override
	public void setMethodIdentifier(Identifier functionIdentifier) {
		this.functionIdentifier = functionIdentifier;
	}
}
