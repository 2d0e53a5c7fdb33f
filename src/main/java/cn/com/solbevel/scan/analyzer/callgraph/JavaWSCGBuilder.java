/*
 * Links calls on RMI remote interfaces to the methods that may implement them. markJavaWebServices
 * must run first: it finds public instance methods with at least two parameter types on types
 * whose supers include java.rmi.Remote. Then every backend function with the same simple name and
 * a signature that matches apart from this is filed in remoteMethodImplementations and marked as a
 * web service. addTargetsForCall then turns a call on a Remote type, other than an EJBHome type,
 * into JAVA_WEBSERVICE targets drawn from that map. Until the map is filled, no targets are added.
 */
package cn.com.solbevel.scan.analyzer.callgraph;

import cn.com.solbevel.java.rules.Rules;
import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.scan.analyzer.vuln.ConfidenceFactor;
import cn.com.solbevel.scan.ir.nodes.IRFunCall;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.NameTable;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.metadata.UnknownFunMeta;
import cn.com.solbevel.scan.metadata.UnknownTypeMeta;
import cn.com.solbevel.util.fset.FSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JavaWSCGBuilder implements IndirectCallGraphBuilder.Target {
    private static TypeMeta javaRmiRemote = null;
    private static TypeMeta ejbHome = null;

    /**
     * Synchronized and null-guarded, so each type is looked up once even under concurrent calls; a
     * missing type is cached as UnknownTypeMeta.
     */
    private static synchronized void setup() {
        if (javaRmiRemote == null) {
            javaRmiRemote = NameTable.getBACKEND().getType("java.rmi.Remote", Language.JAVA);
        }
        if (ejbHome == null) {
            ejbHome = NameTable.getBACKEND().getType("javax.ejb.EJBHome", Language.JAVA);
        }
    }

    public void addTargetsForCall(List<CallTarget> targets, CallTarget callTarget) {

        setup();
        if ((javaRmiRemote instanceof UnknownTypeMeta)) {
            return;
        }


        IRFunCall callSite = callTarget.getCallSite();

        FunMeta fm;
        if ((fm = callTarget.getTarget()) != null
                && !(fm instanceof UnknownFunMeta)) {
            TypeMeta tm = fm.getEnclosingType();
            if (tm == null) {
                return;
            }
            // isA tests the whole type hierarchy. When EJBHome is absent, every Remote type
            // qualifies.
            if (tm.isA(javaRmiRemote)
                    && (ejbHome instanceof UnknownTypeMeta || !tm.isA(ejbHome))) {
                MessageManager.log(new StringBuilder().append("Located an implementation of RMI: ").append(tm).append("; for function: ").append(fm).toString());
                addMatchingWSMethods(fm, callSite, targets);
            } else {

                return;
            }
        } else {

            return;
        }
    }

    /**
     * Keeps stored implementations with the same name whose definition is available and whose
     * signature matches fm apart from this. Here familySize equals the number of targets added;
     * for example, two matches give size 2 and indexes 0 and 1 after sorting.
     */
    private static void addMatchingWSMethods(FunMeta fm, IRFunCall callSite, List<CallTarget> targets) {
        String name = fm.getSimpleName();

        LinkedList<FunMeta> matches = new LinkedList<FunMeta>();
        Set<FunMeta> s = remoteMethodImplementations.get(name);
        if (s == null) {
            return;
        }
        for (FunMeta fun : s) {
            if ((fun.definitionAvailable())
                    && (fun.getSimpleName().equals(name))
                    && (fun.signatureMatchesNoThis(fm))) {
                matches.add(fun);

                MessageManager.log(new StringBuilder().append("Adding Java Web Service indirect call to: ").append(fun).append(" for callsite: ").append(callSite).toString());
            }
        }
        List<WSIndirectCallTarget> newTargets = new ArrayList<WSIndirectCallTarget>();
        for (FunMeta match : matches) {
            newTargets.add(new WSIndirectCallTarget(callSite, match, matches.size(), WSCG_CONFIDENCE));
        }
        int i =0;
        Collections.sort(newTargets, new CallTargetComparator());

        for (WSIndirectCallTarget newTarget : newTargets) {
            newTarget.setFamilyIndex(i++);
        }
        targets.addAll(newTargets);
    }

    /**
     * Compares by identity against the types returned by getSupers, unlike the isA test in
     * addTargetsForCall.
     */
    private static boolean implementsRemote(TypeMeta tm) {
        FSet supers = tm.getSupers();
        for (Iterator i = supers.iterator(); i.hasNext(); ) {
            TypeMeta supertm = (TypeMeta) i.next();

            if (supertm == javaRmiRemote) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reassigns javaRmiRemote on every run. Any exception is logged by message only, which leaves
     * the map partly filled.
     */
    public static void markJavaWebServices() {
        try {
            javaRmiRemote = NameTable.getBACKEND().getType("java.rmi.Remote", Language.JAVA);
            if ((javaRmiRemote instanceof UnknownTypeMeta)) {
                MessageManager.log("Could not find java.rmi.Remote");
                return;
            }
            Map<String,List<FunMeta>> remoteMethods = new HashMap<String,List<FunMeta>>();

            for (TypeMeta tm : NameTable.getBACKEND().getAllTypes()) {
                if (implementsRemote(tm)) {
                    Collection<FunMeta> funcs = tm.getLocalFunctions();

                    for (FunMeta fm : funcs) {
                        if ((!fm.isPublic())
                                || (fm.isStatic())
                                || (fm.isConstructor())
                                || (fm.getParameterTypes().length <= 1)) {
                            continue;
                        }
                        String name = fm.getSimpleName();
                        List<FunMeta> al = remoteMethods.get(name);
                        if (al == null) {
                            al = new ArrayList<FunMeta>();
                            remoteMethods.put(name, al);
                        }
                        al.add(fm);
                    }
                }
            }
            for (FunMeta fm : NameTable.getBACKEND().getAllFunctions()) {
                String name = fm.getSimpleName();

                List<FunMeta> stubMethods = remoteMethods.get(name);
                if (stubMethods == null) {
                    continue;
                }
                for (FunMeta stubMethod : stubMethods) {
                    // A function can match several stubs but is filed once because of the break;
                    // only functions with a definition are marked and reported to the rule set.
                    if (!stubMethod.signatureMatchesNoThis(fm)) {
                        continue;
                    }
                    Set<FunMeta> s = remoteMethodImplementations.get(name);
                    if (s == null) {
                        remoteMethodImplementations.put(name,s = new HashSet<FunMeta>());
                    }
                    s.add(fm);
                    if (fm.definitionAvailable()) {
                        fm.markWebService();

                        Rules.getRuleSet().notifyFunctionChange(fm);
                    }
                    MessageManager.log(new StringBuilder().append("Marked web service: ").append(fm).toString());

                    break;
                }
            }
        } catch (Exception e) {
            MessageManager.log(e.getMessage());
        }
    }

    private static final ConfidenceFactor WSCG_CONFIDENCE = ConfidenceFactor.UNITY;

	public static final Map<String, Set<FunMeta>> remoteMethodImplementations = new HashMap<String, Set<FunMeta>>();

	private static class WSIndirectCallTarget extends IndirectCallTarget {
		public WSIndirectCallTarget() {

		}

		WSIndirectCallTarget(IRFunCall callSite, FunMeta target, int size, ConfidenceFactor confidence) {
			super(callSite, target, size, confidence, Type.JAVA_WEBSERVICE);
		}

	}
}
