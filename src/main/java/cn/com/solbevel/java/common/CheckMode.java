/*
 * Two check modes, each holding the lowercase text CheckModeMap looks it up by.
 */
package cn.com.solbevel.java.common;

public enum  CheckMode {

    NORMAL("normal"),
    EXACT("exact");

    private String type;

    public String getType(){ return type; }

    CheckMode(String type) {
        this.type=type;
    }

}
