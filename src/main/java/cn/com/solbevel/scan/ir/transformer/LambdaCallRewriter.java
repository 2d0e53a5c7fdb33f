/*
 * Makes the calling of closure arguments explicit in a function's IR, driven by lambda-call rules.
 * transformFunction gathers matches from structural rules and from a visitor that checks every
 * function call against call-based rules, then hands each match to the per-match rewriter. That
 * rewriter finds the enclosing statement, rebuilds the closure and input locations from their
 * access paths, and builds one of three calls: a call by unique name taken from a method
 * signature, a call to the type's single functional-interface method, or a function-pointer call
 * through the closure's method field. rewriteExpression then places that call beside the statement
 * or splices it into the original call's result. Each statement records the rule IDs already fired
 * there, so a rule fires at most once per statement.
 */
package cn.com.solbevel.scan.ir.transformer;

import cn.com.solbevel.java.lambda.LambdaCallStructuralMatch;
import cn.com.solbevel.java.lambda.LambdaCallsMethodStructuralMatch;
import cn.com.solbevel.java.rules.AbstractLambdaCallRule;
import cn.com.solbevel.java.rules.LambdaCallRule;
import cn.com.solbevel.java.rules.RuleSet;
import cn.com.solbevel.java.rules.Rules;
import cn.com.solbevel.java.rules.SKYRule;
import cn.com.solbevel.java.rules.structural.LambdaCallStructuralRule;
import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.parse.ir.IRModifierSet;
import cn.com.solbevel.parse.ir.IRModifiers;
import cn.com.solbevel.parse.ir.PrimitiveType;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.analyzer.constants.StringConstant;
import cn.com.solbevel.scan.backend.BackEnd;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRCallStmt;
import cn.com.solbevel.scan.ir.nodes.IRDeclStatement;
import cn.com.solbevel.scan.ir.nodes.IRDereference;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRFunctionPointerCall;
import cn.com.solbevel.scan.ir.nodes.IRGoto;
import cn.com.solbevel.scan.ir.nodes.IRIfThenElse;
import cn.com.solbevel.scan.ir.nodes.IRIndexedAccess;
import cn.com.solbevel.scan.ir.nodes.IRLiteralExp;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRMapAccess;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRNonstaticFieldAccess;
import cn.com.solbevel.scan.ir.nodes.IRReturnStmt;
import cn.com.solbevel.scan.ir.nodes.IRStatement;
import cn.com.solbevel.scan.ir.nodes.IRThrowStmt;
import cn.com.solbevel.scan.ir.nodes.IRType;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.ir.util.AnnotationKey;
import cn.com.solbevel.scan.ir.util.IRUtil;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.metadata.FieldMeta;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.metadata.UnknownFunMeta;
import cn.com.solbevel.scan.model.AccessPath;
import cn.com.solbevel.scan.util.ArgumentSpecifier;
import cn.com.solbevel.util.Util;
import cn.com.solbevel.util.fset.FList;
import cn.com.solbevel.util.fset.FTreeSet;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LambdaCallRewriter implements IRTransformer {

	/**
	 * Persistent per-statement set of rule IDs already applied, defaulting to the empty set;
	 * checked before a rewrite and copied onto every statement the rewrite inserts so the same
	 * rule does not fire on them again.
	 */
	private static final AnnotationKey.PersistentAnnotationKey<FTreeSet<String>> CALLS_PROP_RULES_FIRED =
			new AnnotationKey.PersistentAnnotationKey<FTreeSet<String>>(AnnotationKey.Identifier.CALLS_PROP_RULES_FIRED, FTreeSet.<String>emptySet());
	/**
	 * Set to TRUE on each statement this transformer generates, distinguishing inserted calls from
	 * source statements; the default is null.
	 */
	private static final AnnotationKey.PersistentAnnotationKey<Boolean> CALLS_GENERATE_RULES_FIRED =
			new AnnotationKey.PersistentAnnotationKey<Boolean>(AnnotationKey.Identifier.CALLS_GENERATE_RULES_FIRED, null);

	/**
	 * Shared by all instances, so every temporary name suffix is unique for the whole run, not
	 * just per function.
	 */
	private static AtomicInteger tmpCounter = new AtomicInteger(1);

	/**
	 * Splits a signature such as "a.C.run(int, b.D)" into class "a.C", method "run" and the raw
	 * parameter text "int, b.D"; the method name cannot contain a dot, so the class part ends at
	 * the last dot before it.
	 */
	private static final Pattern methodSpecPattern = Pattern.compile("(.*?)\\.([^.]+)\\((.*?)\\)");
	/**
	 * Splits a Swift parameter written "label:Type" into the label (group 1) and the type (group
	 * 2).
	 */
	private static final Pattern swiftParameter = Pattern.compile("(.*?):(.*)");
	/**
	 * Matches a type name followed by any number of bracket pairs; for "String[][]" group 1 is
	 * "String" and the trailing two pairs give the array depth.
	 */
	private static Pattern paramTypePattern = Pattern.compile("([^\\[\\]]*)(\\[\\s*\\]\\s*)*");
	/**
	 * Stateless apart from the map passed into each visit, so one instance is reused for every
	 * function.
	 */
	private TransformDefaultVisitor transformDefaultVisitor = new TransformDefaultVisitor();

	@Override
	public boolean willVisit(IRFunDecl function) {
		return true;
	}

	@Override
	@NotNull
	public String getName() {
		return "LambdaCall";
	}

	/**
	 * Reports whether at least one rule rewrote the function; the mutable flag is set by any
	 * successful rewrite deep in the call chain.
	 */
	@Override
	public boolean transformFunction(IRFunDecl funDecl) {
		MutableBoolean fired = new MutableBoolean(false);

		transformChildren(funDecl, fired);

		return fired.booleanValue();

	}

	/**
	 * Structural rules run first, each against the whole function; afterwards the visitor collects
	 * matches for call-based rules into a map keyed by rule, and those are applied in the map's
	 * iteration order. Rules with no structural matcher are skipped.
	 */
	public void transformChildren(IRFunDecl funDecl, MutableBoolean fired) {
		Language lang = funDecl.getLanguage();
		RuleSet ruleSet = Rules.getRuleSet();
		List<LambdaCallStructuralRule> lambdaCallStructuralRules = ruleSet.getLambdaCallStructuralRules();
		for (LambdaCallStructuralRule rule : lambdaCallStructuralRules) {
			LambdaCallStructuralMatch lambdaCallStructuralMatch = rule.getLambdaCallStructuralMatch();
			if (lambdaCallStructuralMatch == null) {
				continue;
			}
			List<List<Pair<IRNode, AccessPath>>> smatches = lambdaCallStructuralMatch.matchFunction(funDecl);
			String methodSignature = null;
			// Only the method-calling structural matcher carries a signature; for the others it
			// stays null, which the per-match step rejects if the rule needs one.
			if (lambdaCallStructuralMatch instanceof LambdaCallsMethodStructuralMatch) {
				LambdaCallsMethodStructuralMatch lambdaCallsMethodStructuralMatch = (LambdaCallsMethodStructuralMatch) lambdaCallStructuralMatch;
				methodSignature = lambdaCallsMethodStructuralMatch.getMethodSignature();
			}
			transformChildren(funDecl, lang, rule, smatches, methodSignature, fired);
		}
		Map<LambdaCallRule, List<List<Pair<IRNode, AccessPath>>>> data = new HashMap<>();
		funDecl.accept(transformDefaultVisitor, data);
		for (Map.Entry<LambdaCallRule, List<List<Pair<IRNode, AccessPath>>>> entry : data.entrySet()) {
			LambdaCallRule rule = entry.getKey();
			String methodSignature = rule.getMethodSignature();
			List<List<Pair<IRNode, AccessPath>>> smatches = entry.getValue();
			transformChildren(funDecl, lang, rule, smatches, methodSignature, fired);
		}
	}

	/**
	 * Applies one rule to each of its matches in turn. An empty match is skipped, and a true
	 * result from the per-match step, which only its error paths produce, stops processing the
	 * rule's remaining matches.
	 */
	private void transformChildren(IRFunDecl funDecl, Language lang, AbstractLambdaCallRule rule, List<List<Pair<IRNode, AccessPath>>> smatches, String methodSignature, MutableBoolean fired) {
		String ruleID = rule.getRuleID();
		for (List<Pair<IRNode, AccessPath>> args : smatches) {
			if (args.isEmpty()) {
				continue;
			}
			boolean flag = transformChildren(funDecl, lang, rule, ruleID, args, methodSignature, fired);
			if (flag) {
				return;
			}
		}
	}

	/**
	 * Handles one match. The first element is either the enclosing statement followed by the
	 * closure location, or the closure location itself, whose enclosing statement is then looked
	 * up; the remaining elements are the inputs passed to the closure. Returns false to continue
	 * with the next match and true to abandon the rule.
	 */
	private boolean transformChildren(IRFunDecl funDecl, Language lang, AbstractLambdaCallRule rule, String ruleID, List<Pair<IRNode, AccessPath>> args, String methodSignature, MutableBoolean fired) {
		// A method-calling rule without a signature cannot build its call; this reports an error
		// with the rule ID and moves on.
		if (rule.isCallsMethod() && methodSignature == null) {
			MessageManager.error("\u89c4\u5219 ${1} \u7f3a\u5c11 methodSignature\u5b57\u7b26\u4e32", new Object[]{ruleID});
			return false;
		}

		if (args.size() < 1 || args.get(0) == null) {
			return false;
		}

		Pair<IRNode, AccessPath> resStmt = args.get(0);

		IRStatement stmt = null;
		Pair<IRNode, AccessPath> resTarget = null;
		boolean hasEnclosingStatement = false;

		// A statement first means the structural match named the statement explicitly, so the
		// closure is the second element and must be a location.
		if (resStmt.getLeft() instanceof IRStatement) {
			stmt = (IRStatement) Util.cast(resStmt.getLeft());

			if (args.size() < 2 || args.get(1) == null) {
				return false;
			}

			resTarget = args.get(1);

			if (!(resTarget.getLeft() instanceof IRLocation)) {
				return false;
			}

			hasEnclosingStatement = true;
		} else {
			if (!(resStmt.getLeft() instanceof IRLocation)) {
				return false;
			}

			IRLocation nstRes = (IRLocation) Util.cast(resStmt.getLeft());
			stmt = nstRes.getEnclosingStatement();

			resTarget = resStmt;

			hasEnclosingStatement = false;
		}

		// Reading the annotation before writing it ensures a rule already applied at this
		// statement, including on statements it generated earlier, is not applied twice.
		FTreeSet<String> firedRules = stmt.getAnnotation(CALLS_PROP_RULES_FIRED);
		if (firedRules.contains(rule.getRuleID()))
			return false;
		stmt.annotate(CALLS_PROP_RULES_FIRED, firedRules.with(rule.getRuleID()));

		MessageManager.log("Calls rule " + ruleID + " fired at " + stmt.getSourceInfo());

		IRLocation target = Util.cast(resTarget.getLeft());

		// Applies the closure's access path to a clone of its location; for example a path of one
		// dereference turns location x into *(x) and yields x's pointer target type. A null result
		// means the path could not be expressed.
		Pair<IRLocation, Type> newTarget = wrapAccessPath(target, resTarget.getRight());
		if (newTarget == null) {
			return false;
		}
		target = newTarget.getLeft();

		List<IRLocation> exprArgs = Lists.newArrayList();

		int actualArgsLength = args.size();
		// Inputs start right after the closure: index 2 when the match began with a statement,
		// index 1 otherwise.
		for (int i = hasEnclosingStatement ? 2 : 1; i < actualArgsLength; i++) {
			Pair<IRExpression, AccessPath> res = (Pair<IRExpression, AccessPath>) (Pair) args.get(i);
			if (res == null) {
				return false;
			}

			if (!(res.getLeft() instanceof IRLocation)) {
				// insIdx starts at the statement's own index, so the declaration and then the
				// assignment land immediately before the statement, in that order; the expression
				// is cloned so the original stays where it was.
				IRBlock block = stmt.getEnclosingBlock();
				int insIdx = block.indexOf(stmt);

				// Create a new temporary, assign the input expression to it
				// Then, apply the access path to this temporary
				IRVarDecl tmpDecl = new IRVarDecl(stmt, "~t~loc" + tmpCounter.getAndIncrement(), new IRType(stmt, Type.ANY));
				block.insertChild(new IRDeclStatement(tmpDecl), insIdx++);
				IRAssignmentStmt assignmentStmt = new IRAssignmentStmt(stmt, new IRVarAccess(tmpDecl), res.getLeft().clone());
				block.insertChild(assignmentStmt, insIdx++);
				res = Pair.<IRExpression, AccessPath>of(new IRVarAccess(tmpDecl), res.getRight());
			}

			IRLocation arg = Util.cast(res.getLeft());
			Pair<IRLocation, Type> wrappedArg = wrapAccessPath(arg, res.getRight());
			if (wrappedArg == null) {
				return false;
			}
			exprArgs.add(wrappedArg.getLeft());
		}

		// Three strategies: an explicit method signature from the rule, a fixed
		// functional-interface method for Java, Apex, .NET and Scala, or a function-pointer call
		// for every other language.
		if (rule.isCallsMethod()) {
			/*
			 * Rewrite as a call-to-method
			 */

			IRFunCall call = new IRFunCall(stmt.getSourceInfo());
			String uniqueName;
			try {
				// Resolves the signature text to the unique name form built by getUniqueName or
				// the Swift and Xamarin variants below.
				uniqueName = getMethodUniqueName(methodSignature, lang, ruleID);
			} catch (MethodSpecError mse) {
				/*
				 * The error has already been reported.
				 */
				return true;
			}
			call.setUniqueName(uniqueName);

			// The closure becomes the receiver, so it goes in front of the inputs for this virtual
			// call.
			exprArgs.add(0, target.clone());
			call.setArgs(exprArgs.toArray(new IRLocation[exprArgs.size()]));
			call.setVirtual(true);

			rewriteExpression((IRLocation) resTarget.getLeft(), stmt, call, rule, firedRules);
		} else if (lang.isJava() || lang.isApex() || lang.isDotnet() || lang.isScala()) {
			/*
			 * We're in a language where all closures have a fixed class type and
			 * a fixed method name
			 */

			if (rule.isCallsMap()) {
				MessageManager.error("${0}\u8bed\u8a00\u4e0d\u652f\u6301Lambda Map\u89c4\u5219${1}", new Object[]{lang.toPrettyString(), ruleID});
				return true;
			}
			// A closure of primitive type has no class from which a functional method could be
			// found.
			if (newTarget.getRight().isPrimitive()) {
				MessageManager.error("Lambda\u7c7b\u578b\u4e0d\u5e94\u8be5\u662f\u7b80\u5355\u7c7b\u578b \u89c4\u5219id:${0}", new Object[]{ruleID});
				return true;
			}
			TypeMeta type;
			if (lang.isDotnet() && !lang.isXamarinAndroid()) {
				/*
				 * In .NET, the fixed class is the delegate type of the function
				 * itself
				 */
				type = newTarget.getRight().getDefinedType();
			} else {
				/*
				 * In other languages, the fixed class is one of the parameter
				 * types of the function
				 */
				type = getParamTypeForArg(resTarget.getLeft());
			}
			// For Xamarin Android the parameter type is kept only if it is a Xamarin functional
			// interface; otherwise the closure's own defined type is used, as for .NET.
			if (lang.isXamarinAndroid() && (type == null || !type.isXamarinFuncInterface())) {
				type = newTarget.getRight().getDefinedType();
			}
			if (type == null) {
				MessageManager.error("\u4e0d\u80fd\u83b7\u5f97${0}\u8868\u8fbe\u5f0f\u7684\u7c7b\u578b \u89c4\u5219id:${1} ", new Object[]{newTarget.getLeft().getSourceInfo(), ruleID});
				return true;
			}
			try {
				// Throws IllegalStateException when more than one candidate method is found; the
				// handler below reports it instead of failing the transform.
				FunMeta method = findFunctionalInterfaceMethod(type);
				if (method == null) {
					MessageManager.error("\u4e0d\u80fd\u83b7\u5f97\u7c7b\u578b${0}\u7684Lambda\u65b9\u6cd5 \u89c4\u5219id:${1} ", new Object[]{type.getCanonicalName(), ruleID});
				} else {
					IRFunCall call2 = new IRFunCall(stmt.getSourceInfo());
					call2.resolve(method);
					// Unlike the signature-based call, here the closure is appended after the
					// inputs.
					exprArgs.add(target.clone());
					call2.setArgs(exprArgs.toArray(new IRLocation[exprArgs.size()]));

					rewriteExpression((IRLocation) resTarget.getLeft(), stmt, call2, rule, firedRules);
				}
			} catch (IllegalStateException e) {
				MessageManager.error("\u4e0d\u80fd\u83b7\u5f97\u7c7b\u578b${0}\u7684Lambda\u65b9\u6cd5 \u89c4\u5219id:${1} ", new Object[]{e, new Object[]{type.getCanonicalName(), ruleID}});
			}
		} else {
			/*
			 * We're in a language where closures are run-time information that
			 * has to be extracted from the closure object.
			 */
			IRFunctionPointerCall fc = createFunctionPointerCall(newTarget.getRight().removePointers(), target, stmt, exprArgs, lang, rule);

			rewriteExpression((IRLocation) resTarget.getLeft(), stmt, fc, rule, firedRules);
		}

		// Marks that the function changed so transformFunction reports it.
		if (fired.isFalse()) {
			fired.setTrue();
		}

		// Runs after every applied rewrite, before the next match of the same rule is processed.
		funDecl.resetAfterTransforms();
		// Success also returns false so the caller keeps applying the rule to its remaining
		// matches.
		return false;
	}

	/**
	 * For Java and Scala the class itself is added as the first parameter type ahead of the
	 * declared ones, then getUniqueName encodes the list. For Xamarin Android the text is
	 * assembled directly: class U, method m and parameters "A, B" give "U.m~U^A^B^". Swift has its
	 * own format; any other language reports an error.
	 */
	private String getMethodUniqueName(String methodSpec, Language lang, String ruleID) throws MethodSpecError {
		if (lang.isJava() || lang.isApex() || lang.isScala() || lang.isXamarinAndroid()) {
			Matcher matcher = methodSpecPattern.matcher(methodSpec);
			if (matcher.matches()) {
				String className = matcher.group(1).trim();

				className = getClassUniqueName(className, lang, ruleID);

				String methodName = matcher.group(2).trim();
				// Splitting empty parameter text yields one empty string, which is why the Java
				// and Scala path checks for emptiness before parsing types.
				String[] paramTypeNames = matcher.group(3).split(",");

				if (lang.isJava() || lang.isScala()) {
					List<Type> paramTypes = new ArrayList<Type>();
					paramTypes.add(parseParamType(className, lang, ruleID));
					if (!matcher.group(3).trim().isEmpty()) {
						for (String paramTypeStr : paramTypeNames) {
							Type type = parseParamType(paramTypeStr.trim(), lang, ruleID);
							paramTypes.add(type);
						}
					}
					return getUniqueName(className, methodName, paramTypes.toArray(new Type[paramTypes.size()]), IRModifierSet.EMPTY);
				} else if (lang.isXamarinAndroid()) {
					StringBuilder sb = new StringBuilder(className);
					sb.append('.').append(methodName).append('~');
					sb.append(className).append('^');
					for (String pTypeName : paramTypeNames) {
						sb.append(pTypeName.trim()).append('^');
					}
					return sb.toString();
				}
			} else {
				MessageManager.error("\u65b9\u6cd5\u7b7e\u540d${0}\u9519\u8bef    \u89c4\u5219id:${1}", new Object[]{methodSpec, ruleID});
				throw new MethodSpecError();
			}
		} else if (lang.isSwift()) {
			return getMethodUniqueNameSwift(methodSpec, lang, ruleID);
		}
		MessageManager.error("${0}\u8bed\u8a00\u4e0d\u652f\u6301\u89c4\u5219id:${1} \u7c7b\u578b", new Object[]{lang.toPrettyString(), ruleID});
		throw new MethodSpecError();
	}

	/**
	 * Signals a signature that could not be resolved; the error message is always issued before it
	 * is thrown, so callers only need to stop.
	 */
	private static class MethodSpecError extends Exception {
	}

	/**
	 * Encodes a method identity as a string: dots in the class become '~', then "~~", the method
	 * name and '~', an "S~" marker for static methods, and one entry ending in '^' per non-null
	 * argument type. For example class "a.B", method "f", static, argument types int and boolean
	 * give "a~B~~f~S~I^Z^".
	 */
	public static String getUniqueName(String classname, String funName, Type[] args, IRModifierSet modifiers) {
		StringBuffer result = new StringBuffer();
		if (classname != null) {
			result.append(classname.replace('.', '~'));
			result.append("~~");
		}
		result.append(funName).append('~');

		if (modifiers.contains(IRModifiers.STATIC)) {
			result.append("S~");
		}
		for (int i = 0; i < args.length; i++) {
			Type arg = args[i];
			if (arg != null) {
				// Each array dimension adds a leading '?' before the element code.
				for (int j = 0; j < arg.getArrayDims(); j++)
					result.append('?');
				// Primitive types map to a single letter or a three-letter code starting with 'Q';
				// any other primitive trips the assertion and, with assertions off, adds nothing
				// but the '^'.
				PrimitiveType pt = arg.getPrimitiveType();
				if (pt != null) {
					switch (pt) {
						case INT:
							result.append('I');
							break;
						case SHORT:
							result.append('S');
							break;
						case LONG:
							result.append('J');
							break;
						case BYTE:
							result.append('B');
							break;
						case CHAR:
							result.append('C');
							break;
						case BOOLEAN:
							result.append('Z');
							break;
						case DOUBLE:
							result.append('D');
							break;
						case FLOAT:
							result.append('F');
							break;
						case VARCHAR:
							result.append("QVA");
							break;
						case VARCHAR2:
							result.append("QV2");
							break;
						case NUMBER:
							result.append("QNU");
							break;
						case NATURAL:
							result.append("QNA");
							break;
						case REAL:
							result.append("QRE");
							break;
						case DATE:
							result.append("QDA");
							break;
						case BINARY_INTEGER:
							result.append("QBI");
							break;
						case RAW:
							result.append("QRA");
							break;
						case LONG_RAW:
							result.append("QLR");
							break;
						case DECIMAL:
							result.append("QDE");
							break;
						case BLOB:
							result.append("QBL");
							break;
						case CLOB:
							result.append("QCL");
							break;
						case NCLOB:
							result.append("QNC");
							break;
						case BFILE:
							result.append("QBF");
							break;
						case LONG_CHAR:
							result.append("QLC");
							break;
						case NCHAR:
							result.append("QNH");
							break;
						case NVARCHAR2:
							result.append("QNV");
							break;
						case TIMESTAMP:
							result.append("QTS");
							break;
						case INTERVAL_YEAR:
							result.append("QIY");
							break;
						case INTERVAL_DAY:
							result.append("QID");
							break;
						case ROWID:
							result.append("QRO");
							break;
						case UROWID:
							result.append("QUR");
							break;
						case CURSOR:
							result.append("QCU");
							break;
						default:
							assert false;
					}
				} else {
					TypeMeta tm = arg.getDefinedType();
					if (tm != null) {
						// Generic instantiations are unwound to the type they come from, so every
						// instantiation of a generic type encodes the same way.
						while (tm.getGenericType() != null) {
							tm = tm.getGenericType();
						}
						result.append('L').append(tm.getUniqueName().replace('.', '~'));
					}
				}
				result.append('^');
			}

		}
		return result.toString();
	}

	/**
	 * Produces class, '~' and method name, then "^Type" for each parameter, then ":label" for each
	 * labelled one. For example class U, method m and parameters "with: Int, String" give
	 * "U~m^Int^String:with"; unlabelled parameters contribute a type but no label.
	 */
	private String getMethodUniqueNameSwift(String methodSpec, Language lang, String ruleID) throws MethodSpecError {
		Matcher matcher = methodSpecPattern.matcher(methodSpec);
		if (matcher.matches()) {
			String className = matcher.group(1).trim();

			className = getClassUniqueName(className, lang, ruleID);

			String methodName = matcher.group(2).trim();
			// Starts empty so a signature with no parameters adds no '^' entries.
			String[] paramTypeNames = new String[0];
			if (!matcher.group(3).trim().isEmpty()) {
				paramTypeNames = matcher.group(3).split(",");
			}

			StringBuilder builder = new StringBuilder();
			builder.append(className);
			builder.append("~");
			builder.append(methodName);

			// Parameter types follow the method name; argument labels are appended at the end

			List<String> parameterNames = new ArrayList<>();

			for (String parameter : paramTypeNames) {
				builder.append("^");
				String name = parameter.trim();
				Matcher swiftMatch = swiftParameter.matcher(name);
				if (swiftMatch.matches()) {
					String useName = swiftMatch.group(1).trim();
					String paramName = swiftMatch.group(2).trim();
					builder.append(paramName);
					parameterNames.add(useName);
				} else {
					builder.append(name);
				}
			}
			for (String parameterName : parameterNames) {
				builder.append(":").append(parameterName);
			}
			return builder.toString();

		} else {
			MessageManager.error("\u65b9\u6cd5\u7b7e\u540d${0}\u9519\u8bef    \u89c4\u5219id:${1}", new Object[]{methodSpec, ruleID});
			throw new MethodSpecError();
		}
	}

	private String getClassUniqueName(String extractedName, Language lang, String ruleID) throws MethodSpecError {
		TypeMeta tm = getTypeMeta(extractedName, lang, ruleID);
		return tm.getUniqueName();
	}

	/**
	 * Looks the name up by canonical name for the given language; no match reports an error and
	 * throws, while several matches only warn and the first is used.
	 */
	private TypeMeta getTypeMeta(String extractedName, Language lang, String ruleID) throws MethodSpecError {
		FList<TypeMeta> typeMetas = BackEnd.getInstance().getNameTable().getTypesByCanonicalName(extractedName, lang);

		if (typeMetas.isEmpty()) {
			MessageManager.error("\u7c7b\u578b${0}\u9519\u8bef    \u89c4\u5219id:${1}", new Object[]{extractedName, ruleID});
			throw new MethodSpecError();
		}

		if (typeMetas.size() > 1) {
			MessageManager.warning("\u67e5\u627e\u5230\u591a\u4e2a\u7c7b\u578b${0}   \u89c4\u5219id:${1}", new Object[]{extractedName, ruleID});
		}
		return typeMetas.get(0);
	}

	/**
	 * Resolves the base type name and wraps it once per '[' found after it; "int[][]" with base
	 * type int becomes a two-dimensional array type. The brackets are counted from the raw string
	 * because group 2 only keeps its last repetition.
	 */
	private Type parseParamType(String paramTypeStr, Language lang, String ruleID) throws MethodSpecError {
		Matcher matcher = paramTypePattern.matcher(paramTypeStr);
		if (matcher.matches()) {
			String typeName = matcher.group(1).trim();
			int brackets = 0;
			for (int i = matcher.group(1).length(); i < paramTypeStr.length(); i++) {
				if (paramTypeStr.charAt(i) == '[') {
					brackets++;
				}
			}
			TypeMeta tm = getTypeMeta(typeName, lang, ruleID);
			Type type = Type.get(tm);
			for (int i = 0; i < brackets; i++) {
				type = type.getArray();
			}
			return type;
		} else {
			MessageManager.error("\u53c2\u6570\u7c7b\u578b${0}\u9519\u8bef    \u89c4\u5219id:${1}", new Object[]{paramTypeStr, ruleID});
			throw new MethodSpecError();
		}
	}

	/**
	 * Builds a call through a function pointer stored in the closure object: the pointer is the
	 * language's method field on the dereferenced closure. For map-style rules the closure is
	 * first indexed by a temporary holding an unresolved call, and the method field is read from
	 * that entry. Arguments are adjusted according to how the language passes the closure, a
	 * receiver and the global environment.
	 */
	private IRFunctionPointerCall createFunctionPointerCall(Type closureType, IRLocation target, IRStatement stmt, List<IRLocation> exprArgs, Language lang, AbstractLambdaCallRule rule) {
		IRFieldAccess fa = null;

		IRDereference deref = new IRDereference(stmt, target.clone());
		IRDereference derefObj = null;

		IRLocation instance;

		String methodFieldName = lang.closureMethodFieldName();
		if (methodFieldName == null)
			throw new IllegalStateException("Calls property transformer invoked on a non-dynamic language.");
		boolean objType = rule.isCallsMap();
		if (objType) {
			// The key call is resolved to an unknown function under a fixed name, so the map entry
			// it selects is not tied to any particular key.
			IRFunCall kfc = new IRFunCall(stmt);
			kfc.setVirtual(false);
			kfc.setUniqueName("~~~wildcard~map~key~~~");
			kfc.resolve(new UnknownFunMeta(kfc.getUniqueName(), stmt.getLanguage()));

			// The key is stored in a temporary before the statement so the map access indexes a
			// plain location.
			IRLocation loc = IRUtil.introduceTemp(stmt, kfc, "~t~eventType", tmpCounter.getAndIncrement(), false);

			IRMapAccess objMapAccess = new IRMapAccess(deref, deref, loc);
			derefObj = new IRDereference(stmt, objMapAccess.clone());
			instance = derefObj;
		} else {
			instance = deref;
		}
		FieldMeta field = IRFieldAccess.resolveFieldAccess(closureType.getTypeMeta(), methodFieldName);
		fa = new IRNonstaticFieldAccess(stmt, instance.clone(), field);

		IRFunctionPointerCall fc = new IRFunctionPointerCall(stmt);
		fc.setPointer(fa);
		// Languages that pass the closure as this or pass globals on pointer calls receive the
		// closure itself as the first argument.
		if (lang.passClosureAsThis() || lang.functionPointerCallPassesGlobals()) {
			exprArgs.add(0, target.clone());
		}

		// When every call passes a receiver but there are no arguments yet, a temporary holding a
		// fresh literal takes that first slot.
		if (lang.allCallsPassThis() && exprArgs.isEmpty()) {
			IRLiteralExp nl = IRLiteralExp.create(stmt);
			IRLocation loc2 = IRUtil.introduceTemp(stmt, nl, "~t~calls", tmpCounter.getAndIncrement(), false);
			exprArgs.add(0, loc2);
		}

		if (lang.allCallsPassGlobals()) {
			/*
			 * Insert the environment field as an argument
			 */
			String envFieldName = lang.closureEnvironmentFieldName();
			if (envFieldName == null) {
				throw new IllegalStateException("Calls property transformer invoked on a non-dynamic language.");
			}
			IRFieldAccess envFa;
			if (!objType) {
				FieldMeta fm = IRFieldAccess.resolveFieldAccess(closureType.getTypeMeta(), envFieldName);
				envFa = new IRNonstaticFieldAccess(stmt, deref, fm);
			} else {
				FieldMeta fm = IRFieldAccess.resolveFieldAccess("~JS_Global", lang, envFieldName);
				envFa = new IRNonstaticFieldAccess(stmt, derefObj, fm);
			}

			// The environment goes first when the language has an explicit this parameter,
			// otherwise second, just after the receiver.
			exprArgs.add(lang.hasExplicitThisParam() ? 0 : 1, envFa);
		}
		fc.setArgs(exprArgs.toArray(new IRLocation[exprArgs.size()]));
		return fc;
	}

	/**
	 * Statements after which the next statement in the block is not reached.
	 */
	private boolean nonSequentialControlFlow(IRNode node) {
		return node instanceof IRReturnStmt ||
				node instanceof IRThrowStmt ||
				node instanceof IRGoto;
	}

	/**
	 * Places the built call. For rules that model the closure's result, the original call's result
	 * is split between the original call and the closure call. For plain call, map and method
	 * rules the closure call is added as a separate statement. Every inserted statement carries
	 * the fired-rule set plus this rule so it is not rewritten again.
	 */
	private void rewriteExpression(IRLocation location, IRStatement stmt, IRFunCall call, AbstractLambdaCallRule rule, FTreeSet<String> firedRules) {
		if (rule.isCallsReturns()) {
			IRNode parent = location.getParent();
			if (parent == null)
				return;
			// Only a closure passed directly as a function-call argument can be handled here; any
			// other parent only produces an internal warning.
			if (parent instanceof IRFunCall) {
				IRFunCall origCall = Util.cast(parent);
				IRNode parent2 = origCall.getParent();
				IRBlock block = stmt.getEnclosingBlock();
				if (parent2 instanceof IRAssignmentStmt) {
					IRAssignmentStmt asgn = Util.cast(parent2);

					/*
					 * Create the temporary
					 */
					IRVarDecl tmpDecl = new IRVarDecl(stmt, "~t~calls" + tmpCounter.getAndIncrement(), new IRType(stmt, Type.ANY));

					int insIdx = block.indexOf(stmt);
					block.insertChild(new IRDeclStatement(tmpDecl), insIdx++);

					/*
					 * Create the if statement
					 */
					IRIfThenElse ifStmt = new IRIfThenElse(stmt);
					// Branching on the temporary itself keeps both alternatives as separate paths.
					ifStmt.setPredicate(new IRVarAccess(tmpDecl));

					IRBlock thenBlock = new IRBlock(stmt);
					IRAssignmentStmt thenAsgn = new IRAssignmentStmt(stmt, new IRVarAccess(tmpDecl), origCall);
					thenAsgn.annotate(CALLS_PROP_RULES_FIRED, firedRules.with(rule.getRuleID()));
					thenAsgn.annotate(CALLS_GENERATE_RULES_FIRED, Boolean.TRUE);
					thenBlock.addChild(thenAsgn);
					ifStmt.setIfBody(thenBlock);

					IRBlock elseBlock = new IRBlock(stmt);
					IRAssignmentStmt elseAsgn = new IRAssignmentStmt(stmt, new IRVarAccess(tmpDecl), call);
					elseBlock.addChild(elseAsgn);
					ifStmt.setElseBody(elseBlock);

					block.insertChild(ifStmt, insIdx++);

					/*
					 * Rewrite the original assignment to use tmp
					 */
					block.replaceChild(asgn, new IRAssignmentStmt(asgn, asgn.getLhs(), new IRVarAccess(tmpDecl)));
				} else {
					// Only an assignment or a call statement is expected as the original call's
					// parent; the assertion holds the second case.
					assert parent2 instanceof IRCallStmt;

					// The closure call takes the original call's place in the statement, and the
					// original call is re-added as its own statement right after it.
					parent2.replaceChild(parent, call);
					IRCallStmt callStmt = new IRCallStmt(stmt, origCall);
					callStmt.annotate(CALLS_PROP_RULES_FIRED, firedRules.with(rule.getRuleID()));
					callStmt.annotate(CALLS_GENERATE_RULES_FIRED, Boolean.TRUE);
					block.insertChild(callStmt, block.indexOf(stmt) + 1);
				}
			} else {
				MessageManager.warnInternal("Lambda\u8868\u8fbe\u5f0f\u7684\u7236\u8282\u70b9\u662f${0} \u65e0\u6cd5\u5904\u7406", new Object[]{parent});
			}
		} else if (rule.isCalls() || rule.isCallsMap() || rule.isCallsMethod()) {
			IRCallStmt cs = new IRCallStmt(stmt, call);
			IRBlock block = stmt.getEnclosingBlock();
			int index = block.indexOf(stmt) + 1;
			// A call placed after a return, throw or goto would never run, so in that case it goes
			// before the statement.
			if (nonSequentialControlFlow(stmt))
				index = block.indexOf(stmt);
			cs.annotate(CALLS_PROP_RULES_FIRED, firedRules.with(rule.getRuleID()));
			cs.annotate(CALLS_GENERATE_RULES_FIRED, Boolean.TRUE);
			block.insertChild(cs, index);
		}
	}

	/**
	 * Climbs from the node until its parent is a function call, so arg ends as that call's direct
	 * argument, then returns the parameter type at that position. Every resolution of the call
	 * must declare there a pointer to one and the same defined type; a missing position, any other
	 * shape or a disagreement gives null, as does a call with no resolutions.
	 */
	@Nullable
	private TypeMeta getParamTypeForArg(IRNode arg) {
		IRFunCall call = null;

		while (call == null && arg != null) {
			IRNode par = arg.getParent();

			if (par instanceof IRFunCall)
				call = Util.cast(par);
			else arg = par;
		}

		if (call == null || !(arg instanceof IRLocation))
			return null;

		int paramIdx = call.getArgIndex((IRLocation) arg);

		if (paramIdx < 0)
			return null;

		TypeMeta paramTy = null;

		List<FunMeta> directResolutions = call.getFunResolutions();
		for (FunMeta tgt : directResolutions) {
			Type[] paramTypes = tgt.getParameterTypes();

			if (paramTypes.length <= paramIdx)
				return null;

			Type ty = paramTypes[paramIdx];
			if (!(ty instanceof Type.Pointer))
				return null;

			ty = ty.removePointers();
			if (!(ty instanceof Type.Defined))
				return null;

			TypeMeta candidate = ((Type.Defined) ty).getDef();

			if (paramTy == null)
				paramTy = candidate;
			else if (!paramTy.equals(candidate)) {
				return null;
			}
		}

		return paramTy;
	}

	@Nullable
	private FunMeta findFunctionalInterfaceMethod(@NotNull TypeMeta meta) {
		Language lang = meta.getSourceLanguage();
		FunMeta result = null;
		// For .NET types that are not delegates, lambda types or Xamarin functional interfaces the
		// type's own methods are skipped, though its supertypes are still searched.
		if (!lang.isDotnet() || meta.isDelegate() || meta.isLambdaType() || meta.isXamarinFuncInterface())
			for (FunMeta function : meta.getLocalFunctions()) {
				if (!function.isConstructor() && !function.isStatic() &&
						(lang.isApex() ||
								(lang.isJava() && function.isAbstract()) ||
								(lang.isScala() && function.isAbstract()) ||
								(lang.isDotnet() && function.getSimpleName().equals("Invoke")) ||
								(meta.isXamarinFuncInterface() && function.isAbstract()))) {
					if (result != null) {
						if (result != function)
							throw new IllegalStateException("Multiple candidate functional interface methods.");
					} else {
						result = function;
					}
				}
			}
		for (TypeMeta superType : meta.getSupers()) {
			if (!Util.eq(lang.getRootClass(), superType)) {
				FunMeta out = findFunctionalInterfaceMethod(superType);

				if (out == null) {
					continue;
				}

				if (result != null) {
					if (result != out)
						throw new IllegalStateException("Multiple candidate functional interface methods.");
				} else
					result = out;
			}
		}
		return result;
	}

	/**
	 * Rebuilds an access path on top of a location by recursing on the path without its last
	 * selector, then applying that selector: a dereference, a field by name, a map entry with a
	 * constant string key, or an array element with a constant index. Results are fresh nodes
	 * built on a clone, so the original tree is untouched. Null propagates if any step fails.
	 */
	private static Pair<IRLocation, Type> wrapAccessPath(IRLocation loc, AccessPath ap) {
		if (ap == AccessPath.IDENTITY)
			return Pair.of(loc.clone(), loc.getTypeAsWritten());

		// Captured before loc is reassigned, so field, map and index results are typed in the
		// original location's context.
		IRNode parent = loc.getParent();
		Pair<IRLocation, Type> pr = wrapAccessPath(loc, ap.chopTail());
		if (pr == null)
			return null;
		loc = pr.getLeft();
		Type locType = pr.getRight();
		AccessPath.Selector sel = ap.getTail();
		IRLocation deref;
		if (sel == AccessPath.DEREFERENCE) {
			deref = new IRDereference(loc, loc.clone());
			// Dereferencing a pointer type yields its target type; any other type is kept as it
			// is.
			return Pair.<IRLocation, Type>of(deref,
					locType instanceof Type.Pointer ? ((Type.Pointer) locType).getTarget() : locType);
		}
		if (sel instanceof AccessPath.FieldAccess) {
			String nm = ((AccessPath.FieldAccess) sel).getFieldName();

			FieldMeta field = IRFieldAccess.resolveFieldAccess(locType.getTypeMeta(), nm);

			IRLocation fa = new IRNonstaticFieldAccess(loc, loc.clone(), field);
			return wrapAccessPathResult(fa, parent);
		}
		if (sel instanceof AccessPath.MapKey) {
			ConstantValue keycv = ((AccessPath.MapKey) sel).getKey();
			if (keycv instanceof StringConstant) {
				String key = ((StringConstant) keycv).getValue();
				IRLocation aa = new IRMapAccess(loc, loc.clone(), IRLiteralExp.create(loc, key));
				return wrapAccessPathResult(aa, parent);
			} else {
				// Only string map keys can be written as a literal; other keys make the whole path
				// unusable.
				MessageManager.warnInternal("map key\u4e0d\u662f\u5e38\u91cf\\: ${0}", new Object[]{keycv});
				return null;
			}
		}
		if (sel instanceof AccessPath.ArrayIndex) {
			int idx = ((AccessPath.ArrayIndex) sel).getIndex().intValue();
			IRLocation aa = new IRIndexedAccess(loc, loc.clone(), IRLiteralExp.create(loc, idx));
			return wrapAccessPathResult(aa, parent);
		}

		assert false : "Unhandled case in 'wrapAccessPath'";
		return null;

	}

	/**
	 * A node's written type is computed relative to its parent, so the new node is attached to the
	 * original location's parent only for that computation and detached again before being
	 * returned.
	 */
	private static Pair<IRLocation, Type> wrapAccessPathResult(IRLocation loc, IRNode parent) {
		loc.setParent(parent);
		Type type = loc.getTypeAsWritten(true);
		loc.setParent(null);
		return Pair.of(loc, type);
	}


	/**
	 * Collects matches for call-based lambda rules. For each function call and each applicable
	 * rule it records the closure argument first, followed by the rule's input arguments, all with
	 * identity access paths, grouped in the map by rule.
	 */
	private static class TransformDefaultVisitor extends IRVisitorAdapter<Map<LambdaCallRule, List<List<Pair<IRNode, AccessPath>>>>, Void> {

		@Override
		public Void visit(IRFunCall node, Map<LambdaCallRule, List<List<Pair<IRNode, AccessPath>>>> data) {
			rewriteCall(node, data);
			// Matching happens before the default handling, which continues the traversal.
			return super.visit(node, data);
		}

		private void rewriteCall(IRFunCall call, Map<LambdaCallRule, List<List<Pair<IRNode, AccessPath>>>> data) {
			FunMeta res = call.getPrimaryFunResolution();
			RuleSet ruleSet = Rules.getRuleSet();
			List<SKYRule> rules = ruleSet.getRulesForFunCall(call, LambdaCallRule.class);
			for (SKYRule rule : rules) {
				if (!(rule instanceof LambdaCallRule)) {
					continue;
				}
				LambdaCallRule lambdaCallRule = (LambdaCallRule) rule;

				List<IRLocation> arguments = call.getArglist();
				Type[] parameterTypes = res.getParameterTypes();
				call.getPrimaryFunResolution();
				ArgumentSpecifier sinkArg = lambdaCallRule.getSinkArg();
				LambdaCallRule.ParamType paramType = lambdaCallRule.getParamType();

				// Only the first argument position that the sink specifier accepts, and whose
				// parameter type passes the rule's type filter if it has one, produces a match for
				// each rule at each call.
				for (int i = 0; i < arguments.size(); i++) {
					if (sinkArg.checkInternalArgNo(res, i)) {
						if (paramType != null) {
							Type type = parameterTypes[i];
							boolean paramMatch = paramType.paramMatch(type);
							if (!paramMatch) {
								continue;
							}
						}

						List<Pair<IRNode, AccessPath>> args = new ArrayList<>();
						ArgumentSpecifier inArg = lambdaCallRule.getInArg();
						// The closure argument is a location, so the per-match step finds its
						// enclosing statement itself.
						args.add(Pair.of((IRNode) arguments.get(i), AccessPath.IDENTITY));
						if (inArg != null) {
							for (int j = 0; j < arguments.size(); j++) {
								if (inArg.checkInternalArgNo(res, j)) {
									args.add(Pair.of((IRNode) arguments.get(j), AccessPath.IDENTITY));
								}
							}
						}

						List<List<Pair<IRNode, AccessPath>>> smatches = data.get(lambdaCallRule);
						if (smatches == null) {
							smatches = new ArrayList<>();
							data.put(lambdaCallRule, smatches);
						}
						smatches.add(args);

						break;
					}
				}
			}
		}
	}
}
