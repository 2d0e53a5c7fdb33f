/*
 * Immutable wrapper around a configuration property's name.
 */
package cn.com.solbevel.util;

/**
 * The name of a configuration property.
 */
public class PropertyKey {

    /**
     * Compared by identity, as no equals is defined.
     */
    private final String key;

    public PropertyKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
