package cn.com.solbevel.scan.util.collections;

import cn.com.solbevel.scan.util.Func2;
import cn.com.solbevel.util.Func;
import cn.com.solbevel.util.IndentPrinter;
import cn.com.solbevel.util.Util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * A tree of values indexed by key paths.
 *
 * <p>
 * Each node of the tree may hold a value; a lookup returns the value of the deepest node along the
 * given path that holds one. Values must not be {@code null}.
 *
 * @param <T> the type of the contents of the field map
 */
public final class FieldMap<T> implements Iterable<T> {
    // ****** STATIC TYPES ****** //
    /**
     * Builds a chain of nodes along the rest of the key, with the value at its end.
     */
    private static <T> Node<T> mkPathWithLeafValue(Iterator<?> key, T value) {
        // Example: key [a, b] with value v gives (null){a: (null){b: (v)}}.
        if (!key.hasNext()) {
            return new Node<T>(value);
        }
        else {
            return new Node<T>(null, Node.<T>mkMap(key.next(), mkPathWithLeafValue(key, value)));
        }
    }

    /**
     * Mutates base in place and returns it, or a new chain when base is null. At the end of the
     * key it sets the value and drops the whole subtree below. Every value in that subtree, the
     * old one at the node included, goes to clobbered when it is non-null.
     */
    private static <T> Node<T> putDeep(Node<T> base, Iterator<?> key, T value, Collection<? super T> clobbered) {
        if (base == null) {
            return mkPathWithLeafValue(key, value);
        }
        if (!key.hasNext()) {
            if (clobbered != null) {
                // Collect before overwriting, since the old subtree is gone after the next two
                // lines.
                Iterator<T> it = new IteratorImpl<T>(base);
                while (it.hasNext()) {
                    clobbered.add(it.next());
                }
            }
            base.setValue(value);
            // Dropping the children means putting at [a] removes whatever was stored under [a, b].
            base.setSub(null);
        }
        else {
            Object keyPart = key.next();
            if (base.getSub() == null) {
                base.setSub(mkMap()).put(keyPart, mkPathWithLeafValue(key, value));
            }
            else {
                Node<T> child = base.getSub().get(keyPart);
                Node<T> newChild = putDeep(child, key, value, clobbered);
                if (child == null) {
                    base.getSub().put(keyPart, newChild);
                }
                // if child was non-null, we don't need to do anything:
                // its previous pointer in the map is still there.
            }
        }
        return base;
    }

    /**
     * Nodes already on the path keep their values and take none from values. Each newly built node
     * takes the next one, and the node at the end of the key takes one. values must hold exactly
     * that many.
     */
    private static <T> Node<T> setDeep(Node<T> base, Iterator<?> key, Iterator<? extends T> values) {
        if (base == null) {
            return mkPathWithValues(key, values);
        }
        if (!key.hasNext()) {
            base.setValue(values.next());
            assert !values.hasNext() : values.next();
            base.setSub(null);
        }
        else {
            Object keyPart = key.next();
            if (base.getSub() == null) {
                base.setSub(mkMap()).put(keyPart, mkPathWithValues(key, values));
            }
            else {
                Node<T> child = base.getSub().get(keyPart);
                Node<T> newChild = setDeep(child, key, values);
                if (child == null) {
                    base.getSub().put(keyPart, newChild);
                }
                // if child was non-null, we don't need to do anything:
                // its previous pointer in the map is still there.
            }
        }
        return base;
    }

    /**
     * Builds a chain of nodes along the rest of the key, taking one value per node.
     */
    private static <T> Node<T> mkPathWithValues(Iterator<?> key, Iterator<? extends T> values) {
        // Values for intermediate nodes may be null; only the last node's value must be non-null.
        T value = values.next();
        if (key.hasNext()) {
            Object keyPart = key.next();
            Node<T> child = mkPathWithValues(key, values);
            return new Node<T>(value, Node.<T>mkMap(keyPart, child));
        }
        else {
            assert value != null;
            assert !values.hasNext() : values.next();
            return new Node<T>(value);
        }
    }

    // ****** MUTABLE STATE ****** //
    private Node<T> top;

    // ****** CONSTRUCTOR(S),INITIZALIZATION ****** //
    public FieldMap() {
        this(null);
    }

    private FieldMap(Node<T> top) {
        this.top = top;
    }

    // ****** SMALL MACHINES ****** //
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object otherk) {
        if (!(otherk instanceof FieldMap)) {
            return false;
        }
        @SuppressWarnings("unchecked")
        FieldMap<T> other = Util.cast(otherk);
        return equals(other);
    }

    /** Type-strong version of {@link #equals(Object)}. */
    public boolean equals(FieldMap<T> other) {
        assert other != null;
        // Node equality compares values and child maps recursively, so insertion order does not
        // matter.
        return Util.eq(top, other.top);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        if (top == null) {
            return 0;
        }
        return top.hashCode();
    }

    private <S extends T> Node<T> copyNode(Node<S> node) {
        if (node == null) {
            return null;
        }
        // Copies the tree structure only; keys and values are the same objects in both trees.
        return new Node<T>(node.getValue(), copyMap(node.getSub()));
    }

    private <S extends T> HashMap<Object, Node<T>> copyMap(HashMap<Object, Node<S>> map) {
        if (map == null) {
            return null;
        }

        // Sized so all entries fit without a rehash.
        HashMap<Object, Node<T>> newMap = mkMap(map.size());
        for (Map.Entry<Object, Node<S>> e : map.entrySet()) {
            newMap.put(e.getKey(), copyNode(e.getValue()));
        }

        return newMap;
    }

    // ****** PUT VARIANT MACHINES ****** //
    /**
     * Insert a new mapping using an iterator.
     *
     * @param key the key to use
     * @param value the value to insert
     */
    public void put(Iterator<?> key, T value) {
        put(key, value, null);
    }

    /**
     * The version of put which keeps track of whatever it put over.
     */
    public void put(Iterator<?> key, T value, Collection<? super T> clobbered) {
        // A null value would give a node with neither value nor children once the subtree is
        // dropped.
        assert value != null;
        top = putDeep(this.top, key, value, clobbered);
    }

    /**
     * Insert a new mapping using an iterable.
     *
     * @param key the key to use
     * @param value the value to insert
     */
    public void put(Iterable<?> key, T value) {
        put(key, value, null);
    }

    /**
     * The version of put which keeps track of whatever it put over.
     */
    public void put(Iterable<?> key, T  value, Collection<? super T> clobbered) {
        assert value != null;
        top = putDeep(this.top, key.iterator(), value, clobbered);
    }

    /**
     * Overwrites the value at the end of key and drops its subtree without reporting what was
     * lost.
     */
    public void setPath(Iterator<?> key, Iterator<? extends T> values) {
        top = setDeep(this.top, key, values);
    }

    // ****** GET VARIANT MACHINES ****** //
    /**
     * The best (longest) match for a path in a {@link FieldMap}.
     * This also includes the {@code depth} that the match was at.
     */
    public static final class Match<T> {

        // ****** FINAL STATE ****** //

        /**
         * The value associated with our key.
         */
        public final T value;

        /**
         * The number of key parts beyond the node that holds the value.
         */
        public final int depth;

        // ****** CONSTRUCTOR ****** //
        public Match(T value, int depth) {
            assert value != null;
            this.value = value;
            this.depth = depth;
        }

        // ****** SMALL MACHINES ****** //
        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof Match && equals((Match) o)) {
                return true;
            }
            return false;
        }

        /** Type-strong version. */
        public boolean equals(Match<?> other) {
            if (value.equals(other.value) && depth == other.depth) {
                return true;
            }
            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int hashCode() {
            return value.hashCode() + depth;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            return "(" + value + ", depth = " + depth + ")";
        }
    }

    /**
     * Use an iterator to get.
     *
     * @param key the key
     * @return the deepest match along the key, or {@code null} if no node along it holds a value.
     */
    public Match<T> get(Iterator<?> key) {
        // Walks down while nodes exist, keeping the last value seen. depth restarts at 0 on every
        // valued node and counts the steps after it.
        Node<T> current = top;
        T deepest = null;
        int depth = 0;
        while (current != null) {
            if (current.getValue() != null) {
                deepest = current.getValue();
                depth = 0;
            }

            if (!key.hasNext()) {
                break;
            }
            else if (current.getSub() != null) {
                // A missing key part makes current null and ends the loop; that step is already
                // counted in depth.
                current = current.getSub().get(key.next());

                depth++;
            }
            else {
                // leaf: the key goes on past the tree
                assert current.getValue() != null : "useless node";
                break;
            }
        }

        // The key iterator may be left partly consumed here.
        if (deepest == null) {
            return null;
        }
        else {
            // Key parts past the end of the tree still count toward depth.
            while (key.hasNext()) {
                depth++;
                key.next();
            }
            return new Match<T>(deepest, depth);
        }
    }

    /**
     * Same walk as get, without tracking depth.
     */
    public T getV(Iterator<?> key) {
        Node<T> current = top;
        T deepest = null;
        while (current != null) {
            if (current.getValue() != null) {
                deepest = current.getValue();
            }

            if (!key.hasNext()) {
                break;
            }
            else if (current.getSub() != null) {
                current = current.getSub().get(key.next());
            }
            else {
                // leaf: the key goes on past the tree
                assert current.getValue() != null : "useless node";
                break;
            }
        }

        return deepest;
    }

    /**
     * Version of get that uses an iterable.
     */
    public Match<T> get(Iterable<?> key) {
        return get(key.iterator());
    }

    public T getV(Iterable<?> key) {
        return getV(key.iterator());
    }

    /**
     * Removes the node at the full key together with everything below it. It also drops the chain
     * of ancestors that would be left with neither a value nor another child. If the key leads off
     * the tree before its end, nothing changes. An empty key clears the whole map.
     */
    public void remove(Iterator<?> key) {
        Node<T> current = top, deepestNonTrivialNode = null;
        Object deepestNonTrivialNodeKey = null;

        while (current != null) {
            if (!key.hasNext()) {
                // cut the path below the deepest node that is still needed
                if (deepestNonTrivialNode == null) {
                    // No ancestor needs to stay, so the whole tree goes.
                    top = null;
                }
                else {
                    Node<T> removed = deepestNonTrivialNode.getSub().remove(deepestNonTrivialNodeKey);
                    assert removed != null;
                }

                break;
            }

            if (current.getSub() == null) {
                assert current.getValue() != null : "useless node";
                break;
            }

            Object keyPart = key.next();
            // A node must stay if it holds a value or has another child. The cut is made at the
            // deepest such node, on the edge toward the key.
            boolean isNonTrivial = current.getSub().size() > 1 || current.getValue() != null;

            if (isNonTrivial) {
                deepestNonTrivialNode = current;
                deepestNonTrivialNodeKey = keyPart;
            }
            current = current.getSub().get(keyPart);
        }
    }

    public void remove(Iterable<?> key) {
        remove(key.iterator());
    }

    // ****** ITERATION MACHINES ****** //
    private static class IteratorImpl<T> implements Iterator<T> {
        // every next element returns a value

        private Marker<T> current;

        private static class Marker<T> {
            public final Marker<T> parent;
            public final Iterator<Node<T>> iterator;

            public Marker(Marker<T> parent, Iterator<Node<T>> iterator) {
                assert iterator.hasNext();
                this.iterator = iterator;

                // compress to always have items, so we can answer hasNext() and next() in O(1).
                if (parent != null && !parent.iterator.hasNext()) {
                    this.parent= parent.parent;
                }
                else {
                    this.parent = parent;
                }
            }
        }

        public IteratorImpl(Node<T> top) {
            if (top != null) {
                current = new Marker<T>(null, Collections.singletonList(top).iterator());
            }
            else {
                current = null;
            }
            assert current == null || current.iterator.hasNext();
        }

        /**
         * {@inheritDoc}
         * (O(1))
         */
        @Override
        public boolean hasNext() {
            assert current == null || current.iterator.hasNext();
            if (current != null) {
                // Because of the compression, a non-null marker always means another value exists.
                return true;
            }
            return false;
        }

        /**
         * {@inheritDoc}
         * (O(d))
         */
        @Override
        public T next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            assert current != null;
            Node<T> n = current.iterator.next();
            // A valueless node always has children, so this descends until it reaches a value.
            while (n.getValue() == null) {
                assert !n.isLeaf() :"useless node";
                current = new Marker<T>(current, n.getSub().values().iterator());
                n = current.iterator.next();
            }

            T ret = n.getValue();
            // Children are visited next, after this node's value.
            if (n.getSub() != null && !n.getSub().isEmpty()) {
                // push down
                current = new Marker<T>(current, n.getSub().values().iterator());
            }
            else {
                // pull up
                if (!current.iterator.hasNext()) {
                    // One step up is enough, since the parent chain holds no exhausted markers.
                    current = current.parent;
                }
            }
            // by whatever of the two if's we took, this invariant will hold.
            assert current == null || current.iterator.hasNext();
            return ret;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

    }

    /**
     * {@inheritDoc}
     * ({@link Iterator#remove()} is not supported.)
     */
    @Override
    public Iterator<T> iterator() {
        return new IteratorImpl<T>(top);
    }

    // ****** COPY MACHINE ****** //
    /**
     * Return a deep copy of the field map so that modifications to either one don't affect the other one.
     */
    public FieldMap<T> copy() {
        // The tree structure is copied, but the stored values are shared with the original.
        return new FieldMap<T>(copyNode(top));
    }

    // ****** FUNCTOR ****** //
    private static <T, R> HashMap<Object, Node<R>> mapMap(Func<? super T, ? extends R> func, HashMap<Object, Node<T>> map) {
        if (map == null) {
            return null;
        }

        HashMap<Object, Node<R>> newMap = mkMap(map.size());
        for (Map.Entry<Object, Node<T>> e : map.entrySet()) {
            newMap.put(e.getKey(), mapNode(func, e.getValue()));
        }

        return newMap;
    }

    private static <T, R> Node<R> mapNode(Func<? super T, ? extends R> func, Node<T> node) {
        if (node == null) {
            return null;
        }

        // Valueless nodes stay valueless. func must not return null for a leaf's value, or the
        // node is left with neither value nor children.
        R newValue = null;
        if (node.getValue() != null) {
            newValue = func.apply(node.getValue());
        }
        return new Node<R>(newValue, mapMap(func, node.getSub()));
    }

    /**
     * Return a new field map with the same structure and every value passed through {@code func}.
     */
    public <R> FieldMap<R> map(Func<? super T, ? extends R> func) {
        return new FieldMap<R>(mapNode(func, top));
    }

    // ****** MERGE MACHINES ****** //
    private static <T> Node<T> destructiveMergeRec(Func2<? super T, ? super T, ? extends T> func, Node<T> x, Node<T> y) {
        if (x == null) {
            return y;
        }
        if (y == null) {
            return x;
        }

        // Both values present: combined with func. Only x's: kept. Otherwise y's value, which may
        // be null, is taken.
        if (x.getValue() != null) {
            if (y.getValue() != null) {
                x.setValue(func.apply(x.getValue(), y.getValue()));
                assert x.getValue() != null;
            }
        }
        else{
            // y.getValue() may be null
            x.setValue(y.getValue());
        }

        if (y.getSub() == null) {
            return x;
        }
        if (x.getSub() == null) {
            // y's child map is adopted, not copied.
            x.setSub(y.getSub());
            return x;
        }

        // Matching children are removed from y as they are merged. Afterwards y's map holds only
        // keys that x lacks.
        for (Map.Entry<Object, Node<T>> e : x.getSub().entrySet()) {
            Object key = e.getKey();
            Node<T> otherChild = y.getSub().remove(key);
            if (otherChild != null) {
                Node<T> meChild = e.getValue();
                e.setValue(destructiveMergeRec(func, meChild, otherChild));
            }
        }

        // children only present in y are moved over as they are
        for (Map.Entry<Object, Node<T>> e : y.getSub().entrySet()) {
            // Cannot displace anything, because all shared keys were removed from y above.
            Object displaced = x.getSub().put(e.getKey(), e.getValue());
            assert displaced == null : displaced;
        }

        return x;
    }

    /**
     * Merge {@code y} into {@code x} in place, combining values present in both with {@code func}.
     * Parts of {@code y} are reused and modified, so {@code y} should not be used afterwards.
     */
    public static <T> FieldMap<T> destructiveMerge(Func2<? super T, ? super T, ? extends T> func, FieldMap<T> x, FieldMap<T> y) {
        assert x != null;
        assert y != null;
        assert func != null;

        x.top = destructiveMergeRec(func, x.top, y.top);
        return x;
    }

    public void putAll(FieldMap<? extends T> other) {
        // Nodes from other are copied, so the two maps stay independent afterwards.
        this.top = putAllRec(this.top, other.top);
    }

    private <S extends T> Node<T> putAllRec(Node<T> me, Node<S> other) {
        if (other == null) {
            return me;
        }

        // A value in other replaces this node and its whole subtree, as put does. Example: this
        // holds [a] and [a, b], other holds [a]; the result holds only other's [a].
        if (other.getValue() != null || me == null) {
            // copy other into whatever
            return copyNode(other);
        }

        // no value, we have something and they have something
        assert !other.isLeaf() : "useless node";

        // This node has a value but no children, so it gains a copy of other's children.
        if (me.isLeaf()) {
            me.setSub(copyMap(other.getSub()));
            return me;
        }

        for (Map.Entry<Object, Node<S>> e : other.getSub().entrySet()) {
            Object key = e.getKey();
            @SuppressWarnings("unchecked")
            Node<T> meChild = me.getSub().get(key);
            Node<S> otherChild = e.getValue();
            me.getSub().put(key, this.<S>putAllRec(meChild, otherChild));
        }
        return me;
    }

    // ****** EXTERNAL MEMORY INTERFACE ****** //
    /**
     * Dump out the field map to the given {@link PrintWriter}.
     */
    public void dump(PrintWriter outk) {
        IndentPrinter out = new IndentPrinter(outk);
        dump(out, top);
    }

    public void dump(IndentPrinter out) {
        dump(out, top);
    }

    public void dump(IndentPrinter out, Node<T> n) {
        if (n == null) {
            return;
        }
        // Output shape: value in parentheses, then children one per indented line inside braces.
        if (n.getValue() != null) {
            out.print(" (" + n.getValue() + ")");
        }
        else if (n.isLeaf()) {
            // Flags a node with neither value nor children.
            out.print(" " + "(***USELESS***)");
        }
        if (!n.isLeaf()) {
            out.println(" {");
            out.indent();
            for (Map.Entry<Object, Node<T>> e : n.getSub().entrySet()) {
                out.print(e.getKey());
                dump(out, e.getValue());
            }
            out.dedent();
            out.print("}");
        }
        out.println();
    }

    /**
     * Return the dump as a string.
     */
    public String dump() {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);

        dump(pw);

        pw.flush();

        return sw.getBuffer().toString();
    }

    // ****** NODE TYPE ****** //
    private static class Node<T> {
        // ****** STATE ****** //
        /**
         * May be {@code null} only if the node has children.
         */
        private T value;
        /**
         * May be {@code null} or empty only if the node has a value.
         */
        private HashMap<Object, Node<T>> sub;

        // ****** CONSTRUCTOR ****** //
        public Node(T value) {
            assert value != null;
            this.value = value;
            this.sub = null;
        }

        public Node(T value, HashMap<Object, Node<T>> sub) {
            this.value = value;
            this.sub = sub;
        }

        public static <T> HashMap<Object, Node<T>> mkMap(Object keyPart, Node<T> child) {
            HashMap<Object, Node<T>> map = FieldMap.mkMap();
            map.put(keyPart, child);
            return map;
        }

        // ****** OVERRIDDEN ****** //
        /**
         * {@inheritDoc}
         */
        @Override
        public boolean equals(Object otherK) {
            if (!(otherK instanceof Node)) {
                return false;
            }
            @SuppressWarnings("unchecked")
            Node<T> other = Util.cast(otherK);
            return equals(other);
        }

        // typed overload
        public boolean equals(Node<T> other) {
            boolean bothNoChildren = (this.sub == null || this.sub.isEmpty())
                    && (other.sub == null || other.sub.isEmpty());
            if (eq(this.value, other.value) && (bothNoChildren || eq(this.sub, other.sub))) {
                return true;
            }
            return false;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int hashCode() {
            // XOR of the value and child-map hashes; equal nodes have equal hashes.
            int h = 0;
            if (value != null) {
                h ^= value.hashCode();
            }
            if (sub != null) {
                h ^= sub.hashCode();
            }
            return h;
        }

        // ****** GET/SET ****** //
        public boolean isLeaf() {
            // Also checks that a leaf has a value.
            boolean isLeaf = this.sub == null || this.sub.isEmpty();
            assert !isLeaf || this.value != null : "useless node";
            return isLeaf;
        }

        // ****** HELPER FUNCTIONS ****** //
        private static <T> boolean eq(T a, T b) {
            if (a == null) {
                if (b == null) {
                    return true;
                }
                return false;
            }
            else if (b == null || !a.equals(b)) {
                return false;
            }
            return true;
        }

        // **** GET/SET ****** //
        public void set(T value) {
            assert value != null;
            this.value = value;
        }

        public T get() {
            return this.value;
        }

        public T getValue() {
            return this.value;
        }

        public void setValue(T value) {
            this.value = value;
        }

        public HashMap<Object, Node<T>> getSub() {
            return sub;
        }
        public HashMap<Object, Node<T>> setSub(HashMap<Object, Node<T>> sub) {
            this.sub = sub;
            return sub;
        }
    }

    // ****** STATIC HELPER FUNCTIONS ****** //
    private static <K, V> HashMap<K, V> mkMap() {
        // LinkedHashMap keeps insertion order, so iteration and dump follow insertion order.
        return new LinkedHashMap<K, V>(INITIAL_HASH_MAP_CAPACITY);
    }

    private static <K, V> HashMap<K, V> mkMap(int numElements) {
        return new LinkedHashMap<K, V>(calcHashMapCapacity(numElements));
    }

    private static final int INITIAL_HASH_MAP_CAPACITY = 4;

    // numElements * 4 / 3, rounded up
    private static int calcHashMapCapacity(int numElements) {
        int n = 4;
        int d = 3;

        // Capacity for the default 0.75 load factor. Examples: 3 elements give (12 + 2) / 3 = 4; 4
        // elements give (16 + 2) / 3 = 6.
        return (n * numElements + d - 1) / d;
    }
}
