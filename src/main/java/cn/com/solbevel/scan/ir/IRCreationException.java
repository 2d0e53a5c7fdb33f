package cn.com.solbevel.scan.ir;

import cn.com.solbevel.scan.ir.nodes.IRNode;

/**
 * Indicates that a particular phase of IR creation encountered a particularly
 * unhealthy node.
 *
 */
public class IRCreationException extends RuntimeException {
	/**
	 * Stored as given, with no null check, for handlers to report where creation failed.
	 */
	public final IRNode sourceNode;
	public IRCreationException(IRNode source, String message) {
		super(message);
		this.sourceNode = source;
	}
}
