/*
 * Scans the config fixture and keeps only findings on .config files, checking the misconfiguration
 * rule in a current and an older web.config.
 */
package cn.com.solbevel.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.com.solbevel.ScanFixture;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ConfigScanTest {

    @TempDir
    Path temp;

    /** A current web.config and an older one in the default namespace, each in its own folder. */
    @Test
    public void webConfigMisconfigurationsAreReportedAtTheirLines() throws Exception {
        List<String> found = ScanFixture.findings(ScanFixture.scan(temp, "config")).stream()
                .filter(finding -> finding.contains(".config:")).collect(Collectors.toList());
        // The expected list holds one finding in Legacy/web.config and two in Site/Web.config, in
        // the order the fixture's findings come back.
        assertEquals(List.of("ASPNETMisconfiguration 03000010000001 structural Legacy/web.config:4",
                "ASPNETMisconfiguration 03000010000001 structural Site/Web.config:4",
                "ASPNETMisconfiguration 03000010000001 structural Site/Web.config:5"), found);
    }
}
