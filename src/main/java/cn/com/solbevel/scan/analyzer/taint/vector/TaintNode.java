package cn.com.solbevel.scan.analyzer.taint.vector;

import cn.com.solbevel.java.common.PathDescirptionService;
import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.java.rules.flags.TaintFlagTransformer;
import cn.com.solbevel.parse.ir.SourceLocation;
import cn.com.solbevel.scan.analyzer.taint.model.Reason;
import cn.com.solbevel.scan.analyzer.vuln.ConfidenceFactor;
import cn.com.solbevel.scan.analyzer.vuln.ExternalEntry;
import cn.com.solbevel.scan.analyzer.vuln.TruncatedExternalEntry;
import cn.com.solbevel.scan.analyzer.vuln.VirtualCallConfidence;
import cn.com.solbevel.scan.analyzer.vuln.Vulnerability;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.util.memory.IRRef;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.model.Parameter;
import cn.com.solbevel.scan.util.ResultUtils;
import cn.com.solbevel.scan.util.collections.TightSet;
import cn.com.solbevel.scan.util.serialization.BackEndSerializable;
import cn.com.solbevel.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * Abstract base class for taint nodes.
 */
public abstract class TaintNode implements Comparable<TaintNode>, BackEndSerializable {
    /**
     * How many external entries will we store, max?
     */
    public static int MAX_EXTERNAL_ENTRIES;
    static {
    	// 外部扩展点上限；超过时抛出TooManyExternalEntriesException
    	long val = 100;
        // The limit is range-checked before the int cast. A negative or over-int value becomes
        // Integer.MAX_VALUE, meaning no practical limit, instead of wrapping to a wrong number;
        // 100 takes the plain cast.
        if (val < 0L || val > (long)Integer.MAX_VALUE) {
            MAX_EXTERNAL_ENTRIES = Integer.MAX_VALUE;
        } else {
            MAX_EXTERNAL_ENTRIES = (int) val;
        }
    }
    
    /**
     * The method context in which this taint node was created.
     */
    private FunMeta context;
    /**
     * The source location for this taint node.
     */
    private SourceLocation source;
    /**
     * If non-null, then this SourceLocation represents a secondary location involved
     * in the taint node (e.g. a synchronized block).
     */
    private SourceLocation secondaryLocation;
    /**
     * The reason, if this is a statement-level taint node. May be null.
     */
    private Reason<? extends SKYRule> reason;
    /**
     * A locator for the "AST or NST node" for this taint node.
     * This may be null.
     * 
     * This 是污点节点语句的NST节点
     */
    protected IRRef<? extends IRNode> nstNode;
    /**
     * Sub-nodes of this node. If this node represents a callsite, this is attached to the
     * {@code ReturnStatement} of the callee. Otherwise it may represent the creation of
     * other taint nodes within the source region represented by this node.
     * This list guarantees deterministic operation.
     */
    private List<TaintNode> subNodes = new ArrayList<TaintNode>();
    /**
     * External entries attached to this taint node; created lazily.
     */
    private transient Set<ExternalEntry> externalEntries = null;
    /**
     * Confidence factor for this taint node.
     */
    private ConfidenceFactor confidence = ConfidenceFactor.UNITY;
    /**
     * THe type-meta of the 'this' object applicable to this source-location, if any.
     */
    private TypeMeta thisTypeMeta;
	/**
	 * 污点事务（add/remove flag）
	 */
	protected TaintFlagTransformer tx;

	/**
	 * 获取该污点节点的原因（规则）
	 * @return
	 */
	public Reason<? extends SKYRule> getReason() {
		return reason;
	}

	public TaintFlagTransformer getTx() {
		return tx;
	}


	/**
	 * 页面level1级别描述
	 * @param isSource 是否源点
	 */
	public String getFlagDataDescription(boolean isSource) {
		// Only the flags the transformer adds (plus flags) feed the description; minus flags are
		// not shown.
		return PathDescirptionService.getFlagDataDescription(isSource, tx.getPlusFlags());
	}
    /**
     * Constructor for the {@code TaintNode}.
     * @param nstNode An IRNode reference to the NST object that produced this taint node.
     * May be null.
     * @param context Context where the taint node was created.
     * @param source Source location.
     * @param secondaryLocation Secondary source location (e.g. synchronization, exception handling, etc.).
     * May be null.
     * @param reason The reason for the taint node, if applicable.
     * @param thisTypeMeta The 'this' object applicable for this source location, if any.
     */
    public TaintNode(IRRef<? extends IRNode> nstNode, FunMeta context, SourceLocation source,
                     SourceLocation secondaryLocation, TaintFlagTransformer tx, Reason<? extends SKYRule> reason, TypeMeta thisTypeMeta) {
        // context and source are required because equals, hashCode and equalsNoContext call
        // methods on them directly. The other arguments are stored as given.
        if (context == null || source == null) {
            throw new NullPointerException();
        }
        this.nstNode = nstNode;
        this.context = context;
        this.source = source;
        this.secondaryLocation = secondaryLocation;
        this.tx = tx;
        this.reason = reason;
        this.thisTypeMeta = thisTypeMeta;
    }
    
    /**
     * Gets source location for this taint node. Must not return null.
     * @return THx source location.
     */
    public SourceLocation getSource() {
        return source;
    }
    
    /**
     * Gets teh 'this' object applicable to this taint node, if any.
     * @return The 'this' object applicable, or null.
     */
    public TypeMeta getThisTypeMeta() {
        return thisTypeMeta;
    }
    
    /**
     * Computes total confidence factor for this taint node.
     * @return Confidence factor.
     */
    public float getConfidence() {
        return confidence.getValue();
    }
    
    /**
     * Gets the confidence factor for this taint node.
     * @return Confidence factor.
     */
    public ConfidenceFactor getConfidenceFactor() {
        return confidence;
    }

    /**
     * Stores the confidence factor for this taint node.
     * @param confidence The confidence factor.
     */
    public void setConfidence(ConfidenceFactor confidence) {
        this.confidence = confidence;
    }
    
    /**
     * Obtain the minimum VirtualCallConfidence of all nodes in this path.
     * @return Minimum virtual call confidence.
     */
    public float getMinVirtualCallConfidence() {
        // Starts at 1, so a subtree without any VirtualCallConfidence reports 1. Only
        // VirtualCallConfidence factors lower it, searched through the whole subtree: a plain node
        // whose child has 0.6 and grandchild 0.4 returns 0.4.
        float minConf = 1;
        if (confidence instanceof VirtualCallConfidence) {
            minConf = Math.min(minConf, confidence.getValue());
        }
        for (TaintNode subNode : subNodes) {
            minConf = Math.min(minConf, subNode.getMinVirtualCallConfidence());
        }
        return minConf;
    }

    /**
     * Returns the source location attached to this taint node.
     * @return  The source location for this taint node.
     */
    public SourceLocation getSourceInfo() {
        return source;
    }
    
    /**
     * Returns the secondary location, if applicable.
     * Returns null if none.
     * @return The secondary location, if any.
     */
    public SourceLocation getSecondaryLocation() {
        return secondaryLocation;
    }

    /**
     * Returns the rule for this source, or null if the source has no rule.
     * e.g. the source for a return statement has no rule.
     * @return  Rule for this taint node.
     */
    public SKYRule getRule() {
        return reason != null ? reason.getRule() : null;
    }
    
    /**
     * Gets the context in which this taint node was constructed.
     * @return The method context.
     */
    public FunMeta getContext() {
        return context;
    }
    
    /**
     * Returns the IRNode reference for this node. May be null.
     * @return 返回nstNode
     */
    public IRRef<? extends IRNode> getNstNode() {
        return nstNode;
    }

    /**
     * Adds a new subnode to this taint node. Used during computation
     * of taint vectors.
     * @param subnode The subnode to add.
     */
    public void addSubNode(TaintNode subnode) {
        subNodes.add(subnode);
    }
    
    /**
     * Returns the number of subnodes for this taint node.
     * @return  Subnode count.
     */
    public int getSubNodeCount() {
        return subNodes.size();
    }

    /**
     * Obtains the subnode list iterator.
     * @return  The subnode list iterator.
     */
    public ListIterator<TaintNode> getSubNodeIterator() {
        return subNodes.listIterator();
    }
    
    /**
     * Obtains the subnode list iterator.
     * @param index Index to start at.
     * @return The subnode list iterator.
     */
    public ListIterator<TaintNode> getSubNodeIterator(int index) {
        return subNodes.listIterator(index);
    }
    
    /**
     * Gets list of subnodes for this taint node.
     * No subnode list copy is made. Do not modify.
     * Use addSubNode() to add to this list.
     * For deterministic behavior, this list is an ordered list.
     * 
     * @return List of subnodes for this taint node.
     */
    public List<TaintNode> getSubNodeList() {
        return subNodes;
    }
    
    /**
     * Tests whether this taint node has subnodes.
     * @return  Boolean indicating if subnodes are present.
     */
    public boolean hasSubNodes() {
        return !subNodes.isEmpty();
    }
    
    /**
     * Adds all source locations referenced from this taint node
     * to the destination.
     * 
     * @param destination Stores source locations. Must not be null.
     */
    public void collectSourceLocations(Collection<SourceLocation> destination) {
        // Order added: primary location, secondary location, non-null external entry locations,
        // every subnode's locations depth-first, then the reason's. Nothing is de-duplicated here;
        // that depends on the destination collection.
        destination.add(getSourceInfo());
        if (getSecondaryLocation() != null) {
            destination.add(getSecondaryLocation());
        }
        if (externalEntries != null) {
            for (ExternalEntry entry : externalEntries) {
                SourceLocation si = entry.getSourceLocation();
                if (si != null) {
                    destination.add(si);
                }
            }
        }
        for (TaintNode child : getSubNodeList()) {
            child.collectSourceLocations(destination);
        }
        if (reason != null) {
            reason.collectSourceLocations(destination);
        }
    }
    
    /**
     * Adds an external entity to this taint node.
     * @param entry The external entity to add.
     * @throws TooManyExternalEntriesException 
     */
    public void addExternalEntry(ExternalEntry entry) throws TooManyExternalEntriesException {
        // The set is created on first add, so nodes without external entries keep null in this
        // field. Readers go through getExternalEntries or check for null.
        if (externalEntries == null) {
            externalEntries = new TightSet.Linked<ExternalEntry>();
        }
        // Once the set is full, a single TruncatedExternalEntry marker is appended and the call
        // throws; the offered entry is dropped. With a limit of 100, the 101st call stores the
        // marker (size 101) and throws, and later calls see size 101 and only throw.
        if (externalEntries.size() >= MAX_EXTERNAL_ENTRIES) {
            if (externalEntries.size() == MAX_EXTERNAL_ENTRIES) {
                externalEntries.add(new TruncatedExternalEntry());
            }
            throw new TooManyExternalEntriesException();
        }
        externalEntries.add(entry);
    }
    
    /**
     * Returns the collection view of the external entries for this taint node.
     * 
     * @return Collection view of external entries for this taint node.
     */
    public Collection<ExternalEntry> getExternalEntries() {
        // Never null: an empty set when nothing was added, otherwise a read-only view that
        // reflects later additions.
        return externalEntries == null ? Collections.<ExternalEntry>emptySet() : Collections.unmodifiableSet(externalEntries);
    }
    
    /**
     * Class thrown when a taint node has too many external entries.
     */
    public static class TooManyExternalEntriesException extends Exception {
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        // Exact class match: instances of different subclasses are never equal, even with
        // identical fields.
        if (o.getClass() != this.getClass()) return false;
        TaintNode taintNode = (TaintNode) o;
        if (!context.equals(taintNode.context)) {
            return false;
        }
        // Equality covers context plus the fields in equalsNoContext. Confidence and thisTypeMeta
        // are not part of it, although compareTo orders by them.
        return equalsNoContext(taintNode);
    }
    
    @Override
    public int hashCode() {
        // Consistent with equals: every input here is also compared there. Taint flags are
        // compared in equals but not hashed, so nodes that differ only in flags share a hash code.
        int result = context.hashCode();
        result = result + 29 * hashCodeNoContext();
        return result;
    }
    
    /**
     * Equality check that ignores the top-level context.
     * 
     * @param taintNode The node to compare.
     * @return True if the nodes are equal, except for the top-level context.
     */
    public boolean equalsNoContext(TaintNode taintNode) {
        if (!Util.eq(reason, taintNode.reason)) return false;
        if (!source.equals(taintNode.source)) return false;
        if (!Util.eq(secondaryLocation, taintNode.secondaryLocation)) return false;
        if (!Util.eq(tx.getPlusFlags(),taintNode.tx.getPlusFlags()) || !Util.eq(tx.getMinusFlags(), taintNode.tx.getMinusFlags()))return false;
        if (!subNodes.equals(taintNode.subNodes)) return false;
        return true;
    }
    
    /**
     * Hashcode that ignores the top-level context, so the hashcodes of two
     * nodes even from different contexts will be the same if they share
     * everything except the top-level context.
     * 
     * @return Basic hashcode of this node for hashtable containment testing.
     */
    public int hashCodeNoContext() {
        int result = source.hashCode();
        result = 29 * result + (reason != null ? reason.hashCode() : 0);
        result = 29 * result + (secondaryLocation != null ? secondaryLocation.hashCode() : 0);
        result = 29 * result + subNodes.hashCode();
        return result;
    }
    
    public Vulnerability.HashObj hashKey() {
        // The key is built only from the NST node reference and the rule; source location, flags
        // and subnodes do not enter it.
        return new Vulnerability.HashObj(getNstNode(), null, getRule());
    }
    
    /**
     * Counts sub-nodes in the entire subtree.
     * 
     * @return Count of nodes in subtree.
     */
    private int totalNodeCount() {
        // Counts this node too: a leaf gives 1, a node with two leaf children gives 3.
        int count = 1;
        for (TaintNode subNode : subNodes) {
            count = count + subNode.totalNodeCount();
        }
        return count;
    }

    /**
     * Compares this <tt>TaintNode</tt> with the specified <tt>TaintNode</tt>
     * for order.
     * 
     * @param o the <tt>TaintNode</tt> to be compared.
     * @return A negative integer, zero, or a positive integer as this
     * taint node is less than, equal to, or greater than the specified node.
     */
    @Override
    public int compareTo(TaintNode o) {
        if (this == o) return 0;
        int cmp;
        // Ordering chain: confidence factor, direct subnode count, whole subtree size, then
        // locations, context, this-type, reason, class name and finally the subnode lists. Each
        // step only runs on a tie in all earlier ones.
        if ((cmp = Util.compare(confidence, o.confidence, 1)) != 0) {
            return cmp;
        }
        // Counts are non-negative ints, so the subtraction cannot overflow; 2 subnodes against 3
        // gives -1.
        if ((cmp = getSubNodeCount() - o.getSubNodeCount()) != 0) {
            return cmp;
        }
        if ((cmp = totalNodeCount() - o.totalNodeCount()) != 0) {
            return cmp;
        }
        if ((cmp = Util.compare(source, o.source, 1)) != 0) {
            return cmp;
        }
        if ((cmp = Util.compare(secondaryLocation, o.secondaryLocation, 1)) != 0) {
            return cmp;
        }
        if ((cmp = Util.compare(context, o.context, 1)) != 0) {
            return cmp;
        }
        if ((cmp = Util.compare(thisTypeMeta, o.thisTypeMeta, 1)) != 0) {
            return cmp;
        }
        if ((cmp = Util.compare(reason, o.reason, 1)) != 0) {
            return cmp;
        }
        // The class name breaks ties between different subclasses that agree on every field above,
        // before the subnode lists are compared.
        if ((cmp = Util.compare(getClass().getName(), o.getClass().getName(), 1)) != 0) {
            return cmp;
        }
        if ((cmp = Util.compare(subNodes, o.subNodes, 1, true)) != 0) {
            return cmp;
        }
        return 0;
    }
    
    /**
     * Gets the 'this' object type, if applicable, for the given expression.
     * @param loc Location to get 'this' for.
     * @return The type meta of the 'this' object, if applicable. The given
     * location was an instance field access. Otherwise null.
     */
    public static TypeMeta getThisTypeMeta(IRExpression loc) {
        // Only field accesses carry a 'this' type; a field access without an instance expression
        // also yields null.
        if (!(loc instanceof IRFieldAccess)) {
            return null;
        }
        IRFieldAccess fa = (IRFieldAccess)loc;
        IRExpression inst = fa.getInstance();
        if (inst != null) {
            return inst.getTypeAsWritten().getTypeMeta();
        }
        return null;
    }
    
    /**
     * Gets the 'this' object type, if applicable, for the given call.
     * @param call Call to get 'this' for.
     * @return The type meta of the 'this' object, if applicable.
     */
    public static TypeMeta getThisTypeMeta(IRFunCall call) {
        IRLocation thisLoc = Parameter.getArgumentThis(call);
        // Null when the call has no 'this' argument.
        return thisLoc == null ? null : thisLoc.getTypeAsWritten(true).getTypeMeta();
    }

	/**
	 * 语言级别描述，默认与renderActionString()相同
	 */
	public String renderTypeString() {
		return renderActionString();
	}

	public abstract String renderActionString();

	/**
	 * 页面level1级别描述
	 * @param isSink 是否爆发点
	 * @param isSource 是否源点
	 */
	public abstract String getPathString(boolean isSink, boolean isSource);

	/**
	 * 根据RuleAction动作分类
	 */
	public abstract ResultUtils.UnifiedActionType getActionType();

	/**
	 * 路径节点类型名称
	 * @param isSink
	 * @param isSource
	 * @return
	 */
	public String getPathType(boolean isSink, boolean isSource) {
		// Sink wins when both flags are set; the fixed labels are the sink and data-source names
		// shown in the path view. Otherwise the action type's name is used.
		if(isSink) {
			return "爆发点";
		}else if(isSource) {
			return "数据来源点";
		}
		return getActionType().getTypeName();
	}
}
