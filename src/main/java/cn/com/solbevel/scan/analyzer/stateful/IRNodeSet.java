/*
 * Immutable set of IRWrapper values backed by a persistent FSet. Each update returns the receiver,
 * or for union and intersection the other operand, when the result equals it, and wraps a new
 * IRNodeSet only for a genuinely new set. contains, with and less first run the element through
 * adjustNode, so an address-of on an array element is stored and looked up as a wrapper of the
 * array base. Equality and hashing delegate to the backing set.
 */
package cn.com.solbevel.scan.analyzer.stateful;

import cn.com.solbevel.parse.ir.IROperators;
import cn.com.solbevel.scan.ir.nodes.IRArrayAccess;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IROpExp;
import cn.com.solbevel.util.fset.FHashSet;
import cn.com.solbevel.util.fset.FSet;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

/**
 * An immutable container which can be used to collect IRWrappers and
 * perform fast set operations on them. A reference to an array element
 * is stored and looked up as the array base it belongs to.
 */

public class IRNodeSet implements Iterable<IRWrapper> {

    /**
     * Returns one shared instance, so every empty set built this way is the same object.
     */
    public static IRNodeSet emptySet() {
        return EMPTY;
    }
    
    private IRNodeSet() {
        set = FHashSet.emptySet();
    }
    
    private IRNodeSet(@NotNull FSet<IRWrapper> set) {
        this.set = set;
    }
    
    public Iterator<IRWrapper> iterator() {
        return set.iterator();
    }
    
    public boolean isEmpty() {
        return set.isEmpty();
    }
    
    public boolean contains(@NotNull IRWrapper node) {
        return set.contains(adjustNode(node));
    }
    
    /**
     * Identity comparison: when the FSet hands back the same instance (nothing changed), no new
     * IRNodeSet is allocated.
     */
    public @NotNull IRNodeSet with(@NotNull IRWrapper node) {
        FSet<IRWrapper> update = set.with(adjustNode(node));
        if (update != set) {
            return new IRNodeSet(update);
        }
        return this;
    }
    
    public @NotNull IRNodeSet less(@NotNull IRWrapper node) {
        FSet<IRWrapper> update = set.less(adjustNode(node));
        if (update != set) {
            return new IRNodeSet(update);
        }
        return this;
    }
    
    /**
     * Uses equals rather than identity, returning an existing operand when the result matches it.
     * The elements are not adjusted here because they were already adjusted when they were added.
     */
    public @NotNull IRNodeSet intersection(@NotNull IRNodeSet other) {
        FSet<IRWrapper> update = set.intersection(other.set);
        if (update.equals(set)) {
        	return this;
        }
        if (update.equals(other.set)) {
        	return other;
        }
        return new IRNodeSet(update);
    }
    
    public @NotNull IRNodeSet union(@NotNull IRNodeSet other) {
        FSet<IRWrapper> update = set.union(other.set);
        if (update.equals(set)) {
        	return this;
        }
        if (update.equals(other.set)) {
        	return other;
        }
        return new IRNodeSet(update);
    }

    
    /**
     * Example: for a REF operation whose operand is an array access such as the address of a[i],
     * this returns IRWrapper.get of the access's base, so the addresses of a[0] and a[1] map to
     * the same element. Every other node passes through unchanged.
     */
    private @NotNull IRWrapper adjustNode(@NotNull IRWrapper nst) {
        IRNode node = nst.getNST();
        if (node instanceof IROpExp &&
                ((IROpExp) node).getOperator() == IROperators.REF) {
            IRExpression e = ((IROpExp) node).getLhs();
            if (e instanceof IRArrayAccess) {
                IRNode array = ((IRArrayAccess) e).getBase();
                return IRWrapper.get(array);
            }
        }
        return nst;
    }
    
    public int hashCode()  {
        return set.hashCode();
    }
    
    public boolean equals(@NotNull Object o) {
        return this == o ||
               (o instanceof IRNodeSet &&
                set.equals(((IRNodeSet) o).set));
    }
    
    public String toString() {
        return set.toString();
    }

    
    private static final IRNodeSet EMPTY = new IRNodeSet();
    
    private final FSet<IRWrapper> set;
    
}
