package cn.com.solbevel.scan.ir.transformer;

import cn.com.solbevel.scan.ir.nodes.IRFunDecl;

import org.jetbrains.annotations.NotNull;

/**
 * Generic interface to represent IR visitors that permanently transform the
 * IR, as opposed to visitors that only query/transform in a transient way.
 */
public interface IRTransformer {
	/**
	 * Returns true if we are going to transform the given function.
	 */
	public boolean willVisit(final IRFunDecl function);

	/**
	 * Transforms the IR.
	 *
	 * Returns whether anything is changed.
	 */
	public boolean transformFunction(final IRFunDecl function);

	/**
	 * Must not return null. Each implementation here returns a fixed string literal.
	 */
	@NotNull
	public String getName();
}
