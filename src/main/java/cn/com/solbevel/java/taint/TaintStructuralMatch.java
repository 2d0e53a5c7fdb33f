package cn.com.solbevel.java.taint;

import cn.com.solbevel.java.structural.StructuralCommon;

/**
 * Shared base of the source, sink, cleanse, transfer, write and entrypoint matches.
 */
public abstract class TaintStructuralMatch extends StructuralCommon {

    /**
     * get the rule id
     * 
     * @return the rule id
     */
    public abstract String getRuleID();
}
