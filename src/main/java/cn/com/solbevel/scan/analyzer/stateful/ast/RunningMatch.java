/*
 * Mutable state for one attempt to match a rule node along a transition edge for one machine
 * input. It holds the current `BindingMap`, which `suppress` and `remove` replace with returned
 * maps, and a list of additions deferred until traversal. The queries `isEmpty`, `contains` and
 * `hasBindingFor` consult both the map and the deferred list. `executeTraversal` then hands the
 * edge and the deferred additions to the map's `traverse`.
 */
package cn.com.solbevel.scan.analyzer.stateful.ast;

import cn.com.solbevel.parse.ir.SourceLocation;
import cn.com.solbevel.scan.analyzer.stateful.BindingMap;
import cn.com.solbevel.scan.analyzer.stateful.IRWrapper;
import cn.com.solbevel.scan.analyzer.stateful.MachineInput;
import cn.com.solbevel.scan.analyzer.stateful.RuleVarMeta;
import cn.com.solbevel.scan.analyzer.stateful.StatefulAnalyzerThread;
import cn.com.solbevel.scan.analyzer.stateful.Transition;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.util.fset.FList;
import cn.com.solbevel.util.fset.FTreeList;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;

public class RunningMatch {
	public RunningMatch(BindingMap bindingMap,
			Transition edge, MachineInput input) {
		this.bindingMap = bindingMap;
		this.edge = edge;
		this.input = input;
	}
	
	public StatefulAnalyzerThread getAnalyzer() {
		return bindingMap.getAnalyzer();
	}

	public boolean fromStartState() {
		return bindingMap.fromStartState();
	}

	public void suppress() {
		bindingMap = bindingMap.suppress();
	}

	public BindingMap getBindingMap() {
		return bindingMap;
	}
	
	public MachineInput getInput() {
		return input;
	}

	public boolean isEmpty(RuleVarMeta var) {
		if(!bindingMap.isEmpty(var))
			return false;
		for(Pair<RuleVarMeta,IRWrapper> deferred : toAdd) {
			if(var.equals(deferred.getLeft()))
				return false;
		}
		return true;
	}

	public void add(RuleVarMeta var, IRNode nst) {
		// Additions are appended in order and only reach the binding map when `executeTraversal`
		// runs.
		toAdd = toAdd.withLast(Pair.of(var, IRWrapper.get(nst)));
	}

	public boolean remove(RuleVarMeta var, IRVarDecl decl, SourceLocation si) {
		// Identity comparison detects that `less` removed nothing. Deferred additions in `toAdd`
		// are not affected by removal.
		BindingMap update = bindingMap.less(var, decl, si);
		if(update == bindingMap)
			return false;
		bindingMap = update;
		return true;
	}

	public boolean contains(RuleVarMeta var, IRNode nst) {
		if(bindingMap.contains(var, nst))
			return true;
		// Wrapped the same way as stored deferred entries, so `equals` compares like with like.
		IRWrapper adjustedNst = IRWrapper.get(nst);
		for(Pair<RuleVarMeta,IRWrapper> deferred : toAdd) {
			if(var.equals(deferred.getLeft()) &&
					adjustedNst.equals(deferred.getRight()))
				return true;
		}
		return false;
	}

	public boolean hasBindingFor(RuleVarMeta var) {
		if(bindingMap.hasBindingFor(var))
			return true;
		for(Pair<RuleVarMeta,IRWrapper> deferred : toAdd) {
			if(var.equals(deferred.getLeft()))
				return true;
		}
		return false;
	}
	
	@NotNull
	public BindingMap executeTraversal(RuleNode rn, IRNode nst,
			MachineInput input, String matchText) {
		// Builds the next binding map from the edge plus the deferred additions, which are not
		// cleared here.
		return bindingMap.traverse(edge, toAdd, rn, nst, input, matchText);
	}

	@Override
	public String toString() {
		return bindingMap.toString();
	}

	private BindingMap bindingMap;
	private FList<Pair<RuleVarMeta,IRWrapper>> toAdd = FTreeList.emptyList();
	private final Transition edge;
	private final MachineInput input;
}
