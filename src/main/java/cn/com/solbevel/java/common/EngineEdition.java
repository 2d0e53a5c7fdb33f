/*
 * Three engine editions, each keyed by lowercase text for EngineEditionMap.
 */
package cn.com.solbevel.java.common;

public enum  EngineEdition {

    OLD("old"),
    NEW("new"),
    FSPROJECT("fsproject");

    private String type;

    public String getType(){ return type; }


    EngineEdition(String type) {
        this.type=type;
    }

}
