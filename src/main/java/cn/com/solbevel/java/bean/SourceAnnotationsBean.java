/*
 * Marker interface that declares no methods.
 */
package cn.com.solbevel.java.bean;

public interface SourceAnnotationsBean {
}
