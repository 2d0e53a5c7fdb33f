/*
 * Reports a call whose format argument, chosen by the rule's format specifier, has no known
 * constant values. This applies only when the rule names no destination argument, and the method
 * returns true only when an issue is added.
 */
package cn.com.solbevel.scan.analyzer.semantic;

import cn.com.solbevel.java.rules.SemanticRule;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.util.ArgumentSpecifier;

import java.util.Set;

public class FormatStringAnalyzer {
  public static boolean analyzeFun(SemanticAnalyzer semantic, FunMeta function, IRFunCall funCall, FunMeta context, SemanticRule rule) {
    ArgumentSpecifier fmt = rule.getFormatArg();
    IRExpression formatArg = SemanticAnalyzer.getArgument(funCall, fmt.getInternalSingleArgNo(funCall));
    if (formatArg == null)
      return false; // fun does not have enough args

    // A null set means the argument could not be resolved to constants; rules with a destination
    // argument are never reported here.
    Set<ConstantValue> constValues = formatArg.getConstantValues();
    if (rule.getDestinationArg() == null &&
        constValues == null) {
      semantic.addIssue(function, funCall, fmt.toParameterLocation(funCall.getLanguage()), context, rule);
      return true;
    }
    return false;
  }
}
