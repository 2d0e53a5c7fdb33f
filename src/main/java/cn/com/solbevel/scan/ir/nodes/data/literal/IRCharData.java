package cn.com.solbevel.scan.ir.nodes.data.literal;

import cn.com.solbevel.scan.ir.nodes.data.IRNodeData;

/**
 * Data of a char literal.
 */
public class IRCharData extends IRNodeData {
    /**
     * Character value for char literals
     */
    private char charValue;

    /**
     * Character value this node is representing.
     */
    public char getCharValue() {
        // A Java char is one UTF-16 code unit, so a code point above the BMP cannot be held here.
        // The default is the zero char.
        return this.charValue;
    }

    public void setCharValue(char v) {
        this.charValue = v;
    }
}
