// Stand-in for the host engine's file sync service: file triggers, their routers and the stored directory snapshots.
package org.norsator.symmetric.service;

import java.util.List;

import org.norsator.symmetric.file.DirectorySnapshot;
import org.norsator.symmetric.model.FileTrigger;
import org.norsator.symmetric.model.FileTriggerRouter;

public interface IFileSyncService {

    List<FileTrigger> getFileTriggers();

    void saveFileTrigger(FileTrigger fileTrigger);

    void saveFileTriggerAsCopy(String newTriggerId, FileTrigger fileTrigger);

    void renameFileTrigger(String oldTriggerId, FileTrigger fileTrigger);

    void deleteFileTrigger(FileTrigger fileTrigger);

    List<FileTriggerRouter> getFileTriggerRouters();

    List<FileTriggerRouter> getFileTriggerRouters(boolean refreshCache);

    List<FileTriggerRouter> getFileTriggerRoutersFromDb();

    List<FileTriggerRouter> getFileTriggerRoutersForCurrentNode(boolean refreshCache);

    FileTriggerRouter getFileTriggerRouter(String triggerId, String routerId);

    FileTriggerRouter getFileTriggerRouter(String triggerId, String routerId, boolean refreshCache);

    void saveFileTriggerRouter(FileTriggerRouter fileTriggerRouter);

    void renameFileTriggerRouter(String oldTriggerId, String oldRouterId, FileTriggerRouter fileTriggerRouter);

    void deleteFileTriggerRouter(FileTriggerRouter fileTriggerRouter);

    void deleteFileTriggerRouter(String triggerId, String routerId);

    DirectorySnapshot getDirectorySnapshot(FileTriggerRouter fileTriggerRouter);
}
