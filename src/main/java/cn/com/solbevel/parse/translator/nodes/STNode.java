/*
 * Base tree node for the translator's intermediate form. Each node keeps its children as a singly
 * linked list threaded through every child's `next` field, with head and tail pointers held on the
 * parent; the methods that add, insert or replace children also set parent links. Source position
 * fields use -1 for "not set", so position lookups fall back to the nearest ancestor that has one.
 * Annotations live in a map that is created on first use. Deep copies run in two passes,
 * cloneStart over the whole subtree and then cloneFinish. Symbol-table helpers act only on
 * subclasses that override getFunMap or getStorageMap.
 */
package cn.com.solbevel.parse.translator.nodes;

import cn.com.solbevel.parse.ir.NoSourceInfo;
import cn.com.solbevel.parse.ir.STVisitor;
import cn.com.solbevel.parse.ir.SourceInfo;
import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.parse.ir.symbols.FrontendSymbolTable;
import cn.com.solbevel.parse.ir.util.AnnotationKey;
import cn.com.solbevel.parse.metadata.Namespace;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.util.collections.TightMap;
import cn.com.solbevel.util.FilePath;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/*
 * Substrate node class.
 */
public abstract class STNode implements Serializable, Cloneable,
		Iterable<STNode>, Node {
	/**
	 * Mutable box for a count, so the map value can be incremented in place without putting it
	 * back into the map.
	 */
	private static class IntCell {
		int count;

		public String toString() {
			return count + "";
		}
	}

	/**
	 * Number of instances constructed per runtime class name, shared by all nodes; every
	 * constructor increments it (the copy constructor through delegation), and the LinkedHashMap
	 * keeps classes in the order they were first seen.
	 */
	private static Map<String, IntCell> numInst = new LinkedHashMap<String, IntCell>();

	/**
	 * Null for a root; set through setParent by addChild, insertChild and replaceChild.
	 */
	private STNode parent;

	/**
	 * First and last entries of the child list; holding the tail makes appending constant time.
	 */
	protected STNode childHead;
	protected STNode childTail;
	FilePath srcFile;
	/**
	 * -1 means this node has no line of its own, so getSourceInfo asks the parent; -2 makes
	 * getSourceInfo return NoSourceInfo.CANON.
	 */
	protected int lineStart;
	protected int lineEnd;
	/**
	 * -1 means unknown; getSourceInfo then builds a SourceInfo from lines only.
	 */
	protected int columnStart;
	protected int columnEnd;

	/**
	 * Null until the first annotate call; removeAnnotation sets it back to null once the last
	 * entry is removed.
	 */
	protected Map<AnnotationKey, Object> annotations;

	/**
	 * Link to the following sibling in the parent's child list, null for the last child; a node
	 * has one link, so it can sit in only one child list at a time.
	 */
	protected STNode next;

	
	/** Constructs new node of type STNode */
	public STNode(FilePath file, int start, int end) {
		// Counts this instance under its runtime class name before any field is set.
		String classname = this.getClass().getName();
		IntCell ic = numInst.get(classname);
		if (ic == null) {
			numInst.put(classname, (ic = new IntCell()));
		}
		++ic.count;

		childHead = null;
		childTail = null;
		lineStart = -1;
		annotations = null;
		next = null;
		srcFile = file;
		lineStart = start;
		lineEnd = end;
		// Column values are not known from a line range alone, so they are marked unknown.
		columnStart = -1;
		columnEnd = -1;
	}
	
	/** Default blank constructor */
	public STNode() {
		String classname = this.getClass().getName();
		IntCell ic = numInst.get(classname);
		if (ic == null) {
			numInst.put(classname, (ic = new IntCell()));
		}
		++ic.count;

		childHead = null;
		childTail = null;
		// With lineStart -1 and srcFile null, this node's position comes from its nearest
		// positioned ancestor.
		lineStart = -1;
		annotations = null;
		next = null;
	}

	/** Default blank constructor with SourceInfo info */
	public STNode(SourceInfoProducer sip) {
		String classname = this.getClass().getName();
		IntCell ic = numInst.get(classname);
		if (ic == null) {
			numInst.put(classname, (ic = new IntCell()));
		}
		++ic.count;

		childHead = null;
		childTail = null;
		lineStart = -1;
		annotations = null;
		next = null;

		// A null producer leaves the node exactly as the blank constructor would.
		if (sip != null) {
			/* fill the source file info if known */
			this.srcFile = sip.getFile();
			this.lineStart = sip.getLineStart();
			this.lineEnd = sip.getLineEnd();

			// The macro flag is kept as an annotation; isFromMacro also checks ancestors for it.
			if (sip.isMacroExpansion()) {
				this.annotate(FROM_MACRO_KEY, true);
			}

			this.columnStart = sip.getColumnStart();
			this.columnEnd = sip.getColumnEnd();

			// The secondary position is kept only when its file is real and its line is known, and
			// is stored as a one-line SourceInfo that getAuxiliarySourceInfo reads back.
			if (SourceInfo.isReal(sip.getAuxFile()) && sip.getAuxLine() != -1) {
				SourceInfo si = new SourceInfo(sip.getAuxLine(),
						sip.getAuxLine(), sip.getAuxFile());
				this.annotate(AUX_SOURCEINFO_KEY, si);
			}
		}

		this.parent = null;
	}

	/**
	 * Copies only the position; children, annotations, parent and sibling link start empty, and
	 * nodeCloneStart fills in the children and annotations.
	 */
	protected STNode(STNode from) {
		this(from.srcFile, from.lineStart, from.lineEnd);
		this.columnStart = from.columnStart;
		this.columnEnd = from.columnEnd;
	}

	/** Adds a child to this node */
	public void addChild(STNode child) {

		// Appends at the tail. The child's next is cleared so that no former siblings come along
		// with it; a child still linked into another list must be removed there first.
		if (childHead == null) {
			childTail = child;
			childHead = child;
		} else {
			childTail.next = child;
			childTail = child;
		}
		child.next = null;
		child.setParent(this);
	}

	public void removeChild(STNode child) {
		// Removing the head only moves the head; the tail changes only when the list becomes
		// empty. The removed child's parent and next are left as they were.
		if (child == childHead) {
			childHead = childHead.next;
			if (childHead == null)
				childTail = null;
			// don't change the tail unless we're deleting that.
			return;
		}

		// Walks to the predecessor; the child must be in this list.
		STNode prev = childHead;

		while (prev.next != child) {
			prev = prev.next;
		}

		prev.next = child.next;

		if (child == childTail)
			childTail = prev;
	}
	
	public void clearChildren() {
		// Each child's parent is cleared as the head advances; the children's own next links are
		// kept.
		while (childHead != null) {
			childHead.setParent(null);
			childHead = childHead.next;
		}

		childTail = childHead = null;
	}

	/**
	 * In place replacement. Keeps order in tact.
	 * 
	 * @param oldChild
	 *            Node in hierarchy to replace.
	 * @param newChild
	 *            Node to put in its place.
	 */
	public void replaceChild(STNode oldChild, STNode newChild) {
		// When oldChild is not a child, newChild only gets this node as its parent and is not
		// linked in. Example: with children A, B, C, replacing B with X stops n at A, sets X.next
		// to C and A.next to X, and leaves the tail at C.
		if (indexOf(oldChild) == -1) {
			newChild.setParent(this);
		} else {
			newChild.setParent(this);
			oldChild.setParent(null);

			if (oldChild == childHead) {
				newChild.next = childHead.next;
				childHead = newChild;
				if (oldChild == childTail)
					childTail = newChild;
				return;
			}

			STNode n = childHead;
			for (; n != null && n.next != oldChild; n = n.next) {
			}

			newChild.next = n.next.next;
			n.next = newChild;
			if (oldChild == childTail)
				childTail = newChild;
		}
	}

	/**
	 * Specifies an index to insert a child at
	 * 
	 * @param child
	 *            Child to add
	 * @param location
	 *            Location to add child at.
	 */
	public void insertChild(STNode child, int location) {
		// Location 0 prepends and also sets the tail when the list was empty. Otherwise the loop
		// takes location-1 steps to reach the predecessor: inserting X at 2 in A, B, C stops at B
		// and gives A, B, X, C. Location must lie between 0 and the child count; using the count
		// appends and moves the tail.
		if (location == 0) {
			child.next = childHead;
			childHead = child;
			if (childTail == null) {
				childTail = child;
			}
		} else {
			STNode insertAfter = childHead;

			for (int i = 1; i < location; i++) {
				insertAfter = insertAfter.next;
			}

			child.next = insertAfter.next;
			insertAfter.next = child;

			if (insertAfter == childTail) {
				childTail = child;
				child.next = null;
			}
		}

		child.setParent(this);
	}

	/** Get the child at index <code>i</code>. */
	public STNode getChild(int i) throws ArrayIndexOutOfBoundsException {
		// Walks i links from the head; an index at or past the child count throws
		// ArrayIndexOutOfBoundsException.
		STNode result = childHead;

		for (int j = 0; j < i; j++) {
			if (result == null)
				throw new ArrayIndexOutOfBoundsException();
			result = result.next;

		}

		if (result == null)
			throw new ArrayIndexOutOfBoundsException();

		return result;
	}

	public boolean hasChildren() {
		if (childHead != null) return true;
		return false;
	}
	
	/** Returns the number of children this class has */
	public int getChildCount() {
		// Counts by walking the whole list, so the cost grows with the number of children.
		int childCount = 0;
		STNode tmp = childHead;
		while (tmp != null) {
			++childCount;
			tmp = tmp.next;
		}

		return childCount;
	}

	/** Returns the children in an iterator. */
	public Iterator<STNode> getChildren() {
		return new NodeIterator();
	}

	/** Returns an iterator over the children. */
	public Iterator<STNode> iterator() {
		return this.getChildren();
	}

	/**
	 * Tracks prev, current and next so that remove can unlink current without a search. After
	 * remove, current is set to prev, so calling remove again (or before the first next) finds
	 * current == prev and throws IllegalStateException. next was read before the removal, so
	 * iteration continues normally.
	 */
	public class NodeIterator implements Iterator<STNode> {
		private STNode prev = null;
		private STNode current = null;
		private STNode next;

		protected NodeIterator() {
			this.next = STNode.this.childHead;
		}

		public void remove() {

			if (this.current == this.prev) {
				throw new IllegalStateException();
			}

			// Cuts the removed node off from its former siblings.
			this.current.next = null;

			if (this.current == STNode.this.childHead) {
				STNode.this.childHead = this.next;
			} else {
				this.prev.next = this.next;
			}

			// Removing the tail makes prev the new tail; if the list had one node, both head and
			// tail become null.
			if (this.current == STNode.this.childTail) {
				STNode.this.childTail = this.prev;
			}

			this.current = this.prev;
		}

		public boolean hasNext() {
			if (this.next != null) {
				return true;
			}

			return false;
		}

		public STNode next() {
			if (this.next == null) {
				throw new NoSuchElementException();
			}

			this.prev = this.current;
			this.current = this.next;
			this.next = this.next.next;

			return this.current;
		}
	}

	/** Given a child node, finds the index of that node. */
	public int indexOf(STNode child) {
		// Compares by identity, not equals.
		STNode test = childHead;
		int i = 0;
		while (test != null) {
			if (child == test) {
				return i;
			}

			test = test.next;
			++i;
		}

		return -1;
	}

	/** Gets this nodes parent node */
	public STNode getParent() {
		return parent;
	}

	public void setParent(STNode parent) {
		this.parent = parent;
	}

	public STNode getNextSibling() {
		return next;
	}

	public STCompilationUnit getCompilationUnit() {
		// Passes the question up the parent chain; this base version yields null at a root, so a
		// result comes only from an ancestor that answers for itself.
		STNode parent = getParent();
		return parent == null ? null : parent.getCompilationUnit();
	}

	/**
	 * Let clients easily find out the (source) language of this IR node. Always
	 * call after construction is done.
	 */
	public Language getLanguage() {
		// Needs the node to be attached below a compilation unit; otherwise getCompilationUnit
		// returns null here.
		return getCompilationUnit().getSourceLanguage();
	}

	public STClassDecl getEnclosingClass() {
		// Starts at this node, so a class declaration returns itself.
		STNode n = this;
		while (n != null) {
			if (n instanceof STClassDecl) {
				return (STClassDecl) n;
			} else
				n = n.getParent();
		}

		return null;
	}

	public STStatement getEnclosingStatement() {
		STNode n = this;
		while (n != null) {
			if (n instanceof STStatement) {
				return (STStatement) n;
			} else
				n = n.getParent();
		}

		return null;
	}

	public STFunCall getEnclosingCall() {
		STNode n = this;
		while (n != null) {
			if (n instanceof STFunCall) {
				return (STFunCall) n;
			} else if (n instanceof STStatement) {
				/*
				 * Reaching a statement means we left the expression tree
				 * without finding a call.
				 */
				return null;
			} else
				n = n.getParent();
		}
		return null;
	}

	public STBlock getEnclosingBlock() {
		// Starts at the parent, so a block returns the block around it rather than itself, unlike
		// the other getEnclosing methods.
		STNode n = this.getParent();
		while (n != null) {
			if (n instanceof STBlock) {
				return (STBlock) n;
			} else
				n = n.getParent();
		}

		return null;
	}

	public STFunDecl getEnclosingFunDecl() {
		STNode n = this;
		while (n != null) {
			if (n instanceof STFunDecl) {
				return (STFunDecl) n;
			} else
				n = n.getParent();
		}
		return null;
	}

	// Overridden by nodes that maintain symbol tables.
	protected Map<String, STFunDecl[]> getFunMap() {
		return null;
	}

	protected <V extends STDecl> Map<String, V> getStorageMap() {
		return null;
	}

	public Namespace getNamespaceMeta() {
		// Needs an ancestor that answers for itself; a root reached through this base version has
		// no parent.
		return getParent().getNamespaceMeta();
	}

	public boolean isChildOf(STNode p) {
		// Strict ancestor test: the search starts at the parent, so a node is not a child of
		// itself.
		STNode check = this.getParent();

		while (check != null) {
			if (check == p) {
				return true;
			}
			check = check.getParent();
		}

		return false;
	}

	public STDecl getTopmostDecl() {
		// Returns the declaration on this node's ancestor path (this node included) whose parent
		// is the compilation unit.
		STNode n = this;

		while (n != null) {
			if (n instanceof STDecl) {
				if (n.getParent() instanceof STCompilationUnit) {
					return (STDecl) n;
				}
			}

			n = n.getParent();
		}

		return null;
	}

	public SourceInfo getSourceInfo() {
		STNode n = this;
		while (n != null) {
			if (n.lineStart != -1) {
				if (n.lineStart == -2)
					return NoSourceInfo.CANON;
				else if (n.columnStart != -1) {
					return new SourceInfo(n.lineStart, n.lineEnd,
							n.columnStart, n.columnEnd, n.srcFile, isFromMacro());
				} else {
					return new SourceInfo(n.lineStart, n.lineEnd, n.srcFile,
							isFromMacro());
				}
			}

			n = n.getParent();
		}
		return null;
	}

	public SourceInfo getAuxiliarySourceInfo() {
		return this.getAnnotation(AUX_SOURCEINFO_KEY);
	}

	public boolean isSourceInfoReal() {
		// Checks only this node's own file, with no fallback to ancestors.
		return SourceInfo.isReal(srcFile);
	}

	public void setLineEnd(int end) {
		this.lineEnd = end;
	}

	public void setLineNumbers(int lineStart, int lineEnd) {
		this.lineStart = lineStart;
		this.lineEnd = lineEnd;
	}

	public void setColumnStart(int col) {
		this.columnStart = col;
	}

	public void setSourceInfo(SourceInfoProducer sip) {
		// Copies the position only; the macro and secondary-position annotations are left
		// unchanged.
		this.srcFile = sip.getFile();
		this.lineStart = sip.getLineStart();
		this.lineEnd = sip.getLineEnd();
		this.columnStart = sip.getColumnStart();
		this.columnEnd = sip.getColumnEnd();
	}

	public void setSourceInfo(SourceInfo sourceInfo) {
		// Unlike the producer overload, a null argument leaves the node unchanged.
		if (sourceInfo == null) {
			return;
		}
		this.srcFile = sourceInfo.getFile();
		this.lineStart = sourceInfo.getLineStart();
		this.lineEnd = sourceInfo.getLineEnd();
		this.columnStart = sourceInfo.getColumnStart();
		this.columnEnd = sourceInfo.getColumnEnd();
	}

	public int getLineStart() {
		return this.lineStart;
	}

	public int getLineEnd() {
		return this.lineEnd;
	}

	public int getColumnStart() {
		return this.columnStart;
	}

	public int getColumnEnd() {
		return this.columnEnd;
	}

	public void dump(OutputStream out) {
		// IOException is rethrown unchecked; the writer is flushed but the stream is not closed.
		try {
			java.io.OutputStreamWriter osw = new java.io.OutputStreamWriter(out);

			this.dump(' ', osw);
			osw.flush();
		} catch (IOException exc) {
			throw new RuntimeException(exc);
		}
	}

	public void dump(char prefix, java.io.Writer out) throws IOException {
		this.dump(new String(new char[] { prefix }), prefix, this, out);
	}

	/**
	 * Each level adds one more copy of append: with ' ', the root gets one space, its children
	 * two, and grandchildren three.
	 */
	private static void dump(String prefix, char append, STNode node,
			java.io.Writer out) throws IOException {
		out
				.write(prefix
						+ (node == null ? "[null]" : node.toString()) + "\n");

		if (node != null) {
			node = node.childHead;
			while (node != null) {
				dump(prefix + append, append, node, out);
				node = node.next;
			}
		}

	}

	public String toString()  {
		// Uses the simple class name after the last dot; the bracketed part shows null when no
		// position is found.
		String classname = getClass().getName();
		if (classname.indexOf('.') >= 0)
			classname = classname.substring(classname.lastIndexOf('.') + 1);
		return ("[" + this.getSourceInfo() + "] " + classname);
	}

	/**
	 * Starts cloning the node.
	 */
	protected abstract STNode cloneStart(STNode cloneRoot);

	/**
	 * Second pass, run after cloneStart has built the copied subtree.
	 */
	protected abstract void cloneFinish(STNode cloneRoot);

	/**
	 * Per-node clone routine -- intended for subclasses' use.
	 */
	protected void nodeCloneStart(STNode cloneRoot, STNode clone) {

		// Clones the children in order through their own cloneStart and links them under the copy.
		// Only annotations whose key allows copying are carried over, and their values are shared
		// with the original.
		STNode n = this.childHead;

		if (n != null) {
			clone.childHead = n.cloneStart(cloneRoot);
			clone.childTail = clone.childHead;
			clone.childTail.setParent(clone);
			n = n.next;
			while (n != null) {
				clone.childTail.next = n.cloneStart(cloneRoot);
				clone.childTail = clone.childTail.next;
				clone.childTail.setParent(clone);
				n = n.next;
			}
		}

		if (this.annotations != null) {
			clone.annotations = new TightMap.Linked<AnnotationKey, Object>();
			for (Map.Entry<AnnotationKey, Object> entry : this.annotations
					.entrySet()) {
				AnnotationKey key = entry.getKey();
				Object val = entry.getValue();
				if (!key.copyOnClone())
					continue;
				clone.annotations.put(key, val);
			}
		}
	}

	protected void nodeCloneFinish(STNode cloneRoot) {
		// Runs the second clone pass on this node's original children.
		STNode n = this.childHead;

		while (n != null) {
			n.cloneFinish(cloneRoot);
			n = n.next;
		}
	}

	/** Returns a deep copy of this node. */
	public Object clone() {
		// The first pass is rooted at the original and the second at the copy. The copy has no
		// parent or sibling link.
		STNode result = cloneStart(this);
		result.cloneFinish(result);
		return result;
	}

	protected void stAdd(STDecl decl) {
		// Function declarations add up per name as an array of overloads that is rebuilt on each
		// add, so adding a second f gives [f1, f2]. Variable and field declarations are stored
		// under the same key used by stRemove, and a later one with that key replaces the earlier.
		// Declarations of any other kind are ignored, and the storage branch needs a node that
		// overrides getStorageMap.
		String name = decl.getSymbol();
		if (decl instanceof STFunDecl) {
			Map<String, STFunDecl[]> funMap = this.getFunMap();
			if (funMap == null)
				return; // not symbol table node

			STFunDecl[] current = funMap.get(name);

			if (current == null) {
				current = new STFunDecl[0];
			}

			STFunDecl[] currenttmp = new STFunDecl[current.length + 1];
			System.arraycopy(current, 0, currenttmp, 0, current.length);
			currenttmp[current.length] = (STFunDecl) decl;

			funMap.put(name, currenttmp);
		} else if (decl instanceof STVarDecl || decl instanceof STFieldDecl) {
			String key = name;
			if (decl instanceof STVarDecl) {
				key = ((STVarDecl) decl).getNamespaceLocalName();
				if (key == null)
					key = name;
			}

			Map<String, STDecl> storageMap = getStorageMap();
			storageMap.containsKey(key);
			storageMap.put(key, decl);

		}
	}

	protected void stRemove(STDecl decl) {
		// A function is removed by identity, so the array shrinks by one. Every declaration that
		// is not a function goes through the storage branch, which needs a node that overrides
		// getStorageMap.
		String name = decl.getSymbol();
		if (decl instanceof STFunDecl) {
			Map<String, STFunDecl[]> funMap = this.getFunMap();
			if (funMap == null)
				return; // not symbol table node

			STFunDecl[] current = funMap.get(name);

			if (current == null || current.length == 0)
				return;
			else if (current.length > 1) {
				STFunDecl[] replacement = new STFunDecl[current.length - 1];

				try {
					int j = 0;
					for (int i = 0; i < current.length; i++) {
						if (current[i] != decl)
							replacement[j++] = current[i];
					}
				} catch (ArrayIndexOutOfBoundsException ae) {
					// decl was not in the array; keep it unchanged
					replacement = current;
				}

				funMap.put(name, replacement);
			} else {
				funMap.remove(name);
			}
		} else {
			// Non-function removal uses the same key as stAdd: the namespace-local name for
			// variables when one exists, otherwise the plain symbol name.
			String key = name;
			if (decl instanceof STVarDecl) {
				key = ((STVarDecl) decl).getNamespaceLocalName();
				if (key == null)
					key = name;
			}
			Map<String, STDecl> storageMap = this.getStorageMap();
			storageMap.containsKey(key);
			storageMap.remove(key);
		}
	}

	protected STDecl stStorageGet(String symbol) {
		// Looks up the key that stAdd stored, such as the namespace-local name for variables.
		Map<String, STDecl> storageMap = this.getStorageMap();
		return storageMap.get(symbol);
	}

	public FrontendSymbolTable getEnclosingTable() {
		// Starts at the parent, so a table node finds the table around it, not itself.
		STNode c = this.getParent();
		while (c != null) {
			if (c instanceof FrontendSymbolTable)
				return (FrontendSymbolTable) c;
			c = c.getParent();
		}
		return null;
	}

	/**
	 * Gateway to STVisitors
	 * 
	 * @param <P>
	 *            visitor's parameter type
	 * @param <R>
	 *            visitor's result type
	 * @param visitor
	 *            Visitor that accepts this node
	 * @param data
	 *            data piped through
	 * @return Whatever the visitor tells you to
	 */
	public abstract <P, R> R accept(STVisitor<P, R> visitor, P data);

	public <P, R> void childrenAccept(STVisitor<P, R> visitor, P data) {
		// Visits only direct children, in order, and discards their results.
		STNode c = childHead;
		while (c != null) {
			c.accept(visitor, data);
			c = c.next;
		}

	}

	/**
	 * Returns a specific annotation
	 */
	@SuppressWarnings("unchecked")
	public <T> T getAnnotation(AnnotationKey<T> key) {
		// A resolved unresolved-location placeholder is replaced by its resolution; an unresolved
		// one is returned as it is. The cast is unchecked, so a wrong type shows up at the caller.
		if (annotations == null)
			return null;
		T ret = (T) annotations.get(key);

		if (ret instanceof STUnresolvedLocation) {
			STUnresolvedLocation ul = (STUnresolvedLocation) ret;
			if (ul.isResolved())
				return (T) ul.getResolution();
		}

		return ret;
	}

	/**
	 * Sets annotations on the node.
	 */
	public <T> void annotate(AnnotationKey<T> key, T annotation) {
		// A null value is stored as null, and getAnnotation then treats it like a missing key.
		if (annotations == null) {
			annotations = new TightMap<AnnotationKey, Object>();
		}
		annotations.put(key, annotation);
	}

	@SuppressWarnings("unchecked")
	public <T> T removeAnnotation(AnnotationKey<T> key) {
		if (annotations == null) {
			return null;
		}

		T result = (T) annotations.remove(key);
		// Keeps annotations either null or non-empty.
		if (annotations.isEmpty()) {
			annotations = null;
		}
		return result;
	}

	public FilePath getFile() {
		return this.srcFile;
	}

	/**
	 * Private keys, read only through isFromMacro and getAuxiliarySourceInfo.
	 */
	private static final AnnotationKey<Boolean> FROM_MACRO_KEY = new AnnotationKey<Boolean>(
			"FROM_MACRO");

	private static final AnnotationKey<SourceInfo> AUX_SOURCEINFO_KEY = new AnnotationKey<SourceInfo>(
			"AUX-SOURCEINFO");

	public boolean isFromMacro() {
		// True if this node or any ancestor has the flag; any non-null value counts.
		if (this.getAnnotation(FROM_MACRO_KEY) != null)
			return true;
		STNode parentNode = parent;
		while (parentNode != null) {
			if (parentNode.getAnnotation(FROM_MACRO_KEY) != null)
				return true;
			else
				parentNode = parentNode.getParent();
		}

		return false;
	}

	public Map<AnnotationKey, Object> getAnnotations() {
		// Returns the live map, which may be null.
		return this.annotations;
	}

	/*
	 * Interface methods to allow visitors to program against an abstract
	 * "base class".
	 */
	public void jjtOpen() {
	}

	public void jjtClose() {
	}

	public void jjtSetParent(Node n) {
		this.setParent((STNode) n);

	}

	public Node jjtGetParent() {
		return this.getParent();

	}

	public void jjtAddChild(Node n, int i) {
		this.addChild((STNode) n);
	}

	public Node jjtGetChild(int i) {
		return this.getChild(i);
	}

	public int jjtGetNumChildren() {
		return this.getChildCount();
	}
}
