/*
 * Defines what every lambda-call structural rule supplies: an ID from getRuleID, and
 * matchFunction, which maps one function declaration to groups of node and access-path pairs.
 */
package cn.com.solbevel.java.lambda;

import cn.com.solbevel.java.structural.StructuralCommon;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.model.AccessPath;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public abstract class LambdaCallStructuralMatch extends StructuralCommon {

	public abstract String getRuleID();

	public abstract List<List<Pair<IRNode, AccessPath>>> matchFunction(
			IRFunDecl funDecl);

}
