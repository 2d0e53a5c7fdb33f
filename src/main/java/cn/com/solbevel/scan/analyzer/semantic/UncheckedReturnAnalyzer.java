/*
 * Reports an unchecked-return rule when the call is a statement on its own, so its result is
 * discarded, unless the call carries a cast to void. It returns whether an issue was added.
 */
package cn.com.solbevel.scan.analyzer.semantic;

import cn.com.solbevel.java.rules.SemanticRule;
import cn.com.solbevel.scan.ir.nodes.IRCallStmt;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.Type;

public class UncheckedReturnAnalyzer
{
	public static boolean analyzeFun(SemanticAnalyzer semantic, FunMeta function, IRFunCall funCall, FunMeta context, SemanticRule rule)
	{
		if (funCall.getParent() instanceof IRCallStmt)
		{
			if (funCall.getTypeCast() != null)
			{
				Type cast = funCall.getTypeCast().getType();
				// An explicit cast to void suppresses the report.
				if (cast.equals(Type.Primitive.VOID))
					return false;
			}

			semantic.addIssue(function, funCall, null, context, rule);

			return true;
		}

		return false;
	}
}
