package cn.com.solbevel.scan.analyzer.taint.model;

import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.NameTable;
import cn.com.solbevel.scan.metadata.Namespace;
import cn.com.solbevel.scan.metadata.TypeMeta;
import cn.com.solbevel.scan.util.Parallelizer;
import cn.com.solbevel.util.fset.FList;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Decides whether a method overrides an overridable method declared in a supertype whose namespace
 * starts with "java." or "javax.". Results are cached per FunMeta in the single shared instance.
 */
public class ComplexMethodDeterminationService {

    private static ComplexMethodDeterminationService complexMethodDeterminationService =
        new ComplexMethodDeterminationService();

    private ConcurrentMap<Pair<TypeMeta, FunMeta>, List<FunMeta>> virtualsCache;
    /**
     * Both caches are concurrent maps. Two threads computing the same key each store a result, and
     * the later put replaces the earlier one.
     */
    private ConcurrentMap<FunMeta, Boolean> complexCache = new ConcurrentHashMap<>();

    private ComplexMethodDeterminationService() {

        this.virtualsCache = new ConcurrentHashMap<>();
    }

    public static ComplexMethodDeterminationService getInstance() {

        return complexMethodDeterminationService;
    }

    public void clear() {

        complexCache.clear();
        virtualsCache.clear();
    }

    public boolean isComplexMethod(FunMeta context) {

        // Null means not yet computed. Both true and false results are stored, so each method is
        // worked out once.
        Boolean isResult = complexCache.get(context);
        if (isResult != null) {
            return isResult;
        }
        /** Functions outside a class can not be complex methods. **/
        TypeMeta enclosingType = context.getEnclosingType();
        if (enclosingType == null) {
            isResult = false;
            complexCache.put(context, isResult);
            return isResult;
        }

        /** Collect the supertypes that belong to the Java library. **/
        Set<TypeMeta> JDKTypes = new LinkedHashSet<TypeMeta>();
        Set<TypeMeta> allSupers = enclosingType.getAllSupers();
        for (TypeMeta superTypeMeta : allSupers) {
            if (isJDKType(superTypeMeta)) {
                JDKTypes.add(superTypeMeta);
            }
        }

        /** Without a Java library supertype the method can not be complex. **/
        if (CollectionUtils.isEmpty(JDKTypes)) {
            isResult = false;
            complexCache.put(context, isResult);
            return isResult;
        }

        // A blank name cannot match any base method, so the result is false.
        String methodName = context.getSimpleName();
        if (StringUtils.isBlank(methodName)) {
            isResult = false;
            complexCache.put(context, isResult);
            return isResult;
        }

        /** Find the Overridable base function. **/
        Set<Pair<TypeMeta, FunMeta>> JDKTypeAndFunMetas = new LinkedHashSet<>();
        for (TypeMeta JDKType : JDKTypes) {
            List<FunMeta> localFunctions = JDKType.getLocalFunctions();
            for (FunMeta localFunction : localFunctions) {
                // Matching here is by simple name only. The exact override test happens in
                // listVirtuals through overrides(). Each same-named overload gets its own pair.
                if (localFunction.isOverridable() && methodName.equals(localFunction.getSimpleName())) {
                    JDKTypeAndFunMetas.add(Pair.of(JDKType, localFunction));
                }
            }
        }

        if (CollectionUtils.isEmpty(JDKTypeAndFunMetas)) {
            isResult = false;
            complexCache.put(context, isResult);
            return isResult;
        }

        /** Find the functions extends base function. **/
        List<FunMeta> extendOrimplementFuns;
        for (Pair<TypeMeta, FunMeta> JDKTypeAndFun : JDKTypeAndFunMetas) {
            extendOrimplementFuns = getExtendOrimplementFuns(JDKTypeAndFun);
            // The first base whose overriders include the context returns true.
            if (CollectionUtils.isNotEmpty(extendOrimplementFuns) && extendOrimplementFuns.contains(context)) {
                isResult = true;
                complexCache.put(context, isResult);
                return isResult;
            }
        }

        isResult = false;
        complexCache.put(context, isResult);
        return isResult;
    }

    private List<FunMeta> getExtendOrimplementFuns(Pair<TypeMeta, FunMeta> JDKTypeAndFunMeta) {

        /** Check cache first. **/
        List<FunMeta> virtualFunctions = null;
        if (virtualsCache.containsKey(JDKTypeAndFunMeta)) {
            virtualFunctions = virtualsCache.get(JDKTypeAndFunMeta);
        }
        if (virtualFunctions == null) {
            TypeMeta type = JDKTypeAndFunMeta.getLeft();
            FunMeta method = JDKTypeAndFunMeta.getRight();
            /** List virtuals by searching from type **/
            virtualFunctions = new ArrayList<>();
            // The walk covers the whole subtype tree below the type the base was found in. The
            // base's own enclosing type contributes nothing.
            listVirtuals(method, method.getEnclosingType(), type, virtualFunctions);
            // At the time of this call, the cache is resolved (or not).
            // If we lose it then being a miss is not a problem.
            virtualFunctions = Parallelizer.competitiveCacheStore(virtualsCache, JDKTypeAndFunMeta, virtualFunctions);
        }
        return virtualFunctions;
    }

    /**
     * Build the complete set of virtuals for this FunMeta based on the object type info context
     *
     * @param method
     *            The FunMeta we want all virtuals for
     * @param enclosing
     *            The FunMeta's enclosing type
     * @param type
     *            The type we are searching currently
     * @param result
     *            The result list we are building
     */
    private void listVirtuals(FunMeta method, TypeMeta enclosing, TypeMeta type, List<FunMeta> result) {
        // The base function's own type is skipped; only its subtypes can override it.
        if (enclosing != type) {
            // Any function whose signature matches and whose enclosing type overrides the current will be added.
            for (FunMeta candidate : type.getLocalFunctions(method.getSimpleName())) {
                // Static candidates cannot override and are skipped. The assert runs only when
                // assertions are enabled.
                if (!candidate.isStatic() && candidate.overrides(method)) {
                    result.add(candidate);
                    // And verify that they're in fact in the backend.
                    FList<FunMeta> functions = NameTable.getBACKEND().getFunctions(candidate.getSourceLanguage(),
                        candidate.getUniqueName());
                    assert (functions != null && functions.contains(candidate)) : "FunMeta for " +
                        candidate.getUniqueName() + " exists in local list for " + type.getUniqueName() +
                        " but not in the NameTable master list";
                }
            }
        }
        // Recurse
        for (TypeMeta sub : type.getSubs()) {
            // Recursion depth follows the depth of the subtype tree. A type reached through more
            // than one path adds its candidates again, but callers only use contains(), which
            // duplicates do not affect.
            listVirtuals(method, enclosing, sub, result);
        }
    }

    /**
     * Requires the trailing dot: "java.util" matches, while "javafx" or a bare "java" does not. A
     * missing or empty namespace gives false.
     */
    public boolean isJDKType(TypeMeta superTypeMeta) {

        Namespace ns = superTypeMeta.getNamespace();
        if (ns == null) {
            return false;
        }

        String namespaceName = ns.getNamespaceName();
        if (StringUtils.isEmpty(namespaceName)) {
            return false;
        }

        if (!namespaceName.startsWith("java.") && !namespaceName.startsWith("javax.")) {
            return false;
        }
        return true;
    }

}
