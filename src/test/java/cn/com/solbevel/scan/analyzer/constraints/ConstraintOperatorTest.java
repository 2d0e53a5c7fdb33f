/*
 * Checks that EQ and NEQ map to themselves under getOpposite, since swapping the operands of an
 * equality or inequality leaves it unchanged.
 */
package cn.com.solbevel.scan.analyzer.constraints;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class ConstraintOperatorTest {

    @Test
    public void swappingOperandsKeepsEqualityOperators() {
        assertEquals(ConstraintOperator.EQ, ConstraintOperator.EQ.getOpposite());
        assertEquals(ConstraintOperator.NEQ, ConstraintOperator.NEQ.getOpposite());
    }
}
