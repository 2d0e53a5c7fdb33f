package cn.com.solbevel.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.com.solbevel.ScanFixture;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.dom4j.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ConfigScanTest {

    @TempDir
    Path temp;

    /** A current web.config and an older one in the default namespace, each in its own folder. */
    @Test
    public void webConfigMisconfigurationsAreReportedAtTheirLines() throws Exception {
        List<String> found = ScanFixture.bugInstances(ScanFixture.scan(temp, "config")).stream()
                .map(ConfigScanTest::where).filter(where -> where.contains(".config:")).sorted()
                .collect(Collectors.toList());
        assertEquals(List.of("ASPNETMisconfiguration Legacy/web.config:4", "ASPNETMisconfiguration Site/Web.config:4",
                "ASPNETMisconfiguration Site/Web.config:5"), found);
    }

    private static String where(Element bug) {
        Element details = bug.element("BugDetailsInfo");
        return bug.element("Categories").elementText("SecondCategory") + " " + details.attributeValue("path") + ":"
                + details.attributeValue("lineStart");
    }
}
