/*
 * Models access paths, which are immutable sequences of selectors (fields, globals, map keys,
 * array indexes, * and &) that describe how to reach memory from a base object. It also defines
 * Trie and STrie, persistent maps from such paths to sets of values. Paths are built by composing
 * onto IDENTITY, and every empty path produced here is that one instance, which the trie code
 * tests with ==. A Trie node caches its subtree's hash and value count; Builder fills nodes in
 * place before handing them over, while other operations create new nodes and share untouched
 * subtrees. Selector matching lets unknown indexes and keys stand in for known ones during select
 * and extract, and STrie keeps sorted value sets so tries can be ordered.
 */
package cn.com.solbevel.scan.model;

import cn.com.solbevel.java.common.SkyCSharpConfig;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.analyzer.constants.IntegerConstant;
import cn.com.solbevel.scan.analyzer.constants.StringConstant;
import cn.com.solbevel.scan.analyzer.taint.model.TaintModel;
import cn.com.solbevel.scan.ir.util.Tools;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.metadata.FieldMeta;
import cn.com.solbevel.scan.metadata.StorageMeta;
import cn.com.solbevel.scan.util.serialization.BackEndSerializable;
import cn.com.solbevel.util.Util;
import cn.com.solbevel.util.fset.FHashSet;
import cn.com.solbevel.util.fset.FSet;
import cn.com.solbevel.util.fset.FTreeMap;
import cn.com.solbevel.util.fset.FTreeSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map.Entry;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Stack;

import org.apache.commons.lang3.tuple.Triple;
import org.jetbrains.annotations.NotNull;

/**
 * An {@code AccessPath} represents a sequence of operations relative to a particular
 * object on the heap. For example, the access path {@code .foo[2].bar.*} starts with
 * the attribute {@code foo} on an implicit base object (the base object is
 * context-dependent!), followed by the element with index 2, followed by the
 * attribute {@code bar}, followed by a read from the referenced memory cell.
 *
 * <p>
 * The {@code AccessPath} objects are immutable.
 *
 */

public final class AccessPath implements Iterable<AccessPath.Selector>, Comparable<AccessPath>, BackEndSerializable
{
    public static final String ACCESS_PATH_INSTANCE_COUNTER_NAME = "AccessPath.canonicalInstances";

    /**
     * 最初节点.
     */
	public static final AccessPath IDENTITY = new AccessPath(new LinkedList<Selector>(), -1);

	/**
	 * 选择器序列，从头到尾存储.
	 */
	private final LinkedList<Selector> path;

	/**
	 * 别名屏障的位置，-1 表示没有.
	 */
	private final int aliasBarrierPos;

	/**
	 * Represents a field or map access.
	 */
	public interface Selector extends Comparable<Selector>, Serializable
	{
		/**
		 * Check whether this selector matches the given one. This differs from #equals
		 * because there may be symmetric however non-transitive selection semantics.
		 * For Javascript, however, we want A == *, B == * and A matching B to be three
		 * separate things.
		 *
		 * @param o	The selector to compare against
		 * @return	true if {@code this} should be considered equal to {@code o} for the
		 *          purpose of matching in javascript
		 */
		boolean matches(Selector o);
	}

	/**
	 * Base for selectors that exist as one shared instance: matching is plain equality, and
	 * ordering against a different selector falls back to class names, which separates the
	 * anonymous singletons because each is its own class.
	 */
	private static abstract class SingletonSelector implements Selector {
		@Override
		public boolean matches(Selector o) {
			return equals(o);
		}

		@Override
		public int compareTo(@NotNull Selector o) {
			if (this == o) return 0;
			return getClass().getName().compareTo(o.getClass().getName());
		}
	}

	/**
	 * Represents an element in an array or member of a collection.
	 */
	public interface ElementSelector extends Selector
	{
		/**
		 * True for a concrete index or key; false for the wildcard forms, which
		 * Trie.selectInternal widens to every matching child.
		 */
		boolean isKnown();

		/**
		 * The wildcard counterpart whose subtree Trie.selectInternal merges in when selecting a
		 * known element; MapKey and ArrayIndex return their UNKNOWN constants here.
		 */
		ElementSelector getUnknown();
	}

	/**
	 * Lets a shared singleton also act as an element selector, inheriting identity-style matching
	 * and class-name ordering.
	 */
	private static abstract class SingletonElementSelector extends SingletonSelector implements ElementSelector {
	}

	/**
	 * A trie-based map from access paths to sets of values.
	 */
	public static class Trie<V> implements Iterable<Triple<AccessPath, AccessPath, FSet<V>>>
	{
        /**
         * Fills a trie by editing its nodes in place, unlike the Trie operations that build new
         * nodes; getTrie then hands the root over and disables the builder.
         */
        public static class Builder<V>
        {
            protected FSet<V> emptyValueSet;
            protected Node<V> root;

            public Builder() {
                this.emptyValueSet = FHashSet.<V>emptySet();
                this.root = new Node<V>(emptyValueSet);
            }

            /**
             * Lets STrie.Builder choose the empty set type, so every node it creates starts from
             * an FTreeSet instead of an FHashSet.
             */
            protected Builder(FSet<V> emptyValueSet) {
                this.emptyValueSet = emptyValueSet;
                this.root = new Node<V>(this.emptyValueSet);
            }

            public Trie<V> getTrie() {
                // Nulling root makes every later putNew or merge throw IllegalStateException,
                // since the nodes now belong to the returned trie.
                Trie<V> trie = new Trie<V>(root);
                root = null;
                return trie;
            }

            public void putNew(AccessPath path, V value) {
                if (root == null)
                    throw new IllegalStateException();

                // putInternal first adds the value's hash and a size of 1 to each node on the
                // chain, then the value joins the last node's set. The counts are added without
                // checking membership, so the value must not already be stored at this path or it
                // would be counted twice.
                Node<V> node = putInternal(path, value.hashCode(), 1);
                node.values = node.values.with(value);
            }

            public void putNew(AccessPath path, Set<V> values) {
                if (root == null)
                    throw new IllegalStateException();

                // Adds values.hashCode() and values.size() along the chain, relying on a set's
                // hash being the sum of its element hashes; as with the single-value form, the
                // values must be new at this path.
                Node<V> node = putInternal(path, values.hashCode(), values.size());
                node.values = node.values.union(values);
            }

            public void merge(Trie<V> other) {
                if (root == null)
                    throw new IllegalStateException();

                // Folds the other trie into this builder's nodes in place; the packed deltas
                // returned for the root are not needed because mergeInternal already updates
                // root.hash and root.size.
                mergeInternal(root, other.root);
            }

            /**
             * Walks from the root to the node for path, creating missing children, and adds hash
             * and size to every node on the way. The hash handed to a parent is multiplied by the
             * selector below it, keeping the rule that a node's hash is its values' hash plus each
             * child's hash times that child's selector hash. Example: adding v at .a.b adds
             * h(v)*h(b)*h(a) to the root, h(v)*h(b) to node a and h(v) to node b, and 1 to each
             * size.
             */
            protected Node<V> putInternal(AccessPath path, int hash, int size)
            {
                Node<V> node;

                // Identity comparison is enough because every empty path is the IDENTITY instance.
                if (path == AccessPath.IDENTITY)
                {
                    node = root;
                }
                else {
                    // Recursing on the parent first builds the chain top-down and lets the
                    // multiplied hash reach the root.
                    Node<V> parNode = putInternal(path.chopTail(), hash * path.getTail().hashCode(), size);
                    node = parNode.children.get(path.getTail());
                    if (node == null)
                    {
                        node = new Node<V>(emptyValueSet);
                        parNode.children = parNode.children.with(path.getTail(), node);
                    }
                }

                node.hash += hash;
                node.size += size;

                return node;
            }

            /**
             * Adds other's values and subtrees into node and returns how much node's hash and size
             * grew, packed into one long with the hash delta in the upper 32 bits and the size
             * delta in the lower 32. Example: a hash delta of 3 and a size delta of 2 give (3L <<
             * 32) | 2; the caller reads 2 from the low half and 3 from the high half, then scales
             * the 3 by the child's selector hash.
             */
            protected long mergeInternal(Node<V> node, Node<V> otherNode)
            {
                // Only values not yet present count, so values already there change neither hash
                // nor size.
                FSet<V> newvals = otherNode.values.difference(node.values);

                int deltaHash = 0;
                for (V v : newvals) {
                    deltaHash += v.hashCode();
                }

                int deltaSize = newvals.size();
                node.values = node.values.union(newvals);

                for (Entry<Selector, Node<V>> ent : otherNode.children) {
                    Selector sel = ent.getKey();
                    Node<V> otherKid = ent.getValue();

                    Node<V> kid = node.children.get(sel);
                    if (kid == null)
                    {
                        // A child missing here is linked as the very same node object, not copied,
                        // and its whole hash and size count toward this node.
                        node.children = node.children.with(sel, otherKid);
                        deltaHash += otherKid.hash * sel.hashCode();
                        deltaSize += otherKid.size;
                    }
                    else
                    {
                        // Unpack the child's growth: the low 32 bits are its size delta, and the
                        // high 32 bits its hash delta, which counts here multiplied by the
                        // selector hash.
                        long result = mergeInternal(kid, otherKid);
                        deltaSize += (int)(result & 0xffffffffL);
                        deltaHash += (int)(result >> 32) * sel.hashCode();
                    }
                }

                node.hash += deltaHash;
                node.size += deltaSize;

                // Masking the size to 32 bits before the OR keeps a negative size from
                // sign-extending over the hash half.
                return ((long)deltaHash << 32) | (deltaSize & 0xffffffffL);
            }

        }

        /**
         * One trie position: its own value set, its children kept in a sorted map keyed by
         * selector, and cached hash and size for the whole subtree. Trie operations build new
         * nodes and share untouched ones instead of editing nodes in place.
         */
        protected static final class Node<V>
        {
            private FSet<V> values;
            private FTreeMap<Selector, Node<V>> children;
            /**
             * Sum of the values' hash and, for each child, selector hash times child hash;
             * hashCodesCorrect recomputes this rule.
             */
            private int hash;
            /**
             * Number of values held in this node and all nodes below it.
             */
            private int size;
            /**
             * Set on nodes produced by extract and extractAll; Iter restarts its unextracted path
             * at such nodes, and extractInternalHelper passes through them without consuming a
             * path selector.
             */
            private boolean extracted;

            private Node(FSet<V> values)
            {
                this.values = values;
                this.children = FTreeMap.emptyMap();
                this.hash = 0;
                this.size = 0;
                this.extracted = false;
            }

            /**
             * Shares values and children with n instead of copying them, which works because both
             * are persistent structures replaced rather than edited; extracted is cleared, so
             * callers set it again where needed.
             */
            private Node(Node<V> n)
            {
                this.values = n.values;
                this.children = n.children;
                this.hash = n.hash;
                this.size = n.size;
                this.extracted = false;
            }

            /**
             * A node with no values and no children; the operations below drop such nodes
             * everywhere except at the root.
             */
            private boolean isEmpty() {
                return values.isEmpty() && children.isEmpty();
            }

            /**
             * Compares the cached hash first as a cheap reject, then the value sets and the child
             * maps, whose entries compare nodes in turn; size and extracted take no part.
             */
            private boolean equals(Node<V> n) {
                return this == n ||
                        !(
                                n == null ||
                                        hash != n.hash ||
                                        !values.equals(n.values) ||
                                        !children.equals(n.children));
            }

            @Override
            @SuppressWarnings("unchecked")
            public boolean equals(Object other) {
                if (other instanceof Node && equals((Node<V>)other)) {
                    return true;
                }
                return false;
            }

            @Override
            public int hashCode() {
                return hash;
            }
        }

        /**
         * Walks the trie depth first, parents before children and children in selector order. For
         * each node that holds values it yields a triple of the full path, the path below the
         * nearest extracted node, and the value set. The stack holds one child iterator per level
         * being visited, and fullPath and unextractedPath describe the node whose children the top
         * iterator walks.
         */
        public static class Iter<V> implements Iterator<Triple<AccessPath, AccessPath, FSet<V>>>
        {
            private AccessPath fullPath;
            private AccessPath unextractedPath;
            private ArrayList<Iterator<Entry<Selector, Node<V>>>> stack;

            /**
             * The root is wrapped in a one-entry map under a null selector so next handles it like
             * any child; the null selector tells next to leave both paths unchanged. An empty root
             * leaves the stack empty, so the walk yields nothing.
             */
            public Iter(Node<V> root) {
                this.fullPath = AccessPath.IDENTITY;
                this.unextractedPath = AccessPath.IDENTITY;
                this.stack = new ArrayList<Iterator<Entry<Selector, Node<V>>>>();
                if (!root.isEmpty()) {
                    FTreeMap<Selector, Node<V>> tmap = FTreeMap.emptyMap();
                    tmap = tmap.with(null, root);
                    this.stack.add(tmap.iterator());
                }
            }

            @Override
            public boolean hasNext()
            {
                // Drops exhausted iterators and, for each, removes the selector that led into that
                // level from both paths. The two lowest levels, the root wrapper and the root's
                // children, sit at the empty path, which is why IDENTITY is never chopped.
                while (!this.stack.isEmpty())
                {
                    Iterator<Entry<Selector, Node<V>>> ni = this.stack.get(this.stack.size() - 1);
                    if (ni.hasNext()) {
                        return true;
                    }
                    this.fullPath = this.fullPath != AccessPath.IDENTITY ? this.fullPath.chopTail() : AccessPath.IDENTITY;
                    this.unextractedPath = this.unextractedPath != AccessPath.IDENTITY ? this.unextractedPath.chopTail() : AccessPath.IDENTITY;
                    this.stack.remove(this.stack.size() - 1);
                }
                return false;
            }

            @Override
            public Triple<AccessPath, AccessPath, FSet<V>> next()
            {
                // Calling hasNext first also pops finished levels, so the top iterator is known to
                // have an entry.
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                Iterator<Entry<Selector, Node<V>>> ni = this.stack.get(this.stack.size() - 1);
                Node<V> n;
                Entry<Selector, Node<V>> ent;
                Selector sel;
                AccessPath fp, up;
                // Descends until it reaches a node with values: each node with children pushes its
                // child iterator and becomes the current path, so the next round reads its first
                // child. Example: for a trie holding {v} only at .a.b, one call passes the root
                // and a, then returns (.a.b, .a.b, {v}).
                do {
                    ent = ni.next();
                    n = ent.getValue();
                    sel = ent.getKey();
                    fp = sel == null ? this.fullPath : AccessPath.compose(this.fullPath, sel);
                    // An extracted node restarts the unextracted path at the empty path, and the
                    // root entry always starts there.
                    up = (sel == null || n.extracted) ? AccessPath.IDENTITY : AccessPath.compose(this.unextractedPath, sel);
                    if (!n.children.isEmpty()) {
                        this.fullPath = fp;
                        this.unextractedPath = up;
                        ni = n.children.iterator();
                        this.stack.add(ni);
                    }
                } while (n.values.isEmpty());

                return Triple.of(fp, up, n.values);
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        }

        /**
         * One shared empty trie serves every V, since it holds no values and the operations below
         * return new tries instead of adding to it.
         */
        private static Trie<Object> emptyInstance = new Trie<Object>();

        public static <V> Trie<V> emptyTrie() {
            return (Trie<V>)emptyInstance;
        }

        /**
         * The set type every new node starts from; STrie replaces it with an FTreeSet.
         */
        protected FSet<V> emptyValueSet;
        protected Node<V> root;

        public Trie() {
            this.emptyValueSet = FHashSet.<V>emptySet();
            this.root = new Node<V>(this.emptyValueSet);
        }

        /**
         * A trie with one value at the empty path; hash and size are set by hand to match the rule
         * hashCodesCorrect checks.
         */
        public Trie(V value) {
            this.emptyValueSet = FHashSet.<V>emptySet();
            this.root = new Node<V>(this.emptyValueSet);
            this.root.values = new FHashSet<V>(value);
            this.root.hash = value.hashCode();
            this.root.size = 1;
        }

        /**
         * Stores a copy of values at the empty path, with values.hashCode() as the root hash.
         */
        public Trie(FSet<V> values) {
            this.emptyValueSet = FHashSet.<V>emptySet();
            this.root = new Node<V>(new FHashSet<V>(values));
            this.root.values = new FHashSet<V>(values);
            this.root.hash = values.hashCode();
            this.root.size = values.size();
        }

        /**
         * Puts values under path through a Builder, so every node on the way gets its share of
         * hash and size.
         */
        public Trie(AccessPath path, FSet<V> values) {
            Builder<V> bldr = new Builder<V>();
            bldr.putNew(path, values);
            this.emptyValueSet = FHashSet.<V>emptySet();
            this.root = bldr.getTrie().root;
        }

        /**
         * Wraps an existing node without copying; select, extract and the other operations use it
         * to return a trie that shares the subtree.
         */
        private Trie(Node<V> root)
        {
            this.root = root;
            this.emptyValueSet = FHashSet.<V>emptySet();
        }


        /**
         * Reads the root's cached count, so the total number of values costs constant time.
         */
        public int size() {
            return this.root.size;
        }

        public boolean isEmpty() {
            return this.root.isEmpty();
        }

        /**
         * Returns the values at the node selectInternal builds, so a known index also collects the
         * values stored under the unknown index. A path with no node gives an empty FHashSet, also
         * in an STrie.
         */
        public FSet<V> get(AccessPath path)
        {
            Node<V> node = selectInternal(path, this.root);
            if (node == null) {
                return FHashSet.<V>emptySet();
            }

            return node.values;
        }

        /**
         * True when a node exists at exactly path, found through equals lookups without the
         * wildcard widening of select; that node may hold only children and no values.
         */
        public boolean containsExtension(AccessPath path)
        {
            Node<V> node = findNode(path);
            if (node != null) {
                return true;
            }

            return false;
        }

        /**
         * Number of distinct selectors directly below the exact path, or 0 when no node is there.
         */
        public int childCount(AccessPath path)
        {
            Node<V> node = findNode(path);
            if (node == null) {
                return 0;
            }
            return node.children.size();
        }

        /**
         * Returns the subtrie below path, widening element selectors at each step as
         * selectInternal(Selector, Node) does; the empty path returns this trie.
         */
        public Trie<V> select(AccessPath path)
        {
            if (path == AccessPath.IDENTITY) {
                return this;
            }

            Node<V> node = selectInternal(path, this.root);
            if (node == null) {
                return Trie.<V>emptyTrie();
            }

            return new Trie<V>(node);
        }

        /**
         * Single-step form of select, widening element selectors in the same way.
         */
        public Trie<V> select(Selector sel) {
            Node<V> node = selectInternal(sel, this.root);
            if (node == null) {
                return Trie.<V>emptyTrie();
            }

            return new Trie<V>(node);
        }

        /**
         * Exact lookup of one child without wildcard widening, so [0] does not pull in values
         * stored under the unknown index.
         */
        public Trie<V> selectKnown(Selector sel) {
            Node<V> node = this.root.children.get(sel);
            if (node == null) {
                return Trie.<V>emptyTrie();
            }

            return new Trie<V>(node);
        }


        /**
         * Returns the part of the trie reachable along path, with every kept node marked
         * extracted; extractInternalHelper decides which nodes are kept. An empty result becomes
         * the shared empty trie.
         */
        public Trie<V> extract(AccessPath path)
        {
            if (path == AccessPath.IDENTITY) {
                return this;
            }

            List<Selector> pathAsList = path.getPath();
            Node<V> node = extractInternal(pathAsList, 0, this.root);
            if (node == null) {
                return Trie.<V>emptyTrie();
            }

            return new Trie<V>(node);
        }

        /**
         * Marks every node extracted, copying the trie only when some node is not yet marked.
         */
        public Trie<V> extractAll() {
            if (containsUnextractedValues(this.root)) {
                Node<V> newRoot = extractAll(this.root);
                return new Trie<V>(newRoot);
            }

            return this;
        }

        /**
         * Adds val at the empty path; returns this when val was already there, because
         * withInternal then hands back the same node.
         */
        public Trie<V> with(V val) {
            Node<V> newRoot = withInternal(this.root, val);
            if (newRoot == this.root) {
                return this;
            }
            return new Trie<V>(newRoot);
        }

        /**
         * Adds val at path, creating missing nodes; siblings off the path are shared with this
         * trie.
         */
        public Trie<V> with(AccessPath path, V val)
        {
            Node<V> newRoot = withInternal(path.getPath(), 0, this.root, val);
            if (newRoot == this.root) {
                return this;
            }
            return new Trie<V>(newRoot);
        }

        /**
         * Moves this whole trie under path. The Builder makes the chain from a new root down to
         * path with hash and size scaled as putInternal does, and the last node takes over this
         * root's values and children. Example: composing a trie whose root hash is H with .a.b
         * gives a new root hash of H*h(b)*h(a).
         */
        public Trie<V> compose(AccessPath path)
        {
            if (this.root.isEmpty()) {
                return this;
            }

            Builder<V> builder = new Builder<V>();
            Node<V> node = builder.putInternal(path, this.root.hash, this.root.size);
            node.values = this.root.values;
            node.children = this.root.children;

            return builder.getTrie();
        }

        /**
         * One-selector form that links the current root as the only child of a new root, copying
         * no node.
         */
        public Trie<V> compose(Selector sel) {
            if (this.root.isEmpty()) {
                return this;
            }

            Node<V> newRoot = new Node<V>(this.emptyValueSet);
            newRoot.children = newRoot.children.with(sel, this.root);
            newRoot.hash = this.root.hash * sel.hashCode();
            newRoot.size = this.root.size;

            return new Trie<V>(newRoot);
        }

        /**
         * Merges the other trie into this one; when either side is empty the other is returned
         * unchanged.
         */
        public Trie<V> union(Trie<V> trie) {
            if (trie.isEmpty()) {
                return this;
            }

            if (this.isEmpty()) {
                return trie;
            }

            Node<V> newRoot = unionInternal(this.root, trie.root);
            return newRoot == trie.root ? this : new Trie<V>(newRoot);
        }

        /**
         * Removes each value that the other trie holds at the same path; structure found only in
         * the other trie is ignored.
         */
        public Trie<V> difference(Trie<V> trie) {
            if (this.isEmpty() || trie.isEmpty()) {
                return this;
            }

            Node<V> newRoot = differenceInternal(this.root, trie.root);
            return new Trie<V>(newRoot);
        }

        /**
         * Removes the whole subtree at exactly path and prunes ancestors left with nothing. A
         * missing path returns this, and removing everything, including by passing the empty path,
         * gives the shared empty trie.
         */
        public Trie<V> less(AccessPath path)
        {
            List<Selector> pathAsList = path.getPath();
            Node<V> newRoot = lessInternal(pathAsList, 0, this.root);

            if (newRoot == this.root) {
                return this;
            }
            if (newRoot == null) {
                return Trie.<V>emptyTrie();
            }
            return new Trie<V>(newRoot);
        }

        /**
         * Hash and equality come from the root node, so tries with the same contents compare equal
         * whichever operations built them.
         */
        @Override
        public int hashCode() {
            return this.root.hash;
        }

        @Override
        public boolean equals(Object other) {
            if (other instanceof Trie && this.root.equals(((Trie<?>)other).root)) {
                return true;
            }
            return false;
        }

        @Override
        public Iterator<Triple<AccessPath, AccessPath, FSet<V>>> iterator() {
            return new Iter<V>(this.root);
        }

        /**
         * Follows path through exact equals lookups, resolving the parent first; returns null at
         * the first missing selector.
         */
        protected Node<V> findNode(AccessPath path)
        {
            if (path == AccessPath.IDENTITY) {
                return this.root;
            }

            Node<V> parNode = findNode(path.chopTail());
            if (parNode == null) {
                return null;
            }
            return parNode.children.get(path.getTail());
        }

        /**
         * Resolves path.chopTail() recursively and widens only the last step; the recursion ends
         * at the empty path with this trie's root, which is the node callers pass.
         */
        protected Node<V> selectInternal(AccessPath path, Node<V> node) {
            if (path == AccessPath.IDENTITY) {
                return this.root;
            }

            Node<V> parNode = selectInternal(path.chopTail(), node);
            if (parNode == null) {
                return null;
            }

            return selectInternal(path.getTail(), parNode);
        }

        /**
         * Returns the child under sel, widened for element selectors. A non-element selector gets
         * its exact child. An unknown element selector merges its exact child with every other
         * child whose selector matches it, such as [0] and [1] for the unknown index. A known
         * element merges its exact child with the child under its unknown counterpart, so [0]
         * yields the union of the [0] and [?] subtrees. unionInternal accepts a null side, so a
         * missing child simply drops out.
         */
        protected Node<V> selectInternal(Selector sel, Node<V> node) {
            Node<V> kid = node.children.get(sel);
            if (!(sel instanceof ElementSelector)) {
                return kid;
            }
            ElementSelector es = Util.<ElementSelector>cast(sel);
            if (!es.isKnown()) {
                // For the unknown map key this loop also picks up JavaScript field children, since
                // such fields match it.
                for (Entry<Selector, Node<V>> pr : node.children) {
                    Selector prsel = pr.getKey();
                    if (prsel == es || !prsel.matches(es))
                        continue;
                    kid = unionInternal(kid, pr.getValue());
                }
                return kid;
            }
            kid = unionInternal(kid, node.children.get(es.getUnknown()));
            return kid;
        }

        protected Node<V> extractInternal(List<Selector> path, int ipath, Node<V> node) {
            return extractInternalHelper(path, ipath, node, false);
        }

        /**
         * Builds an extracted copy of node holding what path can reach from position ipath. Each
         * node on the way keeps its own values; a child is followed only if its selector matches
         * the path selector at ipath, which then advances. Once the path is used up, the reached
         * node is copied whole. Example: with {r} at the root, {x} at .a and {y} at .b, extracting
         * .a keeps {r} at the root and {x} at .a and drops .b. A result without values or children
         * comes back as null so the parent omits it.
         */
        private Node<V> extractInternalHelper(List<Selector> path, int ipath, Node<V> node, boolean seenProto)
        {
            // All of path has been matched, so this subtree is kept as it is, sharing its values
            // and children.
            if (ipath >= path.size()) {
                Node<V> n = new Node<V>(node);
                n.extracted = true;
                return n;
            }

            // Unless SkyCSharpConfig.isMoreExtractAllow() is set, a childless node reached before
            // the path ends is dropped together with its values; with the setting on, its values
            // survive.
            if (!SkyCSharpConfig.isMoreExtractAllow() && node.children.isEmpty()) {
                return null;
            }

            Selector pathSel = path.get(ipath);
            Node<V> newNode = new Node<V>(this.emptyValueSet);
            newNode.extracted = true;
            newNode.values = node.values;
            newNode.hash = node.values.hashCode();
            newNode.size = node.values.size();

            for (Entry<Selector, Node<V>> child : node.children) {
                Selector childSel = child.getKey();
                Node<V> childNode = child.getValue();

                Node<V> newChild;
                // Nodes already extracted are passed through without consuming a path selector.
                if (childNode.extracted) {
                    newChild = extractInternalHelper(path, ipath, childNode, seenProto);
                }
                else if (childSel instanceof FieldAccess && ((FieldAccess)childSel).getLanguage().isJavaScript() && "__proto__".equals(((FieldAccess)childSel).getFieldName())) {
                    newChild = extractInternalHelper(path, ipath, childNode, true);
                }
                else if (seenProto && childSel == AccessPath.DEREFERENCE) {
                    newChild = extractInternalHelper(path, ipath, childNode, seenProto);
                }
                else if (childSel.matches(pathSel)) {
                    newChild = extractInternalHelper(path, ipath + 1, childNode, seenProto);
                }
                else {
                    newChild = null;
                }

                if (newChild != null)
                {
                    newNode.children = newNode.children.with(childSel, newChild);
                    newNode.hash += childSel.hashCode() * newChild.hashCode();
                    newNode.size += newChild.size;
                }
            }

            if (newNode.isEmpty()) {
                return null;
            }

            return newNode;
        }

        /**
         * Stops at the first node whose extracted flag is clear, checking this node before its
         * children.
         */
        protected boolean containsUnextractedValues(Node<V> node)
        {
            if (!node.extracted) {
                return true;
            }

            for (Node<V> child : node.children.values()) {
                if (containsUnextractedValues(child)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Deep copy of the subtree with every node marked extracted; hash and size are recomputed
         * from the copies and come to the same totals.
         */
        protected Node<V> extractAll(Node<V> node) {
            Node<V> newNode = new Node<V>(this.emptyValueSet);
            newNode.extracted = true;
            newNode.values = node.values;
            newNode.hash = newNode.values.hashCode();
            newNode.size = newNode.values.size();

            Node<V> newChild;
            for (Entry<Selector, Node<V>> iter : node.children) {
                Selector sel = iter.getKey();
                newChild = extractAll(iter.getValue());
                newNode.children = newNode.children.with(sel, newChild);
                newNode.hash += newChild.hashCode() * sel.hashCode();
                newNode.size += newChild.size;
            }

            return newNode;
        }

        /**
         * Adds val to this node's set; returning the same node when the set did not change tells
         * every caller up the chain that nothing needs copying.
         */
        protected Node<V> withInternal(Node<V> node, V val)
        {
            FSet<V> newVals = node.values.with(val);
            if (node.values.equals(newVals)) {
                return node;
            }

            Node<V> newNode = new Node<V>(emptyValueSet);
            newNode.values = newVals;
            newNode.children = node.children;
            newNode.hash = node.hash + val.hashCode();
            newNode.size = node.size + 1;

            return newNode;
        }

        /**
         * Walks path index by index; a missing child is made fresh with hash 0, so the parent's
         * hash grows by exactly the new child's hash times the selector hash. Example: adding v
         * under .a where no a exists gives a new child hashed h(v) and raises the root hash by
         * h(v)*h(a).
         */
        protected Node<V> withInternal(List<Selector> path, int ipath, Node<V> node, V val) {
            if (ipath == path.size()) {
                return withInternal(node, val);
            }

            Selector sel = path.get(ipath);
            Node<V> kid = node.children.get(sel);

            if (kid == null) {
                kid = new Node<V>(emptyValueSet);
            }

            Node<V> newKid = withInternal(path, ipath + 1, kid, val);
            // The value was already present, so the original node is kept and no new nodes are
            // made.
            if (newKid == kid) {
                return node;
            }

            // The copy clears extracted on each node rebuilt along the path.
            Node<V> newNode = new Node<V>(node);
            newNode.children = node.children.with(sel, newKid);
            newNode.hash = node.hash + (newKid.hash - kid.hash) * sel.hashCode();
            newNode.size = node.size + 1;

            return newNode;
        }

        /**
         * Returns a node holding both subtrees, or node1 itself when node2 adds nothing, so
         * callers can detect no change by identity; either side may be null or empty. Children
         * only in node2 are linked directly and only differing children are rebuilt. Hash is kept
         * incrementally: start from node1's hash, add each new value's hash, add child hash times
         * selector hash for new children, and add a merged child's change times its selector hash.
         */
        protected Node<V> unionInternal(Node<V> node1, Node<V> node2)
        {
            if (node1 == node2 || node2 == null || node2.isEmpty()) {
                return node1;
            }

            if (node1 == null || node1.isEmpty()) {
                return node2;
            }

            Node<V> newNode = new Node<V>(emptyValueSet);
            newNode.hash = node1.hash;

            FSet<V> newvals = node2.values.difference(node1.values);
            for (V v : newvals) {
                newNode.hash += v.hashCode();
            }

            newNode.values = node1.values.union(newvals);
            newNode.children = node1.children;
            newNode.size = node1.size + newvals.size();

            boolean changed = !newvals.isEmpty();
            Node<V> kid2, newKid, kid1;
            for (Entry<Selector, Node<V>> ent : node2.children) {
                Selector sel = ent.getKey();
                kid2 = ent.getValue();

                kid1 = newNode.children.get(sel);
                if (kid1 == null) {
                    changed = true;
                    newNode.children = newNode.children.with(sel, kid2);
                    newNode.hash += kid2.hash * sel.hashCode();
                    newNode.size += kid2.size;
                    continue;
                }

                newKid = unionInternal(kid1, kid2);
                if (newKid == kid1) {
                    continue;
                }

                changed = true;
                newNode.children = newNode.children.with(sel, newKid);
                newNode.hash += (newKid.hash - kid1.hash) * sel.hashCode();
                newNode.size += newKid.size - kid1.size;
            }

            // Returning node1 when nothing was added keeps the result identical to the input,
            // which callers check with ==.
            return changed ? newNode : node1;
        }

        /**
         * Returns node1 minus node2 path by path, always as a non-null node, so an empty result is
         * an empty node rather than null. Identical nodes give an empty node at once, and an
         * absent or empty node2 leaves node1 shared as it is.
         */
        protected Node<V> differenceInternal(Node<V> node1, Node<V> node2) {
            if (node1 == null || node1.isEmpty() || node1 == node2) {
                return new Node<V>(this.emptyValueSet);
            }
            if (node2 == null || node2.isEmpty()) {
                return node1;
            }

            Node<V> newNode = new Node<V>(this.emptyValueSet);
            // Hash and size are rebuilt from scratch for the remaining values, then grow for each
            // child that still holds something.
            newNode.values = node1.values.difference(node2.values);
            newNode.size = newNode.values.size();
            for (V v : newNode.values) {
                newNode.hash += v.hashCode();
            }

            Node<V> kid1, kid2, newKid;
            for (Entry<Selector, Node<V>> ent : node1.children) {
                Selector sel = ent.getKey();
                kid1 = ent.getValue();
                kid2 = node2.children.get(sel);
                newKid = differenceInternal(kid1, kid2);
                // Children emptied by the difference are left out, so only the root can end up
                // empty.
                if (!newKid.isEmpty())
                {
                    newNode.children = newNode.children.with(sel, newKid);
                    newNode.hash += newKid.hash * sel.hashCode();
                    newNode.size += newKid.size;
                }
            }

            return newNode;
        }

        /**
         * Returns node with the subtree at the rest of path removed, node itself when that subtree
         * does not exist, or null when nothing would remain. Reaching the end of path yields null,
         * which deletes the node found there. Example: in a trie holding only .a.b, removing .a.b
         * makes a return null, since a has no values and no other child, and the root then returns
         * null as well, so less gives the empty trie.
         */
        protected Node<V> lessInternal(List<Selector> path, int ipath, Node<V> node)
        {
            if (ipath == path.size()) {
                return null;
            }

            Selector sel = path.get(ipath);
            Node<V> kid = node.children.get(sel);
            if (kid == null) {
                return node;
            }

            Node<V> newKid = lessInternal(path, ipath + 1, kid);
            if (newKid == kid) {
                return node;
            }
            // A node with no values whose only child is removed would be left empty, so it is
            // dropped too.
            if (newKid == null && node.values.isEmpty() && node.children.size() == 1) {
                return null;
            }

            Node<V> newNode = new Node<V>(node);
            // Take out the old child's share of hash and size, then add back the new child's share
            // if one remains.
            newNode.hash -= kid.hash * sel.hashCode();
            newNode.size -= kid.size;
            if (newKid == null) {
                newNode.children = newNode.children.less(sel);
            }
            else
            {
                newNode.children = newNode.children.with(sel, newKid);
                newNode.hash += newKid.hash * sel.hashCode();
                newNode.size += newKid.size;
            }

            return newNode;
        }

        /**
         * Recomputes each node's hash and size from its values and children and compares them with
         * the cached ones, checking the incremental bookkeeping of the other methods.
         */
        protected boolean hashCodesCorrect() {
            return hashCodesCorrect(this.root);
        }

        protected static <V> boolean hashCodesCorrect(Node<V> node) {
            return hashCodesCorrect(node, true);
        }

        private static <V> boolean hashCodesCorrect(Node<V> node, boolean isRoot)
        {
            if (node == null) {
                return true;
            }
            // Only the root may be an empty node; checked when assertions are enabled.
            assert (node == null || isRoot || !node.isEmpty());
            int hash = node.values.hashCode();
            int size = node.values.size();
            for (Entry<Selector, Node<V>> pr : node.children) {
                if (!hashCodesCorrect(pr.getValue(), false)) {
                    return false;
                }
                hash += pr.getKey().hashCode() * pr.getValue().hash;
                size += pr.getValue().size;
            }
            return node.hash == hash && node.size == size;
        }
    }

    /**
     * Trie variant whose nodes use sorted FTreeSet value sets, which makes tries comparable. Each
     * operation is overridden so the result is an STrie and the empty case yields STrie.emptyTrie;
     * the node logic itself is shared with Trie.
     */
    public static class STrie<V> extends Trie<V> implements Comparable<STrie<V>>
    {
        public static class Builder<V> extends Trie.Builder<V>
        {
            public Builder()
            {
                // Seeds every new node with an FTreeSet.
                super(new FTreeSet<V>());
            }

            @Override
            public STrie<V> getTrie() {
                STrie<V> trie = new STrie<V>(root);
                root = null;
                return trie;
            }
        }

        /**
         * Shared empty STrie used for every V, as in Trie.
         */
        private static STrie<Object> emptyInstance = new STrie<Object>();
        public static <V> STrie<V> emptyTrie() {
            return (STrie<V>)emptyInstance;
        }

        /**
         * super() first builds an FHashSet root, which is then replaced by an FTreeSet one.
         */
        public STrie() {
            super();

            this.emptyValueSet = FTreeSet.<V>emptySet();
            this.root = new Trie.Node<V>(this.emptyValueSet);
        }

        public STrie(V value) {
            super();

            this.emptyValueSet = FTreeSet.<V>emptySet();
            this.root = new Trie.Node<V>(this.emptyValueSet);
            this.root.values = new FTreeSet<V>(value);
            this.root.hash = value.hashCode();
            this.root.size = 1;
        }

        public STrie(FSet<V> values) {
            super();

            this.emptyValueSet = FTreeSet.<V>emptySet();
            this.root = new Trie.Node<V>(new FTreeSet<V>(values));
            this.root.values = new FTreeSet<V>(values);
            this.root.hash = values.hashCode();
            this.root.size = values.size();
        }

        private STrie(Trie.Node<V> root) {
            super();

            this.root = root;
            this.emptyValueSet = FTreeSet.<V>emptySet();
        }

        @Override
        public STrie<V> select(AccessPath path)
        {
            if (path == AccessPath.IDENTITY) {
                return this;
            }

            Trie.Node<V> node = selectInternal(path, this.root);
            if (node == null) {
                return STrie.<V>emptyTrie();
            }

            return new STrie<V>(node);
        }

        @Override
        public STrie<V> select(Selector sel) {
            Trie.Node<V> node = selectInternal(sel, this.root);
            if (node == null) {
                return STrie.<V>emptyTrie();
            }

            return new STrie<V>(node);
        }

        @Override
        public STrie<V> selectKnown(Selector sel) {
            Trie.Node<V> node = this.root.children.get(sel);
            if (node == null) {
                return STrie.<V>emptyTrie();
            }

            return new STrie<V>(node);
        }

        @Override
        public STrie<V> extract(AccessPath path)
        {
            if (path == AccessPath.IDENTITY) {
                return this;
            }

            List<Selector> pathAsList = path.getPath();
            Trie.Node<V> node = extractInternal(pathAsList, 0, this.root);
            if (node == null) {
                return STrie.<V>emptyTrie();
            }

            return new STrie<V>(node);
        }

        @Override
        public STrie<V> extractAll() {
            if (containsUnextractedValues(this.root)) {
                Node<V> newRoot = extractAll(this.root);
                return new STrie<V>(newRoot);
            }

            return this;
        }

        @Override
        public STrie<V> with(V val) {
            Node<V> newRoot = withInternal(this.root, val);
            if (newRoot == this.root) {
                return this;
            }

            return new STrie<V>(newRoot);
        }

        @Override
        public STrie<V> compose(AccessPath path) {
            if (this.root.isEmpty()) {
                return this;
            }

            // Uses STrie.Builder so the new chain of nodes starts from FTreeSet value sets.
            Builder<V> builder = new Builder<V>();
            Node<V> node = builder.putInternal(path, this.root.hash, this.root.size);
            node.values = this.root.values;
            node.children = this.root.children;

            return builder.getTrie();
        }

        @Override
        public STrie<V> compose(Selector sel) {
            if (this.root.isEmpty()) {
                return this;
            }

            Node<V> newRoot = new Node<V>(this.emptyValueSet);
            newRoot.children = newRoot.children.with(sel, this.root);
            newRoot.hash = this.root.hash * sel.hashCode();
            newRoot.size = this.root.size;

            return new STrie<V>(newRoot);
        }

        @Override
        public STrie<V> union(Trie<V> trie)
        {
            if (trie.isEmpty()) {
                return this;
            }

            // Returning the other trie directly is done only when it is already an STrie;
            // otherwise its nodes go through unionInternal and a new STrie wraps the result.
            if (this.isEmpty() && trie instanceof STrie) {
                return Util.<STrie<V>>cast(trie);
            }

            Node<V> newRoot = unionInternal(this.root, trie.root);
            return newRoot == this.root ? this : new STrie<V>(newRoot);
        }

        @Override
        public STrie<V> difference(Trie<V> trie)
        {
            if (this.isEmpty() || trie.isEmpty()) {
                return this;
            }

            Node<V> newRoot = differenceInternal(this.root, trie.root);
            return new STrie<V>(newRoot);
        }

        @Override
        public STrie<V> less(AccessPath path) {
            List<Selector> pathAsList = path.getPath();
            Node<V> newRoot = lessInternal(pathAsList, 0, this.root);

            if (newRoot == this.root) {
                return this;
            }
            if (newRoot == null) {
                return STrie.<V>emptyTrie();
            }

            return new STrie<V>(newRoot);
        }

        /**
         * Orders tries by their root nodes, comparing value sets first and then children,
         * recursively.
         */
        @Override
        public int compareTo(@NotNull STrie<V> other) {
            return compareNodes(this.root, other.root);
        }

        /**
         * Compares value sets first, then walks both child maps in their sorted order, comparing
         * the selector and then the subtree of each pair; when one map runs out first, the node
         * with more children sorts after. The casts require the value sets to be FTreeSets, as the
         * STrie builders and constructors create them.
         */
        private int compareNodes(Node<V> node1, Node<V> node2)
        {
            int cmp = ((FTreeSet<V>)node1.values).compareTo((FTreeSet<V>)node2.values);
            if (cmp != 0) {
                return cmp;
            }

            Iterator<Entry<Selector, Node<V>>> iter1 = node1.children.iterator(), iter2 = node2.children.iterator();
            while (iter1.hasNext() && iter2.hasNext()) {
                Entry<Selector, Node<V>> ent1 = iter1.next();
                Entry<Selector, Node<V>> ent2 = iter2.next();
                cmp = ent1.getKey().compareTo(ent2.getKey());
                if (cmp != 0) {
                    return cmp;
                }
                cmp = compareNodes(ent1.getValue(), ent2.getValue());
                if (cmp != 0) {
                    return cmp;
                }
            }

            if (iter1.hasNext())
                return 1;
            if (iter2.hasNext())
                return -1;

            return 0;
        }
    }

	/**
	 * Constructs a new access path, which is the given access path with
	 * the given field selector appended at the end.
	 *
	 * @param b	 field selector to compose with
	 */
	public AccessPath compose(Selector b)
	{
		// Uses the static form, so appending * to a path ending in & cancels the pair.
		return compose(this, b);
	}

	/**
	 * Constructs a new access path by appending second and any subsequent
	 * selectors to this access path.
	 *
	 * @param a the field selector that should be appended directly to this access path
	 * @param b further field selectors that should follow after {@code a}
	 * @return the new access path
	 */
	public AccessPath compose(Selector a, Selector... b) {
		// Appends a with the same & and * cancellation, then each of b in order.
		return compose(this.compose(a), b);
	}

	/**
	 * Constructs a new access path, which is the given access path with
	 * the given access path appended at the end.
	 *
	 * @param b access path to compose with
	 * @return access-path result
	 */
	public AccessPath compose(AccessPath b)
	{
		return compose(this, b);
	}

	/**
	 * Constructs a new access path, which is {@code a} with {@code b} appended at the end.
	 *
	 * @param a access path to the left; may NOT be manipulated
	 * @param b access path to the right
	 * @return access-path result
	 */
	public static AccessPath compose(AccessPath a, AccessPath b)
	{
		// An empty side returns the other path object itself, which keeps an empty result equal to
		// IDENTITY by identity.
		if (b.size() == 0)
			return a;
		if (a.size() == 0)
			return b;

		// we have some overlap with compose(AccessPath,Selector), so just reuse that
		AccessPath aa = compose(a, b.path.getFirst());

		// aa holds a plus b's first selector, or a without its final & when that pair cancels; the
		// rest of b follows unchanged. Example: a = .x.& and b = .*.y give aa = .x and the result
		// .x.y.
		LinkedList<Selector> p = new LinkedList<Selector>(b.path);
		p.removeFirst();
		p.addAll(0, aa.path);
		// The barrier comes from a; any barrier of b is not carried over.
		int pos = a.aliasBarrierPos;
		return mk(p, pos);
	}

	/**
	 * Constructs a new access path, which is {@code a} with each path of {@code b}
	 * appended in turn.
	 *
	 * @param a access path to the left; may NOT be manipulated
	 * @param b access paths to the right
	 * @return access-path result
	 */
	public static AccessPath compose(AccessPath a, AccessPath... b)
	{
		// Folds the paths from left to right, so cancellation happens at each junction.
		AccessPath ap = a;
		for (AccessPath bb : b)
		{
			ap = compose(ap, bb);
		}
		return ap;
	}

	/**
	 * Builds from IDENTITY, so an & followed by * cancels here as well.
	 */
	public static AccessPath create(Selector s) {
		return compose(IDENTITY, s);
	}

	public static AccessPath create(Selector... sels) {
		return compose(IDENTITY, sels);
	}

	public static AccessPath create(List<Selector> sels) {
		return compose(IDENTITY, sels);
	}

	/**
	 * Constructs a new access path, which is the given field selector
	 * followed by the given access path.
	 *
	 * @param b	 access-path to compose with
	 */
	public static AccessPath compose(Selector a, AccessPath b)
	{
		// Makes a one-selector path from a and then appends b with junction cancellation.
		return compose(compose(IDENTITY, a), b);
	}

	/**
	 * Constructs a new access path, which is the given access path with the
	 * given field selector appended at the end. If the last selector of
	 * {@code a} is {@link #REFERENCE} and {@code b} is {@link #DEREFERENCE},
	 * the two cancel out and the last selector is removed instead.
	 *
	 * @param a	access path to the left; may NOT be manipulated
	 * @param b	field selector to compose with
	 */
	public static AccessPath compose(AccessPath a, Selector b)
	{
		assert b != null;
		// A trailing & followed by * cancels: .x.& plus * gives .x, and a path holding only &
		// gives IDENTITY through chopTail and mk.
		if (!a.path.isEmpty() && (a.path.getLast() == REFERENCE) && b == DEREFERENCE)
		{
			return a.chopTail();
		}

		LinkedList<Selector> p = new LinkedList<Selector>(a.path);
		p.add(b);
		int pos = a.aliasBarrierPos;
		// Appending does not shift earlier indexes, so the barrier position is kept.
		return new AccessPath(p, pos);
	}

	/**
	 * Constructs a new access path by appending each of the given field
	 * selectors to {@code a} in turn.
	 *
	 * @param a	access path to the left; may NOT be manipulated
	 * @param b	field selectors to compose with
	 */
	public static AccessPath compose(AccessPath a, Selector... b)
	{
		AccessPath result = a;
		for (Selector s : b)
		{
			result = compose(result, s);
		}

		return result;
	}

	public static AccessPath compose(AccessPath a, List<Selector> b)
	{
		AccessPath result = a;
		for (Selector s : b)
		{
			result = compose(result, s);
		}

		return result;
	}

	/**
	 * Returns a new sub-path of this path from which the first selector was removed.
	 *
	 * @return	the chopped access path
	 */
	public AccessPath	chopHead()
	{
		// Removing the head shifts the barrier down by one, and a barrier at index 0, which sat
		// before the removed selector, is dropped. Example: .a.b.c with barrier 2 gives .b.c with
		// barrier 1.
		if (path.isEmpty())
			throw new NoSuchElementException();

		LinkedList<Selector> p = new LinkedList<>(path);
		p.removeFirst();
		return mk(p, (aliasBarrierPos > 0 ? aliasBarrierPos-1 : -1));
	}

	/**
	 * Returns a new sub-path of this path from which the first {@code n} selectors have been removed.
	 *
         * @param n the number of selectors to be removed
	 * @return	the chopped access path
	 */
	public AccessPath chopHead(int n)
	{
            // A barrier at or past n shifts down by n and one before n is dropped. Example: .a.b.c
            // with barrier 2 and n = 2 gives .c with barrier 0; n equal to the size gives
            // IDENTITY.
            if (path.size() < n) {
                throw new NoSuchElementException();
            }
            LinkedList<Selector> p = new LinkedList<>(path.subList(n, path.size()));
            return mk(p, (aliasBarrierPos >= n ? aliasBarrierPos-n : -1));
	}

	@Deprecated
	public static AccessPath	chopHead(AccessPath a)
	{
		return a.chopHead();
	}


	@Deprecated
    public static AccessPath    chopHead(AccessPath a, int n)
    {
        return a.chopHead(n);
    }

	/**
	 * Returns a new sub-path of this path from which the last selector was removed.
	 *
	 * @return	the chopped access path
	 */
	public AccessPath	chopTail()
	{
		// A barrier at the old size, after the last selector, is dropped; a smaller position
		// stays, so a barrier just before the removed selector now marks the end.
		if (path.isEmpty()) {
			throw new NoSuchElementException();
		}

		LinkedList<Selector> p = new LinkedList<Selector>(path);
		p.removeLast();
		return mk(p, (aliasBarrierPos < path.size() ? aliasBarrierPos : -1));
	}

	@Deprecated
	public static AccessPath	chopTail(AccessPath a)
	{
		return a.chopTail();
	}

	/**
	 * Removes the selectors of an {@link AccessPath} that lie beyond a given
	 * indirection level. Consecutive {@code *}, {@code &} and array index
	 * selectors count as one run; any other selector resets the count. For
	 * instance, given the path {@code ".a.*.*.*.b"}, a level of 1 keeps only the
	 * first {@code *}, giving {@code ".a.*.b"}, while a level of 3 leaves the
	 * path unchanged.
	 * @param a                             The {@link AccessPath} to operate on
	 * @param maxIndirectionLevel           The maximum allowed indirection level.
	 * @param allowIndices 			        If false, remove indices if present in path
	 * @return The new {@link AccessPath} representing the result of the transformation
	 */
	public static AccessPath stripIndirection(AccessPath a, int maxIndirectionLevel, boolean allowIndices)
	{
		// Works on a copy so a is untouched; when nothing is removed a itself is returned,
		// otherwise the result has no barrier.
		ArrayList<Selector> path = new ArrayList<Selector>(a.getPath());

		boolean newPath = false;
		int il = 0;
		java.util.Iterator<Selector> it = path.iterator();
		while (it.hasNext())
		{
			Selector n = it.next();
			// Indexes removed here do not count toward the run, so with allowIndices false,
			// .a.*[0].* counts as two dereferences in a row.
			if (!allowIndices && n instanceof AccessPath.ArrayIndex) {
                 newPath = true;
                 it.remove();
                 continue;
			}
			// Example: .a[1].* with level 1 counts [1] as 1 and * as 2, so only the * is removed,
			// giving .a[1].
			if (n == AccessPath.DEREFERENCE || n == AccessPath.REFERENCE || n instanceof AccessPath.ArrayIndex)
				il++;
			else
				il = 0;
			if (il > maxIndirectionLevel)
			{
				it.remove();
				newPath = true;
			}
		}
		
		return newPath ? AccessPath.mk(new LinkedList<Selector>(path), -1) : a;
	}

	public AccessPath withAliasBarrier()
	{
		return this;
	}

	/**
	 * Takes the list as it is without copying; the in-file callers pass newly made lists. The
	 * assert lets only IDENTITY be empty, because it is built while IDENTITY is still null.
	 */
	private AccessPath(LinkedList<Selector> path, int aliasBarrierPos)
	{
		this.path = path;
         this.aliasBarrierPos = aliasBarrierPos;
		assert(!path.isEmpty() || IDENTITY == null);
	}

	/**
	 * Public factory that maps an empty list to IDENTITY, so == IDENTITY stays a valid emptiness
	 * test; a non-empty list is used directly, not copied.
	 */
	public static AccessPath mk(LinkedList<Selector> path, int aliasBarrierPos)
	{
		if (path.isEmpty()) {
			return IDENTITY;
		}
		return new AccessPath(path, aliasBarrierPos);
	}

	/**
	 * Gets the path selectors.
	 */
	public LinkedList<Selector> getPath()
	{
		// Returns the internal list, not a copy; Trie walks it by index, and editing it would
		// change this path in place.
		return path;
	}
	
	/**
	 * Return Alias barrier position
	 */
    public int getAliasBarrierPosition()
    {
        return aliasBarrierPos;
    }

	/**
	 * Gets an iterator over the path selectors.
	 */
	@Override
	public ListIterator<Selector> iterator()
	{
		// A ListIterator over the internal list, so its remove or set would edit this path.
		return getPath().listIterator();
	}

	/**
	 * Gets the number of path elements.
	 */
	public int size()
	{
		return path.size();
	}

	/**
	 * Gets the i-th selector from the front.
         * 注意！本方法是从左向右找！
	 */
	public Selector get(int i)
	{
		// LinkedList indexing walks from the nearer end, so this costs time linear in the distance
		// from that end.
		return path.get(i);
	}

	/**
	 * Gets the first path selector. Returns null if this is an empty path.
	 */
	public Selector getHead()
	{
		if (path.isEmpty()) {
			return null;
		}
		return path.getFirst();
	}

	/**
	 * Gets the last path selector. Returns null if this is an empty path.
	 */
	public Selector getTail()
	{
		if (path.isEmpty()) {
			return null;
		}
		return path.getLast();
	}

	/**
	 * Gets the last path selector that is a field access. Returns null
	 * if this access path does not contain a field access.
	 */
	public FieldAccess getLastField() {
		// scan backwards
		ListIterator<Selector> it = path.listIterator(path.size());
		// Scans from the tail so the field nearest the end wins; element, global, * and &
		// selectors are skipped.
		while (it.hasPrevious()) {
			Selector s = it.previous();
			if (s instanceof FieldAccess) {
				return (FieldAccess)s;
			}
		}
		return null;
	}

	/**
	 * Returns true if a non-internal field selector occurs more than once on the
	 * access path, or an internal one repeats up to the configured depth limit.
	 */
	public boolean hasRepeatedFieldSelector() {
		// Scan each individual selector
		ListIterator<Selector> it = path.listIterator(path.size());
		// For each field, counts earlier selectors equal to it. A repeat of an ordinary field
		// returns true at once; a name listed in the language's internalFieldNames() returns true
		// only once it has MAX_REPEAT_FIELD_SELECTOR_DEPTH earlier copies. Example: with a limit
		// of 2, .p.x.p.p with an internal p is true because the last p has two earlier copies,
		// while .p.p is false.
		while (it.hasPrevious()) {
			int currentIndex = it.previousIndex();
			Selector s = it.previous();
			int depthCount = 0;
			if (s instanceof FieldAccess) {
				FieldAccess fas = (FieldAccess) s;
				// For every selector, check if there is an identical previous selector
				ListIterator<Selector> beforeIt = path.listIterator(currentIndex);
				while (beforeIt.hasPrevious()) {
					Selector ss = beforeIt.previous();
					// FieldAccess equality compares names only, with case folding when this
					// field's language is case-insensitive, so same-named fields from different
					// languages count as repeats.
					if (s.equals(ss)) {
					    // internal names may repeat up to the depth limit
						if(!fas.getLanguage().internalFieldNames().contains(fas.getFieldName()))
						    return true;
						depthCount++;
						if(depthCount >= TaintModel.Limiters.MAX_REPEAT_FIELD_SELECTOR_DEPTH)
						        return true;
				    }
				}
			}
		}
		return false;
	}


    /**
     * Returns the number of field accesses on this access path
     * 计算路径长度（fas.getFieldName()不在internalFieldNames()中的计数为2，否则计数为1）
     */
    public int getFieldCount() {
        // Ordinary fields and map keys count 2 half-units and internal field names 1, and the
        // total is halved rounding down. Example: .a.b gives 4/2 = 2, while one internal and one
        // ordinary field give 3/2 = 1; indexes, globals and singleton selectors add nothing.
        int result = 0;

        for (Selector s : path) {
            if (s instanceof FieldAccess) {
                final FieldAccess fas = Util.<FieldAccess>cast(s);
                if(fas.getLanguage().internalFieldNames().contains(fas.getFieldName())) {
                    result += 1;
                } else {
                    result += 2;
                }
            } else if (s instanceof MapKey) {
                result += 2;
            }
        }
        return (result / 2);
    }

	/**
	 * Renders the access path as a string.
	 */
	@Override
	public String toString()
	{
		// Selectors are joined with dots, and '|' goes right before the selector at the barrier
		// index, or at the end when the barrier equals the size. Example: a, b with barrier 1
		// prints a.|b, and with barrier 2 prints a.b|.
		StringBuilder result = new StringBuilder();

		ListIterator<Selector> listIterator = path.listIterator();
		boolean first = true;
		while (listIterator.hasNext()) {
			if (!first) {
				result.append('.');
			}
			first = false;
			int index = listIterator.nextIndex();
			Selector selector = listIterator.next();
			if (aliasBarrierPos == index) {
				result.append('|');
			}
			result.append(selector.toString());
		}

		if (aliasBarrierPos == path.size()) {
			result.append('|');
		}

		return result.toString();
	}

	/**
	 * Builds a debugging report that lists each selector of both paths with its class, followed by
	 * notes on the two paths' identity and on differing lengths.
	 */
	public String printDiffs(AccessPath other) {
		StringBuilder buffer = new StringBuilder();

		buffer.append("checking for diffs between ")
		.append(this)
		.append(" and ")
		.append(other)
		.append(" ... \n");

		for (Selector s : this) {
			buffer.append("element in this access path: ")
			.append(s)
			.append(" : ")
			.append(s.getClass())
			.append("\n");
		}

		for (Selector s : other) {
			buffer.append("element in other access path: ")
			.append(s)
			.append(" : ")
			.append(s.getClass())
			.append("\n");
		}

		if(this == other) {
			buffer.append("mismatch between ")
			.append(this)
			.append(" and ")
			.append(other)
			.append(": ")
			.append((this == other))
			.append("\n");
		}

		if(!(this.size() == other.size())) {
			buffer.append("mismatch depths between ")
			.append(this)
			.append(" and ")
			.append(other)
			.append(": ")
			.append(this.size())
			.append(" , ")
			.append(other.size())
			.append("\n");
		}

		return buffer.toString();
	}


	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (!(obj instanceof AccessPath))
			return false;
		AccessPath that = (AccessPath)obj;
		return this.path.equals(that.path) ;
	}


	@Override
	public int hashCode()
	{
		// List hash, consistent with equals; FieldAccess folds case for case-insensitive languages
		// so equal names hash alike.
		return path.hashCode();
	}

	/**
	 * Checks whether this access path is a child of the given one.
	 * @param candidate	a candidate parent access path
	 * @return	true if this access path is a child of the given one,
	 *          false if it isn't
	 */
	public boolean isChildOf(AccessPath candidate)
	{
		return candidate.isParentOf(this);
	}


	/**
	 * True only for a strict prefix: equal paths, or a this at least as long as candidate, give
	 * false. Selectors compare with equals, not matches, so .a[?] is not a parent of .a[0].b.
	 */
	public boolean isParentOf(AccessPath candidate)
	{
		// We cannot be the parent of the candidate if we have a
		// prefix which is longer than the candidate
		if (path.size() >= candidate.path.size())
			return false;

		Iterator<Selector> iterator = path.iterator();
		Iterator<Selector> thatIterator = candidate.iterator();

		while (iterator.hasNext()) {
			if (!thatIterator.hasNext()) {
				// Cannot be reached after the size check, which ensures candidate has more
				// selectors than this path.
				assert(false);
				return false;
			}
			Selector selector = iterator.next();
			Selector thatSelector = thatIterator.next();

			if(!selector.equals(thatSelector))
				return false;
		}

		return true;
	}

	/**
	 * Returns the suffix of this access path which is child of the given parent
	 * path, if any.
	 * @param path	the path to remove from this path
	 * @return	the suffix of this path which is child of the given path if
	 *          present, or the empty path if both paths are equal, or null if
	 *          this path is not a child of the given path
	 */
	public AccessPath lessPrefix(AccessPath path) {
        // Equal paths give IDENTITY and non-prefixes null; otherwise the selectors after the
        // prefix remain.
        if(this.equals(path)) return IDENTITY;
	    if(!this.isChildOf(path)) return null;

	    final int psize = path.size();
	    final LinkedList<Selector> p = new LinkedList<>(this.path.subList(psize, this.path.size()));

	    // The barrier survives, shifted down by psize, when it lies inside the remainder, or
	    // exactly at the cut when the prefix also had its barrier at its end. Example: a.b.c with
	    // barrier 1 minus a gives b.c without a barrier, but minus a| gives |b.c.
	    final boolean bResetAliasBarrierPos = ((aliasBarrierPos < psize) ||
			    ((aliasBarrierPos == psize) && (path.aliasBarrierPos != psize)));

	    return mk(p, bResetAliasBarrierPos ? -1 : (aliasBarrierPos - psize));
	}

	@Override
	public int compareTo(@NotNull AccessPath o) {
		return compareTo(path, o.path);
	}

	/**
	 * Shorter paths sort first; equal-length paths compare selector by selector through
	 * Util.compare, and the first difference decides.
	 */
	private static int compareTo(LinkedList<Selector> path1, LinkedList<Selector> path2)
	{
		int size1 = path1.size();
		int size2 = path2.size();
		if (size1 < size2)
			return -1;
		if (size1 > size2)
			return 1;

		Iterator<Selector> iterator1 = path1.iterator();
		Iterator<Selector> iterator2 = path2.iterator();

		while (iterator1.hasNext() && iterator2.hasNext()) {
			Selector selector1 = iterator1.next();
			Selector selector2 = iterator2.next();

			int compRes = Util.compare(selector1, selector2, -1);
			if (compRes != 0) {
				return compRes;
			}
		}

		return 0;
	}

	/**
	 * Renders the access path in the syntax of the given language and appends
	 * it to {@code result}.
	 */
	public void renderTo(StringBuilder result, Language lang)
	{
		// Appends a source-like rendering. & and * are not printed but choose the separator before
		// the next name: C gets -> after a dereference and . otherwise; VB and JavaScript get .
		// and PHP gets -> only after a dereference, and nothing otherwise; every other language
		// always gets a dot. Map keys print as ['key'] and indexes as [i], or [] for the unknown
		// index. Example in C: p.*.q renders as p->q.
		if (path.isEmpty()) {
			return;
		}

		// Pushing from the tail makes the pops come out head first.
		Stack<Selector> parts = new Stack<Selector>();
		ListIterator<Selector> it = path.listIterator(path.size());
		while (it.hasPrevious()) {
			parts.push(it.previous());
		}

		// element selectors are skipped after a hidden name
		boolean renderElements = true;
		// Text already in result counts as a base, so even the first name gets a separator and
		// leading elements are rendered.
		boolean append = result.length() > 0;
		Selector p = null;
		while (!parts.isEmpty()) {
			Selector s = parts.pop();
			if (s != DEREFERENCE && s != REFERENCE) {
				if (s instanceof MapKey) {
					// Elements render only after some text and not right after a hidden name.
					if (append && renderElements) {
						result.append("['");
						result.append(s.toString());
						result.append("']");
					}
				}
				else if (s instanceof ArrayIndex) {
					if (append && renderElements) {
						result.append("[");
						result.append(s == UNKNOWN_ARRAY_INDEX ? "" : s.toString());
						result.append("]");
					}
				}
				else {
					String text = s.toString();
					// A hidden name, as judged by Tools.isHiddenName, prints nothing and
					// suppresses the element selectors that follow until a visible name appears;
					// append keeps its value.
					if (Tools.isHiddenName(text)) {
						renderElements = false;
					}
					else {
						if (append) {
							if (lang.isC() && p == DEREFERENCE) {
								result.append("->");
							}
							else if (lang.isVB()) {
								if (p == DEREFERENCE) {
									result.append(".");
								}
							}
							else if (lang.isPhp()) {
								if (p == DEREFERENCE) {
									result.append("->");
								}
							}
							else if (lang.isJavaScript()) {
								if (p == DEREFERENCE) {
									result.append(".");
								}
							}
							else {
								result.append('.');
							}
						}
						result.append(s.toString());
						append = true;
						renderElements = true;
					}
				}
			}
			p = s;
		}
	}

    /**
     * Singleton for *; readResolve returns the shared instance after deserialization, which the ==
     * checks in compose, stripIndirection and renderTo depend on.
     */
    public static final Selector DEREFERENCE = new SingletonSelector()
    {
        @Override
        public String toString()
        {
            return "*";
        }

        private Object readResolve() {
            return AccessPath.DEREFERENCE;
        }
    };
    /**
     * Singleton for &, kept unique through readResolve in the same way.
     */
    public static final Selector REFERENCE = new SingletonSelector() {
        @Override
        public String toString()
        {
            return "&";
        }

        private Object readResolve() {
            return AccessPath.REFERENCE;
        }
    };
    /**
     * Unknown element that is its own unknown form; since it matches only itself, selectInternal
     * scans the children but merges in no other subtree.
     */
    public static final Selector MAP_KEY_SET = new SingletonElementSelector() {
        @Override
        public String toString() {
            return "{keys}";
        }

        private Object readResolve() {
            return AccessPath.MAP_KEY_SET;
        }

        @Override
        public boolean isKnown() {
            return false;
        }

        /**
         * Return this selection for the unknown selector
         */
        @Override
        public ElementSelector getUnknown() {
            return this;
        }

    };
    /**
     * Counts as a known element with no wildcard counterpart: getUnknown returns null.
     */
    public static final Selector LAZY_MAP_KEY = new SingletonElementSelector() {
        @Override
        public String toString() {
            return "[/lazy/]";
        }

        private Object readResolve() {
            return AccessPath.LAZY_MAP_KEY;
        }

        @Override
        public boolean isKnown() {
            return true;
        }

        /**
         * There is no unknown counterpart for this selector
         */
        @Override
        public ElementSelector getUnknown() {
            return null;
        }
    };

    /**
     * Represents an object or record field access.
     */
    public static final class FieldAccess implements Selector
    {
        @NotNull private final String fieldName;
        @NotNull private final Language lang;

        public FieldAccess(@NotNull FieldMeta field) {
            this(field.getSimpleName(), field.getSourceLanguage());
        }

        /**
         * Creates a new field access for code in a given language.
         * @param fieldName The simple field name
         * @param language The language of the code accessing the field
         */
        public FieldAccess(String fieldName, @NotNull Language language) {
          // Null names are rejected up front, so equals, hashCode and compareTo use fieldName
          // without checks.
          if (fieldName == null) {
              throw new NullPointerException();
          }
        this.fieldName = fieldName;
        this.lang = language;
        }

        @NotNull
        public String getFieldName() {
            return this.fieldName;
        }

        @NotNull
        public Language getLanguage() {
            return this.lang;
        }

        @Override
        @NotNull
        public String toString() {
            return getFieldName();
        }

        /**
         * Fields match by name under this field's case rule, whatever the other field's language.
         * Only a JavaScript field also matches map selectors: the unknown map key, or a MapKey
         * whose key is a StringConstant equal to the name, so .foo matches ['foo'] while a key
         * that is not a StringConstant never matches.
         */
        @Override
        public boolean matches(Selector o) {
            if (this == o) {
                return true;
            }
            // field matches field
            if (o instanceof FieldAccess) {
                return nameEquals(((FieldAccess) o).fieldName);
            }
            // a map access can match a field in JavaScript
            if (!this.lang.isJavaScript()) {
               return false;
            }
            // the unknown key matches this field in JS
            if (o == AccessPath.UNKNOWN_MAP_KEY) {
                return true;
            }
            if (!(o instanceof MapKey)) {
                return false;
            }
            ConstantValue that = ((MapKey)o).getKey();
            if (!(that instanceof StringConstant)) {
                return false;
            }
            return nameEquals(((StringConstant)that).getValue());
         }

        /**
         * Requires the exact class and compares names only; the language is not compared, and this
         * side's case rule applies.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            return this.nameEquals(((FieldAccess)o).fieldName);
        }

        private boolean nameEquals(String that) {
            if (this.lang.hasCaseInsensitiveIdentifiers()) {
                return this.fieldName.equalsIgnoreCase(that);
            }
            return this.fieldName.equals(that);
        }

        /**
         * Lowercases for case-insensitive languages so names equal ignoring case also hash the
         * same.
         */
        @Override
        public int hashCode() {
            return this.lang.hasCaseInsensitiveIdentifiers() ? this.fieldName.toLowerCase().hashCode() : this.fieldName.hashCode();
        }

        /**
         * Other selector kinds order by class name; fields order by name, ignoring case when this
         * field's language is case-insensitive.
         */
        @Override
        public int compareTo(@NotNull Selector o) {
            if (!(o instanceof FieldAccess)) {
                return getClass().getName().compareTo(o.getClass().getName());
            }
            if (this.lang.hasCaseInsensitiveIdentifiers()) {
                return this.fieldName.compareToIgnoreCase(((FieldAccess) o).fieldName);
            }
            return this.fieldName.compareTo(((FieldAccess)o).fieldName);
        }
    }

    /**
     * Represents accessing a global meta. Two {@code Global} selectors are
     * equal iff their metas are equal.
     *
     */
    public static final class Global implements Selector {
        public final StorageMeta meta;

        public Global(StorageMeta meta) {
            this.meta = meta;
        }

        public StorageMeta getMeta() {
            return this.meta;
        }

        @Override
        public String toString() {
            return this.meta.getCanonicalName();
        }

        @Override
        public boolean matches(Selector o) {
            return this.equals(o);
        }

        /**
         * Two globals are equal exactly when their metas are equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            Global global = (Global) o;
            return this.meta.equals(global.meta);
        }

        @Override
        public int hashCode() {
            return this.meta.hashCode();
        }

        /**
         * Globals order by their metas' canonical names, other kinds by class name.
         */
        @Override
        public int compareTo(@NotNull Selector o) {
            if (o instanceof Global) {
                return this.meta.getCanonicalName().compareTo(((Global)o).meta.getCanonicalName());
            }
            return getClass().getName().compareTo(o.getClass().getName());
        }
    }


    /**
     * Represents the member-s of a language map.
     */
    public static class MapKey implements ElementSelector
    {
        /**
         * Null only for UNKNOWN_MAP_KEY, which is made through the private constructor.
         */
        public final ConstantValue key;

        public MapKey(ConstantValue keyName) {
            assert(keyName != null);
            this.key = keyName;
        }

        public MapKey(String keyName) {
            this.key = new StringConstant(keyName);
        }

        private MapKey() {
            this.key = null;
        }

        public ConstantValue getKey() {
            return this.key;
        }

        @Override
        public boolean isKnown() {
            return this.key != null;
        }

        /**
         * Return the unknown key
         */
        @Override
        public MapKey getUnknown() {
            return AccessPath.UNKNOWN_MAP_KEY;
        }

        /**
         * Parses a StringConstant key as a decimal int and returns -1 otherwise: "3" gives 3, "x"
         * gives -1, and any non-string key gives -1.
         */
        public int getKeyValue() {
            int value = -1;
            try {
                if ( this.key instanceof StringConstant) {
                    StringConstant stringConstant = Util.<StringConstant>cast(this.key);
                    value = Integer.parseInt(stringConstant.getValue());
                }
            } catch (NumberFormatException e) {
            }
            return value;

        }

        /**
         * In JavaScript, we should consider the key constant to match a FieldAccess.
         * This does not mean that the two should be considered equal, however.
         */
        @Override
        public boolean matches(Selector o) {
            // A known key matches an equal key, the unknown key, and any field that matches it,
            // which only JavaScript fields do.
            if (this == o) {
                return true;
            }
            if (o == AccessPath.UNKNOWN_MAP_KEY) {
              return true;
            }
            if (o instanceof MapKey) {
                return Util.eq(this.key, ((MapKey)o).getKey());
            }
            if (o instanceof FieldAccess && o.matches(this)) {
                return true;
            }
            return false;
        }

        /**
         * getClass() must match exactly, so a plain MapKey never equals UNKNOWN_MAP_KEY, whose
         * class is an anonymous subclass.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            MapKey mapKey = (MapKey) o;
            return Util.eq(this.key, mapKey.key);
        }

        @Override
        public int hashCode() {
            return (this.key == null) ? 0 : this.key.hashCode();
        }

        @Override
        public String toString() {
            return (this.key == null) ? "?" : this.key.toString();
        }

        /**
         * Keys compare through ConstantValue.compareTo; a null key sorts before any known one, so
         * the unknown key comes first among map keys.
         */
        @Override
        public int compareTo(@NotNull Selector o) {
            if (!(o instanceof MapKey)) {
                return getClass().getName().compareTo(o.getClass().getName());
            }
            MapKey mk = (MapKey)Util.cast(o);
            if (this.key == null) {
                return (mk.key) == null ? 0 : -1;
            }
            if (mk.key == null) {
                return 1;
            }
            return this.key.compareTo(((MapKey)o).key);
        }
    }

    /**
     * A null key stands for one not known statically and maps to the shared UNKNOWN_MAP_KEY.
     */
    public static MapKey getMapKey(final ConstantValue key)
    {
        if (key != null) {
            return new MapKey(key);
        }
        else {
            return UNKNOWN_MAP_KEY;
        }
    }

    /**
     * Wildcard key: matches every MapKey and the JavaScript fields that match it, equals only
     * itself, and stays unique after deserialization through readResolve.
     */
    public static final MapKey UNKNOWN_MAP_KEY = new MapKey() {
        private Object readResolve() {
            return AccessPath.UNKNOWN_MAP_KEY;
        }

        // the unknown key matches every map key and any field that matches it
        @Override
        public boolean matches(Selector o) {
            if (this == o) {
                return true;
            }
            if (o instanceof MapKey) {
                return true;
            }
            if (o instanceof FieldAccess && o.matches(this)) {
                return true;
            }
            return false;
        }

        @Override
        public boolean equals(Object o) {
            return this == o;
        }

        @Override
        public int hashCode() {
            // A fixed hash, since there is no key to hash and equality is by identity.
            return 968926321;
        }

        // Falls back to MapKey ordering, where its null key sorts before known keys.
        @Override
        public int compareTo(@NotNull Selector o) {
            if (this == o) {
                return 0;
            }
            return super.compareTo(o);
        }
    };

    public static class ArrayIndex implements ElementSelector
    {
        /**
         * Null only for UNKNOWN_ARRAY_INDEX, made through the private constructor.
         */
        public final IntegerConstant index;

        public ArrayIndex(IntegerConstant index)
        {
            assert(index != null);
            this.index = index;
        }

        private ArrayIndex()
        {
            this.index = null;
        }

        public ArrayIndex(int index) {
            this.index = new IntegerConstant(index);
        }

        public IntegerConstant getIndex() {
            return this.index;
        }

        @Override
        public boolean isKnown() {
            return this.index != null;
        }

        /**
         * Return the unknown index
         */
        @Override
        public ArrayIndex getUnknown() {
            return AccessPath.UNKNOWN_ARRAY_INDEX;
        }

        /**
         * A known index matches itself and the unknown index.
         */
        @Override
        public boolean matches(Selector o) {
            // A known index matches an equal index and the unknown one, but never a different
            // known index.
            return this.equals(o) || o == UNKNOWN_ARRAY_INDEX;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            ArrayIndex that = (ArrayIndex) o;
            return Util.eq(this.index, that.index);
        }

        @Override
        public int hashCode() {
            return (this.index == null) ? 0 : this.index.hashCode();
        }

        @Override
        public String toString() {
            return (this.index == null) ? "?" : this.index.toString();
        }

        /**
         * Indexes compare by IntegerConstant value, and a null index sorts before any known one.
         */
        @Override
        public int compareTo(@NotNull Selector o) {
            if (!(o instanceof ArrayIndex)) {
                return getClass().getName().compareTo(o.getClass().getName());
            }
            ArrayIndex ai = (ArrayIndex)Util.cast(o);
            if (this.index == null) {
                return (ai.index == null) ? 0 : -1;
            }
            if (ai.index == null) {
                return 1;
            }
            return (this.index).compareTo(((ArrayIndex)o).index);
        }
    }

    /**
     * Only an IntegerConstant yields a concrete index; any other constant, or null, becomes
     * UNKNOWN_ARRAY_INDEX.
     */
    public static ArrayIndex getArrayIndex(ConstantValue index)
    {
        if (index instanceof IntegerConstant) {
            return new ArrayIndex((IntegerConstant)index);
        }
        else {
            return UNKNOWN_ARRAY_INDEX;
        }
    }

    /**
     * Wildcard index: matches every ArrayIndex and equals only itself, and renderTo prints it as
     * []; selecting it in a Trie gathers every index child.
     */
    public static final ArrayIndex UNKNOWN_ARRAY_INDEX = new ArrayIndex() {
        private Object readResolve() {
            return AccessPath.UNKNOWN_ARRAY_INDEX;
        }

        @Override
        public boolean matches(Selector o) {
            return this == o || (o instanceof ArrayIndex);
        }

        @Override
        public boolean equals(Object o) {
            return this == o;
        }

        @Override
        public int hashCode() {
            return 1923470134;
        }

        @Override
        public int compareTo(@NotNull Selector o) {
            // Falls back to ArrayIndex ordering, where its null index sorts before known indexes.
            if (this == o) {
                return 0;
            }
            return super.compareTo(o);
        }
    };
}
