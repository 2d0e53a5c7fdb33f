/*
 * Checks each argument index that the rule's execution-path specifier accepts for the resolved
 * function. It reports the first such argument whose constant value is not a string constant and
 * returns true. It returns false when every matching argument is a constant string or when no
 * index matches.
 */
package cn.com.solbevel.scan.analyzer.semantic;

import cn.com.solbevel.java.rules.SemanticRule;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.analyzer.constants.StringConstant;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.model.AccessPath;
import cn.com.solbevel.scan.model.Parameter;
import cn.com.solbevel.scan.model.ParameterLocation;
import cn.com.solbevel.scan.util.ArgumentSpecifier;

/**
 * Analyzer for process control calls.
 *
 * Reports a call whose execution path argument is not a constant string.
 */
public class ProcessControlAnalyzer {
  public static boolean analyzeFun(SemanticAnalyzer semantic, FunMeta function,
                                   IRFunCall funCall, FunMeta context,
                                   SemanticRule rule) {
    ArgumentSpecifier execArgSpec = rule.getExecutionPathArg();
    IRLocation execArg;
    ParameterLocation pl;
    for (int argIndex = 0; argIndex < funCall.getArgCount(); argIndex++) {
      if (!execArgSpec.checkInternalArgNo(funCall.getPrimaryFunResolution(), argIndex))
        continue;
      execArg = SemanticAnalyzer.getArgument(funCall, argIndex);
      // The location is built before the check so that the issue points at this argument with the
      // identity access path.
      pl = new ParameterLocation(Parameter.forArgument(execArg), AccessPath.IDENTITY);

      ConstantValue constVal = execArg.getConstantValue();
      // A null constant value also fails the instanceof test, so an unresolved argument is
      // reported.
      if (!(constVal instanceof StringConstant)) {
        semantic.addIssue(function, funCall, pl, context, rule);
        return true;
      }
    }
    return false;
  }
}
