/*
 * Checks how SkyCSharp's main starts up under different arguments and home settings. Each test
 * works on a fresh copy of the shipped home. It runs main through run and asserts on the exit code
 * and the merged output, or on the log main leaves under the home copy. run controls the
 * environment variable named by DebugOption.getHomeName().
 */
package cn.com.solbevel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.solbevel.java.common.DebugOption;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.platform.LicencePlatformStandIn;

/**
 * Runs the start in a child JVM, as main ends with System.exit, against a copy of the shipped home.
 */
public class SkyCSharpStartTest {
    @TempDir
    Path temp;

    /**
     * Set by copyHome before each test.
     */
    private Path home;

    @BeforeEach
    public void copyHome() throws IOException {
        home = temp.resolve("home");
        FileUtils.copyDirectory(new File("home"), home.toFile());
    }

    private static class Run {
        int exitCode;
        String output;
    }

    /**
     * A null engineHome leaves the variable unset even when the test JVM has it, because the
     * inherited value is removed before the optional put.
     */
    private Run run(String engineHome, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), SkyCSharp.class.getName()));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().remove(DebugOption.getHomeName());
        if (engineHome != null) {
            builder.environment().put(DebugOption.getHomeName(), engineHome);
        }
        Process process = builder.start();
        Run run = new Run();
        // Output is read to its end before waitFor; waitFor returning false after 120 seconds
        // fails the test.
        run.output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(120, TimeUnit.SECONDS));
        run.exitCode = process.exitValue();
        return run;
    }

    @Test
    public void versionPrintsTheVersion() throws Exception {
        Run run = run(home.toString(), "-version");
        assertEquals(0, run.exitCode);
        assertTrue(run.output.contains(DebugOption.getVersion()), run.output);
    }

    @Test
    public void helpExitsZero() throws Exception {
        assertEquals(0, run(home.toString(), "-help").exitCode);
    }

    @Test
    public void missingRequiredOptionIsAParameterError() throws Exception {
        // Passes only sourcePath and buildId, fewer options than the refused-licence case below;
        // the start stops with exit code 1 and the parameter-error text the test looks for.
        Run run = run(home.toString(), "-sourcePath", temp.toString(), "-buildId", "b1");
        assertEquals(1, run.exitCode);
        assertTrue(run.output.contains("参数错误:"), run.output);
    }

    @Test
    public void unsetOrWrongHomeStops() throws Exception {
        // A missing variable and one pointing at a folder that does not exist both stop with exit
        // code 1, each with its own message naming the variable.
        Run unset = run(null, "-version");
        assertEquals(1, unset.exitCode);
        assertTrue(unset.output.contains("请设置环境变量" + DebugOption.getHomeName()), unset.output);

        Run wrong = run(temp.resolve("missing").toString(), "-version");
        assertEquals(1, wrong.exitCode);
        assertTrue(wrong.output.contains("环境变量" + DebugOption.getHomeName() + "设置错误"), wrong.output);
    }

    @Test
    public void refusedLicenceStopsTheScan() throws Exception {
        // The platform is started on a port it reports through getPort, and it is stopped in
        // finally even when an assertion fails.
        LicencePlatformStandIn platform = new LicencePlatformStandIn(0);
        platform.start();
        try {
            Path source = Files.createDirectories(temp.resolve("src"));
            Run run = run(home.toString(), "-sourcePath", source.toString(), "-buildId", "b1",
                    "-resultPath", temp.resolve("result").toString(),
                    "-url", "http://127.0.0.1:" + platform.getPort(), "-token", "t");
            assertEquals(1, run.exitCode, run.output);
            // The log sits in the home copy's logs folder and is named by the engine name and the
            // build id b1.
            Path log = home.resolve("logs").resolve(DebugOption.getEngineName() + "-b1.log");
            String logText = new String(Files.readAllBytes(log), StandardCharsets.UTF_8);
            assertTrue(logText.contains("引擎授权问题"), logText);
            // The logged command line shows the token option followed by *** instead of its value.
            assertTrue(logText.contains("-token, ***"), logText);
        } finally {
            platform.stop();
        }
    }
}
