// Stand-in for the host engine's own jobs: heartbeat, purge (hands to the purge listeners), monitor, sync triggers
// and staging clean-up.
package org.norsator.symmetric.job;

import java.util.ArrayList;
import java.util.List;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.IPurgeListener;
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
        return jobs;
    }
}
