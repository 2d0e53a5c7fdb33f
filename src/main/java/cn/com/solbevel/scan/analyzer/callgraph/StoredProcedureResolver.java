/*
 * Finds the stored procedure behind a JDBC execute call and models it as an alternative call
 * target. It follows the statement's single reaching SSA definition back to Connection.prepareCall
 * and parses that call's SQL string for a procedure name. It then looks the name up among PL/SQL
 * functions. Setter calls on the same statement with a constant index supply the new call's
 * arguments. The two JDBC types are looked up lazily and cached in static fields that all
 * instances share.
 */
package cn.com.solbevel.scan.analyzer.callgraph;

import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.analyzer.constants.IntegerConstant;
import cn.com.solbevel.scan.analyzer.constants.StringConstant;
import cn.com.solbevel.scan.analyzer.preproc.SSAUse;
import cn.com.solbevel.scan.analyzer.preproc.SSAUtil;
import cn.com.solbevel.scan.analyzer.preproc.SSAVar;
import cn.com.solbevel.scan.analyzer.vuln.ConfidenceFactor;
import cn.com.solbevel.scan.ir.nodes.IRAlternativeFunCall;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.NameTable;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.util.fset.FSet;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StoredProcedureResolver implements IndirectCallGraphBuilder.Callsite {

	/**
	 * Every stored-procedure target is added with full confidence rather than a reduced factor.
	 */
	private static final ConfidenceFactor SP_CALL_CONFIDENCE = ConfidenceFactor.UNITY;

	/**
	 * Both type caches are filled on first use in resolveFunction; null means not yet looked up.
	 */
	private static TypeMeta preparedStatement = null;

	private static TypeMeta connection = null;

	/**
	 *
	 *  pattern to recognize stored procedure calls represented
	 *  as prepareCall(String)
	 *
	 *  groups:
	 *  1: optional output parameter, ignore
	 *  2: stored procedure name
	 *
	 */
	private final Pattern spCallPattern = Pattern.compile("[^\\?]*?(\\?\\s*=\\s*)?call\\s*([^(]*)\\(.*", Pattern.CASE_INSENSITIVE);


	@Override
	public void addTargetsForCall(List<CallTarget> targets, IRFunCall callSite)
	{
		IRAlternativeFunCall storedProc = resolveFunction(callSite);
		if (storedProc != null) {
			// At most one target is added per call site, and none when resolution yields null.
			targets.add(new AlternativeCallTarget(callSite, storedProc, SP_CALL_CONFIDENCE, AlternativeCallTarget.Type.STORED_PROCEDURE));
		}
	}


	private IRAlternativeFunCall resolveFunction(IRFunCall callSite)
	{
		try {
			if ((callSite != null) && (callSite.getName() != null)) {
				if (preparedStatement == null) {
					preparedStatement = NameTable.getBACKEND().getType("java.sql.PreparedStatement", Language.JAVA);
				}
				if (connection == null) {
					connection = NameTable.getBACKEND().getType("java.sql.Connection", Language.JAVA);
				}

				FunMeta callMeta = callSite.getPrimaryFunResolution();
				// Only calls declared on PreparedStatement or a subtype whose name begins with
				// execute, such as executeQuery, go further.
				if ((callMeta == null) ||
						(callMeta.getEnclosingType() == null) ||
						!callMeta.getEnclosingType().isA(preparedStatement) ||
						!callMeta.getSimpleName().startsWith("execute"))
				{
					return null;
				}

				IRLocation stmtArg = callSite.getArg(0);
				if (stmtArg == null) {
					return null;
				}

				SSAVar ssa = SSAUtil.getSSAVar(stmtArg);
				List<IRExpression> defs = ssa == null ? null : SSAUtil.getReachingDefinitions(ssa);

				if (defs == null || defs.size() != 1) {
					// only resolve if it comes from exactly one definition
					return null;
				}

				IRExpression exp = defs.get(0);

				if (exp instanceof IRFunCall) {
					FunMeta pc = ((IRFunCall) exp).getPrimaryFunResolution();
					FunMeta storedProc = null;
					int spArgStart = 1;

					if ((pc != null) &&
							(pc.getEnclosingType() != null) &&
							pc.getEnclosingType().isA(connection) &&
							"prepareCall".equals(pc.getSimpleName()))
					{
						// Argument 1 of prepareCall holds the SQL text; only a value resolved to a
						// string constant is parsed.
						ConstantValue arg1 = ((IRFunCall) exp).getArg(1).getConstantValue();
						if (arg1 instanceof StringConstant) {
							String storedProcCall = ((StringConstant) arg1).getValue();
							Matcher match = spCallPattern.matcher(storedProcCall);
							// For example, {? = call pkg.proc(?, ?)} gives group 1 "? = " and
							// group 2 "pkg.proc", while {call proc(?)} gives a null group 1 and
							// "proc".
							if (match.matches()) {
								String storedProcName = match.group(2);
								int dot = storedProcName.lastIndexOf('.');
								FunMeta fun = null;
								// A bare name is matched in lower case against PL/SQL functions
								// that have no enclosing type, and the first match wins.
								if (dot == -1) {
									// no class name
									Iterable<FunMeta> funs = NameTable.getBACKEND().getFunctionsByLocalName(storedProcName.toLowerCase());

									for (FunMeta fm : funs) {
										if ((fm.getSourceLanguage() == Language.PLSQL) && (fm.getEnclosingType() == null)) {
											fun = fm;
											MessageManager.log("Resolved stored proc: " + fun + " for call: " + callSite);
											break;
										}
									}
								} else {
									String className = storedProcName.substring(0, dot).toLowerCase();
									String funName = storedProcName.substring(dot + 1).toLowerCase();
									// For schema.pkg.proc, the type is looked up as schema~pkg and
									// the function as proc; without a schema, pkg gets the
									// ~ftfy~schema~ prefix.
									int schemaDot = className.lastIndexOf('.');
									String fullClassName = null;
									if (schemaDot != -1) {
										fullClassName = className.substring(0, schemaDot) + "~" + className.substring(schemaDot + 1);
									} else {
										fullClassName = "~ftfy~schema~" + className;
									}

									TypeMeta enclosing = NameTable.getBACKEND().getType(fullClassName, Language.PLSQL);
									if (enclosing != null) {
										FSet<FunMeta> rslt = enclosing.getFunctions(funName);
										// If the type has several functions of that name,
										// whichever the set yields first is used.
										if (!rslt.isEmpty()) {
											fun = rslt.iterator().next();
											MessageManager.log("Resolved stored proc: " + fun + " for call: " + callSite);
										}
									}
								}

								storedProc = fun;
								if (match.group(1) != null) {
									// if a "?=" was encountered (i.e. output parameter), the in parameters start at 2 (1 is output)
									spArgStart = 2;
								}
							}
						}
					}

					if (storedProc == null) {
						return null;
					}

					IRAlternativeFunCall newCall = new IRAlternativeFunCall(callSite.getSourceInfo());

					newCall.setUniqueName(storedProc.getUniqueName());
					newCall.resolve(storedProc);

					// There is one slot per declared parameter of the procedure, filled from
					// setter calls on the same statement.
					IRLocation[] argList = new IRLocation[storedProc.getParameterTypes().length];
					List<SSAUse> stmtuses = ssa.getUseList();

					for (SSAUse use : stmtuses) {
						if (use instanceof SSAUse.LocationUse) {
							IRFunCall call = ((SSAUse.LocationUse) use).getLocation().getEnclosingCall();
							if (call == null) {
								continue;
							}

							FunMeta cm = call.getPrimaryFunResolution();
							// A setter such as setString(stmt, 1, value) qualifies: it has more
							// than two parameters with an int index in position 1, and its
							// position-2 argument is copied.
							if ((cm != null) && cm.getSimpleName().startsWith("set") &&
									(cm.getParameterTypes().length > 2) &&
									cm.getParameterTypes()[1].equals(Type.INT)) {
								ConstantValue argValue = call.getArg(1).getConstantValue();
								if (!(argValue instanceof IntegerConstant)) {
									continue;
								}

								int argNo = ((IntegerConstant) argValue ).intValue();
								// The index is shifted by spArgStart, so with an output parameter
								// setInt(stmt, 2, x) fills slot 0. Out-of-range indexes are
								// ignored, and a later setter for the same index overwrites an
								// earlier one.
								if (argNo >= spArgStart && argNo - spArgStart < argList.length) {
									argList[argNo - spArgStart] = call.getArg(2).clone();
								}
							}
						}
					}

					// Any slot left unfilled gets a copy of the prepareCall SQL argument, so no
					// slot stays null.
					for (int i = 0; i < argList.length; ++i) {
						if (argList[i] == null) {
							argList[i] = ((IRFunCall) exp).getArg(1).clone();
						}
					}

					newCall.setArgs(argList);

					return newCall;
				}
			}
		} catch (Exception e) {
			// Any failure while resolving is reported as a warning and yields no target instead of
			// propagating.
			MessageManager.warnInternal("Unexpected exception in StoredProcedureResolver", e);
		}

		return null;
	}
}
