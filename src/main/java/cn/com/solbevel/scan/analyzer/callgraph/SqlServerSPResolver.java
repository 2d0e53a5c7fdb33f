/*
 * Resolves indirect call targets that cross between .NET code and SQL Server stored procedures,
 * for the indirect call graph builder. For a .NET call, it checks whether the call is an Execute*
 * or Fill* method on a database command or data adapter. If so, it follows the command variable's
 * SSA definitions and uses to a constant procedure name, finds the T-SQL function with that name,
 * and builds a synthetic call whose arguments come from the parameters attached to that command.
 * For a T-SQL call carrying the dotnet prefix, it finds a matching .NET function and builds a
 * synthetic call that copies the original arguments. The ADO.NET type metadata is cached in static
 * fields that resolveSPCall fills in before SqlParamFinder reads them.
 */
package cn.com.solbevel.scan.analyzer.callgraph;

import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.analyzer.constants.StringConstant;
import cn.com.solbevel.scan.analyzer.preproc.ConstantPropagation;
import cn.com.solbevel.scan.analyzer.preproc.SSAUse;
import cn.com.solbevel.scan.analyzer.preproc.SSAUtil;
import cn.com.solbevel.scan.analyzer.preproc.SSAVar;
import cn.com.solbevel.scan.analyzer.vuln.ConfidenceFactor;
import cn.com.solbevel.scan.ir.IRVisitorAdapter;
import cn.com.solbevel.scan.ir.nodes.IRAllocation;
import cn.com.solbevel.scan.ir.nodes.IRAlternativeFunCall;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.meta.Symbol;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.NameTable;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.metadata.UnknownFunMeta;
import cn.com.solbevel.scan.metadata.UnknownTypeMeta;
import cn.com.solbevel.util.fset.FList;
import cn.com.solbevel.util.fset.FTreeList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Computes the call targets for SQL server stored procedures
 */
public class SqlServerSPResolver implements IndirectCallGraphBuilder.Callsite {

    /**
     * Only .NET and T-SQL call sites can produce a target; calls in any other language leave the
     * list unchanged. Both directions add one alternative target with unity confidence and the
     * SQL_SERVER_SP kind.
     */
    @Override
    public void addTargetsForCall(List<CallTarget> targets, IRFunCall callsite) {
        Language cl = callsite.getLanguage();

        if(cl.isDotnet()) {
            IRAlternativeFunCall ic = resolveSPCall(callsite);
            if (ic != null) {
                MessageManager.log("Resolved Stored procedure: "
                        + ic + " for call at: " + callsite);

                targets.add(new AlternativeCallTarget(callsite, ic,
                        SQL_SERVER_SP_CALL_CONFIDENCE, AlternativeCallTarget.Type.SQL_SERVER_SP));
            }
        } else if(cl == Language.TSQL) {
            IRAlternativeFunCall ic = resolveTSQLDotnetCall(callsite);
            if (ic != null) {
                MessageManager.log("Resolved T-SQL external .NET procedure: "
                        + ic + " for call at: " + callsite);

                targets.add(new AlternativeCallTarget(callsite, ic,
                        SQL_SERVER_SP_CALL_CONFIDENCE, AlternativeCallTarget.Type.SQL_SERVER_SP));
            }
        }
    }

    /**
     * Maps a T-SQL call to an external .NET method by name. For example,
     * "~ffy~dotnet~Ns.Cls.Method" gives the simple name "method" and the qualified part
     * "cls.method" once the prefix and the first segment are removed. The first .NET function
     * whose simple name matches and whose lower-cased unique name passes the token check is
     * returned. If none matches, or the prefix is absent, the result is null.
     */
    public static IRAlternativeFunCall resolveTSQLDotnetCall(
            IRFunCall callSite) {
        if(callSite.getUniqueName().startsWith("~ffy~dotnet~")) {
            // The constant 12 is the length of the "~ffy~dotnet~" prefix, so the substring starts
            // right after it. The name is lower-cased so it can be compared with the lower-cased
            // unique names below.
            String externalName = callSite.getUniqueName().substring(12).toLowerCase();
            String externalSimpleName = null;
            int idx = externalName.lastIndexOf('.');
            if(idx == -1) {
                externalSimpleName = externalName;
            } else {
                externalSimpleName = externalName.substring(idx+1);
                // Only the part before the first dot is dropped here, so "ns.cls.method" becomes
                // "cls.method", while the simple name was taken after the last dot.
                externalName = externalName.substring(externalName.indexOf('.')+1);
            }
            Collection<FunMeta> c = NameTable.getBACKEND().getAllFunctions();
            for (FunMeta fm : c) {
                if (fm.getSimpleName().equalsIgnoreCase(externalSimpleName)) {
                    if (fm.getSourceLanguage().isDotnet()) {
                        String uniqueName = fm.getUniqueName().toLowerCase();
                        // there could be overloads. We want the overload that matches the facet...
                        String[] toks = externalName.split("\\.");
                        int currentIdx = 0;
                        boolean matched = true;
                        // Each token must occur in the unique name at or after the index where the
                        // previous token was found, so the tokens have to appear in order. The
                        // index is not moved past a match, so a later token may begin at the same
                        // position as the one before it.
                        for(String tok : toks) {
                            int tmpIdx = uniqueName.indexOf(tok, currentIdx);
                            if(tmpIdx == -1) {
                                matched = false;
                                break;
                            }
                            currentIdx = tmpIdx;
                        }
                        if(matched) {
                            IRAlternativeFunCall fc = new IRAlternativeFunCall(
                                    callSite.getSourceInfo());
                            fc.resolve(fm);
                            FList<IRLocation> newArgs = new FTreeList<IRLocation>();
                            // The arguments are cloned in their original order so the synthetic
                            // call owns its own copies of the locations rather than sharing the
                            // call site's nodes.
                            for (IRLocation arg : callSite.getArglist()) {
                                newArgs = newArgs.withLast(arg.clone());
                            }
                            fc.setArgs(newArgs);
                            return fc;
                        }
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Resolves a stored procedure call site to the actual stored procedure invoked.
     * This function resolves a call site only if it is a call to an Execute* or Fill*
     * method of a db command or data adapter, and the stored procedure name is a string
     * constant passed to the command's constructor or to set_CommandText.
     * @param callSite IRFunCall to resolve
     * @return The stored procedure call or null if it doesn't match the pattern
     */
    public static IRAlternativeFunCall resolveSPCall(IRFunCall callSite) {
        // The ADO.NET interface types are looked up once and cached in static fields. For the
        // parameter and collection types, a concrete SqlClient type is tried when the interface
        // lookup returns null.
        if (dbCommand == null) {
            dbCommand = NameTable.getBACKEND().getType("System.Data.IDbCommand",Language.CSHARP);
        }
        if (dbDataAdapter == null) {
            dbDataAdapter = NameTable.getBACKEND().getType("System.Data.IDbDataAdapter",Language.CSHARP);
        }
        if (dbParam == null) {
            dbParam = NameTable.getBACKEND().getType("System.Data.IDbDataParameter",Language.CSHARP);
        }
        if (dbParam == null) {
            dbParam = NameTable.getBACKEND().getType("System.Data.SqlClient.SqlParameter",Language.CSHARP);
        }
        if (dbParamCollection == null) {
            dbParamCollection = NameTable.getBACKEND().getType("System.Data.Common.DbParameterCollection",Language.CSHARP);
        }
        if (dbParamCollection == null) {
            dbParamCollection = NameTable.getBACKEND().getType("System.Data.SqlClient.SqlParameterCollection",Language.CSHARP);
        }

        // Resolution is abandoned when neither the command type nor the adapter type is known, or
        // when the parameter type is unknown, because the isA checks below depend on them.
        if ((dbCommand instanceof UnknownTypeMeta
                && dbDataAdapter instanceof UnknownTypeMeta)
                || dbParam instanceof UnknownTypeMeta) {
            return null;
        }
        if (callSite == null || callSite.getName() == null) {
            return null;
        }

        FunMeta callMeta = callSite.getPrimaryFunResolution();
        if (callMeta == null || callMeta.getEnclosingType() == null) {
            return null;
        }

        if ((callMeta.getSimpleName().startsWith("Execute") || callMeta.getSimpleName().startsWith("Fill"))
                && (callMeta.getEnclosingType().isA(dbCommand) || callMeta
                        .getEnclosingType().isA(dbDataAdapter))) {
            try {
                // Argument 0 is the command or adapter object the Execute/Fill method is called
                // on. Its SSA variable is used to find both the procedure name and the parameters
                // attached to it.
                IRLocation execArg = callSite.getArg(0);
                if(execArg == null) {
                    return null;
                }
                SSAVar execSsa = SSAUtil.getSSAVar(execArg);
                FunMeta spFm = findSpFunMeta(execArg, execSsa);
                if(spFm == null || spFm.getDecl() == null) {
                    return null;
                }
                return generateSPCall(callSite, execSsa, spFm);
            } catch(Exception e) {
                // Any exception while walking the SSA graph is logged as an internal warning and
                // treated as unresolved, so one odd call site cannot stop the rest of call graph
                // construction.
                MessageManager.warnInternal("Unexpected exception in SqlServerSPResolver", e);
                return null;
            }
        }
        return null;
    }

    /**
     * Finds the procedure in two ways. The first reaching definition of the command is checked for
     * a constructor call with a constant name. Failing that, each use of the command is checked
     * for a set_CommandText call whose argument 1 is a constant procedure name. The first hit
     * wins. Only the first reaching definition is examined, so commands with several definitions
     * are judged by that one.
     */
    private static FunMeta findSpFunMeta(IRLocation execArg, SSAVar ssa) {
        List<IRExpression> defs = ssa == null ? null : SSAUtil.getReachingDefinitions(ssa);
        if (defs == null || defs.isEmpty()) {
            return null;
        }
        IRExpression exp = defs.get(0);
        // An allocation assigned to a temporary variable is followed through the temporary's first
        // use. The parent expression of that use (expected to be the constructor call) takes the
        // place of the allocation.
        if (exp instanceof IRAllocation && exp.getParent() instanceof IRAssignmentStmt) {
            // strip away temp ref
            IRLocation lhs = ((IRAssignmentStmt) exp.getParent()).getLhs();
            if (lhs.isVarAccess() && lhs.getVarAccess().getResolvedDecl().isTempVar()) {
                SSAVar tmpSSA = SSAUtil.getSSAVar(lhs);
                exp = (IRExpression)((SSAUse.LocationUse) tmpSSA.getUseList().get(0)).getLocation().getParent();
            }
        }

        if (exp instanceof IRFunCall) {
            FunMeta ctor = ((IRFunCall) exp).getPrimaryFunResolution();
            if (ctor != null && ctor.isConstructor()) {
                // For a constructor, argument 0 is the new object and argument 1 the command text,
                // which is the layout locateSPCall expects.
                FunMeta spFm = locateSPCall((IRFunCall)exp);
                if (spFm != null) {
                    return spFm;
                }
            }
        }

        // set_CommandText has the same layout as the constructor: the command is argument 0 and
        // the text is argument 1. The loop skips uses that are not plain location uses inside an
        // expression.
        for (SSAUse use : ssa.getUseList()) {
            if (!(use instanceof SSAUse.LocationUse)) {
                continue;
            }
            IRLocation location = ((SSAUse.LocationUse)use).getLocation();
            if (!(location.getParent() instanceof IRExpression)) {
                continue;
            }
            IRExpression expr = (IRExpression)location.getParent();
            if (expr instanceof IRFunCall) {
                if(((IRFunCall)expr).getPrimaryFunResolution() == null
                || !((IRFunCall)expr).getPrimaryFunResolution().getSimpleName()
                        .equals("set_CommandText")) {
                    continue;
                }
                FunMeta spFm = locateSPCall((IRFunCall)expr);
                if (spFm != null) {
                    return spFm;
                }
            }
        }
        return null;
    }

    /**
     * Reads argument 1 as a string constant and turns it into a lookup key. A call with fewer than
     * two arguments, a non-constant argument or a non-string constant yields null.
     */
    private static FunMeta locateSPCall(IRFunCall exp) {
        if (exp.getArgCount() < 2) {
            return null;
        }
        IRLocation arg1 = exp.getArg(1);
        if (arg1 != null) {
            ConstantValue arg1Val = exp.getArg(1).getConstantValue();
            if (arg1Val == null || !(arg1Val instanceof StringConstant)) {
                return null;
            }
            String storedProcCall = ((StringConstant)arg1Val).getValue().replace("[", "").replace("]", "");
            // Drop any brackets and qualifier, so "dbo.GetOrders" and "[dbo].[GetOrders]" become
            // "GetOrders" before the case-insensitive lookup.
            int index = storedProcCall.lastIndexOf(".");
            if (index != -1) {
                storedProcCall = storedProcCall.substring(index + 1);
            }
            // The name is lower-cased before the lookup, and lookupSp also compares without regard
            // to case.
            FunMeta spFm = lookupSp(storedProcCall.toLowerCase());

            if (spFm == null || spFm instanceof UnknownFunMeta) {
                // can't do anything if stored procedure is unknown
                return null;
            }
            return spFm;
        }
        return null;
    }

    /**
     * Builds the synthetic call by walking the procedure declaration's parameter list in order.
     * Each parameter takes the value found for its name in the command's parameter map. A
     * parameter with no entry, or whose entry is null, is passed as an access to the parameter
     * variable itself, so the argument count always equals the declared parameter count.
     */
    private static IRAlternativeFunCall generateSPCall(IRFunCall callSite, SSAVar execSsa,
            FunMeta spFm) {
        SqlParamFinder spFinder = new SqlParamFinder(execSsa);
        Map<String, IRLocation> args = spFinder.getSqlParamNamesAndValues(callSite);

        IRAlternativeFunCall fc = new IRAlternativeFunCall(callSite.getSourceInfo());
        fc.resolve(spFm);
        IRFunDecl fd = spFm.getDecl();
        List<IRExpression> newArgs = new ArrayList<IRExpression>(5);
        for(IRVarDecl param : fd.getParamList()) {
            String name = param.getName();
            // The map is looked up with the declared parameter name exactly as declared.
            IRLocation val = args.get(name);
            if(val == null) {
                val = new IRVarAccess(param, callSite.getSourceInfo());
            }
            newArgs.add(val);
        }
        fc.setArgs(newArgs.toArray(EMPTY_ARGS));
        return fc;
    }

    /**
     * Looks for and returns the stored procedure by searching through all known functions.
     */
    private static FunMeta lookupSp(String sp) {
        // Searches linearly through every function known to the backend name table on each call.
        Collection<FunMeta> c = NameTable.getBACKEND().getAllFunctions();
        for(FunMeta fm : c) {
            // The first T-SQL function with a matching simple name is returned, regardless of
            // overloads.
            if(fm.getSourceLanguage() == Language.TSQL && fm.getSimpleName().equalsIgnoreCase(sp)) {
                return fm;
            }
        }
        return null;
    }

    /**
     * Visitor to find and map SQL stored procedure calls parameter names and their values
     */
    public static class SqlParamFinder extends IRVisitorAdapter<Void, Void> {
        // maps parameter symbols to the parameter names
        private Map<Symbol,String> sqlParamNames = new HashMap<Symbol,String>();
        /**
         * Maps each parameter symbol to the location passed to set_Value.
         */
        private Map<Symbol,IRLocation> sqlParamValues = new HashMap<Symbol,IRLocation>();
        /**
         * Maps names given to AddWithValue directly to their value locations.
         */
        private Map<String,IRLocation> namesWithValues = new HashMap<String,IRLocation>();
        private SSAVar commandVarSsa = null;
        private List<SSAUse> commandVarUses = null;
        /**
         * Access locations of the command variable taken from its real reaching uses. They are
         * used to decide whether a get_Parameters or CreateParameter call was made on this
         * particular command.
         */
        private HashSet<IRLocation> commandVarAccesses = null;

        public SqlParamFinder(SSAVar cmdSsa) {
            commandVarSsa = cmdSsa;
            commandVarUses = SSAUtil.getRealReachingUses(cmdSsa);
            commandVarAccesses = new HashSet<IRLocation>();
            for(SSAUse u : commandVarUses) {
                if(u instanceof SSAUse.VarAccess) {
                    commandVarAccesses.add(((SSAUse.VarAccess)u).getAccess());
                }
            }
        }

        /**
         * A collection belongs to the command when its first reaching definition is a
         * get_Parameters call on a command type whose receiver (argument 0) is one of the
         * command's recorded accesses. Only the first definition is checked.
         */
        private boolean isOurCollection(IRLocation coll) {
            SSAVar collSSA = SSAUtil.getSSAVar(coll);
            if (collSSA != null) {
                List<IRExpression> defs = SSAUtil.getReachingDefinitions(collSSA);
                IRExpression def = defs.get(0);
                if (def instanceof IRFunCall) {
                    IRFunCall fc = (IRFunCall) def;
                    FunMeta fmTmp = fc.getPrimaryFunResolution();
                    if (fmTmp != null
                            && ("get_Parameters".equals(fmTmp.getSimpleName()))
                            && fmTmp.getEnclosingType().isA(dbCommand)
                            && commandVarAccesses.contains(fc.getArg(0))) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * A parameter belongs to the command in three cases: it was created by
         * CreateParameter/CreateDbParameter on the command, it came from Add on the command's
         * collection, or it is later used in an Add call on that collection. In the last case, the
         * first such Add call found decides the answer.
         */
        private boolean isOurParameter(IRLocation param) {
            SSAVar paramSsa = SSAUtil.getSSAVar(param);
            if(paramSsa == null) {
                return false;
            }
            // We only care about parameters of the command variable of interest:
            // either created from that command or added to its parameter collection
            List<IRExpression> defs = SSAUtil.getReachingDefinitions(paramSsa);
            IRExpression def = defs.get(0);
            if (def instanceof IRFunCall) {
                IRFunCall fc = (IRFunCall) def;
                FunMeta fm = fc.getPrimaryFunResolution();

                if (fm != null && fm.getEnclosingType()!=null) {
                    if (fm.getEnclosingType().isA(dbCommand) && 
                            ("CreateParameter".equals(fm.getSimpleName()) || "CreateDbParameter".equals(fm.getSimpleName()))) {
                        IRLocation cmd = fc.getArg(0);
                        return commandVarAccesses.contains(cmd);
                    } else if (fm.getEnclosingType().isA(dbParamCollection)
                            && "Add".equals(fm.getSimpleName())) {
                        IRLocation testParam = fc.getArg(0);
                        return isOurCollection(testParam);
                    }
                }
            }
            // This fallback covers parameters built by a constructor and then added, where the
            // defining call is not a factory on the command.
            List<SSAUse> paramUses = SSAUtil.getRealReachingUses(paramSsa);
            for(SSAUse u : paramUses) {
                if(u instanceof SSAUse.VarAccess) {
                    IRLocation l = ((SSAUse.VarAccess)u).getAccess();
                    if(l.getParent() instanceof IRFunCall) {
                        IRFunCall addCall = (IRFunCall) l.getParent();
                        FunMeta addFm = addCall.getPrimaryFunResolution();

                        if (addFm != null && addFm.getEnclosingType()!=null
                                && addFm.getEnclosingType().isA(dbParamCollection)
                                && "Add".equals(addFm.getSimpleName())) {
                            IRLocation addTestParam = addCall.getArg(0);
                            return isOurCollection(addTestParam);
                        }
                    }
                }
            }

            return false;
        }

        /**
         * Handles four resolved call shapes: a name set by set_ParameterName or a parameter
         * constructor, AddWithValue, Add with a name, and set_Value. Only unresolved calls recurse
         * into their children. A resolved call is handled here and its children are not visited.
         */
        @SuppressWarnings("static-access")
        @Override
        public Void visit(IRFunCall fc, Void data) {
            FunMeta fm = fc.getPrimaryFunResolution();
            if (fm == null || fm instanceof UnknownFunMeta) {
                fc.childrenAccept(this, null);
                return null;
            }
            if (fm.getEnclosingType() == null) {
                return null;
            }
            // For set_ParameterName and for the parameter constructor, argument 0 is the parameter
            // object and argument 1 the name. A name that is not a string constant is ignored.
            if (fc.getArglist().size() >= 2
                    && (fm.getSimpleName().equals("set_ParameterName") || fm
                            .isConstructor())
                    && fm.getEnclosingType().isA(dbParam)) {
                // case where we setting name of parameter 
                IRLocation arg = fc.getArg(1);
                ConstantValue cmdText = arg.getConstantValue();
                if(cmdText == null) {
                    return null;
                }
                if(!((cmdText) instanceof StringConstant)) {
                    return null;
                }
                
                IRLocation sqlparam = fc.getArg(0);
                if (sqlparam == null) {
                    return null;
                }
                if(!isOurParameter(sqlparam)) {
                    return null;
                }
                
                Symbol s = null;
                if (sqlparam.isVarAccess()) {
                    // Variable accesses are keyed by the canonical temporary name's symbol, so a
                    // temporary and the named variable it stands for share one key.
                    s = (ConstantPropagation.getCanonicalTemporaryName(sqlparam.getVarAccess().getResolvedDecl())).getMetaData();
                } else {
                    s = sqlparam.getDecl();
                }
                
                sqlParamNames.put(s, ((StringConstant)cmdText).getValue());
            } else if (fm.getSimpleName().equals("AddWithValue") && fm.getEnclosingType().isA(dbParamCollection)) {
                // case when parameter being declared using AddWithValue.
                IRLocation coll = fc.getArg(0);
                if(!isOurCollection(coll)) {
                    return null;
                }
                IRLocation paramName = fc.getArg(1);
                IRLocation paramVal = fc.getArg(2);
                ConstantValue paramNameConst = paramName.getConstantValue();
                if (paramNameConst instanceof StringConstant) {
                    String stringParamName = ((StringConstant)paramNameConst).getValue();
                    namesWithValues.put(stringParamName, paramVal);
                }
            } else if (fm.getSimpleName().equals("Add") && fm.getEnclosingType().isA(dbParamCollection)) {
                // case when parameter being declared using add method.
                IRLocation arg = fc.getArg(1);
                ConstantValue cmdText = arg.getConstantValue();
                if(cmdText == null) {
                    return null;
                }
                if(!((cmdText) instanceof StringConstant)) {
                    return null;
                }
                if(!(fc.getParent() instanceof IRAssignmentStmt)) {
                    return null;
                }
                IRLocation sqlparam = ((IRAssignmentStmt)fc.getParent()).getLhs();
                if (sqlparam == null) {
                    return null;
                }
                
                if(!isOurParameter(sqlparam)) {
                    return null;
                }
                
                Symbol s = null;
                if (sqlparam.isVarAccess()) {
                    s = (ConstantPropagation.getCanonicalTemporaryName(sqlparam.getVarAccess().getResolvedDecl())).getMetaData();
                } else {
                    s = sqlparam.getDecl();
                }
                
                sqlParamNames.put(s, ((StringConstant)cmdText).getValue());
            } else if(fc.getArglist().size() >= 2 && fm.getSimpleName().equals("set_Value")
                    && fm.getEnclosingType().isA(dbParam)) {
                // case where we setting value of parameter
                IRLocation param = fc.getArg(0);
                if (param == null) {
                    return null;
                }
                
                if(!isOurParameter(param)) {
                    return null;
                }
                
                Symbol s = null;
                if (param.isVarAccess()) {
                    s = (ConstantPropagation.getCanonicalTemporaryName(param.getVarAccess().getResolvedDecl())).getMetaData();
                } else {
                    s = param.getDecl();
                }

                sqlParamValues.put(s, fc.getArg(1));
            }
            return null;
        }

        /**
         * Must be called once on a new finder, because the maps keep growing as calls are visited.
         * Names without a recorded value map to null. AddWithValue entries are written after the
         * named entries and replace any key they share. Values are cloned so the synthetic call
         * does not share nodes with the original code.
         */
        Map<String, IRLocation> getSqlParamNamesAndValues(IRNode n) {
            n.getEnclosingFunDecl().accept(this, null);
            Map<String, IRLocation> retVal = new HashMap<String, IRLocation>();
            for(Symbol param : sqlParamNames.keySet()) {
                String name = sqlParamNames.get(param);
                IRLocation value = sqlParamValues.get(param);
                if(value != null) {
                    // Names recorded from set_ParameterName, constructors and Add are lower-cased.
                    // AddWithValue names below are stored as written.
                    retVal.put(name.toLowerCase(), value.clone());
                } else {
                    retVal.put(name.toLowerCase(), null);
                }
            }
            for(String withValueName : namesWithValues.keySet()) {
                IRLocation withValue = namesWithValues.get(withValueName);
                retVal.put(withValueName, withValue != null ? withValue.clone() : null);
            }
            return retVal;
        }
    }

    /**
     * Lazily initialised by resolveSPCall and read by SqlParamFinder. They are shared by all
     * resolutions and are never reset in this class.
     */
    private static TypeMeta dbCommand = null;
    private static TypeMeta dbDataAdapter = null;
    private static TypeMeta dbParam = null;
    private static TypeMeta dbParamCollection = null;

    /**
     * Confidence given to every target this resolver produces, in both directions.
     */
    private static final ConfidenceFactor SQL_SERVER_SP_CALL_CONFIDENCE = ConfidenceFactor.UNITY;

    /**
     * Typed zero-length array passed to toArray, so the result array is created with the element
     * type that setArgs takes.
     */
    private static final IRLocation[] EMPTY_ARGS = new IRLocation[0];
}
