/*
 * Base class of the tree nodes. It makes them Serializable and gives each one an optional
 * source-position record, which is null until set.
 */
package cn.com.solbevel.java.bean;

import java.io.Serializable;

public class NodeBean implements Serializable {

    private SourceInfoBean sourceInfo;



    public SourceInfoBean getSourceInfo() {
        return sourceInfo;
    }


    public void setSourceInfo(SourceInfoBean sourceInfo) {
        this.sourceInfo = sourceInfo;
    }



}
