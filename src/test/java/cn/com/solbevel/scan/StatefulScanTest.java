/*
 * Runs whole scans and checks control-flow findings. The stateful fixture is scanned once before
 * all tests into a static temporary directory and shared by the resource and null tests. The other
 * tests scan their own fixtures into further subfolders of that directory. findings picks bug
 * instances whose second category is the rule name and formats each as path, start line and
 * function, sorted. The control-flow family test also collects the trace keys of one finding in
 * report order.
 */
package cn.com.solbevel.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.com.solbevel.ScanFixture;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.dom4j.Document;
import org.dom4j.Element;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Control-flow findings of a whole scan: resources never released, a null dereference, excluded sources, and the
 * pack's control-flow rules on the ordinary C# of each family.
 */
public class StatefulScanTest {

    @TempDir
    static Path temp;

    private static Document files;

    @BeforeAll
    static void scanFiles() throws Exception {
        files = ScanFixture.scan(temp.resolve("files"), "stateful");
    }

    /** Each finding of the rule as path:line:function. */
    private static List<String> findings(Document result, String rule) {
        List<String> found = new ArrayList<>();
        for (Element bug : ScanFixture.bugInstances(result)) {
            // The rule is matched against the SecondCategory text of each bug instance's
            // Categories element.
            if (rule.equals(bug.element("Categories").elementText("SecondCategory"))) {
                Element details = bug.element("BugDetailsInfo");
                found.add(details.attributeValue("path") + ":" + details.attributeValue("lineStart") + ":"
                        + details.attributeValue("function"));
            }
        }
        // Sorting by natural order makes the comparison independent of the order in which the scan
        // reports findings.
        found.sort(null);
        return found;
    }

    @Test
    public void resourceNeverReleasedIsReportedWhereItsScopeEnds() {
        // the stream closed in OpenAndClose, the one a using disposes in ReadInUsing and the one a finally closes in
        // ReadInTry, on each way out, are not reported
        assertEquals(Arrays.asList("Files.cs:11:Open"), findings(files, "UnreleaseStreams"));
        assertEquals(Arrays.asList("Files.cs:26:Connect"), findings(files, "UnreleaseResource"));
    }

    @Test
    public void nullDereferenceIsReportedAtTheDereference() {
        assertEquals(Arrays.asList("Files.cs:32:Length"), findings(files, "NullPointer"));
    }

    @Test
    public void excludedFileAndDirectoryReportNothing() throws Exception {
        // The file exclusions are a comma list including a wildcard pattern, and the excluded
        // directory is named alone; of the fixture, only Kept.cs still reports.
        Document result = ScanFixture.scan(temp.resolve("excluded"), "excluded",
                "-excludeFile", "Other.cs,Skip*.cs", "-excludedDir", "generated");
        assertEquals(Arrays.asList("Kept.cs:8:Length"), findings(result, "NullPointer"));
    }

    @Test
    public void controlflowRuleOfEachFamilyReportsTheUnsafeFormOnly() throws Exception {
        // a cookie without Secure and HttpOnly, an XmlDocument loaded with its resolver, mail sent without SSL, a lock
        // never exited, a reader never closed, a SecureString copy never freed; the safe form of each is not reported;
        // an XmlTextReader set to parse DTDs, then read
        Document result = ScanFixture.scan(temp.resolve("controlflow"), "controlflow");
        // The spaces around the engine word keep file names such as Controlflow.cs from matching
        // on their own.
        List<String> found = ScanFixture.findings(result).stream()
                .filter(finding -> finding.contains(" controlflow ")).collect(Collectors.toList());
        assertEquals(Arrays.asList("CookieNotSentOverSSL 03000010000014 controlflow Controlflow.cs:20",
                "HTTPOnlyNotSet 03000010000025 controlflow Controlflow.cs:20",
                "MailTransmission 03000010000041 controlflow Controlflow.cs:48",
                "MissingXMLValidation 03000010000044 controlflow Controlflow.cs:125",
                "PrivacyViolationHeapInspection 03000010000060 controlflow Controlflow.cs:105",
                "UnReleaseUnmanagedMemory 03000010000079 controlflow Controlflow.cs:105",
                "UnreleaseDatabase 03000010000082 controlflow Controlflow.cs:87",
                "UnreleasedResourceSynchronization 03000010000086 controlflow Controlflow.cs:63",
                "XMLExternalEntityInjection 03000010000097 controlflow Controlflow.cs:125",
                "XMLExternalEntityInjection 03000010000097 controlflow Controlflow.cs:33"), found);
        // a rule that gives no text for its states still tells, in the trace, where the lock is taken and dropped
        List<String> trace = new ArrayList<>();
        // Trace steps are read in document order, so the list shows the lock's states in the order
        // the trace gives them.
        for (Element bug : ScanFixture.bugInstances(result)) {
            if ("UnreleasedResourceSynchronization".equals(bug.element("Categories").elementText("SecondCategory"))) {
                for (Element step : bug.element("BugDetailsInfo").element("InstanceTraceInfo").elements("TraceInfo")) {
                    trace.add(step.attributeValue("keyName"));
                }
            }
        }
        assertEquals(Arrays.asList("Enter(gate)", "增加 gate", "移除 gate", "gate 作用域结束"), trace);
    }
}
