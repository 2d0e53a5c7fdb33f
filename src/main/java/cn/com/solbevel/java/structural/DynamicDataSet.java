package cn.com.solbevel.java.structural;

import cn.com.solbevel.java.rules.script.Program;

/**
 * Apply for dynamic data and apply before analyzing
 * Adapt to parameter assignment for each rule
 * In order to avoid module hard coding
 */
public interface DynamicDataSet {
    /**
     * Implementations receive the program before analysis and take each rule's parameters from it
     * rather than from fixed values.
     */
    void dynamicData(Program program);
}
