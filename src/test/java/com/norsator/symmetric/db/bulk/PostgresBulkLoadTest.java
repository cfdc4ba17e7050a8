/*
 * Drives PostgresBulkDatabaseWriter directly against a live PostgreSQL database, once in text COPY
 * mode and once in binary mode, and then checks the rows with SQL. Each test gets a new platform
 * and an empty bulk_item table. The load helper sends one batch through the fixed writer sequence
 * (open, start batch, start table, write rows, end table, end batch, close), with rows made by a
 * per-index generator. A third test loads a bytea table to check that base64 values arrive as
 * their decoded bytes.
 */
package com.norsator.symmetric.db.bulk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.IntFunction;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.norsator.db.model.Table;
import org.norsator.db.platform.postgresql.PostgreSqlDatabasePlatform;
import org.norsator.db.sql.Row;
import org.norsator.db.sql.SqlTemplateSettings;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataContext;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.io.data.writer.DatabaseWriterSettings;
import org.norsator.util.Statistics;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * A batch of inserts loaded into PostgreSQL by the bulk writer through a COPY stream, in text and
 * in binary mode. The database is the one test.postgres.url names (by default the local server).
 */
public class PostgresBulkLoadTest {

    /**
     * Both the number of rows generated and the row counts placed in the batch statistics.
     */
    static final int ROWS = 25;

    PostgreSqlDatabasePlatform platform;

    @BeforeEach
    void setUp() {
        // Connection settings come from system properties, with local defaults.
        PGSimpleDataSource dataSource = new PGSimpleDataSource();
        dataSource.setUrl(System.getProperty("test.postgres.url", "jdbc:postgresql://localhost:5432/postgres"));
        dataSource.setUser(System.getProperty("test.postgres.user", "postgres"));
        dataSource.setPassword(System.getProperty("test.postgres.password", ""));
        platform = new PostgreSqlDatabasePlatform(dataSource, new SqlTemplateSettings());
        // The table is recreated before each test, so the count assert sees only rows from that
        // test's load.
        platform.getSqlTemplate().update("drop table if exists bulk_item");
        platform.getSqlTemplate().update(
                "create table bulk_item (id integer primary key, name varchar(50), amount numeric(10,2), created timestamp)");
    }

    void load(boolean binary) {
        // Produces the same rows as the MySQL test without the binary and bit columns. Row 2's
        // name has a quote and a comma, row 3's name is null, and the day digit is 1 + i % 9.
        load(binary, "bulk_item", i -> new String[] { String.valueOf(i),
                i == 2 ? "quote \" and, comma" : i == 3 ? null : "item " + i, i + ".25",
                "2024-02-0" + (1 + i % 9) + " 10:15:30.123" });
    }

    /**
     * Loads 25 rows from the row generator into tableName. The binary flag chooses binary COPY
     * over text COPY.
     */
    void load(boolean binary, String tableName, IntFunction<String[]> row) {
        PostgresBulkDatabaseWriter writer = new PostgresBulkDatabaseWriter(platform, platform, "sym",
                new DatabaseWriterSettings(), 1000, new ArrayList<>(), binary);
        writer.open(new DataContext());
        // BASE64 encoding is what lets the bytea test send base64 text and get the raw bytes
        // stored.
        Batch batch = new Batch(Batch.BatchType.LOAD, 1, "default", BinaryEncoding.BASE64, "source", "target", false);
        Statistics statistics = new Statistics();
        statistics.set("DATA_ROW_COUNT", ROWS);
        statistics.set("DATA_INSERT_ROW_COUNT", ROWS);
        batch.setStatistics(statistics);
        writer.start(batch);
        // The table's metadata is read from the platform after setUp or the test has created the
        // table.
        Table table = platform.getTableFromCache(null, null, tableName, true);
        writer.start(table);
        for (int i = 1; i <= ROWS; i++) {
            writer.write(new CsvData(DataEventType.INSERT, row.apply(i)));
        }
        writer.end(table);
        writer.end(batch, false);
        // The rows are checked only after close, so by then the writer must have finished sending
        // them to the table.
        writer.close();
    }

    void assertLoaded() {
        assertEquals(ROWS, platform.getSqlTemplate().queryForInt("select count(*) from bulk_item"));
        // Ordering by id places rows 2, 3 and 4 at indexes 0, 1 and 2.
        List<Row> rows = platform.getSqlTemplate().query("select * from bulk_item where id in (2, 3, 4) order by id");
        assertEquals("quote \" and, comma", rows.get(0).getString("name"));
        assertNull(rows.get(1).getString("name"));
        assertEquals(new BigDecimal("4.25"), rows.get(2).getBigDecimal("amount"));
        // For i = 4 the day is 1 + 4 % 9 = 5 and the amount is 4.25.
        assertEquals(Timestamp.valueOf("2024-02-05 10:15:30.123"), rows.get(2).getDateTime("created"));
    }

    @Test
    void loadsBatchThroughTextCopy() {
        load(false);
        // Text and binary COPY must give identical rows, so both tests share assertLoaded.
        assertLoaded();
    }

    @Test
    void loadsBatchThroughBinaryCopy() {
        load(true);
        assertLoaded();
    }

    @Test
    void loadsBase64BinaryColumnAsItsBytes() {
        platform.getSqlTemplate().update("drop table if exists bulk_blob");
        platform.getSqlTemplate().update("create table bulk_blob (id integer primary key, data bytea)");
        // Each row's data is the base64 form of the UTF-8 text "row i". Text mode is used here.
        load(false, "bulk_blob", i -> new String[] { String.valueOf(i),
                Base64.getEncoder().encodeToString(("row " + i).getBytes(StandardCharsets.UTF_8)) });
        // Reading the bytea back as UTF-8 returns the original text, which shows the stored bytes
        // were decoded and not kept as base64 characters.
        assertEquals("row 4", platform.getSqlTemplate().queryForString(
                "select convert_from(data, 'UTF8') from bulk_blob where id = 4"));
    }
}
