/*
 * Collects match results for lambda-call rules that also declare a target method signature. A
 * visitor supplied by a subclass walks the function declaration, and each addExpression call
 * stores its expression as a separate one-element group. matchFunction then maps every group to
 * pairs of expression and AccessPath.IDENTITY, keeping the group boundaries, so a function with no
 * collected expressions yields an empty list.
 */
package cn.com.solbevel.java.lambda;

import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.model.AccessPath;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public abstract class AbstractLambdaCallsMethodStructuralMatch
		extends LambdaCallsMethodStructuralMatch {

	protected abstract class CommonIRVisitorAdapter
	extends IRVisitorAdapter<Object, Object> {

		protected List<List<IRExpression>> expressionsList = new ArrayList<>();

		protected List<List<IRExpression>> getExpressionsList(){
			return this.expressionsList;
		}

		protected void addExpression(IRExpression expression) {
			List<IRExpression> oneExpressions = new ArrayList<>();
			oneExpressions.add(expression);
			this.expressionsList.add(oneExpressions);
		}

	}

	protected abstract CommonIRVisitorAdapter getCommonIRVisitorAdapter();

	@Override
	public List<List<Pair<IRNode, AccessPath>>> matchFunction (IRFunDecl funDecl) {
		List<List<Pair<IRNode, AccessPath>>> list = new ArrayList<>();
		// The adapter's expressionsList is never cleared, so returning one shared instance from
		// getCommonIRVisitorAdapter would repeat earlier functions' expressions in later results.
		CommonIRVisitorAdapter myNSTVisitorAdapter = getCommonIRVisitorAdapter();
		funDecl.accept(myNSTVisitorAdapter, null);
		List<List<IRExpression>> expressionsList = myNSTVisitorAdapter.getExpressionsList();
		for (List<IRExpression> expressions : expressionsList) {
			List<Pair<IRNode, AccessPath>> rmList = new ArrayList<>();
			for (IRExpression expression : expressions) {
				Pair<IRNode, AccessPath> rm = Pair.of(expression, AccessPath.IDENTITY);
				rmList.add(rm);
			}
			list.add(rmList);
		}
		return list;
	}

}
