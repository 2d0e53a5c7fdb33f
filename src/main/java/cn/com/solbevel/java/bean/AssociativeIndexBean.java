/*
 * Marks an index as associative; it adds nothing to IndexBean's single index expression.
 */
package cn.com.solbevel.java.bean;

public class AssociativeIndexBean extends IndexBean {
}
