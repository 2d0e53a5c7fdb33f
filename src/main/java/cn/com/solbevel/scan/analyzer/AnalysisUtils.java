package cn.com.solbevel.scan.analyzer;

import cn.com.solbevel.java.rules.NonReturningMethodRule;
import cn.com.solbevel.java.rules.RuleSet;
import cn.com.solbevel.java.rules.Rules;
import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.scan.analyzer.callgraph.CallGraphBuilder;
import cn.com.solbevel.scan.backend.BackEnd;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.metadata.FunMeta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Static analysis utility functions
 */
public class AnalysisUtils
{

  /**
   * Check to see if a function call references a non-returning function.
   * If there are no resolved references, than we return false.
   *
   * @param fc the function call to check.
   *
   * @return if the function is non-returning.
   */
  public static boolean isNonReturningFunction(IRFunCall fc)
  {
    // Get the list of resolved functions.
    final List<FunMeta> res = fc.getFunResolutionsOrEmpty();

    // An empty resolution list means the call is returning. Otherwise the call is non-returning
    // only if every resolved target is; one returning target makes it false.
    boolean nonreturning = !res.isEmpty();
    for (FunMeta f : res)
    {
      if (!isNonReturningFunction(f))
      {
        nonreturning = false;
        break;
      }
    }
    return nonreturning;
  }
  /**
   * Check to see if a function is non-returning.
   *
   * @param f the function meta to check.
   *
   * @return if the function is non-returning.
   */
  public static boolean isNonReturningFunction(FunMeta f)
  {
    // Check the program model first.
    if(BackEnd.getInstance().getProgramModel().get(CallGraphBuilder.NON_RETURNING_KEY, f) == Boolean.TRUE){return true;}

    // A TRUE entry in the program model already returned above. Otherwise the rule set decides.
    final RuleSet rs = Rules.getRuleSet();

    // Check the rule set.
    final List<SKYRule> nonreturnRules=rs.getNonreturningRulesForFunction(f, null);
    for(SKYRule r : nonreturnRules) {
      // Only NonReturningMethodRule instances count; other rule types in the list are ignored.
      if(r instanceof NonReturningMethodRule) return true;
    }
    return false;
  }

  /**
   * Gets the list of all functions that are aliases of this function, starting
   * with the function itself. Currently this is a single element list.
   *
   * @return the list of alias functions. This list always includes the
   *         initiating function itself.
   */
  public static Collection<FunMeta> getAliasList(FunMeta fm)
  {
    // Initialize a new ArrayList.
    List<FunMeta> result = new ArrayList<>();

    // Add this function to the list.
    result.add(fm);

    // Done.
    return result;
  }
}
