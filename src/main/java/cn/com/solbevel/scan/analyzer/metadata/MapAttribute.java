/*
 * Wraps a map as an attribute; its nested merger combines two maps key by key, with new values
 * replacing old ones on shared keys.
 */
package cn.com.solbevel.scan.analyzer.metadata;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MapAttribute<K, V> implements Serializable {
	public static class Merger<K, V> implements ValueMerger<MapAttribute<K, V>> {
		@Override
		public MapAttribute<K, V> merge(MapAttribute<K, V> oldValue,
		                                MapAttribute<K, V> newValue) {
			if(oldValue.getMap().equals(newValue.getMap()))
				return oldValue;

			Map<K, V> nv = new HashMap<>();
			nv.putAll(oldValue.getMap());
			nv.putAll(newValue.getMap());

			// The old instance is kept when the union adds nothing, e.g. {a=1,b=2} merged with
			// {b=2}.
			return oldValue.getMap().equals(nv) ? oldValue
					: new MapAttribute<>(nv);
		}
	}

	private Map<K, V> map;

	public MapAttribute(Map<K, V> map) {
		this.map = map;
	}

	@Override
	public String toString() {
		return map.toString();
	}

	public Map<K, V> getMap() {
		return map;
	}

	public void setMap(Map<K, V> map) {
		this.map = map;
	}
}
