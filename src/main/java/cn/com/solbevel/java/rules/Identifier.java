/*
 * Contract for comparable identifiers that test function metadata for a match.
 */
package cn.com.solbevel.java.rules;

import cn.com.solbevel.scan.metadata.FunMeta;

import java.io.Serializable;

public interface Identifier extends Serializable, Comparable<Identifier> {
    boolean matches(FunMeta fun);
}
