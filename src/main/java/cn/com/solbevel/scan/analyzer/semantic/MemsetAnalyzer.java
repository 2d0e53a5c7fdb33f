/*
 * For a memset-style call, finds the local variable whose memory the first argument names and
 * reports the call if no SSA use of that variable can follow it. Temp-var arguments are first
 * traced back through their defining assignments. The traced argument is then matched as &v, &a[i]
 * (using a) or v. Static variables, function arguments and variables outside a function are
 * skipped. A use counts when it lies later in the same block, or in a block for which
 * depends(thisBlock) holds.
 */
package cn.com.solbevel.scan.analyzer.semantic;

import cn.com.solbevel.java.rules.SemanticRule;
import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.parse.ir.IROperators;
import cn.com.solbevel.scan.analyzer.preproc.BasicBlock;
import cn.com.solbevel.scan.analyzer.preproc.SSAPhi;
import cn.com.solbevel.scan.analyzer.preproc.SSAUse;
import cn.com.solbevel.scan.analyzer.preproc.SSAUtil;
import cn.com.solbevel.scan.analyzer.preproc.SSAVar;
import cn.com.solbevel.scan.ir.nodes.IRArrayAccess;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IROpExp;
import cn.com.solbevel.scan.ir.nodes.IRStatement;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.metadata.FunMeta;

import java.util.ArrayList;
import java.util.List;

/**
 * Memset:
 * Examine the use list of the SSAVars for a VarAccess to determine if the var is used after memset.
 * Analogous to liveness analysis.
 *
 */
public class MemsetAnalyzer {
  public static boolean analyzeFun(SemanticAnalyzer semantic, FunMeta function,
                                   IRFunCall funCall, FunMeta context,
                                   SemanticRule rule) {
    IRExpression arg = SemanticAnalyzer.getArgument(funCall, 0);
    if (arg == null)
      return false;

    boolean indirect = false;
    IRVarAccess va = null;
    // Each temp var is replaced by the right side of its defining assignment; for example, t1 =
    // &buf; memset(t1, ...) becomes &buf. A missing SSA var or definition logs a warning and stops
    // the tracing.
    while (arg instanceof IRVarAccess && ((IRVarAccess)arg).isTempVar()) {
      SSAVar v = ((IRVarAccess)arg).getSSAVar();
      if (v == null) {
        MessageManager.warnInternal(20327, new Object[]{((IRVarAccess)arg).getName(),
            arg.getSourceInfo().toShortString()});
        break;
      }
      if (v.getDefinition() == null) {
        MessageManager.warnInternal(20356, new Object[]{v});
        break;
      }
      // The cast expects the definition's parent to be an assignment statement.
      arg = ((IRAssignmentStmt)(v.getDefinition().getParent())).getRhs();
    }
    if (arg instanceof IROpExp) {
      IROpExp oe = (IROpExp)arg;
      if (oe.getOperator() == IROperators.REF) {
        IRExpression lhs = oe.getLhs();
        if (lhs instanceof IRVarAccess) {
          va = (IRVarAccess)lhs;
          // indirect marks that the address of v itself was taken, so the search below gathers the
          // uses of every SSA version of the declaration, not only va's. The array-base case
          // leaves it false.
          indirect = true;
        } else if (lhs instanceof IRArrayAccess) {
          IRArrayAccess aa = (IRArrayAccess)lhs;
          if (aa.getBase() instanceof IRVarAccess)
            va = (IRVarAccess)(aa.getBase());
        }
      }
    }
    else if (arg instanceof IRVarAccess)
      va = (IRVarAccess)arg;

    if (va != null) {
      IRVarDecl d = va.getResolvedDecl();
      // skip static and argument non-local variables.
      if (d.isStatic() || d.isFunArg() || d.getEnclosingFunDecl() == null)
        return false;

      SSAVar ssaVar = SSAUtil.getSSAVar(va);
      // With no SSA var the call is never reported.
      if (ssaVar != null) {
        List<SSAUse> uses;
        if (indirect) {
          List<SSAVar> vars = SSAVar.getUsesForDecl(d);
          uses = new ArrayList<SSAUse>();
          for (SSAVar var : vars)
            uses.addAll(var.getUseList());
        }
        else
          uses = ssaVar.getUseList();

        IRStatement thisStatement = funCall.getEnclosingStatement();
        BasicBlock thisBlock = thisStatement.getBasicBlock();
        // The position is the index in the parent's statement list; it is only compared with uses
        // in the same basic block.
        int thisIndex = thisStatement.getParent().indexOf(thisStatement);
        boolean foundUse = false;

        for (SSAUse use : uses) {
          BasicBlock usedIn;
          int index;
          if (use instanceof SSAUse.Phi) {
            SSAPhi phi = ((SSAUse.Phi)use).getPhi();
            // phi node is dead if its def variable has no uses
            if (phi.getDef().getUseList().isEmpty())
              continue;
            usedIn = phi.getBasicBlock();
            // An index of -1 means a phi in the call's own block never counts as later. Since
            // thisIndex is at least 0, -1 > thisIndex is always false.
            index = -1;
          }
          else if (use instanceof SSAUse.LocationUse) {
            IRStatement s = ((SSAUse.LocationUse)use). getLocation().getEnclosingStatement();
            usedIn = s.getBasicBlock();
            index = s.getParent().indexOf(s);
          }
          else {
            assert false : "Unknown SSAUse type " + use;
            return false;
          }
          // Example: with the call at index 3, a use at index 5 in the same block is found, while
          // a use at index 2 is not.
          if (usedIn.equals(thisBlock)) {
            if (index > thisIndex) {
              foundUse = true;
              break;
            }
          }
          else if (usedIn.depends(thisBlock)) {
            foundUse = true;
            break;
          }
        }

        if (!foundUse) {
          // The issue carries no parameter location.
          semantic.addIssue(function, funCall, null, context, rule);
          return true;
        }
      }
    }
    return false;
  }
}
