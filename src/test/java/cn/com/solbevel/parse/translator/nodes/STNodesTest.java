/*
 * Checks two properties of translator tree nodes. A cloned STDereference keeps its base as its
 * only child, and function-pointer types compare equal only when the return type and the parameter
 * types added as children all match.
 */
package cn.com.solbevel.parse.translator.nodes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

public class STNodesTest {

    @Test
    public void aClonedDereferenceHoldsOneCopyOfItsBaseAsItsChild() {
        STVarAccess pointer = new STVarAccess();
        pointer.setName("p");
        STDereference clone = (STDereference) new STDereference(null, pointer).clone();
        assertEquals(1, clone.getChildCount());
        // The base getter and the first child must be the same object, so the clone neither holds
        // the base twice nor points at a separate copy.
        assertSame(clone.getChild(0), clone.getBase());
    }

    @Test
    public void functionPointersEqualOnlyWithTheSameSignature() {
        STType toInt = new STType.STFunPtrType(new STType("int"));
        assertEquals(toInt, new STType.STFunPtrType(new STType("int")));
        assertNotEquals(toInt, new STType.STFunPtrType(new STType("string")));
        // The two types share a return type and differ only in the child added after construction.
        STType intToInt = new STType.STFunPtrType(new STType("int"));
        intToInt.addChild(new STType("int"));
        STType stringToInt = new STType.STFunPtrType(new STType("int"));
        stringToInt.addChild(new STType("string"));
        assertNotEquals(intToInt, stringToInt);
    }
}
