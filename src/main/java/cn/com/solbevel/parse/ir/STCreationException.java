/*
 * Unchecked exception that carries a message and keeps the related STNode in the public final
 * sourceNode field.
 */
package cn.com.solbevel.parse.ir;

import cn.com.solbevel.parse.translator.nodes.STNode;

public class STCreationException extends RuntimeException {

    public final STNode sourceNode;
    public STCreationException(final STNode sourceNode, final String message) {
        super(message);
        this.sourceNode = sourceNode;
    }
}
