/*
 * Static helpers for the stateful analyzer. They collect machines from stateful rules and record
 * which languages have requested rules. They also dump every machine of those languages to a file
 * and test whether an issue's primary node lies inside a C catch block.
 */
package cn.com.solbevel.scan.analyzer.stateful;

import cn.com.solbevel.java.rules.RuleSet;
import cn.com.solbevel.java.rules.Rules;
import cn.com.solbevel.java.rules.StatefulRule;
import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.scan.Main;
import cn.com.solbevel.scan.analyzer.stateful.metadata.GeneratedTransition;
import cn.com.solbevel.scan.analyzer.vuln.StatefulVulnerability;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.util.Util;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class StatefulAnalyzerHelper {
    /**
     * getRules records every language passed to it here, and dumpMachines walks this set.
     */
    private static Set<Language> langsSeen = EnumSet.noneOf(Language.class);

    /**
     * Orders machines by their rules via Util.compare so the dump lists them in rule order.
     */
    private static class RuleIDComparator implements Comparator<Machine> {
        @Override
        public int compare(final Machine a, final Machine b) {
            return Util.compare(a.getRule(), b.getRule(), 1);

        }
    }

    /**
     * Returns false when the primary node has no NST node or its language is not C. Otherwise it
     * walks outward through the enclosing blocks, returns true at the first catch block, and
     * returns false once no enclosing block is left.
     */
    public static boolean isFromCppCatch(final StatefulVulnerability vuln) {
        IRNode priNode = vuln.getPrimaryNode().getNSTNode();
        if (priNode == null) {
            return false;
        }
        if (!priNode.getLanguage().isC()) {
            return false;
        }
        boolean inCatch = false;
        for (IRBlock b = priNode.getEnclosingBlock();
             b != null;
             b = b.getEnclosingBlock()) {
            if (b.isCatchBlock()) {
                inCatch = true;
                break;
            }
        }
        return inCatch;
    }

    /**
     * Rules without a machine are skipped, so the list can be shorter than rules; order follows
     * the rule collection.
     */
    public static List<Machine> getMachines(final Collection<StatefulRule> rules) {
        List<Machine> ms = new ArrayList<>(rules.size());
        for (final StatefulRule sr : rules) {
            Machine m = sr.getMachine();
            if (m != null) {
                ms.add(m);
            }
        }
        return ms;
    }

    /**
     * Writes to "machine-dump" in the working directory, replacing any existing file. Each machine
     * describes itself using the given summary edges. Any exception is reported as an internal
     * warning instead of being thrown.
     */
    public static void dumpMachines(@NotNull Map<MachineState, Map<GeneratedTransition, GeneratedTransition>> summaryEdges) {
        final String fn = "machine-dump";
        Main.STDERR.println("Writing machines to file \"" + fn + "\"");
        try (PrintWriter out = new PrintWriter(new FileOutputStream(fn))) {
            for (final Language lang : langsSeen) {
                ArrayList<Machine> machines = new ArrayList<>(StatefulAnalyzer.getMachines(lang));
                machines.sort(new RuleIDComparator());
                for (final Machine m : machines) {
                    m.writeDescription(out, summaryEdges);
                }
            }
        }
        catch (Exception t) {
            MessageManager.warnInternal("Unable to dump machines", t);
        }
    }

    /**
     * The language is recorded in langsSeen, while the returned list is the rule set's full list
     * of stateful rules.
     */
    public static List<StatefulRule> getRules(final Language language) {
        langsSeen.add(language);
        RuleSet rs = Rules.getRuleSet();
        return rs.getAllStatefulRules();
    }

    public static Set<Language> getLangsSeen() {
        return langsSeen;
    }

    /**
     * Replaces the set itself; getRules then adds languages to whatever set was passed in.
     */
    public static void setLangsSeen(Set<Language> langsSeen) {
        StatefulAnalyzerHelper.langsSeen = langsSeen;
    }

}
