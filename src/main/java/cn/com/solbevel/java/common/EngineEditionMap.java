/*
 * Fills a map from edition text to constant at class load; valueOf("fsproject") gives FSPROJECT,
 * and unmatched or null text gives null.
 */
package cn.com.solbevel.java.common;

import java.util.HashMap;
import java.util.Map;

public class EngineEditionMap {

    private static Map<String, EngineEdition> map = new HashMap<String, EngineEdition>();

    private static final EngineEdition[] engineEdition=EngineEdition.values();

    static {
        for (EngineEdition editionMode : engineEdition){
            map.put(editionMode.getType(), editionMode);
        }
    }

    public static EngineEdition valueOf(String type){
        return map.get(type);
    }

}
