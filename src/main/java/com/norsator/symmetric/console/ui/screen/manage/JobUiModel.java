/*
 * Turns an IJob, together with the cluster lock found for it, into display values for a jobs
 * screen: status text, server ids, formatted times and run periods. toJobUiModels reads all locks
 * once, attaches each job's lock by name and sets a sort order. When a lock is attached, its data
 * takes precedence over the job's own status, server id and finish time. The one-argument
 * constructor wraps an empty placeholder job, so getters and setters work on a blank JobDefinition
 * until a real job is given.
 */
package com.norsator.symmetric.console.ui.screen.manage;

import com.norsator.symmetric.console.ui.common.UiUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.job.AbstractJob;
import org.norsator.symmetric.job.IJob;
import org.norsator.symmetric.job.JobDefaults;
import org.norsator.symmetric.model.JobDefinition;
import org.norsator.symmetric.model.Lock;
import org.norsator.symmetric.service.IClusterService;

public class JobUiModel {
    private static final String STATUS_STOPPED = "Stopped";
    private static final String STATUS_RUNNING = "Running";
    private static final String STATUS_PAUSED = "Paused";
    private static final String STATUS_STARTED = "Started";

    private IJob job;
    private IClusterService clusterService;
    /**
     * Set only by toJobUiModels; null when no lock matched the job name or the model was built
     * directly, and then the job's own state is used.
     */
    private Lock lock;

    /**
     * Default of 100; toJobUiModels lowers it only for started jobs.
     */
    private int sortOrder = 100;

    public JobUiModel(ISymmetricEngine engine) {
        clusterService = engine.getClusterService();
        job = initDefaultJob(engine);
    }

    /**
     * A null job keeps the placeholder set up by the one-argument constructor.
     */
    public JobUiModel(ISymmetricEngine engine, IJob job) {
        this(engine);
        if (job != null) {
            this.job = job;
        }
    }

    private IJob initDefaultJob(ISymmetricEngine engine) {
        // Placeholder whose doJob does nothing; its empty JobDefinition gives setters such as
        // setJobName an object to write to.
        AbstractJob defaultJob = new AbstractJob("", engine, null) {
            public void doJob(boolean force) throws Exception {
            }

            public JobDefaults getDefaults() {
                return new JobDefaults();
            }
        };
        defaultJob.setJobDefinition(new JobDefinition());
        return defaultJob;
    }

    public String getJobName() {
        return job.getName();
    }

    public void setJobName(String jobName) {
        job.getJobDefinition().setJobName(jobName);
    }

    public String getStatus() {
        // The job's own state picks the first of running, paused and started; a lock then
        // overrides it, so a stopped lock shows Stopped and a lock with a lock time shows Running,
        // even for a job that reports only started.
        String status = job.isRunning() ? JobUiModel.STATUS_RUNNING
                : job.isPaused() ? JobUiModel.STATUS_PAUSED
                        : job.isStarted() ? JobUiModel.STATUS_STARTED : JobUiModel.STATUS_STOPPED;
        if (lock != null) {
            if (lock.isStopped()) {
                status = JobUiModel.STATUS_STOPPED;
            } else if (lock.getLockTime() != null) {
                status = JobUiModel.STATUS_RUNNING;
            }
        } 
        return status;
    }

    public String getServerId() {
        return (lock != null) ? lock.getLockingServerId() : "";
    }

    public String getLastServerId() {
        // Without a lock, this node's own cluster server id is reported.
        String lastServerId = clusterService.getServerId();
        if (lock != null) {
            lastServerId = lock.getLastLockingServerId();
        }

        return lastServerId;
    }

    public String getLastFinishTime() {
        // The lock's last lock time comes first, then the job's own finish time; null when neither
        // is set.
        if (lock != null && lock.getLastLockTime() != null) {
            return UiUtils.formatDateTime(lock.getLastLockTime());
        }
        return (job.getLastFinishTime()) == null ? null
                : UiUtils.formatDateTime(job.getLastFinishTime());
    }

    public String getLastRunPeriod() {
        // Run times are shown only when a finish time exists; otherwise the result is an empty
        // string.
        if (!StringUtils.isEmpty(getLastFinishTime())) {
            return String.valueOf(job.getLastExecutionTimeInMs());
        }

        return "";
    }
    
    public String getAverageRunPeriod() {
        if (!StringUtils.isEmpty(getLastFinishTime())) {
            return String.valueOf(job.getAverageExecutionTimeInMs());
        }

        return "";
    }

    public IJob getJob() {
        return job;
    }

    public String getJobExpression() {
        return job.getJobDefinition().getJobExpression();
    }

    public JobDefinition.JobType getJobType() {
        return job.getJobDefinition().getJobType();
    }

    public void setJobType(JobDefinition.JobType jobType) {
        job.getJobDefinition().setJobType(jobType);
    }

    public Date getCreateTime() {
        return job.getJobDefinition().getCreateTime();
    }

    public Date getLastUpdateTime() {
        return job.getJobDefinition().getLastUpdateTime();
    }

    public String getLastUpdateBy() {
        return job.getJobDefinition().getLastUpdateBy();
    }

    public String getDescription() {
        return job.getJobDefinition().getDescription();
    }

    public void setDescription(String description) {
        job.getJobDefinition().setDescription(description);
    }

    public static List<JobUiModel> toJobUiModels(ISymmetricEngine engine, List<IJob> jobs) {
        List<JobUiModel> uiModels = new ArrayList<>(jobs.size());
        // The locks are read once for all the jobs.
        Map<String, Lock> locks = engine.getClusterService().findLocks();
        // Locks are keyed by job name; a job with no entry gets a null lock.
        for (IJob j : jobs) {
            JobUiModel model = new JobUiModel(engine, j);
            model.lock = locks.get(j.getName());
            uiModels.add(model);

            // Started non-built-in jobs get 1, and pull, routing and push get 10, 11 and 12; the
            // name checks come first, so those three keep their numbers whatever their type. Every
            // other job keeps 100.
            if (j.isStarted()) {
                if (j.getName().equals("job.pull")) {
                    model.setSortOrder(10);
                } else if (j.getName().equals("job.routing")) {
                    model.setSortOrder(11);
                } else if (j.getName().equals("job.push")) {
                    model.setSortOrder(12);
                } else if (!j.getJobDefinition().getJobType().equals(JobDefinition.JobType.BUILT_IN)) {
                    model.setSortOrder(1);
                }
            }
        }

        return uiModels;
    }

    /**
     * Replaces the service whose server id getLastServerId reports when no lock is attached.
     */
    public void setClusterService(IClusterService clusterService) {
        this.clusterService = clusterService;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

}
