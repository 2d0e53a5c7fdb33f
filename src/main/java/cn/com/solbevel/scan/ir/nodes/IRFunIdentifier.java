/*
 * Represents a reference to a function by name as a leaf IR expression. Its name and candidate
 * function metadata live in an IRFunIdentifierData record. On first request the candidates are
 * looked up in the global name table by the node's language and name, then cached in that record.
 * The declaration, the primary resolution and the written type all come from that cached list. The
 * node has no children, so traversal stops here and child replacement is unsupported.
 */
package cn.com.solbevel.scan.ir.nodes;

import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.scan.ir.IRVisitor;
import cn.com.solbevel.scan.ir.nodes.data.IRFunIdentifierData;
import cn.com.solbevel.scan.meta.Symbol;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.NameTable;
import cn.com.solbevel.scan.metadata.Type;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class IRFunIdentifier extends IRExpression implements IRReferenceNode {

    /**
     * Holds the name and the cached resolution list; it is created by initNodeData or supplied
     * through setNodeData.
     */
    private IRFunIdentifierData nodeData;

    public IRFunIdentifier() {
    }
    
    public void setNodeData(IRFunIdentifierData nodeData) {
		this.nodeData = nodeData;
	}

	public IRFunIdentifier(SourceInfoProducer sip) {
        super(sip);
    }

    @Override
    protected void initNodeData() {
        this.nodeData = new IRFunIdentifierData();
    }

    @Override
    public IRFunIdentifierData getNodeData() {
        return this.nodeData;
    }

    @Override
    public IRFunIdentifier clone() {
        IRFunIdentifier retVal = new IRFunIdentifier(this);
        retVal.setName(getName());
        // Passes on the resolution list already looked up, so the copy does not need to query the
        // name table again.
        retVal.getNodeData().setFunResolutions(this.nodeData.getFunResolutions());
        cloneAnnotations(retVal);
        return retVal;
    }

    @Override
    public @NotNull Type getTypeAsWritten(boolean ignoreCasts) {
        if (!ignoreCasts && this.hasTypeCast()) return this.getTypeCast().getType();
        // A type is reported only when resolution is unambiguous: no candidates, or several (for
        // example two overloads), yield UNKNOWN.
        List<FunMeta> funResolutions = getFunResolutions();
        if (funResolutions != null && funResolutions.size() == 1)
            return funResolutions.get(0).getPtrType();
        else {
            return Type.UNKNOWN;
        }
    }

    @Override
    public String getName() {
        return this.nodeData.getName();
    }

    public void setName(String name) {
        this.nodeData.setName(name);
        dirty();
    }

    /**
     * Synchronized so that the check of the cached list and the store of the looked-up list happen
     * under this node's lock.
     */
    public synchronized List<FunMeta>  getFunResolutions() {
        // A null list means not yet resolved. If the backend also returns null, nothing is cached
        // and the lookup is repeated on the next call; dirty is called only when a list was
        // stored.
        if (this.nodeData.getFunResolutions() == null) {
            this.nodeData.setFunResolutions(NameTable.getBACKEND().getFunctions(this.getLanguage(), this.getName()));
            if (this.nodeData.getFunResolutions() != null) {
                dirty();
            }
        }
        return this.nodeData.getFunResolutions();
    }

    @Override
    public Symbol getDecl() {
        return getPrimaryFunResolution();
    }

    public FunMeta getPrimaryFunResolution() {
        // The first candidate in the looked-up list is treated as primary; null is returned when
        // no list is available.
        if (getFunResolutions() != null)
            return getFunResolutions().get(0);
        else
            return null;
    }

    @Override
    public IRNode getChild(int i) {
        throw new IndexOutOfBoundsException(i + "");
    }

    @Override
    public final int getChildCount() {
        return 0;
    }

    @Override
    public int indexOf(IRNode child) {
        return -1;
    }

    @Override
    public void replaceChild(IRNode child, IRNode newOne) {
        throw new UnsupportedOperationException();
    }

    @Override
    public <P, R> R accept(IRVisitor<P, R> visitor, P data) {
        return visitor.visit(this, data);
    }
}
