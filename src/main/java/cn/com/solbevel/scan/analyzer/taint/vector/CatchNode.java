/*
 * A taint path step for a value reaching an exception catch, always reported with the JUMP action
 * type. Both render methods derive a short handler name from the rendered location when it has the
 * expected layout, and otherwise fall back to a generic message.
 */
package cn.com.solbevel.scan.analyzer.taint.vector;

import cn.com.solbevel.java.common.PathDescirptionService;
import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.java.rules.flags.TaintFlagTransformer;
import cn.com.solbevel.parse.ir.SourceLocation;
import cn.com.solbevel.scan.analyzer.taint.model.Reason;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.util.memory.IRRef;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.model.LocationInfo;
import cn.com.solbevel.scan.util.ResultUtils;

public class CatchNode extends StatementNode {

	public CatchNode(IRRef<? extends IRNode> nstNode,
					 FunMeta context,
					 SourceLocation source,
					 SourceLocation secondaryLocation, TaintFlagTransformer tx,
					 Reason<? extends SKYRule> reason,
					 LocationInfo defaultLocation, TypeMeta thisTypeMeta) {
		super(nstNode, context, source, secondaryLocation, tx, reason, defaultLocation ,thisTypeMeta);
	}

	@Override
	public ResultUtils.UnifiedActionType getActionType() {
		return ResultUtils.UnifiedActionType.JUMP;
	}

	@Override
	public String renderActionString() {
		if (location != null) {
			String messedUp = location.render();

			int endContainer = messedUp.lastIndexOf('.');
			// The post-increment means the test uses the index of the last '.', so no dot or a dot
			// at position 0 fails, while the search below starts just past the dot.
			if (endContainer++ > 0) {

				int startMethod = messedUp.indexOf("~~", endContainer);
				if (startMethod > 0) {
					startMethod += 2;
					int endMethod = messedUp.indexOf('~', startMethod);
					if (endMethod > 0) {
						// For "a.b~~m~1", the last dot is at 1 and "~~" is at 3, so the name runs
						// from 5 to the '~' at 6. This gives "a." plus "m", that is "a.m"; the
						// text between the dot and "~~" is dropped.
						String clean = messedUp.substring(0, endContainer) + messedUp.substring(startMethod, endMethod);
						return "Exception catch from " + clean;
					}
				}
			}
		}
		return "Exception catch";
	}

	@Override
	public String getPathString(boolean isSink, boolean isSource) {
		if (location != null) {
			String messedUp = location.render();

			int endContainer = messedUp.lastIndexOf('.');
			// This repeats the parsing in renderActionString, so any change to the expected layout
			// must be made in both methods to keep the console and path texts in step.
			if (endContainer++ > 0) {

				int startMethod = messedUp.indexOf("~~", endContainer);
				if (startMethod > 0) {
					startMethod += 2;
					int endMethod = messedUp.indexOf('~', startMethod);
					if (endMethod > 0) {
						String clean = messedUp.substring(0, endContainer) + messedUp.substring(startMethod, endMethod);
						return PathDescirptionService.getTaintMessageFormatString("taint_catch2",
								getFlagDataDescription(isSource), clean);
					}
				}
			}
		}
		return PathDescirptionService.getTaintMessageFormatString("taint_catch1",getFlagDataDescription(isSource));
	}

}
