package cn.com.solbevel.scan.analyzer.callgraph;

import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.scan.analyzer.constants.ConstantValue;
import cn.com.solbevel.scan.analyzer.constants.IntegerConstant;
import cn.com.solbevel.scan.analyzer.constants.StringConstant;
import cn.com.solbevel.scan.analyzer.preproc.SSAUse;
import cn.com.solbevel.scan.analyzer.preproc.SSAUtil;
import cn.com.solbevel.scan.analyzer.preproc.SSAVar;
import cn.com.solbevel.scan.analyzer.vuln.ConfidenceFactor;
import cn.com.solbevel.scan.ir.nodes.IRAllocation;
import cn.com.solbevel.scan.ir.nodes.IRAlternativeFunCall;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRDeclStatement;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRIndexedAccess;
import cn.com.solbevel.scan.ir.nodes.IRLiteralExp;
import cn.com.solbevel.scan.ir.nodes.IRLocation;
import cn.com.solbevel.scan.ir.nodes.IRStatement;
import cn.com.solbevel.scan.ir.nodes.IRType;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.NameTable;
import cn.com.solbevel.scan.metadata.Type;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.metadata.UnknownFunMeta;
import cn.com.solbevel.scan.metadata.UnknownTypeMeta;
import cn.com.solbevel.util.fset.FList;
import cn.com.solbevel.util.fset.FTreeList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/***
 * Resolver for stored procedures
 */
public class SqlServerSPResolver2 implements IndirectCallGraphBuilder.Callsite {

    /***
     * Invoked for call sites; only .NET calls are resolved
     */
    @Override
    public void addTargetsForCall(List<CallTarget> newTargets, IRFunCall callsite) {

        Language lang = callsite.getLanguage();

        if (lang.isDotnet()) {
            resolveSPCall(newTargets, callsite);
        }
    }

    public static void resolveSPCall(List<CallTarget> newTargets, IRFunCall callSite) {

        // Types are looked up once and cached in static fields for all later call sites.
        if (dbCommand == null) {
            dbCommand = NameTable.getBACKEND().getType("System.Data.IDbCommand", Language.CSHARP);
        }

        if (dbDataAdapter == null) {
            dbDataAdapter = NameTable.getBACKEND().getType("System.Data.IDbDataAdapter", Language.CSHARP);
        }

        if (dbParam == null) {
            dbParam = NameTable.getBACKEND().getType("System.Data.IDbDataParameter", Language.CSHARP);
        }

        // Falls back to the SqlClient parameter type when the generic interface is not found.
        if (dbParam == null) {
            dbParam = NameTable.getBACKEND().getType("System.Data.SqlClient.SqlParameter", Language.CSHARP);
        }

        // Without a known command type no call can be matched, so nothing is resolved.
        if (dbCommand instanceof UnknownTypeMeta) {
            return;
        }

        if (callSite == null || callSite.getName() == null) {
            return;
        }

        FunMeta callMeta = callSite.getPrimaryFunResolution();

        if (callMeta == null || callMeta.getEnclosingType() == null) {
            return;
        }

        // Read as (name starts with neither "Execute" nor "Fill") or (enclosing type is neither a
        // command nor a data adapter). Both conditions must pass, so "ExecuteReader" on a command
        // or "Fill" on an adapter goes on.
        if (!(callMeta.getSimpleName().startsWith("Execute"))
                && !(callMeta.getSimpleName().startsWith("Fill"))
                || !callMeta.getEnclosingType().isA(dbCommand)
                && !callMeta.getEnclosingType().isA(dbDataAdapter)) {
            return;
        }

        // Any exception is logged and dropped. Targets already added for earlier procedures stay
        // in newTargets.
        try {

            IRLocation execArg = findCommand(callSite, callMeta);
            if (execArg == null) {
                return;
            }

            ArrayList<ArrayList<IRLocation>> args = new ArrayList<ArrayList<IRLocation>>();
            // spFms and args are parallel lists; entry i of one belongs with entry i of the other.
            // The loop below relies on this.
            ArrayList<FunMeta> spFms = findSpFunMeta(execArg, args);
            if (spFms == null || spFms.isEmpty()) {
                return;
            }

            for (int i = 0; i < spFms.size(); i++) {

                FunMeta spFm = spFms.get(i);
                // A procedure without a declaration has no body to link the call to, so it is
                // skipped.
                if (spFm.getDecl() == null)
                    continue;

                IRAlternativeFunCall ic = generateSPCall(callSite, spFm, args.get(i));
                if (ic != null) {
                    MessageManager.logVerbose("Resolved Stored procedure2: " + ic + " for call at: "
                      + callSite);

                    newTargets.add(new AlternativeCallTarget(callSite, ic, SQL_SERVER_SP_CALL_CONFIDENCE,
                      AlternativeCallTarget.Type.SQL_SERVER_SP));
                }
            }

        } catch (Exception e) {
            MessageManager.logVerbose("Unexpected exception in SqlServerSPResolver2", e);
        }
    }

    private static IRLocation findCommand(IRFunCall callSite, FunMeta callMeta) {
        // For a data adapter, arg 0 is the adapter. If its constructor takes a command-typed
        // parameter at index 1, that constructor argument is used as the command.
        if (callMeta.getEnclosingType().isA(dbDataAdapter)) {
            IRLocation adapter = callSite.getArg(0);
            IRFunCall constructor = findConstructor(SSAUtil.getSSAVar(adapter));
            if (constructor != null && constructor.getArgCount() > 1) {
                FunMeta constMeta = constructor.getPrimaryFunResolution();
                Type firstParam = constMeta.getParameterTypes()[1];
                if (firstParam.isDefinedType() && firstParam.getTypeMeta().isA(dbCommand)) {
                    return constructor.getArg(1);
                }
            }
        }
        // Otherwise, or when the adapter pattern does not match, arg 0 is the command itself.
        return callSite.getArg(0);
    }

    private static IRFunCall findConstructor(SSAVar ssa) {

        //Get the first definition of the ssa variable, which should be an allocation passed to a constructor
        List<IRExpression> defs = ssa == null ? null : SSAUtil.getReachingDefinitions(ssa);
        if (defs == null || defs.isEmpty()) {
            return null;
        }
        IRExpression definition = defs.get(0);

        // Matches the shape "tmp = new T; <ctor>(tmp, ...)". Only a temp variable qualifies, and
        // only its first reaching definition and first use are examined.
        if (definition instanceof IRAllocation && definition.getParent() instanceof IRAssignmentStmt) {
            IRLocation lhs = ((IRAssignmentStmt) definition.getParent()).getLhs();
            if (!lhs.isVarAccess() || !lhs.getVarAccess().getResolvedDecl().isTempVar()) {
                return null;
            }

            //Find the uses of this tmp variable.
            SSAVar lhsVar = SSAUtil.getSSAVar(lhs);
            IRExpression firstUse = (IRExpression) ((SSAUse.LocationUse) lhsVar.getUseList().get(0)).getLocation().getParent();
            if (firstUse instanceof IRFunCall) {
                IRFunCall call = (IRFunCall) firstUse;
                FunMeta ctor = call.getPrimaryFunResolution();
                if (ctor != null && ctor.isConstructor()) {
                    return call;
                }
            }
        }
        return null;
    }

    private static ArrayList<FunMeta> findSpFunMeta(IRLocation execArg, ArrayList<ArrayList<IRLocation>> argsList) {
        SSAVar ssa = SSAUtil.getSSAVar(execArg);
        //Get all uses of this SSA var
        //Go through the uses until we find a set_CommandText call.
        //The first arg in that call should be the SP name and confirm that it is for an SP
        //Now find the enclosing function call and that is teh root of our alternative calls.
        ArrayList<FunMeta> spFms = new ArrayList<FunMeta>();

        // The command's constructor is checked first, then every set_CommandText call on the same
        // SSA value. Each match adds one candidate procedure.
        IRFunCall constructor = findConstructor(ssa);
        if (constructor != null) {
            ArrayList<IRLocation> args = new ArrayList<IRLocation>();
            FunMeta spFm = locateSPCall(constructor, args);
            if (spFm != null) {
                spFms.add(spFm);
                argsList.add(args);
            }
        }

        for (SSAUse use : ssa.getUseList()) {
            if (!(use instanceof SSAUse.LocationUse)) {
                continue;
            }

            IRLocation location = ((SSAUse.LocationUse) use).getLocation();
            if (!(location.getParent() instanceof IRExpression)) {
                continue;
            }

            IRExpression expr = (IRExpression) location.getParent();
            if (!(expr instanceof IRFunCall)
                    || ((IRFunCall) expr).getPrimaryFunResolution() == null
                    || !((IRFunCall) expr).getPrimaryFunResolution().getSimpleName().equals("set_CommandText")) {
                continue;
            }

            ArrayList<IRLocation> args = new ArrayList<IRLocation>();
            FunMeta spFm = locateSPCall((IRFunCall) expr, args);
            if (spFm == null)
                continue;

            spFms.add(spFm);
            argsList.add(args);
        }
        return spFms;
    }

    private static FunMeta locateSPCall(IRFunCall exp, ArrayList<IRLocation> argCollection) {
        // Arg 1 holds the command text; with fewer than two arguments there is nothing to parse.
        if (exp.getArgCount() < 2) {
            //There should be atleast two arguments for a database command
            return null;
        }
        IRLocation arg1 = exp.getArg(1);
        if (arg1 != null) {
            IRExpression[] args = getProcArgs(arg1);
            if (args == null || args.length == 0) {
                return null;
            }
            ConstantValue arg1Val = args[0].getConstantValue();
            if (arg1Val == null || !(arg1Val instanceof StringConstant)) {
                return null;
            }
            // Lowercased, so the name match is case-insensitive. "exec dbo.getuser @id" becomes
            // "dbo.getuser @id", then "dbo.getuser", then the part after the last dot, "getuser".
            String storedProcCall = ((StringConstant) arg1Val).getValue().toLowerCase();
            int index = storedProcCall.indexOf("exec ");
            if (index == 0) {
                //The call starts with exec
                storedProcCall = storedProcCall.substring("exec ".length()).trim();
                if (storedProcCall.startsWith("[") && storedProcCall.endsWith("]")) {
                    storedProcCall = storedProcCall.replace("[", "").replace("]", "");
                }
                index = storedProcCall.indexOf(" ");
                if (index != -1) {
                    storedProcCall = storedProcCall.substring(0, storedProcCall.indexOf(" ", 1)).trim();
                }
            }

            index = storedProcCall.lastIndexOf(".");
            if (index != -1) {
                storedProcCall = storedProcCall.substring(index + 1);
            }
            FunMeta spFm = lookupSp(storedProcCall);
            MessageManager.logVerbose("*** found sp: " + storedProcCall + "; spfm: " + spFm);

            //Get actual parameter from where the call is done
            //If the actual parameters are just constants then use them else declare a temp
            //variable and insert a use and use that as the argument.
            SqlServerSPResolver.SqlParamFinder spFinder = new SqlServerSPResolver.SqlParamFinder(exp.getArg(0).getSSAVar());
            Map<String, IRLocation> sqlParams = spFinder.getSqlParamNamesAndValues(exp);

            // Returning here comes before any statement is inserted, so an unresolved name leaves
            // the block unchanged.
            if (spFm == null || spFm instanceof UnknownFunMeta) {
                return null;
            }

            IRBlock block = exp.getEnclosingBlock();
            int insertPos = block.indexOf(exp.getEnclosingStatement());
            // args[0] is the procedure-name literal, so the procedure arguments start at index 1.
            for (int i = 1; i < args.length; i++) {
                IRExpression arg = checkForParameter(args[i], sqlParams);
                // "@name" strings that match a collected SqlParameter become that parameter's
                // location. Other locations are cloned as they are.
                if (arg instanceof IRLocation) {
                    argCollection.add((IRLocation) arg.clone());
                } else {
                    // Non-location arguments get a fresh temp declaration and assignment, so the
                    // alternative call only takes locations. tmpCounter is static and keeps temp
                    // names unique across all call sites.
                    IRVarDecl tmpDecl = new IRVarDecl(exp, "~t~sqlServer" + (tmpCounter++), IRType.UNKNOWN_TYPE.clone());
                    IRDeclStatement ds = new IRDeclStatement(tmpDecl);
                    // insertPos advances after each insert, so each declaration comes before its
                    // assignment. All of them land in argument order just before the statement
                    // holding the command-text call.
                    block.insertChild(ds, insertPos++);

                    IRAssignmentStmt as = new IRAssignmentStmt(exp, new IRVarAccess(tmpDecl), arg.clone());
                    block.insertChild(as, insertPos++);
                    argCollection.add(new IRVarAccess(tmpDecl));
                }
            }

            return spFm;
        }
        return null;
    }

    private static IRExpression checkForParameter(IRExpression expression, Map<String, IRLocation> sqlParams) {
        ConstantValue cv = expression.getConstantValue();
        if (!(cv instanceof StringConstant)) {
            return expression;
        }
        String value = ((StringConstant) cv).getValue().trim();
        //Check if the string matches one of the named parameters
        //Return the named location if it matches
        //Else return the input expression

        if (value.startsWith("@")) {
            IRLocation param = sqlParams.get(value);

            if (param != null) {
                return param;
            }
        }

        return expression;
    }

    /***
     * Parse string operators to reconstruct any variables that
     * are part of the stored procedure call
     *
     * @param concatCall   -- the call to concat, which the parent of the arg
     * @return  an FList of the locations concatenated by the call
     */

    private static FList<IRLocation> getConcatenatedStrings(IRFunCall concatCall) {
        FList<IRLocation> retVal = new FTreeList<IRLocation>();

        FunMeta fm = concatCall.getPrimaryFunResolution();
        assert fm.getSimpleName().equals("Concat")
                && fm.getEnclosingType().getCanonicalName().equals("System.String");

        List<IRLocation> concatArgs = concatCall.getArglist();
        // A single argument is taken as the array form of Concat. Multiple arguments are used as
        // given.
        if (concatArgs.size() == 1) {
            IRLocation str = concatArgs.get(0);
            Type t = str.getTypeAsWritten();
            if (t instanceof Type.Array) {
                SSAVar ssa = SSAUtil.getSSAVar(str);
                for (SSAUse use : ssa.getUseList()) {
                    if (!(use instanceof SSAUse.LocationUse)) {
                        continue;
                    }

                    IRLocation location = ((SSAUse.LocationUse) use).getLocation();
                    IRExpression arrayAccess = (IRExpression) location.getParent();
                    if (!(arrayAccess instanceof IRIndexedAccess)) {
                        continue;
                    }

                    IRExpression index = ((IRIndexedAccess) arrayAccess).getIndex();
                    if (!(index instanceof IRLiteralExp)) {
                        continue;
                    }
                    ConstantValue ic = index.getConstantValue();
                    if (ic == null || !(ic instanceof IntegerConstant)) {
                        continue;
                    }

                    IRStatement stmt = arrayAccess.getEnclosingStatement();
                    // Only writes to constant-indexed elements count. They are gathered in
                    // use-list order, not index order. A non-location right side falls back to the
                    // element access itself.
                    if (stmt instanceof IRAssignmentStmt && ((IRAssignmentStmt) stmt).getLhs() == arrayAccess) {
                        IRExpression rhs = ((IRAssignmentStmt) stmt).getRhs();
                        if (rhs instanceof IRLocation) {
                            retVal = retVal.withLast((IRLocation) rhs);
                            continue;
                        }
                        retVal = retVal.withLast(((IRAssignmentStmt) stmt).getLhs());
                    }
                }
            }
        } else {
            retVal = retVal.concat(concatArgs);
        }
        MessageManager.logVerbose("*** retVal: " + retVal);
        return retVal;
    }

    /***
     * Get the arguments used to call the stored procedure
     *
     * @param sqlQuery -- the string containing the query arguments
     * @return an array containing the arguments and the name of the SP
     * null if the string does not match the prototype for a SP call
     */
    private static IRExpression[] getProcArgs(IRLocation sqlQuery) {
        SSAVar ssa = SSAUtil.getSSAVar(sqlQuery);
        List<IRExpression> defs = ssa == null ? null : SSAUtil.getReachingDefinitions(ssa);
        // Exactly one reaching definition is needed; a query string built on several paths is left
        // unresolved.
        if (defs == null || defs.size() != 1) {
            return null;
        }

        IRExpression def = defs.get(0);
        FList<IRExpression> args = new FTreeList<IRExpression>();
        // A call other than String.Concat contributes nothing, so args stays empty and null is
        // returned below.
        if (def instanceof IRFunCall) {
            IRFunCall call = (IRFunCall) def;
            FunMeta res = call.getPrimaryFunResolution();
            if (res.getSimpleName().equals("Concat")
                    && res.getEnclosingType().getCanonicalName().equals("System.String")) {
                args = args.concat(getConcatenatedStrings(call));
            }
        } else {
            args = args.withLast(def);
        }
        if (args.isEmpty()) {
            return null;
        }
        ConstantValue first = args.get(0).getConstantValue();
        if (!(first instanceof StringConstant)) {
            return null;
        }
        String firstValue = ((StringConstant) first).getValue().trim();
        if (!firstValue.toLowerCase().startsWith("exec ")) {
            return null;
        }
        //TODO: How do we handle return parameters here???

        //Search for a procedure call that starts after the database name
        int procNameEnd;
        // Only "exec " in any letter case reaches here, and the string is trimmed. With no bracket, the
        // name ends just before the first space after index 6. For "exec GetUser @id, @name" the
        // space is at 12, so procNameEnd is 11.
        if (firstValue.length() > 5 && firstValue.charAt(6) == '[') {
            procNameEnd = firstValue.indexOf(']', 6);
        } else {
            procNameEnd = firstValue.indexOf(' ', 6) - 1;
        }

        // No space after the name, or the name ends the string: the literal stays whole and is
        // only split on commas below.
        if (procNameEnd <= 0 || procNameEnd == firstValue.length() - 1) {
            //We need atleast one non-constant after the procedure name
            //to generate the list of IRExpressions to be used in this case
        } else {
            // Splits the first literal into the "exec <name>" part and the rest. In the example,
            // "exec GetUser" and " @id, @name", so the comma split below never cuts into the
            // procedure name.
            IRExpression orig = args.get(0);
            args = args.less(0);
            args = args.withLast(IRLiteralExp.create(orig, firstValue.substring(0, procNameEnd + 1)));
            args = args.withLast(IRLiteralExp.create(orig, firstValue.substring(procNameEnd + 1)));
        }

        List<IRExpression> result = new ArrayList<IRExpression>();
        for (IRExpression arg : args) {
            ConstantValue cv = arg.getConstantValue();
            if (!(cv instanceof StringConstant)) {
                result.add(arg);
                continue;
            }

            String value = ((StringConstant) cv).getValue();
            String[] split;

            // Each constant piece is split on commas and empty pieces dropped. "exec GetUser", "
            // @id, @name" gives ["exec GetUser", "@id", "@name"]. Non-constant pieces pass through
            // as single arguments.
            split = value.split(",");

            for (String part : split) {
                part = part.trim();
                if (!part.isEmpty()) {
                    result.add(IRLiteralExp.create(arg, part));
                }
            }
        }
        return result.toArray(new IRExpression[result.size()]);
    }

    /***
     * Construct a call site for the stored procedure by linking in the arguments fetched from the sql query
     *
     * @param callSite -- the IRFunction call site with the sql query as the argument
     * @param fm       --  the function meta for the stored procedure
     * @param args     -- the arguments to use as the stored procedure arguments
     * @return the alternative call to the stored procedure
     */
    private static IRAlternativeFunCall generateSPCall(IRFunCall callSite, FunMeta fm, ArrayList<IRLocation> args) {
        // The alternative call takes the source position of the original call site. Its arguments
        // are restamped with the same position below.
        IRAlternativeFunCall fc = new IRAlternativeFunCall(callSite.getSourceInfo());
        fc.resolve(fm);

        for (IRLocation arg : args) {
            arg.setSourceInfo(callSite.getSourceInfo());
        }

        fc.setArgs(args.toArray(new IRLocation[args.size()]));

        return fc;
    }

    private static FunMeta lookupSp(String sp) {
        //Walk through the functions in the backend and look for FunMetas
        //for which the simple name matches the sp
        //return the one that matches first
        MessageManager.logVerbose("LOOKING for sp: " + sp);
        // The first T-SQL function whose simple name matches, ignoring case, wins. With two procedures
        // of the same name, the choice depends on the iteration order of this collection.
        Collection<FunMeta> c = NameTable.getBACKEND().getAllFunctions();

        for (FunMeta fm : c) {
            if (fm.getSourceLanguage() == Language.TSQL && fm.getSimpleName().equalsIgnoreCase(sp)) {
                return fm;
            }
        }
        return null;
    }

    private static TypeMeta dbCommand = null;
    private static TypeMeta dbDataAdapter = null;
    private static TypeMeta dbParam = null;

    private static final ConfidenceFactor SQL_SERVER_SP_CALL_CONFIDENCE = ConfidenceFactor.UNITY;

    private static int tmpCounter = 0;
}
