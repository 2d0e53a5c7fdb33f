/*
 * Wraps one Parameter as a method's data position; StructuralCommon builds these for this, the
 * return value and positional parameters.
 */
package cn.com.solbevel.java.taint;

import cn.com.solbevel.scan.model.Parameter;

/**
 * 方法的一个数据位置：this、返回值或某个形参
 */
public class Slot {

    private final Parameter parameter;

    public Slot(Parameter parameter) {
        this.parameter = parameter;
    }

    public Parameter getParameter() {
        return parameter;
    }

    @Override
    public String toString() {
        return String.valueOf(parameter);
    }
}
