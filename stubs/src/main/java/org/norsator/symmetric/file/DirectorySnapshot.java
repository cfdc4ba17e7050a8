// Stand-in for the host engine's file sync: the files of one file trigger's folder at one moment, and the changes between two such moments.
package org.norsator.symmetric.file;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.norsator.symmetric.model.FileSnapshot;
import org.norsator.symmetric.model.FileSnapshot.LastEventType;
import org.norsator.symmetric.model.FileTriggerRouter;

public class DirectorySnapshot extends ArrayList<FileSnapshot> {

    private static final long serialVersionUID = 1L;

    private final FileTriggerRouter fileTriggerRouter;

    public DirectorySnapshot(FileTriggerRouter fileTriggerRouter) {
        this.fileTriggerRouter = fileTriggerRouter;
    }

    public FileTriggerRouter getFileTriggerRouter() {
        return fileTriggerRouter;
    }

    private static String key(FileSnapshot snapshot) {
        return snapshot.getRelativeDir() + "/" + snapshot.getFileName();
    }

    /**
     * What changed from this snapshot to the later one: files that are new (CREATE), whose size,
     * time or checksum differ (MODIFY), and files of this one the later one lacks (DELETE).
     */
    public DirectorySnapshot diff(DirectorySnapshot anotherSnapshot) {
        DirectorySnapshot differences = new DirectorySnapshot(anotherSnapshot.getFileTriggerRouter());
        Map<String, FileSnapshot> before = new HashMap<>();
        for (FileSnapshot snapshot : this) {
            if (snapshot.getLastEventType() != LastEventType.DELETE) {
                before.put(key(snapshot), snapshot);
            }
        }
        for (FileSnapshot after : anotherSnapshot) {
            FileSnapshot old = before.remove(key(after));
            if (old == null) {
                after.setLastEventType(LastEventType.CREATE);
                differences.add(after);
            } else if (old.getFileSize() != after.getFileSize()
                    || old.getFileModifiedTime() != after.getFileModifiedTime()
                    || old.getCrc32Checksum() != after.getCrc32Checksum()) {
                after.setLastEventType(LastEventType.MODIFY);
                after.setOldFileSize(old.getFileSize());
                after.setOldLastModified(old.getFileModifiedTime());
                after.setOldCrc32Checksum(old.getCrc32Checksum());
                differences.add(after);
            }
        }
        for (FileSnapshot deleted : before.values()) {
            deleted.setLastEventType(LastEventType.DELETE);
            differences.add(deleted);
        }
        return differences;
    }
}
