/*
 * Registers the control-flow analysis' state messages and an "@Escape" action prototype in shared
 * static registries, then returns a fresh set of rule builders indexed by rule id. load first
 * builds a list of StateDescriptions, each holding a state id, an optional main message, and
 * optional extra messages keyed by a variable name for when that variable is added to or removed
 * from the state. It copies the list into the static map exposed by StatefulRule, and puts a
 * prototype under "@Escape" in the RuleSet returned by Rules.getRuleSet(). Only after these side
 * effects does it build the analyzers, so a caller that uses just the returned map has still
 * changed both registries.
 */
package cn.com.solbevel.java.stateful;

import cn.com.solbevel.java.rules.ControlflowActionPrototype;
import cn.com.solbevel.java.rules.RuleSet;
import cn.com.solbevel.java.rules.Rules;
import cn.com.solbevel.java.rules.StateDescriptions;
import cn.com.solbevel.java.rules.StateDescriptions.ExtraString;
import cn.com.solbevel.java.rules.StatefulRule;
import cn.com.solbevel.java.stateful.impl.CookieNotSentOverSSLAnalyzer;
import cn.com.solbevel.java.stateful.impl.FormWithoutAntiForgeryTokenAnalyzer;
import cn.com.solbevel.java.stateful.impl.HTTPOnlyNotSetAnalyzer;
import cn.com.solbevel.java.stateful.impl.HeapInspectionAnalyzer;
import cn.com.solbevel.java.stateful.impl.IncorrectCheckFunctionReturnValue;
import cn.com.solbevel.java.stateful.impl.JavascriptHijackingJSONP;
import cn.com.solbevel.java.stateful.impl.MailTransmissionAnalyzer;
import cn.com.solbevel.java.stateful.impl.MissingCheckagainstNullAnaylzer;
import cn.com.solbevel.java.stateful.impl.MissingXMLValidationAnalyzer;
import cn.com.solbevel.java.stateful.impl.MissingXMLValidationAnalyzer1;
import cn.com.solbevel.java.stateful.impl.NullDereferenceAnalyzer;
import cn.com.solbevel.java.stateful.impl.PrivacyViolationHeapInspectionAnalyzer;
import cn.com.solbevel.java.stateful.impl.UnReleaseResourceAnalyzer4;
import cn.com.solbevel.java.stateful.impl.UnReleaseUnmanagedMemory;
import cn.com.solbevel.java.stateful.impl.UnreleaseDatabaseAnalyzer1;
import cn.com.solbevel.java.stateful.impl.UnreleaseDatabaseAnalyzer2;
import cn.com.solbevel.java.stateful.impl.UnreleaseResourceAnalyzer;
import cn.com.solbevel.java.stateful.impl.UnreleaseResourceAnalyzer2;
import cn.com.solbevel.java.stateful.impl.UnreleaseResourceAnalyzer3;
import cn.com.solbevel.java.stateful.impl.UnreleaseStreamsAnalyzer;
import cn.com.solbevel.java.stateful.impl.UnreleasedResourceFiles1;
import cn.com.solbevel.java.stateful.impl.UnreleasedResourceSynchronization;
import cn.com.solbevel.java.stateful.impl.UnreleasedResourceUnmanagedObjectAnalyzer;
import cn.com.solbevel.java.stateful.impl.UnreleasedResourceUnmanagedObjectAnalyzer1;
import cn.com.solbevel.java.stateful.impl.UnreleasedResourceUnmanagedObjectAnalyzer2;
import cn.com.solbevel.java.stateful.impl.UseOfImpersonationAnalyzer;
import cn.com.solbevel.java.stateful.impl.XMLEntityExpansionInjectionAnalyzer;
import cn.com.solbevel.java.stateful.impl.XMLExternalEntityInjectionAnalyzer;
import cn.com.solbevel.java.stateful.impl.XMLExternalEntityInjectionAnalyzer1;
import cn.com.solbevel.java.stateful.impl.XMLExternalEntityInjectionAnalyzer2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no fields of its own; every piece of state it touches lives in StatefulRule's map or in
 * the RuleSet from Rules, so each call of load works on whatever those already hold.
 */
public class ControlflowRuleManager {

	/**
	 * Each call creates new description objects and new analyzer instances. Entries already in the
	 * shared maps are replaced only where an id or key matches; anything else stays. Calling it
	 * twice is therefore harmless for these ids but does not clear earlier registrations.
	 */
	public static Map<String, ControlflowRuleBuilder> load() {

		// One variable is reused for every description; each assignment creates a new object, so
		// entries already added to the list are not changed by later ones.
		StateDescriptions stateStrings = null;
		
		List<StateDescriptions> stateStringsList = new ArrayList<StateDescriptions>();
		// Ids in this first group are slash-separated paths such as "resource/leaked". Lookups in
		// the shared map match the exact string, so a rule must use the same form of id to find
		// its message.
		stateStrings = new StateDescriptions("createCookie", "创建Cookie");
		stateStringsList.add(stateStrings);
		stateStrings = new StateDescriptions("insecureCookieUsed", "Cookie没有设置Secure");
		stateStringsList.add(stateStrings);
		stateStrings = new StateDescriptions("nonHttpOnlyCookieUsed", "Cookie没有将HttpOnly设置true");
		stateStringsList.add(stateStrings);
		stateStrings = new StateDescriptions("cookieWithDefaultDomainUsed",
				"Cookie设置了过宽的域");
		stateStringsList.add(stateStrings);
		
		// The same id is added twice with the same text; when the list is copied into the map, the
		// second put replaces the first, so one entry results.
		stateStrings = new StateDescriptions("impersonating/begin", "模拟安全上下文");
		stateStringsList.add(stateStrings);
		stateStrings = new StateDescriptions("impersonating/begin", "模拟安全上下文");
		stateStringsList.add(stateStrings);
		stateStrings = new StateDescriptions("impersonating/notundone",
				"安全上下文未撤消");
		stateStringsList.add(stateStrings);
		
		// Messages may contain placeholders such as %f or %{name}; their expansion is not done
		// here, they are stored as given.
		stateStrings = new StateDescriptions("nullreturn/mayReturnNull",
				"%f 可能返回NULL");
		// addAdd attaches an extra message keyed by "p", used for a variable named p entering this
		// state, in addition to the main message.
		stateStrings.addAdd(new ExtraString("p", "%{p} 可能为NULL"));
		stateStringsList.add(stateStrings);
		stateStrings = new StateDescriptions("nullreturn/used",
				"%{p:return value}没有进行null检查");
		stateStringsList.add(stateStrings);
		
		// A null main message means this state is described only through its per-variable texts:
		// one from addAdd for when the variable r starts referring to the resource, one from
		// addRemove for when it stops.
		stateStrings = new StateDescriptions("resource/acquired", null);
		stateStrings.addAdd(new ExtraString("r", "%{r} 引用一个分配的资源"));
		stateStrings.addRemove(new ExtraString("r", "%{r} 不再引用一个分配的资源"));
		stateStringsList.add(stateStrings);
		stateStrings = new StateDescriptions("resource/leaked", "资源泄漏");
		stateStringsList.add(stateStrings);
		
		// The database states below follow the same pattern as "resource/acquired": no main text
		// and a pair of add/remove messages keyed by the variable name given as the first
		// ExtraString argument ("con", "com" or "r").
		stateStrings = new StateDescriptions("resource/dbconnection/acquired", null);
		stateStrings.addAdd(new ExtraString("con", "%{con} 引用一个数据库连接"));
		stateStrings.addRemove(new ExtraString("con", "%{con} 不在引用一个数据库连接"));
		stateStringsList.add(stateStrings);
		stateStrings = new StateDescriptions("resource/dbcommand/acquired", null);
		stateStrings.addAdd(new ExtraString("com", "%{con} 引用一个数据库command"));
		stateStrings.addRemove(new ExtraString("com", "%{con} 不在引用一个数据库command"));
		stateStringsList.add(stateStrings);
		stateStrings = new StateDescriptions("resource/dbreader/acquired", null);
		stateStrings.addAdd(new ExtraString("r", "%{r} 引用一个数据库reader"));
		stateStrings.addRemove(new ExtraString("r", "%{r} 不在引用一个数据库reader"));
		stateStringsList.add(stateStrings);
		stateStrings = new StateDescriptions("resource/db/acquired", null);
		stateStrings.addAdd(new ExtraString("r", "%{r} 引用一个数据库资源"));
		stateStrings.addRemove(new ExtraString("r", "%{r} 不在引用一个数据库资源"));
		stateStringsList.add(stateStrings);
		stateStrings = new StateDescriptions("resource/directory/acquired", null);
		stateStrings.addAdd(new ExtraString("r", "%{r} 引用一个文件夹资源"));
		stateStrings.addRemove(new ExtraString("r", "%{r} 不在引用一个文件夹资源"));
		stateStringsList.add(stateStrings);
		// States with a plain main message and no extras, like these, describe a single event
		// rather than a variable entering or leaving the state.
		stateStrings = new StateDescriptions("resource/db/lock", "数据库资源泄漏");
		stateStringsList.add(stateStrings);
		stateStrings = new StateDescriptions("resource/db/leaked", "数据库资源泄漏");
		stateStringsList.add(stateStrings);
		stateStrings = new StateDescriptions("resource/directory/leaked", "文件夹资源泄漏");
		stateStringsList.add(stateStrings);
		
		// The text uses a %{intptr} placeholder but no ExtraString is attached, so here the
		// variable name appears only through the main message.
		stateStrings = new StateDescriptions("resource/intptr_to_private/live",
                "%{intptr} 对应的非托管缓存区包含私人信息");
		stateStringsList.add(stateStrings);
		
		stateStrings = new StateDescriptions("resource/intptr_to_private/not_zeroed",
                "包含私人信息非托管缓存区没有初始化");
		stateStringsList.add(stateStrings);
		
		// The "xxe/" states come in pairs: one for when a reader or document is created with a
		// permissive setting, one for when it is then used.
		stateStrings = new StateDescriptions("xxe/newunsafereader",
                "已实例化XML读取器，允许DTD处理");
		stateStringsList.add(stateStrings);
		
		stateStrings = new StateDescriptions("xxe/unsafedtduse",
                "XML文档分析，允许DTD处理");
		stateStringsList.add(stateStrings);
		
		stateStrings = new StateDescriptions("xxe/newunsafexxereader",
                "已实例化XML读取器，允许外部实体解析");
		stateStringsList.add(stateStrings);
		
		stateStrings = new StateDescriptions("xxe/unsafexxeuse",
                "XML文档解析，允许外部实体解析");
		stateStringsList.add(stateStrings);
		
		stateStrings = new StateDescriptions("xxe/newsettings", "XxmlReaderSettings初始化");
		stateStringsList.add(stateStrings);
		
		stateStrings = new StateDescriptions("xxe/newreader", "XMLReader初始化");
		stateStringsList.add(stateStrings);
		
		stateStrings = new StateDescriptions("xxe/newdocument", "XMLDocument初始化");
		stateStringsList.add(stateStrings);
		
		// Both form states name the %{mvcform} variable in their main message instead of through
		// add/remove extras.
		stateStrings = new StateDescriptions("resource/form_without_antiforgery_token/live_form", "%{mvcform} 引用一个活动表单上下文");
		stateStringsList.add(stateStrings);
		stateStrings = new StateDescriptions("resource/form_without_antiforgery_token/no_token", "%{mvcform} 在表单范围之外，没有antiforgery修饰符");
		stateStringsList.add(stateStrings);
		
		// The "null/" states cover three steps for a value %{f}: initialised with null, checked
		// before use, and dereferenced without a check.
		stateStrings = new StateDescriptions("null/initialized",
                "%{f}被申明一个null值");
		stateStringsList.add(stateStrings);
		
		stateStrings = new StateDescriptions("null/checked",
                "%{f}被取消引用之前，检查null值");
		stateStringsList.add(stateStrings);
		
		stateStrings = new StateDescriptions("null/dereference",
                "%{f}被取消引用之前，未检查null值");
		stateStringsList.add(stateStrings);
		
		stateStrings = new StateDescriptions("key/initialized",
                "密钥算法已经初始化");
		stateStringsList.add(stateStrings);
		
		stateStrings = new StateDescriptions("key/not_zeroed",
                "密钥没有在内存中清除");
		stateStringsList.add(stateStrings);
		
		// From here ids use a dotted "statedesc.dotnet." prefix. They are separate map keys from
		// the slash ids above even where the texts match, for example "key/initialized" and
		// "statedesc.dotnet.key.initialized".
		stateStrings = new StateDescriptions("statedesc.dotnet.key.initialized",
                "密钥算法初始化");
		stateStringsList.add(stateStrings);
		
		stateStrings = new StateDescriptions("statedesc.dotnet.key.not_zeroed",
                "内存中没有清除Key");
		stateStringsList.add(stateStrings);

		stateStrings = new StateDescriptions("statedesc.dotnet.impersonating.begin", "模拟安全上下文");
		stateStringsList.add(stateStrings);
		stateStrings = new StateDescriptions("statedesc.dotnet.impersonating.notundone", "安全上下文未撤消");
		stateStringsList.add(stateStrings);
		// Same shape as "resource/acquired" under its dotted id: no main message, add and remove
		// texts for the variable r.
		stateStrings = new StateDescriptions("statedesc.dotnet.resource.acquired", null);
		stateStrings.addAdd(new ExtraString("r", "%{r} 引用一个分配的资源"));
		stateStrings.addRemove(new ExtraString("r", "%{r} 不再引用一个分配的资源"));
		stateStringsList.add(stateStrings);
		stateStrings = new StateDescriptions("statedesc.dotnet.resource.leaked", "资源泄漏");
		stateStringsList.add(stateStrings);

		// Copies every description into the static map shared through StatefulRule, keyed by
		// getId(). Later puts win, so for a repeated id the entry added last in the list above is
		// the one kept.
		for (StateDescriptions addStateStrings : stateStringsList) {
			StatefulRule.getStateStringsMap().put(addStateStrings.getId(),
					addStateStrings);
		}

		// The RuleSet is obtained from Rules rather than created here, so the prototype below is
		// added to shared state that other code reading Rules.getRuleSet() will see.
		RuleSet ruleSet = Rules.getRuleSet();
		// A default-constructed prototype is stored; nothing is configured on it in this method.
		ControlflowActionPrototype controlflowActionPrototype = new ControlflowActionPrototype();
		// Putting under "@Escape" replaces any prototype already stored under that key.
		ruleSet.getControlflowActionPrototypes().put("@Escape",
				controlflowActionPrototype);

		// The builders are created only after both registrations above, so any lookup an analyzer
		// makes in these maps during or after construction finds them filled.
		return controlflowRuleBuilderMap();
	}

	/**
	 * Builds a new analyzer of each imported type and returns them keyed by getRuleID(). The
	 * result is a plain HashMap, so its iteration order does not follow the order in which the
	 * analyzers are added below.
	 */
	private static Map<String, ControlflowRuleBuilder> controlflowRuleBuilderMap() {

		Map<String, ControlflowRuleBuilder> controlflowRuleBuilderMap = new HashMap<String, ControlflowRuleBuilder>();

		// Builders are first gathered in a list so that one loop can key them all. Adding a new
		// analyzer means creating it and adding it here; it then appears in the map with no
		// further change.
		List<ControlflowRuleBuilder> controlflowRuleBuilderList = new ArrayList<ControlflowRuleBuilder>();
		UnreleasedResourceFiles1 unreleasedResourceFiles1 = new UnreleasedResourceFiles1();
		controlflowRuleBuilderList.add(unreleasedResourceFiles1);
		IncorrectCheckFunctionReturnValue incorrectCheckFunctionReturnValue = new IncorrectCheckFunctionReturnValue();
		controlflowRuleBuilderList.add(incorrectCheckFunctionReturnValue);		
		UnreleasedResourceSynchronization unreleasedResourceSynchronization = new UnreleasedResourceSynchronization();
		controlflowRuleBuilderList.add(unreleasedResourceSynchronization);		
		CookieNotSentOverSSLAnalyzer cookieNotSentOverSSLAnalyzer = new CookieNotSentOverSSLAnalyzer();
		controlflowRuleBuilderList.add(cookieNotSentOverSSLAnalyzer);
		FormWithoutAntiForgeryTokenAnalyzer formWithoutAntiForgeryTokenAnalyzer = new FormWithoutAntiForgeryTokenAnalyzer();
		controlflowRuleBuilderList.add(formWithoutAntiForgeryTokenAnalyzer);
		HTTPOnlyNotSetAnalyzer httpOnlyNotSetAnalyzer = new HTTPOnlyNotSetAnalyzer();
		controlflowRuleBuilderList.add(httpOnlyNotSetAnalyzer);
		JavascriptHijackingJSONP javascriptHijackingJSONP = new JavascriptHijackingJSONP();
		controlflowRuleBuilderList.add(javascriptHijackingJSONP);
		MissingCheckagainstNullAnaylzer missingCheckAgainstNullAnalyzer = new MissingCheckagainstNullAnaylzer();
		controlflowRuleBuilderList.add(missingCheckAgainstNullAnalyzer);
		MissingXMLValidationAnalyzer missingXMLValidationAnalyzer = new MissingXMLValidationAnalyzer();
		controlflowRuleBuilderList.add(missingXMLValidationAnalyzer);
		MissingXMLValidationAnalyzer1 missingXMLValidationAnalyzer1 = new MissingXMLValidationAnalyzer1();
		controlflowRuleBuilderList.add(missingXMLValidationAnalyzer1);
		NullDereferenceAnalyzer nullDereferenceAnalyzer = new NullDereferenceAnalyzer();
		controlflowRuleBuilderList.add(nullDereferenceAnalyzer);
		PrivacyViolationHeapInspectionAnalyzer privacyViolationHeapInspectionAnalyzer = new PrivacyViolationHeapInspectionAnalyzer();
		controlflowRuleBuilderList.add(privacyViolationHeapInspectionAnalyzer);
		UnReleaseUnmanagedMemory unReleaseUnmanagedMemory = new UnReleaseUnmanagedMemory();
		controlflowRuleBuilderList.add(unReleaseUnmanagedMemory);
		UnreleaseDatabaseAnalyzer1 unreleaseDatabaseAnalyzer = new UnreleaseDatabaseAnalyzer1();
		controlflowRuleBuilderList.add(unreleaseDatabaseAnalyzer);
		UnreleaseDatabaseAnalyzer2 unreleaseDatabaseAnalyzer2 = new UnreleaseDatabaseAnalyzer2();
		controlflowRuleBuilderList.add(unreleaseDatabaseAnalyzer2);
		UnreleasedResourceUnmanagedObjectAnalyzer unreleasedResourceUnmanagedObjectAnalyzer = new UnreleasedResourceUnmanagedObjectAnalyzer();
		controlflowRuleBuilderList.add(unreleasedResourceUnmanagedObjectAnalyzer);
		UnreleasedResourceUnmanagedObjectAnalyzer1 unreleasedResourceUnmanagedObjectAnalyzer1 = new UnreleasedResourceUnmanagedObjectAnalyzer1();
		controlflowRuleBuilderList.add(unreleasedResourceUnmanagedObjectAnalyzer1);
		UnreleasedResourceUnmanagedObjectAnalyzer2 unreleasedResourceUnmanagedObjectAnalyzer2 = new UnreleasedResourceUnmanagedObjectAnalyzer2();
		controlflowRuleBuilderList.add(unreleasedResourceUnmanagedObjectAnalyzer2);
		UnreleaseResourceAnalyzer unreleaseResourceAnalyzer = new UnreleaseResourceAnalyzer();
		controlflowRuleBuilderList.add(unreleaseResourceAnalyzer);
		UnreleaseResourceAnalyzer2 unreleaseResourceAnalyzer2 = new UnreleaseResourceAnalyzer2();
		controlflowRuleBuilderList.add(unreleaseResourceAnalyzer2);
		UnreleaseResourceAnalyzer3 unreleaseResourceAnalyzer3 = new UnreleaseResourceAnalyzer3();
		controlflowRuleBuilderList.add(unreleaseResourceAnalyzer3);
		UnReleaseResourceAnalyzer4 unReleaseResourceAnalyzer4 = new UnReleaseResourceAnalyzer4();
		controlflowRuleBuilderList.add(unReleaseResourceAnalyzer4);
		UnreleaseStreamsAnalyzer unreleaseStreamsAnalyzer = new UnreleaseStreamsAnalyzer();
		controlflowRuleBuilderList.add(unreleaseStreamsAnalyzer);
		XMLEntityExpansionInjectionAnalyzer xmlEntityExpansionInjectionAnalyzer = new XMLEntityExpansionInjectionAnalyzer();
		controlflowRuleBuilderList.add(xmlEntityExpansionInjectionAnalyzer);
		XMLExternalEntityInjectionAnalyzer xmlExternalEntityInjectionAnalyzer = new XMLExternalEntityInjectionAnalyzer();
		controlflowRuleBuilderList.add(xmlExternalEntityInjectionAnalyzer);
		XMLExternalEntityInjectionAnalyzer1 xmlExternalEntityInjectionAnalyzer1 = new XMLExternalEntityInjectionAnalyzer1();
		controlflowRuleBuilderList.add(xmlExternalEntityInjectionAnalyzer1);
		XMLExternalEntityInjectionAnalyzer2 xmlExternalEntityInjectionAnalyzer2 = new XMLExternalEntityInjectionAnalyzer2();
		controlflowRuleBuilderList.add(xmlExternalEntityInjectionAnalyzer2);
		MailTransmissionAnalyzer mailTransmissionAnalyzer = new MailTransmissionAnalyzer();
		controlflowRuleBuilderList.add(mailTransmissionAnalyzer);
		HeapInspectionAnalyzer heapInspectionAnalyzer = new HeapInspectionAnalyzer();
		controlflowRuleBuilderList.add(heapInspectionAnalyzer);
		UseOfImpersonationAnalyzer useOfImpersonationAnalyzer = new UseOfImpersonationAnalyzer();
		controlflowRuleBuilderList.add(useOfImpersonationAnalyzer);

		// If two builders report the same rule id, the one added later in the list replaces the
		// earlier, and the earlier one is absent from the returned map.
		for(ControlflowRuleBuilder controlflowRuleBuilder : controlflowRuleBuilderList){
			controlflowRuleBuilderMap.put(controlflowRuleBuilder.getRuleID(), controlflowRuleBuilder);
		}
		// The map is not stored anywhere, so each call of load hands back its own set of builder
		// instances.
		return controlflowRuleBuilderMap;

	}
}
