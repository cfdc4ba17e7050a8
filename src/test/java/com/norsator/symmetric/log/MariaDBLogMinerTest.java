/*
 * Checks end to end that changes written to a MariaDB table reach sym_data through the engine's
 * Log Miner job. One engine is started for the whole class with the other background jobs switched
 * off, so only the explicit job invocations in the test write to sym_data. Setup recreates the
 * captured table, clears its earlier captured rows and the miner's saved context, and registers a
 * trigger and router for it. The test runs the miner twice, once to fix a starting position and
 * once after the changes, then expects one sym_data row per changed row in log order.
 */
package com.norsator.symmetric.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.norsator.db.sql.Row;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;

/**
 * A row inserted in MariaDB comes out of the binary log through the engine's Log Miner job
 * (LogMinerService, TransactionMiner, MariaDBLogMiner, LogMinerWriter) as a captured insert in
 * sym_data. The database is the one test.mariadb.url names (by default the local server, set up by
 * .ci/run with binary logging in ROW format).
 */
class MariaDBLogMinerTest {

    /**
     * Shared by the class: created in startEngine and stopped in stopEngine.
     */
    static ISymmetricEngine engine;

    @BeforeAll
    static void startEngine() {
        Properties properties = new Properties();
        properties.setProperty("engine.name", "mariadb-miner");
        properties.setProperty("db.driver", "org.mariadb.jdbc.Driver");
        properties.setProperty("db.url", System.getProperty("test.mariadb.url", "jdbc:mariadb://localhost:3306/symtest"));
        properties.setProperty("db.user", System.getProperty("test.mariadb.user", "symtest"));
        properties.setProperty("db.password", System.getProperty("test.mariadb.password", "symtest"));
        properties.setProperty("group.id", "corp");
        properties.setProperty("external.id", "000");
        properties.setProperty("sync.url", "http://localhost:31415/sync/mariadb-miner");
        properties.setProperty("registration.url", "http://localhost:31415/sync/mariadb-miner");
        // Each listed name becomes start.<job>.job=false, for example start.route.job. The Log
        // Miner job is not in the list, so it stays on.
        for (String job : Arrays.asList("route", "push", "pull", "purge", "heartbeat", "monitor", "watchdog", "stat.flush")) {
            properties.setProperty("start." + job + ".job", "false");
        }
        engine = new ClientSymmetricEngine(properties, false);
        engine.start();
        assertTrue(engine.isStarted());
        // Dropping and recreating the table keeps rows and schema from an earlier run against the
        // same database out of the log and the assertions.
        engine.getSqlTemplate().update("drop table if exists miner_item");
        engine.getSqlTemplate().update("create table miner_item (id int primary key, name varchar(50), price decimal(8,2))");
        // Clears captured rows of earlier runs, so the count of four below holds only the rows
        // this test produces.
        engine.getSqlTemplate().update("delete from sym_data where table_name = ?", "miner_item");
        // With the saved next id and open transactions gone, the first job run has no position to
        // resume from and starts fresh.
        engine.getContextService().delete("log.miner.next.id");
        engine.getContextService().delete("log.miner.open.transactions");

        // A store group and a corp-to-store link give the router a target. The trigger on
        // miner_item, its router and the trigger-router link register the table for capture, and
        // syncTriggers then applies that configuration.
        engine.getConfigurationService().saveNodeGroup(new NodeGroup("store"));
        engine.getConfigurationService().saveNodeGroupLink(new NodeGroupLink("corp", "store", NodeGroupLinkAction.W));
        Trigger trigger = new Trigger("miner_item", "default");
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
    void minesChangedRowsIntoData() throws Exception {
        // The first run finds no saved position and starts the log at the current second.
        assertTrue(engine.getJobManager().getJob("Log Miner").invoke(true));
        // Two rows in one statement give two insert entries. The update of id 1 and the delete of
        // id 2 follow, for four changes in this order.
        engine.getSqlTemplate().update("insert into miner_item values (1, 'first', 2.50), (2, 'second', null)");
        engine.getSqlTemplate().update("update miner_item set name = ? where id = ?", "renamed", 1);
        engine.getSqlTemplate().update("delete from miner_item where id = ?", 2);
        // The miner reads up to the second before the server's current one.
        Thread.sleep(2100);
        assertTrue(engine.getJobManager().getJob("Log Miner").invoke(true));

        // Ordering by data_id follows the order the rows were written, which the index-based
        // checks below rely on.
        List<Row> rows = engine.getSqlTemplate().query("select row_data, pk_data, old_data, channel_id from sym_data"
                + " where table_name = ? order by data_id", row -> row, "miner_item");
        assertEquals(4, rows.size());
        // Values are quoted, and the decimal(8,2) price keeps its scale as 2.50.
        assertEquals("\"1\",\"first\",\"2.50\"", rows.get(0).getString("row_data"));
        assertEquals("\"1\"", rows.get(0).getString("pk_data"));
        assertEquals("default", rows.get(0).getString("channel_id"));
        // The null price is written as nothing after the last comma.
        assertEquals("\"2\",\"second\",", rows.get(1).getString("row_data"));
        // The update carries the new row in row_data and the row as it was before in old_data.
        assertEquals("\"1\",\"renamed\",\"2.50\"", rows.get(2).getString("row_data"));
        assertEquals("\"1\",\"first\",\"2.50\"", rows.get(2).getString("old_data"));
        // The delete keeps the key in pk_data and the deleted row's values in old_data.
        assertEquals("\"2\"", rows.get(3).getString("pk_data"));
        assertEquals("\"2\",\"second\",", rows.get(3).getString("old_data"));
    }
}
