/*
 * Static helpers for rule scripts. They check name strings, turn function identifier data into a
 * matcher registered on a RuleSet, and test inheritance through the backend name table. They also
 * read source files as text or JDOM documents through CacheManagerService caches, and attach or
 * read labels on symbols through the BackEnd label store. initCache and closeCache open and close
 * both caches that the read methods consult. errorXMLs is shared static state that keeps
 * readDocument from reparsing files that failed once. Label propagation walks field types
 * recursively and carries a visited list supplied by the caller.
 */
package cn.com.solbevel.java.rules.script.common;

import cn.com.solbevel.java.cache.CacheManagerService;
import cn.com.solbevel.java.common.SkyCSharpProject;
import cn.com.solbevel.java.config.xml.XmlFileParser;
import cn.com.solbevel.java.rules.FunctionRule;
import cn.com.solbevel.java.rules.Identifier;
import cn.com.solbevel.java.rules.IdentifierImpl;
import cn.com.solbevel.java.rules.IdentifierMux;
import cn.com.solbevel.java.rules.RuleReader;
import cn.com.solbevel.java.rules.RuleSet;
import cn.com.solbevel.java.rules.RuleUtils;
import cn.com.solbevel.java.rules.label.LabelSet;
import cn.com.solbevel.java.rules.label.PlacedLabel;
import cn.com.solbevel.java.rules.script.FunctionIdentifierData;
import cn.com.solbevel.java.rules.script.NameTableUtil;
import cn.com.solbevel.parse.ir.IRModifierSet;
import cn.com.solbevel.scan.backend.BackEnd;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.meta.Symbol;
import cn.com.solbevel.scan.metadata.BackEndNameTable;
import cn.com.solbevel.scan.metadata.FieldMeta;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.metadata.UnknownTypeMeta;
import cn.com.solbevel.scan.metadata.annotations.Annotation;
import cn.com.solbevel.util.SourceFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jdom2.Document;
import org.jdom2.input.DOMBuilder;

public class ScriptUtil {

	/**
	 * Dot-separated segments, each starting with a letter or underscore: "com.example_1" matches,
	 * while "com..x" and "1com" do not, because matches() requires the whole string to fit.
	 */
	private static Pattern packageNamePattern = Pattern.compile(
			"([_a-zA-Z]+[_a-zA-Z0-9]*)([.]{1}[_a-zA-Z]+[_a-zA-Z0-9]*)*");
	/**
	 * A single segment under the same rule as a package segment, so "get2" matches and "2get" does
	 * not.
	 */
	private static Pattern methodNamePattern = Pattern.compile("[_a-zA-Z]+[_a-zA-Z0-9]*");

	public static boolean isValidJavaPackageName(String inputString) {
		Matcher matcher = packageNamePattern.matcher(inputString);
		return matcher.matches();
	}
	
	
    /** 正则表达式：验证包名 **/   
	public static boolean isValidJavaPackageNameFty(String inputString){
		 // Returns false only when every character lies outside letters, digits, underscore and
		 // dot, so "a-b" and the empty string both return true.
		 if(inputString.matches("[^A-Za-z0-9_\\.]+")) {  
			 return  false;
		  } 
	  return true;
    } 

	public static boolean isValidJavaMethodName(String inputString) {
		Matcher matcher = methodNamePattern.matcher(inputString);
		return matcher.matches();
	}

	
	public static boolean isValidJavaIdentifier(String inputString) {
		  // Same rule as the package check but without the dot: "##" gives false, "a#" gives true.
		  if(inputString.matches("[^A-Za-z0-9_]+")) {  
			 return  false;
		  } 
		  return true;
	}

	/**
	 * Builds one Identifier per data entry, wraps them all in an IdentifierMux, and stores that
	 * mux on the rule and in the rule set's function-rule map keyed by the rule.
	 */
	public static void generateFunctionIdentifiers(RuleSet ruleSet, FunctionRule functionRule,
			Collection<FunctionIdentifierData> functionIdentifierDataList) {
		List<Identifier> identifierList = new ArrayList<Identifier>();
		for (FunctionIdentifierData functionIdentifierData : functionIdentifierDataList) {
			IdentifierImpl functionIdentifier = new IdentifierImpl();
			String namespaceName = functionIdentifierData.getNamespaceName();
			String className = functionIdentifierData.getClassName();
			String functionName = functionIdentifierData.getFunctionName();
			List<String> modifierNameList = functionIdentifierData.getModifierNameList();
			// Entries without a class name produce no identifier, so a list holding only such
			// entries registers an empty mux.
			if (StringUtils.isBlank(className)) {
				continue;
			}
			if (StringUtils.isBlank(namespaceName)) {
				// A blank namespace becomes the ".*" matcher, so the identifier matches the class
				// in any package.
				functionIdentifier.setPkg(RuleUtils.createStringMatcher(".*", true));
			} else {
				functionIdentifier.setPkg(RuleUtils.createStringMatcher(namespaceName, true));
			}
			functionIdentifier.setCls(RuleUtils.createStringMatcher(className, true));

			if (StringUtils.isBlank(functionName)) {
				functionIdentifier.setName(RuleUtils.createStringMatcher(".*", true));
			} else {
				functionIdentifier.setName(RuleUtils.createStringMatcher(functionName, true));
			}
			// Modifiers accumulate through add on the immutable EMPTY set, so every listed
			// modifier ends up in the set given to the identifier.
			IRModifierSet modvals = IRModifierSet.EMPTY;
			for (String modifierName : modifierNameList) {
				modvals = modvals.add(RuleReader.convertModifier(modifierName));
			}
			functionIdentifier.setModifiers(modvals);
			identifierList.add(functionIdentifier);
		}
		IdentifierMux identifierMux = new IdentifierMux(identifierList);
		functionRule.setMethodIdentifier(identifierMux);
		ruleSet.getFunctionRules().put(functionRule, identifierMux);
	}

	public static boolean isSubClass(String subName, String superName) {
		TypeMeta subType;
		String subClsName;
		int clsIndex;
		boolean isSubClass;

		// Splits at the last dot: "a.b.C" gives package "a.b" and class "C"; a name without a dot
		// cannot be looked up and yields false.
		clsIndex = subName.lastIndexOf(".");
		if (clsIndex == -1) {
			return false;
		}
		String subPkgName = subName.substring(0, clsIndex);
		subClsName = subName.substring(clsIndex + 1);
		subType = NameTableUtil.getClassByName(subPkgName, subClsName, SkyCSharpProject.LANGUAGE);
		// Types that resolve to the "[UnknownType]" placeholder are treated as not found.
		if (subType == null || "[UnknownType]".equals(subType.getUniqueName())) {
			return false;
		}
		isSubClass = isSubClassHelper(subType, superName);
		return isSubClass;
	}

	/**
	 * Depth-first search up the superclass graph, comparing each direct super's package-qualified
	 * unique name with targetName.
	 */
	public static boolean isSubClassHelper(final TypeMeta subclass, final String targetName) {
		Set<?> directSupers = subclass.getSuperClasses();
		if (directSupers.isEmpty()) {
			return false;
		}
		boolean found = false;
		for (Iterator<?> iterator = directSupers.iterator(); iterator.hasNext();) {
			TypeMeta sup = (TypeMeta) iterator.next();
			String packageName = NameTableUtil.getPackageName(sup);
			// When the package is blank, the unique name alone is compared, so targetName must
			// then carry no package prefix.
			String dsFullName = StringUtils.isNotBlank(packageName) ? packageName + "." + sup.getUniqueName()
					: sup.getUniqueName();
			if (dsFullName.equals(targetName)) {
				return true;
			}
			// The short-circuit skips further recursion once a match is found, but the loop still
			// runs over the remaining direct supers.
			found = found || isSubClassHelper(sup, targetName);
		}
		return found;
	}
	
	public static void initCache() {
		CacheManagerService.initXMLCache();
		CacheManagerService.initHtmlCache();
	}
	
	public static void closeCache() {
		CacheManagerService.closeXMLCache();
		CacheManagerService.closeHtmlCache();
	}
	
	/**
	 * Consults the HTML cache first; on a miss it reads the file with its own encoding and caches
	 * the text for later calls.
	 */
	public static String readString(SourceFile sourceFile) {
		String html = CacheManagerService.getHtml(sourceFile);
		if (html == null) {
			html = readString(sourceFile.getJavaFile(), sourceFile.getEncoding());
			if (html == null) {
				return null;
			}
			CacheManagerService.cacheHtml(sourceFile, html);
		}
		return html;
	}
	
	/**
	 * Insertion-ordered paths of files that failed to parse; readDocument returns null for these
	 * without retrying.
	 */
	private static Set<String> errorXMLs = new LinkedHashSet<String>();

	public static Set<String> getErrorXMLs() {
		return errorXMLs;
	}
	


	/**
	 * Returns the cached JDOM document if present; otherwise it parses with XmlFileParser and
	 * converts the W3C DOM through DOMBuilder.
	 */
	public static Document readDocument(SourceFile sourceFile) {
		if (errorXMLs.contains(sourceFile.getPath())) {
			return null;
		}
		Document document = CacheManagerService.getDocument(sourceFile);
		if (document != null) {
			return document;
		}

		// Any parse failure is swallowed and leaves document null, which records the path in
		// errorXMLs.
		try {
			XmlFileParser parser = new XmlFileParser(sourceFile, true);
			org.w3c.dom.Document w3cDocument = parser.getXmlDocument().getDocument();
			if (w3cDocument != null) {
				DOMBuilder builder = new DOMBuilder();
				document = builder.build(w3cDocument);
			}
		} catch (Exception e) {
		}
		if (document != null) {
			CacheManagerService.cacheDocument(sourceFile, document);
		} else {
			errorXMLs.add(sourceFile.getPath());
		}
		return document;
	}

	/**
	 * Joins lines with "\r\n" whatever the file's own line endings are. On an IOException it
	 * returns whatever was read so far, possibly an empty string, so it never returns null.
	 */
	private static String readString(File file, String charsetName) {
		StringBuffer content = new StringBuffer();
		try {
			try (FileInputStream fileInputStream = new FileInputStream(file);
					InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, charsetName);
					BufferedReader br = new BufferedReader(inputStreamReader);) {
				String line = null;
				while ((line = br.readLine()) != null) {
					if (content.length() == 0) {
						content.append(line);
					} else {
						content.append("\r\n" + line);
					}
				}
			}
		} catch (IOException e) {
		} 
		return content.toString();
	}
	
	
	/**
	 * Joins namespace and class with a dot, or returns the class name alone when the namespace is
	 * blank.
	 */
	public static String getClss(String namespaceName,String className) {
		 return StringUtils.isBlank(namespaceName)?className:namespaceName + "." + className;
		
	}
	
	/**
	 * Labels each field of the resolved type whose simple name equals fieldName; an unresolved
	 * type is silently ignored.
	 */
	public static void addLabelToField(String namespaceName,String className,String fieldName,String labelToUse) {
		String fqcn = getClss(namespaceName,className);
		TypeMeta typeMeta = getClassByFullName(fqcn, SkyCSharpProject.LANGUAGE);
		if (typeMeta == null) {
			return;
		}
		Collection<FieldMeta> fields = typeMeta.getFields();
		for (FieldMeta field : fields) {
			String fieldnameInMaker = field.getSimpleName();
			if (fieldName.equals(fieldnameInMaker)) {
				setLabel(field, labelToUse);
			}
		}
	
	}
	
	/**
	 * Labels every field returned by getFields on the resolved type.
	 */
	public static void addLabelToFields(String namespaceName,String className,String labelToUse){
		String fqcn = getClss(namespaceName,className);
		TypeMeta typeMeta = getClassByFullName(fqcn, SkyCSharpProject.LANGUAGE);
		if (typeMeta == null) {
			return;
		}
		Collection<FieldMeta> fields = typeMeta.getFields();
		for (FieldMeta field : fields) {
			setLabel(field, labelToUse);
		}
	}


	/**
	 * Labels are added through addLabelDeferred on the backend label store; null symbols are
	 * ignored.
	 */
	public static void setLabel(Symbol symbol, String label) {
		if (symbol != null) {
			BackEnd.getInstance().getLabels().addLabelDeferred(symbol, label);
		}
	}

	private static TypeMeta getClassByFullName(String fqcn, Language language) {
		BackEndNameTable nametable = BackEnd.getInstance().getNameTable();
		return nametable.getType(fqcn, language);

	}
	

	
	/**
	 * Returns the first annotation on the function whose type has this canonical name, or null.
	 * Annotations whose type has no class symbol are skipped.
	 */
	public static Annotation getAnnotation(FunMeta funMeta,String typeName) {
		
		Set<Annotation> annotations = funMeta.getAnnotations();
		for(Annotation annotation : annotations) {
			TypeMeta cl = annotation.getAnnotationType().getClassSymbol();
			if(cl != null) {
				String className = cl.getCanonicalName();
				if(typeName.equals(className)) {
					return annotation;
				}
			}
			
		}
		return null;
		
	}
	
	/**
	 * "a.b.C" gives ("a.b", "C"); the result is null when there is no dot.
	 */
	public static Pair<String,String> splitFullyQualifiedClsName(String fullyQualifiedClsName){
		int dotIndex  = fullyQualifiedClsName.lastIndexOf(".");
		if(dotIndex != -1) {
			return Pair.of(fullyQualifiedClsName.substring(0, dotIndex), fullyQualifiedClsName.substring(dotIndex + 1));
		}
		return null;
	}
	
	/**
	 * True when the class's namespace does not start with an android, sun, java or javax segment.
	 */
	public static boolean isSafeForJavaGlobal(TypeMeta cls) {
		String regex = "^(android|sun|java(x)?)\\..*";
		  Boolean matches = namespaceMatchesRegularExpression(cls, regex, Language.JAVA);
		  if(!matches && matches != null) {
			  return true;
		  }
		  return false;
	}

	public static Boolean namespaceMatchesRegularExpression(TypeMeta cls, String regex, Language lang) {
		return ScriptUtil.classMatchesRegularExpression(cls, regex, lang, new ScriptUtil.ClassManipulator() {
			public String classManipulator(TypeMeta klass) {
				String namespaceName = klass.getNamespace().getNamespaceName();
				//Add a trailing dot so that we don't accidentally match 'my.app.App' with the regex 'my.app.Ap.*'
				return namespaceName + '.';
			}
		});
	}
	
	interface ClassManipulator {
		public abstract String classManipulator(TypeMeta s);
	}
	

	/**
	 * Unknown types are tested by their simple name, because the manipulator is only applied to
	 * resolved types; String.matches needs the regex to cover the whole string.
	 */
	public static Boolean classMatchesRegularExpression(TypeMeta cls, String regex, Language lang,
			ScriptUtil.ClassManipulator cm_instance){
		String nsName = "";
		if(cls instanceof UnknownTypeMeta)
			nsName = cls.getSimpleName();
		else
			nsName = cm_instance.classManipulator(cls);
		
		if(nsName.matches(regex)){
			return true;
		}
		return false;
	}

	
	/**
	 * Null sets and null entries are skipped; each remaining field seeds a propagation that shares
	 * the one visited list.
	 */
	public static void iterateOverFields(Set<FieldMeta> fieldsToUses, String labelToUse,List<FieldMeta> visited){
		if(fieldsToUses == null){ return; }
		for (FieldMeta fieldsToUse : fieldsToUses) {
			if(fieldsToUse == null){ continue; }
			propLabels(fieldsToUse,labelToUse,visited);
		}
	}
	
	/**
	 * Labels the field, then walks the local fields of its type.
	 */
	public static void  propLabels(FieldMeta fieldToUse, String labelToUse,List<FieldMeta> visited){
		visitField(fieldToUse,labelToUse,visited);

		Type type = fieldToUse.getType();
		if(type == null){ return; }		
		TypeMeta typeMeta = type.getTypeMeta();
		if(typeMeta == null){ return; }
		Collection<FieldMeta> localFields = typeMeta.getLocalFields();
		if(localFields == null){ return; }
		
		for (FieldMeta fieldMeta : localFields) { // iterate over sub-fields (if any)
			// Fields already in visited are skipped, so the walk does not recurse again into
			// fields it has already labelled.
			if(isVisited(fieldMeta,visited)){  }
			else{
				if(type == null) continue;
					
				TypeMeta fieldTypeMeta = type.getTypeMeta();
				if(fieldTypeMeta == null) continue;
				
				Collection<FieldMeta> fieldTypeLocalFields = fieldTypeMeta.getLocalFields();
				if(fieldTypeLocalFields != null && fieldTypeLocalFields.size() > 0){					
					propLabels(fieldMeta,labelToUse,visited);
				}else{
					visitField(fieldMeta,labelToUse,visited);
				}
			}
		}
		
	}

	/**
	 * Recording the field before labelling it marks it as handled for later isVisited checks.
	 */
	public static void visitField(FieldMeta field, String labelToUse,List<FieldMeta> visited){
		visited.add(field);
		setLabel(field,labelToUse);
	}
	
	/**
	 * Uses List.contains, so the check is linear in the number of fields visited.
	 */
	public static boolean isVisited(FieldMeta field,List<FieldMeta> visited){
		return visited.contains(field);
	}
	
	/**
	 * Collects the suffix of each label whose name starts with prefix: prefix "src:" and label
	 * "src:web" give "web". A label equal to the prefix yields an empty suffix and is skipped.
	 */
	public static List<String> extractLabelValues(Symbol symbol,String prefix){
		List<String> values = new ArrayList<String>();
		if(symbol == null || StringUtils.isBlank(prefix)) return values;
		LabelSet labels =  BackEnd.getInstance().getLabels().getLabels(symbol);
		if(labels == null) return values;
		for(PlacedLabel label : labels ){
			String labelName = label.getLabelName();
			if(labelName.indexOf(prefix) == 0){
				String value = labelName.substring(prefix.length());
				if(value == null || value.isEmpty()) continue;
				values.add(value);
			}
		}
		return values;
	}
	
}
