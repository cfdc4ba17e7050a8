/*
 * Checks how TableSelect compares picks built from trigger histories: equalsByName needs both
 * schema and table name to match, and in a TreeSet duplicates collapse and picks sort by table
 * name, then schema.
 */
package com.norsator.symmetric.console.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.norsator.symmetric.model.TriggerHistory;

class TableSelectTest {

    static TableSelect table(String schema, String name) {
        TriggerHistory history = new TriggerHistory(name, "id", "id,name");
        history.setSourceSchemaName(schema);
        return new TableSelect(history);
    }

    @Test
    void picksOfTheSameTableCountOnceAndAreListedByTableName() {
        assertTrue(table("app", "orders").equalsByName(table("app", "orders")));
        // Same table name in another schema is a different pick.
        assertFalse(table("app", "orders").equalsByName(table("audit", "orders")));

        // Four picks with one duplicate leave three. "customers" sorts first even with a null
        // schema, and of the two "orders" picks, "app" comes before "audit".
        TreeSet<TableSelect> picks = new TreeSet<>(Arrays.asList(table("app", "orders"), table(null, "customers"),
                table("app", "orders"), table("audit", "orders")));
        assertEquals(3, picks.size());
        assertEquals("customers", picks.first().getSourceTableName());
        assertEquals("audit", picks.last().getSourceSchemaName());
    }
}
