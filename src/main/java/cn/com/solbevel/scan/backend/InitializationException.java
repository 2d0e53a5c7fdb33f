package cn.com.solbevel.scan.backend;

/**
 * The back end could not be set up.
 */
public class InitializationException extends Exception {
}
