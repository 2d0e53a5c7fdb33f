/*
 * Supplies the output stream for one serialization and is notified when it ends.
 */
package cn.com.solbevel.scan.util.serialization;

import java.io.IOException;
import java.io.ObjectOutputStream;

public interface OOSFactory {
    ObjectOutputStream create() throws IOException;
    void finish();
}
