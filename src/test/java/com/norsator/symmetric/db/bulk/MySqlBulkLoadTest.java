/*
 * Runs the MySQL bulk writer against a live MariaDB table and then reads the loaded rows back with
 * plain SQL. One engine is shared by all tests in the class, and the bulk_item table is dropped
 * and created again before each test. The writer is driven in a fixed order: open, start batch,
 * start table, write each row, end table, end batch, close. Only after close are the rows checked.
 * A second test asks the engine's bulk loader factory extension for a writer and expects something
 * other than the MySQL bulk writer.
 */
package com.norsator.symmetric.db.bulk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.norsator.db.model.Table;
import org.norsator.db.sql.Row;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataContext;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.io.data.IDataWriter;
import org.norsator.symmetric.model.Channel;
import org.norsator.util.Statistics;

import com.norsator.symmetric.db.ProBulkDataLoaderFactory;

/**
 * A batch of inserts loaded into MariaDB by the MySQL bulk writer through LOAD DATA. The bulk
 * loader factory reaches that writer only with a valid licence, so the writer is made as
 * MySqlBulkDataLoaderFactory makes it behind that check. The database is the one test.mariadb.url
 * names (by default the local server).
 */
class MySqlBulkLoadTest {

    /**
     * Both the number of rows written and the row counts placed in the batch statistics.
     */
    static final int ROWS = 25;

    /**
     * Built once in setUpEngine and destroyed in tearDownEngine. Only the table is reset between
     * tests.
     */
    static ClientSymmetricEngine engine;

    @BeforeAll
    static void setUpEngine() {
        Properties properties = new Properties();
        properties.setProperty("engine.name", "mariadb-bulk");
        properties.setProperty("group.id", "corp");
        properties.setProperty("external.id", "000");
        properties.setProperty("db.driver", "org.mariadb.jdbc.Driver");
        // Each connection setting can be overridden with a system property, and falls back to the
        // default given here.
        properties.setProperty("db.url", System.getProperty("test.mariadb.url", "jdbc:mariadb://localhost:3306/symtest"));
        properties.setProperty("db.user", System.getProperty("test.mariadb.user", "symtest"));
        properties.setProperty("db.password", System.getProperty("test.mariadb.password", "symtest"));
        engine = new ClientSymmetricEngine(properties, false);
        engine.setup();
        engine.getExtensionServiceImpl().refresh();
    }

    @AfterAll
    static void tearDownEngine() {
        engine.destroy();
    }

    @BeforeEach
    void setUp() {
        // Dropping and recreating the table gives each test an empty bulk_item.
        engine.getSqlTemplate().update("drop table if exists bulk_item");
        // The columns cover text, decimal, datetime with millisecond precision, binary and bit, so
        // that each value type goes through the bulk path.
        engine.getSqlTemplate().update("create table bulk_item (id integer primary key, name varchar(50), amount decimal(10,2),"
                + " created datetime(3), payload varbinary(20), flag bit(1))");
    }

    IDataWriter writer() {
        // Builds the writer straight from MySqlBulkDataLoaderFactory, with null and empty lists
        // for the remaining arguments.
        return new MySqlBulkDataLoaderFactory(engine).getDataWriter("source", new Channel("default", 1),
                engine.getSymmetricDialect(), null, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
    }

    @Test
    void loadsBatchThroughLoadData() {
        IDataWriter writer = writer();
        writer.open(new DataContext());
        // The batch declares BASE64 binary encoding, so payload values in the rows are read as
        // base64 text.
        Batch batch = new Batch(Batch.BatchType.LOAD, 1, "default", BinaryEncoding.BASE64, "source", "000", false);
        Statistics statistics = new Statistics();
        // The statistics declare 25 rows, all of them inserts, which matches the loop below.
        statistics.set("DATA_ROW_COUNT", ROWS);
        statistics.set("DATA_INSERT_ROW_COUNT", ROWS);
        batch.setStatistics(statistics);
        writer.start(batch);
        Table table = engine.getDatabasePlatform().getTableFromCache(null, null, "bulk_item", true);
        writer.start(table);
        for (int i = 1; i <= ROWS; i++) {
            String name = i == 2 ? "quote \" and, comma" : i == 3 ? null : "item " + i;
            // Row 2's name holds a quote and a comma, to test escaping in the loaded data. Row 3's
            // name is null, and only row 4 has a payload. The day is 1 + i % 9, which is always
            // between 1 and 9 and so fits the single digit after "0"; for i = 4 it is day 5. The
            // flag is i % 2, which gives 0 for row 4 and 1 for row 3.
            writer.write(new CsvData(DataEventType.INSERT, new String[] { String.valueOf(i), name, i + ".25",
                    "2024-02-0" + (1 + i % 9) + " 10:15:30.123", i == 4 ? "AQID" : null, String.valueOf(i % 2) }));
        }
        writer.end(table);
        writer.end(batch, false);
        // All rows must be in the table once close returns, because the asserts below read the
        // table directly.
        writer.close();

        assertEquals(ROWS, engine.getSqlTemplate().queryForInt("select count(*) from bulk_item"));
        // Adding 0 to the bit column turns it into a number that getInt can read. Ordering by id
        // puts rows 2, 3 and 4 at indexes 0, 1 and 2.
        List<Row> rows = engine.getSqlTemplate().query("select id, name, amount, created, payload, flag + 0 as flag"
                + " from bulk_item where id in (?, ?, ?) order by id", row -> row, 2, 3, 4);
        assertEquals("quote \" and, comma", rows.get(0).getString("name"));
        assertNull(rows.get(1).getString("name"));
        assertNull(rows.get(1).getBytes("payload"));
        assertEquals(new BigDecimal("4.25"), rows.get(2).getBigDecimal("amount"));
        // Row 4 has amount 4.25 and day 5, and the milliseconds in the timestamp must survive the
        // load.
        assertEquals(Timestamp.valueOf("2024-02-05 10:15:30.123"), rows.get(2).getDateTime("created"));
        assertArrayEquals(new byte[] { 1, 2, 3 }, rows.get(2).getBytes("payload"));
        assertEquals(0, rows.get(2).getInt("flag"));
        assertEquals(1, rows.get(1).getInt("flag"));
    }

    @Test
    void bulkLoaderFactoryKeepsMySqlWriterBehindLicence() {
        // Gets the writer through the registered ProBulkDataLoaderFactory extension rather than
        // building MySqlBulkDataLoaderFactory by hand.
        IDataWriter writer = engine.getExtensionService().getExtensionPoint(ProBulkDataLoaderFactory.class).getDataWriter(
                "source", new Channel("default", 1), engine.getSymmetricDialect(), null, new ArrayList<>(),
                new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        // Through this path the factory must hand back a writer other than
        // MySqlBulkDatabaseWriter.
        assertFalse(writer instanceof MySqlBulkDatabaseWriter);
    }
}
