/*
 * Placeholder entry that stands for the entries that were dropped.
 */
package cn.com.solbevel.scan.analyzer.vuln;

import cn.com.solbevel.parse.ir.SourceLocation;

/**
 * Marks that a node held more external entries than were kept.
 */
public class TruncatedExternalEntry implements ExternalEntry {

    @Override
    public SourceLocation getSourceLocation() {
        // Always null, since the marker stands for no single place in the sources.
        return null;
    }
}
