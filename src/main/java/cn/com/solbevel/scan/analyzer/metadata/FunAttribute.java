/*
 * Marker type for serializable attributes; it declares no methods itself.
 */
package cn.com.solbevel.scan.analyzer.metadata;

import java.io.Serializable;

public interface FunAttribute extends Serializable {
	
}
