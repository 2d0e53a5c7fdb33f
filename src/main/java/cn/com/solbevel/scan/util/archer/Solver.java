/*
 * Keeps a set of integer constraints over numbered variables and reports, for each constraint
 * added, whether it was already implied (TRUE), contradicts what is stored (FALSE), or was stored
 * or left undecided (MAYBE). add first rewrites both sides through the equivalence map. It then
 * sends variable-versus-constant comparisons to per-variable constant bounds, and
 * variable-versus-variable comparisons to linear bounds keyed from the higher-numbered variable to
 * the lower. Equalities become entries in equivs, after which the affected bounds are re-expressed
 * and propagated through the reverse user maps. The toggle arrays alias the lower and upper maps,
 * so each bound routine serves both directions by BoundType ordinal.
 */
package cn.com.solbevel.scan.util.archer;

import cn.com.solbevel.util.IndentPrinter;
import cn.com.solbevel.util.Util;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * @remarks <p>Solve dependence equations for the transfer function
 * evaluator.<p>
 *
 *     <p>
 *     For illustration, we use 'inequality' to refer
 *     all LT, LE, GT, GE, and 'strict inequality' to refer all LT, GT;
 *     'loose inequality' to refer NE, EQ.
 *     </p>
 */
public final class Solver {

    /*
     * Bounds info:
     *
     * == Constant Bounds ==
     *
     * Store as flat Map.
     *
     * v1 --> 3 (upper, meaning v1 < 3)
     * v2 --> 2 (lower, meaning v2 >= 2)
     *
     * == Linear Bounds ==
     *
     * Store as Map^3: var --> defVar --> {linear functions of defVar},
     * always with var > defVar.
     *
     * For each bound type a reverse map records, for every defVar, the
     * variables whose bounds refer to it.
     */

    private static final BoundType LOWER = BoundType.LOWER;
    private static final BoundType UPPER = BoundType.UPPER;

    private Map<Integer, Const> constLower;
    private Map<Integer, Const> constUpper;
    /**
     * Indexed by BoundType ordinal and holding the same map objects as constLower and constUpper,
     * so a put through either path is seen by both.
     */
    private Map<Integer, Const>[] constBounds;

    private Map<Integer, Map<Integer, Set<Linear>>> symLower;
    private Map<Integer, Map<Integer, Set<Linear>>> symUpper;
    /**
     * Same aliasing as constBounds, for the var to defVar to linear-set maps.
     */
    private Map<Integer, Map<Integer, Set<Linear>>>[] symBounds;

    /**
     * Reverse index from a defVar to the vars whose upper bounds in symUpper mention it.
     * addSymbolicBound fills it, and the push routines read it when defVar is replaced.
     */
    private Map<Integer, Set<Integer>> symUpperUsers;
    private Map<Integer, Set<Integer>> symLowerUsers;
    private Map<Integer, Set<Integer>>[] symBoundsUsers;

    /**
     * Maps a var to the Const or Deriv it equals. replaceSymbol only stores a Deriv over a smaller
     * var than its key, so the chain that getCanonical follows keeps descending and ends.
     */
    private Map<Integer, Expr> equivs;

    public Solver() {
        constUpper = new HashMap<Integer, Const>();
        constLower = new HashMap<Integer, Const>();
        symUpper = new HashMap<Integer, Map<Integer, Set<Linear>>>();
        symLower = new HashMap<Integer, Map<Integer, Set<Linear>>>();
        symUpperUsers = new HashMap<Integer, Set<Integer>>();
        symLowerUsers = new HashMap<Integer, Set<Integer>>();
        equivs = new HashMap<Integer, Expr>();
        initToggleArrays();
    }

    @SuppressWarnings("unchecked")
    public Solver(Solver s) {
        // Copies containers two levels deep, so later adds on either solver leave the other's maps
        // and sets untouched; the Const, Linear and Expr objects inside are shared.
        constUpper = copyMap(s.constUpper);
        constLower = copyMap(s.constLower);
        symUpper = copyMapMapSet(s.symUpper);
        symLower = copyMapMapSet(s.symLower);
        symUpperUsers = copyMapSet(s.symUpperUsers);
        symLowerUsers = copyMapSet(s.symLowerUsers);
        equivs = copyMap(s.equivs);
        initToggleArrays();
    }

    /**
     * Builds a fresh outer map and copies each inner map through copyMapSet, so every set in the
     * result is a new HashSet.
     */
    public <K1, K2, V> Map<K1, Map<K2, Set<V>>> copyMapMapSet(
        Map<K1, Map<K2, Set<V>>> o) {
        Map<K1, Map<K2, Set<V>>> r = new HashMap<K1, Map<K2, Set<V>>>();
        for (Map.Entry<K1, Map<K2, Set<V>>> e : o.entrySet()) {
            r.put(e.getKey(), copyMapSet(e.getValue()));
        }
        return r;
    }

    public <K, V> Map<K, Set<V>> copyMapSet(Map<K, Set<V>> o) {
        Map<K, Set<V>> r = new HashMap<K, Set<V>>();
        for (Map.Entry<K, Set<V>> e : o.entrySet()) {
            r.put(e.getKey(), new HashSet<V>(e.getValue()));
        }
        return r;
    }

    public <K, V> Map<K, V> copyMap(Map<K, V> o) {
        return new HashMap<K, V>(o);
    }

    /**
     * Must run after the map fields are assigned. The arrays capture the current map objects, so
     * reassigning a map field later would leave the arrays on the old map.
     */
    @SuppressWarnings("unchecked")
    private void initToggleArrays() {
        constBounds = new Map[2];
        constBounds[LOWER.ordinal()] = constLower;
        constBounds[UPPER.ordinal()] = constUpper;

        symBounds = new Map[2];
        symBounds[LOWER.ordinal()] = symLower;
        symBounds[UPPER.ordinal()] = symUpper;

        symBoundsUsers = new Map[2];
        symBoundsUsers[LOWER.ordinal()] = symLowerUsers;
        symBoundsUsers[UPPER.ordinal()] = symUpperUsers;
    }

    /**
     * Both sides are canonicalised first, so a variable already found equal to a constant or to
     * another variable is rewritten before any bound is touched. When the constant is on the left,
     * the operator is reversed so the variable side comes first.
     */
    public MBoolean add(Constraint c) {
        Expr left = getCanonical(c.left);
        Expr right = getCanonical(c.right);
        RelOp op = c.op;
        if (left instanceof Const) {
            if (right instanceof Const) {
                return op.eval(((Const) left).value, ((Const) right).value) ?
                       MBoolean.TRUE : MBoolean.FALSE;
            }
            return addConst(op.reverse(), (Deriv) right, (Const) left);
        }
        if (right instanceof Const) {
            return addConst(op, (Deriv) left, (Const) right);
        }
        Deriv leftLin = (Deriv) left;
        Deriv rightLin = (Deriv) right;
        // Equal funcs over the same var mean both sides are the same value, so op is judged on
        // equal operands: LE gives TRUE and LT gives FALSE. Differing funcs store nothing.
        if (leftLin.var == rightLin.var) {
            //same var
            return leftLin.func.equals(rightLin.func) ?
                   MBoolean.mk(op.eval(0, 0)) : MBoolean.MAYBE;
        }
        else {
            //make sure var of left > var of right
            return leftLin.var > rightLin.var ?
                   addSymbolic(op, leftLin, rightLin) :
                   addSymbolic(op.reverse(), rightLin, leftLin);
        }
    }

    /**
     * @remarks <p>This constraint is in form <code>l op k</code>,
     * where op is inequality.<p>
     */
    private MBoolean addConst(RelOp op, Deriv l, Const c) {
        // EQ is stored as two bounds combined with and: FALSE if either contradicts, TRUE only if
        // both were already implied. For v == 7 this stores lower 7 and upper 8, which
        // addConstBound then turns into an equivalence.
        switch (op) {
            case EQ: {
                //in form l <= k && l >= k
                MBoolean m1 = addConstInequal(RelOp.LE, l, c);
                MBoolean m2 = addConstInequal(RelOp.GE, l, c);
                return MBoolean.and(m1, m2);
            }
            // NE is not representable by the bound maps, so nothing is stored.
            case NE:
                return MBoolean.MAYBE;
            default:
                return addConstInequal(op, l, c);
        }
    }

    /**
     * @param op Inequality operator. Loose inequality is converted in advance.
     */
    private MBoolean addConstInequal(RelOp op, Deriv d, Const c) {
        // Normalises to mul > 0 and div > 0 by negating the constraint and reversing op for each
        // negative sign. For example, (-2x + 3)/1 < 5 becomes (2x - 3)/1 > -5.
        long k = c.value;
        Linear l = d.func;
        int mul = l.mul;
        int add = l.add;
        int div = l.div;
        boolean changed = false;
        if (mul < 0) {
            mul = -mul;
            add = -add;
            op = op.reverse();
            k = -k;
            changed = true;
        }
        if (div < 0) {
            div = -div;
            op = op.reverse();
            k = -k;
            changed = true;
        }
        if (changed) {
            l = new Linear(mul, add, div);
        }
        //mul > 0, div > 0
        switch (op) {
            case LT:
                return addConstBound(
                    UPPER, d.var,
                    solveForConst(l, k)
                );
            case LE:
                return addConstBound(
                    UPPER, d.var,
                    solveForConst(l, k + 1)
                );
            case GT:
                return addConstBound(
                    LOWER, d.var,
                    solveForConst(l, k + 1)
                );
            case GE:
                return addConstBound(
                    LOWER, d.var,
                    solveForConst(l, k)
                );
            default:
                assert false : "op = " + op;
        }
        return MBoolean.MAYBE;
    }

    /**
     * Returns TRUE and stores nothing when an existing same-side bound is at least as strong.
     * Returns FALSE when the opposite bound leaves no value. Otherwise it stores the bound, may
     * turn it into an equality, and returns MAYBE.
     */
    private MBoolean addConstBound(BoundType type, int var, long bound) {

        Map<Integer, Const> like = constBounds[type.ordinal()];
        Map<Integer, Const> opposite = constBounds[type.opposite().ordinal()];
        MLinearComparator stronger = type.stronger;

        //Check this with existing ones:
        Const likeBound = like.get(var);
        // Only a strictly stronger bound goes on; an equal one falls to the else branch and counts
        // as already implied.
        if (likeBound == null ||   //no comparison, or
            stronger.compare(bound, likeBound.value)) {  //this is stronger
            /* Check no contradiction. */
        } else {
            return MBoolean.TRUE;
        }
        //check v2 >= 3 against v2 < 3:
        Const oppositeBound = opposite.get(var);
        // For a new lower bound 3 against a stored upper 3, the test is 3 > 3, which is false, so
        // the result is FALSE. An upper bound is tested the same way with <.
        if (oppositeBound == null ||
            stronger.compare(oppositeBound.value, bound)) {
            /* No contradiction. */
        } else {
            return MBoolean.FALSE;
        }

        //now this is changed
        likeBound = Const.mk(bound);
        like.put(var, likeBound);

        //check whether naturally we can determine an eq:
        //v3 >= 7 && v3 < 8 -> v3 == 7
        Const lowerBound = constLower.get(var);
        Const upperBound = constUpper.get(var);
        if (lowerBound != null && upperBound != null) {
            if (lowerBound.value + 1 == upperBound.value) {
                replaceConst(var, lowerBound);
            }
        }
        return MBoolean.MAYBE;
    }

    /**
     * @remarks <p>solve x from <code>(mul * x + add) / div</code> against
     * <code>k</code>, rounding for the bound</p>
     */
    public static long solveForConst(Linear l, long k) {
        //mul > 0, div > 0
        int mul = l.mul;
        int add = l.add;
        int div = l.div;
        // mul * x + add < k * div
        k = k * div;
        // mul * x < k * div - add
        if (k <= 0) {
            k -= (div - 1);
        }
        k -= add;                    // mul * x < k
        if (k > 0) {
            k += (mul - 1);
        }
        k = k / mul;
        return k;
    }

    /**
     * Mirror of solveForConst with the rounding steps swapped: div-1 is added for non-negative
     * k*div and mul-1 subtracted for a negative remainder. For 2x/1 against 7 the steps give 7, 7
     * and 7/2 = 3, where solveForConst gives 4. Against -7, k drops to -8 and -8/2 = -4.
     */
    public static long solveForConstCeiling(Linear l, long k) {
        //mul > 0, div > 0
        int mul = l.mul;
        int add = l.add;
        int div = l.div;
        // mul * x + add < k * div
        k = k * div;
        // mul * x < k * div - add
        if (k >= 0) {
            k += (div - 1);
        }
        k -= add;
        // mul * x < k
        if (k < 0) {
            k -= (mul - 1);
        }
        k = k / mul;
        return k;
    }

    /**
     * @remarks <p>add the constraint <code>l op r</code>, where
     * <code>l.var > r.var</code></p>
     */
    private MBoolean addSymbolic(RelOp op, Deriv l, Deriv r) {
        assert l.var > r.var :
            "r.var = " + r.var + ", l.var = " + l.var;
        // EQ goes straight to replaceSymbol, which returns MAYBE without checking existing bounds.
        switch (op) {
            case EQ:
                return replaceSymbol(l, r);
            case NE:
                /* Don't care */
                return MBoolean.MAYBE;
            default:
                return addSymbolicInequal(op, l, r);
        }
    }

    /**
     * Follows equivs until an unmapped var or a constant. With equivs {5 -> Deriv(2, t)}, Deriv(5,
     * f) becomes Deriv(2, compose(f, t)). If 2 then maps to Const 4, the result is Const of that
     * composed function evaluated at 4. Any non-Const expression is taken to be a Deriv.
     */
    private Expr getCanonical(Expr e) {
        if (e instanceof Const) {
            return e;
        } else {
            Deriv d = (Deriv) Util.cast(e);
            while (true) {
                Expr eq = equivs.get(d.var);
                if (eq == null) {
                    return d;
                } else {
                    if (eq instanceof Const) {
                        /* This is a const: the function is applied to it. */
                        return Const.mk(d.func.eval(((Const) eq).value));
                    } else {
                        Deriv t = (Deriv) eq;
                        Linear f = compose(d.func, t.func);
                        d = new Deriv(t.var, f);
                    }
                }
            }
        }
    }

    /**
     * Precondition: var has no equivalence yet. Only bounds of other vars that mention var are
     * pushed; var's own constant bounds stay where they are.
     */
    private MBoolean replaceConst(int var, Const k) {
        assert equivs.get(var) == null : equivs.get(var);
        //record this equiv
        equivs.put(var, k);
        //push down new const bound
        pushConstBounds(LOWER, var, k);
        pushConstBounds(UPPER, var, k);
        return MBoolean.MAYBE;
    }

    /**
     * Each user stores bounds over var, and each one is turned into a constant bound on user by
     * solveForConst(f, k.value). That call can itself detect an equality for user and recurse
     * through replaceConst.
     */
    private void pushConstBounds(BoundType type, int var, Const k) {
        Set<Integer> users = symBoundsUsers[type.ordinal()].get(var);
        if (users == null) {
            return;
        }
        for (Integer user : users) {
            Set<Linear> bounds = symBounds[type.ordinal()].
                get(user).get(var);
            for (Linear f : bounds) {
                addConstBound(type, user, solveForConst(f, k.value));
            }
        }
    }

    /**
     * Requires l.var > r.var and neither var already mapped. The equivalence is recorded before
     * the bounds move, so later getCanonical calls already rewrite l.var.
     */
    private MBoolean replaceSymbol(Deriv l, Deriv r) {
        assert l.var > r.var : "l.var = " + l.var + ", r.var = " + r.var;
        assert equivs.get(l.var) == null : equivs.get(l.var);
        assert equivs.get(r.var) == null : equivs.get(r.var);
        //record this equiv
        Linear t = composeInverse(l.func, r.func);//l.var = t(r.var)
        equivs.put(l.var, new Deriv(r.var, t));

        //If there are stored const bounds for l.var,
        //pull them to r.var:
        pullConstBound(LOWER, l.var, r.var, t);
        pullConstBound(UPPER, l.var, r.var, t);

        //We don't forget symbolic bounds among those which l.var
        // depends on, nor those which depend on l.var

        //transfer symLower and symUpper from l.var to r.var
        //pull up symbolic bounds
        pullSymbolicBounds(LOWER, l.var, r.var, t);
        pullSymbolicBounds(UPPER, l.var, r.var, t);

        //push down symbolic bounds
        pushSymbolicBounds(LOWER, l.var, r.var, t);
        pushSymbolicBounds(UPPER, l.var, r.var, t);

        return MBoolean.MAYBE;
    }

    /**
     * fromVar = t(toVar), so fromVar < K becomes t(toVar) < K, and solveForConst gives the
     * matching threshold on toVar; lower bounds work the same way with >=.
     */
    private void pullConstBound(BoundType type, int fromVar, int toVar,
                                Linear t) {
        Const k = constBounds[type.ordinal()].get(fromVar);
        if (k == null) {
            return;
        }
        addConstBound(type, toVar, solveForConst(t, k.value));
    }

    /**
     * A bound fromVar < f(defVar) with fromVar = t(toVar) is re-expressed as a bound on toVar over
     * the same defVar through solveForSymbolic(t, f). addSymbolicBound asserts toVar > defVar for
     * each entry.
     */
    private void pullSymbolicBounds(BoundType type, int fromVar, int toVar,
                                    Linear t) {
        Map<Integer, Set<Linear>> fromBounds = symBounds[type.ordinal()].
            get(fromVar);
        if (fromBounds == null) {
            return;
        }
        for (Map.Entry<Integer, Set<Linear>> entry : fromBounds.entrySet()) {
            int var = entry.getKey();
            for (Linear f : entry.getValue()) {
                addSymbolicBound(type, toVar, var, solveForSymbolic(t, f));
            }
        }
    }

    /**
     * A bound user < f(fromVar) becomes user < f(t(toVar)) = compose(f, t). Because user > fromVar
     * > toVar, the var > defVar order holds.
     */
    private void pushSymbolicBounds(BoundType type, int fromVar, int toVar,
                                    Linear t) {
        Set<Integer> users = symBoundsUsers[type.ordinal()].get(fromVar);
        if (users == null) {
            return;
        }
        for (Integer user : users) {
            Set<Linear> bounds = symBounds[type.ordinal()].
                get(user).get(fromVar);
            for (Linear f : bounds) {
                addSymbolicBound(type, user, toVar, compose(f, t));
            }
        }
    }

    /**
     * @param ld A linear
     * @param rd Another linear
     * @param op Inequality operation
     */
    private MBoolean addSymbolicInequal(RelOp op, Deriv ld, Deriv rd) {
        Linear l = ld.func;
        Linear r = rd.func;
        int lmul = l.mul;
        int ladd = l.add;
        int ldiv = l.div;
        int rmul = r.mul;
        int radd = r.add;
        int rdiv = r.div;
        boolean changed = false;
        if (lmul < 0) {
            //negate both sides
            lmul = -lmul;
            ladd = -ladd;
            op = op.reverse();
            rmul = -rmul;
            radd = -radd;
            changed = true;
        }
        if (ldiv < 0) {
            // l / -d < -r / -d
            // (-d) * l > (-d) * r
            ldiv = -ldiv;
            op = op.reverse();
            rdiv = -rdiv;
            changed = true;
        }
        if (changed) {
            l = new Linear(lmul, ladd, ldiv);
            r = new Linear(rmul, radd, rdiv);
        }
        //lmul > 0, ldiv > 0
        switch (op) {
            case LT:
                return addSymbolicBound(
                    UPPER, ld.var, rd.var,
                    solveForSymbolic(l, r)
                );
            case LE:
                return addSymbolicBound(
                    UPPER, ld.var, rd.var,
                    solveForSymbolic(l, plusOne(r))
                );
            case GT:
                return addSymbolicBound(
                    LOWER, ld.var, rd.var,
                    solveForSymbolic(l, plusOne(r))
                );
            case GE:
                return addSymbolicBound(
                    LOWER, ld.var, rd.var,
                    solveForSymbolic(l, r)
                );
            default:
                assert false : "op = " + op;
        }
        return MBoolean.MAYBE;
    }

    /**
     * @return <code>f + 1</code>
     */
    private static Linear plusOne(Linear f) {
        // Adding div to the numerator adds exactly 1 to (mul*y + add)/div before any rounding:
        // (1,3,2) becomes (1,5,2).
        return new Linear(f.mul, f.add + f.div, f.div);
    }

    /**
     * Never returns null. Missing containers are created and inserted, so even the read of the
     * opposite map in addSymbolicBound leaves empty entries behind.
     */
    private Set<Linear> getBounds(Map<Integer, Map<Integer, Set<Linear>>>
                                                 bounds, int var, int defVar) {
        assert var > defVar : "var = " + var + ", defVar = " + defVar;
        Map<Integer, Set<Linear>> vm = bounds.get(var);
        if (vm == null) {
            vm = new HashMap<Integer, Set<Linear>>();
            bounds.put(var, vm);
            Set<Linear> s = new HashSet<Linear>();
            vm.put(defVar, s);
            return s;
        } else {
            Set<Linear> s = vm.get(defVar);
            if (s == null) {
                s = new HashSet<Linear>();
                vm.put(defVar, s);
            }
            return s;
        }
    }

    /**
     * Creates and stores an empty user set on first use of var.
     */
    private Set<Integer> getUsers(Map<Integer, Set<Integer>> users, int var) {
        Set<Integer> varUsers = users.get(var);
        if (varUsers == null) {
            varUsers = new HashSet<Integer>();
            users.put(var, varUsers);
        }
        return varUsers;
    }

    /* Add containers & users */
    private MBoolean addSymbolicBound(BoundType type, int var, int defVar,
                                      Linear bound) {
        Map<Integer, Map<Integer, Set<Linear>>> like = symBounds[type.
            ordinal()];
        Map<Integer, Map<Integer, Set<Linear>>> opposite = symBounds[type.
            opposite().ordinal()];
        MLinearComparator stronger = type.stronger;

        assert var > defVar : "var = " + var + ", defVar = " + defVar;

        //Check for a contradiction with the opposite bounds:
        Set<Linear> oppositeBounds = getBounds(opposite, var, defVar);
        for (Linear existing : oppositeBounds) {
            if (stronger.compare(existing, bound) ==
                MBoolean.FALSE) {
                //existing leaves no value:
                /*
                v1 <= v2
                v1 > v2 + 5
                (contradiction)
                */
                return MBoolean.FALSE;
            }
        }
        Set<Linear> likeBounds = getBounds(like, var, defVar);
        boolean eliminatedExisting = false;
        // TRUE drops a weaker same-slope bound. FALSE means an existing one is at least as strong,
        // including an equal one, so the new bound is implied. Since each add either replaces or
        // rejects a same-slope bound, a set holds at most one per slope, which is what the assert
        // relies on.
        for (Iterator<Linear> it = likeBounds.iterator(); it.hasNext(); ) {
            Linear existing = it.next();
            switch (stronger.compare(bound, existing)) {
                case TRUE:
                    eliminatedExisting = true;
                    /* Existing is eliminated. */
                    it.remove();
                    break;
                case FALSE:
                    assert !eliminatedExisting;
                    return MBoolean.TRUE;
                default:
                    break;
            }
        }
        //add relation
        likeBounds.add(bound);

        //record var as a user of defVar:
        getUsers(symBoundsUsers[type.ordinal()], defVar).add(var);
        return MBoolean.MAYBE;
    }

    /* Compose. */
    private Linear solveForSymbolic(Linear f, Linear g) {
        //In inequalities, we have to take the floor value.
        return composeInverseFloor(f, g);
    }

    /**
     * Differs from composeInverse's add by g.div * (1 - f.mul), a term that is zero when f.mul is
     * 1. For f = (2,0,1) and g = (1,0,1) the steps give mul 1, add 0 + 1*(1-0-2) = -1 and div 2,
     * so the result is (y-1)/2.
     */
    private Linear composeInverseFloor(Linear f, Linear g) {
        int mul = g.mul * f.div;
        int add = g.add * f.div + g.div * (1 - f.add - f.mul);
        int div = g.div * f.mul;
        return new Linear(mul, add, div);
    }

    /**
     * Solves (f.mul*x + f.add)/f.div = (g.mul*y + g.add)/g.div for x by cross-multiplying, with no
     * rounding term.
     */
    private Linear composeInverse(Linear f, Linear g) {
        int mul = g.mul * f.div;
        int add = g.add * f.div - f.add * g.div;
        int div = g.div * f.mul;
        return new Linear(mul, add, div);
    }

    /**
     * Multiplies out f's numerator over g. For f = (2,1,1) and g = (1,4,2): mul = 2, add = 2*4 +
     * 1*2 = 10 and div = 2, giving (2x + 10)/2.
     */
    private Linear compose(Linear f, Linear g) {
        //f(g(x))
        int mul = f.mul * g.mul;
        int add = f.mul * g.add + f.add * g.div;
        int div = f.div * g.div;
        return new Linear(mul, add, div);
    }

    /**
     * Uses the same canonicalisation and var ordering as add. When both sides are constants, an
     * empty list stands for a true constraint and null for a false one.
     */
    public List<Constraint> check(Constraint c) {
        Expr left = getCanonical(c.left);
        Expr right = getCanonical(c.right);
        RelOp op = c.op;
        if (left instanceof Const) {
            if (right instanceof Const) {
                assert false : c;
                return op.eval(((Const) left).value, ((Const) right).value) ?
                       Collections.<Constraint>emptyList() : null;
            }
            return checkConst(op.reverse(), (Deriv) right, (Const) left);
        }
        if (right instanceof Const) {
            return checkConst(op, (Deriv) left, (Const) right);
        }
        Deriv leftLin = (Deriv) Util.cast(left);
        Deriv rightLin = (Deriv) Util.cast(right);
        if (leftLin.var == rightLin.var) {
            //same var
            throw new RuntimeException("What to do for the same var?");
        } else {
            //make sure var of left > var of right
            return leftLin.var > rightLin.var ?
                   checkSymbolic(op, leftLin, rightLin) :
                   checkSymbolic(op.reverse(), rightLin, leftLin);
        }
    }

    private List<Constraint> checkConst(RelOp op, Deriv d, Const c) {
        throw new RuntimeException("I saved the best part for you.");
    }

    private List<Constraint> checkSymbolic(RelOp op, Deriv a, Deriv b) {
        throw new RuntimeException("Don't you feel lucky?");
    }

    public void dump(Writer out, Map<Integer, String> varNames) {
        dump(new IndentPrinter(out), varNames);
    }

    public void dump(PrintStream out, Map<Integer, String> varNames) {
        dump(new IndentPrinter(out), varNames);
    }

    /**
     * Prints the four bound maps in a fixed order; equivs and the user maps are not printed.
     */
    public void dump(IndentPrinter out, Map<Integer, String> varNames) {
        out.println("--- Constant Upper ---");
        dumpConst(out, varNames, constUpper, UPPER);
        out.println("--- Constant Lower ---");
        dumpConst(out, varNames, constLower, LOWER);
        out.println("--- Symbolic Upper ---");
        dumpSymbolic(out, varNames, symUpper, UPPER);
        out.println("--- Symbolic Lower ---");
        dumpSymbolic(out, varNames, symLower, LOWER);
    }

    /**
     * One line per variable: its name, the bound type's operator and the constant.
     */
    public void dumpConst(PrintWriter out, Map<Integer, String> varNames,
                          Map<Integer, Const> bounds, BoundType type) {
        for (Map.Entry<Integer, Const> entry : bounds.entrySet()) {
            out.println(getVarName(varNames, entry.getKey()) + " " + type.op + " " +
                entry.getValue().value);
        }
    }

    /**
     * Variables without an entry in varNames print as their number in braces, for example {3}.
     */
    public String getVarName(Map<Integer, String> varNames, Integer var) {
        String name = varNames.get(var);
        if (name == null) {
            name = "{" + var + "}";
        }
        return name;
    }

    /**
     * One line per stored linear, with the bound rendered by Linear.toString using the defVar's
     * printed name.
     */
    public void dumpSymbolic(PrintWriter out, Map<Integer, String> varNames,
                             Map<Integer, Map<Integer, Set<Linear>>> bounds,
                             BoundType type) {
        for (Map.Entry<Integer, Map<Integer, Set<Linear>>> e1 :
            bounds.entrySet()) {
            //v1 > 3 + v4
            String v1 = getVarName(varNames, e1.getKey());
            for (Map.Entry<Integer, Set<Linear>> e2 : e1.getValue().
                entrySet()) {
                String v2 = getVarName(varNames, e2.getKey());
                for (Linear f : e2.getValue()) {
                    out.print(v1);
                    out.print(" ");
                    out.print(type.op);
                    out.print(" ");
                    out.print(f.toString(v2));
                    out.println();
                }
            }
        }
    }

    /**
     * Pairs each side with its stored operator and its strength test. Lower bounds are inclusive
     * (GE) and tighten when larger; upper bounds are exclusive (LT) and tighten when smaller.
     */
    private static enum BoundType {
        LOWER(RelOp.GE, MLinearComparator.GREATER_THAN),
        UPPER(RelOp.LT, MLinearComparator.LESS_THAN);

        public final RelOp op;
        public final MLinearComparator stronger;

        BoundType(RelOp op, MLinearComparator stronger) {
            this.op = op;
            this.stronger = stronger;
        }

        public BoundType opposite() {
            if (this == LOWER) {
                return UPPER;
            } else {
                if (this == UPPER) {
                    return LOWER;
                } else {
                    assert false : this;
                    return this;
                }
            }
        }
    }

    /**
     * Three-valued result. From the solver, TRUE means implied, FALSE means contradicted and MAYBE
     * covers the rest. From comparators, MAYBE means the two bounds cannot be ordered.
     */
    public static enum MBoolean {
        TRUE, FALSE, MAYBE;

        public static MBoolean mk(boolean b) {
            return b ? TRUE : FALSE;
        }

        /**
         * FALSE wins over everything, then MAYBE; TRUE only when both are TRUE.
         */
        public static MBoolean and(MBoolean m1, MBoolean m2) {
            if (m1 == FALSE || m2 == FALSE) {
                return FALSE;
            }
            if (m1 == MAYBE || m2 == MAYBE) {
                return MAYBE;
            }
            assert m1 == TRUE : m1;
            assert m2 == TRUE : m2;
            return TRUE;
        }

        /**
         * TRUE wins over everything, then MAYBE; FALSE only when both are FALSE.
         */
        public static MBoolean or(MBoolean m1, MBoolean m2) {
            if (m1 == TRUE || m2 == TRUE) {
                return TRUE;
            }
            if (m1 == MAYBE || m2 == MAYBE) {
                return MAYBE;
            }
            assert m1 == FALSE : m1;
            assert m2 == FALSE : m2;
            return FALSE;
        }

        /**
         * Swaps TRUE and FALSE and keeps MAYBE; the result depends only on the argument m.
         */
        public MBoolean inverse(MBoolean m) {
            switch (m) {
                case TRUE:
                    return FALSE;
                case FALSE:
                    return TRUE;
                case MAYBE:
                    return MAYBE;
                default:
                    assert false : m;
                    return m;
            }
        }
    }

    /* Since we assume multipliers are positive,
     * this is a partial order. */
    public static interface Order {

        public MBoolean compare(Linear linearLeft, Linear linearRight);
    }

    /* Tells whether one bound is stronger than another. */
    public static abstract class MLinearComparator {

        /**
         * Decides only when both linears share mul and div, by comparing add: (1,6,1) against
         * (1,5,1) gives TRUE, while (2,0,1) against (1,0,1) gives MAYBE.
         */
        public static final MLinearComparator GREATER_THAN = new
            MLinearComparator() {
                public MBoolean compare(Linear l, Linear r) {

                    //ai + c > bi + d <=> ai + c - bi - d > 0
                    //<=> (a - b) * i + (c - d) > 0
                    if (l.mul == r.mul && l.div == r.div) {
                        //same slope: c > d
                        return MBoolean.mk(l.add > r.add);
                    } else {
                        return MBoolean.MAYBE;
                    }
                }

                public boolean compare(long a, long b) {
                    return a > b;
                }
            };

        /**
         * Same rule as GREATER_THAN with the order reversed: for equal mul and div, the smaller
         * add is the stronger upper bound.
         */
        public static final MLinearComparator LESS_THAN = new
            MLinearComparator() {
                public MBoolean compare(Linear left, Linear right) {
                    //left is lower than right <=> bi + d - ai - c > 0
                    //<=> (b - a) * i + (d - c) > 0

                    if (left.mul == right.mul && left.div == right.div) {
                        //same slope: c < d
                        return MBoolean.mk(left.add < right.add);
                    } else {
                        return MBoolean.MAYBE;
                    }
                }

                public boolean compare(long a, long b) {
                    return a < b;
                }
            };

        /**
         * addSymbolicBound uses the three-valued linear form, and addConstBound uses the
         * two-valued long form.
         */
        public abstract MBoolean compare(Linear a, Linear b);

        public abstract boolean compare(long a, long b);
    }
}
