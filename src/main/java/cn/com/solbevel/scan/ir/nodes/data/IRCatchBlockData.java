/*
 * Holds one catch clause: an exception variable, the handler block, and a flag for the three-dot
 * form. All three are plain fields with no checks between them.
 */
package cn.com.solbevel.scan.ir.nodes.data;

import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;

public class IRCatchBlockData extends IRNodeData {
    /**
     * Whether this catch clause is a three-dot ("...") clause.
     */
    private boolean ellipsis;

    /**
     * The caught exception's declaration; nothing here requires it to be null when ellipsis is
     * true.
     */
    private IRVarDecl exceptionVar;
    private IRBlock codeBlock;

    public boolean isEllipsis() {
        return ellipsis;
    }

    public void setEllipsis(boolean ellipsis) {
        this.ellipsis = ellipsis;
    }

    public IRVarDecl getExceptionVar() {
        return exceptionVar;
    }

    public void setExceptionVar(IRVarDecl exceptionVar) {
        this.exceptionVar = exceptionVar;
    }

    public IRBlock getCodeBlock() {
        return codeBlock;
    }

    public void setCodeBlock(IRBlock codeBlock) {
        this.codeBlock = codeBlock;
    }
}
