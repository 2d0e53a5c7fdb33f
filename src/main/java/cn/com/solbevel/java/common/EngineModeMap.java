/*
 * Maps each EngineMode's type text to its constant once at class load; valueOf returns null for
 * text that matches no constant exactly, such as "Bug".
 */
package cn.com.solbevel.java.common;

import java.util.HashMap;
import java.util.Map;

public class EngineModeMap {

    private static Map<String, EngineMode> map = new HashMap<String, EngineMode>();

    private static final EngineMode[] engineCheckModes=EngineMode.values();

    static {
        for (EngineMode engineCheckMode : engineCheckModes){
            map.put(engineCheckMode.getType(), engineCheckMode);
        }
    }

    public static EngineMode valueOf(String type){
        return map.get(type);
    }

}
