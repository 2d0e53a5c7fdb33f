/*
 * Call-site hook that never adds targets, because addTargetsForCall has an empty body.
 */
package cn.com.solbevel.scan.analyzer.callgraph;

import cn.com.solbevel.scan.ir.nodes.IRFunCall;

import java.util.List;

public class TypeInferenceCGBuilder implements IndirectCallGraphBuilder.Callsite {

    @Override
    public void addTargetsForCall(List<CallTarget> targets, IRFunCall callsite) {
    }

}
