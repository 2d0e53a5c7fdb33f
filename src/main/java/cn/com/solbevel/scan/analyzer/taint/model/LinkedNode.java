/*
 * A node whose links can be iterated and that exposes a hash key.
 */
package cn.com.solbevel.scan.analyzer.taint.model;

public interface LinkedNode extends Node, Iterable<Link> {
	
	HashKey getHashKey();
	
	interface HashKey {
		
		boolean equals(Object other);

		int hashCode();
	}
}
