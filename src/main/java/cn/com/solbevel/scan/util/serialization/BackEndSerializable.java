package cn.com.solbevel.scan.util.serialization;

import java.io.Serializable;

/**
 * Marker interface for serializable objects in the backend.
 *
 */
public interface BackEndSerializable extends Serializable
{
}
