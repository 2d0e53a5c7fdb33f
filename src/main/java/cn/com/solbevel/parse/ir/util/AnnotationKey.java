package cn.com.solbevel.parse.ir.util;

/**
 * equals and hashCode are not overridden, so keys compare by identity: two keys built from the
 * same name are still different keys.
 */
public class AnnotationKey<T> {
    private String key;
    private boolean copyOnClone;

    /**
     *
     * Constructs an annotation key with the given name whose clone is default to be shallow copied.
     * @param key represent a AnnotationKey
     */
    public AnnotationKey(String key) {
        this(key, true);
    }

    /**
     *
     * Constructs an annotation key with the given name and whether this value should be shallow copied when the IRNode is cloned
     * @param key indicate a AnnotationKey
     * @param copyOnClone decide whether this value should be shallow copied
     */
    public AnnotationKey(String key, boolean copyOnClone) {
        this.key = key;
        this.copyOnClone = copyOnClone;
    }

    /**
     *
     * @return Returns true if the value should be shallow copied when the IRNode is cloned
     */
    public boolean copyOnClone() {
        return copyOnClone;
    }

    /**
     *
     * @return Returns string representation of key
     */
    @Override
    public String toString() {
        return key;
    }
}
