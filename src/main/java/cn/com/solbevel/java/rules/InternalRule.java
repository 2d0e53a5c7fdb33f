/*
 * Defines the IDs of built-in rules as string constants. Each constant is added to a static set
 * while the class initializes, so `isInternalRuleID` can tell whether a given ID belongs to one of
 * them. An internal rule is built from an XML element by its superclass and has no function
 * identifier.
 */
package cn.com.solbevel.java.rules;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;

public class InternalRule extends AbstractVulnerabilityRule {

	/**
	 * Static fields initialize in the order they are written, so this set must stay declared above
	 * the constants. Otherwise `register` would run while the set is still null.
	 */
	private static final Set<String> REGISTRY = new HashSet<>();

	public static final String NULLPTR_J_STORE_DEREF = register("4E93273A-4C48-4854-9D14-138E05265FF8");
	public static final String NULLPTR_J_CHECK_DEREF = register("CA9E8298-4FEA-415E-AF45-79FA70A164BC");
	public static final String NULLPTR_J_DEREF_CHECK = register("F0C2C1B4-6FAB-4D0E-9775-3DD7E402CAA4");
	public static final String PASSWORD_IN_COMMENT_IN_JSP = register("27096D82-C31A-4B5A-929F-4243A6378A77");
	public static final String PASSWORD_IN_COMMENT_IN_CS = register("4ACB3BB5-AE0F-4E0A-9E1D-5A55767E59EB");
	public static final String CODE_COMPLEX = register("C938E520-4244-408A-86B5-241F1F96C5EA");
	public static final String PUBLIC_FIELD_ACCESS = register("A6E1DBA9-670D-4CB7-B9D7-984870F7082B");
	public static final String SUSPICIOUS_COMMENT_IN_JSP = register("1D304877-DACE-4A26-94FA-7E90900762A3");
	public static final String INPUT_PASSWD_TYPE_NOT_PASSWD_IN_JSP = register("3B56BE95-0FD3-4C24-9D8F-F3A37849F895");
	public static final String UNPROTECTED_TRANSPORT_CREDENTIALS_IN_JSP = register("025F40C4-A242-4E28-8183-917299C7686B");
	public static final String INFORMATION_EXPOSURE_IN_GET_REQUEST = register("D449CE4C-6553-4E0D-BF08-4D37B0FB5D25");
	public static final String HTML_COMMENT_IN_JSP = register("1C1A1D5D-93B8-46B9-B25B-CBE6F896DFDA");
	public static final String CROSS_SITE_REQUEST_FORGERY = register("F5553FB9-E24D-4997-B6DA-7CA0D82D0E3E");
	public static final String HIDDEN_FIELD = register("7912EFF9-1DB4-4620-BD00-4AE5DA3D5D25");
	public static final String TIME_AND_STATE_SESSION_FIXATION = register("F61877E4-5980-47B1-AE5D-EB86ABFA4E68");
	public static final String OGNL_Expression_Injection = register("D5A368A0-CFAF-4FBF-9D3D-500AF64D02BD");
	public static final String OGNL_Expression_Injection2 = register("FAAB4709-D7BC-4970-A63A-2A2272CF71C7");
	public static final String OGNL_Expression_Injection3 = register("06C75056-4A61-4A60-88F0-D26DFB28B68B");
	public static final String OGNL_Expression_Injection4 = register("2EF37271-F0EC-4285-9CAB-AAC8B3C719C3");

	/**
	 * Uses an exact, case-sensitive lookup in the set; any ID that was not registered returns
	 * false.
	 */
	public static boolean isInternalRuleID(String ruleID) {
		return REGISTRY.contains(ruleID);
	}

	/**
	 * Returns the ID unchanged, so a single constant declaration both defines the value and
	 * records it.
	 */
	private static String register(String id) {
		REGISTRY.add(id);
		return id;
	}

	/**
	 * Always returns null, so callers have to cope with an internal rule that identifies no
	 * function.
	 */
	public Identifier getFunctionIdentifier() {
		return null;
	}

	public InternalRule(Element element) {
		super(element);
	}

}
