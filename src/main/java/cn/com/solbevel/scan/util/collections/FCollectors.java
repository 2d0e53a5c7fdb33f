package cn.com.solbevel.scan.util.collections;

import cn.com.solbevel.util.fset.FHashSet;
import cn.com.solbevel.util.fset.FLinkedHashSet;
import cn.com.solbevel.util.fset.FList;
import cn.com.solbevel.util.fset.FSet;
import cn.com.solbevel.util.fset.FTreeList;
import cn.com.solbevel.util.fset.FTreeSet;

import java.util.Comparator;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;

/**
 * Collectors for {@code F}-collections.
 * They collect a stream of {@code T}s into functional lists and sets of {@code T}s
 * ({@link FTreeList}, {@link FHashSet}, {@link FTreeSet}, {@link FLinkedHashSet}).
 */
public class FCollectors {
    //generic collectors
    /**
     * A class used internally by the {@code FCollectors} class to implement collection of {@code F}s.
     */
    private static class Accumulator<E, F> {
        /**
         * Holds the current immutable value; each add replaces it with the adder's result.
         */
        private Accumulator(F init, BiFunction<F, E, F> adder, BiFunction<F, F, F> merger) {
            fobj = init;
            this.adder = adder;
            this.merger = merger;
        }

        /**
         * Synchronized because every collector here is CONCURRENT, so one accumulator may get add
         * calls from several threads at once. The field is volatile so raw sees the latest value.
         */
        private synchronized void add(E elem) { fobj = adder.apply(fobj, elem); }

        /**
         * Builds a new accumulator and changes neither input. This one's value goes on the left,
         * which keeps list order when parts are concatenated.
         */
        private Accumulator<E, F> merge(Accumulator<E, F> other) {
            return new Accumulator<>(merger.apply(fobj, other.fobj), adder, merger);
        }
        private F raw() { return fobj; }

        private volatile F fobj; //current value

        private final BiFunction<F, E, F> adder;
        private final BiFunction<F, F, F> merger;
    }

    /**
     * A class used internally by the {@code FCollectors} class to implement {@link Collector}s.
     * @param <E> the element type
     * @param <F> the {@code F} type being collected
     */
    private static class Impl<E, F> implements Collector<E, Accumulator<E, F>, F> {
        private Impl(F init, BiFunction<F, E, F> adder, BiFunction<F, F, F> merger, FSet<Characteristics> chars) {
            this.chars = chars;
            this.init = init;
            this.adder = adder;
            this.merger = merger;
        }

        /**
         * Every accumulator starts from the same init value, used as it is.
         */
        @Override public Supplier<Accumulator<E, F>>     supplier() { return () -> new Accumulator<>(init, adder, merger); }
        @Override public BiConsumer<Accumulator<E, F>, E> accumulator() { return (rec, x) -> rec.add(x); }
        @Override public BinaryOperator<Accumulator<E, F>> combiner() {
            return (rec, x) -> rec.merge(x);
        }

        @Override public Function<Accumulator<E, F>, F>    finisher() {
            return rec -> rec.raw();
        }

        @Override public Set<Characteristics> characteristics() { return chars; }

        private final FSet<Characteristics> chars;
        private final F init;
        private final BiFunction<F, E, F> adder;
        private final BiFunction<F, F, F> merger;
    }

    /**
     * With CONCURRENT alone, a stream shares one container across threads only when the stream
     * itself is unordered. Adding UNORDERED also allows this for ordered streams. The ordered
     * results (lists, linked sets) get CONC only.
     */
    private static final FSet<Collector.Characteristics> CONC = new FHashSet<>(Collector.Characteristics.CONCURRENT);
    private static final FSet<Collector.Characteristics> CONC_UNORDERED = CONC.with(Collector.Characteristics.UNORDERED);

    //functional lists
    /**
     * Returns a functional list constructor; use to collect data into a {@link FTreeList}
     * @param <E>   the element type
     * @return a collector which will collect incoming elements into a {@link FTreeList}
     *
     * @implNote implemented by concatenating every element in {@link FTreeList#emptyList()}
     */
    public static <E> Collector<E, ?, FList<E>>    toList() {
        return concatTo(FTreeList.emptyList());
    }

    /**
     * Returns a functional list collector which appends the incoming elements to an existing list
     * @param initial the initial state of the accumulator
     * @param <E>   the element type
     * @return a collector which will append incoming elements to the passed-in functional list
     */
    public static <E> Collector<E, ?, FList<E>> concatTo(FList<E> initial) {
        // withLast appends one element; concat puts the left part's elements before the right's.
        return new Impl<>(initial, FList::withLast, FList::concat, CONC);
    }

    /**
     * Provides a collector which allows lists of lists to be collected into a single concatenated list -- same
     * as repeatedly calling {@link FList#concat} on every list in the incoming stream.
     * @param <E> the type of the list contents
     * @return a collector for functional lists
     */
    @SuppressWarnings("unchecked")
    public static <E> Collector<FList<E>, ?, FList<E>> listsToList() {
        // Each incoming element is itself a list, so adding and merging are both concatenation.
        return new Impl<>(FTreeList.emptyList(), FList::concat, FList::concat, CONC);
    }

    //functional sets and maps
    public static <E> Collector<E, ?, FSet<E>> toSet() {
        return toHashSet();
    }

    public static <E> Collector<E, ?, FSet<E>> unionWith(FSet<E> initial) {
        // A linked hash set keeps insertion order, so it is not marked UNORDERED.
        return new Impl<>(initial, FSet::with, FSet::union, initial instanceof FLinkedHashSet ? CONC : CONC_UNORDERED);
    }

    public static <E> Collector<FSet<E>, ?, FSet<E>> setsToSet() {
        return new Impl<>(FHashSet.emptySet(), FSet::union, FSet::union, CONC_UNORDERED);
    }

    /**
     * Uses FTreeSet.emptySet, with no comparator given.
     */
    public static <E> Collector<E, ?, FSet<E>>  toTreeSet() {
        return new Impl<>(FTreeSet.emptySet(), FSet::with, FSet::union, CONC_UNORDERED);
    }

    /**
     * Returns a functional set collector; returns a {@link FTreeSet} in the order induced by the passed-in {@link
     * Comparator}
     * @param <E>   the element type
     * @return a collector which will collect incoming elements into a {@link FTreeSet}
     */
    public static <E> Collector<E, ?, FSet<E>>  toTreeSet(Comparator<E> comparator) {
        return new Impl<>(new FTreeSet<>(comparator), FSet::with, FSet::union, CONC_UNORDERED);
    }

    /**
     * Returns a functional set collector; returns an {@link FHashSet}.
     * @param <E>   the element type
     * @return a collector which will collect incoming elements into a {@link FHashSet}
     */
    public static <E> Collector<E, ?, FSet<E>>  toHashSet() {
        return new Impl<>(FHashSet.emptySet(), FSet::with, FSet::union, CONC_UNORDERED);
    }

    /**
     * Returns a functional set collector; returns an {@link FLinkedHashSet}
     * @param <E>   the element type
     * @return a collector which will collect incoming elements into a {@link FLinkedHashSet}
     */
    public static <E> Collector<E, ?, FSet<E>>  toLinkedHashSet() {
        return new Impl<>(FLinkedHashSet.emptySet(), FSet::with, FSet::union, CONC);
    }
}
