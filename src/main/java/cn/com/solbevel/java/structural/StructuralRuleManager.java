/*
 * Builds the registry of structural analysis rules. A single static factory creates a new instance
 * of every analyzer imported here, stages them in a list, and then indexes them by the rule ID
 * each instance reports about itself. Callers look rules up by that ID string in the returned map.
 * No state is kept between calls: every call constructs new analyzer objects and a new map. The
 * order of the adds matters only when two analyzers report the same rule ID, because the later one
 * then takes the slot.
 */
package cn.com.solbevel.java.structural;

import cn.com.solbevel.java.structural.impl.AnonymousLDAPBindAnalyzer;
import cn.com.solbevel.java.structural.impl.AnonymousMessageClientAnalyzer;
import cn.com.solbevel.java.structural.impl.AnonymousTransportClientAnalyzer;
import cn.com.solbevel.java.structural.impl.AssertingPermissionsAnalyzer_R1;
import cn.com.solbevel.java.structural.impl.AssertingPermissionsAnalyzer_R2;
import cn.com.solbevel.java.structural.impl.CallToGCCollectAnalyzer;
import cn.com.solbevel.java.structural.impl.CatchesNullReferenceExceptionAnalyzer;
import cn.com.solbevel.java.structural.impl.ClassImplementsICloneableAnalyzer;
import cn.com.solbevel.java.structural.impl.ClassNameConventionsAnalyzer;
import cn.com.solbevel.java.structural.impl.ControllerActionNotRestrictedPOSTAnalyzer_R1;
import cn.com.solbevel.java.structural.impl.ControllerActionNotRestrictedPOSTAnalyzer_R2;
import cn.com.solbevel.java.structural.impl.ControllerActionWithoutAntiForgeryValidationAnalyzer_R1;
import cn.com.solbevel.java.structural.impl.ControllerActionWithoutAntiForgeryValidationAnalyzer_R2;
import cn.com.solbevel.java.structural.impl.CrossSiteRequestForgeryAnalyzer;
import cn.com.solbevel.java.structural.impl.CrossSiteScriptingProtectionAnalyzer_R1;
import cn.com.solbevel.java.structural.impl.CrossSiteScriptingProtectionAnalyzer_R2;
import cn.com.solbevel.java.structural.impl.CrossSiteWebSocketHijackingAnalyzer_R1;
import cn.com.solbevel.java.structural.impl.CrossSiteWebSocketHijackingAnalyzer_R2;
import cn.com.solbevel.java.structural.impl.DenialOfServiceAnalyzer_R1;
import cn.com.solbevel.java.structural.impl.DenialOfServiceAnalyzer_R2;
import cn.com.solbevel.java.structural.impl.DenialOfServiceAnalyzer_R3;
import cn.com.solbevel.java.structural.impl.EmptyCatchBlockAnalyzer;
import cn.com.solbevel.java.structural.impl.EmptyHMACKeyAnalyzer;
import cn.com.solbevel.java.structural.impl.EmptyPBEPasswordAnalyzer_R1;
import cn.com.solbevel.java.structural.impl.EmptyPBEPasswordAnalyzer_R2;
import cn.com.solbevel.java.structural.impl.EmptyPasswordAnalyzer_R1;
import cn.com.solbevel.java.structural.impl.EmptyPasswordAnalyzer_R2;
import cn.com.solbevel.java.structural.impl.EmptyPasswordAnalyzer_R3;
import cn.com.solbevel.java.structural.impl.FileUploadAnalyzer_R1;
import cn.com.solbevel.java.structural.impl.FileUploadAnalyzer_R2;
import cn.com.solbevel.java.structural.impl.HardcodedHMACKeyAnalyzer;
import cn.com.solbevel.java.structural.impl.HardcodedPBEPasswordAnalyzer_R1;
import cn.com.solbevel.java.structural.impl.HardcodedPBEPasswordAnalyzer_R2;
import cn.com.solbevel.java.structural.impl.HardcodedPasswordAnalyzer_R1;
import cn.com.solbevel.java.structural.impl.HardcodedPasswordAnalyzer_R2;
import cn.com.solbevel.java.structural.impl.HardcodedPasswordAnalyzer_R3;
import cn.com.solbevel.java.structural.impl.HardcodedPasswordAnalyzer_R4;
import cn.com.solbevel.java.structural.impl.HardcodedPasswordAnalyzer_R5;
import cn.com.solbevel.java.structural.impl.ImageAnalyzer;
import cn.com.solbevel.java.structural.impl.InadequateRSAPaddingAnalyzer_R1;
import cn.com.solbevel.java.structural.impl.InadequateRSAPaddingAnalyzer_R2;
import cn.com.solbevel.java.structural.impl.InsecureBinderConfigurationAnalyzer;
import cn.com.solbevel.java.structural.impl.InsecureBinderConfigurationAnalyzer3;
import cn.com.solbevel.java.structural.impl.InsecureBinderConfigurationAnalyzer4;
import cn.com.solbevel.java.structural.impl.InsecureBinderConfigurationAnalyzer5;
import cn.com.solbevel.java.structural.impl.InsecureBinderConfigurationAnalyzer6;
import cn.com.solbevel.java.structural.impl.InsecureBinderConfigurationAnalyzer7;
import cn.com.solbevel.java.structural.impl.InsecureModeofOperationAnalyzer;
import cn.com.solbevel.java.structural.impl.JavaScriptHijackingAnalyzer_R1;
import cn.com.solbevel.java.structural.impl.JavaScriptHijackingAnalyzer_R2;
import cn.com.solbevel.java.structural.impl.JavaScriptHijackingAnalyzer_R3;
import cn.com.solbevel.java.structural.impl.JustOneDefinedAnalyzer;
import cn.com.solbevel.java.structural.impl.LeftoverDebugCodeAnalyzer;
import cn.com.solbevel.java.structural.impl.MIMESniffingAnalyzer_R1;
import cn.com.solbevel.java.structural.impl.MIMESniffingAnalyzer_R2;
import cn.com.solbevel.java.structural.impl.MIMESniffingAnalyzer_R3;
import cn.com.solbevel.java.structural.impl.MissingSerializableAttributeAnalyzer;
import cn.com.solbevel.java.structural.impl.MisspelledMethodNameAnalyzer;
import cn.com.solbevel.java.structural.impl.ModelOptionalRequiredPropertiesAnalyzer_R1;
import cn.com.solbevel.java.structural.impl.ModelOptionalRequiredPropertiesAnalyzer_R2;
import cn.com.solbevel.java.structural.impl.ModelOptionalRequiredPropertiesAnalyzer_R3;
import cn.com.solbevel.java.structural.impl.ModelOptionalRequiredPropertiesAnalyzer_R4;
import cn.com.solbevel.java.structural.impl.ModelWithRequiredNonNullablePropertyAnalyzer;
import cn.com.solbevel.java.structural.impl.NonSerializableObjectStoredInSessionAnalyzer;
import cn.com.solbevel.java.structural.impl.NotImplementEqualsAnalyzer;
import cn.com.solbevel.java.structural.impl.NullArgumentAnalyzer;
import cn.com.solbevel.java.structural.impl.NullPasswordAnalyzer_R1;
import cn.com.solbevel.java.structural.impl.NullPasswordAnalyzer_R3;
import cn.com.solbevel.java.structural.impl.NullPasswordAnalyzer_R4;
import cn.com.solbevel.java.structural.impl.OftenMisusedEncodingAnalyzer;
import cn.com.solbevel.java.structural.impl.OftenMisusedFileUploadAnalyzer;
import cn.com.solbevel.java.structural.impl.OptionalSubmodelRequiredPropertyAnalyzer;
import cn.com.solbevel.java.structural.impl.OverlyBroadCatchAnalyzer;
import cn.com.solbevel.java.structural.impl.PersistentCookieAnalyzer;
import cn.com.solbevel.java.structural.impl.PredictableSaltAnalyzer;
import cn.com.solbevel.java.structural.impl.ReadonlyCollectionReferenceAnalyzer_R1;
import cn.com.solbevel.java.structural.impl.ReadonlyCollectionReferenceAnalyzer_R2;
import cn.com.solbevel.java.structural.impl.RequestParametersBoundPersistedObjectsAnalyzer_R1;
import cn.com.solbevel.java.structural.impl.RequestParametersBoundPersistedObjectsAnalyzer_R2;
import cn.com.solbevel.java.structural.impl.RequestParametersBoundPersistedObjectsAnalyzer_R3;
import cn.com.solbevel.java.structural.impl.RequestParametersBoundPersistedObjectsAnalyzer_R4;
import cn.com.solbevel.java.structural.impl.RequestValidationDisabled_R1;
import cn.com.solbevel.java.structural.impl.RequestValidationDisabled_R2;
import cn.com.solbevel.java.structural.impl.RequestValidationDisabled_R3;
import cn.com.solbevel.java.structural.impl.RequestValidationDisabled_R4;
import cn.com.solbevel.java.structural.impl.RequestValidationDisabled_R5;
import cn.com.solbevel.java.structural.impl.RoamingDataAccessAnalyzer;
import cn.com.solbevel.java.structural.impl.SecurityNotEnabledAnalyzer;
import cn.com.solbevel.java.structural.impl.SensitiveFieldExposureAnalyzer;
import cn.com.solbevel.java.structural.impl.SerializableDelegateAnalyzer_R1;
import cn.com.solbevel.java.structural.impl.ServerIdentityVerificationDisabledAnalyzer;
import cn.com.solbevel.java.structural.impl.ShoulderSurfingAnalyzer;
import cn.com.solbevel.java.structural.impl.SignalRExposedJavaScriptProxyAnalyzer;
import cn.com.solbevel.java.structural.impl.StringConcatenationInLoop;
import cn.com.solbevel.java.structural.impl.StringUseEqualCompareNull;
import cn.com.solbevel.java.structural.impl.ToStringOnArrayAnalyzer;
import cn.com.solbevel.java.structural.impl.TransportSecurityEnabledAnalyzer;
import cn.com.solbevel.java.structural.impl.UnCorrectImplIDisposableAnalyzer;
import cn.com.solbevel.java.structural.impl.UnauthorizedAccessAnalyzer;
import cn.com.solbevel.java.structural.impl.UninitializedVariableAnalyzer;
import cn.com.solbevel.java.structural.impl.UnusedFieldAnalyzer;
import cn.com.solbevel.java.structural.impl.UnusedMethodAnalyzer;
import cn.com.solbevel.java.structural.impl.UnvalidatedWebAPIModelAnalyzer;
import cn.com.solbevel.java.structural.impl.UseSystemOutputAnalyzer;
import cn.com.solbevel.java.structural.impl.WeakCryptographicHashAnalyzer_R1;
import cn.com.solbevel.java.structural.impl.WeakCryptographicHashAnalyzer_R2;
import cn.com.solbevel.java.structural.impl.WeakCryptographicHashAnalyzer_R3;
import cn.com.solbevel.java.structural.impl.WeakCryptographicHashAnalyzer_R4;
import cn.com.solbevel.java.structural.impl.WeakCryptographicHashAnalyzer_R5;
import cn.com.solbevel.java.structural.impl.WeakEncryptionAnalyzer_R1;
import cn.com.solbevel.java.structural.impl.WeakEncryptionAnalyzer_R2;
import cn.com.solbevel.java.structural.impl.WeakEncryptionAnalyzer_R3;
import cn.com.solbevel.java.structural.impl.WeakSSLProtocolAnalyzer;
import cn.com.solbevel.java.structural.internal.SafeFunctionPreAnalyse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// 规则管理,获取该对象来触发和添加规则统一管理
public class StructuralRuleManager {

    /**
     * Returns a new, mutable HashMap from rule ID to analyzer, built in two passes. The first pass
     * constructs every analyzer and appends it to a list. The second pass walks that list and puts
     * each entry under its getRuleID() value. The keys come from the instances themselves, so
     * registering another rule only means constructing it and appending it here. Each call builds
     * every analyzer again, so the cost grows with the number of rules listed.
     */
    public static Map<String, StructuralMatch> structuralMatchMap(){
        // HashMap keeps no insertion order, so iterating the result does not follow the order of
        // the adds below. If an analyzer reported a null rule ID, it would be stored under the one
        // null key HashMap allows.
        Map<String,StructuralMatch> structuralMatchMap = new HashMap<>();
        // The list is only a staging area and is not returned. Its order is the order in which
        // entries reach the map, which decides which instance survives when rule IDs repeat.
        List<StructuralMatch> structuralMatchList = new ArrayList<>();
        // SafeFunctionPreAnalyse comes from the internal package rather than impl, but it is
        // registered exactly like the analyzers and is keyed by its own rule ID. Being added first
        // does not make it first when the returned map is iterated.
        StructuralMatch safeFunctionPreAnalyse = new SafeFunctionPreAnalyse();
        structuralMatchList.add(safeFunctionPreAnalyse);
        StructuralMatch callToGCCollectAnalyzer = new CallToGCCollectAnalyzer();
        structuralMatchList.add(callToGCCollectAnalyzer);
        StructuralMatch catchesNullReferenceExceptionAnalyzer = new CatchesNullReferenceExceptionAnalyzer();
        structuralMatchList.add(catchesNullReferenceExceptionAnalyzer);
        StructuralMatch cloneableAnalyzer = new ClassImplementsICloneableAnalyzer();
        structuralMatchList.add(cloneableAnalyzer);
        StructuralMatch emptyCatchBlockAnalyzer = new EmptyCatchBlockAnalyzer();
        structuralMatchList.add(emptyCatchBlockAnalyzer);
        // The local name differs from the class it holds. R1 and R2 of this rule are separate
        // classes and become separate entries; both stay reachable only while their rule IDs
        // differ.
        StructuralMatch postAnalyzer = new ControllerActionNotRestrictedPOSTAnalyzer_R1();
        structuralMatchList.add(postAnalyzer);
        StructuralMatch controllerActionNotRestrictedPOSTAnalyzerR2 = new ControllerActionNotRestrictedPOSTAnalyzer_R2();
        structuralMatchList.add(controllerActionNotRestrictedPOSTAnalyzerR2);
        StructuralMatch crossSiteRequestForgeryAnalyzer = new CrossSiteRequestForgeryAnalyzer();
        structuralMatchList.add(crossSiteRequestForgeryAnalyzer);
        StructuralMatch controllerActionWithoutAntiForgeryValidationAnalyzerR1 = new ControllerActionWithoutAntiForgeryValidationAnalyzer_R1();
        structuralMatchList.add(controllerActionWithoutAntiForgeryValidationAnalyzerR1);
        // Local naming styles vary (R2, _r2); the names have no effect, since each local is read
        // once, by the add on the next line.
        StructuralMatch controllerActionWithoutAntiForgeryValidationAnalyzer_r2 = new ControllerActionWithoutAntiForgeryValidationAnalyzer_R2();
        structuralMatchList.add(controllerActionWithoutAntiForgeryValidationAnalyzer_r2);
        // R2 of this rule is added before R1, which comes further down, and R3 and R4 are added
        // near the end. List position changes nothing about lookup by ID, only which instance wins
        // if an ID is shared.
        StructuralMatch modelOptionalRequiredPropertiesAnalyzer_r2 = new ModelOptionalRequiredPropertiesAnalyzer_R2();
        structuralMatchList.add(modelOptionalRequiredPropertiesAnalyzer_r2);
        StructuralMatch modelWithRequiredNonNullablePropertyAnalyzer = new ModelWithRequiredNonNullablePropertyAnalyzer();
        structuralMatchList.add(modelWithRequiredNonNullablePropertyAnalyzer);
        // Hardcoded password variants R1 to R3 are added here, while R4 and R5 are added much
        // later. Where a variant sits in the list does not change how it is found.
        StructuralMatch hardcodedPasswordAnalyzer_r1 = new HardcodedPasswordAnalyzer_R1();
        structuralMatchList.add(hardcodedPasswordAnalyzer_r1);
        StructuralMatch hardcodedPasswordAnalyzer_r2 = new HardcodedPasswordAnalyzer_R2();
        structuralMatchList.add(hardcodedPasswordAnalyzer_r2);
        StructuralMatch hardcodedPasswordAnalyzer_r3 = new HardcodedPasswordAnalyzer_R3();
        structuralMatchList.add(hardcodedPasswordAnalyzer_r3);
        // The three JavaScript hijacking variants are distinct classes added back to back; each
        // needs its own rule ID to remain a separate map entry.
        StructuralMatch javaScriptHijackingAnalyzer_r1 = new JavaScriptHijackingAnalyzer_R1();
        structuralMatchList.add(javaScriptHijackingAnalyzer_r1);
        StructuralMatch javaScriptHijackingAnalyzer_r2 = new JavaScriptHijackingAnalyzer_R2();
        structuralMatchList.add(javaScriptHijackingAnalyzer_r2);
        StructuralMatch javaScriptHijackingAnalyzer_r3 = new JavaScriptHijackingAnalyzer_R3();
        structuralMatchList.add(javaScriptHijackingAnalyzer_r3);
        StructuralMatch justOneDefinedAnalyzer = new JustOneDefinedAnalyzer();
        structuralMatchList.add(justOneDefinedAnalyzer);
        StructuralMatch missingSerializableAttributeAnalyzer = new MissingSerializableAttributeAnalyzer();
        structuralMatchList.add(missingSerializableAttributeAnalyzer);
        StructuralMatch misspelledMethodNameAnalyzer = new MisspelledMethodNameAnalyzer();
        structuralMatchList.add(misspelledMethodNameAnalyzer);
        StructuralMatch modelOptionalRequiredPropertiesAnalyzer_r1 = new ModelOptionalRequiredPropertiesAnalyzer_R1();
        structuralMatchList.add(modelOptionalRequiredPropertiesAnalyzer_r1);
        StructuralMatch nonSerializableObjectStoredInSessionAnalyzer = new NonSerializableObjectStoredInSessionAnalyzer();
        structuralMatchList.add(nonSerializableObjectStoredInSessionAnalyzer);
        StructuralMatch notImplementEqualsAnalyzer = new NotImplementEqualsAnalyzer();
        structuralMatchList.add(notImplementEqualsAnalyzer);
        StructuralMatch nullArgumentAnalyzer = new NullArgumentAnalyzer();
        structuralMatchList.add(nullArgumentAnalyzer);
        // Null password R3 and R4 are registered further down with inline construction instead of
        // named locals.
        StructuralMatch nullPasswordAnalyzerR1 = new NullPasswordAnalyzer_R1();
        structuralMatchList.add(nullPasswordAnalyzerR1);
        StructuralMatch oftenMisusedFileUploadAnalyzer = new OftenMisusedFileUploadAnalyzer();
        structuralMatchList.add(oftenMisusedFileUploadAnalyzer);
        StructuralMatch optionalSubmodelRequiredPropertyAnalyzer = new OptionalSubmodelRequiredPropertyAnalyzer();
        structuralMatchList.add(optionalSubmodelRequiredPropertyAnalyzer);
        // MIME sniffing R1 is registered here, and R2 and R3 are appended later next to each
        // other.
        StructuralMatch mimeSniffingAnalyzerR1 = new MIMESniffingAnalyzer_R1();
        structuralMatchList.add(mimeSniffingAnalyzerR1);
        StructuralMatch overlyBroadCatchAnalyzer = new OverlyBroadCatchAnalyzer();
        structuralMatchList.add(overlyBroadCatchAnalyzer);
        StructuralMatch persistentCookieAnalyzer = new PersistentCookieAnalyzer();
        structuralMatchList.add(persistentCookieAnalyzer);
        StructuralMatch emptyPasswordAnalyzerR1 = new EmptyPasswordAnalyzer_R1();
        structuralMatchList.add(emptyPasswordAnalyzerR1);
        // Request-parameter binding R1 and R2 are added here, and R3 and R4 much later. All four
        // are keyed independently.
        StructuralMatch requestParametersBoundPersistedObjectsAnalyzer_r1 = new RequestParametersBoundPersistedObjectsAnalyzer_R1();
        structuralMatchList.add(requestParametersBoundPersistedObjectsAnalyzer_r1);
        StructuralMatch requestParametersBoundPersistedObjectsAnalyzer_r2 = new RequestParametersBoundPersistedObjectsAnalyzer_R2();
        structuralMatchList.add(requestParametersBoundPersistedObjectsAnalyzer_r2);
        StructuralMatch toStringOnArrayAnalyzer = new ToStringOnArrayAnalyzer();
        structuralMatchList.add(toStringOnArrayAnalyzer);
        StructuralMatch roamingDataAccessAnalyzer = new RoamingDataAccessAnalyzer();
        structuralMatchList.add(roamingDataAccessAnalyzer);
        StructuralMatch unusedFieldAnalyzer = new UnusedFieldAnalyzer();
        structuralMatchList.add(unusedFieldAnalyzer);
        StructuralMatch unusedMethodAnalyzer = new UnusedMethodAnalyzer();
        structuralMatchList.add(unusedMethodAnalyzer);
        StructuralMatch unvalidatedWebAPIModelAnalyzer = new UnvalidatedWebAPIModelAnalyzer();
        structuralMatchList.add(unvalidatedWebAPIModelAnalyzer);
        StructuralMatch useSystemOutputAnalyzer = new UseSystemOutputAnalyzer();
        structuralMatchList.add(useSystemOutputAnalyzer);
        // These two classes and the RequestValidationDisabled ones below have no Analyzer suffix.
        // They are still held as StructuralMatch and keyed by getRuleID() like every other entry.
        StructuralMatch stringConcatenationInLoop = new StringConcatenationInLoop();
        structuralMatchList.add(stringConcatenationInLoop);
        StructuralMatch stringUseEqualCompareNull = new StringUseEqualCompareNull();
        structuralMatchList.add(stringUseEqualCompareNull);
        StructuralMatch requestValidationDisabledR1 = new RequestValidationDisabled_R1();
        structuralMatchList.add(requestValidationDisabledR1);
        StructuralMatch requestValidationDisabledR2 = new RequestValidationDisabled_R2();
        structuralMatchList.add(requestValidationDisabledR2);
        StructuralMatch requestValidationDisabledR3 = new RequestValidationDisabled_R3();
        structuralMatchList.add(requestValidationDisabledR3);
        StructuralMatch shoulderSurfingAnalyzer = new ShoulderSurfingAnalyzer();
        structuralMatchList.add(shoulderSurfingAnalyzer);
        StructuralMatch sensitiveFieldExposureAnalyzer = new SensitiveFieldExposureAnalyzer();
        structuralMatchList.add(sensitiveFieldExposureAnalyzer);
        // Insecure binder configuration variants are spread out: the base class, 4 and 7 are added
        // here, 3 and 5 later, and 6 later still. Each is its own entry as long as its rule ID is
        // unique.
        StructuralMatch insecureBinderConfigurationAnalyzer = new InsecureBinderConfigurationAnalyzer();
        structuralMatchList.add(insecureBinderConfigurationAnalyzer);
        StructuralMatch insecureBinderConfigurationAnalyzer4 = new InsecureBinderConfigurationAnalyzer4();
        structuralMatchList.add(insecureBinderConfigurationAnalyzer4);
        StructuralMatch insecureBinderConfigurationAnalyzer7 = new InsecureBinderConfigurationAnalyzer7();
        structuralMatchList.add(insecureBinderConfigurationAnalyzer7);
        StructuralMatch signalRExposedJavaScriptProxyAnalyzer = new SignalRExposedJavaScriptProxyAnalyzer();
        structuralMatchList.add(signalRExposedJavaScriptProxyAnalyzer);
        StructuralMatch leftoverDebugCodeAnalyzer = new LeftoverDebugCodeAnalyzer();
        structuralMatchList.add(leftoverDebugCodeAnalyzer);
        StructuralMatch insecureModeofOperationAnalyzer = new InsecureModeofOperationAnalyzer();
        structuralMatchList.add(insecureModeofOperationAnalyzer);
        StructuralMatch readonlyCollectionReferenceAnalyzerR1 = new ReadonlyCollectionReferenceAnalyzer_R1();
        structuralMatchList.add(readonlyCollectionReferenceAnalyzerR1);
        StructuralMatch uninitializedVariableAnalyzer = new UninitializedVariableAnalyzer();
        structuralMatchList.add(uninitializedVariableAnalyzer);
        // From the next line on, instances are built inline. This is equivalent to the named
        // locals above, because none of those locals is read again after its add.
        StructuralMatch hardcodedPBEPasswordAnalyzer_r1 = new HardcodedPBEPasswordAnalyzer_R1();
        structuralMatchList.add(hardcodedPBEPasswordAnalyzer_r1);
        structuralMatchList.add(new HardcodedPBEPasswordAnalyzer_R2());
        structuralMatchList.add(new HardcodedHMACKeyAnalyzer());
        structuralMatchList.add(new AssertingPermissionsAnalyzer_R1());
        structuralMatchList.add(new AssertingPermissionsAnalyzer_R2());
        structuralMatchList.add(new CrossSiteScriptingProtectionAnalyzer_R1());
        structuralMatchList.add(new CrossSiteScriptingProtectionAnalyzer_R2());
        structuralMatchList.add(new CrossSiteWebSocketHijackingAnalyzer_R1());
        structuralMatchList.add(new EmptyHMACKeyAnalyzer());
        structuralMatchList.add(new EmptyPBEPasswordAnalyzer_R1());
        structuralMatchList.add(new EmptyPBEPasswordAnalyzer_R2());
        structuralMatchList.add(new FileUploadAnalyzer_R1());
        structuralMatchList.add(new FileUploadAnalyzer_R2());
        // Weak hash R1 to R5 are five separate classes added in sequence, so they occupy five map
        // slots only if they report five different IDs.
        structuralMatchList.add(new WeakCryptographicHashAnalyzer_R1());
        structuralMatchList.add(new WeakCryptographicHashAnalyzer_R2());
        structuralMatchList.add(new WeakCryptographicHashAnalyzer_R3());
        structuralMatchList.add(new WeakCryptographicHashAnalyzer_R4());
        structuralMatchList.add(new WeakCryptographicHashAnalyzer_R5());
        structuralMatchList.add(new UnauthorizedAccessAnalyzer());
        structuralMatchList.add(new TransportSecurityEnabledAnalyzer());
        structuralMatchList.add(new InadequateRSAPaddingAnalyzer_R1());
        structuralMatchList.add(new InadequateRSAPaddingAnalyzer_R2());
        structuralMatchList.add(new WeakSSLProtocolAnalyzer());
        // Request validation R4 is added here and R5 further down, apart from R1 to R3 above. The
        // split has no effect on the resulting keys.
        structuralMatchList.add(new RequestValidationDisabled_R4());
        structuralMatchList.add(new ReadonlyCollectionReferenceAnalyzer_R2());
        structuralMatchList.add(new ModelOptionalRequiredPropertiesAnalyzer_R3());
        structuralMatchList.add(new ModelOptionalRequiredPropertiesAnalyzer_R4());
        structuralMatchList.add(new InsecureBinderConfigurationAnalyzer3());
        structuralMatchList.add(new InsecureBinderConfigurationAnalyzer5());
        structuralMatchList.add(new WeakEncryptionAnalyzer_R1());
        structuralMatchList.add(new WeakEncryptionAnalyzer_R2());
        structuralMatchList.add(new NullPasswordAnalyzer_R3());
        structuralMatchList.add(new SecurityNotEnabledAnalyzer());
        structuralMatchList.add(new RequestParametersBoundPersistedObjectsAnalyzer_R3());
        structuralMatchList.add(new RequestParametersBoundPersistedObjectsAnalyzer_R4());
        structuralMatchList.add(new InsecureBinderConfigurationAnalyzer6());
        structuralMatchList.add(new AnonymousMessageClientAnalyzer());
        structuralMatchList.add(new HardcodedPasswordAnalyzer_R4());
        structuralMatchList.add(new CrossSiteWebSocketHijackingAnalyzer_R2());
        structuralMatchList.add(new MIMESniffingAnalyzer_R2());
        structuralMatchList.add(new MIMESniffingAnalyzer_R3());
        structuralMatchList.add(new ImageAnalyzer());
        // The three denial-of-service variants are consecutive separate instances, each keyed by
        // its own reported ID.
        structuralMatchList.add(new DenialOfServiceAnalyzer_R1());
        structuralMatchList.add(new DenialOfServiceAnalyzer_R2());
        structuralMatchList.add(new DenialOfServiceAnalyzer_R3());
        structuralMatchList.add(new RequestValidationDisabled_R5());
        structuralMatchList.add(new AnonymousTransportClientAnalyzer());
        structuralMatchList.add(new WeakEncryptionAnalyzer_R3());
        structuralMatchList.add(new AnonymousLDAPBindAnalyzer());
        structuralMatchList.add(new PredictableSaltAnalyzer());
        structuralMatchList.add(new NullPasswordAnalyzer_R4());
        structuralMatchList.add(new EmptyPasswordAnalyzer_R2());
        structuralMatchList.add(new EmptyPasswordAnalyzer_R3());
        structuralMatchList.add(new HardcodedPasswordAnalyzer_R5());
        structuralMatchList.add(new OftenMisusedEncodingAnalyzer());
        structuralMatchList.add(new SerializableDelegateAnalyzer_R1());
        structuralMatchList.add(new ServerIdentityVerificationDisabledAnalyzer());
        structuralMatchList.add(new UnCorrectImplIDisposableAnalyzer());
        // This is the last instance appended. If its rule ID matched any earlier analyzer's, it
        // would replace that one in the map, because it is put last.
        structuralMatchList.add(new ClassNameConventionsAnalyzer());

        // Traced example: the list holds 114 instances. With all IDs distinct, the map ends with
        // 114 entries. If two analyzers reported the same ID, the second put would replace the
        // first and the map would hold 113.
        for (StructuralMatch structuralMatch:structuralMatchList) {
            // On a duplicate key, put replaces the stored instance and returns the displaced one.
            // The loop carries on either way, so callers always receive whichever analyzer with
            // that ID was added last.
            StructuralMatch match = structuralMatchMap.put(structuralMatch.getRuleID(),structuralMatch);
        }
        // The returned map holds the same analyzer instances built above, and each call creates
        // its own. A caller can therefore remove or replace entries without affecting what later
        // calls return.
        return structuralMatchMap;
    }
}
