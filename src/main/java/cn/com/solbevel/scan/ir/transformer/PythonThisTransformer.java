/*
 * For Python functions, passes an extra receiver to calls made through the closure method field. A
 * call qualifies when its callee is a field access named by closureMethodFieldName(), and that
 * access's instance has the shape deref of field access of deref of some base. The base's written
 * type must also not be a Python environment type. The base is then cloned into a temp before the
 * call's statement and inserted as the argument at index 1. Handled calls get a transient
 * annotation so a later pass skips them, and the visitor's changed flag becomes the result.
 */
package cn.com.solbevel.scan.ir.transformer;

import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRDereference;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.util.AnnotationKey;
import cn.com.solbevel.scan.ir.util.IRUtil;
import cn.com.solbevel.scan.meta.Language;

import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

public class PythonThisTransformer implements IRTransformer {

  @Override
  public boolean willVisit(IRFunDecl fd) {
    return fd.getLanguage().isPython();
  }

  @NotNull
  @Override
  public String getName() {
    return "PythonThis";
  }

  @Override
  public boolean transformFunction(IRFunDecl fd) {
    Visitor vis = new Visitor();
    vis.visit(fd, null);
    return vis.changed;
  }

  private static final AnnotationKey.TransientAnnotationKey<Boolean> DONE_ANNOTATION =
      new AnnotationKey.TransientAnnotationKey<>(AnnotationKey.Identifier.PYTHON_THIS_TRANSFORMED);

  private static class Visitor extends IRVisitorAdapter<Void, Void> {

    private boolean changed = false;
    
    @Override
    public Void visit(IRFunCall fc, Void data) {
      // Calls that were already rewritten, and the calls nested inside them, are not visited
      // again.
      if (fc.getAnnotation(DONE_ANNOTATION) != null) {
        return null;
      }
      // Arguments and nested calls are visited before this call is examined.
      super.visit(fc, data);
      final IRExpression ptr = fc.getPointer();
      if (ptr == null || !(ptr instanceof IRFieldAccess)) {
        return null;
      }
      final IRFieldAccess fa = (IRFieldAccess)ptr;
      if (!fa.getName().equals(Language.PYTHON.closureMethodFieldName())) {
        return null;
      }
      IRExpression expr = fa.getInstance();
      if (!(expr instanceof IRDereference)) {
        return null;
      }
      expr = ((IRDereference)expr).getBase();
      if (!(expr instanceof IRFieldAccess)) {
        return null;
      }
      expr = ((IRFieldAccess)expr).getInstance();
      if (!(expr instanceof IRDereference)) {
        return null;
      }
      expr = ((IRDereference)expr).getBase();
      if (Language.PYTHON.isEnvironmentType(expr.getTypeAsWritten())) {
        return null;
      }
      // Pass the receiver as an extra argument at position 1
      IRLocation loc =
          IRUtil.introduceTemp(
              fc.getEnclosingStatement(), expr.clone(), "~t~this", tmpCounter.getAndIncrement(), false);
      fc.insertArg(1, loc);
      fc.annotate(DONE_ANNOTATION, true);
      this.changed = true;
      return null;
    }
  }

  /**
   * Atomic, starting at 1, and shared by all visitors, so temp indices do not repeat across
   * functions.
   */
  private static AtomicInteger tmpCounter = new AtomicInteger(1);
}
