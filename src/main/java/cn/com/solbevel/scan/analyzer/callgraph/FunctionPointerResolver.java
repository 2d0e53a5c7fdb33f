/*
 * Works out which functions an expression in one function declaration can point to, by walking
 * definition chains over the declaration's generic SSI with DefinitionResolver. A chain ends at a
 * function pointer constant, at a field whose pointer targets were supplied at construction, or at
 * a parameter. For a parameter, the sets stored under KEY for the enclosing function are used.
 * Operator expressions and calls stop a chain at the default definition. If a filtering step
 * yields more than 1000 identities, the search is abandoned, and every later resolvePointers call
 * on this instance returns an empty set.
 */
package cn.com.solbevel.scan.analyzer.callgraph;

import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.analyzer.constants.FunctionPointerConstant;
import cn.com.solbevel.scan.analyzer.dataflow.DefinitionResolver;
import cn.com.solbevel.scan.backend.BackEnd;
import cn.com.solbevel.scan.backend.data.Lifetime;
import cn.com.solbevel.scan.backend.data.ModelKey;
import cn.com.solbevel.scan.backend.data.ProgramModel;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IROpExp;
import cn.com.solbevel.scan.metadata.FieldMeta;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.util.Util;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

public class FunctionPointerResolver extends DefinitionResolver {

  public FunctionPointerResolver(IRFunDecl func, Map<FieldMeta, Set<FunMeta>> functionPointersByField) {
    super(func.getGenericSsi(), func);
    this.functionPointersByField = functionPointersByField;
    this.context = func.findFunMeta();
  }

  @Override
  protected boolean useFixedPointResolution() { return false; }

  public Set<FunMeta> resolvePointers(IRExpression e) {
    Set<FunMeta> result = Sets.newLinkedHashSet();
    // Abandonment is permanent for this instance, so a search that grew too large once is not
    // repeated.
    if(abandoned) {
      return result;
    }
    List<DefChainNode> list;
    try {
      list = resolve(e);
    } catch (AbandonSearchException ase) {
      abandoned = true;
      return result;
    }
    if (list.isEmpty()) { return result; }
    for (DefChainNode r : list) {
      if (r.getBase() instanceof ResolutionTerminal) {
        result.add(((ResolutionTerminal) r.getBase()).resolution);
      } else if (r.getBase() instanceof InputPoint) {
        InputPoint ip = Util.cast(r.getBase());
        // The parameter's position in its declaring function is found, then that position is
        // looked up in the per-parameter sets recorded for this function. A missing model entry,
        // or a missing position, adds nothing.
        int paramNo = ((IRFunDecl)ip.inputVar.getParent()).getArgNum(ip.inputVar);
        ConcurrentMap<Integer, Set<FunMeta>> paa = BackEnd.getInstance().getProgramModel().get(KEY, context);
        if(paa == null) { continue; }
        Set<FunMeta> asArgs = paa.get(paramNo);
        if (asArgs == null) { continue; }
        result.addAll(asArgs);
      } else if (r.getBase() instanceof Declaration) {
        // ignore
      } else {
        Util.assertBadType(r.getBase());
      }
    }
    return result;
  }

  private final static int RESOLUTION_THRESHOLD = 1000;

  @Override
  protected Collection<Identity> filter(List<DefChainNode> in) {
    Collection<Identity> result = super.filter(in);
    if(result.size() > RESOLUTION_THRESHOLD) {
      throw new AbandonSearchException();
    } else {
      return result;
    }
  }

  @Override
  protected List<DefChainNode> resolve(IRExpression e) {
    List<DefChainNode> result = new ArrayList<DefChainNode>();
    Set<ConstantValue> cvs = e.getConstantValues(false);
    for (ConstantValue cv : cvs) {
      if (cv instanceof FunctionPointerConstant) {
        // there is a definition here after all...
        result.add(new ResolutionTerminal(((FunctionPointerConstant)cv).getTarget()));
      }
    }
    if(result.isEmpty()) {
      return super.resolve(e);
    } else {
      result.addAll(super.resolve(e));
      return result;
    }
  }

  @Override
  protected List<DefChainNode> resolve(IRLocation l) {
    List<DefChainNode> result = super.resolve(l);
    // Adds every pointer target recorded for the accessed field. The base list is copied first, so
    // the list returned by the base class is not modified.
    if (l instanceof IRFieldAccess && functionPointersByField != null) {
      FieldMeta fm = ((IRFieldAccess)l).getFieldResolution();
      Set<FunMeta> resolutionsForField = functionPointersByField.get(fm);
      if(resolutionsForField != null) {
        result = new ArrayList<DefChainNode>(result);
        for (FunMeta r : resolutionsForField) {
          result.add(new ResolutionTerminal(r));
        }
        return result;
      }
    }
    return result;
  }

  @Override
  protected List<DefChainNode> resolve(IROpExp e) {
    return defaultDef;
  }

  @Override
  protected List<DefChainNode> resolve(IRFunCall c) {
    return defaultDef;
  }

  /**
   * Ends a chain at a known function. Two terminals are equal when they name the same function, so
   * equality-based collections hold one per function.
   */
  private final class ResolutionTerminal extends DefChainTerminalNode {
    public final FunMeta resolution;

    public ResolutionTerminal(FunMeta resolution) {
      this.resolution = resolution;
    }

    @Override
    public String toString() {
      return "Resolution(" + resolution.getCanonicalName() + ")";
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      ResolutionTerminal that = (ResolutionTerminal) o;

      return resolution.equals(that.resolution);

    }

    @Override
    public int hashCode() {
      return resolution.hashCode();
    }
  }

  /**
   * Unchecked, so it can unwind from filter through the base class's recursion to resolvePointers
   * without declarations.
   */
  private static class AbandonSearchException extends RuntimeException { }

  private final Map<FieldMeta, Set<FunMeta>> functionPointersByField;

  private final FunMeta context;

  private boolean abandoned = false;

  /**
   * A program model entry for phase one that maps a function to parameter index and then to the
   * functions passed as that argument.
   */
  public static final ModelKey<FunMeta, ConcurrentMap<Integer, Set<FunMeta>>> KEY =
    ProgramModel.mkKey("PointerArguments", Lifetime.PHASE_ONE);

}
