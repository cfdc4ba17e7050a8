/*
 * Tests time-based capture on an in-memory H2 database. Here the Log Miner job finds changed rows
 * by comparing a trigger's capture column with the last mined value instead of reading a log. One
 * engine is shared with the other jobs off, and setup creates the item table with a trigger whose
 * capture column is last_update. The first job run only fixes the starting position. Later runs
 * capture each row whose column moved past that position, as an insert carrying the whole current
 * row. A second test uses a numeric id as the capture column and expects a value far above the
 * saved position to be captured within two runs.
 */
package com.norsator.symmetric.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.norsator.db.sql.Row;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;

/**
 * With time.based.capture on, the engine's Log Miner job (LogMinerService) mines through TimeBasedMiner: a row whose
 * timestamp column moved past the last mined time is captured in sym_data; rows changed before it are not.
 */
class TimeBasedMinerTest {

    /**
     * Shared by both tests: created in startEngine and stopped in stopEngine.
     */
    static ISymmetricEngine engine;

    @BeforeAll
    static void startEngine() {
        Properties properties = new Properties();
        properties.setProperty("engine.name", "time-miner");
        properties.setProperty("db.driver", "org.h2.Driver");
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive across connections for the life of
        // the JVM.
        properties.setProperty("db.url", "jdbc:h2:mem:time-miner;DB_CLOSE_DELAY=-1");
        properties.setProperty("db.user", "sa");
        properties.setProperty("db.password", "");
        properties.setProperty("group.id", "corp");
        properties.setProperty("external.id", "000");
        properties.setProperty("sync.url", "http://localhost:31415/sync/time-miner");
        // Makes the Log Miner job mine by comparing capture column values.
        properties.setProperty("time.based.capture", "true");
        // Turns off every listed background job, leaving the Log Miner job as the only writer to
        // sym_data.
        for (String job : Arrays.asList("route", "push", "pull", "purge", "heartbeat", "monitor", "watchdog", "stat.flush")) {
            properties.setProperty("start." + job + ".job", "false");
        }
        engine = new ClientSymmetricEngine(properties, false);
        engine.start();
        // H2 stores the unquoted names in upper case, as ITEM and LAST_UPDATE. The sym_data
        // queries below match on upper(table_name) for that reason.
        engine.getSqlTemplate().update("create table item (id int primary key, name varchar(50), last_update timestamp)");
        engine.getConfigurationService().saveNodeGroup(new NodeGroup("store"));
        engine.getConfigurationService().saveNodeGroupLink(new NodeGroupLink("corp", "store", NodeGroupLinkAction.W));
        Trigger trigger = new Trigger("item", "default");
        // typed in another case than the table's LAST_UPDATE: the capture query quotes the table's name for it
        trigger.setTimeBasedCaptureColumn("last_update");
        engine.getTriggerRouterService().saveTrigger(trigger);
        Router router = new Router("corp to store", new NodeGroupLink("corp", "store"));
        engine.getTriggerRouterService().saveRouter(router);
        engine.getTriggerRouterService().saveTriggerRouter(new TriggerRouter(trigger, router), false);
        engine.getTriggerRouterService().syncTriggers();
    }

    @AfterAll
    static void stopEngine() {
        engine.stop();
    }

    @Test
    void rowChangedAfterTheLastMinedTimeIsCaptured() throws Exception {
        // Row 1 is stamped a minute before the first run's starting time, so as it stands it is
        // not captured.
        engine.getSqlTemplate().update("insert into item values (1, 'old', ?)", new Timestamp(System.currentTimeMillis() - 60000));
        // The first run finds no saved position and starts at the current time.
        assertTrue(engine.getJobManager().getJob("Log Miner").invoke(true));
        // The pause makes the timestamps written next fall after the first run's starting time.
        Thread.sleep(20);
        engine.getSqlTemplate().update("insert into item values (2, 'new', ?)", new Timestamp(System.currentTimeMillis()));
        // Moving row 1's last_update to now puts it past the saved position, so it is captured
        // along with the new row 2.
        engine.getSqlTemplate().update("update item set name = ?, last_update = ? where id = ?", "touched",
                new Timestamp(System.currentTimeMillis()), 1);
        Thread.sleep(20);
        assertTrue(engine.getJobManager().getJob("Log Miner").invoke(true));

        // Ordering by the pk_data text puts "1" before "2".
        List<Row> rows = engine.getSqlTemplate().query("select event_type, pk_data, row_data, channel_id from sym_data"
                + " where upper(table_name) = ? order by pk_data", row -> row, "ITEM");
        assertEquals(2, rows.size());
        // Row 1 was updated, yet it comes through as an INSERT carrying the whole current row.
        assertEquals(DataEventType.INSERT, DataEventType.getEventType(rows.get(0).getString("event_type")));
        assertEquals("\"1\"", rows.get(0).getString("pk_data"));
        // Only the prefix is checked because the timestamp text varies. On failure, the message
        // shows the full row.
        assertTrue(rows.get(0).getString("row_data").startsWith("\"1\",\"touched\","), rows.get(0).getString("row_data"));
        assertEquals("\"2\"", rows.get(1).getString("pk_data"));
        assertEquals("default", rows.get(1).getString("channel_id"));

        // A run with nothing changed since captures nothing again.
        Thread.sleep(20);
        assertTrue(engine.getJobManager().getJob("Log Miner").invoke(true));
        // Still two rows, since the third run added none.
        assertEquals(2, engine.getSqlTemplate().queryForInt("select count(*) from sym_data where upper(table_name) = ?", "ITEM"));
    }

    @Test
    void aNumericCaptureValueFarPastTheSavedPositionIsStillCaptured() throws Exception {
        engine.getSqlTemplate().update("create table ticket (id int primary key, note varchar(50))");
        Trigger trigger = new Trigger("ticket", "default");
        // The integer id is the capture column, so the saved position is a number rather than a
        // time.
        trigger.setTimeBasedCaptureColumn("id");
        engine.getTriggerRouterService().saveTrigger(trigger);
        engine.getTriggerRouterService().saveTriggerRouter(new TriggerRouter(trigger,
                new Router("corp to store", new NodeGroupLink("corp", "store"))), false);
        engine.getTriggerRouterService().syncTriggers();
        engine.getSqlTemplate().update("insert into ticket values (1, 'first')");
        // The first run starts at the highest id and reads it.
        assertTrue(engine.getJobManager().getJob("Log Miner").invoke(true));
        // More than one 50000-id range above the saved position.
        engine.getSqlTemplate().update("insert into ticket values (100000, 'far')");
        // Two runs are allowed for reaching 100000, which lies more than one 50000-id range above
        // the saved id.
        assertTrue(engine.getJobManager().getJob("Log Miner").invoke(true));
        assertTrue(engine.getJobManager().getJob("Log Miner").invoke(true));

        // Exactly the two ids, each once, in the order they were mined.
        assertEquals(List.of("\"1\"", "\"100000\""), engine.getSqlTemplate().query("select pk_data from sym_data"
                + " where upper(table_name) = ? order by data_id", row -> row.getString("pk_data"), "TICKET"));
    }
}
