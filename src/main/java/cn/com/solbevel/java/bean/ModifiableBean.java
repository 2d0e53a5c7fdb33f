/*
 * Contract for nodes that carry modifiers as a list of integer codes.
 */
package cn.com.solbevel.java.bean;

import java.util.List;

public interface ModifiableBean {

    void setModifiers(List<Integer> modifier);

    List<Integer> getModifiers();
}
