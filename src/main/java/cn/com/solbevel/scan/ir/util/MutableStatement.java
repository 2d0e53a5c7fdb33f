package cn.com.solbevel.scan.ir.util;

import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRReturnStmt;
import cn.com.solbevel.scan.ir.nodes.IRStatement;
import cn.com.solbevel.scan.util.Box;

/**
 * Enables statement iteration (e.g. looping backward).
 * 
 * Because IR elements can be changed without replacing them, a cursor that is
 * externally managed seems the best option for enabling such operations.  By
 * pointing this object directly to the IR tree, the enclosing block can change
 * the object of interest when {@link #decrement()} is called.  This has the
 * side effect that the boxed statement will be a different value
 * depending on the time it is read.
 */
public class MutableStatement extends Box<IRStatement> {
	public MutableStatement(IRStatement stmt) {
		super(stmt);
	}
	
	/**
	 * The result reflects the statement held at the time of the call, which can change after
	 * decrement().
	 */
	public boolean isReturnStmt() {
		return contents instanceof IRReturnStmt;
	}
	
	/**
	 * Changes the statement of interest to be the preceeding statement.  If the
	 * current statement is the first in its block, then the return value will be
	 * false (no change is made in this case).
	 */
	public boolean decrement() {
		// The block and index are looked up again on each call, so the step back follows the block
		// as it stands now. At index 0, i becomes -1 and contents stays the same.
		IRBlock enclosingBlock = contents.getEnclosingBlock();
		int i = enclosingBlock.indexOf(contents) - 1;
		if (i >= 0) {
			contents = enclosingBlock.getStatement(i);
			return true;
		} else {
			return false;
		}
	}
}
