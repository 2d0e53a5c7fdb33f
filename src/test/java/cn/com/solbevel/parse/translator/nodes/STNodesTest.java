package cn.com.solbevel.parse.translator.nodes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

public class STNodesTest {

    @Test
    public void aClonedDereferenceHoldsOneCopyOfItsBaseAsItsChild() {
        STVarAccess pointer = new STVarAccess();
        pointer.setName("p");
        STDereference clone = (STDereference) new STDereference(null, pointer).clone();
        assertEquals(1, clone.getChildCount());
        assertSame(clone.getChild(0), clone.getBase());
    }

}
