package cn.com.solbevel.scan.util.graph;

import cn.com.solbevel.util.fset.FHashSet;
import cn.com.solbevel.util.fset.FList;
import cn.com.solbevel.util.fset.FSet;
import cn.com.solbevel.util.fset.FTreeList;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Finds the strongly connected components in a graph. Not thread-safe.
 */
public class StronglyConnectedComponents<N> {

	//Tarjan's strongly connected components algorithm

	public class SCC implements Comparable<SCC> {

		private FSet<N> nodes;
		private FSet<SCC> succs, preds;
		//Easiest to identify a SCC by it's index if it comes down to sorting, etc.
		private int index;


		private SCC() {
			nodes = FHashSet.emptySet();
			succs = FHashSet.emptySet();
			preds = FHashSet.emptySet();
			// Each SCC takes the next number from its owning finder, so within one finder SCCs are
			// numbered 0, 1, 2… in the order Tarjan completes them.
			int current = nextSCCIndex;
			nextSCCIndex++;
			this.index = current;
		}

		private void addNode(WrappedNode node) {
			nodes = nodes.with(node.origNode);
			node.scc = this;
		}

		/**
		 * Order by creation index descending.
		 */
		@Override
		public int compareTo(SCC o) {
			// Indices are small non-negative counts, so the subtraction cannot overflow.
			// Later-created SCCs sort first.
			return o.index - this.index;
		}


		/**
		 * @return a non-modifiable set
		 */
		public FSet<N> getNodes() {
			return nodes;
		}

		/**
		 *
		 * @return non-modifiable, containing only sccs != this
		 */
		public FSet<SCC> getSuccessors() {
			return succs;
		}

		public FSet<SCC> getPredecessors() {
			return preds;
		}
	}


	private int nextSCCIndex;
	private Graph<N> graph;
	private Map<N, WrappedNode> wrappedNodes;
	/**
	 * HashSet used for distinctness.
	 */
	private Set<WrappedNode> nodes;
	private FList<SCC> sccs;

	//temp state for algorithm
	private ArrayDeque<WrappedNode> stack;
	private int index;


	private class WrappedNode {
		private N origNode;

		//"not visited"
		private int index = -1;

		//"undefined"
		private int lowLink = -1;

		private boolean onStack = false;

		private SCC scc = null;

		private WrappedNode(N origNode) {
			this.origNode = origNode;
		}
	}


	public StronglyConnectedComponents(Graph<N> graph, Iterable<N> allNodes) {
		this.graph = graph;
		stack = new ArrayDeque<>();
		index = 0;
		sccs = new FTreeList<>();
		nextSCCIndex = 0;
		wrappedNodes = graph.createMap();
		nodes = new HashSet<WrappedNode>();
		for(N node: allNodes) {
			WrappedNode n = new WrappedNode(node);
			wrappedNodes.put(node, n);
			nodes.add(n);
		}
	}


	/**
	 * Gets the strongly connected components, including their links to
	 * predecessor and successor components.
	 */
	public FList<SCC> findSCCs() {
		for(WrappedNode n: nodes) {
			// A negative index marks a node no earlier search has reached.
			if(n.index < 0)
				strongConnect(n);
		}

		//now we build up the predecessors & successors of the sccs.
		for(SCC scc: sccs) {
			for(N node: scc.nodes) {
				WrappedNode wn = wrappedNodes.get(node);
				for(N succNode: graph.getOutgoing(wn.origNode)) {
					// Every target of an outgoing edge must have been passed in allNodes, or no
					// wrapped node is found for it.
					WrappedNode succWn = wrappedNodes.get(succNode);
					// Edges inside one SCC are skipped, so no SCC lists itself as successor or
					// predecessor. Repeated edges between two SCCs collapse because these are
					// sets.
					if(succWn.scc != scc) {
						scc.succs = scc.succs.with(succWn.scc);
						succWn.scc.preds = succWn.scc.preds.with(scc);
					}
				}
			}
		}
		return sccs;
	}

	/**
	 * Requires v to be part of {@link #nodes}
	 */
	private void strongConnect(final WrappedNode v) {

		v.index = index;
		v.lowLink = index;
		index++;
		stack.push(v);
		v.onStack = true;


		for(N succ: graph.getOutgoing(v.origNode)) {
			WrappedNode w = wrappedNodes.get(succ);
			if(w.index < 0) {
				// This recursion goes one level deeper for each node on the current search path.
				strongConnect(w);
				v.lowLink = Math.min(v.lowLink, w.lowLink);
			} else if(w.onStack) {
				//could also use lowLink instead of index.
				v.lowLink = Math.min(v.lowLink, w.index);
			}
		}

		// v is the root of its component: nothing reachable from it leads back to a node below it
		// on the stack.
		if(v.lowLink == v.index) {
			SCC scc = new SCC();
			WrappedNode popped;
			// Pops down to and including v. Everything above v on the stack belongs to v's
			// component.
			do {
				popped = stack.pop();
				scc.addNode(popped);
				popped.onStack = false;
			} while(v != popped);
			// Tarjan completes a component only after every component it reaches. Putting each new
			// one first leaves the list with sources before the SCCs they lead to.
			sccs = sccs.withFirst(scc);
		}


	}



}
