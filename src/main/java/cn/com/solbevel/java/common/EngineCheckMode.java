/*
 * Five engine check modes, looked up by exact type text; YDT's is a standard code, not a word.
 */
package cn.com.solbevel.java.common;

public enum  EngineCheckMode {

    BUG("bug"),
    CERT("cert"),
    STD("std"),
    YDT("YD/T 3464-2019"),
    GUIDE("guide");

    private String type;

    public String getType(){ return type; }

    EngineCheckMode(String type) {
        this.type=type;
    }

}
