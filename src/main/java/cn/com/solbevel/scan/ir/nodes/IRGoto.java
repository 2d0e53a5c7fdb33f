/*
 * Represents a jump statement that stores only the label of its destination and resolves it to a
 * statement on demand. Resolution searches the enclosing blocks outward, then the enclosing
 * function's labeled statements. Labels beginning "S~~" or "F~~" mark the success or failure side
 * of a short-circuit condition, and both are looked up under the "F~~" form. The matching if or
 * while found there is then mapped to the branch actually taken, which can append a no-op
 * statement to the tree. The node has no children.
 */
package cn.com.solbevel.scan.ir.nodes;

import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.parse.ir.SourceInfoProducer;
import cn.com.solbevel.scan.ir.IRVisitor;
import cn.com.solbevel.scan.ir.nodes.data.IRGotoData;

public class IRGoto extends IRStatement {

    public static final String   CAUGHT = "__caught";

    /**
     * Stores only the target label; the target statement is resolved each time rather than kept.
     */
    private IRGotoData nodeData;

    public IRGoto() {
    }
    public void setNodeData(IRGotoData nodeData) {
		this.nodeData = nodeData;
	}

    public IRGoto(SourceInfoProducer sip) {
        super(sip);
    }

    @Override
    protected void initNodeData() {
        this.nodeData = new IRGotoData();
    }

    @Override
    public IRGotoData getNodeData() {
        return this.nodeData;
    }

    @Override
    public IRGoto clone() {
        IRGoto retVal = new IRGoto(this);
        // Copies only the label, so the clone resolves its target afresh from its own position in
        // the tree.
        retVal.setTargetLabel(this.getTargetLabel());
        cloneAnnotations(retVal);
        return retVal;
    }

    public IRStatement getTarget() {
        IRStatement target = null;
        String tmpLabel = this.getTargetLabel();
        if (tmpLabel != null) {
            boolean succ = tmpLabel.startsWith("S~~");
            // A success label shares the failure label's statement: "S~~x" is looked up as "F~~x",
            // and succ remembers which edge was meant.
            if (succ) tmpLabel = "F" + tmpLabel.substring(1);
            target = getTarget(this, tmpLabel);
            // Only labels in the short-circuit form are mapped to a branch; any other label
            // returns the labeled statement itself.
            if (target != null && tmpLabel.startsWith("F~~")) {
                if (succ) return getSCSuccessTarget(target);
                else      return getSCFailTarget(target);
            }
        }

        // An unresolved label is logged verbosely and null is returned rather than an exception
        // being thrown.
        if (target == null) 
			MessageManager.logVerbose("Warning: could not resolve label: " + this.getTargetLabel() + "; at: " + getSourceInfo());
        return target;
    }

    public static IRStatement getTarget(IRStatement stmt, String label) {
        IRStatement target = null;
        IRBlock blk = stmt.getEnclosingBlock();
        // Walks outward through enclosing blocks and stops at the first one holding a statement
        // with this label, so an inner label wins over an outer one.
        while (blk != null && (target = blk.getLabeledStatement(label)) == null) {
            blk = blk.getEnclosingBlock();
        }
        if (target == null) {
            // Falls back to the function-wide label lookup when no enclosing block has the label.
            IRFunDecl fun = stmt.getEnclosingFunDecl();
            target = fun.getLabeledStatement(label);
        }

            return target;
    }

    private boolean checkPredicate(IRExpression expr) {
        if (expr instanceof IRLocation && ((IRLocation) expr).isVarAccess()) {
            // Skips the first eight characters of the label. The predicate matches when it reads a
            // variable named exactly the remainder, or the remainder prefixed with "~t"; for a
            // remainder "x1", both "x1" and "~tx1" match.
            String suffix = this.getTargetLabel().substring(8);
            String varName = ((IRLocation) expr).getVarAccess().getName();
            if (varName.equals("~t" + suffix) || varName.equals(suffix)) return true;
        }
        return false;
    }

    /**
     * Gives true for success labels, false for failure labels and null for any other label.
     */
    private Boolean scJumpSide() {
        if (this.getTargetLabel().startsWith("S~~")) return true;
        else if (this.getTargetLabel().startsWith("F~~")) return false;
        else return null;
    }

    private IRStatement getSCSuccessTarget(IRStatement target) {
        // On the success edge a matching if or while leads into its body; any other statement is
        // returned unchanged.
        if (target instanceof IRIfThen && checkPredicate(((IRIfThen) target).getPredicate())) {
            return ((IRIfThen) target).getIfBody();
        }
        if (target instanceof IRWhileStmt && checkPredicate(((IRWhileStmt) target).getPredicate())) {
            return ((IRWhileStmt) target).getBody();
        }
        return target;
    }

    private IRStatement getSCFailTarget(IRStatement target) {
        if (target instanceof IRIfThen && checkPredicate(((IRIfThen) target).getPredicate())) {
            IRStatement elseBody = ((IRIfThen) target).getElseBody();
            // With no else branch, the failure edge falls through to the statement after the if.
            if (elseBody == null) return nextStatement(target);
            else                  return elseBody;
        }
        if (target instanceof IRWhileStmt && checkPredicate(((IRWhileStmt) target).getPredicate())) {
            // fail condition edge of a while, so jump out of the while loop
            return nextStatement(target);
        }
        // A no-op that ends the body of a while whose predicate matches also leaves the loop, so
        // the target becomes the statement after that while.
        if (target instanceof IRNoOpStmt && target.getEnclosingBlock().getNextChild(target) == null && target.getParent().getParent() instanceof IRWhileStmt && checkPredicate(((IRWhileStmt) target.getParent().getParent()).getPredicate())) {
            return nextStatement((IRStatement) target.getParent().getParent());
        }
        return target;
    }

    /**
     * The parent is changed when s is its last child, so resolving a failure target can add a node
     * to the tree.
     */
    private IRStatement nextStatement(IRStatement s) {
        IRNode parent = s.getParent();
        int i = parent.indexOf(s);
        if (i + 1 == parent.getChildCount()) {
            // no following statement yet, so append a no-op to jump to
            parent.addChild(new IRNoOpStmt(parent));
        }
        return (IRStatement) parent.getChild(i + 1);
    }

    public String getTargetLabel() {
        return this.nodeData.getTargetLabel();
    }

    public void setTargetLabel(String label) {
        this.nodeData.setTargetLabel(label);
        dirty();
    }

    public void setTarget(IRStatement target) {
        // The target must already carry a label; only that label is stored, not the statement.
        this.nodeData.setTargetLabel(target.getLabel());
        assert this.getTargetLabel() != null;
        dirty();
    }

    /**
     * Since IRGoto has no children, calls to this method are expected to be no-ops.
     * @param child Unused
     */
    @Override
    public void addChild(IRNode child) { }

    @Override
    public boolean isToolGenerated() {
        // Jumps on short-circuit edges, and jumps to labels beginning "__L__", also count as
        // tool-generated.
        return super.isToolGenerated() ||
                this.scJumpSide() != null || this.getTargetLabel().startsWith("__L__");
    }

    public boolean isSwitchDefault() {
        // Checks this statement's own label, not its target label.
        String label = getLabel();
        if (label != null && label.startsWith("__default__")) return true;
        else return false;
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
        assert(false);
    }

    @Override
    public <P, R> R accept(IRVisitor<P, R> visitor, P data) {
        return visitor.visit(this, data);
    }
}
