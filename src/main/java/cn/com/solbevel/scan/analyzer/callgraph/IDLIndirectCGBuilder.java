/*
 * Adds IDL dispatch edges, so that a call to an instance method of a CORBA-derived type may reach
 * other methods with the same simple name and parameter count in the IDL type hierarchies. The
 * first addTargetsForCall sets the loaded flag and runs loadTypes. That finds the CORBA root
 * types, gathers method names from types ending in "_skel", and walks each CORBA-derived type and
 * its subtypes to index matching methods by name. These indexes are static and shared by every
 * instance, while loggedCalls belongs to one builder.
 */
package cn.com.solbevel.scan.analyzer.callgraph;

import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.scan.analyzer.vuln.ConfidenceFactor;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.NameTable;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.metadata.UnknownTypeMeta;
import cn.com.solbevel.util.fset.FSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class IDLIndirectCGBuilder implements IndirectCallGraphBuilder.Target {

    /**
     * Maps each target function to the source-location strings of call sites already logged for
     * it, so that each target and call-site pair is logged once however often the call is
     * resolved.
     */
    private ConcurrentMap loggedCalls = new ConcurrentHashMap();

    private static TypeMeta corbaObjectJava;
    private static TypeMeta corbaObjectCPP;

    private static final ConfidenceFactor IDL_CALL_CONFIDENCE = ConfidenceFactor.UNITY;

    /* The set of types in IDL or generated from IDL.  This set is built when the types are loaded */
    private static Set idlTypes = new HashSet();
    /* The full set of _skel function names */
    private static Set skelFunctionNames = new HashSet();
    /* Sets of function definitions indexed by name.
     * The scope is *only* the IDL-exposed type hierarchy. */
    private static Map idlFunctionsByName = new HashMap();

    /**
     * Holds the types visited in the current markIdlFunctions walk. loadTypes clears it before
     * each root, so a type under two roots is walked once per root, and cycles or diamonds are
     * still visited once per walk.
     */
    private static HashSet seen = new HashSet();

    /**
     * Walks depth-first from tm through getSubs and files every instance method whose simple name
     * is a known skel name under that name; idlType is the root of the walk and appears only in
     * the log line.
     */
    private static void markIdlFunctions(TypeMeta idlType, TypeMeta tm, Language lang) {
        seen.add(tm);
        Collection<FunMeta> c = tm.getLocalFunctions();
        // A type with no local functions still passes the walk on to its subtypes.
        for (Iterator<FunMeta> i = c.iterator(); i.hasNext(); ) {
            FunMeta fm = i.next();
            if ((fm.isConstructor()) || (fm.isStatic())) {
                continue;
            }
            String idlName = fm.getSimpleName();
            // Methods named in no _skel type are left out, so markSkelFunctions must already have
            // run over all skel types; with skel names {ping}, ping() is indexed and helper() is
            // not.
            if (!skelFunctionNames.contains(idlName)) {
                continue;
            }
            HashSet s = (HashSet) idlFunctionsByName.get(idlName);
            if (s == null) {
                idlFunctionsByName.put(idlName, s = new HashSet());
            }
            s.add(fm);
            MessageManager.log(new StringBuilder().append("Marking idl function: ").append(idlName).append(" for: ").append(fm).append(";type: ").append(idlType).toString());
            skelFunctionNames.add(idlName);
        }
        FSet subs = tm.getSubs();
        for (Iterator i = subs.iterator(); i.hasNext(); ) {
            TypeMeta subtm = (TypeMeta) i.next();
            if (!seen.contains(subtm)) {
                markIdlFunctions(idlType, subtm, lang);
            }
        }
    }

    /**
     * Records the simple names of the skel type's own instance methods that have at least two
     * parameter types.
     */
    private static void markSkelFunctions(TypeMeta idlType) {
        Collection<FunMeta> c = idlType.getLocalFunctions();
        if (c.isEmpty()) {
            return;
        }
        for (Iterator<FunMeta> i = c.iterator(); i.hasNext(); ) {
            FunMeta fm = i.next();
            if ((fm.isConstructor()) || (fm.isStatic()) || (fm.getParameterTypes().length <= 1)) {
                continue;
            }
            String idlName = fm.getSimpleName();
            MessageManager.logVerbose(new StringBuilder().append("Marking skel function: ").append(idlName).append(" for: ").append(fm).append(";type: ").append(idlType).toString());
            skelFunctionNames.add(idlName);
        }
    }

    /**
     * True only when at least one CORBA root was found, the type is user-defined and a type from
     * getSupers is identical to a root.
     */
    private static boolean isIdlType(TypeMeta declType) {
        if ((corbaObjectJava == null) && (corbaObjectCPP == null)) {
            return false;
        }
        if (!declType.isUserDefined()) {
            return false;
        }
        FSet supers = declType.getSupers();
        for (Iterator i = supers.iterator(); i.hasNext(); ) {
            TypeMeta supertm = (TypeMeta) i.next();
            if ((supertm == corbaObjectJava) || (supertm == corbaObjectCPP)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shared by all instances and set before loading starts, so a failed load is not retried;
     * setLoaded(false) reruns loadTypes, which adds to the static sets without clearing them.
     */
    private static boolean loaded = false;

    public static boolean isLoaded() {
        return loaded;
    }

    public static void setLoaded(boolean loaded) {
        IDLIndirectCGBuilder.loaded = loaded;
    }

    /**
     * Makes three passes over the backend's types: find the C++ root, collect skel names, then
     * index IDL types; the skel pass must come before the IDL pass because markIdlFunctions
     * filters by skel names. An exception is reported as an internal warning and leaves the
     * indexes partly built.
     */
    private void loadTypes() {
        String cppCorbaObjectName = null;
        if (cppCorbaObjectName == null) {
            cppCorbaObjectName = "CORBA::Object";
        }
        try {
            Collection<TypeMeta> c = NameTable.getBACKEND().getAllTypes();
            for (TypeMeta tm : c) {
                if ((tm.getSourceLanguage().isCpp()) && (tm.getCanonicalName().equals(cppCorbaObjectName))) {
                    corbaObjectCPP = tm;
                    break;
                }
            }
            corbaObjectJava = NameTable.getBACKEND().getType("org.omg.CORBA.Object", Language.JAVA);
            // The Java lookup gives an UnknownTypeMeta when absent, so loading stops only when
            // neither language has a root.
            if (((corbaObjectJava instanceof UnknownTypeMeta)) && (corbaObjectCPP == null)) {
                MessageManager.log("Could not locate java or C++ Corba ojbect");
                return;
            }
            MessageManager.log("Searching for all skel types");
            for (TypeMeta tm : c) {
                if (tm.getCanonicalName().endsWith("_skel")) {
                    markSkelFunctions(tm);
                }
            }
            for (TypeMeta tm : c) {
                // Skel types are never roots, though a walk from another root can still reach them
                // as subtypes.
                if ((!tm.getCanonicalName().endsWith("_skel")) && (isIdlType(tm))) {
                    seen.clear();
                    MessageManager.log(new StringBuilder().append("Found IDL type: ").append(tm).toString());
                    idlTypes.add(tm);
                    markIdlFunctions(tm, tm, tm.getSourceLanguage());
                }
            }
        } catch (Exception e) {
            MessageManager.warnInternal("Exception loading types", e);
        }
    }


    public void addTargetsForCall(List<CallTarget> targets, CallTarget callTarget) {
        if (!loaded) {
            setLoaded(true);

            loadTypes();
        }

        if ((corbaObjectJava instanceof UnknownTypeMeta) && (corbaObjectCPP == null)) {
            return;
        }
        FunMeta f = callTarget.getTarget();
        if ((f.getSourceLanguage() != Language.CPP) && (f.getSourceLanguage() != Language.JAVA)) {
            return;
        }
        TypeMeta tm = f.getEnclosingType();
        // idlTypes holds only roots, so a method declared on a subtype can be a target but never
        // triggers dispatch itself.
        if (tm == null || !idlTypes.contains(tm)) {
            return;
        }
        if ((f.isConstructor()) || (f.isStatic())) {
            return;
        }
        String idlName = f.getSimpleName();
        Set<FunMeta> s = (Set) idlFunctionsByName.get(idlName);
        if (s == null) {
            return;
        }
        IRFunCall callSite = callTarget.getCallSite();

        List<IndirectCallTarget> newTargets = new ArrayList<IndirectCallTarget>();
        for (FunMeta fm : s) {
            // Skips f itself and any same-name method with a different parameter count.
            if ((f == fm) || (fm.getParameterTypes().length != f.getParameterTypes().length)) {
                continue;
            }
            loggedCalls.putIfAbsent(fm, new ArrayList<String>());
            ArrayList<String> al = (ArrayList<String>) loggedCalls.get(fm);
            if (!al.contains(callSite.getSourceInfo().toString())) {
                MessageManager.log(new StringBuilder().append("Adding IDL indirect call to: ").append(fm).append(" at: ").append(fm.getSourceLocation()).append(" for call at: ").append(callSite).toString());
                al.add(callSite.getSourceInfo().toString());
            }
            // familySize is the size of the whole name set: if the set holds f and two others, one
            // with a different parameter count, one target is added with family size 3.
            newTargets.add(new IndirectCallTarget(callSite, fm, s.size(), IDL_CALL_CONFIDENCE, IndirectCallTarget.Type.IDL_DISPATCH));
        }
        // Numbering after sorting makes indexes follow CallTargetComparator's order rather than
        // the set's iteration order, and it replaces the -1 that getFamilyIndex asserts against.
        Collections.sort(newTargets, new CallTargetComparator());

        int i = 0;
        for (IndirectCallTarget newTarget : newTargets) {
            newTarget.setFamilyIndex(i++);
        }
        targets.addAll(newTargets);
    }
}
