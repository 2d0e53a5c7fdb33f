package cn.com.solbevel.scan.analyzer.stateful.metadata;

import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.scan.analyzer.stateful.BindingMap;
import cn.com.solbevel.scan.analyzer.stateful.MachineState;
import cn.com.solbevel.scan.analyzer.stateful.RuleVarMeta;
import cn.com.solbevel.scan.analyzer.stateful.ast.GeneratableRuleNode;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleAnyExpr;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleAssignment;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleAutoGen;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleBinding;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleNormalNode;
import cn.com.solbevel.scan.analyzer.stateful.ast.RuleTrailingEllipsis;
import cn.com.solbevel.scan.analyzer.stateful.report.ComputationHistory;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.metadata.FunMeta;

public class RuleFactory {

    public RuleFactory(BindingMap bm) {
        this.bm = bm;
        this.hist = bm.getHistory();
    }
    
    public void createArgRule(IRNode node, RuleVarMeta var, FunMeta meta) {
        createRule(node, var, meta, false);
    }
    
    public void createReturnRule(IRNode node, RuleVarMeta var, FunMeta meta) {
        createRule(node, var, meta, true);
    }

    private void createRule(IRNode node, RuleVarMeta var, FunMeta meta,
                           boolean fromReturn)
    {
        if (!(node instanceof IRVarAccess) && !(node instanceof IRVarDecl)) {
            return;
        } else if (node.getEnclosingFunDecl() == null) {
            return;
        }

        MachineState fromState = this.hist.getStartState();
        MachineState toState = this.hist.getState();
        if (toState.doNotPropagate()) {
            return;
        }
        
        int argIndex = getArgumentIndex(node);
        // A variable that is not a parameter only makes sense as a return value; for an argument
        // rule nothing is created.
        if (argIndex == -1 && !fromReturn) {
            return;
        }

        GeneratableRuleNode rule = createRuleCall(var, meta, argIndex);
        if (rule != null) {
            if (fromReturn) {
                // A return rule becomes an assignment whose right side is the generated call.
                rule = createReturnTransition( var, (RuleNormalNode)rule);
            }
            createTransition(fromState, toState, rule);
        }
    }
    
    private RuleAssignment createReturnTransition( RuleVarMeta var, RuleNormalNode rhs) 
    {
        RuleBinding lhs = new RuleBinding(var, true, false, false);

        return new RuleAssignment(lhs, rhs);
    }
    
    private RuleAutoGen createRuleCall(  RuleVarMeta var, FunMeta meta, int index) 
    {
        int declaredArgs = meta.getParameterTypes().length;
        // An index past the declared parameters cannot be placed in the pattern, so a warning is
        // issued and no transition is made.
        if (index >= declaredArgs) {
            MessageManager.warnInternal(
                    20349,
                    new Object[]{meta.renderMethodName(), 
                    Integer.valueOf(declaredArgs), 
                    Integer.valueOf(index)});
            
            return null;
        }
        
        RuleNormalNode[] args;
        if (index != -1) {
            // For a vararg function the pattern ends after the bound slot plus one ellipsis, e.g.
            // index 1 gives length 3: any, binding, ellipsis.
            int nargs =  (meta.isVarArg())? index + 2 : declaredArgs;
            args = new RuleNormalNode[nargs];
            for (int i = 0; i < index; i++) {
                args[i] = new RuleAnyExpr();
            }    
            // A new binding is made when the history begins at the start state; otherwise the
            // existing binding is checked.
            boolean bind  = bm.fromStartState();
            boolean check = !bm.fromStartState();
            args[index] = new RuleBinding(var, bind, check, false);
            if (meta.isVarArg()) {
                args[index + 1] = new RuleTrailingEllipsis();
            } else {
                // For a fixed-arity function every slot after the binding matches anything, e.g.
                // three parameters with index 1 give any, binding, any.
                for (int j = index + 1; j < args.length; j++) {
                    args[j] = new RuleAnyExpr();
                }
            }
        } else {
            // With no parameter position, as for a return rule from a non-parameter, the call
            // matches any arguments.
            args = new RuleNormalNode[]{ new RuleTrailingEllipsis()};
        }
        
        return new RuleAutoGen(meta, args);
    }
    
    private void createTransition(MachineState fromState, MachineState toState, GeneratableRuleNode node) {
        // The analyzer receives the binding map too, so the new transition can be built with the
        // current history.
        bm.getAnalyzer().addSummaryTransition(fromState, toState, node, bm);
    }
    
    /**
     * Return the function argument index if created from an argument,
     * or -1.
     */
    private static int getArgumentIndex(IRNode node) {
        IRVarDecl vd = null;
        if (node instanceof IRVarDecl) {
            vd = (IRVarDecl)node;
        } else if (node instanceof IRVarAccess) {
            // An access is resolved to its declaration so both node kinds are judged by where the
            // variable is declared.
            vd = ((IRVarAccess)node).getResolvedDecl();
        }
        
        if (vd == null) return -1;
        
        // defined in ir: parameter
        IRNode par = vd.getParent();
        if (!(par instanceof IRFunDecl)) {
            return -1;
        } else {
            return ((IRFunDecl)par).getArgNum(vd);
        }
    }
    
    /** the {@link BindingMap} corresponding to our current state */
    private final BindingMap bm;
    
    /** our current {@link ComputationHistory} */
    private final ComputationHistory hist;

}
