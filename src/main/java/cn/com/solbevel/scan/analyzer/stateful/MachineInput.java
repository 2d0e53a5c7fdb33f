/*
 * Models the inputs a rule's state machine consumes while walking a function's IR: plain nodes
 * (Normal), assignments through which a value escapes (Escape), and meta inputs for a variable
 * leaving scope (EndScope), a reference being overwritten (Clobber), or the function ending
 * (EndFunction). Each kind reports its IR node, source location, kind tag and log text. Equality
 * compares the wrapped nodes by reference, and each kind's hash code is built only from fields its
 * equals also checks, so equal inputs hash alike. EndScope does real work in its constructor: for
 * a block that ends by exception, it gathers throw statements from enclosing throw-if branches and
 * derives the exception type from the block's final statement.
 */
package cn.com.solbevel.scan.analyzer.stateful;

import cn.com.solbevel.parse.ir.SourceInfo;
import cn.com.solbevel.parse.ir.SourceLocation;
import cn.com.solbevel.scan.analyzer.preproc.BasicBlock;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRCallStmt;
import cn.com.solbevel.scan.ir.nodes.IRGoto;
import cn.com.solbevel.scan.ir.nodes.IRIfThen;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRReturnStmt;
import cn.com.solbevel.scan.ir.nodes.IRStatement;
import cn.com.solbevel.scan.ir.nodes.IRThrowStmt;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.util.StringUtil;
import cn.com.solbevel.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 这是 Machine 的基类输入定义。
 */
public abstract class MachineInput {
  public abstract SourceLocation getSourceInfo();
  public abstract IRNode nst();

  /**
   * Returns a human-readable string describing this input.
   */
  public abstract String toString();

  public abstract MachInputKind getKind();
  public abstract int hashCode();
  public abstract boolean equals(Object object);

  /**
   * Whether this input is a meta input.
   */
  public boolean isMeta() { return false; }

  public boolean isFunctionEnd() { return false; }

  /**
   * Finds the function through the enclosing declaration of nst(); EndScope overrides this to go
   * through its basic block's graph instead.
   */
  public FunMeta getFunMeta() { return nst().getEnclosingFunDecl().findFunMeta(); }

  /**
   * Only EndScope overrides this, and it gives a non-null type only for scopes that end by
   * exception.
   */
  public Type getExceptionType() { return null; }

  public String logstr() {
    // Uses only the first line of the node's tree text, so multi-line nodes log as one line.
    return StringUtil.firstline(nst().treeToString(false, false));
  }

  public static MachineInput endScope(IRVarDecl var, BasicBlock block) {
    return new EndScope(var, block);
  }

  public static MachineInput clobber(IRVarDecl var, IRAssignmentStmt as) {
    return new Clobber(var, as);
  }

  public static MachineInput endFunction(IRReturnStmt ret) { return new EndFunction(ret); }

  public static MachineInput endFunction(IRCallStmt nonReturningCall) {
    return new EndFunction(nonReturningCall);
  }

  /**
   * A Machine input for an assignment through which a value escapes.
   */
  public static class Escape extends MachineInput {

    private final IRAssignmentStmt assign;

    /**
     * Wraps one assignment; the assignment serves as node, location source and equality key.
     */
    public Escape(IRAssignmentStmt assign) { this.assign = assign; }

    @Override
    public SourceLocation getSourceInfo() { return assign.getSourceInfo(); }

    @Override
    public IRAssignmentStmt nst() { return assign; }

    @Override
    public String logstr() {
      return "escape: " + super.logstr();
    }

    @Override
    public String toString() {
      return "escape(" + assign.toString() + ")";
    }

    @Override
    public MachInputKind getKind() { return MachInputKind.ESCAPE; }

    @Override
    public int hashCode() { return assign.hashCode(); }

    @Override
    public boolean equals(Object object) {
      // Two escapes are equal only when they wrap the same assignment object.
      if (object instanceof Escape && assign == ((Escape)object).assign)
        return true;
      return false;
    }
  }

  /**
   * A normal Machine input represented by a NST node.
   */
  public static class Normal extends MachineInput {

    private final IRNode nst;

    public Normal(IRNode nst) { this.nst = nst; }

    @Override
    public IRNode nst() { return nst; }

    @Override
    public int hashCode() { return nst.hashCode(); }

    @Override
    public boolean equals(Object object) {
      if (object instanceof Normal && nst == ((Normal)object).nst)
        return true;
      return false;
    }

    /**
     * A plain node input carries no source location, so callers must handle null here.
     */
    @Override
    public SourceLocation getSourceInfo() { return null; }

    @Override
    public String toString() {
      return "nst(" + nst + ")";
    }

    @Override
    public MachInputKind getKind() { return MachInputKind.NORMAL; }
  }

  // ============================================================

  public static abstract class Meta extends MachineInput {
    /**
     * Every meta input (EndScope, Clobber, EndFunction) reports true here.
     */
    @Override
    public boolean isMeta() { return true; }
  }
  // ============================================================

  /**
   * Represents the moment in a program where a declaration is going out of scope.
   */
  public static class EndScope extends Meta {
    private final IRVarDecl decl;
    private final BasicBlock basicBlock;
    private final SourceLocation sourceInfo;
    private List<IRStatement> throwStatements;
    private final Type exceptionType;

    public EndScope(IRVarDecl decl, BasicBlock basicBlock) {
      // The public constructor takes its location from the end of the block, through getBlockEnd.
      this(decl, basicBlock, getBlockEnd(basicBlock));
    }

    private EndScope(IRVarDecl decl, BasicBlock basicBlock, SourceLocation sourceInfo) {
      this.decl = decl;
      this.basicBlock = basicBlock;
      this.sourceInfo = sourceInfo;

      // getEndOfScopeType is overridable and called during construction; Clobber's override
      // returns NORMAL without reading fields, so a Clobber never enters the exception branch.
      if(getEndOfScopeType() == BasicBlock.EndScopeType.EXCEPTION) {
        IRStatement lastStmt = basicBlock.getEndStmt();

        throwStatements = new ArrayList<>();

        // 沿父节点向上查找 throw-if 分支中引发异常的语句
        IRNode p = lastStmt.getParent();

        // Walks every ancestor of the block's last statement up to the root; each throw-if
        // ancestor whose body's last statement has a causing statement contributes it, so the
        // innermost branch is listed first.
        while(p != null) {
          if(p instanceof IRIfThen) {
            IRIfThen ifElse = (IRIfThen) p;
            if(ifElse.isThrowIf()) {
              IRBlock ifBody = ifElse.getIfBody();

              if(ifBody != null) {
                List<IRStatement> statements = ifBody.getStatements();
                if(statements != null && !statements.isEmpty()) {
                  IRStatement endStmt = statements.get(statements.size() - 1);

                  if(endStmt != null) {
                    IRStatement throwStatement = endStmt.getStatementCausingException();

                    if(throwStatement != null) {
                      throwStatements.add(throwStatement);
                    }
                  }
                }
              }
            }
          }
          p = p.getParent();
        }

        // 根据异常输出时节点的类型提供不同的处理
        if(lastStmt instanceof IRGoto) {
          exceptionType = ((IRBlock) ((IRGoto) lastStmt).getTarget()).getCatchType();
        } else if(lastStmt instanceof IRThrowStmt) {
          exceptionType = ((IRThrowStmt) lastStmt).getTypeOfThrow();
        } else if(lastStmt instanceof IRReturnStmt) {
          Util.assertBadType(lastStmt);
          exceptionType = null;
        } else {
          assert false : "Last statement in exception block is " + lastStmt;
          exceptionType = null;
        }
      }
      else {
        // Normal scope ends leave both the throw list and the exception type null.
        throwStatements = null;
        exceptionType = null;
      }
    }

    @Override
    public boolean equals(Object object) {
      // Exception type is compared by reference; location and throw lists are compared with
      // Util.eq.
      if(object instanceof EndScope && decl == ((EndScope) object).decl
        && basicBlock == ((EndScope) object).basicBlock
        && Util.eq(sourceInfo, ((EndScope) object).sourceInfo)
        && Util.eq(throwStatements, ((EndScope) object).throwStatements)
        && exceptionType == ((EndScope) object).exceptionType)
        return true;
      return false;
    }

    @Override
    public int hashCode() {
      // Uses only the declaration and block, both of which equals requires to be identical, so
      // equal inputs hash alike.
      return decl.hashCode() + basicBlock.hashCode();
    }

    /**
     * 找到基本块结束位置的源码信息
     * @param block 基本块
     * @return 结束位置的源码信息
     */
    private static SourceLocation getBlockEnd(BasicBlock block) {
      // Prefers the location of the block's last statement when it is a return that is not tool
      // generated; otherwise builds a location from the end line and file of the block's NST
      // block, so a block ending in a generated return reports its closing line.
      SourceLocation si = null;
      Iterator<IRStatement> ri = block.reverseIterator();
      if (ri.hasNext()) {
        IRStatement lastStmt = ri.next();
        // Skip returns that are tool generated.
        if (lastStmt instanceof IRReturnStmt &&
                !lastStmt.isToolGenerated())
          si = lastStmt.getSourceInfo();
      }
      if (si == null)
        si = new SourceInfo(block.getNSTBlock().getSourceInfo().getLineEnd(),
                block.getNSTBlock().getSourceInfo().getFile());
      return si;
    }

    public IRVarDecl getDecl() { return decl; }
    public BasicBlock getBasicBlock() { return basicBlock; }
    public BasicBlock.EndScopeType getEndOfScopeType() { return basicBlock.getEndOfScopeType(); }

    /**
     * Goes through the overridable getEndOfScopeType, so a Clobber always answers false.
     */
    public boolean isFromException() {
      if(getEndOfScopeType() == BasicBlock.EndScopeType.EXCEPTION) {
        return true;
      } else {
        return false;
      }
    }

    public List<IRStatement> getThrowStatements() {
      return throwStatements;
    }

    @Override
    public Type getExceptionType() {
      return exceptionType;
    }

    @Override
    public FunMeta getFunMeta() {
      // The function comes from the basic block's graph, not from the declaration node.
      return basicBlock.getBasicBlockGraph().getFunDecl().findFunMeta();
    }

    /**
     * The node for this input is the declaration itself, not the statement that ends the scope.
     */
    @Override
    public IRNode nst() { return decl; }

    @Override
    public SourceLocation getSourceInfo() { return sourceInfo; }

    @Override
    public String toString() {
      return "endscope(" + decl.getName() + ")";
    }

    @Override
    public MachInputKind getKind() { return MachInputKind.END_SCOPE; }
  }

  // ============================================================

  /**
   * Represents the moment when an assignment statement kills a reference
   * before a variable goes out of scope.
   */
  public static class Clobber extends EndScope {
    public Clobber(IRVarDecl decl, IRAssignmentStmt as) {
      // The block and location come from the killing assignment rather than from the end of a
      // block.
      super(decl, as.getBasicBlock(), as.getSourceInfo());
    }

    @Override
    public BasicBlock.EndScopeType getEndOfScopeType() { return BasicBlock.EndScopeType.NORMAL; }

    @Override
    public String toString() {
      return "clobber(" + getDecl().getName() + ")";
    }

    @Override
    public MachInputKind getKind() { return MachInputKind.CLOBBER; }
  }

  // ============================================================

  /*
  * 表示函数的结束：返回语句或不返回的调用。
  */
  public static class EndFunction extends Meta {
    /**
     * Either a return statement or a call that does not return; nonreturning tells them apart, and
     * equals requires both fields to match.
     */
    private final IRStatement lastStatement;
    private final boolean nonreturning;
    public EndFunction(IRReturnStmt returnStmt) {
      this(returnStmt, false);
    }
    public EndFunction(IRCallStmt nonreturningCall) {
      this(nonreturningCall, true);
    }

    private EndFunction(IRStatement lastStatement, boolean nonreturning) {
      this.lastStatement = lastStatement;
      this.nonreturning = nonreturning;
    }

    public boolean fromNonreturningCall() {
      return nonreturning;
    }

    @Override
    public boolean isFunctionEnd() { return true; }

    @Override
    public IRNode nst() {
      return lastStatement;
    }
    public int hashCode() {
      return lastStatement.hashCode();
    }
    public SourceLocation getSourceInfo() { return lastStatement.getSourceInfo(); }
    public boolean equals(Object object) {
      if (object instanceof EndFunction &&
              lastStatement == ((EndFunction)object).lastStatement &&
              nonreturning == ((EndFunction)object).nonreturning)
        return true;
      else
        return false;
    }
    public String toString() {
      return "endfunction()";
    }

    @Override
    public MachInputKind getKind() { return MachInputKind.END_FUNCTION; }
  }

}
