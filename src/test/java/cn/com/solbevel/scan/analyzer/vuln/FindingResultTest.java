/*
 * Drives one structural finding from a StructuralVulnerability to result.xml without parsing any
 * source: setUp writes Program.cs, builds a project with build id b1, registers it through
 * ScanFixture.behindLicence and puts one rule set name and its bug info into the shared RuleSet.
 * The first test gives the finding an instance ID, adds it to the BackEnd singleton's results,
 * runs the private initializeFilters and doPhaseFour by reflection, renders with ResultsRender and
 * checks the BugInstance read back from out/result.zip. The second checks that two equal matches
 * on different lines get distinct IDs.
 */
package cn.com.solbevel.scan.analyzer.vuln;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.solbevel.ScanFixture;
import cn.com.solbevel.java.common.ReloadingConfigHolder;
import cn.com.solbevel.java.common.SkyCSharpConfig;
import cn.com.solbevel.java.common.SkyCSharpProject;
import cn.com.solbevel.java.results.BugInfo;
import cn.com.solbevel.java.results.ResultsRender;
import cn.com.solbevel.java.rules.RuleSet;
import cn.com.solbevel.java.rules.Rules;
import cn.com.solbevel.java.rules.StructuralRule;
import cn.com.solbevel.parse.ir.SourceInfo;
import cn.com.solbevel.scan.backend.BackEnd;
import cn.com.solbevel.scan.ir.nodes.IRLiteralExp;
import cn.com.solbevel.util.FilePath;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A structural finding, made as StructuralAnalyzer makes one, through BackEnd's last phase and
 * ResultsRender into result.xml.
 */
public class FindingResultTest {
    /**
     * The one category id keys both maps filled in setUp and is what the bug's Categories element
     * must carry.
     */
    private static final String CATEGORY = "01000000010000";

    @TempDir
    Path temp;

    private SkyCSharpProject project;
    private FilePath file;

    @BeforeEach
    public void setUp() throws Exception {
        SkyCSharpConfig.setHomePath(temp.resolve("home").toString());
        Path source = Files.createDirectories(temp.resolve("src"));
        Path cs = Files.write(source.resolve("Program.cs"),
                "class P {\n    string key = \"password\";\n}\n".getBytes(StandardCharsets.UTF_8));
        file = FilePath.mk(cs.toString());
        project = new SkyCSharpProject(source.toString());
        project.setBuildId("b1");
        // The test later reads the archive from out/result.zip, so the report is expected beside
        // this path with .zip added.
        project.setResultPath(temp.resolve("out").resolve("result").toString());
        // The start sets the project while parsing its options; the test hands it in the same place.
        ScanFixture.behindLicence("b1", project);
        ReloadingConfigHolder.setScanConfiguration(new PropertiesConfiguration());

        RuleSet ruleSet = Rules.getRuleSet();
        // RuleSetName in rule() names this entry, which ties the rule to CATEGORY.
        ruleSet.getRuleSetNameAndCategoryIdsMap().put("password_management_hardcoded_password",
                Collections.singletonList(CATEGORY));
        // BugInfo takes a W3C element, so the bug info is parsed with the JDK's DOM parser rather
        // than dom4j; it carries the three category names, grade 3, a description and an advice.
        ruleSet.getIdAndbugInfosMap().put(CATEGORY, new BugInfo(element("<BugInfo id=\"" + CATEGORY + "\"><Categories>"
                + "<Category type=\"ClassChin\">安全功能</Category><Category type=\"SubClassChin\">密码管理</Category>"
                + "<Category type=\"DetailClassChin\">硬编码密码</Category></Categories><BugServerity>3</BugServerity>"
                + "<Description>d</Description><Advice>a</Advice></BugInfo>")));
    }

    private static org.w3c.dom.Element element(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    private StructuralRule rule() throws Exception {
        return new StructuralRule(element("<StructuralRule id=\"R-PWD\" version=\"1.0\"><DefaultGrade>3</DefaultGrade>"
                + "<RuleSetName>password_management_hardcoded_password</RuleSetName></StructuralRule>"));
    }

    private StructuralVulnerability match(StructuralRule rule, int line) {
        // A string literal of value password in Program.cs, with line passed for both of the first
        // two positions; the rule is the only other input the vulnerability gets.
        IRLiteralExp literal = IRLiteralExp.create(new SourceInfo(line, line, 18, 28, file), "password");
        return new StructuralVulnerability(rule, literal);
    }

    private static Document readResultXml(Path zip) throws Exception {
        // ZipInputStream reads only the current entry's bytes, so readAllBytes returns result.xml
        // alone; an archive without that entry fails the test.
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                if (entry.getName().equals("result.xml")) {
                    return new SAXReader().read(new ByteArrayInputStream(in.readAllBytes()));
                }
            }
        }
        throw new AssertionError("no result.xml in " + zip);
    }

    @Test
    public void structuralFindingComesOutAsBugInstance() throws Exception {
        StructuralVulnerability vuln = match(rule(), 2);
        // StructuralAnalyzer.complete gives the IDs and hands the issues to the back end.
        vuln.generateInstanceID();
        // BackEnd is one shared instance, set up here only if no earlier test has done so.
        if (BackEnd.getInstance() == null) {
            BackEnd.initialize();
        }
        BackEnd backEnd = BackEnd.getInstance();
        backEnd.getResults().add(vuln);
        // analyze() registers the filters when the engine starts and runs phase four last.
        for (String step : new String[] {"initializeFilters", "doPhaseFour"}) {
            Method method = BackEnd.class.getDeclaredMethod(step);
            method.setAccessible(true);
            method.invoke(backEnd);
        }

        new ResultsRender().report();

        Element bugs = readResultXml(temp.resolve("out").resolve("result.zip")).getRootElement().element("BugInstances");
        Element bug = bugs.element("BugInstance");
        assertNotNull(bug, bugs.asXML());
        assertEquals(vuln.getInstanceID(), bug.elementText("InstanceID"));
        assertEquals(CATEGORY, bug.element("Categories").attributeValue("id"));
        assertEquals("structural", bug.elementText("Engine"));
        Element details = bug.element("BugDetailsInfo");
        assertTrue(details.attributeValue("path").endsWith("Program.cs"), details.asXML());
        assertEquals("2", details.attributeValue("lineStart"));
        Element trace = details.element("InstanceTraceInfo").element("TraceInfo");
        // keyName is the literal as written, quotes included.
        assertEquals("\"password\"", trace.attributeValue("keyName"));
        assertEquals("2", trace.attributeValue("lineStart"));
    }

    @Test
    public void equalMatchesGetTheirOwnInstanceIDs() throws Exception {
        StructuralRule rule = rule();
        StructuralVulnerability first = match(rule, 2);
        // Same rule and same literal text, differing only in the line.
        StructuralVulnerability second = match(rule, 3);
        first.generateInstanceID();
        second.generateInstanceID();
        // ResultsRender drops an instance whose ID it has already written.
        assertNotEquals(first.getInstanceID(), second.getInstanceID());
    }
}
