package cn.com.solbevel.scan.metadata;

import cn.com.solbevel.scan.meta.Symbol;

/**
 * Interface indicating that IRAnnotations can be associated with an object.
 *
 */

public interface Annotatable extends Symbol {

}
