/*
 * Runs the config-file analyzer over files written to a temporary folder, each time with one
 * config rule built from inline XML, and checks the line and match of what it reports. Before any
 * test, the engine's static logger is pointed at the root logger. analyze then adds the rule to
 * the shared global rule set, initializes the backend only if no instance exists, builds a project
 * over the folder and runs the analyzer. It returns only the findings of that rule, because the
 * global finding list also holds findings left by other rules and earlier tests.
 */
package cn.com.solbevel.java.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.com.solbevel.SkyCSharp;
import cn.com.solbevel.java.ast.ASTNodeVulnerability;
import cn.com.solbevel.java.common.SkyCSharpProject;
import cn.com.solbevel.java.rules.ConfigRule;
import cn.com.solbevel.java.rules.Rules;
import cn.com.solbevel.scan.backend.BackEnd;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ConfigFileAnalyzerTest {

    @TempDir
    Path temp;

    @BeforeAll
    public static void logToTheRootLogger() throws Exception {
        // The static field is replaced through reflection; set takes null as its target only
        // because the field is static.
        Field logger = SkyCSharp.class.getDeclaredField("logger");
        logger.setAccessible(true);
        logger.set(null, Logger.getRootLogger());
    }

    @Test
    public void webConfigFindingIsReportedAtTheElementLine() throws Exception {
        try (InputStream in = getClass().getResourceAsStream("/config/web.config")) {
            Files.copy(in, temp.resolve("web.config"));
        }
        List<ASTNodeVulnerability> found = analyze("C5A3E0D1-0008-4B6A-9C2E-5D7A1F000008",
                "<File type=\"pattern\" caseInsensitive=\"true\">web\\.config</File>"
                + "<XML xpath=\"/configuration/system.web/customErrors[@mode='Off']\"/>");
        assertEquals(1, found.size());
        assertEquals(5, found.get(0).getPrimarySourceLocation().getLineStart());
        assertEquals("customErrors", found.get(0).getMatchString());
    }

    @Test
    public void propertyFileEntryIsReportedAtItsLine() throws Exception {
        Files.write(temp.resolve("app.properties"), "# settings\nname=shop\ndebug=true\n".getBytes(StandardCharsets.UTF_8));
        List<ASTNodeVulnerability> found = analyze("C5A3E0D1-0009-4B6A-9C2E-5D7A1F000009", "<File>app.properties</File>"
                + "<Property><PropertyName>debug</PropertyName><PropertyValue>true</PropertyValue></Property>");
        assertEquals(1, found.size());
        assertEquals(3, found.get(0).getPrimarySourceLocation().getLineStart());
    }

    @Test
    public void servletWithoutMappingIsReportedByItsChecker() throws Exception {
        Files.write(temp.resolve("web.xml"), ("<?xml version=\"1.0\"?>\n<!DOCTYPE web-app PUBLIC \"-//Sun Microsystems, Inc.//DTD"
                + " Web Application 2.3//EN\" \"http://java.sun.com/dtd/web-app_2_3.dtd\">\n<web-app>\n"
                + "<servlet><servlet-name>a</servlet-name></servlet>\n</web-app>\n").getBytes(StandardCharsets.UTF_8));
        List<ASTNodeVulnerability> found = analyze("3DF6C7FF-5C02-4942-8605-25EACE8D7BCD", "<File>web.xml</File><XML/>");
        assertEquals(1, found.size());
        assertEquals(4, found.get(0).getPrimarySourceLocation().getLineStart());
    }

    /** Runs the analyzer over the temporary folder with one config rule of the given id and body. */
    private List<ASTNodeVulnerability> analyze(String id, String ruleBody) throws Exception {
        String ruleXml = "<Config id=\"" + id + "\" version=\"1.0\">" + ruleBody + "</Config>";
        ConfigRule rule = new ConfigRule(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(ruleXml.getBytes(StandardCharsets.UTF_8))).getDocumentElement());
        Rules.getRuleSet().addRule(rule);
        // The backend is initialized once per JVM, so later tests in the same run reuse the
        // instance.
        if (BackEnd.getInstance() == null) {
            BackEnd.initialize();
        }
        SkyCSharpProject project = new SkyCSharpProject(temp.toString());
        project.build();

        new ConfigFileAnalyzer(project).run();

        // Identity comparison keeps only findings of the rule created here, even if an equal rule
        // was added before.
        return ASTNodeVulnerability.getAstNodeVulnerabilitys().stream()
                .filter(v -> v.getRule() == rule).collect(Collectors.toList());
    }
}
