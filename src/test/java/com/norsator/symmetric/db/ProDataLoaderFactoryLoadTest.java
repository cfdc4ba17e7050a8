/*
 * Loads small CSV batches into a fresh in-memory H2 database through the engine's data loader
 * service, then checks the resulting table rows and batch status. Each test builds its own engine
 * in setUp and destroys it in tearDown, so no rows or channels carry over between tests. The
 * extension refresh in setUp must run before the tests look up the "default" and "S3" entries in
 * the loader factory map. One test follows inserts, an update and a delete to a final row; another
 * sends a bad row and expects nothing to be kept.
 */
package com.norsator.symmetric.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.IncomingBatch;
import org.norsator.symmetric.service.impl.DataLoaderService;

import com.norsator.symmetric.db.s3.S3DataLoaderFactory;

/** Batch text loaded into H2 the way the console's configuration import does, through the registered factory. */
class ProDataLoaderFactoryLoadTest {

    /**
     * Header lines that every test batch starts with: node 001, channel config, batch 7, and table
     * item keyed on id with columns id and name. Each test appends its data rows and then
     * commit,7, which closes the same batch id.
     */
    private static final String HEADER = "nodeid,001\nchannel,config\nbatch,7\ntable,item\nkeys,id\ncolumns,id,name\n";

    private ClientSymmetricEngine engine;

    @BeforeEach
    void setUp() {
        Properties properties = new Properties();
        // System.nanoTime() gives each test its own engine name and its own in-memory database.
        // DB_CLOSE_DELAY=-1 keeps the H2 database alive while no connection is open.
        properties.setProperty("engine.name", "load-" + System.nanoTime());
        properties.setProperty("group.id", "corp");
        properties.setProperty("external.id", "000");
        properties.setProperty("db.driver", "org.h2.Driver");
        properties.setProperty("db.url", "jdbc:h2:mem:" + System.nanoTime() + ";DB_CLOSE_DELAY=-1");
        properties.setProperty("db.user", "sa");
        properties.setProperty("db.password", "");
        engine = new ClientSymmetricEngine(properties, false);
        engine.setup();
        // Refreshing the extension service registers the loader factories that the tests read from
        // the data loader service's factory map.
        engine.getExtensionServiceImpl().refresh();
        engine.getSqlTemplate().update("create table item (id integer primary key, name varchar(50))");
        // The header names the config channel, so the channel is saved before any batch is loaded.
        engine.getConfigurationService().saveChannel(new Channel("config", 1), true);
    }

    @AfterEach
    void tearDown() {
        engine.destroy();
    }

    @Test
    void batchIsAppliedThroughTheWriterOfTheRegisteredDefaultFactory() {
        assertTrue(((DataLoaderService) engine.getDataLoaderService()).getDataLoaderFactories()
                .get("default") instanceof ProDataLoaderFactory);
        // Traced against the table: rows 1 and 2 are inserted, row 2's name becomes nib (the
        // update carries the new id and name, then the old key), and row 1 is deleted. That leaves
        // one row, id 2 with name nib, which the asserts below check.
        List<IncomingBatch> batches = engine.getDataLoaderService().loadDataBatch(HEADER
                + "insert,1,\"pen\"\ninsert,2,\"ink\"\nupdate,\"2\",\"nib\",\"2\"\ndelete,\"1\"\ncommit,7\n");
        assertEquals(AbstractBatch.Status.OK, batches.get(0).getStatus());
        assertEquals(1, engine.getSqlTemplate().queryForInt("select count(*) from item"));
        assertEquals("nib", engine.getSqlTemplate().queryForObject("select name from item where id = 2", String.class));
    }

    @Test
    void channelOfLoaderTypeS3FindsTheRegisteredS3Factory() {
        assertTrue(((DataLoaderService) engine.getDataLoaderService()).getDataLoaderFactories()
                .get("S3") instanceof S3DataLoaderFactory);
    }

    @Test
    void failingRowPutsTheBatchInErrorAndRollsItBack() {
        // Row 3 is valid, but the second insert puts text into the integer id column and fails.
        // The batch ends in ER, and the count of 0 shows that row 3 was rolled back with it.
        List<IncomingBatch> batches = engine.getDataLoaderService().loadDataBatch(HEADER
                + "insert,3,\"cap\"\ninsert,\"not a number\",\"nib\"\ncommit,7\n");
        assertEquals(AbstractBatch.Status.ER, batches.get(0).getStatus());
        assertEquals(0, engine.getSqlTemplate().queryForInt("select count(*) from item"));
    }
}
