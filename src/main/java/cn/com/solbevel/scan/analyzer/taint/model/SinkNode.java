/*
 * Marker type: a linked node that stands for a sink, adding no methods.
 */
package cn.com.solbevel.scan.analyzer.taint.model;

public interface SinkNode extends LinkedNode {

}
