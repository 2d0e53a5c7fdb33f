/*
 * Adds every function call node the visit reaches to the caller-supplied set, then defers to the
 * adapter's own visit of that node.
 */
package cn.com.solbevel.scan.ir.util;

import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;

import java.util.Set;

public class CallsiteCollector extends IRVisitorAdapter<Set<IRFunCall>, Void>
{
	@Override
    public Void visit(IRFunCall node, Set<IRFunCall> result)
	{
		result.add(node);
		super.visit(node, result);
		return null;
	}
}
