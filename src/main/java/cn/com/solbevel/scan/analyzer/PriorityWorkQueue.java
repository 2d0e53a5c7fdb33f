package cn.com.solbevel.scan.analyzer;

import cn.com.solbevel.java.common.ReloadingConfigHolder;
import cn.com.solbevel.java.util.LoggerUtil;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.util.Parallelizer;
import cn.com.solbevel.util.Util;
import cn.com.solbevel.util.fset.FSet;

import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implementation of WorkQueue for prioritized analyses. Priority is determined
 * by how many times each function has already been polled; functions polled
 * fewer times come first. This queue can be swapped out by implementing
 * getNewQueue() in a MultiVisitAnalyzer.
 */
public class PriorityWorkQueue implements Parallelizer.WorkQueue<FunMeta>
{
    /** The universe of all functions used to initialize the priority queue */
    protected final FSet<FunMeta> universe;

    /** The uniques, used to track what's queued and provide constant size */
    private final Set<FunMeta> uniques;

    /**
     * Job queue for prioritizing unanalyzed functions.
     */
    private final LinkedList<FunMeta> queue;

    /** How many times each function has been polled, used for prioritization */ 
    private final Map<FunMeta, Integer> counts;

    /**
     * Set when {@link #add(Set)} adds functions, cleared in
     * {@link #pollExcluding(Collection)} after sorting.
     */
    private boolean needsReSort;

    /** Built on the universe of the program. */
    public PriorityWorkQueue(@NotNull final FSet<FunMeta> initial)
    {
        this.universe = initial;
        // Mirrors exactly what is queued. size() reports it, and it blocks duplicate adds.
        this.uniques = new HashSet<>(initial);
        // Poll counts are keyed by object identity, while uniques uses equals.
        this.counts = new IdentityHashMap<>();
        this.queue = new LinkedList<>(initial);
        // True at start, so the first poll sorts. With all counts at 0, the stable sort keeps the
        // initial order.
        this.needsReSort = true;
    }

    /**
     * Compare the priority (poll count) of two meta objects, to see which one
     * comes before the other. Returns like a standard compare method.
     */
    protected int compare(FunMeta fm1, FunMeta fm2)
    {
        final int invoke1 = this.counts.getOrDefault(fm1, 0);
        final int invoke2 = this.counts.getOrDefault(fm2, 0);

        // Orders by ascending poll count. With counts 3 and 1 this gives 2, so fm2 comes first.
        // Missing entries count as 0.
        return invoke1 - invoke2;
    }

    /**
     * Number of queued functions.
     * @return the current size
     */
    @Override
    public int size()
    {
        return this.uniques.size();
    }

    /**
     * Poll this WorkQueue, and find the first element that's not within the
     * excluded set.
     * @param excluded the excluded list of elements
     * @return the next element if one exists, null otherwise
     */
    @Override
    @Nullable
    public FunMeta pollExcluding(final Collection<FunMeta> excluded)
    {
        // Once the analysis end flag is set, this always returns null and leaves the remaining
        // functions queued.
        if (ReloadingConfigHolder.isAnalysisEnd()){
            if (this.queue!=null)
                LoggerUtil.getLogger().error("方法分析超时,剩余方法数量:"+this.queue.size());
            else
                LoggerUtil.getLogger().error("方法分析超时,方法队列为null");
            return null;
        }

        // We need to re-sort the priority queue
        if (this.needsReSort)
        {
            // Polling increments counts but does not request a sort, so the order reflects counts
            // as of the last add.
            this.queue.sort(this::compare);
            this.needsReSort = false;
        }

        // Excluded functions are skipped but keep their position for later polls.
        final Iterator<FunMeta> iter = this.queue.iterator();
        while (iter.hasNext())
        {
            final FunMeta fm = iter.next();

            // Check to see if this function is excluded
            if (excluded.contains(fm))
                continue;

            // Found one - update meta and return
            iter.remove();
            // Removing from uniques lets the function be added again after it is polled.
            this.uniques.remove(fm);
            // The first poll records 1; each later poll adds 1.
            this.counts.merge(fm, 1, Integer::sum);
            return fm;
        }

        /* Return null if we can't find any functions. */
        return null;
    }

    /**
     * Add functions to the work queue. Only non-null functions from the
     * universe that are not already queued get added.
     */
    @Override
    public void add(@NotNull Set<FunMeta> schedule)
    {
        // -- All functions to schedule are non-null
        final List<FunMeta> toSchedule = schedule.stream()
                .filter(fm -> fm != null)
                .filter(fm -> this.universe.contains(fm))
                .filter(fm -> this.uniques.add(fm))
                .collect(Collectors.toList());

        // If toSchedule isn't empty, sort the work to add and add it
        if (!toSchedule.isEmpty())
        {
            // Make it as deterministic as possible
            toSchedule.sort(this::uniqueNameCompare);
            // Items reach here already filtered to be non-null, in the universe and not yet
            // queued. The uniques.add call in the filter both tests and records each one, so
            // duplicates within a schedule are dropped.
            this.queue.addAll(toSchedule);
            // New items are appended in name order. The next poll re-sorts by count, and the
            // stable sort keeps name order among equal counts.
            this.needsReSort = true;
        }
    }

    /**
     * Compare two function meta objects by their unique names.
     * @return Negative, positive, or zero indicating direction.
     */
    protected int uniqueNameCompare(FunMeta fm1, FunMeta fm2)
    {
        return Util.compare(
                fm1.getUniqueName(), fm2.getUniqueName(), 1);
    }
}
