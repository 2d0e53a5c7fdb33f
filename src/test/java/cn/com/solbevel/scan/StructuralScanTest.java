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

    /** An event handler's broad catch and a password masked by [DataType(DataType.Password)] are not reported. */
    @Test
    public void eventHandlerCatchAndMaskedPasswordAreExempt() throws Exception {
        Set<String> found = findings(ScanFixture.scan(temp, "slips"));
        found.removeIf(f -> !f.startsWith("OverlyBroadCatch") && !f.startsWith("ShoulderSurfing"));
        assertEquals(Set.of("OverlyBroadCatch 03000010000057 structural Signup.cs:28",
                "ShoulderSurfing 03000010000069 structural Signup.cs:11"), found);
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
