/*
 * Three node categories used by the taint model: sinks, sources and entries.
 */
package cn.com.solbevel.scan.analyzer.taint.model;

public enum NodeType {
    SINK,
    SOURCE,
    ENTRY;
}
