// Stand-in for the host engine's scheduled job.
package org.norsator.symmetric.job;

import java.util.Date;

import org.norsator.symmetric.model.JobDefinition;

public interface IJob {

    String getName();

    JobDefinition getJobDefinition();

    String getSchedule();

    String getDeprecatedStartParameter();

    void start();

    void stop();

    boolean invoke(boolean force);

    boolean isStarted();

    boolean isPaused();

    boolean isRunning();

    Date getLastFinishTime();

    Date getNextExecutionTime();

    Long getLastExecutionTimeInMs();

    Long getAverageExecutionTimeInMs();
}
