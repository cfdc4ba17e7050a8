/*
 * Checks that a postgresWal monitor raises an event when a logical replication slot holds back
 * WAL. The test builds an engine in its own schema with the log miner job on and the slot
 * parameter set. It then creates the slot itself with the test_decoding plugin and writes a
 * 60000-row table, so WAL builds up behind a slot that nothing consumes. After saving the monitor
 * with threshold 1, it runs one monitor update and expects one event with a value of at least 1.
 * The finally block drops the slot and destroys the engine even when an assertion fails.
 */
package com.norsator.symmetric.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.postgresql.ds.PGSimpleDataSource;

import com.norsator.symmetric.console.model.Monitor;
import com.norsator.symmetric.console.model.MonitorEvent;
import com.norsator.symmetric.console.service.IMonitorService;
import com.norsator.symmetric.log.PostgresTransactionMiner;

/**
 * On an engine on PostgreSQL with the log miner on, the "postgresWal" monitor raises an event once the miner's
 * replication slot holds back more WAL (in MB) than its threshold (schema pgwal of the database test.postgres.url
 * names, by default the local server, which needs wal_level = logical).
 */
class MonitorTypePostgresWalTest {

    /**
     * Fixed name, so the drop before the engine is built removes a slot left by a failed run.
     */
    static final String SLOT = "sym_wal_monitor_test";

    @Test
    void walHeldBackByTheMinerSlotRaisesAnEvent() throws Exception {
        String url = System.getProperty("test.postgres.url", "jdbc:postgresql://localhost:5432/postgres");
        PGSimpleDataSource dataSource = new PGSimpleDataSource();
        dataSource.setUrl(url);
        dataSource.setUser(System.getProperty("test.postgres.user", "postgres"));
        dataSource.setPassword(System.getProperty("test.postgres.password", ""));
        // Clears the schema and any old slot through a plain connection, before the engine exists.
        try (java.sql.Connection connection = dataSource.getConnection()) {
            connection.createStatement().execute("drop schema if exists pgwal cascade; create schema pgwal");
            connection.createStatement().execute("select pg_drop_replication_slot(slot_name) from pg_replication_slots"
                    + " where slot_name = '" + SLOT + "'");
        }
        Properties properties = new Properties();
        properties.setProperty("engine.name", "pgwal-" + System.nanoTime());
        properties.setProperty("group.id", "corp");
        properties.setProperty("external.id", "000");
        properties.setProperty("db.driver", "org.postgresql.Driver");
        properties.setProperty("db.url", url + (url.contains("?") ? "&" : "?") + "currentSchema=pgwal");
        properties.setProperty("db.user", dataSource.getUser());
        properties.setProperty("db.password", dataSource.getPassword());
        properties.setProperty("start.log.miner.job", "true");
        properties.setProperty(PostgresTransactionMiner.PARAMETER_PG_WAL_SLOT, SLOT);
        ClientSymmetricEngine engine = new ClientSymmetricEngine(properties, false);
        engine.setup();
        engine.getExtensionServiceImpl().refresh();
        try {
            // Creating the slot before the writes below fixes its restart point, so the WAL
            // written afterward is held back by it.
            engine.getSqlTemplate().queryForString("select slot_name from pg_create_logical_replication_slot(?, 'test_decoding')", SLOT);
            // 60000 rows of numbers and their md5 text make the WAL that the slot must hold back
            // for the value to reach the 1 MB threshold.
            engine.getSqlTemplate().update("create table filler as select g, md5(g::text) as h from generate_series(1, 60000) g");
            IMonitorService monitors = engine.getExtensionService().getExtensionPoint(IMonitorService.class);
            // The 1L is the threshold, in MB.
            monitors.saveMonitor(Monitor.createSystemMonitor("wal", "ALL", "postgresWal", 1L, 0, 1, 200, 0, false, false));

            // One update runs the monitor checks directly, without the Monitor job.
            engine.getMonitorService().update();
            List<MonitorEvent> events = monitors.getMonitorEventsByMonitorId("wal");
            assertEquals(1, events.size());
            // The failure message shows the measured value.
            assertTrue(events.get(0).getValue() >= 1, String.valueOf(events.get(0).getValue()));
        } finally {
            engine.getSqlTemplate().queryForInt("select count(*) from pg_replication_slots where slot_name = ?"
                    + " and pg_drop_replication_slot(slot_name) is not null", SLOT);
            engine.destroy();
        }
    }
}
