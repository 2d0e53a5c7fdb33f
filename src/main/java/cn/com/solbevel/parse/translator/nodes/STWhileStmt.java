package cn.com.solbevel.parse.translator.nodes;

import cn.com.solbevel.parse.ir.STVisitor;
import cn.com.solbevel.parse.ir.SourceInfoProducer;

/**
 * A while loop.
 * <p>
 * A while loop takes two children: <br>
 * The first is the conditional.  This is represented as a STExpression. <br>
 * The second is the body.  This is represented as a STBlock. <br>
 */
public class STWhileStmt extends STConditional
{
    /**
     * False by default, meaning the condition is tested before the body. Only changed through
     * setTestAfter.
     */
    boolean testAfter = false;

    /* Constructors */

    /**
     * Constructor taking an ignored int argument; same as the empty constructor.
     */
    public STWhileStmt(int i)
    {
        this();
    }

    /**
     * Empty constructor.
     */
    public STWhileStmt() { };

    /**
     * New node with a location.
     */
    public STWhileStmt(SourceInfoProducer sip)
    {
        super(sip);
    }

    /**
     * Clone constructor.
     */
    protected STWhileStmt(STWhileStmt from)
    {
        super(from);
    }

    /**
     * Get the body for the statement.
     *
     * If the body is not correctly formed then we return an empty block.
     */
    public STBlock getBody()
    {
        // The body is always the last child.
        if (childTail instanceof STBlock) 
        {
            return (STBlock)childTail;
        }

        // The fallback is a new detached block, so changes to it never reach this loop.
        return new STBlock();
    }

    /**
     * Set the body for the block statement.
     */
    public void setBody(STBlock body)
    {
        // If the body is set already then remove it.
        if (childTail instanceof STBlock)
        {
            // Any existing body is removed first, so the loop never holds two bodies.
            this.removeChild(childTail);
        }

        super.addChild(body);
    }

    /**
     * Get the predicate for the conditional.
     */
    public STExpression getPredicate()
    {
        // Assumes the head is the predicate. With no children this returns null.
        return (STExpression)childHead;
    }

    /**
     * Set the predicate for the conditional.
     */
    public void setPredicate(STExpression predicate)
    {
        // If the predicate is set already then remove it.
        if (childHead instanceof STExpression)
        {
            this.removeChild(childHead);
        }

        // Inserted at index 0, so the predicate stays ahead of the body whatever order children
        // arrive in.
        super.insertChild(predicate, 0);
    }

    /**
     * 有两种类型的child
     * 1. STExpression Predicate
     * 2. STBlock body
     */
    public void addChild(STNode child)
    {
        // Blocks are checked first, so a node matching both types becomes the body.
        if (child instanceof STBlock) 
        {
            setBody((STBlock)child); 
        } 
        else if (child instanceof STExpression) 
        {
            setPredicate((STExpression)child); 
        } 
        else
        {
            throw new RuntimeException("Invalid child node: " + child.getClass().getName() +
                                        " at: " + child.getSourceInfo());
        }
    }

    /**
     * Clones start.
     */
    protected STNode cloneStart(STNode cloneRoot)
    {
        STWhileStmt dest = new STWhileStmt(this);
        dest.setTestAfter(testAfter);
        nodeCloneStart(cloneRoot, dest);

        return dest;
    }

    /**
     * Clones finish.
     */
    protected void cloneFinish(STNode cloneRoot)
    {
        nodeCloneFinish(cloneRoot);
    }

    /**
     * Apply the visitor to this node and data.
     */
    public Object accept(STVisitor visitor, Object data)
    {
        return visitor.visit(this, data);
    }

    /**
     * See if this is a conditional that has a short circuit embedded in it,
     * which is marked by a label starting with 'F~~'.
     */
    public boolean isConditionShortCircuit()
    {
        String label = this.getLabel();
        // Only a non-null label with this exact prefix counts.
        if (label != null && label.startsWith("F~~"))
        {
            return true;
        } 
        else
        {
            return false;
        }
    }

    /**
     * If the while loop is to be test after.
     */
    public void setTestAfter(boolean testAfter) {
        this.testAfter = testAfter;
    }

    /**
     * If a while statement is test after.
     */
    public boolean isTestAfter() { return testAfter; }
}
