/*
 * Builds SingleStoreDatabasePlatform over an in-memory H2 database and reads back the metadata of
 * a child table that has a foreign key. It checks the platform name, the column count and the
 * primary key, and that no foreign keys are reported.
 */
package com.norsator.symmetric.db.singlestore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.norsator.db.model.Table;
import org.norsator.db.sql.SqlTemplateSettings;
import org.norsator.db.util.ResettableBasicDataSource;

class SingleStoreDdlReaderTest {

    @Test
    void readsColumnsAndKeysButNoForeignKeys() {
        ResettableBasicDataSource ds = new ResettableBasicDataSource();
        ds.setUrl("jdbc:h2:mem:singlestore;DB_CLOSE_DELAY=-1");
        ds.setUsername("sa");
        try {
            SingleStoreDatabasePlatform platform = new SingleStoreDatabasePlatform(ds, new SqlTemplateSettings());
            platform.getSqlTemplate().update("create table parent (id integer primary key)");
            platform.getSqlTemplate().update(
                    "create table child (id integer primary key, parent_id integer references parent(id))");

            // The name is upper case because H2 stores unquoted identifiers in upper case.
            Table child = platform.getDdlReader().readTable(null, null, "CHILD");

            assertEquals("singlestore", platform.getName());
            assertEquals(2, child.getColumnCount());
            assertEquals("ID", child.getPrimaryKeyColumnNames()[0]);
            // child has a references clause, yet this reader returns no foreign keys.
            assertTrue(child.getForeignKeys().isEmpty());
        } finally {
            // The data source is closed in finally, so it is released even when an assert fails.
            ds.close();
        }
    }
}
