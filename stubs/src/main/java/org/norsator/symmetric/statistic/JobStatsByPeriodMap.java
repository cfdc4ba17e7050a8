// Stand-in for the host engine's statistics: job runs summed into periods of equal length between two times, keyed by each period's start.
package org.norsator.symmetric.statistic;

import java.util.Date;
import java.util.List;
import java.util.TreeMap;

public class JobStatsByPeriodMap extends TreeMap<Date, JobStats> {

    private static final long serialVersionUID = 1L;

    public JobStatsByPeriodMap(Date start, Date end, List<JobStats> list, int periodSizeInMinutes) {
        long periodMillis = Math.max(1, periodSizeInMinutes) * 60000L;
        long first = start.getTime() - start.getTime() % periodMillis;
        for (long time = first; time <= end.getTime(); time += periodMillis) {
            JobStats period = new JobStats();
            period.setStartTime(new Date(time));
            period.setEndTime(new Date(time + periodMillis));
            put(period.getStartTime(), period);
        }
        if (list != null) {
            for (JobStats stats : list) {
                if (stats.getStartTime() == null) {
                    continue;
                }
                Date key = floorKey(stats.getStartTime());
                if (key != null && stats.getStartTime().getTime() < key.getTime() + periodMillis) {
                    JobStats period = get(key);
                    period.setJobName(stats.getJobName());
                    period.setNodeId(stats.getNodeId());
                    period.setProcessedCount(period.getProcessedCount() + stats.getProcessedCount());
                    period.setErrorFlag(period.isErrorFlag() || stats.isErrorFlag());
                }
            }
        }
    }
}
