package cn.com.solbevel.scan.analyzer.callgraph;

import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.parse.ir.SourceInfo;
import cn.com.solbevel.scan.analyzer.constants.ConstantValueResolver;
import cn.com.solbevel.scan.analyzer.constants.StringConstant;
import cn.com.solbevel.scan.analyzer.vuln.ConfidenceFactor;
import cn.com.solbevel.scan.ir.nodes.IRAlternativeFunCall;
import cn.com.solbevel.scan.ir.nodes.IRAssignmentStmt;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRCallStmt;
import cn.com.solbevel.scan.ir.nodes.IRExpression;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.ir.nodes.IRLiteralExp;
import cn.com.solbevel.scan.ir.nodes.IRType;
import cn.com.solbevel.scan.ir.nodes.IRVarAccess;
import cn.com.solbevel.scan.ir.nodes.IRVarDecl;
import cn.com.solbevel.scan.ir.transformer.StateInjectionTransformer;
import cn.com.solbevel.scan.ir.util.Tools;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.metadata.UnknownFunMeta;
import cn.com.solbevel.scan.metadata.UnknownTypeMeta;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Adds, for an indexer call on the state type inside a selected function, one alternative call per
 * function registered under the call's constant key.
 */
public class StateInjectionCGBuilder implements IndirectCallGraphBuilder.Callsite {

    /**
     * Shared by all instances and looked up again under the class lock on every willAddTargets
     * call.
     */
    private static TypeMeta stateType;

    /**
     * This method determines whether a function is a state variable indexer.
     */
    public static boolean isStateIndexer(FunMeta funcSymbol) {
        // Null and unresolved symbols are never indexers, so the name access below never sees
        // null.
        if ((funcSymbol == null) || (funcSymbol instanceof UnknownFunMeta)) {
            return false;
        }
        String unqualifiedName = funcSymbol.getSimpleName();
        // There are a lot of cheaper tests until the last
        // one. So that check is done last.
        boolean isIndexer = unqualifiedName.contains("get_Item")
            || unqualifiedName.contains("set_Item") ;
        // Compared by identity, so only the exact symbol returned by the lookup counts as the
        // state type.
        boolean enclosingClassIsState
            = Tools.getTypeSymbolSafely("Datev.Framework.StateModel.State")
                == funcSymbol.getEnclosingType();
        if (isIndexer && enclosingClassIsState) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * This method checks whether a function is one on which we apply
     * this transformation.  Be sure to make this as restrictive as
     * possible.
     */
    private static boolean isActionTarget(IRFunDecl func) {
        // Substring match, so any function whose name contains this text qualifies.
        if ((func != null) && func.getName().contains("OnSaveTopic")) {
            return true;
        } else {
            return false;
        }
    }

    private boolean willAddTargets(IRFunCall callSite) {
        synchronized (StateInjectionCGBuilder.class) {
            stateType
                = Tools.getTypeSymbolSafely("Datev.Framework.StateModel.State");
        }
        // Both the enclosing function and the called symbol must pass before the indexer list is
        // consulted.
        if (isActionTarget(callSite.getEnclosingFunDecl())
                && isStateIndexer(callSite.getPrimaryFunResolution())) {
            if (stateType instanceof UnknownTypeMeta) {
                log("Could not resolve Datev.Framework.StateModel.State.");
                return false;
            } else {
                // Check whether any indexer functions were resolved
                List<FunMeta> indexerSymbols
                    = StateInjectionTransformer.resolveIndexers();
                for (FunMeta indxr : indexerSymbols) { // For logging only.
                    log("Indexer: " + indxr);
                }
                // The indexers are resolved again here, and an empty list means this call site
                // gets no targets.
                if (StateInjectionTransformer.resolveIndexers().size() < 1) {
                    return false;
                } else {
                    return true;
                }
            }
        } else {
            return false;
        }
    }

    public void addTargetsForCall(List<CallTarget> targets, IRFunCall callSite) {
        if (!willAddTargets(callSite)) {
            return;
        }

        // callSite is the call site we are currently processing.  It
        // is a state variable indexer call in a function that we are
        // interested in (not too many).
        List<FunMeta> indexerSymbols
            = StateInjectionTransformer.resolveIndexers();
        FunMeta origFuncSymbol = callSite.getPrimaryFunResolution();

        // Only indexers known to the transformer are expanded. Other get_Item/set_Item symbols on
        // the state type are skipped.
        if (!indexerSymbols.contains(origFuncSymbol)) {
            return;
        }

        String key = ""; // This is the state-variable key under
        // question.

        try { // Figure out the value of the key
              // argument and store it in "key".
            // This throws an exception when value is not resolved.
            key = ((StringConstant)ConstantValueResolver.getSingleValue(callSite.getArg(1))).getValue();
        } catch (Exception t) {
            // Any failure ends processing for this call site with no targets. This includes a
            // missing argument, a non-constant key or a non-string constant.
            log ("Error resolving state-key value: " + callSite, t);
            return;
        }

        SourceInfo si = callSite.getSourceInfo(); //  Source position for newly minted IR nodes.

        // We need to emit an alternative call for every possible function
        // registered for the key, passing in a dummy variable of the
        // parameter type of that function.  The dummy variables are
        // looked up in the enclosing block.
        IRBlock enclosingBlock = callSite.getEnclosingBlock();

        // For each function f registered for the key, we can create a call of the form
        // alternativeCall = f( foo ), where foo is a dummy variable
        // of the first parameter type of f.
        // Dummy variables are those declared in the enclosing scope
        // ("~foo~", for simplicity).
        Collection<FunMeta> possibleFunctions =
            StateInjectionTransformer.makeStateMap().get(key);

        // The type returned here returns types and "dummy"
        // variables for these types.
        Map<TypeMeta, Set<IRExpression>> dummyDefinitionsByType
            = StateInjectionTransformer.getDummyDefinitionsByType(enclosingBlock,
                                                                  "~foo~");
        if (dummyDefinitionsByType.isEmpty()) {
            // If we do not have dummies, we cannot insert any
            // alternative calls here.
            return;
        }

        // Now, for every plausible function, create an alternative call with a
        // dummy variable that has the appropriate type.

        log("Call site: " + callSite);
        log("State key: " + key);
        // Keeps the accessor kind, e.g. "get_Item" gives "get". The name passed isStateIndexer, so
        // it holds at least eight characters.
        String origFuncPrefix
            = origFuncSymbol.getSimpleName().substring(0, 3);

        for (FunMeta possFunc : possibleFunctions) {
            String possFuncPrefix
                = possFunc.getSimpleName().substring(0, 3);

            // A "get" call is never paired with a "set" function, or the reverse.
            if (!origFuncPrefix.equals(possFuncPrefix)) {
                // This will ensure that both get() and set() function
                // calls resolve to calls of the same type.
                continue;
            }

            IRAlternativeFunCall alternateCall =
                new IRAlternativeFunCall(si);
            // We want to generate a call of the form "possible(dummyVar)",
            // where "possible" is a function that has the same get/set
            // prefix as the original indexer call.

            TypeMeta thisPtrType = possFunc.getParameterTypes()[0].getClassSymbol();
            // Any dummy of the type of the function's first parameter serves, since only its
            // declaration is used.
            Set<IRExpression> dummyDefs = dummyDefinitionsByType.get(thisPtrType);
            if (dummyDefs == null || dummyDefs.isEmpty()) {
                continue;
            }
            IRExpression dummyDef = dummyDefs.iterator().next();
            IRVarDecl dummy = null;
            try { // Dereference twice to get to the right place when
                  // dealing with variable initialization.  Variable
                  // initializations are modeled as assignments, not
                  // as variable declarations with initializers in our
                  // IR.
                dummy =
                    ((IRVarAccess) ((IRAssignmentStmt)dummyDef.getEnclosingStatement())
                    .getLhs())
                    .getResolvedDecl();
                log("Dummy found: " + dummy);
            } catch (Exception t) {
                log ("Error while looking up the definition of a dummy variable.", t);
                // Only this candidate is skipped. The remaining registered functions are still
                // tried.
                continue;
            }
            alternateCall.resolve(possFunc);
            alternateCall.setArgs(new IRVarAccess(dummy, si)); // Only one parameter.
            // UNITY confidence: the alternative is treated as fully certain.
            targets.add(new AlternativeCallTarget(callSite,
                                                  alternateCall,
                                                  ConfidenceFactor.UNITY,
                                                  AlternativeCallTarget.Type.STATE_INJECTION));
            log("Alternative call: " + possFunc.getCanonicalName());
            // The target is already added, so a failure here affects only logging.
            try {
                log("Parameter: " + alternateCall.getArg(0));
            } catch (Exception ex) {
                log("Could not print parameter.");
            }
        }
    }

    /**
     * This method creates a dummyArgument of the appropriate type,
     * and attaches it to the given call statement.
     */
    private static IRVarAccess makeDummyArgument(SourceInfo si,
                                          IRCallStmt callGetItem,
                                          String typeCast,
                                          String varName) {
        // Declared with a placeholder type. The real type is carried by the cast on the null
        // literal assigned below.
        IRVarDecl foo = new IRVarDecl(si, varName, new IRType(si, "ANYTYPE", Language.CSHARP));
        // Declaration and assignment are both parented to the call statement, matching how the IR
        // models initialization as a separate assignment.
        foo.setParent(callGetItem);
        IRLiteralExp.Null nullExpr = IRLiteralExp.create(si);
        nullExpr.setTypeCast(new IRType(si, typeCast, Language.CSHARP));
        IRAssignmentStmt defineFoo = new IRAssignmentStmt(si, new IRVarAccess(foo, si), nullExpr);
        defineFoo.setParent(callGetItem);
        return new IRVarAccess(foo, si);
    }

    /**
     * Builds f(dummy), with the dummy typed as f's first parameter class. f must have at least one
     * parameter.
     */
    private static IRFunCall makeAlternateCall(SourceInfo si,
                                        IRCallStmt callIndexer,
                                        FunMeta funcSymbol) {
        IRFunCall desiredFunctionCall = new IRFunCall(si);
        desiredFunctionCall.setParent(callIndexer);
        desiredFunctionCall.resolve(funcSymbol);
        desiredFunctionCall.setArgs
            (makeDummyArgument(si,
                               callIndexer,
                               funcSymbol.getParameterTypes()[0]
                                         .getClassSymbol()
                                         .getUniqueName(),
                               "~foo"));
        return desiredFunctionCall;
    }

    /**
     * Prefixes every message with the class name.
     */
    private static void log(String msg) {
        MessageManager.log("StateInjectionCGBuilder - " + msg);
    }

    private static void log(String msg, Throwable t) {
        MessageManager.log("StateInjectionCGBuilder - " + msg, t);
    }
}
