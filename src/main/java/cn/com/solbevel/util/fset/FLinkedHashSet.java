/*
 * Binds the copy-on-write set base to LinkedHashSet; with no public constructor, every instance
 * starts from emptySet and grows through the change methods.
 */
package cn.com.solbevel.util.fset;

import java.util.LinkedHashSet;
import java.util.Set;

/** A persistent set that iterates in the order its elements were first added. */
public class FLinkedHashSet<T> extends AbstractFSet<T, FLinkedHashSet<T>> {
    private static final FLinkedHashSet<Object> EMPTY = new FLinkedHashSet<>(new LinkedHashSet<>());

    @SuppressWarnings("unchecked")
    public static <T> FLinkedHashSet<T> emptySet() {
        return (FLinkedHashSet<T>) EMPTY;
    }

    private FLinkedHashSet(LinkedHashSet<T> elems) {
        super(elems);
    }

    @Override
    Set<T> copy() {
        return new LinkedHashSet<>(elems);
    }

    @Override
    FLinkedHashSet<T> wrap(Set<T> elems) {
        // The cast holds because copy always yields a LinkedHashSet.
        return new FLinkedHashSet<>((LinkedHashSet<T>) elems);
    }
}
