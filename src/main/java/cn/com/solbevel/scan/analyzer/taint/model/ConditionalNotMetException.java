package cn.com.solbevel.scan.analyzer.taint.model;

/**
 * Thrown when a required condition is not met.
 */
public class ConditionalNotMetException extends Exception {
}
