/*
 * Unit checks of field models: numeric bounds derived from scale, equality and hashing of
 * expressions, and a copy whose font style stays apart from its source.
 */
package com.valvalia.pm.vmm.service.spi.dictionary.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.math.BigDecimal;

import org.junit.Test;

public class FieldDataTest {

    @Test
    public void derivesBoundsFromPrecisionAndScale() {
        PegData peg = new PegData();
        peg.setScale(2);
        // With precision 5 and scale 2, three digits remain before the point, so the bounds are
        // 999.99 and -999.99.
        assertEquals(new BigDecimal("999.99"), peg.getMaxValue(5));
        assertEquals(new BigDecimal("-999.99"), peg.getMinValue(5));
    }

    @Test
    public void equalExpressionsHashEqually() {
        ExpressionData a = new ExpressionData();
        ExpressionData b = new ExpressionData();
        // Only one side gets a field type, yet both stay equal, so the field type takes no part in
        // equality or the hash.
        a.setFieldType("counter");
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
    }

    @Test
    public void copyKeepsItsOwnFontStyle() {
        PegData source = new PegData();
        PegData copy = new PegData();
        copy.copyColumnAttributes(source);
        // Setting bold on the copy must leave the source unchanged.
        copy.setBold("yes");
        assertFalse(source.getBold());
    }
}
