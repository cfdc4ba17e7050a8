/*
 * Tests PostgreSQL log mining through a logical replication slot on a load-only engine with its
 * log miner job turned on. Each test gets a freshly created schema, an engine with its own name,
 * and no leftover slot. Setup clears the schema and slot through a plain JDBC connection before
 * the engine exists, and teardown drops the slot and then destroys the engine. Each test calls
 * syncTriggers itself, expects the slot to exist, inserts a row, calls mineData directly, and
 * checks both the count it returns and the sym_data row it wrote.
 */
package com.norsator.symmetric.log;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.norsator.db.sql.Row;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.ILogMinerService;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * A row inserted in PostgreSQL is mined from the logical replication slot into the engine's data table, on a
 * log-based load-only node (schema pgminer of the database test.postgres.url names, by default the local server,
 * which needs wal_level = logical).
 */
class PostgresTransactionMinerTest {

    /**
     * Fixed slot name given to the miner, so setup and teardown can find and drop a slot left by a
     * failed run.
     */
    static final String SLOT = "sym_miner_test";

    ClientSymmetricEngine engine;

    @BeforeEach
    void setUp() throws Exception {
        String url = System.getProperty("test.postgres.url", "jdbc:postgresql://localhost:5432/postgres");
        PGSimpleDataSource dataSource = new PGSimpleDataSource();
        dataSource.setUrl(url);
        dataSource.setUser(System.getProperty("test.postgres.user", "postgres"));
        dataSource.setPassword(System.getProperty("test.postgres.password", ""));
        // A plain driver connection is used because the engine is not built yet. Dropping the
        // schema and slot here keeps anything from an earlier run out of this one.
        try (java.sql.Connection connection = dataSource.getConnection()) {
            connection.createStatement().execute("drop schema if exists pgminer cascade; create schema pgminer");
            // The select calls pg_drop_replication_slot once for each matching row, so it does
            // nothing when no slot of that name exists.
            connection.createStatement().execute("select pg_drop_replication_slot(slot_name) from pg_replication_slots"
                    + " where slot_name = '" + SLOT + "'");
        }
        Properties properties = new Properties();
        // nanoTime gives each test's engine its own name.
        properties.setProperty("engine.name", "pgminer-" + System.nanoTime());
        properties.setProperty("group.id", "corp");
        properties.setProperty("external.id", "000");
        properties.setProperty("db.driver", "org.postgresql.Driver");
        // string parameters untyped, as the console's PostgreSQL URL template has it (the miner passes its LSN as text)
        properties.setProperty("db.url", url + (url.contains("?") ? "&" : "?") + "currentSchema=pgminer&stringtype=unspecified");
        properties.setProperty("db.user", dataSource.getUser());
        properties.setProperty("db.password", dataSource.getPassword());
        // Turns on the log miner job, makes the node load-only, and names the slot the miner uses.
        properties.setProperty("start.log.miner.job", "true");
        properties.setProperty("load.only", "true");
        properties.setProperty(PostgresTransactionMiner.PARAMETER_PG_WAL_SLOT, SLOT);
        engine = new ClientSymmetricEngine(properties, false);
        // The engine is set up rather than started, and the tests drive the miner through direct
        // mineData calls.
        engine.setup();
        // The extension point looked up below is read only after this refresh.
        engine.getExtensionServiceImpl().refresh();
        engine.getSqlTemplate().update("create table item (id integer primary key, name varchar(50))");
        engine.getConfigurationService().saveNodeGroup(new NodeGroup("store"));
        engine.getConfigurationService().saveNodeGroupLink(new NodeGroupLink("corp", "store", NodeGroupLinkAction.W));
        Trigger trigger = new Trigger("item", "default");
        engine.getTriggerRouterService().saveTrigger(trigger);
        Router router = new Router("corp to store", new NodeGroupLink("corp", "store"));
        engine.getTriggerRouterService().saveRouter(router);
        engine.getTriggerRouterService().saveTriggerRouter(new TriggerRouter(trigger, router), false);
    }

    @AfterEach
    void tearDown() {
        // The where clause calls pg_drop_replication_slot, so the slot is dropped only when it
        // exists. The count is discarded.
        engine.getSqlTemplate().queryForInt("select count(*) from pg_replication_slots where slot_name = ?"
                + " and pg_drop_replication_slot(slot_name) is not null", SLOT);
        engine.destroy();
    }

    @Test
    void insertedRowIsMinedFromTheReplicationSlotIntoTheDataTable() {
        // The slot must exist after syncTriggers, as the next assertion checks, because setup
        // dropped any earlier one.
        engine.getTriggerRouterService().syncTriggers();
        assertEquals(1, engine.getSqlTemplate().queryForInt("select count(*) from pg_replication_slots where slot_name = ?", SLOT));
        engine.getSqlTemplate().update("insert into item values (1, 'pen')");

        ILogMinerService miner = engine.getExtensionService().getExtensionPoint(ILogMinerService.class);
        // mineData(true) returns 1 for the single insert.
        assertEquals(1, miner.mineData(true));
        Row data = engine.getSqlTemplate().queryForRow("select * from sym_data");
        assertEquals("item", data.getString("table_name"));
        assertEquals("I", data.getString("event_type"));
        // The integer key is written unquoted and the varchar value is quoted.
        assertEquals("1,\"pen\"", data.getString("row_data"));
        assertEquals("1", data.getString("pk_data"));
        // the slot was cleared up to the mined change, so the next run finds nothing new
        assertEquals(0, miner.mineData(true));
        // Still one row, since the second run added none.
        assertEquals(1, engine.getSqlTemplate().queryForInt("select count(*) from sym_data"));
    }

    @Test
    void aTableNamedWithTheTablePrefixLettersIsMined() {
        // Unlinking the item trigger leaves symbol, a name starting with the same letters as the
        // sym_ tables, as the only captured table. The single sym_data row checked below can
        // therefore come only from it.
        engine.getTriggerRouterService().deleteTriggerRouter("item", "corp to store");
        engine.getSqlTemplate().update("create table symbol (id integer primary key, name varchar(50))");
        Trigger trigger = new Trigger("symbol", "default");
        engine.getTriggerRouterService().saveTrigger(trigger);
        engine.getTriggerRouterService().saveTriggerRouter(new TriggerRouter(trigger,
                new Router("corp to store", new NodeGroupLink("corp", "store"))), false);
        engine.getTriggerRouterService().syncTriggers();
        assertEquals(1, engine.getSqlTemplate().queryForInt("select count(*) from pg_replication_slots where slot_name = ?", SLOT));
        engine.getSqlTemplate().update("insert into symbol values (1, 'pi')");

        assertEquals(1, engine.getExtensionService().getExtensionPoint(ILogMinerService.class).mineData(true));
        assertEquals("symbol", engine.getSqlTemplate().queryForRow("select * from sym_data").getString("table_name"));
    }
}
