/*
 * Base of every node-data class here, holding what all nodes share: the parent node, the source
 * position, a numeric id, persistent annotations and an IRRef to a node. It implements
 * Serializable, and the annotation map's value type is Serializable to match. Every field is a
 * plain reference or int, set only through its setter.
 */
package cn.com.solbevel.scan.ir.nodes.data;

import cn.com.solbevel.parse.ir.SourceInfo;
import cn.com.solbevel.scan.ir.nodes.IRNode;
import cn.com.solbevel.scan.ir.util.AnnotationKey;
import cn.com.solbevel.scan.ir.util.memory.IRRef;

import java.io.Serializable;
import java.util.Map;

public class IRNodeData implements Serializable {
    private IRNode parent;
    private SourceInfo sourceInfo;

    /**
     * Defaults to 0 until setId is called; nothing here assigns ids or checks that they are
     * unique.
     */
    private int id;

    /**
     * Keyed by AnnotationKey.Identifier, with Serializable values so that the annotations can be
     * written along with the data; null until set.
     */
    private Map<AnnotationKey.Identifier, Serializable> annotationsPersistent;

    /**
     * The wildcard type lets a ref to any IRNode subtype be stored; it is returned exactly as set.
     */
    private IRRef<? extends IRNode> ref;

    public IRRef<? extends IRNode> getRef() {
        return ref;
    }

    public void setRef(IRRef<? extends IRNode> ref) {
        this.ref = ref;
    }

    public IRNode getParent() {
        return parent;
    }

    public void setParent(IRNode parent) {
        this.parent = parent;
    }

    public SourceInfo getSourceInfo() {
        return sourceInfo;
    }

    public void setSourceInfo(SourceInfo sourceInfo) {
        this.sourceInfo = sourceInfo;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Map<AnnotationKey.Identifier, Serializable> getAnnotationsPersistent() {
        return annotationsPersistent;
    }

    public void setAnnotationsPersistent(Map<AnnotationKey.Identifier, Serializable> annotationsPersistent) {
        this.annotationsPersistent = annotationsPersistent;
    }
}
