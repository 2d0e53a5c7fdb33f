/*
 * Limits the work spent on long runs of literal array element stores in PHP and C functions. run
 * visits a function only if it lacks the persistent annotation, and marks it once visited. During
 * the visit it annotates, with the same key, each literal-index, literal-value element store
 * beyond the first MAX_ASSIGNS in a run. shouldSkip then reports whether an assignment carries
 * that mark. A run begins at a PHP temporary assigned from the builtin array constructor, or at a
 * C literal store into an indexed element, and ends at any other statement.
 */
package cn.com.solbevel.scan.analyzer.util;

import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRArrayAccess;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRIndexedAccess;
import cn.com.solbevel.scan.ir.nodes.IRLiteralExp;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRStatement;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;
import cn.com.solbevel.scan.ir.util.AnnotationKey;

public class BigArrayInitFinder {
  public static void run(IRFunDecl fun) {
    if (!canRun(fun)) {
      return;
    }
    // The function-level annotation set by Finder means the function was already processed, so
    // annotations are not added twice.
    if (fun.getAnnotation(KEY) != null) {
      return;
    }
    fun.accept(new Finder(), null);
  }

  public static boolean shouldSkip(IRAssignmentStmt assign) {
    if (assign.getAnnotation(BigArrayInitFinder.KEY) != null) {
      return true;
    }
    return false;
  }

  // Marks literal element assignments beyond MAX_ASSIGNS in a run of array initializations so they can be skipped.
  private static class Finder extends IRVisitorAdapter<Void, Void> {
    private String currentArray = null;
    /**
     * Counts consecutive element stores into currentArray. Stores past MAX_ASSIGNS are annotated.
     */
    private long seen = 0;

    private void reset() {
      // Logs only when some stores were actually cut off.
      if (currentArray != null && seen > MAX_ASSIGNS) {
        MessageManager.logVerbose("Only visiting " + MAX_ASSIGNS + " of "
          + seen + " initial values for " + currentArray);
      }
      currentArray = null;
      seen = 0;
    }

    @Override
    public Void visit(IRFunDecl node, Void data) {
      // The function is annotated after its body has been visited, marking it as done.
      super.visit(node, data);
      node.annotate(KEY, true);
      return null;
    }

    @Override
    protected void defaultVisit(IRNode node, Void data) {
      // Any non-assignment statement breaks the run. Assignments are handled by their own visit
      // method, which the assertion relies on.
      if (node instanceof IRStatement) {
        assert !(node instanceof IRAssignmentStmt);
        reset();
      }
      super.defaultVisit(node, data);
    }

    @Override
    public Void visit(final IRAssignmentStmt node, Void data) {
      if (node.getLanguage().isPhp()) {
        if ((node.getRhs() instanceof IRFunCall)
            && ((node.getLhs() instanceof IRVarAccess)
              && ((IRVarAccess)node.getLhs()).isTempVar())
            && isArrayConstructor((IRFunCall)node.getRhs())) {
          currentArray = node.getLhs().getName();
          return null;
        }
        } else if (node.getLanguage().isC()) {
            // In C, the first literal store into an indexed element starts a run named after the
            // lhs, but only when no run is already open. The starting store itself is not counted.
            if (node.getLhs() instanceof IRIndexedAccess
                    && ((IRIndexedAccess) node.getLhs()).getIndex() instanceof IRLiteralExp
                    && node.getRhs() instanceof IRLiteralExp && currentArray == null) {
                currentArray = node.getLhs().getName();
                return null;
            }
        }
      // A store counts toward the run only if its base variable names currentArray and both its
      // index and its value are literals. For example, with MAX_ASSIGNS at 10, the 11th and every
      // later such store gets the annotation.
      if (currentArray != null && node.getRhs() instanceof IRLiteralExp
          && node.getLhs() instanceof IRArrayAccess) {
        final IRArrayAccess aa = (IRArrayAccess)node.getLhs();
        if (aa.getBase() instanceof IRVarAccess
            && aa.getIndex() instanceof IRLiteralExp) {
          final IRVarAccess base = (IRVarAccess)aa.getBase();
          if (currentArray.equals(base.getName())) {
            seen++;
            if (seen > MAX_ASSIGNS) {
              node.annotate(KEY, true);
            }
            return null;
          }
        }
      }
      // Anything else ends the run, so the next constructor or literal store starts counting from
      // zero.
      reset();
      return null;
    }
    
    private static boolean isArrayConstructor(final IRFunCall call) {
      if (call.getLanguage().isPhp()) {
        if ("~~PHP_builtin_new".equals(call.getUniqueName())) {
          return true;
        }
      } 
      return false;
    }
  }

  /**
   * Setting MAX_ASSIGNS to zero or below disables the pass.
   */
  private static boolean canRun(final IRFunDecl fun) {
    return (MAX_ASSIGNS > 0)
      && (fun.getLanguage().isPhp() || fun.getLanguage().isC());
  }

  static final private AnnotationKey.PersistentAnnotationKey<Boolean> KEY =
    new AnnotationKey.PersistentAnnotationKey<Boolean>(AnnotationKey.Identifier.BIG_ARRAY_INIT);
  static final private long MAX_ASSIGNS = 10;
}
