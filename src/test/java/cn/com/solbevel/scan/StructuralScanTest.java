package cn.com.solbevel.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import cn.com.solbevel.ScanFixture;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.TreeSet;

import org.dom4j.Document;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Structural and semantic findings of a whole scan, what attributes, properties and enums bring, a clean
 * source, and the options -checkModel, -mode, -threadCount.
 */
public class StructuralScanTest {

    private static final String PASSWORD = "HardcodedPassword 03000010000028 structural Accounts.cs:7";
    private static final String UNUSED = "UnusedField 03000010000088 structural Accounts.cs:7";

    @TempDir
    Path temp;

    /** Each finding as "rule category engine file:line"; two rules reporting one place count once. */
    private static Set<String> findings(Document result) {
        return new TreeSet<>(ScanFixture.findings(result));
    }

    private static String option(String file) {
        return Paths.get("src/test/resources/scan/options", file).toAbsolutePath().toString();
    }

    @Test
    public void hardcodedPasswordIsStructuralFinding() throws Exception {
        assertEquals(Set.of(PASSWORD, UNUSED), findings(ScanFixture.scan(temp, "structural")));
    }

    @Test
    public void insecureRandomIsSemanticFinding() throws Exception {
        Document result = ScanFixture.scan(temp, "semantic");
        assertEquals(Set.of("InsecureRandomness 03000010000035 semantic Tokens.cs:10"), findings(result));
        assertEquals("semantic", ScanFixture.bugInstances(result).get(0).elementText("Engine"));
    }

    /** Types named only in a base list, a catch or as a static call's receiver are known by their full names. */
    @Test
    public void libraryTypesNamedOutsideCallsAreKnown() throws Exception {
        assertEquals(Set.of("ClassImplementsICloneable 03000010000008 structural Secrets.cs:3",
                "UseSystemOutput 03000010000092 structural Secrets.cs:6",
                "CatchesNullReferenceException 03000010000007 structural Secrets.cs:7",
                "EmptyCatchBlock 03000010000019 structural Secrets.cs:7",
                "CallToGCCollect 03000010000006 structural Secrets.cs:8"), findings(ScanFixture.scan(temp, "librarytypes")));
    }

    /**
     * Attributes with their arguments, auto-property accessors and framework enum members reach the
     * analysers: Delete's, Preview's, Ticket's and Title's declarations, Local and Strong are not reported.
     */
    @Test
    public void attributesAccessorsAndEnumMembersReachTheAnalysers() throws Exception {
        assertEquals(Set.of("CommandInjection 03000010000010 dataflow Vault.cs:17",
                "ControllerActionNotRestrictedPOST 03000010000012 structural Vault.cs:9",
                "ControllerActionWithoutAntiForgeryValidation 03000010000013 structural Vault.cs:9",
                "InsecureModeofOperation 03000010000034 structural Vault.cs:29",
                "MissingSerializableAttribute 03000010000043 structural Vault.cs:20",
                "RequestValidationDisabled 03000010000063 structural Vault.cs:10",
                "RequestValidationDisabled 03000010000063 structural Vault.cs:24",
                "SQLInjection 03000010000110 dataflow Vault.cs:35",
                "WeakSSLProtocol 03000010000095 structural Vault.cs:29"), findings(ScanFixture.scan(temp, "attributes")));
    }

    /**
     * An event handler's broad catch, a password masked by [DataType(DataType.Password)] whatever attributes stand
     * beside it, a password-named number and an Equals overload beside Equals(object) are not reported.
     */
    @Test
    public void eventHandlerCatchMaskedPasswordAndEqualsOverloadAreExempt() throws Exception {
        Set<String> found = findings(ScanFixture.scan(temp, "slips"));
        found.removeIf(f -> !f.startsWith("OverlyBroadCatch") && !f.startsWith("ShoulderSurfing")
                && !f.startsWith("MisspelledMethodName"));
        assertEquals(Set.of("MisspelledMethodName 03000010000045 structural Signup.cs:45",
                "OverlyBroadCatch 03000010000057 structural Signup.cs:28",
                "ShoulderSurfing 03000010000069 structural Signup.cs:11"), found);
    }

    /**
     * Library bases, value and nullable types, framework members, static fields and enums, and constants
     * reach the analysers; each case's quiet variant (the line after it, or a parameter, a checked
     * ModelState, an explicit key) is not reported.
     */
    @Test
    public void libraryTypesMembersAndConstantsReachTheAnalysers() throws Exception {
        assertEquals(Set.of("AnonymousMessageClient 03000010000003 structural Members.cs:59",
                "AssertingPermissions 03000010000005 structural Bases.cs:27",
                "CrossSiteScriptingProtection 03000010000016 structural Members.cs:47",
                "DenialOfService 03000010000018 structural Members.cs:77",
                "EmptyHMACKey 03000010000020 structural Bases.cs:31",
                "EmptyPassword 03000010000022 structural Members.cs:68",
                "FileUpload 03000010000023 structural Bases.cs:19",
                "HardcodedPBEPassword 03000010000027 structural Constants.cs:11",
                "HardcodedPBEPassword 03000010000027 structural Constants.cs:24",
                "HardcodedPassword 03000010000028 structural Members.cs:69",
                "HeapInspection 03000010000029 controlflow Bases.cs:31",
                "HeapInspection 03000010000029 controlflow Bases.cs:32",
                "InadequateRSAPadding 03000010000031 structural Members.cs:70",
                "InsecureBinderConfiguration 03000010000033 structural Bases.cs:20",
                "InsecureBinderConfiguration 03000010000033 structural Bases.cs:21",
                "JavaScriptHijacking 03000010000036 structural Members.cs:23",
                "MIMESniffing 03000010000040 structural Members.cs:49",
                "MissingXMLValidation 03000010000044 controlflow Members.cs:80",
                "ModelOptionalRequiredProperties 03000010000046 structural Bases.cs:20",
                "ModelWithRequiredNonNullableProperty 03000010000047 structural Bases.cs:6",
                "ModelWithRequiredNonNullableProperty 03000010000047 structural Bases.cs:8",
                "NonSerializableObjectStoredInSession 03000010000048 structural Members.cs:38",
                "NotImplementEquals 03000010000049 structural Bases.cs:37",
                "RoamingDataAccess 03000010000064 structural Members.cs:53",
                "SecurityNotEnabled 03000010000065 structural Members.cs:62",
                "TransportSecurityEnabled 03000010000076 structural Members.cs:61",
                "UnvalidatedWebAPIModel 03000010000090 structural Bases.cs:15",
                "UnvalidatedWebAPIModel 03000010000090 structural Members.cs:31",
                "XMLEntityExpansionInjection 03000010000096 controlflow Members.cs:80",
                "XMLExternalEntityInjection 03000010000097 controlflow Members.cs:80"),
                findings(ScanFixture.scan(temp, "frameworktypes")));
    }

    /**
     * Parameter attributes, default private access, a bare rethrow, method groups and extension methods are
     * written as a compiler binds them: a [Bind] or [FromBody] parameter, a used or explicitly implemented
     * member, a rethrowing catch, a checking callback and disabled hub proxies are not reported.
     */
    @Test
    public void declarationsAndCallsAreWrittenAsACompilerBindsThem() throws Exception {
        assertEquals(Set.of("ControllerActionNotRestrictedPOST 03000010000012 structural Forms.cs:22",
                "ControllerActionNotRestrictedPOST 03000010000012 structural Forms.cs:23",
                "ControllerActionWithoutAntiForgeryValidation 03000010000013 structural Forms.cs:22",
                "ControllerActionWithoutAntiForgeryValidation 03000010000013 structural Forms.cs:23",
                "CrossSiteWebSocketHijacking 03000010000017 structural Forms.cs:45",
                "InsecureBinderConfiguration 03000010000033 structural Forms.cs:22",
                "InsecureBinderConfiguration 03000010000033 structural Forms.cs:28",
                "OverlyBroadCatch 03000010000057 structural Members.cs:46",
                "RequestParametersBoundPersistedObjects 03000010000062 structural Forms.cs:22",
                "ServerIdentityVerificationDisabled 03000010000068 structural Forms.cs:34",
                "SignalRExposedJavaScriptProxy 03000010000070 structural Forms.cs:45",
                "UnusedMethod 03000010000089 structural Members.cs:17"), findings(ScanFixture.scan(temp, "compilerforms")));
    }

    /** A delegate invocation and an array initializer, which resolve to no function or no declaring type, leave the
     *  rest of their method checked. */
    @Test
    public void unresolvedCallsLeaveTheMethodChecked() throws Exception {
        assertEquals(Set.of("PersistentCookie 03000010000058 structural Calls.cs:13",
                "UseSystemOutput 03000010000092 structural Calls.cs:14",
                "UnvalidatedWebAPIModel 03000010000090 structural Calls.cs:26"),
                findings(ScanFixture.scan(temp, "unresolvedcalls")));
    }

    @Test
    public void cleanSourceReportsNothing() throws Exception {
        assertEquals(Set.of(), findings(ScanFixture.scan(temp, "clean")));
    }

    @Test
    public void checkModelKeepsOnlyItsCategories() throws Exception {
        Document result = ScanFixture.scan(temp, "structural", "-checkModel", option("checkModel.xml"));
        assertEquals(Set.of(PASSWORD), findings(result));
    }

    @Test
    public void certModeReportsUnderCertCategories() throws Exception {
        Document result = ScanFixture.scan(temp, "structural", "-mode", "cert", "-rule", option("certRules.xml"));
        assertEquals(Set.of("HardcodedPassword 03000030000028 structural Accounts.cs:7"), findings(result));
    }

    @Test
    public void threadCountIsKeptAndGivesSameFindings() throws Exception {
        Document result = ScanFixture.scan(temp, "structural", "-threadCount", "1");
        assertEquals(Set.of(PASSWORD, UNUSED), findings(result));
        String log = new String(Files.readAllBytes(temp.resolve("home/logs/SkyCSharp-structural.log")),
                StandardCharsets.UTF_8);
        // The engine picks a count of its own, and logs it, only when none was set.
        assertFalse(log.contains("引擎使用的线程数量"), "the engine chose its own thread count");
    }
}
