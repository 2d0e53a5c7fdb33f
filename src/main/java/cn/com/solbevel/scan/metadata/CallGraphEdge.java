package cn.com.solbevel.scan.metadata;

import java.io.Serializable;

/**
 * Abstract representation of a call graph edge
 */
public abstract class CallGraphEdge implements Serializable
{
    //Parameterless constructor required for deserialization
    public CallGraphEdge() { }

    /**
     * Unlike the constructor, the setters accept null. An edge left with a null caller or callee
     * throws in equals, hashCode and toString.
     */
    public void setCaller(FunMeta caller)
    {
        this.caller = caller;
    }

    public void setCallee(FunMeta callee)
    {
        this.callee = callee;
    }

    /**
     * Constructor
     */
    public CallGraphEdge(FunMeta caller, FunMeta callee)
    {
        if (caller == null || callee == null) {
            throw new NullPointerException();
        }
        this.caller = caller;
        this.callee = callee;
    }

    /**
     * Returns the caller function
     */
    public FunMeta getCaller()
    {
        return caller;
    }

    /**
     * Returns the callee function
     */
    public FunMeta getCallee()
    {
        return callee;
    }

    /**
     * Returns the string representation of this call type
     */
    public abstract String getCallTypeString();

    /**
     * Returns a copy of this call graph edge with the input function
     * as the target
     */
    public abstract CallGraphEdge getCopyForTarget(FunMeta target);

    /**
     * Equal only for the same concrete class with equal caller and callee, so two edge kinds
     * between the same functions stay distinct.
     */
    public boolean equals(Object other)
    {
        if (this == other)
            return true;
        if ((other == null) || (getClass() != other.getClass()))
            return false;
        CallGraphEdge e = (CallGraphEdge)other;

        if (callee.equals(e.callee) && caller.equals(e.caller)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Callee is mixed in after caller, so swapping them usually changes the hash. Keep this in
     * step with equals.
     */
    public int hashCode()
    {
        int result = caller.hashCode();
        result = 29 * result + callee.hashCode();
        return result;
    }

    public String toString()
    {
        return getCaller().getCanonicalName() + "->" + getCallee().getCanonicalName();
    }

    //The caller and callee functions
    private FunMeta caller;
    private FunMeta callee;
}
