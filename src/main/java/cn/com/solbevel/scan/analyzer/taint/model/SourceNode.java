/*
 * Marker type: a linked node standing for a taint source, no methods added.
 */
package cn.com.solbevel.scan.analyzer.taint.model;

public interface SourceNode extends LinkedNode {

}
