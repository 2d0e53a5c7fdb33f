/*
 * Contract for a pass that prunes a set of vulnerabilities in place, given the back end, and
 * reports a name; the filters here prefix their worker error logs with that name. A default helper
 * lowers the analyzer issue counters for a vulnerability by its type.
 */
package cn.com.solbevel.scan.backend;

import cn.com.solbevel.scan.analyzer.stateful.nullptr.NullPtrIssue;
import cn.com.solbevel.scan.analyzer.taint.TaintPropagationIssue;
import cn.com.solbevel.scan.analyzer.vuln.SemanticVulnerability;
import cn.com.solbevel.scan.analyzer.vuln.StatefulMetaVulnerability;
import cn.com.solbevel.scan.analyzer.vuln.StatefulVulnerability;
import cn.com.solbevel.scan.analyzer.vuln.StructuralVulnerability;
import cn.com.solbevel.scan.analyzer.vuln.Vulnerability;
import cn.com.solbevel.scan.util.Timer;

import java.util.Set;

/**
 * 分析结果过滤接口。
 */
public interface ResultFilter extends Filter {
    
    /**
     * 执行结果过滤操作。
     */
    void filter(Set<Vulnerability> vulns, BackEnd backEnd);
    
    String name();
    
    /**
     * The first matching instanceof branch wins, so at most one counter is decremented per call,
     * and a type matching no branch changes no counter.
     */
    default void adjustScaStateCounts(Vulnerability vuln) {
        if (vuln instanceof TaintPropagationIssue) {
            Timer.decrementCounter("Taint.issueCount");
        } else if (vuln instanceof StructuralVulnerability) {
            Timer.decrementCounter("StructuralAnalyzer.issues");
        } else if (vuln instanceof SemanticVulnerability) {
            Timer.decrementCounter("SemanticAnalyzer.issues");
        } else if (vuln instanceof StatefulVulnerability) {
            Timer.decrementCounter("StatefulAnalyzer.issues");
        } else if (vuln instanceof StatefulMetaVulnerability) {
            Timer.decrementCounter("StatefulAnalyzer.issues");
        } else if (vuln instanceof NullPtrIssue) {
            Timer.decrementCounter("StatefulAnalyzer.issues");
        }
    }
    
}
