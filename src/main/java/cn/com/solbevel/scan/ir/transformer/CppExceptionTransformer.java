/*
 * Applies Tools.adjustJumpsToCatchBlocks to the body of each C-language function that has a body,
 * and passes its result back as the changed flag.
 */
package cn.com.solbevel.scan.ir.transformer;

import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.util.Tools;

import org.jetbrains.annotations.NotNull;

public class CppExceptionTransformer implements IRTransformer {
	@Override
	public boolean willVisit(final IRFunDecl function) {
		return function.getBody() != null && function.getLanguage().isC();
	}

	@Override
	public boolean transformFunction(final IRFunDecl function) {
		return Tools.adjustJumpsToCatchBlocks(function.getBody());
	}

	@NotNull
	@Override
	public String getName() {
		return "CppException";
	}
}
