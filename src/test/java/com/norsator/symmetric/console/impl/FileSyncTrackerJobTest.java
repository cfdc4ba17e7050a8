package com.norsator.symmetric.console.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.model.FileConflictStrategy;
import org.norsator.symmetric.model.FileSnapshot;
import org.norsator.symmetric.model.FileSnapshot.LastEventType;
import org.norsator.symmetric.model.FileTrigger;
import org.norsator.symmetric.model.FileTriggerRouter;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.service.IFileSyncService;

/**
 * A file dropped into a watched folder is recorded by the engine's file sync tracker job: through the
 * registered VFS tracker for a file:// folder, and as a local folder for a plain path.
 */
class FileSyncTrackerJobTest {

    @Test
    void theTrackerJobRecordsFilesDroppedIntoAndDeletedFromWatchedFolders(@TempDir Path dir) throws Exception {
        Properties properties = new Properties();
        // The nanoTime suffix gives each run its own engine name and database; with
        // DB_CLOSE_DELAY=-1, H2 keeps the in-memory database until the JVM exits, not just until
        // its last connection closes.
        properties.setProperty("engine.name", "filesync-" + System.nanoTime());
        properties.setProperty("group.id", "corp");
        properties.setProperty("external.id", "000");
        properties.setProperty("db.driver", "org.h2.Driver");
        properties.setProperty("db.url", "jdbc:h2:mem:filesync" + System.nanoTime() + ";DB_CLOSE_DELAY=-1");
        properties.setProperty("db.user", "sa");
        properties.setProperty("db.password", "");
        // The file sync tracker job isn't in this list; it is run by name below.
        for (String job : List.of("route", "push", "pull", "purge", "heartbeat", "monitor", "watchdog", "stat.flush",
                "initial.load.queue", "initial.load.extract")) {
            properties.setProperty("start." + job + ".job", "false");
        }
        ClientSymmetricEngine engine = new ClientSymmetricEngine(properties, false);
        engine.start();
        try {
            Router router = new Router("corp_2_store", new NodeGroupLink("corp", "store"));
            engine.getTriggerRouterService().saveRouter(router);
            IFileSyncService fileSyncService = engine.getFileSyncService();
            // Trigger ids come from the prefix, vfs for the URL and local for the plain path; they
            // are used to look the routers up again.
            for (String baseDir : List.of("file://" + dir.toAbsolutePath(), dir.toAbsolutePath().toString())) {
                // as the File Capture form and its routers screen save them
                FileTrigger fileTrigger = new FileTrigger(baseDir, false, "*.txt", null);
                fileTrigger.setTriggerId(baseDir.startsWith("file:") ? "vfs" : "local");
                fileTrigger.setChannelId("filesync");
                fileTrigger.setReloadChannelId("filesync_reload");
                fileTrigger.setSyncOnCreate(true);
                fileTrigger.setSyncOnModified(true);
                // Delete sync must be on for the second pass to record the deletion.
                fileTrigger.setSyncOnDelete(true);
                fileSyncService.saveFileTrigger(fileTrigger);
                FileTriggerRouter fileTriggerRouter = new FileTriggerRouter(fileTrigger, router);
                fileTriggerRouter.setEnabled(true);
                fileTriggerRouter.setInitialLoadEnabled(true);
                fileTriggerRouter.setTargetBaseDir("");
                fileTriggerRouter.setConflictStrategy(FileConflictStrategy.SOURCE_WINS);
                fileSyncService.saveFileTriggerRouter(fileTriggerRouter);
            }

            // "1,2,3" is 5 bytes, which is the size asserted below.
            Files.writeString(dir.resolve("orders.txt"), "1,2,3");
            Files.writeString(dir.resolve("skip.tmp"), "not included");
            // invoke(true) runs one pass now and must report success.
            assertTrue(engine.getJobManager().getJob("File Sync Tracker").invoke(true));
            for (String triggerId : List.of("vfs", "local")) {
                // Each trigger's snapshot is read through its own router, matched by trigger id
                // and the router id corp_2_store.
                List<FileSnapshot> files = fileSyncService.getDirectorySnapshot(
                        fileSyncService.getFileTriggerRouter(triggerId, "corp_2_store"));
                assertEquals(1, files.size(), triggerId);
                assertEquals("orders.txt", files.get(0).getFileName());
                assertEquals(LastEventType.CREATE, files.get(0).getLastEventType());
                assertEquals(5, files.get(0).getFileSize());
            }

            // a deleted file is recorded as deleted
            Files.delete(dir.resolve("orders.txt"));
            // The second pass compares the folder with the stored snapshot, so orders.txt stays as
            // one entry now marked DELETE instead of being dropped.
            assertTrue(engine.getJobManager().getJob("File Sync Tracker").invoke(true));
            for (String triggerId : List.of("vfs", "local")) {
                List<FileSnapshot> files = fileSyncService.getDirectorySnapshot(
                        fileSyncService.getFileTriggerRouter(triggerId, "corp_2_store"));
                assertEquals(1, files.size(), triggerId);
                assertEquals(LastEventType.DELETE, files.get(0).getLastEventType(), triggerId);
            }
        } finally {
            // Destroying the engine in finally releases it even when an assertion fails.
            engine.destroy();
        }
    }
}
