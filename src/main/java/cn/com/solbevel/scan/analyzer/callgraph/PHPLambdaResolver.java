/*
 * Supplies extra call targets for PHP call sites of two internal built-ins: the lambda-call pseudo
 * function, and include and include_once. For each, it builds alternative calls resolved against
 * backend functions looked up by local name, and wraps them as full-confidence targets tagged
 * PHP_LAMBDA. Non-PHP call sites get nothing. A log line is written only when adding a target
 * reports that the list changed.
 */
package cn.com.solbevel.scan.analyzer.callgraph;

import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.analyzer.constants.ConstantValueResolver;
import cn.com.solbevel.scan.analyzer.constants.StringConstant;
import cn.com.solbevel.scan.analyzer.preproc.SSAUtil;
import cn.com.solbevel.scan.analyzer.preproc.SSAVar;
import cn.com.solbevel.scan.analyzer.vuln.ConfidenceFactor;
import cn.com.solbevel.scan.ir.nodes.IRAlternativeFunCall;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunIdentifier;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.NameTable;
import cn.com.solbevel.util.fset.FList;
import cn.com.solbevel.util.fset.FTreeList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Resolves PHP specific calls cases such as,
 * 1. lambda closures recognized as built-in calls
 * 2. resolves include, include_once calls
 */
public class PHPLambdaResolver implements IndirectCallGraphBuilder.Callsite {

	@Override
	public void addTargetsForCall(List<CallTarget> targets, IRFunCall callsite) {
		Language cl = callsite.getLanguage();
		if (cl.isPhp()) {
			List<IRAlternativeFunCall> ic = resolvePHPLambdaCall(callsite);
			for (IRAlternativeFunCall i : ic) {
				AlternativeCallTarget tgt = new AlternativeCallTarget(callsite,
						i, PHP_CALL_CONFIDENCE, AlternativeCallTarget.Type.PHP_LAMBDA);
				if (targets.add(tgt)) {
					MessageManager.log(new StringBuilder().append("Resolved PHP lambda procedure: ").append(i)
							.append(" for call at: ").append(callsite).toString());
				}
			}
			
			// Include resolution runs on the same call site after lambda resolution; each returns
			// an empty list when the callee is not its built-in.
			ic = resolvePHPIncludeCall(callsite);
			for (IRAlternativeFunCall i : ic) {
				AlternativeCallTarget tgt = new AlternativeCallTarget(callsite,
						i, PHP_CALL_CONFIDENCE, AlternativeCallTarget.Type.PHP_LAMBDA);
				if (targets.add(tgt)) {
					MessageManager.log(new StringBuilder().append("Resolved PHP include: ").append(i)
							.append(" for call at: ").append(callsite).toString());
				}
			}
		}
	}
	
	/**
	 * Builds one alternative call for each argument that is a lambda closure; any other callee
	 * yields an empty list.
	 */
	private List<IRAlternativeFunCall> resolvePHPLambdaCall(IRFunCall callsite) {
		List<IRAlternativeFunCall> calls = new ArrayList<IRAlternativeFunCall>();
		if ("~~PHP_ffy_lambda_call".equals(callsite.getUniqueName())) {
			// its a PHP lambda closure
			// the closure is the arg whose SSA variable has a single reaching def that is a
			// FunIdentifier named like the special internal lambda IDs; the args before it are the real params
			int realParams = 0;
			// realParams counts the non-closure arguments seen so far. With args [a, b, closure],
			// realParams is 2 when the closure is reached, so the alternative call receives clones
			// of a and b.
			for (IRLocation l : callsite.getArglist()) {
				SSAVar arg = l.getSSAVar();
				// An argument with no SSA variable counts as a plain parameter. So does one whose
				// single definition is not a function identifier whose name contains "lambda$".
				IRExpression fdef = arg != null ? SSAUtil.getDefinition(arg) : null;
				if (fdef instanceof IRFunIdentifier && ((IRFunIdentifier)fdef).getName().matches(".*lambda\\$.*")) {
					IRAlternativeFunCall fc = new IRAlternativeFunCall(callsite.getSourceInfo());
					// Every backend function sharing the closure's local name is resolved onto the
					// same alternative call.
					for(FunMeta a : NameTable.getBACKEND().getFunctionsByLocalName(((IRFunIdentifier)fdef).getName())) {
						fc.resolve(a);
					}
					calls.add(fc);
					// copy the args preceding the closure as the args of the alternative call
					FList<IRLocation> newArgs = new FTreeList<IRLocation>();
					for (int j = 0; j < realParams; j++) {
						IRLocation newArg = callsite.getArg(j).clone();
						newArgs = newArgs.withLast(newArg);
					}
					fc.setArgs(newArgs);
				} else {
					realParams++;
				}
			}
		}
		return calls;
	}
	
	/**
	 * Builds one alternative call per distinct function whose local name matches the included
	 * file's base name.
	 */
	private List<IRAlternativeFunCall> resolvePHPIncludeCall(IRFunCall callsite) {
		List<IRAlternativeFunCall> calls = new ArrayList<IRAlternativeFunCall>();
		boolean isInclude = false;
		boolean isOnce = false;
		if ("~~PHP_builtin_include".equals(callsite.getUniqueName())) {
			isInclude = true;
		} else if ("~~PHP_builtin_includeonce".equals(callsite.getUniqueName())) {
			isInclude = true;
			isOnce = true;
		}
		if (!isInclude) {
			return calls;
		}
		
		List<IRLocation> args = callsite.getArglist();
		// The file name comes from the second argument, so with fewer than two arguments nothing
		// is resolved.
		if (args.size() < 2) {
			return calls;
		}
		IRLocation fileNameArg = args.get(1);
		
		// Every constant value the argument may hold is tried, and non-string values are skipped.
		Set<ConstantValue> possibles = ConstantValueResolver.getAllValues(fileNameArg);
		if (possibles == null) {
			return calls;
		}
		
		for (ConstantValue cv : possibles) {
			if (!(cv instanceof StringConstant)) {
				continue;
			}
			String includedFileName = ((StringConstant)cv).getValue();
			// The base name is the text after the last '/', or after the last '\\' when there is
			// no '/'. For example, "lib/util.php" gives "util.php", and include_once looks up
			// "util.php(once)".
			int lastIdx = includedFileName.lastIndexOf('/');
			if (lastIdx == -1) {
				lastIdx = includedFileName.lastIndexOf('\\');
			}
			String baseName = null;
			if (lastIdx == -1) {
				baseName = includedFileName;
			} else {
				baseName = includedFileName.substring(lastIdx + 1);
			}
			if (isOnce) {
				baseName += "(once)";
			}
			// The set is rebuilt for each constant value, so duplicate functions are filtered
			// within one lookup only.
			Set<FunMeta> targetedFms = new HashSet<FunMeta>();
			Iterable<FunMeta> targets = NameTable.getBACKEND().getFunctionsByLocalName(baseName) ;
			if (targets == null) {
				continue;
			}
			for (FunMeta fm : targets) {
				if(targetedFms.contains(fm)) {
					continue;
				}
				targetedFms.add(fm);
				IRAlternativeFunCall fc = new IRAlternativeFunCall(callsite.getSourceInfo());
				fc.resolve(fm);
				calls.add(fc);
				List<IRLocation> convertedArgList = new ArrayList<IRLocation>();
				
				// Each alternative call receives a clone of the call site's first argument at
				// position 0.
				IRLocation newArg = callsite.getArg(0).clone();
				fc.insertArg(0, newArg);
			}
		}
		
		
		return calls;
	}

	private static final ConfidenceFactor PHP_CALL_CONFIDENCE = ConfidenceFactor.UNITY;
}
