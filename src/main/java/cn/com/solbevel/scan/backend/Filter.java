/*
 * Marker supertype of result filters and rule filters; it declares no members.
 */
package cn.com.solbevel.scan.backend;

public interface Filter {
	
}
