// Stand-in for the host engine's own jobs: heartbeat, purge (hands to the purge listeners), monitor, sync triggers,
// staging clean-up, the log miner (hands to the log miner service), file sync tracking, the initial load queue and
// extract, and pull (node-to-node transport is not rebuilt, so it pulls nothing).
package org.norsator.symmetric.job;

import java.util.ArrayList;
import java.util.List;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.IPurgeListener;
import org.norsator.symmetric.service.impl.DataExtractorService;
import org.norsator.symmetric.service.impl.DataService;
import org.norsator.symmetric.service.impl.FileSyncService;
import org.norsator.symmetric.service.ILogMinerService;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

final class EngineJobs {

    private EngineJobs() {
    }

    static List<AbstractJob> create(ISymmetricEngine engine, ThreadPoolTaskScheduler scheduler) {
        List<AbstractJob> jobs = new ArrayList<AbstractJob>();
        jobs.add(new AbstractJob("Heartbeat", engine, scheduler) {
            @Override
            public void doJob(boolean force) {
                engine.heartbeat(force);
            }

            @Override
            public JobDefaults getDefaults() {
                return new JobDefaults().schedule("900000").description("Records this node's host and heartbeat");
            }
        });
        jobs.add(new AbstractJob("Purge", engine, scheduler) {
            @Override
            public void doJob(boolean force) {
                for (IPurgeListener listener : engine.getExtensionService().getExtensionPointList(IPurgeListener.class)) {
                    listener.purgeOutgoing(force);
                    listener.purgeIncoming(force);
                }
            }

            @Override
            public JobDefaults getDefaults() {
                return new JobDefaults().schedule("0 0 0 * * *").description("Purges old data");
            }
        });
        jobs.add(new AbstractJob("Monitor", engine, scheduler) {
            @Override
            public void doJob(boolean force) {
                engine.getMonitorService().update();
            }

            @Override
            public JobDefaults getDefaults() {
                return new JobDefaults().schedule("60000").description("Checks the monitors");
            }
        });
        jobs.add(new AbstractJob("SyncTriggers", engine, scheduler) {
            @Override
            public void doJob(boolean force) {
                engine.getTriggerRouterService().syncTriggers();
            }

            @Override
            public JobDefaults getDefaults() {
                return new JobDefaults().schedule("0 0 0 * * *").description("Brings the trigger history up to date");
            }
        });
        jobs.add(new AbstractJob("Stage Management", engine, scheduler) {
            @Override
            public void doJob(boolean force) {
                engine.getStagingManager().clean(engine.getParameterService().getLong("job.stage.management.ttl.ms", 3600000));
            }

            @Override
            public JobDefaults getDefaults() {
                return new JobDefaults().schedule("0 0 * * * *").description("Removes old staged files");
            }
        });
        jobs.add(new AbstractJob("Log Miner", engine, scheduler) {
            @Override
            public void doJob(boolean force) {
                ILogMinerService logMinerService = engine.getExtensionService().getExtensionPoint(ILogMinerService.class);
                if (logMinerService != null) {
                    logMinerService.mineData(force);
                }
            }

            @Override
            public JobDefaults getDefaults() {
                return new JobDefaults().schedule("10000").enabled(false).description("Mines the database log for changes");
            }
        });
        jobs.add(new AbstractJob("File Sync Tracker", engine, scheduler) {
            @Override
            public void doJob(boolean force) {
                ((FileSyncService) engine.getFileSyncService()).trackChanges(force);
            }

            @Override
            public JobDefaults getDefaults() {
                return new JobDefaults().schedule("300000").enabled(engine.getParameterService().is("file.sync.enable", false))
                        .description("Records the files created, changed or deleted in the file triggers' folders");
            }
        });
        jobs.add(new AbstractJob("Initial Load Queue", engine, scheduler) {
            @Override
            public void doJob(boolean force) {
                ((DataService) engine.getDataService()).queueTableReloadRequests();
            }

            @Override
            public JobDefaults getDefaults() {
                return new JobDefaults().schedule("60000").description("Turns this node's reload requests into loads");
            }
        });
        jobs.add(new AbstractJob("Initial Load Extract", engine, scheduler) {
            @Override
            public void doJob(boolean force) {
                ((DataExtractorService) engine.getDataExtractorService()).extractRequestedReloadBatches();
            }

            @Override
            public JobDefaults getDefaults() {
                return new JobDefaults().schedule("60000").description("Extracts the queued reload batches");
            }
        });
        jobs.add(new AbstractJob("Pull", engine, scheduler) {
            @Override
            public void doJob(boolean force) {
                log.debug("Node-to-node transport is not part of this host; nothing is pulled");
            }

            @Override
            public JobDefaults getDefaults() {
                return new JobDefaults().schedule("60000").description("Pulls batches from the nodes this node pulls from");
            }
        });
        return jobs;
    }
}
