/*
 * Allocation expression: the allocated type, a list of per-dimension index nodes, and a fixed
 * marker string.
 */
package cn.com.solbevel.java.bean.expression;

import cn.com.solbevel.java.bean.IndexBean;
import cn.com.solbevel.java.bean.TypeBean;

import java.util.List;

public class AllocationBean extends ExpressionBean{

    private TypeBean type;

    private List<IndexBean> dimensions;

    public TypeBean getType() {
        return type;
    }

    public void setType(TypeBean type) {
        this.type = type;
    }

    public List<IndexBean> getDimensions() {
        return dimensions;
    }

    public void setDimensions(List<IndexBean> dimensions) {
        this.dimensions = dimensions;
    }

    public String getAllocationBean() {
        return allocationBean;
    }

    public void setAllocationBean(String allocationBean) {
        this.allocationBean = allocationBean;
    }

    /**
     * Defaults to its own field name. Because it has a getter and a setter, it is written out as a
     * property and may be replaced when read back.
     */
    private String allocationBean="allocationBean";
}
