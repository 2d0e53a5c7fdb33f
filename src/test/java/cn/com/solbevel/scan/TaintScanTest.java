package cn.com.solbevel.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.com.solbevel.ScanFixture;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Taint findings of a whole scan: request input reaching an SQL command and a process start, within
 * a function, across calls and through a static field, a user sink rule given with -rule, and a
 * safe function given with -safe (both the shipped examples), a -config that keeps the web tag's
 * findings of one category only, sources and sinks of the statement-level structural rules, the
 * request read in one step in a page and a handler, a Binder set on the deserializing formatter, and
 * a getter's argument carried to its value.
 */
public class TaintScanTest {

    private static final String SQL = "SQLInjection 03000010000110 dataflow Orders.cs:15";
    private static final String COMMAND = "CommandInjection 03000010000010 dataflow Orders.cs:23";
    /** query["tool"] is null when the request has no such key, and Clean dereferences it unchecked. */
    private static final String UNCHECKED = "MissingCheckagainstNull 03000010000042 controlflow Orders.cs:23";

    @TempDir
    Path temp;

    private String example(String file) {
        return temp.resolve("home/etc/examples").resolve(file).toString();
    }

    @Test
    public void requestInputReachingSinksIsTaintFinding() throws Exception {
        assertEquals(List.of(COMMAND, UNCHECKED, SQL), ScanFixture.findings(ScanFixture.scan(temp, "taint")));
    }

    @Test
    public void entryPointParameterAndCalledFunctionsCarryTaint() throws Exception {
        // Delete is a controller action; in Find the source comes back from Read and the sink is in Query;
        // in Run it passes through a local of Wrap before it is returned. Delete, an action that is neither
        // restricted to POST nor validates an anti-forgery token, is also reported for each.
        assertEquals(List.of("CommandInjection 03000010000010 dataflow OrdersController.cs:42",
                "ControllerActionNotRestrictedPOST 03000010000012 structural OrdersController.cs:9",
                "ControllerActionWithoutAntiForgeryValidation 03000010000013 structural OrdersController.cs:9",
                "SQLInjection 03000010000110 dataflow OrdersController.cs:11",
                "SQLInjection 03000010000110 dataflow OrdersController.cs:24"),
                ScanFixture.findings(ScanFixture.scan(temp, "taintcalls")));
    }

    @Test
    public void userRuleAddsSink() throws Exception {
        Document result = ScanFixture.scan(temp, "taint", "-rule", example("rule.xml"));
        assertEquals(List.of(COMMAND, "CommandInjection 03000010000010 dataflow Orders.cs:25", UNCHECKED, SQL),
                ScanFixture.findings(result));
    }

    @Test
    public void safeFunctionRemovesFindingsOfItsCategoryAfterIt() throws Exception {
        Document result = ScanFixture.scan(temp, "taint", "-safe", example("safe.xml"), "-rule", example("rule.xml"));
        assertEquals(List.of(UNCHECKED, SQL), ScanFixture.findings(result));
    }

    @Test
    public void safeFunctionOfAnotherClassRemovesNothing() throws Exception {
        Path safe = temp.resolve("safe.xml");
        Files.writeString(safe, Files.readString(Path.of("home/etc/examples/safe.xml")).replace("CommandFilter", "OtherFilter"));
        Document result = ScanFixture.scan(temp, "taint", "-safe", safe.toString(), "-rule", example("rule.xml"));
        assertEquals(List.of(COMMAND, "CommandInjection 03000010000010 dataflow Orders.cs:25", UNCHECKED, SQL),
                ScanFixture.findings(result));
    }

    @Test
    public void categoryScopedDisableTagKeepsOnlyItsCategories() throws Exception {
        Path config = Files.createDirectories(temp.resolve("config")).resolve("config.xml");
        Files.writeString(config, "<Configs><SourceTagConfig><DisableTags><DisableTag tag=\"web\">"
                + "<CategoryId>03000010000110</CategoryId></DisableTag></DisableTags></SourceTagConfig></Configs>");
        Document result = ScanFixture.scan(temp, "taint", "-config", config.toString());
        assertEquals(List.of(UNCHECKED, SQL), ScanFixture.findings(result));
        for (Element bug : ScanFixture.bugInstances(result)) {
            assertEquals(bug.elementText("Engine").equals("dataflow") ? "web" : null, bug.elementText("SourceTags"));
        }
    }

    @Test
    public void structuralRulesAndGlobalsCarryTaint() throws Exception {
        // Request input as the pattern of a Regex without a match timeout (a structural sink rule), and
        // server variables each of the two structural source rules lists put into an SqlCommand; neither a
        // constant pattern nor a variable neither rule lists is reported. Lookup.Remember stores request input in a
        // static field that Find puts into a command; the other static field only ever holds a constant.
        assertEquals(List.of("RegularExpressionDenialOfService 03000010000116 dataflow Search.cs:14",
                "SQLInjection 03000010000110 dataflow Search.cs:22",
                "SQLInjection 03000010000110 dataflow Search.cs:32",
                "SQLInjection 03000010000110 dataflow Terms.cs:23"),
                ScanFixture.findings(ScanFixture.scan(temp, "taintstructural")));
    }

    @Test
    public void requestMembersAsPagesAndHandlersReadThemAreSources() throws Exception {
        // Request in a page, HttpContext.Current.Request and an HttpRequest parameter, each read in one step, in a
        // file that declares var (carrier, count); the constant count query is not reported.
        assertEquals(List.of("CommandInjection 03000010000010 dataflow Find.aspx.cs:18",
                "CommandInjection 03000010000010 dataflow Find.aspx.cs:24",
                "SQLInjection 03000010000110 dataflow Find.aspx.cs:15",
                "SQLInjection 03000010000110 dataflow Find.aspx.cs:16"),
                ScanFixture.findings(ScanFixture.scan(temp, "requests")));
    }

    @Test
    public void binderSetOnTheFormatterVariableKeepsItsDeserializeOut() throws Exception {
        // Both BinaryFormatter sink rules report the formatter without a Binder; neither the one whose Binder is set.
        assertEquals(List.of("UnsafeDeserialization 03000010000111 dataflow Loader.cs:15",
                "UnsafeDeserialization 03000010000111 dataflow Loader.cs:15"),
                ScanFixture.findings(ScanFixture.scan(temp, "deserialize")));
    }

    @Test
    public void getterArgumentReachesItsValueOnly() throws Exception {
        // The setting read with a request key is tainted; File.Exists, a later call that is no getter, passes nothing.
        assertEquals(List.of("SQLInjection 03000010000110 dataflow Settings.cs:17"),
                ScanFixture.findings(ScanFixture.scan(temp, "taintgetter")));
    }
}
