/*
 * Holds the fixed names the rule readers look for: EL_ constants name child elements, AT_
 * constants name attributes and TYPE_ constants are plain labels. SingletonMethodRule finds its
 * conditional through EL_CONDITION, while SemanticRule and Sink spell the same names as literals
 * ("Check", "Mode", "Tips", "Ins", "master"), so changing a value here makes the two disagree.
 * Several constants share one value, such as EL_CONDITION and EL_CHECK, or EL_CONFIG_FILE and
 * EL_FILE, so a lookup by tag cannot tell them apart. The one piece of built state is a map from
 * engine mode to the element name that holds a category id, filled once in a static block.
 */
package cn.com.solbevel.java.rules;

import cn.com.solbevel.java.common.EngineMode;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Treat as immutable
 */
public class SkyCSharpRuleNames {

		/**
		 * Constant names do not always echo their values, so search rule files by the value, such
		 * as "DisableTag", rather than by the identifier.
		 */
		public static final String EL_DISABLE_LABEL = "DisableTag";
		public static final String AT_DISABLE_ALL = "disableAll";
		/**
		 * EL_ID and AT_ID differ only by case, which XML keeps distinct, so an "ID" element and an
		 * "id" attribute are separate names.
		 */
		public static final String EL_ID = "ID";
		public static final String AT_ID = "id";

		public static final String AT_LANGUAGE_MATCH = "match";

		public static final String EL_LABEL = "Tag";
		public static final String AT_LABEL = "tag";
		public static final String EL_RULES = "Rules";
		/**
		 * Names spelled FLAG map to "Sign" text: EL_FLAG_DECLARATIONS is "SignDefinitions",
		 * EL_FLAG is "Sign" and EL_USER_FLAG is "UserSign", and further down EL_FLAG_SET is
		 * "SignCheck", AT_FLAG is "sign" and EL_FLAGS is "Signs".
		 */
		public static final String EL_FLAG_DECLARATIONS = "SignDefinitions";
		public static final String EL_MAP = "Map";
		public static final String EL_ENTRY = "Entry";
		public static final String EL_KEYS = "Keys";
		public static final String EL_KEY = "Key";
		public static final String EL_VALUES = "Values";
		public static final String EL_LIST = "List";
		public static final String EL_FLAG = "Sign";
		public static final String EL_USER_FLAG = "UserSign";

		public static final String AT_NAME = "name";
		public static final String AT_VERSION = "version";
		public static final String AT_SRC = "src";
		public static final String EL_SOURCE_RULE = "Source";
		public static final String EL_NOTES = "Notes";
		public static final String EL_METAS = "Metas";
		public static final String EL_META = "Meta";
		public static final String EL_SCRIPT = "Script";
		/**
		 * Pairs with EL_IN_ARGS ("Ins"), the element Sink reads as the substitution argument of a
		 * sink.
		 */
		public static final String EL_OUT_ARGS = "Outs";
		/**
		 * Looked up through this constant by SingletonMethodRule, and as a literal by SemanticRule
		 * and Sink; EL_CHECK further down holds the same "Check" value.
		 */
		public static final String EL_CONDITION = "Check";
		public static final String EL_AND = "And";
		public static final String EL_OR = "Or";
		public static final String EL_NOT = "Not";
		public static final String EL_IS_TYPE = "TypeCheck";
		public static final String AT_ARGUMENT = "argument";

	/**
	 * The value is "NamespaceName" whatever the constant is called, so rule files must use that
	 * element name.
	 */
	public static final String EL_PACKAGE_NAME = "NamespaceName";
	public static final String EL_CLASS_NAME = "ClassName";
	public static final String EL_IS_CONT = "ConstantCheck";
	public static final String AT_VALUE = "value";
	public static final String EL_CONT_GT = "ValueGt";
	public static final String EL_CONT_LT = "ValueLt";
	public static final String EL_CONT_MATCHES = "ValueCheck";
	public static final String AT_TYPE = "type";
	public static final String AT_PATTERN = "pattern";
		public static final String EL_FLAG_SET = "SignCheck";

	public static final String AT_FLAG = "sign";
	public static final String EL_METHOD_CALL_IDENTIFIER = "MethodCallDefinition";
	public static final String EL_METHOD_IDENTIFIER = "MethodDefinition";
	public static final String EL_METHOD_NAME = "MethodName";
	public static final String EL_CLASS_LABEL = "ClassTag";
	public static final String EL_METHOD_LABEL = "MethodTag";
	public static final String EL_MODIFIERS = "Modifiers";
	public static final String EL_MODIFIER = "Modifier";
	public static final String EL_PARAMETERS = "Parameters";
	public static final String AT_VAR_ARG = "varArg";
	public static final String EL_PARAM_TYPE = "ParamType";
	public static final String EL_WILD_CARD = "WildCard";
	/**
	 * Rule files must write these attributes as "otherMin" and "otherMax".
	 */
	public static final String AT_MIN = "otherMin";
	public static final String AT_MAX = "otherMax";
	public static final String EL_RETURN_TYPE = "ReturnType";
	public static final String EL_APPLY_TO = "ApplyTo";
	public static final String AT_IMPLEMENTS = "implements";
	public static final String AT_OVERRIDES = "overrides";
	public static final String AT_EXTENDS = "extends";
	public static final String EL_EXCEPT = "Exclude";
	public static final String AT_CASE_INSENSITIVE = "caseInsensitive";
	public static final String AT_MULTILINE = "multiline";

		/**
		 * The attribute text is "find".
		 */
		public static final String AT_IN_STRING_MATCH = "find";
		public static final String EL_FLAGS = "Signs";
		public static final String EL_PLUS = "Plus";
		public static final String EL_MINUS = "Minus";

		public static final String EL_CONTROLFLOW_RULE = "Controlflow";

		public static final String EL_CONTROLFLOW_METHOD_RULE = "ControlflowMethod";

		public static final String EL_PASSTHROUGH_RULE = "Passthrough";

		/**
		 * Sink reads this "Ins" child with a literal string and passes its text to
		 * ArgumentSpecifier.getSpec.
		 */
		public static final String EL_IN_ARGS = "Ins";

		public static final String EL_METHODSIGNATURE = "MethodSignature";

		public static final String EL_CLEANSE_RULE = "Cleanse";
		public static final String EL_ENTRY_POINT_RULE = "EntryPoint";
		public static final String EL_LIST_RULE = "ListMethods";
		public static final String EL_LIST_ARG = "ListArg";
		public static final String EL_INDEX_ARG = "IndexArg";
		public static final String EL_ADD_METHOD = "AddMethod";
		public static final String EL_REMOVE_METHOD = "RemoveMethod";
		public static final String EL_INIT_METHOD = "InitMethod";
		public static final String EL_READ_METHOD = "ReadMethod";
		public static final String EL_MAP_RULE = "MapMethods";
		public static final String EL_PUT_METHOD = "PutMethod";
		public static final String EL_MAP_ARG = "MapArg";
		public static final String EL_KEY_ARG = "KeyArg";
		public static final String EL_VALUE_ARG = "ValueArg";
		public static final String EL_GET_METHOD = "GetMethod";
		public static final String EL_VALUES_METHOD = "ValuesMethod";
		public static final String EL_VALUES_ARG = "ValuesArg";
		public static final String EL_KEYS_METHOD = "KeysMethod";
		public static final String EL_KEYS_ARG = "KeysArg";

		public static final String EL_SINK_RULE = "Sink";
		public static final String EL_DEFAULT_GRADE = "DefaultGrade";
		public static final String EL_EFFECT = "Effect";
		public static final String EL_VERACITY = "Veracity";
		public static final String EL_POSSIBILITY = "Possibility";
		public static final String EL_CATEGORY_ID = "CategoryId";

		 /**
		  * These two are private, so they are reachable only as values of the category map, while
		  * EL_CATEGORY_ID is also public on its own.
		  */
		 private static final String EL_CATEGORY_STD_ID = "CategoryStdId";
		 private static final String EL_CERT_CATEGORY_ID = "CategoryCertId";
			public static final String EL_NULL_PTR_SOURCE_RULE = "NullPtrSource";
			public static final String EL_NULL_PTR_STORE_RULE = "NullPtrStore";
			public static final String EL_NULL_PTR_PASSTHROUGH_RULE = "NullPtrPassthrough";
			public static final String EL_NULL_PTR_FETCH_RULE = "NullPtrFetch";
			public static final String EL_NULL_PTR_CMP_RULE = "NullPtrCmp";
			public static final String EL_NULL_PTR_SINK_RULE = "NullPtrSink";
			public static final String EL_STRING_MATCH = "StringMatch";
			public static final String EL_STRING_REGEX = "StringRegex";
			/**
			 * LinkedHashMap keeps insertion order, so iteration yields BUG, CERT, STD in that
			 * order; the static block below fills it once when the class is initialized.
			 */
			private static final Map<EngineMode, String> CHECK_MODE_AND_CATEGORY_ELEMENT_NAME =
					new LinkedHashMap<EngineMode, String>();
			static {
				CHECK_MODE_AND_CATEGORY_ELEMENT_NAME.put(EngineMode.BUG, EL_CATEGORY_ID);
				CHECK_MODE_AND_CATEGORY_ELEMENT_NAME.put(EngineMode.CERT, EL_CERT_CATEGORY_ID);
				CHECK_MODE_AND_CATEGORY_ELEMENT_NAME.put(EngineMode.STD, EL_CATEGORY_STD_ID);
			}
			/**
			 * Returns the live map rather than a copy, so a put or remove by one caller changes
			 * what every later caller sees; the class comment asks callers to treat it as
			 * immutable.
			 */
			public static Map<EngineMode, String> getCheckmodeandcategoryelementname() {
				return CHECK_MODE_AND_CATEGORY_ELEMENT_NAME;
			}

		public static final String EL_VULN_KINGDOM = "VulnKingdom";
	public static final String EL_VULN_CATEGORY = "VulnCategory";
	public static final String EL_VULN_SUBCATEGORY = "VulnSubcategory";
	public static final String AT_REF = "ref";

 	public static final String EL_RECOMMENDATIONS = "Recommendations";

		public static final String EL_EXPLANATION = "Explanation";
		public static final String AT_APPEND = "append";

		public static final String EL_SINK_POINT = "SinkPoint";
		/**
		 * Sink reads this "master" attribute with getAttribute and parses it as a boolean when it
		 * is not blank.
		 */
		public static final String AT_PRIMARY = "master";
		public static final String EL_SOURCE_POINT = "SourcePoint";
	/**
	 * Sink reads this "Tips" child as its report string; a sink without one is not reportable.
	 */
	public static final String EL_REPORT_AS = "Tips";

		public static final String EL_CLASS_RULE = "ClassRule";
		public static final String EL_MATCH = "Match";
		public static final String EL_FIELD_RULE = "FieldRule";
		public static final String EL_FIELD_NAME = "FieldName";
		public static final String EL_FIELD_LABEL = "FieldTag";

		public static final String EL_RESULT_FILTER_RULE = "ResultFilter";
		/**
		 * Same value as EL_CONDITION, so both constants match one "Check" element.
		 */
		public static final String EL_CHECK = "Check";
		public static final String EL_ANALYZER_NAME = "AnalyzerName";
		public static final String EL_DOMINANT = "Dominant";
		public static final String EL_SUBORDINATE = "Subordinate";
		public static final String EL_SAME_VALUE = "SameValue";

		public static final String EL_SINGLETON_METHOD_RULE = "SingletonMethod";

		public static final String EL_ALIAS_METHOD_RULE = "AliasMethod";
		public static final String EL_ALIAS_RETURN_METHOD_RULE = "AliasReturnMethod";
		public static final String EL_SEMANTIC_RULE = "Semantic";
		public static final String EL_STRUCTURAL_RULE = "Structural";
		/**
		 * The internal-rule element is written "Refer" in rule files.
		 */
		public static final String EL_INTERNAL_RULE = "Refer";
		public static final String EL_DEPRECATION_RULE = "Deprecation";
		public static final String EL_CHARACTERIZATION_RULE = "Characterization";
	/**
	 * SemanticRule reads a child with this "Mode" value to choose its kind; without it, the kind
	 * is DEFAULT.
	 */
	public static final String EL_TYPE = "Mode";

	/**
	 * These five values are the literals SemanticRule reads for its control, destination, exec
	 * path, format and source specifiers; the exec path element is "ExecArgument".
	 */
	public static final String EL_CONTROL_ARGUMENT = "ControlArgument";
	public static final String EL_DESTINATION_ARGUMENT = "DestinationArgument";
	public static final String EL_EXECUTION_PATH_ARGUMENT = "ExecArgument";
	public static final String EL_FORMAT_ARGUMENT = "FormatArgument";
	public static final String EL_SOURCE_ARGUMENT = "SourceArgument";

		public static final String EL_PATTERN = "Pattern";
	public static final String EL_VALUE = "Value";
		public static final String EL_CONFIG_RULE = "Config";
		/**
		 * Same "File" value as EL_FILE below, so the two names refer to one tag.
		 */
		public static final String EL_CONFIG_FILE = "File";
		public static final String EL_XPATH_MATCH = "XML";

		public static final String EL_COMMENT = "Comment";
		/**
		 * The XPath expression attribute is named "xpath".
		 */
		public static final String AT_EXPRESSION = "xpath";
		public static final String AT_REPORT_AT = "reportAt";
		public static final String EL_PROPERTY_MATCH = "Property";
		public static final String EL_NAME_MATCH = "PropertyName";
		public static final String EL_VALUE_MATCH = "PropertyValue";
		public static final String EL_BUG_INFOS = "BugInfos";
		public static final String EL_BUG_INFO = "BugInfo";
		public static final String EL_BUG_INFO_TYPE = "Type";
		public static final String EL_CATEGORIES = "Categories";
		public static final String EL_CATEGORY = "Category";
	/**
	 * The value is spelled "BugServerity", exactly like the constant; rule files must match that
	 * spelling.
	 */
	public static final String EL_BUG_SERVERITY = "BugServerity";
		public static final String EL_DESCRIPTION = "Description";
		public static final String EL_ADVICE = "Advice";

		/**
		 * TYPE_ values contain spaces or slashes, which XML element and attribute names cannot, so
		 * they can appear only as text or attribute values, never as tag names.
		 */
		public static final String TYPE_CWE = "CWE";

	public static final String TYPE_CERT = "CERT";
		public static final String TYPE_OWASP = "OWASP TOP 10";
	public static final String TYPE_OWASP_MOBILE = "OWASP MOBILE TOP 10";

	public static final String TYPE_SANS = "CWE/SANS TOP 25";
		public static final String TYPE_ISO = "ISO/IEC TR 24772";

	public static final String TYPE_MISRA = "MISRA";
	public static final String TYPE_GBT = "GB/T 34946-2017 CSHARP";
	public static final String TYPE_SJT = "SJ/T 11683-2017";

	public static final String TYPE_PCIDSS = "PCI DSS";
	public static final String TYPE_CLASS_CHIN = "ClassChin";
	public static final String TYPE_SUB_CLASS_CHIN = "SubClassChin";
	public static final String TYPE_DETAIL_CLASS_CHIN = "DetailClassChin";
		public static final String EL_REFERENCES = "References";
		public static final String EL_REFERENCE = "Reference";
	/**
	 * Distinct from AT_LANGUAGE_MATCH, whose attribute text is "match".
	 */
	public static final String AT_LANGUAGE = "language";

	public static final String EL_ENTRYPOINT_STRUCTURAL = "EntrypointStructural";

		public static final String EL_TRANSFER_STRUCTURAL = "TransferStructural";
		public static final String EL_TRANSFER_FUNCTION_STRUCTURAL = "TransferFunctionStructural";
		public static final String EL_CLEANSE_STRUCTURAL = "CleanseStructural";
		public static final String EL_CLEANSE_FUNCTION_STRUCTURAL = "CleanseFunctionStructural";
		public static final String EL_SOURCE_STRUCTURAL = "SourceStructural";
		public static final String EL_SOURCE_FUNCTION_STRUCTURAL = "SourceFunctionStructural";
		public static final String EL_WRITE_STRUCTURAL = "WriteStructural";
		public static final String EL_SINK_STRUCTURAL = "SinkStructural";
		public static final String EL_SINK_FUNCTION_STRUCTURAL = "SinkFunctionStructural";
		public static final String EL_OBSOLETE = "Obsolete";
		public static final String EL_LAMBDA_CALL = "LambdaCall";
		public static final String EL_LAMBDA_CALL_STRUCTURAL = "LambdaCallStructural";
		public static final String EL_XPATHVERSION = "XpathVersion";
		public static final String EL_NOTPRESENT = "NotPresent";
		public static final String EL_CHANGEFILESDATA = "ChangeFilesData";
		public static final String EL_CREATEFILES = "CreateFiles";

		public static final String EL_UPDATEFILES = "UpdateFiles";

		public static final String EL_FILE = "File";

		public static final String EL_RULESETS = "RuleSets";
		public static final String EL_RULESET = "RuleSet";
		/**
		 * EL_NAME "Name" differs only by case from AT_NAME "name", so one is an element name and
		 * the other an attribute name.
		 */
		public static final String EL_NAME = "Name";
		public static final String EL_MAPS = "Maps";
		public static final String EL_RULESET_NAME = "RuleSetName";

}
