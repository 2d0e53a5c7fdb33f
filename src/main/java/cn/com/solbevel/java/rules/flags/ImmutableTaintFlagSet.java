/*
 * A read-only TaintFlagSet: each overridden mutator throws once the frozen flag is set, and
 * iteration is wrapped so that removal through the iterator is refused too.
 * getImmutableTaintFlagSet is the public entry point; it reuses sets that are already immutable
 * and returns EMPTY_SET for null or empty input.
 */
package cn.com.solbevel.java.rules.flags;

import java.util.Collection;
import java.util.Iterator;

import com.google.common.collect.Iterators;

/**
 * 不可修改的污点标签集合，构造完成后所有修改操作都抛出 UnsupportedOperationException
 */
public class ImmutableTaintFlagSet extends TaintFlagSet {

    /**
     * 父类构造时仍可加入元素，构造完成后才冻结
     */
    private final boolean frozen;

    /**
     * Package-private; the set is frozen as soon as this constructor finishes.
     */
    ImmutableTaintFlagSet() {
        frozen = true;
    }

    private ImmutableTaintFlagSet(TaintFlagSet flags) {
        super(flags);
        frozen = true;
    }

    /**
     * 已经不可修改的集合原样返回，否则返回一份不可修改的拷贝
     */
    public static TaintFlagSet getImmutableTaintFlagSet(TaintFlagSet flags) {
        if (flags instanceof ImmutableTaintFlagSet) {
            return flags;
        }
        // Null and empty inputs both map to the shared EMPTY_SET, so callers may pass null.
        if (flags == null || flags.isEmpty()) {
            return EMPTY_SET;
        }
        return new ImmutableTaintFlagSet(flags);
    }

    private void check() {
        // Each overridden mutator calls this before delegating, so the call fails before the
        // superclass changes anything.
        if (frozen) {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public boolean add(TaintFlag flag) {
        check();
        return super.add(flag);
    }

    @Override
    public boolean addAll(Collection<? extends TaintFlag> flags) {
        check();
        return super.addAll(flags);
    }

    @Override
    public boolean remove(Object flag) {
        check();
        return super.remove(flag);
    }

    @Override
    public boolean removeAll(Collection<?> flags) {
        check();
        return super.removeAll(flags);
    }

    @Override
    public boolean retainAll(Collection<?> flags) {
        check();
        return super.retainAll(flags);
    }

    @Override
    public void clear() {
        check();
        super.clear();
    }

    @Override
    public Iterator<TaintFlag> iterator() {
        // Guava's unmodifiable iterator throws UnsupportedOperationException on remove, which
        // closes the iterator path as well.
        return Iterators.unmodifiableIterator(super.iterator());
    }
}
