/*
 * Contract for a location that reports whether it is an alias and exposes that location.
 */
package cn.com.solbevel.scan.analyzer.util;

public interface AliasableLoc {
  public boolean isAlias();
  public Location getLoc();
  public int hashCode();
  public boolean equals(Object rhs);
  public String toString();
}
