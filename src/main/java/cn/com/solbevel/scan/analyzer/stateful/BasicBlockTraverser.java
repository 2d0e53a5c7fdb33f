/*
 * Drives a forward pass over one function's basic-block graph using a BasicBlockVisitor. Blocks
 * are numbered in graph order and taken from a work list that prefers blocks with the fewest
 * queued blocks they depend on. After each visit, the visitor's outgoing states are merged into
 * the stored ones, and the successors that merge returns are queued. A block becomes complete once
 * all of its predecessors are complete, and a predecessor's stored state is dropped once all of
 * its successors are complete. All of this bookkeeping lives only for one visitFunctionBody call
 * and is cleared in its finally block.
 */
package cn.com.solbevel.scan.analyzer.stateful;

import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.scan.analyzer.preproc.BasicBlock;
import cn.com.solbevel.scan.analyzer.preproc.BasicBlockGraph;
import cn.com.solbevel.scan.ir.nodes.IRBlock;
import cn.com.solbevel.scan.ir.nodes.IRGoto;
import cn.com.solbevel.scan.ir.nodes.IRStatement;
import cn.com.solbevel.scan.util.Timer;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Traverses a basic-block graph with a visitor, propagating the outgoing states of each block to its successors.
 */
public class BasicBlockTraverser
{
	private final BasicBlockVisitor vis;
	/**
	 * maxThrows limits how many predecessors of a catch block are merged, and maxBlockVisits caps
	 * the visits to any one block; a value of zero or less becomes Integer.MAX_VALUE, which means
	 * no limit.
	 */
	private final long maxThrows, maxBlockVisits;
	private final String name;

	/**
	 * Sorted only by order, so two items with equal order would collide; this relies on the
	 * per-block indexes built in visitFunctionBody being unique.
	 */
	private final TreeSet<WorkListItem> workList = new TreeSet<WorkListItem>(WorkListItem.COMPARATOR);
	/**
	 * The latest merged outgoing state of each visited block, removed in markComplete once no
	 * successor can still read it.
	 */
	private final Map<BasicBlock, BasicBlockVisitor.StateMap> outgoingStates = new HashMap<BasicBlock, BasicBlockVisitor.StateMap>();
	private final Set<BasicBlock> completeBlocks = new HashSet<BasicBlock>();
	
	/**
	 * Visit count per block, checked against maxBlockVisits.
	 */
	private final HashMap<BasicBlock, Integer> blockVisitCounts = new HashMap<BasicBlock, Integer>();

	private int functionBlockVisitCount = 0;

	/**
	 * Distinct blocks ever queued, keyed by order; used only for the size in the log line.
	 */
	private TreeMap<Integer, BasicBlock> functionBlocks = new TreeMap<Integer, BasicBlock>();

	public BasicBlockTraverser(BasicBlockVisitor vis, String name)
	{
		this(vis, name, Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	public BasicBlockTraverser(BasicBlockVisitor vis, String name, long maxThrows, long maxBlockVisits)
	{
		this.vis = vis;
		this.maxThrows = maxThrows <= 0 ? Integer.MAX_VALUE : maxThrows;
		this.maxBlockVisits = maxBlockVisits <= 0 ? Integer.MAX_VALUE : maxBlockVisits;
		this.name = name;
	}

	protected void clearState()
	{
		workList.clear();
		outgoingStates.clear();
		completeBlocks.clear();
		functionBlockVisitCount = 0;
		functionBlocks.clear();
		blockVisitCounts.clear();
	}

	/**
	 * Picks by linear scan rather than by set order. It takes the fewest queued dependencies
	 * first, then the lower block dependency count, then fewer predecessors, then the lower id.
	 * For example, an item with depCount 0 beats one with depCount 1 whatever their ids. Callers
	 * must check moreBlocks first.
	 */
	protected BasicBlock popBlock()
	{
		WorkListItem nextItem = null;
		for (WorkListItem item : workList)
		{
			if (nextItem == null)
			{
				nextItem = item;
			}
			else
			{
				if (item.getDepCount() < nextItem.getDepCount()
						|| (item.getDepCount() == nextItem.getDepCount() &&
						(item.getBlock().getDependencyCount() < nextItem.getBlock().getDependencyCount() ||
								(item.getBlock().getDependencyCount() == nextItem.getBlock().getDependencyCount() &&
								(item.getBlock().getPreds().size() < nextItem.getBlock().getPreds().size() ||
								(item.getBlock().getPreds().size() == nextItem.getBlock().getPreds().size() &&
								item.getBlock().id() < nextItem.getBlock().id())))))
				)
				{
					nextItem = item;
				}
			}
		}
		workList.remove(nextItem);
		// Any queued block that depends on the removed one now has one fewer pending dependency.
		for (WorkListItem item : workList)
		{
			if (item.getBlock().depends(nextItem.getBlock()))
			{
				item.setDepCount(item.getDepCount() - 1);
			}
		}
		// Counts every pop, including pops that visitFunctionBody then skips because of the visit
		// cap.
		functionBlockVisitCount++;
		return nextItem.getBlock();
	}

	/**
	 * A block already waiting in the list is not added twice, so repeated pushes fold into one
	 * pending visit. The new item's depCount counts the queued blocks it depends on, plus one if
	 * it depends on itself, and each queued block that depends on it gains one.
	 */
	protected void pushBlock(int order, BasicBlock block)
	{
		assert block != null;
		// Still guards against null when assertions are disabled.
		if (block == null) return;
		for (WorkListItem item : workList)
		{
			if (item.getBlock() == block) return;
		}

		WorkListItem newItem = new WorkListItem(order, block);
		for (WorkListItem item : workList)
		{
			if (item.getBlock().depends(block))
			{
				item.setDepCount(item.getDepCount() + 1);
			}
			if (block.depends(item.getBlock()))
			{
				newItem.setDepCount(newItem.getDepCount() + 1);
			}
		}
		if (block.depends(block))
		{
			newItem.setDepCount(newItem.getDepCount() + 1);
		}
		workList.add(newItem);
		functionBlocks.put(order, block);
	}

	protected boolean moreBlocks()
	{
		return !workList.isEmpty();
	}

	protected boolean isComplete(BasicBlock block)
	{
		return completeBlocks.contains(block);
	}

	/**
	 * For example, if predecessor P has successors A and B, completing A keeps P's state and
	 * completing B removes it.
	 */
	protected void markComplete(BasicBlock block)
	{
		completeBlocks.add(block);

		preds:
		for (BasicBlock pb : block.getPreds())
		{
			for (BasicBlock sb : pb.getSuccs())
			{
				if (!completeBlocks.contains(sb)) continue preds;
			}

			// all successors are complete
			// we don't need the outgoing state any more
			outgoingStates.remove(pb);
		}
	}

	protected BasicBlockVisitor.State getOutgoingState(BasicBlock from, BasicBlock to)
	{
		BasicBlockVisitor.StateMap sm = outgoingStates.get(from);

		// Returns null when from has no stored state, either because it has not been visited yet
		// or because its state was freed; visitBlock treats null as the empty state.
		return sm == null ? null : sm.getStateFor(to);
	}

	protected Collection<BasicBlock> mergeOutgoingState(BasicBlock block, BasicBlockVisitor.StateMap state)
	{
		assert state != null;

		// On the first store, the map is kept as given and every successor is returned for
		// scheduling; later merges return whatever existing.merge reports as needing a revisit,
		// which may be null.
		BasicBlockVisitor.StateMap existing = outgoingStates.get(block);

		if (existing == null)
		{
			outgoingStates.put(block, state);

			return block.getSuccs();
		}

		return existing.merge(state, block);
	}

	public void visitFunctionBody(IRBlock body, BasicBlockVisitor.State initialState, BasicBlockVisitor.State emptyState)
	{
		try
		{
			boolean hitMaxBlocks = false;

			BasicBlock root = body.getBasicBlock();
			HashMap<BasicBlock, Integer> bbIndex = new HashMap<BasicBlock, Integer>();
			BasicBlockGraph bbg = root.getBasicBlockGraph();
			int i = 0;
			// The graph's iteration order gives each block a unique index, which serves as its
			// work-list order.
			for (BasicBlock b : bbg) bbIndex.put(b, i++);
			int order = bbIndex.get(root);
			pushBlock(order, root);

			while (moreBlocks())
			{
				BasicBlock blk = popBlock();
				Integer visitCount = blockVisitCounts.get(blk);
				if (visitCount == null)
				{
					blockVisitCounts.put(blk, 1);
				}
				else
				{
					// Once a block has used maxBlockVisits visits, further pops of it neither
					// visit nor propagate. With a cap of 3, the fourth pop is skipped and the log
					// line is flagged.
					if (visitCount >= maxBlockVisits)
					{
						Timer.incrementCounter(name + ".maxBlockVisits");
						hitMaxBlocks = true;

						continue;
					}
					else
					{
						blockVisitCounts.put(blk, visitCount + 1);
					}
				}
				
				Timer.incrementCounter(name + ".BasicBlockVisits");

				// false only when a capped catch block finds no state on its last predecessor;
				// nothing is then propagated.
				if (visitBlock(blk, root, initialState, emptyState))
				{
					BasicBlockVisitor.StateMap outgoing = vis.getOutgoing();

					Collection<BasicBlock> updated;

					if (Profiler.isEnableMergingProfiling())
					{
						Timer.incrementCounter(name + ".MergingOutGoingState");
						Timer.push(name + ".MergingOutGoingState");
					}
					try
					{
						updated = mergeOutgoingState(blk, outgoing);
						// A null result means nothing to reschedule; continue still runs the
						// finally, so the Timer push and pop stay balanced.
						if (updated == null) continue;
						for (BasicBlock succ : updated)
						{
							order = bbIndex.get(succ);
							pushBlock(order, succ);
						}
					}
					finally
					{
						if (Profiler.isEnableMergingProfiling())
							Timer.pop();
					}
				}
			}

			// The figure is visits per distinct block times 100; for example, 10 blocks and 15
			// visits log 150.
			MessageManager.logVerbose("function visit: " + functionBlocks.size() + " blocks, " +
					functionBlockVisitCount + " visits, " + Math.round(functionBlockVisitCount * 100f / functionBlocks.size()) + (hitMaxBlocks ? "*MAXBLOCKS*" : ""));
		}
		finally
		{
			// Runs even after an exception, so the next call starts with an empty work list and no
			// stored states.
			vis.setIncoming(null);
			clearState();
		}
	}

	private boolean visitBlock(BasicBlock blk, BasicBlock root, BasicBlockVisitor.State initialState, BasicBlockVisitor.State emptyState)
	{
		assert !isComplete(blk);

		// merge all incoming states
		BasicBlockVisitor.State incoming = null;
		// Stays true only if every predecessor is already complete, which holds trivially for a
		// block with none. The first predecessor's state is copied and the rest are merged in,
		// with emptyState standing in for any predecessor that has no state.
		boolean willComplete = true;

		if (blk.getNSTBlock().isCatchBlock() && blk.getPreds().size() > maxThrows)
		{
			// too many possible entry points
			MessageManager.logVerbose("Catch block at " + blk.getNSTBlock().getSourceInfo() + " has " + blk.getPreds().size() + " possible entry points");

			// use only the outgoing state of the last predecessor
			incoming = getOutgoingState(blk.getPreds().get(blk.getPreds().size() - 1), blk);

			if (incoming == null)
				return false;

			incoming = incoming.copyState();
			// This path never marks the block complete, so its predecessors keep their stored
			// states.
			willComplete = false;
		}
		else
		{
			for (BasicBlock pred : blk.getPreds())
			{
				boolean pComp = isComplete(pred);

				willComplete &= pComp;

				BasicBlockVisitor.State pout = getOutgoingState(pred, blk);

				if (incoming == null)
				{
					if (pout != null)
						incoming = pout.copyState();
					else
						incoming = emptyState.copyState();
				}
				else
				{
					if (pout != null)
						incoming.mergeState(pout, blk);
					else
						incoming.mergeState(emptyState, blk);
				}
			}
		}

		if (incoming == null)
		{
			// Only a block without predecessors reaches this point, and that must be the root,
			// which starts from initialState.
			assert blk == root;
			incoming = initialState;
		}

		// visit block
		vis.setIncoming(incoming);
		vis.beginBasicBlock(blk);

		IRStatement stmt = null;
		Iterator<IRStatement> stmtIterator = blk.iterator();
		while (stmtIterator.hasNext())
		{
			stmt = stmtIterator.next();
			stmt.accept(vis, null);
		}

		// except is only used by the assertion that a block ending in a goto to a catch block has
		// exactly one successor.
		boolean except = false;

		if (stmt instanceof IRGoto)
		{
			IRStatement target = ((IRGoto) stmt).getTarget();
			if (target instanceof IRBlock)
				except = ((IRBlock) target).isCatchBlock();
		}

		assert !except || blk.getSuccs().size() == 1;

		vis.endBasicBlock(blk);

		if (willComplete)
		{
			markComplete(blk);
		}

		return true;
	}

	/**
	 * Equality and hash use block identity, but the TreeSet orders and matches items only through
	 * COMPARATOR. depCount counts the queued blocks this block depends on.
	 */
	protected static class WorkListItem
	{
		private final BasicBlock block;
		private final int order;
		private int depCount = 0;
		public WorkListItem(int order, BasicBlock block)
		{
			this.block = block;
			this.order = order;
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o || (o instanceof WorkListItem && this.block == ((WorkListItem) o).block))
				return true;
			return false;
		}

		@Override
		public int hashCode()
		{
			return block.hashCode();
		}

		public int getDepCount() {
			return depCount;
		}

		public void setDepCount(int depCount) {
			this.depCount = depCount;
		}
		public int getOrder() {
			return order;
		}

		public BasicBlock getBlock()
		{
			return block;
		}

		public final static Comparator<WorkListItem> COMPARATOR = new Comparator<WorkListItem>()
		{
			@Override
			public int compare(WorkListItem o1, WorkListItem o2)
			{
				// Orders are block indexes counting up from 0, so the sign of the difference gives
				// ascending order.
				return o1.order - o2.order;
			}
		};
	}
}
