/*
 * Runs the content scanner over an HTML page with the internal hidden-field rule and checks that
 * the hidden input is reported at its line. As in the config tests, the engine's static logger is
 * pointed at the root logger first. The rule is then added to the global rule set and the project
 * is built before the scanner runs. Findings are picked from the shared global list by rule
 * identity.
 */
package cn.com.solbevel.java.content;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.com.solbevel.SkyCSharp;
import cn.com.solbevel.java.ast.ASTNodeVulnerability;
import cn.com.solbevel.java.common.SkyCSharpProject;
import cn.com.solbevel.java.rules.InternalRule;
import cn.com.solbevel.java.rules.Rules;

import java.io.ByteArrayInputStream;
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

public class ContentScannerTest {

    @TempDir
    Path temp;

    @BeforeAll
    public static void logToTheRootLogger() throws Exception {
        Field logger = SkyCSharp.class.getDeclaredField("logger");
        logger.setAccessible(true);
        logger.set(null, Logger.getRootLogger());
    }

    @Test
    public void hiddenInputOfAPageIsReportedAtItsLine() throws Exception {
        Files.write(temp.resolve("login.html"), ("<html><body>\n<form method=\"post\">\n"
                + "<input type=\"hidden\" name=\"token\" value=\"1\"/>\n</form>\n</body></html>\n")
                .getBytes(StandardCharsets.UTF_8));
        // The rule element carries no body, only the id of the internal hidden-field rule and a
        // version.
        String ruleXml = "<Refer id=\"" + InternalRule.HIDDEN_FIELD + "\" version=\"1.0\"/>";
        InternalRule rule = new InternalRule(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(ruleXml.getBytes(StandardCharsets.UTF_8))).getDocumentElement());
        Rules.getRuleSet().addRule(rule);
        SkyCSharpProject project = new SkyCSharpProject(temp.toString());
        project.build();

        new ContentScanner(project).runScanner();

        // Filtering by the rule instance ignores findings that other tests left in the shared
        // list.
        List<ASTNodeVulnerability> found = ASTNodeVulnerability.getAstNodeVulnerabilitys().stream()
                .filter(v -> v.getRule() == rule).collect(Collectors.toList());
        assertEquals(1, found.size());
        assertEquals(3, found.get(0).getPrimarySourceLocation().getLineStart());
    }
}
