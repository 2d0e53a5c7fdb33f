/*
 * Mutable holder for a single value that may be null; set replaces it, get returns it as is, and
 * getOrElse and isDefined both treat null content as empty.
 */
package cn.com.solbevel.scan.util;

import org.jetbrains.annotations.Nullable;

public class Box<T> {

    public Box(final T contents) {
        this.set(contents);
    }

    public void set(final T contents) {
        this.contents = contents;
    }

    public T get() {
        return this.contents;
    }

    @Nullable
    public T getOrElse(final T alternative) {
        if (this.contents != null)
            return this.contents;
        return alternative;
    }

    public boolean isDefined() {
        if (this.contents != null)
            return true;
        return false;
    }

    protected T contents;
}
