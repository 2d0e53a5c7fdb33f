/*
 * Holds an XML-defined rule whose checks are carried out by a state Machine. It keeps named call
 * identifiers, boolean option flags and state descriptions. The constructor reads only the call
 * identifiers; the machine and primary state are filled in later through setters and stay null
 * until then. Flags start from class-wide defaults and are looked up by the short constants below.
 * State descriptions live in one static map shared by every instance.
 */
package cn.com.solbevel.java.rules;

import cn.com.solbevel.java.common.SkyCSharpProject;
import cn.com.solbevel.scan.analyzer.stateful.Machine;
import cn.com.solbevel.scan.meta.Language;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class StatefulRule extends AbstractVulnerabilityRule
                           implements CallIdentifierSource {
    public static final String EOS_ON_NRF = "a";
    public static final String EOF_ON_NRF = "b";
    public static final String REPORT_SELFLOOP = "c";
    public static final String REPORT_ON_ASSIGN_RHS = "d";

    public static final String LOCAL_ONLY = "e";
    /**
     * Filled by the static block below, which runs before any instance initializer copies it.
     */
    private static final Map<String, Boolean> FLAG_DEFAULTS;




    public void setMachine(Machine machine) {
		this.machine = machine;
	}


	static {
        FLAG_DEFAULTS = new HashMap<String, Boolean>();
        FLAG_DEFAULTS.put( EOS_ON_NRF,          Boolean.TRUE     );
        FLAG_DEFAULTS.put( EOF_ON_NRF,          Boolean.TRUE     );
        FLAG_DEFAULTS.put( REPORT_SELFLOOP,     Boolean.TRUE     );
        FLAG_DEFAULTS.put( REPORT_ON_ASSIGN_RHS,     Boolean.FALSE );
        FLAG_DEFAULTS.put( LOCAL_ONLY,          Boolean.FALSE     );
    }

    private Machine machine;
    private Map<String, CallIdentifier> funIDs;
    /**
     * Each rule copies the defaults, so edits made through getFlags change only this rule.
     */
    private Map<String, Boolean> flags = new HashMap<String, Boolean>( FLAG_DEFAULTS );
    private String primaryState;

    /**
     * Static, so setStateStringsMap replaces the map for all rules at once.
     */
    private static Map<String,StateDescriptions> stateStringsMap = new HashMap<String,StateDescriptions>();

    public Map<String, Boolean> getFlags() {
		return flags;
	}

	public void setPrimaryState(String primaryState) {
		this.primaryState = primaryState;
	}

	public StatefulRule(Element element) {
        super( element );
        // Entries are keyed by the element's name attribute. A later element with the same name
        // overwrites an earlier one, and MethodCallDefinition entries are read last.
        funIDs = new HashMap<String, CallIdentifier>();
        List<Element> methodIdentifierElements = RuleReader.getChildElementsByTagName(element, "MethodDefinition");
        for (Element methodIdentifierElement : methodIdentifierElements) {
            Identifier methodIdentifier = RuleReader.parserFunctionIdentifier(methodIdentifierElement);
            String id = methodIdentifierElement.getAttribute( "name" );
            // Plain method definitions carry no conditional.
            funIDs.put( id, new CallIdentifier(methodIdentifier, null) );
        }
        List<Element> methodCallIdentifierElements = RuleReader.getChildElementsByTagName(element, "MethodCallDefinition");
        for (Element methodCallIdentifierElement : methodCallIdentifierElements) {
            // A call definition pairs its nested MethodDefinition with the conditional parsed from
            // its Check child.
            Element methodIdentifierElement = RuleReader.getChildElementByTagName(methodCallIdentifierElement, "MethodDefinition");
            Identifier methodIdentifier = RuleReader.parserFunctionIdentifier(methodIdentifierElement);
            Element conditionalParentElement = RuleReader.getChildElementByTagName(methodCallIdentifierElement, "Check");
            Conditional conditional = Conditional.parser(conditionalParentElement, false);
            String id = methodCallIdentifierElement.getAttribute( "name" );
            funIDs.put( id, new CallIdentifier(methodIdentifier, conditional) );
        }
    }

    public String getPrimaryState() {
		return primaryState;
	}

	@Override
    public CallIdentifier getFunctionCallIdentifier(String name) {
        // Returns null for a name that no definition declared.
        return funIDs.get(name);
    }


    public boolean getFlag(String flagName) {
        Boolean value = flags.get(flagName);

        // throw an NPE for unspecified flags, so a rule that accesses a flag it does not supply fails.
        return value.booleanValue();
    }

    public boolean isLocalOnly() {


		// False unless the rule turns the flag on, because the defaults set it to false.
		return getFlag(LOCAL_ONLY);

	}

    public Machine getMachine() {
        return machine;
    }

    public Language getLanguage() {
        // Always the C# project language, whatever the rule element contains.
        return SkyCSharpProject.LANGUAGE;
    }

	public static Map<String,StateDescriptions> getStateStringsMap() {

		return stateStringsMap;
	}

	public static void setStateStringsMap(Map<String,StateDescriptions> stateStringsMap) {
		StatefulRule.stateStringsMap = stateStringsMap;
	}
	public StateDescriptions getStateStrings(String id) {
        return stateStringsMap.get(id);
    }
}
