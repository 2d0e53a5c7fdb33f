/*
 * Adds the location of the instance whose field is accessed to the shared field-access data; the
 * static form needs no such location.
 */
package cn.com.solbevel.scan.ir.nodes.data;

import cn.com.solbevel.scan.ir.nodes.IRLocation;

public class IRNonstaticFieldAccessData extends IRFieldAccessData {
    private IRLocation instance;

    public IRLocation getInstance() {
        return instance;
    }

    public void setInstance(IRLocation instance) {
        this.instance = instance;
    }
}
