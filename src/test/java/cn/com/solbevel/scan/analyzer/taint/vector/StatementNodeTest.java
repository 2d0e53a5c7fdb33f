/*
 * Checks that equalsNoContext tells apart two taint vector statement nodes of different kinds, a
 * ThrowNode and a TxDebugNode.
 */
package cn.com.solbevel.scan.analyzer.taint.vector;

import static org.junit.jupiter.api.Assertions.assertFalse;

import cn.com.solbevel.java.rules.flags.TaintFlagTransformer;
import cn.com.solbevel.parse.ir.SourceInfo;
import cn.com.solbevel.scan.meta.Language;
import cn.com.solbevel.scan.metadata.FunMeta;
import cn.com.solbevel.scan.metadata.Namespace;
import cn.com.solbevel.scan.metadata.Type;

import java.io.File;
import java.util.Collections;

import org.junit.jupiter.api.Test;

public class StatementNodeTest {

    @Test
    public void nodeOfAnotherKindIsNotEqualWithoutContext() {
        SourceInfo source = new SourceInfo(1, 1, 0, 0, new File("T.cs"));
        FunMeta context = new FunMeta("f", "f", Namespace.getDefaultNamespace(Language.CSHARP), Type.VOID,
                Collections.<String>emptyList(), new Type[0], null, false, source, null);
        TaintFlagTransformer tx = TaintFlagTransformer.NULL_TRANSFORMER;
        // The context, source and transformer are the same objects in both nodes, so only the kind
        // of node differs between them.
        ThrowNode statement = new ThrowNode(null, null, null, context, source, null, tx, null);
        assertFalse(statement.equalsNoContext(new TxDebugNode(context, source, tx)));
    }
}
