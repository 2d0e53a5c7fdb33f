package cn.com.solbevel.scan.backend.data;

import cn.com.solbevel.messaging.MessageManager;
import cn.com.solbevel.scan.util.collections.LockingMap;
import cn.com.solbevel.scan.util.collections.LockingSet;
import cn.com.solbevel.util.Util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The global stash of arbitrary program information. This data can be retrieved by key
 * for different types of information.
 *
 * Model keys are owned by this class and are created through {@link #mkKey(String, Lifetime)}.
 * There are operations for reading and writing entries of the program model (such as
 * {@link #get(ModelKey, Object)} and {@link #put(ModelKey, Object, Object)}).
 *
 * Model keys have an associated lifetime value which indicates the latest analysis phase
 * for which that value should be readable. When that lifetime is expired, the data is
 * removed from the program model and becomes eligible for garbage collection.
 *
 */
public class ProgramModel {
	/** All model keys currently in existence. Prevents programmer error by ensuring
	 * that all extant ModelKey names are unique.*/
	private static LockingMap<String, ModelKey<?, ?>> modelKeys = new LockingMap<>();
	/**
	 * Used to contain the actual data of the program model; the ConcurrentHashMap
	 * referenced by the ModelKey points to a Map unique to that ModelKey.
	 */
	private final LockingMap<ModelKey<?, ?>, ConcurrentMap<?, ?>> model = new LockingMap<>();
	/**
	 * A set containing all lifetime values which correspond to analysis phases which have
	 * already occurred, and which are now expired.
	 */
	private final LockingSet<Lifetime> expired = new LockingSet<>();

	/**
	 * Get the value used by a given analysis phase to store data for the provided NST
	 * node.
	 *
	 * @param modelKey The model key used to access the data.
	 * @param node The NST node.
	 * @param <K> The node type.
	 * @param <V> The analysis phase type.
	 * @return The entry in the program model associated with the model key and NST node.
	 */
	@Nullable
	public <K, V> V get(ModelKey<K, V> modelKey, @NotNull K node) {
		// A read after expiry is only warned about, not refused. expire dropped the key's map, so
		// getMap below creates a new empty one.
		if (expired.contains(modelKey.getLifetime())) {
			MessageManager.warnInternal("Data at model key '" + modelKey.getName() + "' requested after " +
					"expiration. The lifetime of the key may need to be changed.");
		}
		return getMap(modelKey).get(node);
	}

	/**
	 * Gets the value of an entry in the program model keyed on the specific
	 * node given by the <code>node</code> parameter, for the implied analysis
	 * phase encapsulated by the <code>ModelKey</code> parameter, or if no entry exists
	 * for that node keying in the program model, calls the provided constructor and
	 * stores its result in the program model.
	 *
	 * @param modelKey The model key used to access the data.
	 * @param node The NST Node to use as a key
	 * @param cons Constructor used to generate the value
	 * @param <K> The key type
	 * @param <V> The value type
	 * @return The value stored in the program model.
	 */
	@NotNull
	public <K, V> V getOrCons(ModelKey<K, V> modelKey, @NotNull K node, Supplier<V> cons) {
		// On a ConcurrentHashMap, cons runs at most once per absent node even with concurrent
		// callers. It must not modify this same map. If it returns null, nothing is stored and
		// null is returned.
		return getMap(modelKey).computeIfAbsent(node, k -> cons.get());
	}

	/**
	 * Tests whether the program model has an entry keyed on a given NST node for a
	 * given analysis phase.
	 *
	 * @param modelKey The analysis phase.
	 * @param node The NST node.
	 * @param <K> The NST node type.
	 * @param <V> The analysis phase type
	 * @return true if an entry exists, false if not
	 */
	public <K, V> boolean hasEntry(ModelKey<K, V> modelKey, @NotNull K node) {
		return getMap(modelKey).containsKey(node);
	}

	/**
	* Puts a value in the program model indexed by the specified NST node, for the
	* given analysis phase. If the key's lifetime has expired, the value is discarded
	* and null is returned; if the value is null, the entry is removed.
	*
	* @param modelKey The model key representing the analysis phase.
	* @param node The NST node.
	* @param val The value to store in the program model.
	* @param <K> The NST node type
	* @param <V> The analysis phase type
	* @return The previous mapping.
	*/
	@Nullable
	public <K, V> V put(ModelKey<K, V> modelKey, @NotNull K node, @Nullable V val) {
		// Writes to an expired lifetime are dropped without notice. The null result then cannot be
		// told apart from "no previous value".
		if (expired.contains(modelKey.getLifetime())) {

			return null;
		}

		// ConcurrentHashMap rejects null values, so a null val becomes a removal instead of a put.
		return val != null ? getMap(modelKey).put(node, val) : remove(modelKey, node);
	}

	/**
	* Removes the entry in the program model for the given analysis
	* phase and NST node.
	*
	* @param modelKey The model key representing the analysis phase.
	* @param node The NST node.
	* @param <K> The NST node type
	* @param <V> The analysis phase type
	* @return The entry associated with the model key and NST node prior to its removal.
	*/
	public <K, V> V remove(ModelKey<K, V> modelKey, @NotNull K node) {
		return getMap(modelKey).remove(node);
	}

	/**
	* Marks the given lifetime as expired and discards the data of all model keys
	* with that lifetime.
	* @param lifetime The lifetime whose data should be discarded.
	*/
	public void expire(Lifetime lifetime) {
		// Marking the lifetime expired before removing maps means any put that starts after this
		// line is refused, so it cannot refill a map removed below.
		expired.add(lifetime);
		// modelKeys is static and shared by every ProgramModel, but only this instance's maps are
		// removed. Keys that never got a map are ignored by remove.
		modelKeys.values().stream().filter(rk -> rk.getLifetime() == lifetime)
				.forEach(model::remove);
	}

	/**
	 * Gets a direct reference to the map containing the entries of a given analysis phase
	 * and NST node. Used to perform operations on multiple values in the map.
	 *
	 * @param modelKey The model key representing the analysis phase.
	 * @param <K> The NST node type
	 * @param <V> The analysis phase type
	 * @return A reference to the given map.
	 */
	@NotNull
	@SuppressWarnings("unchecked")
	public <K, V> ConcurrentMap<K, V> getMap(ModelKey<K, V> modelKey) {
		// This is an identity check: a key passes only if it is the very instance mkKey registered
		// under its name.
		if (modelKeys.get(modelKey.getName()) != modelKey) {
			throw new IllegalArgumentException("ProgramModel key was not constructed via ProgramModel.mkKey().");
		}
		// Each key gets its own map, created lazily on first use. The unchecked cast relies on
		// callers using the K and V the key was made with.
		return (ConcurrentMap<K, V>) Util.cast(
				model.computeIfAbsent(modelKey, rk -> new ConcurrentHashMap<>()));
	}

	/**
	 * Constructs a model key representing a given analysis phase.
	 *
	 * @param name The name of the analysis phase.
	 * @param lifetime The lifetime at whose expiration the data of the key is discarded.
	 * @param <K> The NST node type
	 * @param <V> The analysis phase type
	 * @return the constructed model key.
	 */
	@NotNull
	public static <K, V> ModelKey<K, V> mkKey(String name, Lifetime lifetime) {
		// A repeated name returns the existing key with its original lifetime, even when a
		// different lifetime is passed here.
		return Util.cast(modelKeys.computeIfAbsent(name, n -> new ModelKey<>(n, lifetime)));
	}

	public void dumpModelData() {
	}

	/**
	 * Gets a formatted result containing the contents of the program model in a reader-friendly
	 * format using line terminators and so on.
	 * @return A formatted string containing the contents of the program model.
	 */
	private synchronized StringBuilder prettyPrintModel() {

		StringBuilder sb = new StringBuilder();
		for (Map.Entry<ModelKey<?, ?>, ConcurrentMap<?, ?>> table : model.entrySet()) {
			sb.append("For model \"").append(table.getKey().getName()).append("\":\n");
			sb.append(prettyPrintMap(table.getValue()));
		}
		return sb;
	}

	/**
	 * Gets a formatted result containing the contents of a single map, for a model key
	 * representing an analysis phase.
	 * @param map The map to format.
	 * @return A formatted string containing the contents of the provided map.
	 */
	private StringBuilder prettyPrintMap(ConcurrentMap<?,?> map) {

		StringBuilder sb = new StringBuilder();
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			sb.append(entry.getKey()).append(" = ").append(entry.getValue()).append('\n');
		}
		return sb;
	}
}
