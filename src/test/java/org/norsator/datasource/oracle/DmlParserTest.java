/*
 * Feeds redo SQL text for inserts, updates and deletes into DmlParser together with a three-column
 * schema. It checks the operation code, schema, table, key values, new values and old values. A
 * further test converts parsed insert values with LogRowConverter, to check that a doubled quote
 * and a TO_TIMESTAMP_TZ literal come out as their Java values.
 */
package org.norsator.datasource.oracle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.norsator.datasource.common.CollectionField;
import org.norsator.datasource.common.ObjectValue;
import org.norsator.datasource.common.ValueType;

class DmlParserTest {

    /**
     * A new schema is built on each call, so a test can add fields to its own copy. ID is the only
     * identity field and the only NUMBER.
     */
    private CollectionMetaData schema() {
        List<CollectionField> fields = new ArrayList<CollectionField>();
        for (String name : new String[] { "ID", "NAME", "PRICE" }) {
            CollectionField field = new CollectionField();
            field.setFieldName(name);
            field.setIdentityField(name.equals("ID"));
            field.setType(name.equals("ID") ? ValueType.NUMBER : ValueType.STRING);
            fields.add(field);
        }
        CollectionMetaData schema = new CollectionMetaData();
        schema.setFields(fields);
        return schema;
    }

    @Test
    void parsesRedoSqlIntoKeysValuesAndOldValues() throws Exception {
        DmlParser parser = new DmlParser();

        DataRequest insert = parser.parse("INSERT",
                "insert into \"SCOTT\".\"EMP\"(\"ID\",\"NAME\") values ('7','Neil')", schema());
        // The operation codes, as the tests expect them, are 1 for insert, 3 for update and 2 for
        // delete.
        assertEquals(1, insert.getOperation());
        assertEquals("SCOTT", insert.getSchema());
        assertEquals("EMP", insert.getTable());
        // Key values hold only the identity column, so NAME appears among the values alone.
        assertEquals(Map.of("ID", "7"), insert.getPkValues());
        assertEquals("Neil", insert.getValues().get("NAME"));

        DataRequest update = parser.parse("UPDATE",
                "update \"SCOTT\".\"EMP\" set \"NAME\" = 'Bob' where \"ID\" = '7' and \"NAME\" = 'Al'", schema());
        assertEquals(3, update.getOperation());
        assertEquals(Map.of("ID", "7"), update.getPkValues());
        assertEquals("Al", update.getOldValues().get("NAME"));
        assertEquals("Bob", update.getValues().get("NAME"));

        DataRequest delete = parser.parse("DELETE",
                "delete from \"SCOTT\".\"EMP\" where \"ID\" = '7' and \"NAME\" IS NULL", schema());
        assertEquals(2, delete.getOperation());
        assertEquals(Map.of("ID", "7"), delete.getPkValues());
        // A delete carries no new value for ID; its key comes from the where clause.
        assertNull(delete.getValues().get("ID"));
    }

    @Test
    void multiColumnUpdateKeepsEveryColumnSet() throws Exception {
        // Two columns in the set clause and three conditions in the where clause; each value must
        // land in its own map.
        DataRequest update = new DmlParser().parse("UPDATE", "update \"SCOTT\".\"ITEM\" set \"NAME\" = 'Gadget', \"PRICE\" = '12'"
                + " where \"ID\" = '7' and \"NAME\" = 'Widget' and \"PRICE\" = '10'", schema());
        assertEquals("Gadget", update.getValues().get("NAME"));
        assertEquals("12", update.getValues().get("PRICE"));
        assertEquals("10", update.getOldValues().get("PRICE"));
    }

    @Test
    void quotedTextAndTimestampsKeepTheirValueInTheConvertedRow() throws Exception {
        CollectionMetaData schema = schema();
        CollectionField changed = new CollectionField();
        changed.setFieldName("CHANGED");
        changed.setType(ValueType.TIMESTAMP);
        schema.getFields().add(changed);
        // O''Neil holds a doubled quote inside the literal. The timestamp has six fractional
        // digits and a +00:00 offset.
        DataRequest insert = new DmlParser().parse("INSERT", "insert into \"SCOTT\".\"EMP\"(\"ID\",\"NAME\",\"CHANGED\")"
                + " values ('7','O''Neil',TO_TIMESTAMP_TZ('2021-03-10 13:42:51.898317 +00:00'))", schema);

        ObjectValue data = new ObjectValue();
        // addValues writes the converted values as an ObjectValue under the name rowData in data.
        new LogRowConverter().addValues(data, schema, "rowData", insert.getValues(), new OracleLogRow());
        ObjectValue row = (ObjectValue) data.get("rowData");
        assertEquals("O'Neil", row.getString("NAME"));
        // All six fractional digits survive, so the converted timestamp keeps microsecond
        // precision.
        assertEquals(Instant.parse("2021-03-10T13:42:51.898317Z"), row.getTimestamp("CHANGED"));
    }
}
