/*
 * Builds a DataObject whose row mixes a number, a hex value, a timestamp and plain text, and
 * round-trips it through Gson with Element registered as its own type adapter. It then checks that
 * the read object keeps its table key, its DML flag and each value's type and content.
 */
package org.norsator.datasource.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

class ElementJsonTest {

    @Test
    void dataObjectKeepsItsValueTypesThroughTheStagingJson() {
        ObjectValue row = new ObjectValue();
        row.setValue("ID", new NumberValue("7"));
        row.setValue("PHOTO", new HexValue("0a0b"));
        // The timestamp text carries six fractional digits, more than milliseconds can hold.
        row.setValue("CHANGED", new TimestampValue("2024-01-02 03:04:05.000006"));
        row.setValue("NAME", "Al");
        ObjectValue data = new ObjectValue();
        data.setValue("schema", "SCOTT");
        data.setValue("rowData", row);
        DataObject dataObject = new DataObject();
        dataObject.setCollectionName("EMP");
        dataObject.setEventType(DataObject.UPDATE);
        dataObject.setData(data);

        // as log.DataQueue writes a transaction to staging and reads it back
        Gson gson = new GsonBuilder().registerTypeAdapter(Element.class, new Element()).create();
        DataObject read = gson.fromJson(gson.toJson(dataObject), DataObject.class);

        // The key joins the data's schema and the collection name with a dot.
        assertEquals("SCOTT.EMP", read.getTableKey());
        assertTrue(read.isDml());
        Map<String, Element> values = read.getData().getObject().get("rowData").getObject();
        // PHOTO comes back as a HexValue, not as a plain string, so the adapter keeps each value's
        // type through the JSON.
        assertTrue(values.get("PHOTO") instanceof HexValue);
        assertEquals("7", values.get("ID").getString());
        assertEquals("Al", values.get("NAME").getString());
        // 1704164645000 is 2024-01-02T03:04:05Z in milliseconds. The text is read as UTC, and the
        // 6 microseconds fall below millisecond precision.
        assertEquals(1704164645000L, ((TimestampValue) values.get("CHANGED")).toInstant().toEpochMilli());
    }
}
