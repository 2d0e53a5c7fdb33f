/*
 * Same five texts as EngineCheckMode, but a separate type whose constants never equal those.
 */
package cn.com.solbevel.java.common;

public enum  EngineMode {

    BUG("bug"),
    CERT("cert"),
    STD("std"),
    YDT("YD/T 3464-2019"),
    GUIDE("guide");

    private String type;

    public String getType(){ return type; }

    EngineMode(String type) {
        this.type=type;
    }

}
