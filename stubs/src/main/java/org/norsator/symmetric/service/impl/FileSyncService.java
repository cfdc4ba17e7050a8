// Stand-in for the host engine's file sync service: file triggers and their routers in the engine's tables, and the
// directory snapshots stored for each file trigger router, brought up to date by the file sync tracker job.
package org.norsator.symmetric.service.impl;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.file.DirectorySnapshot;
import org.norsator.symmetric.file.IFileSourceTracker;
import org.norsator.symmetric.model.FileSnapshot;
import org.norsator.symmetric.model.FileTrigger;
import org.norsator.symmetric.model.FileTriggerRouter;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.service.IFileSyncService;

public class FileSyncService extends AbstractService implements IFileSyncService {

    public FileSyncService(ISymmetricEngine engine) {
        super(engine);
    }

    @Override
    public List<FileTrigger> getFileTriggers() {
        return EngineTables.FILE_TRIGGER.select(sql(), prefix(), "order by trigger_id");
    }

    @Override
    public void saveFileTrigger(FileTrigger fileTrigger) {
        Date now = new Date();
        if (fileTrigger.getCreateTime() == null) {
            fileTrigger.setCreateTime(now);
        }
        fileTrigger.setLastUpdateTime(now);
        EngineTables.FILE_TRIGGER.save(sql(), prefix(), fileTrigger);
    }

    @Override
    public void saveFileTriggerAsCopy(String newTriggerId, FileTrigger fileTrigger) {
        fileTrigger.setTriggerId(newTriggerId);
        fileTrigger.setCreateTime(null);
        saveFileTrigger(fileTrigger);
    }

    @Override
    public void renameFileTrigger(String oldTriggerId, FileTrigger fileTrigger) {
        saveFileTrigger(fileTrigger);
        sql().update("update " + EngineTables.FILE_TRIGGER_ROUTER.tableName(prefix())
                + " set trigger_id = ? where trigger_id = ?", fileTrigger.getTriggerId(), oldTriggerId);
        EngineTables.FILE_TRIGGER.delete(sql(), prefix(), "where trigger_id = ?", oldTriggerId);
    }

    @Override
    public void deleteFileTrigger(FileTrigger fileTrigger) {
        EngineTables.FILE_TRIGGER.delete(sql(), prefix(), "where trigger_id = ?", fileTrigger.getTriggerId());
    }

    @Override
    public List<FileTriggerRouter> getFileTriggerRouters() {
        Map<String, FileTrigger> triggers = new HashMap<String, FileTrigger>();
        for (FileTrigger trigger : getFileTriggers()) {
            triggers.put(trigger.getTriggerId(), trigger);
        }
        Map<String, Router> routers = new HashMap<String, Router>();
        for (Router router : engine.getTriggerRouterService().getRouters()) {
            routers.put(router.getRouterId(), router);
        }
        List<FileTriggerRouter> list = new ArrayList<FileTriggerRouter>();
        for (FileTriggerRouter ftr : EngineTables.FILE_TRIGGER_ROUTER.select(sql(), prefix(),
                "order by trigger_id, router_id")) {
            ftr.setFileTrigger(triggers.get(ftr.getTriggerId()));
            ftr.setRouter(routers.get(ftr.getRouterId()));
            if (ftr.getFileTrigger() != null && ftr.getRouter() != null) {
                list.add(ftr);
            }
        }
        return list;
    }

    @Override
    public List<FileTriggerRouter> getFileTriggerRouters(boolean refreshCache) {
        return getFileTriggerRouters();
    }

    @Override
    public List<FileTriggerRouter> getFileTriggerRoutersFromDb() {
        return getFileTriggerRouters();
    }

    @Override
    public List<FileTriggerRouter> getFileTriggerRoutersForCurrentNode(boolean refreshCache) {
        List<FileTriggerRouter> list = new ArrayList<FileTriggerRouter>();
        String nodeGroupId = parameterService.getNodeGroupId();
        for (FileTriggerRouter ftr : getFileTriggerRouters()) {
            NodeGroupLink link = ftr.getRouter().getNodeGroupLink();
            if (link != null && link.getSourceNodeGroupId().equals(nodeGroupId)) {
                list.add(ftr);
            }
        }
        return list;
    }

    @Override
    public FileTriggerRouter getFileTriggerRouter(String triggerId, String routerId) {
        for (FileTriggerRouter ftr : getFileTriggerRouters()) {
            if (ftr.getTriggerId().equals(triggerId) && ftr.getRouterId().equals(routerId)) {
                return ftr;
            }
        }
        return null;
    }

    @Override
    public FileTriggerRouter getFileTriggerRouter(String triggerId, String routerId, boolean refreshCache) {
        return getFileTriggerRouter(triggerId, routerId);
    }

    @Override
    public void saveFileTriggerRouter(FileTriggerRouter fileTriggerRouter) {
        Date now = new Date();
        if (fileTriggerRouter.getCreateTime() == null) {
            fileTriggerRouter.setCreateTime(now);
        }
        fileTriggerRouter.setLastUpdateTime(now);
        EngineTables.FILE_TRIGGER_ROUTER.save(sql(), prefix(), fileTriggerRouter);
    }

    @Override
    public void renameFileTriggerRouter(String oldTriggerId, String oldRouterId,
            FileTriggerRouter fileTriggerRouter) {
        deleteFileTriggerRouter(oldTriggerId, oldRouterId);
        saveFileTriggerRouter(fileTriggerRouter);
    }

    @Override
    public void deleteFileTriggerRouter(FileTriggerRouter fileTriggerRouter) {
        deleteFileTriggerRouter(fileTriggerRouter.getTriggerId(), fileTriggerRouter.getRouterId());
    }

    @Override
    public void deleteFileTriggerRouter(String triggerId, String routerId) {
        EngineTables.FILE_TRIGGER_ROUTER.delete(sql(), prefix(), "where trigger_id = ? and router_id = ?", triggerId,
                routerId);
    }

    @Override
    public DirectorySnapshot getDirectorySnapshot(FileTriggerRouter fileTriggerRouter) {
        DirectorySnapshot snapshot = new DirectorySnapshot(fileTriggerRouter);
        for (FileSnapshot file : EngineTables.FILE_SNAPSHOT.select(sql(), prefix(),
                "where trigger_id = ? and router_id = ? order by relative_dir, file_name",
                fileTriggerRouter.getTriggerId(), fileTriggerRouter.getRouterId())) {
            snapshot.add(file);
        }
        return snapshot;
    }

    /**
     * The file sync tracker job's work: each enabled file trigger router of this node is scanned, by the file source
     * tracker that claims its base folder or else as a local folder, and the files created, modified or deleted since
     * the stored snapshot are saved to it.
     */
    public void trackChanges(boolean force) {
        for (FileTriggerRouter ftr : getFileTriggerRoutersForCurrentNode(false)) {
            if (!ftr.isEnabled()) {
                continue;
            }
            String baseDir = ftr.getFileTrigger().getBaseDir();
            DirectorySnapshot lastSnapshot = getDirectorySnapshot(ftr);
            DirectorySnapshot changes = null;
            for (IFileSourceTracker tracker : engine.getExtensionService().getExtensionPointList(IFileSourceTracker.class)) {
                if (changes == null && tracker.handlesDir(baseDir) && tracker.checkSourceDir(baseDir)) {
                    changes = tracker.trackChanges(ftr, lastSnapshot, null, false);
                }
            }
            if (changes == null) {
                DirectorySnapshot current = new DirectorySnapshot(ftr);
                for (File file : FileUtils.listFiles(new File(baseDir), ftr.getFileTrigger().createIOFileFilter(),
                        ftr.getFileTrigger().isRecurse() ? TrueFileFilter.INSTANCE : null)) {
                    current.add(new FileSnapshot(ftr, file, FileSnapshot.LastEventType.CREATE, false));
                }
                changes = lastSnapshot.diff(current);
            }
            for (FileSnapshot change : changes) {
                change.setLastUpdateTime(new Date());
                EngineTables.FILE_SNAPSHOT.save(sql(), prefix(), change);
            }
        }
    }
}
