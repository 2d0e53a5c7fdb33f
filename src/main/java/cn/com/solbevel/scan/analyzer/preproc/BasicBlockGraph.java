package cn.com.solbevel.scan.analyzer.preproc;

import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.scan.analyzer.util.CfgRenderer;
import cn.com.solbevel.scan.ir.nodes.IRFunDecl;
import cn.com.solbevel.scan.util.graph.Graph;
import cn.com.solbevel.scan.util.graph.GraphB;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;

/**
 * A set of BasicBlock objects which compise a single method.
 * This class has the ultimate responsibility of generating
 * an efficient one-to-one indexed mapping between BasicBlock
 * instances and array indices.  It does this mainly via
 * the compact() method, which checks the BasicBlock#getDFSNum()
 * for each block and, if it is -1 (indicating unreachable),
 * removes it from the list.  Otherwise the block receives its
 * final ID reflecting its position in the list.
 *
 * Blocks can be looked up by index with #getBlockByIndex(int),
 * which is only valid after compaction.
 */
public class BasicBlockGraph implements Iterable<BasicBlock>, Serializable {

    private final IRFunDecl funDecl;
    private List<BasicBlock> blocks;
    /** First ID assigned to the method */
    private int rootID;

    /** How many times we have compacted this graph */
    private int compactionGeneration = 0;

    /**
     * Abstract super class for adaptors
     */
    public abstract static class GenericGraphAdapter implements GraphB<BasicBlock> {

        protected final BasicBlockGraph bbg;

        /**
         * Map from BasicBlock to int, backed by an array indexed by block index.
         */
        private static class MyMapToInt implements Graph.MapToInt<BasicBlock> {
            private final int[] array;
            public MyMapToInt(int numNodes) { this.array = new int[numNodes]; }
            @Override
            public int get(BasicBlock bb) { return this.array[bb.index()]; }
            @Override
            public void put(BasicBlock bb, int value)
            { this.array[bb.index()] = value; }
        }

        public GenericGraphAdapter(BasicBlockGraph bbg) {
            this.bbg = bbg;
        }

        /** A collection of all outgoing neighbours of @a node */
        protected abstract Collection<BasicBlock> getOutgoingCollection(BasicBlock node);
        protected abstract Collection<BasicBlock> getIncomingCollection(BasicBlock node);

        @Override
        public Iterable<BasicBlock> getOutgoing(BasicBlock node) {
            return this.getOutgoingCollection(node);
        }

        @Override
        public Iterable<BasicBlock> getIncoming(BasicBlock node) {
            return this.getIncomingCollection(node);
        }

        @Override
        public int getNumIncoming(BasicBlock node) {
            return this.getIncomingCollection(node).size();
        }

        @Override
        public int getNumOutgoing(BasicBlock node) {
            return this.getOutgoingCollection(node).size();
        }

        @Override
        public <V> Map<BasicBlock,V> createMap() {
            return new BlockMap<V>(this.bbg);
        }

        @Override
        public Graph.MapToInt<BasicBlock> createMapToInt() {
            // Sized so that every block index from 0 to getMaxIndex() has a slot. This is only
            // valid after compaction, which getMaxIndex() asserts.
            return new MyMapToInt(this.bbg.getMaxIndex() + 1);
        }

    }

    public BasicBlockGraph(IRFunDecl decl) {
        // A LinkedList makes iterator removal in compact() cheap. compact() replaces it with an
        // ArrayList for indexed access.
        this.blocks = new LinkedList<BasicBlock>();
        this.funDecl = decl;
    }

    public IRFunDecl getFunDecl() { return funDecl; }

    public int getRootID() {
       return this.rootID;
    }

    public BasicBlock getRootBlock() {
        return this.blocks.get(0);
    }

    public int getMaxIndex() {
        assert (this.compactionGeneration > 0);
        assert (this.blocks.get(this.blocks.size() - 1).getIndex() ==
                this.blocks.size() - 1);
        return this.blocks.size() - 1;
    }

    public int size() {
        return this.blocks.size();
    }

    public boolean isEmpty() {
        return this.blocks.isEmpty();
    }

    /**
     * VALID AFTER COMPACTION.
     *
     * Index is the array index of the final block, that is,
     * after elimination of unreachable blocks.
     */
    public BasicBlock getBlockByIndex(int index) {
        assert (this.compactionGeneration > 0);
        assert (this.blocks.get(index).index() == index);
        return this.blocks.get(index);
    }

    /** Registers a new block; only allowed before compaction. */
    void addBasicBlock(BasicBlock bb) {

        // After compaction every block's id equals rootID plus its position. Adding a block would
        // break that, so with assertions off the block is silently dropped.
        if (this.compactionGeneration > 0) {
            assert false;
            return;
        }

        this.blocks.add(bb);

        // The first block added is the root. getRootBlock() returns blocks.get(0).
        if (this.blocks.size() == 1)
            this.rootID = bb.id();
    }

    /**
     * Called by BasicBlockGraph.markDependencies().
     *
     * It goes through and eliminates un-reachable BasicBlocks,
     * assigns the final block IDs, and otherwise updates data
     * structures as needed.  @see BasicBlockGraph class header for more info.
     */
    void compact() {
        assert !this.blocks.isEmpty();

        assert this.blocks.get(0).id() == this.rootID;
        assert this.blocks.get(0).getPreds().isEmpty();

        int lastID = -1;
        int index = 0;

        for (Iterator<BasicBlock> it = this.blocks.iterator();
             it.hasNext();)
        {
            BasicBlock bb = it.next();

            // Blocks must be in strictly increasing creation-id order, or final IDs would not
            // track list order.
            assert lastID < bb.id() :
                   "BB "+bb.id()+" created after "+lastID;

            // A DFS number of -1 marks an unreachable block. Removing it before numbering keeps
            // the final IDs contiguous. With rootID 10 and ids 10, 11, 12, 13 where 11 is
            // unreachable, the final IDs are 10, 11, 12.
            if (bb.getDFSNum() == -1) {
                it.remove();
                continue;
            }
            lastID = bb.id();
            bb.setFinalID(this.rootID + index++);
        }

        // compactedCorrectly() asserts RandomAccess, and getBlockByIndex() does get(index), so the
        // list must be array-backed from here on.
        this.blocks = new ArrayList<BasicBlock>(this.blocks);
        // BlockMaps record this generation, and their asserts reject use after another compaction
        // renumbers the blocks.
        this.compactionGeneration += 1;

        // compactedCorrectly() returns true or fails an assert, so it only runs when assertions
        // are enabled.
        assert this.compactedCorrectly();
    }

    private boolean compactedCorrectly() {
        assert this.compactionGeneration > 0;
        assert this.blocks instanceof RandomAccess;

        for (int i = 0; i < this.blocks.size(); i++) {
            BasicBlock bb = this.blocks.get(i);

            assert bb.id() == (this.rootID + i) :
                   "BB "+bb.id()+" at index "+i+" from root "+this.rootID;
        }

        return true;
    }

    int getCompactionGeneration() {
        return this.compactionGeneration;
    }


    public void markDependencies() {
        // Every call compacts again and bumps the generation, which makes existing BlockMaps
        // stale.
        this.compact();

        assert this.getRootBlock().getPreds().isEmpty();

        // Post-order numbers may go up to 2 * the number of blocks.
        int arraySize = this.size() * 2;

        // In this array, we store all the blocks in post-order
        // order, so that predecessors always appear *after* their
        // successors.  Entry 0 is not used.  Each time we go through,
        // we null out the ones which are part of an SCC that we've
        // processed already.
        BasicBlock[] bbArray = new BasicBlock[arraySize];
        for (BasicBlock bb : this.blocks) {
            // Each block sits at its post-order number. The assert below requires slot 0 to stay
            // empty.
            bbArray[bb.getDFSPostNum()] = bb;
        }
        assert bbArray[0] == null;

        // Keeps track of the SCCs we find.  Indexed
        // by the post-order number of the block.
        SCC[] sccArray = new SCC[arraySize];
        List<SCC> sccs = new ArrayList<SCC>();

        // Used by findSCC() to track which nodes to visit.
        ArrayList<BasicBlock> dfsStack = new ArrayList<BasicBlock>();

        // Used by findSCC() to track which SCCs we have already added
        // new successors to in this pass.  Maps from SCC index to
        // the index of the SCC for which we added the link.
        int[] linkedSccs = new int[arraySize];

        // Go from the end back to the start.
        for (int i = bbArray.length - 1; i >= 0; i--) {
            BasicBlock head = bbArray[i];
            if (head == null)
                continue;

            SCC scc = findSCC(sccArray, bbArray, dfsStack, linkedSccs, head);
            sccs.add(scc);
        }

        // Update the dependencies for regular basic blocks.
        for (BasicBlock bb : this.blocks) {
            BlockSet dependencies = bb.getDependencies();
            if (dependencies == null) {
                // No dependency information for this block.
                continue;
            }

            // This runs before the SCC dependency loop below, so anything that loop adds is not
            // reflected in the set built here.
            BlockSet scc = new BlockSet(dependencies);
            bb.setScc(scc);
        }

        // Compute dependencies for the SCCs.
        for (SCC scc : sccs) {
            for (SCC succ : scc.succs) {
                // Member blocks hold the same set object as their SCC
                // (setDependencies(scc.dependencies)), so adding to it updates every member at
                // once.
                succ.dependencies.add(scc.head);
                succ.dependencies.merge(scc.dependencies);
            }
        }
    }

    /**
     * Walks the predecessors of the head node, collecting every
     * block not yet assigned to an SCC into the SCC headed by 'head'.
     * Visited blocks are removed from bbArray and recorded in sccArray.
     * When a predecessor already belongs to another SCC, that SCC is
     * linked as a predecessor of the new one.
     */
    private static SCC findSCC(SCC[] sccArray, BasicBlock[] bbArray,
                        ArrayList<BasicBlock> dfsStack,
                        int[] linkedSccs,
                        BasicBlock head) {
        SCC scc = new SCC(head);
        boolean singletonScc = true;
        sccArray[head.getDFSPostNum()] = scc;
        bbArray[head.getDFSPostNum()] = null;

        // Allocate a new dependency set and store
        // it directly in the head block.
        head.setDependencies(scc.dependencies);

        // Seed the work stack with all predecessors of the head.
        dfsStack.clear();
        // The walk goes backwards over predecessors, and popping from the end makes it
        // depth-first.
        dfsStack.addAll(head.getPreds());

        for (;;) {
            if (dfsStack.isEmpty())
                break;

            BasicBlock bb = dfsStack.remove(dfsStack.size() - 1);

            // The block was already processed; if it belongs to another
            // SCC, link that SCC to ours.
            if (bbArray[bb.getDFSPostNum()] == null) {
                SCC otherSCC = sccArray[bb.getDFSPostNum()];
                if (otherSCC != null &&
                    otherSCC != scc &&
                    linkedSccs[otherSCC.index] != scc.index)
                {
                    // This predecessor was already visited
                    // and is not part of our SCC.
                    otherSCC.succs.add(scc);
                    linkedSccs[otherSCC.index] = scc.index;
                }
                continue;
            }

            // Unprocessed block: it becomes part of this SCC.
            bbArray[bb.getDFSPostNum()] = null;
            sccArray[bb.getDFSPostNum()] = scc;
            singletonScc = false;

            scc.dependencies.add(bb);
            bb.setDependencies(scc.dependencies);
            dfsStack.addAll(bb.getPreds());
        }

        // The head depends on itself if it lies on a cycle.
        if (!singletonScc || head.getSuccs().contains(head))
            scc.dependencies.add(head);

        return scc;
    }

    public Iterator<BasicBlock> iterator() {
        return this.blocks.iterator();
    }

    public void printToFile(PrintStream log) { printToFile(null, log); }

    public void printToFile(String suffix, PrintStream log) {
        // The file goes to the working directory, for example "foo.dot" or "foo.dot.ssa" with a
        // suffix. Failures are reported as a warning, not thrown.
        String fn = this.funDecl.getName() + ".dot";
        if (suffix != null)
            fn += "." + suffix;

        log.println("Writing DOT file \"" + fn + "\"");


        try (PrintStream out = new PrintStream(new FileOutputStream(fn))) {
            out.println("// EXACT: " + this.funDecl);
            this.printDotBlocks(out);
        } catch (Exception ex) {
            MessageManager.warnInternal("Exception rendering SSA", ex);
        }
    }

    public void printDotBlocks(PrintStream out) {
        CfgRenderer.BlockRenderer renderer;
        // Completed SSA form uses the SSA renderer; otherwise the plain CFG renderer is used.
        if (funDecl.isSsaComplete()) {
            renderer = new SSABlockRenderer();
        } else {
            renderer = new CfgRenderer.BlockRenderer();
        }

        CfgRenderer.renderDot(out, this, renderer);
    }

    /**
     * @return a generic version of the succ graph for this
     * basic block graph.
     */
    public Graph<BasicBlock> getGenericSuccGraph() {
        return (new GenericGraphAdapter(this) {
                @Override
                public Collection<BasicBlock> getOutgoingCollection(BasicBlock bb) {
                    return bb.getSuccs();
                }

                @Override
                public Collection<BasicBlock> getIncomingCollection(BasicBlock bb) {
                    return bb.getPreds();
                }
           });
    }

    /**
     * @return a generic version of this graph in which
     * successors and preds are swapped
     */
    public Graph<BasicBlock> getGenericPredGraph() {
        return (new GenericGraphAdapter(this) {
                @Override
                public Collection<BasicBlock> getOutgoingCollection(BasicBlock bb) {
                    // Edges are reversed: predecessors become outgoing neighbours.
                    return bb.getPreds();
                }

                @Override
                public Collection<BasicBlock> getIncomingCollection(BasicBlock bb) {
                    return bb.getSuccs();
                }
           });
    }

    private final static class SCC {
        private final BasicBlock head;
        private final int index;
        private final BlockSet dependencies;

        private ArrayList<SCC> succs = new ArrayList<SCC>();

        private SCC(BasicBlock head) {
            this.head = head;
            // The head's post-order number serves both as this SCC's identity and as its slot in
            // linkedSccs.
            this.index = head.getDFSPostNum();
            this.dependencies = new BlockSet(head);
        }
    }
}
