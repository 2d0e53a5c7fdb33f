package cn.com.solbevel.scan.analyzer.vuln;

import cn.com.solbevel.parse.ir.SourceLocation;

/**
 * A point outside the analysed code through which a finding's data enters or leaves.
 */
public interface ExternalEntry {

    /**
     * Null when the entry has no place in the sources.
     */
    SourceLocation getSourceLocation();
}
