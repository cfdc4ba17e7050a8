// Stand-in for the host engine's job manager: the engine's jobs, their definitions and their schedules.
package org.norsator.symmetric.job;

import java.util.List;

import org.norsator.symmetric.model.JobDefinition;

public interface IJobManager {

    boolean isStarted();

    void startJobs();

    void stopJobs();

    List<IJob> getJobs();

    IJob getJob(String name);

    List<JobDefinition> getCustomJobDefinitions();

    void saveJob(JobDefinition jobDefinition);

    void saveJobAsCopy(JobDefinition jobDefinition);

    void renameJob(String oldName, JobDefinition jobDefinition);

    void removeJob(String name);
}
