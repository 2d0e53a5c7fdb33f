package cn.com.solbevel.scan.backend.data;

/**
 * A key to arbitrary program information for a particular analysis.
 *
 */
public final class ModelKey<K, T> {
	/** The internal identifier of the model key.*/
	private final String name;
	/** The maximum analysis phase for which the program model data may exist.*/
	private final Lifetime lifetime;

	/**
	 * Construct an arbitrary program model key. Calling this constructor
	 * directly is not recommended, preferred method is to use
	 * {@link ProgramModel#mkKey(String, Lifetime)}. */
	ModelKey(String name, Lifetime lifetime) {
		// ProgramModel.getMap rejects any key that is not the instance registered by
		// ProgramModel.mkKey, so a key built here directly cannot be used.
		this.name = name;
		this.lifetime = lifetime;
	}

	/** Get the internal name of the model key. */
	public String getName() {
		return name;
	}

	/** Get the maximum lifetime for which the information may exist. Calling
	 * {@link ProgramModel#expire(Lifetime)} with the lifetime returned by
	 * this method discards the data. */
	Lifetime getLifetime() {
		// ModelKey keeps identity equality, so ProgramModel matches keys by instance.
		return lifetime;
	}
}
