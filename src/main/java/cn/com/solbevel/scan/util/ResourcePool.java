/*
 * Hands out ResourceHandle wrappers, released by calling release or by closing the handle.
 */
package cn.com.solbevel.scan.util;

public interface ResourcePool<R> {

	public ResourceHandle<R> acquire ()
		throws InterruptedException;


	public ResourceHandle<R> tryAcquire (final long timeoutMillis)
		throws InterruptedException;


	public ResourceHandle<R> tryAcquire ();

}
