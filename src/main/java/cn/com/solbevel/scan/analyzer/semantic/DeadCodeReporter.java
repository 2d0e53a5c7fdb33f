/*
 * For C functions, reads the unreachable basic blocks recorded on the function and files at most
 * one issue for each dead leader block. Leaders whose path runs only into a catch block are
 * skipped. For each other leader, it looks for the first statement worth reporting. If there is
 * none, or that statement sits in a GNU statement block, it follows a single-successor chain until
 * a statement is found. The chain stops at a branch, at another dead leader or at a repeat. A
 * per-block reported flag stops two chains that meet from filing the same block twice.
 */
package cn.com.solbevel.scan.analyzer.semantic;

import cn.com.solbevel.java.rules.VulnerabilityRule;
import cn.com.solbevel.parse.ir.IROperators;
import cn.com.solbevel.parse.ir.SourceInfo;
import cn.com.solbevel.scan.analyzer.preproc.BasicBlock;
import cn.com.solbevel.scan.analyzer.vuln.GenericVulnerability;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRCallStmt;
import cn.com.solbevel.scan.ir.nodes.IRConditional;
import cn.com.solbevel.scan.ir.nodes.IRDeclStatement;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRGoto;
import cn.com.solbevel.scan.ir.nodes.IRLiteralExp;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRNoOpStmt;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IROpExp;
import cn.com.solbevel.scan.ir.nodes.IRReturnStmt;
import cn.com.solbevel.scan.ir.nodes.IRStatement;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.ir.nodes.IRWhileStmt;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.util.Util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Reports unreachable (dead) code in C functions, one issue per dead block
 * leader, at the first statement worth reporting.
 */
public class DeadCodeReporter {
  public static void run(SemanticAnalyzer semantic, IRFunDecl func, VulnerabilityRule rule) {
    if (!func.getCompilationUnit().getSourceLanguage().isC()) return;

    func.getBasicBlockGraph(); // make sure we have the dead blocks found
    List<BasicBlock> deadBlocks = func.getAnnotation(BasicBlock.UNREACHABLES_KEY);
    // A null annotation means no unreachable blocks were recorded, so nothing is reported.
    if (deadBlocks == null) return;
    // Because filter is true here, getFirstValidStmt applies both the isNormal and
    // isFirstInSourceLine checks.
    boolean filter = true;
    for (BasicBlock bb : deadBlocks)
      report(semantic, rule, bb, filter);
  }

  private static void report(SemanticAnalyzer semantic, VulnerabilityRule rule, BasicBlock block, boolean filter) {
    // Only leaders start a report; a non-leader dead block is reported only when a leader's
    // successor chain reaches it.
    if (!block.isDeadLeader()) return;
    // pred is null for the starting block, so any live predecessor of a multi-predecessor leader
    // makes isCatch false; each leader gets a fresh visited set.
    if (isCatch(null, block, new HashSet<BasicBlock>())) {
      return;
    }
    tryReport(semantic, rule, block, null, filter);
  }

  /**
   * visited is null on the first call and is created only when the chain has to move on to a
   * successor.
   */
  private static void tryReport(SemanticAnalyzer semantic, VulnerabilityRule rule, BasicBlock block, HashSet<BasicBlock> visited, boolean filter) {
    IRStatement stmt = getFirstValidStmt(block, filter);
    // When no statement is found, or the statement is inside a GNU statement block, the report
    // moves to the single successor instead.
    if (stmt == null || inGnuStmt(stmt)) {
      List<BasicBlock> succs = block.getSuccs();
      if (succs.size() != 1) return; // not found, or too many to follow
      BasicBlock succ = succs.get(0);
      // Another dead leader gets its own call from run, so following into it would duplicate that
      // report.
      if (succ.isDeadLeader()) return;
      if (visited == null)
        visited = new HashSet<BasicBlock>();
      // The current block is added before the successor is tested, so a chain that loops back to
      // any block already walked stops.
      visited.add(block);
      if (visited.contains(succ)) return;
      tryReport(semantic, rule, succ, visited, filter);
    } else {
      // Example: two leaders whose chains reach the same block; the first files the issue and sets
      // the flag, and the second returns here.
      if (block.isDeadReported())
        return;
      block.setIsDeadReported(true);
      semantic.addIssue(new GenericVulnerability(rule, stmt.getSourceInfo(), stmt));
    }
  }

  // Whether the block leads into a catch block through blocks that have
  // no other live predecessors.
  private static boolean isCatch(BasicBlock pred, BasicBlock block, Set<BasicBlock> v) {
    // Set.add returns false for a block already seen, which ends the search on that branch.
    if (!v.add(block)) return false; // prevent cycles
    // A block with one predecessor skips this check; with several, any live predecessor other than
    // the one just come from makes the path reachable, so it is not catch-only.
    if (block.getPreds().size() > 1)
      for (BasicBlock p : block.getPreds()) {
        if (p == pred || p.isDead()) continue;
        return false;
      }
    if (block.getNSTBlock().isCatchBlock())
      return true;
    for (BasicBlock succ : block.getSuccs())
      if (isCatch(block, succ, v)) return true;
    return false;
  }

  private static IRStatement getFirstValidStmt(BasicBlock bb, boolean filter) {
    // With filter false the very first statement is returned, whatever its kind.
    for (IRStatement stmt : bb)
      if (!filter || (isNormal(stmt) && isFirstInSourceLine(stmt)))
        return stmt;
    return null;
  }

  /**
   * Decides whether a statement is one a reader would recognise as their own code. Tool-generated
   * returns, a return ending the function, no-ops, short-circuit conditionals and temp-var
   * assignments all give false. So do local destructor calls, gotos and declarations.
   */
  private static boolean isNormal(IRStatement stmt) {
    if (stmt instanceof IRReturnStmt) {
      IRReturnStmt ret = (IRReturnStmt)Util.cast(stmt);
      if (ret.isToolGenerated()) // tool-generated return
        return false;
      if (isLastInFunction(ret)) // return at the end of the exit block
        return false;
    } else if (stmt instanceof IRNoOpStmt) {
      return false;
    } else if (stmt instanceof IRConditional) {
      IRConditional cond = (IRConditional)Util.cast(stmt);
      if (cond.isConditionShortCircuit()) // part of a short-circuit condition
        return false;

      // while (0) loops are not reported
      if (stmt instanceof IRWhileStmt) {
        IRExpression pred = ((IRWhileStmt)stmt).getPredicate();
        if (pred instanceof IRLiteralExp) {
          IRLiteralExp lit = (IRLiteralExp)Util.cast(pred);
          IRLiteralExp.Type type = lit.getType();
          // && binds tighter than ||, so only an INT literal 0 or a LONG literal 0L matches; while
          // (1) is still reported.
          if (type == IRLiteralExp.Type.INT && lit.getIntValue() == 0 ||
              type == IRLiteralExp.Type.LONG && lit.getLongValue() == 0L) {
            return false;
          }
        }
      }
    } else if (stmt instanceof IRAssignmentStmt) {
      // ignore all tmp var assignments
      IRExpression lhs = ((IRAssignmentStmt)stmt).getLhs();
      // Only a plain variable on the left side is checked for being a temp; any other kind of
      // location is treated as normal.
      if (lhs instanceof IRLocation) {
        IRLocation loc = (IRLocation)Util.cast(lhs);
        if (loc.isVarAccess()) {
          IRVarAccess va = loc.getVarAccess();
          if (va.isTempVar())
            return false;
        }
      }
    } else if (stmt instanceof IRCallStmt) {
      IRFunCall fc = ((IRCallStmt)stmt).getCall();
      if (isLocalDestructor(fc))
        return false;
    } else if (stmt instanceof IRGoto || stmt instanceof IRDeclStatement) {
      // gotos and declarations are not reported
      return false;
    }
    return true;
  }

  /**
   * True only for a call resolved to a destructor whose first argument is &v, where v is a
   * variable that is neither static nor a function argument.
   */
  private static boolean isLocalDestructor(IRFunCall fc) {
    FunMeta fm = fc.getPrimaryFunResolution();
    if (fm == null || !fm.isDestructor())
      return false;
    if (fc.getArgCount() < 1)
      return false;
    IRExpression arg0 = fc.getArg(0);
    if (!(arg0 instanceof IROpExp))
      return false;
    IROpExp op = (IROpExp) arg0;
    if (op.getOperator() != IROperators.REF)
      return false;

    IRExpression operand = op.getLhs();
    if (!(operand instanceof IRLocation))
      return false;
    IRLocation loc = (IRLocation) operand;
    if (!loc.isVarAccess())
      return false;
    IRVarDecl vd = loc.getVarAccess().getResolvedDecl();
    if (vd.isStatic() || vd.isFunArg())
      return false;
    return true;
  }

  private static boolean isFirstInSourceLine(IRStatement stmt) {
    SourceInfo si = stmt.getSourceInfo();
    // Statements without real source info are never reported.
    if (!si.isReal())
      return false;
    IRNode parent = stmt.getParent();
    if (parent == null || !(parent instanceof IRBlock))
      return true;
    // When the enclosing block has the same source info and is itself normal, the block is
    // reported instead of this child.
    if (parent.getSourceInfo().equals(si) && isNormal((IRStatement)parent))
      return false;

    // an earlier sibling on the same source line takes precedence
    for (int i = 0; ;) {
      IRStatement child = ((IRBlock)parent).getStatements().get(i);
      if (child == null || child == stmt)
        return true;

      if (child.getSourceInfo().equals(si) && isNormal(child))
        return false;
      // Running past the last sibling without meeting stmt also ends in true.
      if (++i >= ((IRBlock)parent).getStatements().size())
        break;
    }
    return true;
  }

  // a return that ends a block without successors is the function's last statement
  private static boolean isLastInFunction(IRStatement stmt) {
    BasicBlock bb = stmt.getBasicBlock();
    // A return in a block that still has successors is treated as an ordinary, reportable
    // statement.
    if (!bb.getSuccs().isEmpty())
      return false;
    IRStatement last = bb.getEndStmt();
    if (last == stmt)
      return true;
    return false;
  }

  // going in we are a statement, so enclosing will be block
  private static boolean inGnuStmt(IRStatement stmt) {
    // Walks outward through enclosing blocks and matches on the label prefix of any of them, not
    // just the nearest.
    for (IRBlock b = stmt.getEnclosingBlock(); b != null; b = b.getEnclosingBlock()) {
      if (b.getLabel() != null && b.getLabel().startsWith("__gnu_statement"))
        return true;
      // Without this check the walk would never end at the top block.
      if (b == b.getEnclosingBlock()) break; // "unit" has self as parent
    }
    return false;
  }
}
