/*
 * Sends two empty batches to an OpenSearch target, one on a channel with the default loader type
 * and one on a channel with loader type bulk. It then checks that the number of client I/O threads
 * returns to what it was before. The engine is configured as load-only, with OpenSearch target
 * settings and credentials for both writers, and the bulk channel is saved in setUp. Threads are
 * counted by name prefix, and the test waits briefly for them to end after the batches finish.
 */
package com.norsator.symmetric.db.opensearch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.Channel;

import com.norsator.symmetric.console.ui.ConsoleTestWindow;

/**
 * Batches loaded to an OpenSearch target through the registered loader factories, on a channel of loader type default
 * and on one of type bulk. The batches hold no rows, so no OpenSearch server is asked.
 */
class OpenSearchDatabaseWriterTest {

    ClientSymmetricEngine engine;

    @TempDir
    Path home;

    @BeforeEach
    void setUp() {
        // Base engine properties come from the console test helper, with a unique engine name and
        // the temporary home directory.
        Properties properties = ConsoleTestWindow.properties("opensearch-" + System.nanoTime(), home);
        properties.setProperty("load.only", "true");
        properties.setProperty("target.db.driver", "org.opensearch.client.RestClient");
        properties.setProperty("target.db.url", "http://localhost:9200");
        properties.setProperty("target.db.aws.region", "us-east-1");
        // the keys the default writer reads, then those the bulk writer reads
        properties.setProperty("opensearch.load.aws.access.key", "test-key");
        properties.setProperty("opensearch.load.aws.secret.key", "test-secret");
        properties.setProperty("target.db.aws.active.key", "test-key");
        properties.setProperty("target.db.aws.secret.key", "test-secret");
        engine = new ClientSymmetricEngine(properties, false);
        engine.setup();
        engine.getExtensionServiceImpl().refresh();
        // A channel of loader type bulk makes the second batch go through the bulk loader factory.
        Channel bulk = new Channel("bulk_load", 1);
        bulk.setDataLoaderType("bulk");
        engine.getConfigurationService().saveChannel(bulk, true);
    }

    @AfterEach
    void tearDown() {
        engine.destroy();
    }

    /**
     * Counts live threads whose names start with "I/O dispatcher", used as a measure of open
     * OpenSearch clients.
     */
    static long clientThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("I/O dispatcher")).count();
    }

    @Test
    void eachWriterReleasesItsClientWhenItsBatchEnds() throws Exception {
        // The baseline is taken before any batch is loaded, so threads from other tests are not
        // counted against this one.
        long before = clientThreads();
        String[] channels = { "default", "bulk_load" };
        for (int i = 0; i < channels.length; i++) {
            // Each batch has only node, channel, batch and commit lines: batch 7 on default and
            // batch 8 on bulk_load. No rows are sent, yet a writer is still created for each
            // batch.
            assertEquals(AbstractBatch.Status.OK, engine.getDataLoaderService().loadDataBatch("nodeid,001\nchannel," + channels[i]
                    + "\nbatch," + (7 + i) + "\ncommit," + (7 + i) + "\n").get(0).getStatus());
        }
        // Waits up to 100 × 50 ms = 5 seconds, because the client threads may still be stopping
        // after the batch ends.
        for (int i = 0; i < 100 && clientThreads() > before; i++) {
            Thread.sleep(50);
        }
        assertEquals(before, clientThreads());
    }
}
