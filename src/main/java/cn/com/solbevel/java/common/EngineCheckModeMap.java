/*
 * Builds a type-text-to-constant map once at class load; valueOf needs the exact text, such as
 * "YD/T 3464-2019" for YDT, and returns null for anything else, including null.
 */
package cn.com.solbevel.java.common;

import java.util.HashMap;
import java.util.Map;

public class EngineCheckModeMap {

    private static Map<String, EngineCheckMode> map = new HashMap<String, EngineCheckMode>();

    private static final EngineCheckMode[] engineCheckModes=EngineCheckMode.values();

    static {
        for (EngineCheckMode engineCheckMode : engineCheckModes){
            map.put(engineCheckMode.getType(), engineCheckMode);
        }
    }

    public static EngineCheckMode valueOf(String type){
        return map.get(type);
    }

}
