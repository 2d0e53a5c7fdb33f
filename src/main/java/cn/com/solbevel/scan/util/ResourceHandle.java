package cn.com.solbevel.scan.util;

public interface ResourceHandle<R> extends AutoCloseable{

	/**
	 * Get a handle to a resource we hold exclusive access to.
	 */
	public R get ();

	/**
	 * Release access to the managed resource. This should be
	 * called at a deterministic time so that resources are released
	 * and become available as soon as their scope expires.
	 */
	public void release ();

    /**
     * Lets a handle be used in try-with-resources, where closing releases it.
     */
    default void close()
    {
        release();
    }
}
