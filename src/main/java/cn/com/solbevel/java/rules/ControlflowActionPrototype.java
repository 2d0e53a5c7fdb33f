/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package cn.com.solbevel.java.rules;

public class ControlflowActionPrototype {}
