package cn.com.solbevel.scan.util.graph;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Stack;

/**
 * Static util class to traverse DAGs of type {@link Graph} in topological
 * order, over any starting nodeset which contain no cycles.
 */
public class TopologicalTraverser {

	public static <N> Iterator<N> iterator(Graph<N> graph, Iterable<? extends N> allNodes) {
		// Only edges leaving nodes in allNodes are counted. Edges from other nodes are ignored.
		Graph.MapToInt<N> numIncomings = createFullIncomingsMap(graph, allNodes);
		
		// A stack makes the order among ready nodes LIFO. Any order of ready nodes is still
		// topological.
		Stack<N> readyNodes = new Stack<N>();
		for(N node: allNodes) {
			// Unset entries read as 0, so a node that no counted edge targets is ready at once.
			if(numIncomings.get(node) == 0)
				readyNodes.push(node);
		}
		return new IteratorImpl<N>(graph, readyNodes, numIncomings);
	}

	
	private static <N> Graph.MapToInt<N> createFullIncomingsMap(Graph<N> graph, Iterable<? extends N> allNodes) {
		Graph.MapToInt<N> numIncomings = graph.createMapToInt();
		for(N node: allNodes) {
			for(N next: graph.getOutgoing(node)) {
				int count = numIncomings.get(next);
				numIncomings.put(next, ++count);
			}
		}
		return numIncomings;
	}
	
	
	/**
	 * Uses the incoming edge counts provided by the graph.
	 */
	public static <N> Iterator<N> iterator(GraphB<N> graph, Iterable<? extends N> allNodes) {
		return iterator(graph, allNodes.iterator());
	}
	

	/**
	 * Uses the incoming edge counts provided by the graph.
	 */
	public static <N> Iterator<N> iterator(GraphB<N> graph, Iterator<? extends N> allNodes) {
		Graph.MapToInt<N> numIncomings = graph.createMapToInt();
		Stack<N> readyNodes = new Stack<N>();
		
		
		while(allNodes.hasNext()) {
			N node = allNodes.next();
			// This count comes from the graph, so it includes edges from nodes outside allNodes. A
			// node with such an edge never becomes ready here.
			int numIncoming = graph.getNumIncoming(node);
			numIncomings.put(node, numIncoming);
			if(numIncoming == 0)
				readyNodes.push(node);
		}
		return new IteratorImpl<N>(graph, readyNodes, numIncomings);
	}


	/**
	 * Iterates over the nodes that become ready once the outgoing edges of
	 * zeroNodes are removed. Incoming counts are looked up on demand.
	 * 
	 * @param <N>
	 * @param graph
	 * @param zeroNodes
	 * @return
	 */
	public static <N> Iterator<N> partialIterator(GraphB<N> graph, 
			Iterable<? extends N> zeroNodes) {
		Stack<N> readyNodes = new Stack<N>();
		return new IteratorImpl<N>(graph, readyNodes, 
				createOnDemandIncomingsMap(graph, zeroNodes, readyNodes));
	}


	//removes the outgoing edges of the zeroNodes up front
	private static <N> Graph.MapToInt<N> createOnDemandIncomingsMap(final GraphB<N> graph, Iterable<? extends N> zeroNodes, Collection<? super N> readyNodes) {
		final Graph.MapToInt<N> underlyingMap = graph.createMapToInt();
		Graph.MapToInt<N> numIncomings = new Graph.MapToInt<N>() {
			@Override
			public int get(N node) {
				//default is 0, so we don't have to check.
				int numIncomings = underlyingMap.get(node);
				// A stored 0 means "not touched yet", so the graph's count is used. Released nodes
				// are stored as -1 and are not read again from the graph.
				if(numIncomings == 0) {
					numIncomings = graph.getNumIncoming(node);
				}
				return numIncomings;
			}
			@Override
			public void put(N node, int value) {
				underlyingMap.put(node, value);
			}
		};

		for(N zeroNode: zeroNodes) {
			// The zeroNodes themselves are never returned. Only nodes whose count drops to zero as
			// a result are returned.
			removeEdges(numIncomings, graph.getOutgoing(zeroNode), readyNodes);
		}

		return numIncomings;
	}





	/**
	 * Removes the edges, inlined. The map is expected to contain ONLY numbers > 0 at this point.
	 */
	private static <N> void removeEdges(Graph.MapToInt<N> numIncomings, Iterable<N> targets, Collection<? super N> readyNodes) {
		for(N target: targets) {
			int numIncoming = numIncomings.get(target);

			// A count of 0 or -1 here means the target was already released by other edges.
			assert(numIncoming > 0);

			numIncoming--;
			if(numIncoming == 0) {
				readyNodes.add(target);
				//Needed to distinguish between "already visited" and never visited. -1 is fine for this.
				numIncomings.put(target, -1);
			} else {
				numIncomings.put(target, numIncoming);
			}
		}
	}

	private static class IteratorImpl<N> implements Iterator<N> {

		private final Graph<N> graph;
		private final Graph.MapToInt<N> numIncomings;
		private final Stack<N> readyNodes;

		private IteratorImpl(Graph<N> graph, Stack<N> readyNodes, Graph.MapToInt<N> numIncomings) {
			this.numIncomings = numIncomings;
			this.graph = graph;
			this.readyNodes = readyNodes;
		}

		@Override
		public boolean hasNext() {
			// Nodes on a cycle never reach zero, so iteration simply ends without them.
			return !readyNodes.isEmpty();
		}

		@Override
		public N next() {
			if(!hasNext())
				throw new NoSuchElementException();

			N ret = readyNodes.pop();
			try {
				// The assertion is rethrown with the popped node and its targets attached. Without
				// -ea it never fires.
				removeEdges(numIncomings, graph.getOutgoing(ret), readyNodes);
			} catch(AssertionError ex) {
				StringBuilder buf = new StringBuilder();
				buf.append("Ret: " + ret + " -> " + graph.getOutgoing(ret));
				AssertionError newEx = new AssertionError(buf.toString());
				newEx.initCause(ex);
				throw newEx;
			}
			return ret;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
}
