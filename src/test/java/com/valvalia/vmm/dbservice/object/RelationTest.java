/*
 * Checks that a Relation gives back the same Index object for the same name after a column has
 * been added to that index.
 */
package com.valvalia.vmm.dbservice.object;

import static org.junit.Assert.assertSame;

import org.junit.Test;

public class RelationTest {

    @Test
    public void findsAnIndexByItsName() {
        Relation table = new Relation("T");
        Index index = table.getIndex("T_IX", false);
        Column column = new NumericColumn(table);
        column.setName("A");
        index.addColumn(column);
        assertSame(index, table.getIndex("T_IX", false));
    }
}
