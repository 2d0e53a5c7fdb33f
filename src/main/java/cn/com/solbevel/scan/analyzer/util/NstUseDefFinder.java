package cn.com.solbevel.scan.analyzer.util;

import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRAlternativeFunCall;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRDereference;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRIfThen;
import cn.com.solbevel.scan.ir.nodes.IRIndexedAccess;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRMapAccess;
import cn.com.solbevel.scan.ir.nodes.IRStatement;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;
import cn.com.solbevel.scan.ir.nodes.IRWhileStmt;
import cn.com.solbevel.util.Util;

/**
 * Walks one IR statement and reports reads, calls and assignments to the subclass callbacks.
 */
public abstract class NstUseDefFinder {

  /**
   * Callback to indicate the assignment to a location.
   * @param lhs the location assigned -- one of the following:
   *            IRVarAccess, IRDereference, IRFieldAccess, IRIndexedAccess
   * @param rhs the expression assigned to lhs
   */
  protected abstract void assign(IRLocation lhs, IRExpression rhs);

  /**
   * Callback to indicate a location read from.
   */
  protected abstract void read(IRLocation loc);

  /**
   * Callback to indicate function call.
   */
  protected abstract void call(IRFunCall call);
  
  /**
   * Reaching this trips an assertion when assertions are enabled; with them off it does nothing.
   */
  public void modify(IRLocation loc, Object val) {
    assert false;
  }

  protected NstUseDefFinder() {}

  /**
   * Reads and calls are reported before assign(), so a subclass sees the uses of the right-hand
   * side before the definition. A null statement only trips an assertion.
   */
  public void run(IRStatement aix) {
    if (aix != null) {
      aix.accept(useFinder, null);
      if (aix instanceof IRAssignmentStmt) {
        final IRAssignmentStmt assign = (IRAssignmentStmt)Util.cast(aix);
        // Invoke assign() unless this is an assignment we don't care about,
        // in which case skip it.
        if (skipAssignment(assign)) return;
        assign(assign.getLhs(), assign.getRhs());
      }
    } else {
      assert false : "Bad AIX!";
    }
  }

  /*
   * Find & invoke read() in 'expr'. Will not assign() anything.
   */
  public void runRead(IRExpression expr) {
    // expr must not be null; assign() is never called from here.
    expr.accept(useFinder, null);
  }

  /*
   * Don't assign() things we don't care about, controller for potential
   * subclasses.
   */
  protected boolean skipAssignment(IRAssignmentStmt assign) {
    return BigArrayInitFinder.shouldSkip(assign);
  }

  //实现访问者模式的类
  private static class UseFinder extends IRVisitorAdapter<Void, Void> {
    private final NstUseDefFinder callback;

    public UseFinder(NstUseDefFinder callback) { this.callback = callback; }

    @Override
    public Void visit(IRIfThen s, Void ignore) {
      // Only the predicate is visited; the branch bodies are not walked.
      s.getPredicate().accept(this, ignore);
      return null;
    }

    @Override
    public Void visit(IRWhileStmt  s, Void ignore) {
      s.getPredicate().accept(this, ignore);
      return null;
    }

    @Override
    public Void visit(IRAssignmentStmt s, Void ignore) {
      // The left-hand side is not reported as a read; run() hands it to assign() instead.
      s.getRhs().accept(this, ignore);
      return null;
    }

    @Override
    public Void visit(IRFunCall c, Void ignore) {
      c.childrenAccept(this, ignore); // Visit args first.
      callback.call(c);
      return null;
    }

    @Override
    public Void visit(IRAlternativeFunCall c, Void ignore) {
      // Arguments are reported, but call() is never invoked for an alternative call.
      c.childrenAccept(this, ignore); // Visit args first.
      return null;
    }

    /**
     * Locations are treated as leaves: their sub-expressions, such as an array index or a field's
     * base, are not visited.
     */
    @Override
    public Void visit(IRVarAccess vc, Void ignore) {
      callback.read(vc);
      return null;
    }

    @Override
    public Void visit(IRFieldAccess fa, Void ignore) {
      callback.read(fa);
      return null;
    }

    @Override
    public Void visit(IRDereference deref, Void ignore) {
      callback.read(deref);
      return null;
    }

    @Override
    public Void visit(IRIndexedAccess aa, Void ignore) {
      callback.read(aa);
      return null;
    }

    @Override
    public Void visit(IRMapAccess aa, Void ignore) {
      callback.read(aa);
      return null;
    }
  }//end UseFinder

  /**
   * Created during field initialisation, so it exists before any subclass constructor body runs.
   */
  protected final UseFinder useFinder = new UseFinder(this);
}
