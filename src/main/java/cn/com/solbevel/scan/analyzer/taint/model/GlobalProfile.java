/*
 * Keeps the taint facts recorded for one global storage location, keyed by access path after each
 * path is cut down to the profile's current limit. Functions add or clear their links through
 * updateLinks and clearLinks, which store them in one GlobalTaintNode per limited path. Inserting
 * a new path sets needCompact, and a later compactMaybe call tightens the limit and re-keys the
 * map while it holds more than MAX_NODES_FOR_GLOBAL entries. Paths that collide after tightening
 * are merged with union, so one node can carry links from several functions.
 */
package cn.com.solbevel.scan.analyzer.taint.model;

import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.SingletonMeta;
import cn.com.solbevel.scan.metadata.StorageMeta;
import cn.com.solbevel.scan.model.AccessPath;
import cn.com.solbevel.scan.util.Timer;
import cn.com.solbevel.scan.util.collections.ThreadSafe;
import cn.com.solbevel.scan.util.serialization.BackEndSerializable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.collections4.iterators.IteratorChain;
import org.apache.commons.lang3.tuple.Pair;

public class GlobalProfile {

	private StorageMeta global;
	
	/**
	 * Starts at the default profile limit and is only replaced by compact, with a tighter one;
	 * every lookup and update limits its key through this value.
	 */
	private TaintModel.AccessPathLimit limit;
	
	private Map<AccessPath,GlobalTaintNode> data;
	
	/**
	 * Set only when a new path key is inserted, so compactMaybe does no work after updates that
	 * only change existing nodes.
	 */
	private boolean needCompact = false;
	
	public GlobalProfile(StorageMeta global) {
		data = new HashMap<>();
		
		this.global = global;
		limit = TaintModel.Limiters.DEFAULT_PROFILE_ACCESS_PATH_LIMIT;
	}
	
	/**
	 * Returns true if any path's update changed something; every entry is still processed after
	 * the first change, because the flag is only checked after each call.
	 */
	public boolean updateLinks(FunMeta function,Map<AccessPath,List<Link>> accessPathAndLinks, Debug.Visit debug) {
		boolean update = false;
		for(Map.Entry<AccessPath, List<Link>> entry: accessPathAndLinks.entrySet()){
			AccessPath accessPath = entry.getKey();
			List<Link> links = entry.getValue();
			boolean onceUpdate = updateLinks(function, accessPath, links, debug);
			if(onceUpdate && ! update){
				update = onceUpdate;
			}
		}
		return update;
	}
	
	public boolean clearLinks(FunMeta function,Collection<AccessPath> accessPaths, Debug.Visit debug) {
		boolean update = false;
		for(AccessPath accessPath:accessPaths){
			boolean onceUpdate = clearLinks(function,accessPath,debug);
			if(onceUpdate && ! update){
				update = onceUpdate;
			}
		} 
		return update;
	}
	
	/**
	 * Clearing is meant for paths that already hold a node, and the else branch asserts so.
	 * Returns true when the node's depth changes or when the node becomes empty and is dropped, so
	 * an empty node never stays in data.
	 */
	private boolean clearLinks(FunMeta function,AccessPath accessPath,Debug.Visit debug){
		boolean update = false;
		AccessPath limPath = TaintModel.Limiters.checkAccessPath
				(global.getSourceLanguage(),accessPath, limit, 0);
		if(limPath == null){
			return update; //can't limit
		}
		// A shorter result means the limit truncated the path, so several source paths may share
		// this entry.
		if(limPath.size() < accessPath.size()){
			Timer.incrementCounter("Taint.limited.global");
			debug.def( () ->	
					"Tightened path on "+global+" from "+accessPath.size()
					+" to "+limPath.size());
		}
		GlobalTaintNode node = data.get(limPath);
		if(node != null ){
			update = node.clearLinks(function);
			if(node.isEmpty()){
				data.remove(limPath);
				update = true;
			}
			if(update){
				debug.noteTaintedGlobal(global);
			}else{
				assert ! node.isEmpty();
			}
		}else{
			assert false;
		}
		return update;
	}
	
	
	/**
	 * Replaces the links stored for this function at the limited path; a null or empty list is
	 * ignored and reports no change rather than clearing anything.
	 */
	private boolean updateLinks(FunMeta function,AccessPath accessPath, List<Link> links, Debug.Visit debug) {
		boolean update = false;
		if(CollectionUtils.isEmpty(links)){
			return update;//tainted is false
		}
		AccessPath limPath = TaintModel.Limiters.checkAccessPath
				(global.getSourceLanguage(),accessPath, limit, 0);
		if(limPath == null){
			return update; //can't limit
		}
		if(limPath.size() < accessPath.size()){
			Timer.incrementCounter("Taint.limited.global");
			debug.def( () ->	
					"Tightened path on "+global+" from "+accessPath.size()
					+" to "+limPath.size());
		}	
		GlobalTaintNode node =data.get(limPath);
		// A fresh key counts as a change and may push the map over its node cap, hence
		// needCompact.
		if(node == null){
			node = new GlobalTaintNode(function,links);
			data.put(limPath, node);
			needCompact = true;
			update = true;
			debug.noteTaintedGlobal(global);
		}else {
			update = node.updateLinks(function, links);
			if(update){
				debug.noteTaintedGlobal(global);
			}
		}
		return update;
	}
	
	/**
	 * The key is limited the same way stored keys are; a path the limiter rejects becomes null,
	 * which finds nothing because a null key is never stored.
	 */
	public Node getNode(AccessPath key) {
		key = TaintModel.Limiters.checkAccessPath(global.getSourceLanguage(), key, limit, 0);
		return data.get(key);
	}
	
	/**
	 * The flag is cleared before looping, so a call only does work after new keys were added. Each
	 * pass tightens the limit once; the loop stops when the size fits or canCompact refuses, and
	 * in the latter case the map stays over the cap.
	 */
	public void compactMaybe(Debug.Visit debug){
		int currentSize;
		if(needCompact){
			needCompact = false;
		}else{
			return ;
		}
		while((currentSize = data.size()) > TaintModel.Limiters.MAX_NODES_FOR_GLOBAL){
			if(canCompact(global,limit)){
				compact();
				// currentSize is reassigned in the loop condition, so the lambda needs an
				// effectively final copy.
				int javaMakesMeDoThis = currentSize;
				debug.def( () -> 
				"Tightened limit on "+global+" to "+limit
				+" to compact from "+javaMakesMeDoThis+" to "+data.size());
			} else {
				return;
			}
		}
	}
	
	/**
	 * Compaction is refused for the global named "EL Variables" and for a SingletonMeta whose
	 * field depth limit is already 2 or lower.
	 */
	private static boolean canCompact(StorageMeta global, TaintModel.AccessPathLimit limit) {
		if( excludeGlobalFromLimit(global) ||
				(  (global instanceof SingletonMeta) && limit.maxFieldDepth <= 2 ) ) {
			// Cannot compact further
			return false;
		}
		return true;
	}

	private static boolean excludeGlobalFromLimit(StorageMeta global) {
		return global.getSimpleName().equals("EL Variables");
	}
	
	/**
	 * Re-keys every entry under the tightened limit and drops entries whose key the limiter
	 * rejects. When two old keys fall on the same new key, the node put later absorbs the earlier
	 * one through union, so the links of kept keys are preserved.
	 */
	private void compact(){
		TaintModel.AccessPathLimit newLimit = limit.tighten();
		assert ! newLimit.equals(limit);
		limit = newLimit;
		Map<AccessPath, GlobalTaintNode> newData = new HashMap<>();
		for(Map.Entry<AccessPath, GlobalTaintNode> entry: data.entrySet()){
			AccessPath newAp = TaintModel.Limiters.checkAccessPath
					(global.getSourceLanguage(), entry.getKey(), limit, 0);
			if(newAp != null){
				GlobalTaintNode newGlobalTaintNode = entry.getValue();
				GlobalTaintNode  oldGlobalTaintNode = newData.put(newAp, newGlobalTaintNode);
				if(oldGlobalTaintNode != null){
					newGlobalTaintNode.union(oldGlobalTaintNode);
				}
			}
		}
		data = newData;
	    assert checkState();	
	}
	
	/**
	 * Always returns true so it can sit inside an assert and run only when assertions are enabled;
	 * it checks that limiting each key again leaves it unchanged.
	 */
	private boolean checkState(){
		Set<AccessPath> aps = data.keySet();
		for(AccessPath ap:aps){
			assert ap.equals(TaintModel.Limiters.checkAccessPath(global.getSourceLanguage(),
					ap, limit, 0));
		}
		return true;
	}
	
	/**
	 * Copies the map but not the nodes, so changes made to a returned node reach this profile.
	 */
	public Map<AccessPath,GlobalTaintNode> getData() {
		return new HashMap<>(data);
	}
	  	
	/**
	 * Compares references: true once compact has installed any limit object other than the
	 * default.
	 */
	public boolean isLimited() {
		return (limit != TaintModel.Limiters.DEFAULT_PROFILE_ACCESS_PATH_LIMIT);
	}
	
	public TaintModel.AccessPathLimit getLimit(){
		return limit;
	}
	
	public boolean isEmpty() {
		return MapUtils.isEmpty(data);
	}
	
	@Override
	public String toString() {
		return "{ nodes: "+data.size()+", limit: "+limit+" }";
	}
	
	/**
	 * Holds, for each function, the smallest link depth and a deduplicated list of links. The
	 * node's depth is one more than the smallest per-function depth; for example, functions at
	 * depths 2 and 4 give a node depth of 3.
	 */
	public static final class GlobalTaintNode implements SourceNode, LinkedNode.HashKey, BackEndSerializable {
		
		private Map<FunMeta,Pair<Integer,List<Link>>> functionAndlinks; // distinct
		
		private int depth ;

		/**
		 * Cached hash, recomputed after each change made through this class's methods;
		 * getFunctionAndlinks returns the live map, so a change made through it leaves this value
		 * as it was.
		 */
		private int hashcode;
		
		public Map<FunMeta, Pair<Integer, List<Link>>> getFunctionAndlinks() {
			return functionAndlinks;
		}

		public int getHashcode() {
			return hashcode;
		}

		public GlobalTaintNode(FunMeta function ,List<Link> links){
			Map<Link,Link> linkMap = new HashMap<>();
			int linkDepth = convertLinksToMap(linkMap,links);
			functionAndlinks = new HashMap<>();
			functionAndlinks.put(function, Pair.of(linkDepth, new ArrayList<>(linkMap.keySet())));
			depth = linkDepth + 1;
			updateHashcode();
		}
		
		/**
		 * Merges another node into this one function by function: a function only the other node
		 * has is copied over, and a function both nodes have gets its two link lists merged and
		 * deduplicated. Depth and hash are refreshed at the end.
		 */
		public void union(GlobalTaintNode globalTaintNode){
			Map<FunMeta, Pair<Integer, List<Link>>> globalFunctionAndlinks = globalTaintNode.functionAndlinks;
			for(Map.Entry<FunMeta, Pair<Integer, List<Link>>> entry:globalFunctionAndlinks.entrySet()){
				FunMeta funMeta = entry.getKey();
				Pair<Integer, List<Link>> globalDepthAndLinks = entry.getValue();
				if(globalDepthAndLinks == null || CollectionUtils.isEmpty(globalDepthAndLinks.getRight())){
					assert false;
					continue;
				}else{
					// put returns this node's previous pair, which is then merged with the
					// incoming one and written back.
					Pair<Integer, List<Link>>  thisDepthAndLinks =functionAndlinks.put(funMeta, globalDepthAndLinks);
					if(thisDepthAndLinks == null){
						continue;
					}else if(CollectionUtils.isEmpty(thisDepthAndLinks.getRight())){
						assert false;
						continue;
					}
					Pair<Integer, List<Link>> thisThatDepthAndLinks=convertLinksToMap(thisDepthAndLinks, globalDepthAndLinks);
					functionAndlinks.put(funMeta, thisThatDepthAndLinks);
				}
			}
			updateDepth();
		}
	
		/**
		 * Concatenates both link lists, deduplicates them and returns the smallest depth among the
		 * kept links together with the list, asserting that this depth equals the smaller of the
		 * two input depths.
		 */
		public Pair<Integer, List<Link>> convertLinksToMap(Pair<Integer, List<Link>> thisDepthAndLinks,
				Pair<Integer, List<Link>> thatDepthAndLinks) {
			Integer thisInteger = thisDepthAndLinks.getLeft();
			List<Link> thisLinks = thisDepthAndLinks.getRight();
			
			Integer thatInteger = thatDepthAndLinks.getLeft();
			List<Link> thatLinks = thatDepthAndLinks.getRight();
			
			List<Link> thisthatLinks = new ArrayList<>(thisLinks.size() + thatLinks.size());
			
			thisthatLinks.addAll(thisLinks);
			thisthatLinks.addAll(thatLinks);
			Map<Link,Link> linkMap = new HashMap<>();
			int linkDepth = convertLinksToMap(linkMap,thisthatLinks);
			assert linkDepth == Math.min(thisInteger, thatInteger);
			
			return Pair.of(linkDepth, new ArrayList<>(linkMap.keySet()));
		}
		
		/**
		 * Fills linkMap with the links deduplicated by Link equality and returns the smallest
		 * depth among them, or -1 when the list is empty.
		 */
		public int convertLinksToMap(Map<Link,Link> linkMap,List<Link> links){
			int linkDepth = -1;
			for(Link link: links){
				convertLinksToMap(linkMap,link);
			}
			for(Link link:linkMap.keySet()){
				if(linkDepth == -1){
					linkDepth = link.getDepth();
				}else{
					linkDepth = Math.min(linkDepth, link.getDepth());
				}
			}
			return linkDepth;
		}
		
		/**
		 * Among equal links, the one that sorts first by compareTo is kept. The old key is removed
		 * before put because HashMap keeps the original key object when an equal key is put.
		 * Example: if an existing A sorts below a new B, B is put and then swapped back out for A.
		 */
		public void convertLinksToMap(Map<Link,Link> linkMap,Link link){
			Link existing = linkMap.remove(link);
			linkMap.put(link, link);
			if(existing != null){
				int compareResult = existing.compareTo(link);
			
				if(compareResult < 0){
					linkMap.remove(existing);
					linkMap.put(existing, existing);
				}
			}
		}
		
		/**
		 * Returns true only when removing the function changes the node's depth; emptying the map
		 * sets the depth to -1.
		 */
		public boolean clearLinks(FunMeta function){
			boolean update = false;
			functionAndlinks.remove(function);
			update = updateDepth();
			return update;
		}
		
		public boolean isEmpty(){
			return MapUtils.isEmpty(functionAndlinks);
		}
		
		
		/**
		 * Replaces this function's links instead of adding to them, and reports a change only when
		 * the node's depth moves, so new links at the same depth return false.
		 */
		public boolean updateLinks(FunMeta function,List<Link> links) {
			Map<Link,Link> linkMap = new HashMap<>();
			int linkDepth = convertLinksToMap(linkMap,links);
			Pair<Integer, List<Link>> newDepthAndLinks= Pair.of(linkDepth, new ArrayList<>(linkMap.keySet()));
			functionAndlinks.put(function, newDepthAndLinks );
			return updateDepth();
		}
		
		/**
		 * Recomputes the depth as one more than the smallest per-function depth, or -1 when there
		 * are no functions, and refreshes the hash in every case.
		 */
		private  boolean updateDepth(){
			int oldDepth=depth;
			depth = -1;
			for(Map.Entry<FunMeta, Pair<Integer, List<Link>>> entry:functionAndlinks.entrySet()){
				if(depth == -1){
					depth = entry.getValue().getLeft() + 1;
				}else{
					depth = Math.min(depth, entry.getValue().getLeft() + 1);
				}
			}
			updateHashcode();
			if(oldDepth != depth){
				return true;
			}
			return false;
		}
		
		private  void updateHashcode() {
			hashcode = functionAndlinks.hashCode() * 31 + depth;
		}
		
		@Override
		public Iterator<Link> iterator() {
			IteratorChain<Link> iteratorChain = new IteratorChain<>();
			for(Map.Entry<FunMeta, Pair<Integer, List<Link>>> entry:functionAndlinks.entrySet()){
				iteratorChain.addIterator(entry.getValue().getRight().iterator());
			}
			return iteratorChain;
		}
		
				
		@ThreadSafe
		@Override
		public NodeType getType() {
			return NodeType.SOURCE;
		}

		
		@Override
		public int getDepth(){
			return depth;
		}
		
		@Override
		public LinkedNode.HashKey getHashKey() {
			return this;
		}
		
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			GlobalTaintNode that = (GlobalTaintNode) o;
			// Compares depth and the per-function map, the same two values the cached hash is
			// built from.
			return depth == that.depth &&
					functionAndlinks.equals(that.functionAndlinks);
		}

		@Override
		public int hashCode() {
			return hashcode;
		}
	}
}
