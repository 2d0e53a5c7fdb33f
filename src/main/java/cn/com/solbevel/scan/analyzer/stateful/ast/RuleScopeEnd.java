/*
 * Matches the end-of-scope machine input for a tracked rule variable, firing only when the ending
 * declaration was bound to that variable and was its last binding. `matchMeta` removes the binding
 * and, on exception exits, decides whether to suppress the report. It suppresses when a throwing
 * statement constructs or assigns the variable itself, or when a state-changing step in the
 * computation history happened at a throwing statement. Scope ends through non-returning functions
 * are also suppressed unless the constructor flag asks for them. The returned text names the
 * variable, except for temporaries.
 */
package cn.com.solbevel.scan.analyzer.stateful.ast;

import cn.com.solbevel.scan.analyzer.preproc.BasicBlock;
import cn.com.solbevel.scan.analyzer.stateful.MachineInput;
import cn.com.solbevel.scan.analyzer.stateful.RuleVarMeta;
import cn.com.solbevel.scan.analyzer.stateful.Transition;
import cn.com.solbevel.scan.analyzer.stateful.report.ComputationHistory;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRCallStmt;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRStatement;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.ir.util.Tools;
import cn.com.solbevel.scan.ir.util.memory.IRRef;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.util.HashCodeBuilder;
import cn.com.solbevel.util.Util;
import cn.com.solbevel.util.fset.FHashSet;
import cn.com.solbevel.util.fset.FSet;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class RuleScopeEnd extends RuleMetaNode {
	public RuleScopeEnd(RuleBinding binding,
			boolean reportNonReturningFunctions) {
		var = binding.getVarMeta();
		this.reportNonReturningFunctions = reportNonReturningFunctions;
	}

	@Override
	public RuleNodeType getType() {
		return RuleNodeType.END_SCOPE;
	}
	
	@Override
	@NotNull
	public FSet<RuleVarMeta> getRuleVars() {
		return new FHashSet<RuleVarMeta>(var);
	}

	@Override
	protected String matchMeta(MachineInput meta, RunningMatch bindings) {
		if(!(meta instanceof MachineInput.EndScope))
			return null;
		MachineInput.EndScope input = (MachineInput.EndScope)meta;
		// Checked before `remove` so that an unbound variable is rejected without touching the
		// binding map.
		if(!bindings.hasBindingFor(var))
			return null;
		IRVarDecl decl = input.getDecl();
		// `remove` returns false when the map did not change, meaning this declaration was not
		// bound to the variable.
		if(!bindings.remove(var, decl, input.getSourceInfo()))
			return null;
		// If the variable still has other bindings, including deferred ones, ending one
		// declaration's scope does not fire the transition.
		if(!bindings.isEmpty(var))
			return null;
		if(input.isFromException()) {
			List<IRStatement> throwStatements = input.getThrowStatements();
			if(!throwStatements.isEmpty()) {
				boolean isSuppressed = false;
				// Stops at the first thrower that constructs or assigns the declaration. A
				// suppressed match still returns text below.
				for(IRStatement thrower: throwStatements)
					if(exceptionFromConstructor(thrower, decl) ||
							exceptionFromFactory(thrower, decl)) {
						bindings.suppress();
						isSuppressed = true;
						break;
					}
				if(!isSuppressed) {
					ComputationHistory computationHistory = 
							bindings.getBindingMap().getHistory();
					// Walks the history from the newest step backwards through `prev()` until the
					// chain ends or a match is found.
					while(computationHistory != null) {
						Transition transition = 
								computationHistory.getTransition();
						// Self-loop steps (same source and destination state) are skipped. Only
						// steps that changed state, or carry no transition, are checked against
						// the throwers.
						if(transition == null ||
								transition.getFrom() != transition.getDest()) {
							IRRef<? extends IRNode> nstRef = 
									computationHistory.getNstRef();
							if(nstRef != null) {
								IRNode node = nstRef.getNode();
								if(node != null) {
									IRStatement enclosingStatement = 
											node.getEnclosingStatement();
									if(enclosingStatement != null) {
										// The statement that drove this state change is one of the
										// exception's throwers, so the exit comes from that
										// operation itself.
										if(throwStatements.contains
												(enclosingStatement)) {
											bindings.suppress();
											isSuppressed = true;
											break;
										}
									}
								}
							}
						}
						computationHistory = computationHistory.prev();
					}
				}
			}
		}
		BasicBlock.EndScopeType endOfScopeType = input.getEndOfScopeType();
		// Non-returning scope ends still match, but their report is suppressed unless
		// `reportNonReturningFunctions` is set.
		if(endOfScopeType == BasicBlock.EndScopeType.NONRETURNING &&
				!reportNonReturningFunctions)
			bindings.suppress();
		String varName = decl.getMetaData().getSimpleName();
		// Temporaries get the bare constant text. Named variables get their name, a space, then
		// that text.
		if(Tools.isTempVarName(varName))
			return "作用域结束";
		return new StringBuilder(String.valueOf(varName)).append(" 作用域结束").toString();
	}
	
	/**
	 * True only when `decl` is a temporary and the throwing statement assigns directly to it, i.e.
	 * the exception arose while computing the temporary's value.
	 */
	private static boolean exceptionFromFactory(IRStatement thrower,
			IRVarDecl decl) {
		if(!decl.isTempVar())
			return false;
		if(thrower == null)
			return false;
		if(!(thrower instanceof IRAssignmentStmt))
			return false;
		IRAssignmentStmt ass = (IRAssignmentStmt)thrower;
		IRExpression lhs = ass.getLhs();
		if(!(lhs instanceof IRLocation))
			return false;
		IRLocation loc = (IRLocation)lhs;
		if(!loc.isVarAccess())
			return false;
		IRVarAccess va = loc.getVarAccess();
		IRVarDecl vd = va.getResolvedDecl();
		return decl.equals(vd);
	}

	/**
	 * True when the thrower is a call resolved to a constructor whose first argument is a plain
	 * variable access resolving to `decl`.
	 */
	private static boolean exceptionFromConstructor(IRStatement thrower,
			IRVarDecl decl) {
		if(thrower == null)
			return false;
		if(!(thrower instanceof IRCallStmt))
			return false;
		IRFunCall call = ((IRCallStmt)thrower).getCall();
		FunMeta meta = call.getPrimaryFunResolution();
		if(meta == null || !meta.isConstructor())
			return false;
		// A constructor call is expected to carry at least one argument. With assertions disabled
		// this case just returns false.
		if(call.getArgCount() < 1) {
			assert false : "Constructor call " + call + "has no arguments";
			return false;
		}
		IRExpression arg0 = call.getArg(0);
		if(!(arg0 instanceof IRLocation))
			return false;
		if(!((IRLocation)arg0).isVarAccess())
			return false;
		IRVarAccess va = ((IRLocation)arg0).getVarAccess();
		return decl.equals(va.getResolvedDecl());
	}

	@Override
	public String toRuleText() {
		return new StringBuilder("#end_scope(").append(var).append(")").toString();
	}

	@Override
	public boolean equals(Object o) {
		if(this == o)
			return true;
		if(!(o instanceof RuleScopeEnd))
			return false;
		return Util.eq(var, ((RuleScopeEnd)o).var);
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder(19, 41)
			.add(var)
			.build();
	}
	
	/**
	 * Orders by class name, then variable name, then the flag, with `true` sorting first.
	 */
	@Override
	public int compareTo(RuleNode o) {
		int classComp = getClass().getName().compareTo(o.getClass().getName());
		if(classComp != 0)
			return classComp;
		RuleScopeEnd other = (RuleScopeEnd)o;
		int varComp = var.getName().compareTo(other.var.getName());
		if(varComp != 0)
			return varComp;
		if(reportNonReturningFunctions != other.reportNonReturningFunctions)
			return reportNonReturningFunctions ? -1 : 1;
		return 0;
	}
	
	private final RuleVarMeta var;
	private boolean reportNonReturningFunctions;
}
