/*
 * Each test copies the home folder into a temporary directory and starts Probe in a child JVM with
 * the same classpath. The child gets the home path, a build id and option pairs, and the parent
 * asserts on key=value lines it prints. Probe configures a project, loads the rules and prints
 * four kinds of result: analyser ids that no loaded rule is joined to, the structural rule ids,
 * the safe-function set names, and counts of source rules and of the user sink. The pack test also
 * reads the log named after the engine and the build id and expects the completion message and no
 * ERROR.
 */
package cn.com.solbevel.java.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.solbevel.ScanFixture;
import cn.com.solbevel.SkyCSharp;
import cn.com.solbevel.java.common.DebugOption;
import cn.com.solbevel.java.common.EngineMode;
import cn.com.solbevel.java.common.SkyCSharpConfig;
import cn.com.solbevel.java.common.SkyCSharpProject;
import cn.com.solbevel.java.rules.structural.SourceStructuralRule;
import cn.com.solbevel.java.stateful.ControlflowRuleManager;
import cn.com.solbevel.java.structural.StructuralRuleManager;
import cn.com.solbevel.java.taint.TaintStructuralRuleManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Rules load once per process, so each case loads them in a child JVM (Probe) against a copy of
 * the shipped home and prints what was kept.
 */
public class RulesLoadTest {
    /**
     * Rule ids the probe output is checked against: the two structural ids the template keeps, and
     * the id of the function rule the user rule file brings.
     */
    private static final String GC_COLLECT = "6758982C-FB57-443F-A92C-DA85F6A7F6EF";
    private static final String SAFE_FUNCTION_PRE_ANALYSE = "046D2875-D697-91DA-C0B7-C4E164D5C54D";
    private static final String USER_SINK = "D7E1B2C4-0001-4C3D-8E5F-6A7B8C9D0001";

    @TempDir
    Path temp;

    @Test
    public void shippedPackJoinsEveryRegisteredAnalyser() throws Exception {
        String output = probe("pack");
        assertTrue(output.contains("unjoined=[]"), output);
        // The child writes its log under the copied home, in a file named after the engine and the
        // build id.
        String log = new String(Files.readAllBytes(temp.resolve("home/logs/" + DebugOption.getEngineName() + "-pack.log")),
                StandardCharsets.UTF_8);
        assertTrue(log.contains("加载规则完成"), log);
        assertFalse(log.contains("ERROR"), log);
    }

    @Test
    public void optionsChangeWhatIsLoaded() throws Exception {
        String examples = "home/etc/examples/";
        // The option paths are relative, and the child resolves them with getAbsolutePath against
        // the working directory it inherits. They therefore point at the examples of the home in
        // the working directory, not at the temporary copy.
        String output = probe("options", "-checkModel", examples + "checkModel.xml", "-safe", examples + "safe.xml",
                "-config", examples + "config.xml", "-rule", examples + "rule.xml");
        // the template keeps CallToGCCollect and CommandInjection only, beside the internal rules
        assertTrue(output.contains("structural=" + new TreeSet<>(Arrays.asList(GC_COLLECT, SAFE_FUNCTION_PRE_ANALYSE))), output);
        assertTrue(output.contains("safe=[CommandInjection]"), output);
        // web is disabled everywhere, so no rule bringing it in is kept
        assertTrue(output.contains("webSources=0"), output);
        assertTrue(output.contains("userRule=true"), output);
    }

    private String probe(String buildId, String... options) throws Exception {
        // Working on a copy keeps the logs and runtime config the child writes inside the
        // temporary directory.
        FileUtils.copyDirectory(new File("home"), temp.resolve("home").toFile());
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Probe.class.getName(),
                temp.resolve("home").toString(), buildId));
        command.addAll(Arrays.asList(options));
        // Error output is merged into standard output, so failures appear in the assertion
        // messages. All output is read before waitFor, which keeps the child from blocking on a
        // full pipe; readAllBytes returns once the child closes its output.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // waitFor returns false if the child is still running after 120 seconds, which fails the
        // test.
        assertTrue(process.waitFor(120, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue(), output);
        return output;
    }

    /** Sets up the project as the start does after its licence, then loads the rules. */
    public static class Probe {
        public static void main(String[] args) throws Exception {
            SkyCSharpConfig.setHomePath(args[0]);
            SkyCSharpProject project = new SkyCSharpProject(args[0]);
            project.setBuildId(args[1]);
            project.setEngineMode(EngineMode.BUG);
            // Options come in flag and value pairs from index 2; any flag other than the three
            // named ones is taken as a user rule file, and an odd count would overrun the array.
            for (int i = 2; i < args.length; i += 2) {
                String value = new File(args[i + 1]).getAbsolutePath();
                switch (args[i]) {
                case "-checkModel": project.setCheckModelPath(value); break;
                case "-safe": project.setSafePath(value); break;
                case "-config": project.setConfigFilePaths(new String[] { value }); break;
                default: project.setUserRuleFilePaths(new String[] { value }); break;
                }
            }
            SkyCSharp skyCSharp = ScanFixture.behindLicence(args[1], project);
            project.createScanRuntimeConfig();
            skyCSharp.loadRules();

            RuleSet ruleSet = Rules.getRuleSet();
            Set<String> joined = new TreeSet<>();
            // A rule counts as joined when the match field for its kind is set; ids from every
            // rule list are gathered into one sorted set.
            joined.addAll(joined(ruleSet.getAllStructuralRules(), r -> r.getStructuralMatch() != null));
            joined.addAll(joined(ruleSet.getAllStatefulRules(), r -> r.getMachine() != null));
            joined.addAll(joined(ruleSet.getEntrypointStructuralRules(), r -> r.getEntrypointStructuralMatch() != null));
            joined.addAll(joined(ruleSet.getTransferStructuralRules(), r -> r.getTransferStructuralMatch() != null));
            joined.addAll(joined(ruleSet.getTransferFunctionStructuralRules(), r -> r.getTransferFunctionMatch() != null));
            joined.addAll(joined(ruleSet.getCleanseStructuralRules(), r -> r.getCleanseStructuralMatch() != null));
            joined.addAll(joined(ruleSet.getCleanseFunctionRules(), r -> r.getCleanseFunctionMatch() != null));
            joined.addAll(joined(ruleSet.getSourceStructuralRules(), r -> r.getSourceStructuralMatch() != null));
            joined.addAll(joined(ruleSet.getSourceFunctionStructuralRules(), r -> r.getSourceFunctionMatch() != null));
            joined.addAll(joined(ruleSet.getWriteStructuralRules(), r -> r.getWriteStructuralMatch() != null));
            joined.addAll(joined(ruleSet.getSinkStructuralRules(), r -> r.getSinkStructuralMatch() != null));
            joined.addAll(joined(ruleSet.getSinkFunctionStructuralRules(), r -> r.getSinkFunctionMatch() != null));
            // This starts from every analyser id registered with the structural, control-flow and
            // taint managers and removes the joined ones. What remains has no loaded rule using
            // it, and the pack test expects an empty set.
            Set<String> unjoined = new TreeSet<>(StructuralRuleManager.structuralMatchMap().keySet());
            unjoined.addAll(ControlflowRuleManager.load().keySet());
            unjoined.addAll(TaintStructuralRuleManager.load().keySet());
            unjoined.removeAll(joined);
            System.out.println("unjoined=" + unjoined);
            System.out.println("structural=" + joined(ruleSet.getAllStructuralRules(), r -> true));
            System.out.println("safe=" + ruleSet.getRuleSetNameAndSafeFunctionIdentifierListMap().keySet());
            // Source rules are counted among both the function rules and the source structural
            // rules; with web disabled the options test expects zero.
            System.out.println("webSources=" + Stream.concat(ruleSet.getFunctionRules().keySet().stream(),
                    ruleSet.getSourceStructuralRules().stream())
                    .filter(r -> r instanceof DataflowSourceRule || r instanceof SourceStructuralRule)
                    .count());
            System.out.println("userRule=" + ruleSet.getFunctionRules().keySet().stream()
                    .anyMatch(r -> USER_SINK.equals(r.getRuleID())));
            // The exit code is what the parent checks for zero.
            System.exit(0);
        }

        /**
         * Returns the ids of the rules that pass the predicate, sorted so the printed set is
         * stable.
         */
        private static <R extends SKYRule> Set<String> joined(List<R> rules, Predicate<R> isJoined) {
            return rules.stream().filter(isJoined).map(SKYRule::getRuleID).collect(Collectors.toCollection(TreeSet::new));
        }
    }
}
