/*
 * Marks a trace issue that also exposes the taint vector it was built from.
 */
package cn.com.solbevel.scan.analyzer.taint;

import cn.com.solbevel.scan.analyzer.taint.vector.TaintVector;
import cn.com.solbevel.scan.analyzer.vuln.TraceIssue;

public interface TaintIssue extends TraceIssue {

    TaintVector getDataflow();

}
