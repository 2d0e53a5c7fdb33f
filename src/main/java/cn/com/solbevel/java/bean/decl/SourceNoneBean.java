/*
 * A declaration with no fields of its own, shared through one static instance.
 */
package cn.com.solbevel.java.bean.decl;

public class SourceNoneBean extends DeclBean {
    /**
     * Shared instance whose inherited modifiers, annotations and source info are all null.
     */
    public static final SourceNoneBean SOURCE_NONE_NODE = new SourceNoneBean();




}
