/*
 * Builds boolean condition trees over flag or label sets and evaluates them, folding constants as
 * the tree is built (partial evaluation). PEOperand is the node base; its and, or and not return
 * the shared COMPLETE_TRUE or COMPLETE_FALSE node when a result is already fixed, and build PEAnd,
 * PEOr or PENot nodes otherwise. PartialEvaluation wraps the root node and reports whether the
 * tree folded to a constant. evaluate gives a concrete boolean for one set, while isSatisfiable
 * gives a TriState from a core set and a possible set. Nodes are ordered by compareTo (class name,
 * then checked set, then subclass fields); equals and hashCode throw
 * UnsupportedOperationException.
 */
package cn.com.solbevel.java.rules;

import cn.com.solbevel.java.rules.flags.TaintFlag;
import cn.com.solbevel.java.rules.flags.TaintFlagSet;
import cn.com.solbevel.java.rules.label.LabelSet;
import cn.com.solbevel.util.TriState;
import cn.com.solbevel.util.Util;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

/**
 * 布尔变量求值器.采用 partial evaluation 确认变量的真值
 */
public class ConditionEvaluator {
    /**
     * These two shared nodes are what and, or and not test against with ==, so folding in the base
     * methods works only on these exact instances.
     */
    public static final PEOperand COMPLETE_TRUE  = new PEComplete(Boolean.TRUE);
    public static final PEOperand COMPLETE_FALSE = new PEComplete(Boolean.FALSE);

    /**
     * LabelCheck expression for partial evaluation
     */
    public static class PELabelCheck extends PEOperand<LabelSet> {
        /**
         * Name of the label whose presence this node tests.
         */
        private String toCheck;


        public PELabelCheck(String toCheck) {
            // A label check tests no taint flags, so two label checks tie on the checked set and
            // are ordered by toCheck alone.
            super(TaintFlagSet.EMPTY_SET);
            this.toCheck = toCheck;
        }

        @Override
        public boolean evaluate(LabelSet labels) {
            return labels.containsLabel(toCheck);
        }

        @Override
        public TriState isSatisfiable(LabelSet coreFlags, LabelSet possibleFlags) {
            // Satisfiability is not defined for label checks, so isSatisfiable on a tree throws
            // once it reaches one of these nodes; PEAnd and PEOr skip their right operand after a
            // NO or YES from the left.
            throw new UnsupportedOperationException();
        }

        @Override
        public void collectCheckedValues(Collection<String> values) {
            values.add(toCheck);
        }

        @Override
        public String toString() {
            return new StringBuilder("labelcheck(").append(toCheck).append(")").toString();
        }

        @Override
        public final int compareTo(@NotNull PEOperand<?> o) {
            if (this == o) {
                return 0;
            }
            int cmp;
            if ((cmp = super.compareTo(o)) != 0) {
                return cmp;
            }

            // The cast is safe because super.compareTo returns 0 only when both class names are
            // equal.
            PELabelCheck lco = (PELabelCheck) o;

            if ((cmp = Util.compare(toCheck, lco.toCheck, 1)) != 0) {
                return cmp;
            }

            return 0;
        }
    }


    public static abstract class PEOperand<T> implements Serializable, Comparable<PEOperand<?>> {
        /**
         * Taint flags this subtree tests: empty for constants and label checks, built from both
         * operands in PEExp, and shared with the operand in PENot.
         */
        private TaintFlagSet checked;

        protected PEOperand(TaintFlagSet checked) {
            this.checked = checked;
        }

        /**
         * Satisfiable check
         * @param core  the core flags
         * @param possible possible flags
         */
        public abstract TriState isSatisfiable(T core, T possible);
        public abstract boolean evaluate(T flags);

        /*
         *  Should be overridden
         */
        public abstract String toString();

        /**
         * Folds constants before building a node: FALSE.and(x) gives COMPLETE_FALSE, TRUE.and(x)
         * gives x, and two non-constant operands give a new PEAnd.
         */
        public PEOperand<T> and(PEOperand<T> other) {
            if (this == COMPLETE_FALSE || other == COMPLETE_FALSE) {
                return COMPLETE_FALSE;
            }
            if (this == COMPLETE_TRUE) {
                return other;
            }
            if (other == COMPLETE_TRUE) {
                return this;
            }
            return new PEAnd(this, other);
        }

        /**
         * Mirrors and: TRUE.or(x) gives COMPLETE_TRUE, FALSE.or(x) gives x, and anything else
         * builds a PEOr.
         */
        public PEOperand<T> or(PEOperand<T> other) {
            if (this == COMPLETE_TRUE || other == COMPLETE_TRUE) {
                return COMPLETE_TRUE;
            }
            if (this == COMPLETE_FALSE) {
                return other;
            }
            if (other == COMPLETE_FALSE) {
                return this;
            }
            return new PEOr(this, other);
        }

        /**
         * Negating a shared constant gives the other constant, so the result is still foldable;
         * any other node is wrapped in PENot.
         */
        public PEOperand<T> not() {
            if (this == COMPLETE_TRUE) {
                return COMPLETE_FALSE;
            }
            if (this == COMPLETE_FALSE) {
                return COMPLETE_TRUE;
            }
            return new PENot(this);
        }

        /**
         * Returns true at the first checked flag whose name Rules reports as FlagType.SPECIFIC; an
         * empty checked set gives false.
         */
        protected boolean checksSpecificFlag() {
            Iterator iterator = checked.iterator();
            while (iterator.hasNext()) {
                TaintFlag checkFlag = (TaintFlag) iterator.next();
                if (Rules.getFlagType(checkFlag.getName()) == Rules.FlagType.SPECIFIC) {
                    return true;
                }
            }
            return false;
        }

        /**
         * By default a node adds nothing; label checks add their name, and binary and negation
         * nodes forward the call to their operands.
         */
        public void collectCheckedValues(Collection<String> values) {

        }

        /**
         * Any call throws, including calls made by collections such as List.contains, so nodes
         * have to be compared with compareTo.
         */
        public boolean equals(Object obj) {
            throw new UnsupportedOperationException();
        }

        public int hashCode() {
            throw new UnsupportedOperationException();
        }

        /**
         * Nodes of different kinds are ordered by class name first; subclass compareTo methods
         * call this and cast the other node only after it returns 0.
         */
        @Override
        public int compareTo(@NotNull PEOperand<?> o) {
            if (this == o) {
                return 0;
            }
            int cmp;
            if ((cmp = Util.compare(
                    getClass().getName(), o.getClass().getName(), 1)) != 0) {
                return cmp;
            }
            if ((cmp = Util.compare(checked, o.checked, 1)) != 0) {
                return cmp;
            }
            return 0;
        }

        public TaintFlagSet getChecked() {
            return checked;
        }

        public void setChecked(TaintFlagSet checked) {
            this.checked = checked;
        }
    }


    public static class PartialEvaluation<T> implements Serializable, Comparable<PartialEvaluation<?>> {
        private PEOperand<T> partial;

        public PartialEvaluation(PEOperand<T> partial) {
            // A null root is rejected, so later calls never have to check partial for null.
            if (partial == null) {
                throw new NullPointerException();
            }

            this.partial = partial;
        }

        /**
         * True only when the tree folded to PEComplete, for example after
         * COMPLETE_TRUE.and(COMPLETE_FALSE).
         */
        public boolean isComplete() {
            return partial instanceof PEComplete;
        }

        public boolean result() {
            // Precondition: isComplete() is true; any other root fails the cast with
            // ClassCastException.
            return ((PEComplete)partial).isValue();
        }

        public boolean evaluate(T flags) {
            return partial.evaluate(flags);
        }

        public boolean isSatisfiable(T core, T possible) {
            // Any answer other than NO counts as satisfiable, so an undecided TriState also
            // returns true.
            return !partial.isSatisfiable(core, possible).equals(TriState.NO);
        }

        @Override
        public String toString() {
            return partial.toString();
        }

        public boolean equals(Object obj) {
            throw new UnsupportedOperationException();
        }

        public int hashCode() {
            throw new UnsupportedOperationException();
        }

        @Override
        public int compareTo(@NotNull PartialEvaluation<?> o) {
            if (this == o) {
                return 0;
            }
            return partial.compareTo(o.partial);
        }
    }


    /**
     * Base for the binary nodes; it holds the left and right operands and orders nodes by them
     * after the base comparison.
     */
    private static abstract class PEExp<T> extends PEOperand<T> {
        private PEOperand<T> left;
        private PEOperand<T> right;

        public PEExp(PEOperand<T> left, PEOperand<T> right) {
            // The checked set is fixed here from both operands; setA and setB do not rebuild it.
            super(new TaintFlagSet(left.getChecked(), right.getChecked()));

            this.left = left;
            this.right = right;
        }

        @Override
        public void collectCheckedValues(Collection<String> values) {
            // Left values are collected before right values, so the collection gets them in
            // left-to-right order.
            left.collectCheckedValues(values);
            right.collectCheckedValues(values);
        }

        @Override
        public final int compareTo(@NotNull PEOperand<?> o) {
            if (this == o) {
                return 0;
            }
            int cmp;
            if ((cmp = super.compareTo(o)) != 0) {
                return cmp;
            }

            // PEAnd and PEOr have different class names, so an AND is never compared field by
            // field with an OR; the cast runs only for nodes of the same class.
            PEExp<?> eo = (PEExp<?>) o;

            if ((cmp = Util.compare(left, eo.left, 1)) != 0) {
                return cmp;
            }
            if ((cmp = Util.compare(right, eo.right, 1)) != 0) {
                return cmp;
            }

            return 0;
        }

        public PEOperand<T> getA() {
            return left;
        }

        public void setA(PEOperand<T> left) {
            this.left = left;
        }

        public PEOperand<T> getB() {
            return right;
        }

        public void setB(PEOperand<T> right) {
            this.right = right;
        }
    }


    private static final class PEAnd<T> extends PEExp<T> {
        public PEAnd(PEOperand<T> left, PEOperand<T> right) {
            super(left, right);
        }


        @Override
        public TriState isSatisfiable(T core, T possible) {
            // A NO from the left operand decides the conjunction, so the right operand is not
            // asked at all.
            TriState x = getA().isSatisfiable(core, possible);
            if (x == TriState.NO) {
                return x;
            }
            return x.and(getB().isSatisfiable(core, possible));
        }

        @Override
        public boolean evaluate(T flags) {
            // Java && skips the right operand once the left is false.
            if (getA().evaluate(flags) && getB().evaluate(flags)) {
                return true; }
            return false;
        }

        @Override
        public String toString() {
            // Renders as "(a && b)", wrapping each binary node in parentheses so nesting stays
            // readable.
            return new StringBuilder("(").append(getA().toString()).append(" && ").append(getB().toString()).append(")")
                    .toString();
        }
    }


    private static final class PEOr<T> extends PEExp<T> {
        public PEOr(PEOperand<T> left, PEOperand<T> right) {
            super(left, right);
        }

        @Override
        public boolean evaluate(T flags) {
            if (getA().evaluate(flags) || getB().evaluate(flags)) {
                return true;
            }
            return false;
        }

        @Override
        public TriState isSatisfiable(T core, T possible) {
            // A YES from the left operand decides the disjunction; otherwise the two answers are
            // combined with TriState.or.
            TriState x = getA().isSatisfiable(core, possible);
            if (x == TriState.YES) {
                return x;
            }
            return x.or(getB().isSatisfiable(core, possible));
        }

        @Override
        public String toString() {
            return new StringBuilder("(").append(getA().toString()).append(" || ").append(getB().toString()).append(")")
                    .toString();
        }
    }


    private static final class PENot<T> extends PEOperand<T> {
        private PEOperand<T> op;

        public PENot(PEOperand<T> op) {
            // A negation tests the same flags as its operand, so it reuses that checked set.
            super(op.getChecked());

            this.op = op;
        }


        @Override
        public boolean evaluate(T flags) {
            return !op.evaluate(flags);
        }

        @Override
        public TriState isSatisfiable(T core, T possible) {
            // Inverts the operand's three-valued answer with TriState.not.
            return op.isSatisfiable(core, possible).not();
        }

        @Override
        public void collectCheckedValues(Collection<String> values) {
            op.collectCheckedValues(values);
        }

        @Override
        public String toString() {
            return new StringBuilder("!").append(op.toString()).toString();
        }

        @Override
        public int compareTo(@NotNull PEOperand<?> o) {
            if (this == o) {
                return 0;
            }
            int cmp;
            if ((cmp = super.compareTo(o)) != 0) {
                return cmp;
            }

            // The cast is safe because the base comparison returned 0, which means o is also a
            // PENot.
            PENot<?> no = (PENot<?>) o;

            if ((cmp = Util.compare(op, no.op, 1)) != 0) {
                return cmp;
            }

            return 0;
        }

        public PEOperand<T> getOp() {
            return op;
        }

        public void setOp(PEOperand<T> op) {
            this.op = op;
        }
    }

    private static final class PEComplete<T> extends PEOperand<T> {
        private boolean value;

        public PEComplete(boolean value) {
            // A constant tests no flags.
            super(TaintFlagSet.EMPTY_SET);

            this.value = value;
        }


        @Override
        public boolean evaluate(T flags) {
            return this.value;
        }

        @Override
        public TriState isSatisfiable(T possibleFlags, T toTaintedFlags) {
            // Both sets are ignored: true is always YES and false is always NO.
            return value ? TriState.YES : TriState.NO;
        }

        @Override
        public String toString() {
            return Boolean.toString(value);
        }

        @Override
        public PEOperand<T> and(PEOperand<T> other) {
            // Two constants fold to a shared node, e.g. true.and(false) gives COMPLETE_FALSE; a
            // non-constant operand goes to the base and, which checks identity with the shared
            // nodes.
            if (other instanceof PEComplete) {
                PEComplete<T> cc = Util.cast(other);

                return (value && cc.value) ? COMPLETE_TRUE : COMPLETE_FALSE;
            }
            return super.and(other);
        }

        @Override
        public PEOperand<T> or(PEOperand<T> other) {
            if (other instanceof PEComplete) {
                PEComplete<T> cc = Util.cast(other);

                // The result is false only when both are false, e.g. false.or(false) gives
                // COMPLETE_FALSE and false.or(true) gives COMPLETE_TRUE.
                return (!value && !cc.value) ? COMPLETE_FALSE : COMPLETE_TRUE;
            }
            return super.or(other);
        }

        @Override
        public PEOperand<T> not() {
            // Returns a shared node instead of building PENot, so a negated constant stays
            // complete.
            return value ? COMPLETE_FALSE : COMPLETE_TRUE;
        }

        @Override
        public int compareTo(@NotNull PEOperand<?> o) {
            if (this == o) {
                return 0;
            }
            int cmp;
            if ((cmp = super.compareTo(o)) != 0) {
                return cmp;
            }

            PEComplete<?> co = (PEComplete<?>) o;

            if ((cmp = Util.compare(value, co.value, 1)) != 0) {
                return cmp;
            }

            return 0;
        }

        public boolean isValue() {
            return value;
        }

        public void setValue(boolean value) {
            this.value = value;
        }
    }
}
