/*
 * Redirects a resolved call to a function named _jspService toward the matching _jspServiceImp
 * function in the JSP backend name table, and adds it as an alternative call with full confidence.
 * The replacement is added only when the implementation's body starts with a declaration of a
 * defined class type, and that class has at least one constructor whose definition is available.
 * Arguments are remapped: unnamed ones are copied first, in order. Named ones are matched
 * case-insensitively to the target's formal parameters, and any formal with no match gets the
 * compilation unit's dummy variable.
 */
package cn.com.solbevel.scan.analyzer.callgraph;

import cn.com.solbevel.scan.analyzer.vuln.ConfidenceFactor;
import cn.com.solbevel.scan.ir.nodes.IRAlternativeFunCall;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRDeclStatement;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRStatement;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.NameTable;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.util.fset.FList;
import cn.com.solbevel.util.fset.FTreeList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Call-graph builder to resolve calls such as '_jspService' => '_jspServiceImp' in generated
 * JSP handling classes.
 */
public class NewJspCustomTagCGBuilder implements IndirectCallGraphBuilder.Target {

	@Override
	public void addTargetsForCall(List<CallTarget> targets, CallTarget callTarget) {
		IRFunCall callSite = callTarget.getCallSite();
		FunMeta f = callTarget.getTarget();
		if (f.getSimpleName().equals("_jspService")) {
			// Only the first occurrence in the unique name is swapped, so the lookup key differs
			// from the original name in just that one spot.
			String longName = f
					.getUniqueName()
					.replaceFirst("_jspService",
							"_jspServiceImp");
			FList<FunMeta> newTargets = NameTable.getBACKEND()
					.getFunctions(Language.JSP, longName);
			if (newTargets == null || newTargets.isEmpty())
				return;

			// When the name table holds several matches, only the first is used.
			FunMeta newTarget = newTargets.get(0);
			IRFunDecl impDecl = newTarget.getDecl();
			if (impDecl == null)
				return;
			IRBlock impBody = impDecl.getBody();
			if (impBody == null)
				return;
			// The first statement of the implementation body must declare a variable; its written
			// type identifies the class whose constructors are checked below.
			IRStatement firstSt = impBody.getStatement(0);
			if (firstSt == null)
				return;
			if (!(firstSt instanceof IRDeclStatement))
				return;
			Type actualClassType = ((IRDeclStatement) firstSt)
					.getDecl().getTypeAsWritten();
			if ((actualClassType == null)
					|| (!(actualClassType.isDefinedType())))
				return;
			TypeMeta actualClassTM = actualClassType.getTypeMeta();
			Map<String, FList<FunMeta>> funMap = actualClassTM.getFunctions();
			FList<FunMeta> constructors = funMap.get(actualClassTM
					.getSimpleName());
			if (constructors == null || constructors.isEmpty())
				return;
			// The target is kept only if at least one constructor of that class has its definition
			// available.
			boolean haveDef = false;
			for (FunMeta fm : constructors) {
				if (fm.definitionAvailable()) {
					haveDef = true;
					break;
				}
			}
			if (!haveDef)
				return;
			IRAlternativeFunCall altCall = new IRAlternativeFunCall(
					callSite.getSourceInfo());
			altCall.resolve(newTarget);
			// Argument names must form a list parallel to the argument list. A missing list or a
			// size mismatch drops the target.
			List<String> argNames = callSite.getArgNames();
			if (argNames == null)
				return;
			List<IRLocation> argList = callSite.getArglist();
			if (argList.size() != argNames.size())
				return;

			IRFunDecl newTargetDecl = newTarget.getDecl();
			if (newTargetDecl == null)
				return;
			List<IRVarDecl> formalParams = newTargetDecl.getParamList();
			FList<IRLocation> actualArgs = new FTreeList<IRLocation>();
			Map<String, IRLocation> argMap = new HashMap<String, IRLocation>();
			int i = 0;
			// Unnamed arguments are appended as clones right away, while named ones are held under
			// their lower-cased name. For example, names [null, "Page"] append arg 0 and store arg
			// 1 under "page".
			for (String argName : argNames) {
				if (argName == null)
					actualArgs = actualArgs.withLast(argList.get(i).clone());
				else
					argMap.put(argName.toLowerCase(), argList.get(i));
				i++;
			}

			IRLocation nullExpLoc = null;
			IRVarDecl dummyVar = callSite.getCompilationUnit().getDummy();
			int copiedArgs = 0;
			int dummyArgs = 0;
			// Formals are walked in declaration order, so the arguments appended here follow any
			// unnamed ones in parameter order. A formal without a named match receives a fresh
			// access to the dummy variable.
			for (IRVarDecl fp : formalParams) {
				String formalParamName = fp.getName().toLowerCase();
				IRLocation actualArg = argMap.get(formalParamName);
				if (actualArg == null) {
					dummyArgs++;
					actualArgs = actualArgs
							.withLast(new IRVarAccess(dummyVar));
					continue;
				}
				copiedArgs++;
				actualArgs = actualArgs.withLast(actualArg.clone());
			}
			altCall.setArgs(actualArgs);
			targets.add(new AlternativeCallTarget(callSite, altCall,
					ConfidenceFactor.UNITY, AlternativeCallTarget.Type.JSP_CUSTOMTAG));
		}
	}
}
