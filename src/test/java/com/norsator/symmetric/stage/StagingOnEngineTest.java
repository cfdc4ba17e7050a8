/*
 * Starts an in-memory H2 engine whose staging directory is a temporary folder and whose file
 * staging compresses, then works with the staging manager it builds. The stage helper creates a
 * resource, writes text through a writer with a given threshold, closes both and marks the
 * resource DONE. One test checks that text past the threshold lands in a gzip file smaller than
 * the text and reads back unchanged. The other cleans staging and checks that only the compare
 * resource with a status row survives.
 */
package com.norsator.symmetric.stage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedWriter;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.io.stage.IStagingManager;

/**
 * The engine's staging as the add-on sets it up: the enhanced staging manager writes compressed files past the
 * memory threshold, and the compare staging extension keeps the staging of compare requests still on record.
 */
class StagingOnEngineTest {

    /**
     * JUnit creates this directory once for the class; used as staging.dir, it takes every staged
     * file.
     */
    @TempDir
    static Path staging;

    static ISymmetricEngine engine;

    @BeforeAll
    static void startEngine() {
        Properties properties = new Properties();
        properties.setProperty("engine.name", "staging-addon");
        properties.setProperty("db.driver", "org.h2.Driver");
        properties.setProperty("db.url", "jdbc:h2:mem:staging-addon;DB_CLOSE_DELAY=-1");
        properties.setProperty("db.user", "sa");
        properties.setProperty("db.password", "");
        properties.setProperty("group.id", "corp");
        properties.setProperty("external.id", "000");
        properties.setProperty("sync.url", "http://localhost:31415/sync/staging-addon");
        properties.setProperty("registration.url", "http://localhost:31415/sync/staging-addon");
        properties.setProperty("staging.dir", staging.toString());
        properties.setProperty("stream.to.file.compression.enabled", "true");
        for (String job : Arrays.asList("route", "push", "pull", "purge", "heartbeat", "monitor", "watchdog", "stat.flush")) {
            properties.setProperty("start." + job + ".job", "false");
        }
        engine = new ClientSymmetricEngine(properties, false);
        engine.start();
    }

    @AfterAll
    static void stopEngine() {
        engine.stop();
    }

    /**
     * The writer is closed before the resource, and the resource is marked DONE last. threshold is
     * passed to getWriter as the amount held in memory before the text goes to a file.
     */
    static IStagedResource stage(String path, String text, long threshold) throws Exception {
        IStagedResource resource = engine.getStagingManager().create(path);
        BufferedWriter writer = resource.getWriter(threshold);
        writer.write(text);
        writer.close();
        resource.close();
        resource.setState(IStagedResource.State.DONE);
        return resource;
    }

    @Test
    void batchPastTheThresholdIsWrittenCompressedToFileAndReadBack() throws Exception {
        IStagingManager manager = engine.getStagingManager();
        assertTrue(manager instanceof EnhancedStagingManager, manager.getClass().getName());
        // Each line is 17 characters, so the text is 3400 characters, far past the threshold of
        // 100.
        String text = "insert,\"1\",\"pen\"\n".repeat(200);
        IStagedResource resource = stage("outgoing/000-001/7", text, 100);

        File file = resource.getFile();
        assertTrue(file.exists());
        byte[] bytes = Files.readAllBytes(file.toPath());
        // 0x1f followed by 0x8b is the gzip header, so the file holds compressed data rather than
        // the text.
        assertEquals((byte) 0x1f, bytes[0]);
        assertEquals((byte) 0x8b, bytes[1]);
        assertTrue(bytes.length < text.length());
        StringBuilder read = new StringBuilder();
        // The reader returns decompressed lines without their line breaks. Appending '\n' to each
        // rebuilds the text exactly, because every line of it ends in one.
        resource.getReader().lines().forEach(line -> read.append(line).append('\n'));
        assertEquals(text, read.toString());
    }

    @Test
    void cleaningKeepsTheStagingOfCompareRequestsStillOnRecord() throws Exception {
        // Only compare 42 gets a status row; compare 43 has none.
        engine.getSqlTemplate().update("insert into sym_compare_status (source_node_id, compare_id, target_node_id)"
                + " values ('000', 42, '001')");
        stage("compare/000/42-1", "row", 0);
        stage("compare/000/43-1", "row", 0);
        // Lets both resources age past the 10 passed to clean, so age alone would remove both.
        Thread.sleep(20);

        engine.getStagingManager().clean(10);
        // Compare 42 stays because it is on record; compare 43, with no status row, is removed.
        assertNotNull(engine.getStagingManager().find("compare/000/42-1"));
        assertNull(engine.getStagingManager().find("compare/000/43-1"));
    }
}
