// Stand-in for the host engine's job manager: the engine's own jobs plus the project's (job classes named in
// META-INF/services/org.norsator.symmetric.job.IJob, made with their (engine, scheduler) constructor) and the custom
// jobs of the job table, each started on its schedule by a Spring task scheduler.
package org.norsator.symmetric.job;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.JobDefinition;
import org.norsator.symmetric.service.impl.EngineTables;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

public class JobManager implements IJobManager {

    private static final Logger log = LoggerFactory.getLogger(JobManager.class);

    static final String JOB_CLASSES = "META-INF/services/" + IJob.class.getName();

    private final ISymmetricEngine engine;

    private final ThreadPoolTaskScheduler taskScheduler;

    private final Map<String, IJob> jobs = new LinkedHashMap<String, IJob>();

    private boolean started;

    public JobManager(ISymmetricEngine engine) {
        this.engine = engine;
        this.taskScheduler = new ThreadPoolTaskScheduler();
        taskScheduler.setThreadNamePrefix(engine.getEngineName().toLowerCase() + "-job-");
        taskScheduler.setPoolSize(engine.getParameterService().getInt("job.manager.thread.pool.size", 10));
        taskScheduler.setDaemon(true);
        taskScheduler.initialize();
    }

    private synchronized void loadJobs() {
        jobs.clear();
        for (AbstractJob job : EngineJobs.create(engine, taskScheduler)) {
            register(job, job.getDefaults());
        }
        for (String className : jobClassNames()) {
            try {
                Class<?> type = Class.forName(className);
                AbstractJob job = (AbstractJob) type.getConstructor(ISymmetricEngine.class, ThreadPoolTaskScheduler.class)
                        .newInstance(engine, taskScheduler);
                register(job, job.getDefaults());
            } catch (Exception e) {
                log.warn("Could not create job " + className, e);
            }
        }
        for (JobDefinition definition : getCustomJobDefinitions()) {
            jobs.put(definition.getJobName(), new CustomJob(engine, taskScheduler, definition));
        }
    }

    private void register(AbstractJob job, JobDefaults defaults) {
        JobDefinition definition = new JobDefinition();
        definition.setJobName(job.jobName);
        definition.setJobType(JobDefinition.JobType.BUILT_IN);
        definition.setJobExpression(job.getClass().getName());
        if (defaults != null) {
            definition.setSchedule(defaults.getSchedule());
            definition.setDefaultSchedule(defaults.getSchedule());
            definition.setDescription(defaults.getDescription());
            definition.setAutomaticStartup(defaults.isEnabled());
            definition.setDefaultAutomaticStartup(defaults.isEnabled());
        }
        job.setJobDefinition(definition);
        job.setTaskScheduler(taskScheduler);
        jobs.put(job.getName(), job);
    }

    static List<String> jobClassNames() {
        List<String> names = new ArrayList<String>();
        try {
            Enumeration<URL> resources = JobManager.class.getClassLoader().getResources(JOB_CLASSES);
            while (resources.hasMoreElements()) {
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(resources.nextElement().openStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        line = line.replaceAll("#.*", "").trim();
                        if (!line.isEmpty() && !names.contains(line)) {
                            names.add(line);
                        }
                    }
                }
            }
        } catch (java.io.IOException e) {
            log.warn("Could not read " + JOB_CLASSES, e);
        }
        return names;
    }

    /** Starts each job whose start parameter (or definition) says it starts with the engine. */
    @Override
    public synchronized void startJobs() {
        loadJobs();
        for (IJob job : jobs.values()) {
            JobDefinition definition = job.getJobDefinition();
            boolean start = engine.getParameterService().is(definition.getStartParameter(),
                    definition.isAutomaticStartup());
            if (start) {
                job.start();
            }
        }
        started = true;
    }

    @Override
    public synchronized void stopJobs() {
        for (IJob job : jobs.values()) {
            job.stop();
        }
        started = false;
    }

    public void destroy() {
        stopJobs();
        taskScheduler.shutdown();
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public synchronized List<IJob> getJobs() {
        if (jobs.isEmpty()) {
            loadJobs();
        }
        return new ArrayList<IJob>(jobs.values());
    }

    @Override
    public synchronized IJob getJob(String name) {
        if (jobs.isEmpty()) {
            loadJobs();
        }
        return jobs.get(name);
    }

    @Override
    public List<JobDefinition> getCustomJobDefinitions() {
        return EngineTables.JOB.select(engine.getSqlTemplate(), engine.getTablePrefix(), "order by job_name");
    }

    @Override
    public synchronized void saveJob(JobDefinition jobDefinition) {
        Date now = new Date();
        if (jobDefinition.getCreateTime() == null) {
            jobDefinition.setCreateTime(now);
        }
        jobDefinition.setLastUpdateTime(now);
        EngineTables.JOB.save(engine.getSqlTemplate(), engine.getTablePrefix(), jobDefinition);
        IJob old = jobs.remove(jobDefinition.getJobName());
        if (old != null) {
            old.stop();
        }
        CustomJob job = new CustomJob(engine, taskScheduler, jobDefinition);
        jobs.put(jobDefinition.getJobName(), job);
        if (started && jobDefinition.isAutomaticStartup()) {
            job.start();
        }
    }

    @Override
    public void saveJobAsCopy(JobDefinition jobDefinition) {
        String name = jobDefinition.getJobName();
        int i = 2;
        while (getJob(name) != null) {
            name = jobDefinition.getJobName() + " " + i++;
        }
        jobDefinition.setJobName(name);
        jobDefinition.setCreateTime(null);
        saveJob(jobDefinition);
    }

    @Override
    public void renameJob(String oldName, JobDefinition jobDefinition) {
        removeJob(oldName);
        saveJob(jobDefinition);
    }

    @Override
    public synchronized void removeJob(String name) {
        IJob job = jobs.remove(name);
        if (job != null) {
            job.stop();
        }
        EngineTables.JOB.delete(engine.getSqlTemplate(), engine.getTablePrefix(), "where job_name = ?", name);
    }

    /** A job of the job table: its SQL expression run on the engine's database. */
    static class CustomJob extends AbstractJob {

        CustomJob(ISymmetricEngine engine, ThreadPoolTaskScheduler taskScheduler, JobDefinition definition) {
            super(definition.getJobName(), engine, taskScheduler);
            setJobDefinition(definition);
        }

        @Override
        public void doJob(boolean force) throws Exception {
            String expression = jobDefinition.getJobExpression();
            if (jobDefinition.getJobType() == JobDefinition.JobType.SQL && StringUtils.isNotBlank(expression)) {
                for (String statement : expression.split(";")) {
                    if (StringUtils.isNotBlank(statement)) {
                        engine.getSqlTemplate().update(statement.trim());
                    }
                }
            } else {
                log.info("Job {} of type {} has no runner in this host", getName(), jobDefinition.getJobType());
            }
        }

        @Override
        public JobDefaults getDefaults() {
            return new JobDefaults().schedule(jobDefinition.getSchedule()).enabled(jobDefinition.isAutomaticStartup());
        }
    }
}
