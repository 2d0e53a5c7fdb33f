/*
 * Receiver for declarations; each implementer decides where an added declaration is stored.
 */
package cn.com.solbevel.java.bean;

import cn.com.solbevel.java.bean.decl.DeclBean;

public interface DeclContainer {

    void add(DeclBean decl);
}
