// Stand-in for the host engine's job base: runs doJob on a period (milliseconds) or a cron schedule through a
// Spring task scheduler (a periodic job first runs after its period plus the node's random offset), or at once on
// request, and keeps the timings of its runs.
package org.norsator.symmetric.job;

import java.time.Instant;
import java.util.Date;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.JobDefinition;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.util.RandomTimeSlot;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.CronExpression;
import org.springframework.scheduling.support.CronTrigger;

public abstract class AbstractJob implements IJob {

    protected Logger log = LoggerFactory.getLogger(getClass());

    protected ISymmetricEngine engine;

    protected String jobName;

    protected IParameterService parameterService;

    protected RandomTimeSlot randomTimeSlot;

    protected JobDefinition jobDefinition;

    protected ThreadPoolTaskScheduler taskScheduler;

    private ScheduledFuture<?> scheduledJob;

    private final AtomicBoolean running = new AtomicBoolean();

    private boolean paused;

    private Date lastFinishTime;

    private Long lastExecutionTimeInMs = 0L;

    private long totalExecutionTimeInMs;

    private long numberOfRuns;

    public AbstractJob() {
    }

    public AbstractJob(String jobName, ISymmetricEngine engine, ThreadPoolTaskScheduler taskScheduler) {
        this.jobName = jobName;
        this.engine = engine;
        this.taskScheduler = taskScheduler;
        if (engine != null) {
            this.parameterService = engine.getParameterService();
            this.randomTimeSlot = new RandomTimeSlot(parameterService.getExternalId(),
                    parameterService.getInt("job.random.max.start.time.ms", 0));
        }
    }

    protected abstract void doJob(boolean force) throws Exception;

    public abstract JobDefaults getDefaults();

    public void setJobDefinition(JobDefinition jobDefinition) {
        this.jobDefinition = jobDefinition;
    }

    public void setTaskScheduler(ThreadPoolTaskScheduler taskScheduler) {
        this.taskScheduler = taskScheduler;
    }

    @Override
    public JobDefinition getJobDefinition() {
        return jobDefinition;
    }

    @Override
    public String getName() {
        return jobDefinition != null && jobDefinition.getJobName() != null ? jobDefinition.getJobName() : jobName;
    }

    /** The schedule: the job's parameter when set, else its definition, else its defaults. */
    @Override
    public String getSchedule() {
        String schedule = null;
        if (jobDefinition != null && parameterService != null) {
            schedule = parameterService.getString(jobDefinition.getCronParameter());
            if (StringUtils.isBlank(schedule)) {
                schedule = parameterService.getString(jobDefinition.getPeriodicParameter());
            }
        }
        if (StringUtils.isBlank(schedule) && jobDefinition != null) {
            schedule = jobDefinition.getSchedule();
        }
        if (StringUtils.isBlank(schedule)) {
            JobDefaults defaults = getDefaults();
            schedule = defaults != null ? defaults.getSchedule() : null;
        }
        return schedule;
    }

    @Override
    public String getDeprecatedStartParameter() {
        return null;
    }

    @Override
    public synchronized void start() {
        String schedule = getSchedule();
        if (scheduledJob != null || taskScheduler == null || StringUtils.isBlank(schedule)) {
            return;
        }
        schedule = schedule.trim();
        if (schedule.matches("\\d+")) {
            long period = Long.parseLong(schedule);
            long offset = randomTimeSlot == null ? 0 : randomTimeSlot.getRandomValueSeededByExternalId();
            scheduledJob = taskScheduler.scheduleWithFixedDelay(() -> invoke(false),
                    Instant.now().plusMillis(period + offset), java.time.Duration.ofMillis(period));
        } else {
            scheduledJob = taskScheduler.schedule(() -> invoke(false), new CronTrigger(schedule));
        }
        paused = false;
        log.info("Started job {} on schedule {}", getName(), schedule);
    }

    @Override
    public synchronized void stop() {
        if (scheduledJob != null) {
            scheduledJob.cancel(false);
            scheduledJob = null;
            log.info("Stopped job {}", getName());
        }
    }

    public void pause() {
        paused = true;
    }

    public void unpause() {
        paused = false;
    }

    /** Runs the job now unless it is already running, or paused and not forced; true when it ran. */
    @Override
    public boolean invoke(boolean force) {
        if ((paused && !force) || !running.compareAndSet(false, true)) {
            return false;
        }
        long start = System.currentTimeMillis();
        try {
            doJob(force);
            return true;
        } catch (Exception e) {
            log.error("Job " + getName() + " failed", e);
            return false;
        } finally {
            lastExecutionTimeInMs = System.currentTimeMillis() - start;
            totalExecutionTimeInMs += lastExecutionTimeInMs;
            numberOfRuns++;
            lastFinishTime = new Date();
            running.set(false);
        }
    }

    @Override
    public boolean isStarted() {
        return scheduledJob != null;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public boolean isRunning() {
        return running.get();
    }

    @Override
    public Date getLastFinishTime() {
        return lastFinishTime;
    }

    @Override
    public Date getNextExecutionTime() {
        if (scheduledJob == null) {
            return null;
        }
        String schedule = getSchedule();
        if (schedule != null && !schedule.trim().matches("\\d+")) {
            java.time.LocalDateTime next = CronExpression.parse(schedule.trim()).next(java.time.LocalDateTime.now());
            return next == null ? null : Date.from(next.atZone(java.time.ZoneId.systemDefault()).toInstant());
        }
        long delay = scheduledJob.getDelay(java.util.concurrent.TimeUnit.MILLISECONDS);
        return new Date(System.currentTimeMillis() + Math.max(0, delay));
    }

    @Override
    public Long getLastExecutionTimeInMs() {
        return lastExecutionTimeInMs;
    }

    @Override
    public Long getAverageExecutionTimeInMs() {
        return numberOfRuns == 0 ? 0L : totalExecutionTimeInMs / numberOfRuns;
    }
}
