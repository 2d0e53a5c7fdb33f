/*
 * Maps each CheckMode's type text to its constant once at class load, so valueOf("exact") gives
 * EXACT while "EXACT", unknown text or null gives null.
 */
package cn.com.solbevel.java.common;

import java.util.HashMap;
import java.util.Map;

public class CheckModeMap {

    private static Map<String, CheckMode> map = new HashMap<String, CheckMode>();

    private static final CheckMode[] engineCheckModes=CheckMode.values();

    static {
        for (CheckMode engineCheckMode : engineCheckModes){
            map.put(engineCheckMode.getType(), engineCheckMode);
        }
    }

    public static CheckMode valueOf(String type){
        return map.get(type);
    }

}
