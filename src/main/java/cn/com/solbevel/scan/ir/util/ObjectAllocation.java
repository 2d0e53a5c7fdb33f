package cn.com.solbevel.scan.ir.util;

import cn.com.solbevel.parse.ir.SourceInfo;
import cn.com.solbevel.scan.ir.nodes.IRAllocation;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRCallStmt;
import cn.com.solbevel.scan.ir.nodes.IRDeclStatement;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRStatement;
import cn.com.solbevel.scan.ir.nodes.IRType;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.util.Converters;

/**
 * Encapsulates the generation of allocation and initialization of some object.
 * For example,
 * <pre><code>
 * T temp = new T;
 * temp.init();
 * </code></pre>
 * The return value from the allocation can be referenced using {@code newAccess}.
 * <br/><br/>
 * WARNING: The allocation is not used at all until the statement is added to the IR.
 */
public class ObjectAllocation {
	private final IRDeclStatement declStmt;
	private final IRAssignmentStmt copyStmt;
	private final IRCallStmt initStmt;
	
	/**
	 * The temp name is prefix plus suffix, for example "tmp" and 3 give "tmp3". The caller must
	 * pick a suffix that does not clash with other temps.
	 */
	public ObjectAllocation(SourceInfo si, TypeMeta type, FunMeta constructor,
			String tempPrefix, int tempSuffix, Language lang) {
		IRVarDecl decl = new IRVarDecl(si,
				tempPrefix + tempSuffix, new IRType(si, "ANYTYPE", lang));
		this.declStmt = new IRDeclStatement(si, decl);
		IRVarAccess lhs = new IRVarAccess(declStmt.getDecl(), si);
		IRExpression rhs = new IRAllocation(si,
				new IRType(si, type.getCanonicalName(), lang));
		this.copyStmt = new IRAssignmentStmt(si, lhs, rhs);
		// The constructor call is given its own access to the temp as its argument.
		this.initStmt = IRUtil.newCallStmt(si, constructor, newAccess(si));
	}
	
	/**
	 * This returns a new node on every call. Reusing one node in two places would fail
	 * IRValidator's parent check.
	 */
	public IRVarAccess newAccess(SourceInfo si) {
		return new IRVarAccess(declStmt.getDecl(), si);
	}

	/**
	 * The declaration must come before the assignment, and the allocation before the constructor
	 * call. The init statement is returned so callers can insert after it.
	 */
	public IRStatement addTo(IRBlock block) {
		block.addChild(declStmt);
		block.addChild(copyStmt);
		block.addChild(initStmt);
		return initStmt;
	}
	
	/**
	 * These are the same three statement instances that addTo uses, so the allocation should be
	 * added only once.
	 */
	public IRStatement addAfter(IRStatement stmt) {
		IRUtil.addStatementsAfter(Converters.list(new IRStatement[]{declStmt, copyStmt, initStmt}), stmt);
		return initStmt;
	}
}
