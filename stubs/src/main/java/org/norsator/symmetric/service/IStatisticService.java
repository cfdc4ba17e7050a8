// Stand-in for the host engine's statistic service: the host, channel and job statistics stored per period.
package org.norsator.symmetric.service;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.norsator.symmetric.statistic.ChannelStats;
import org.norsator.symmetric.statistic.HostStats;
import org.norsator.symmetric.statistic.JobStats;

public interface IStatisticService {

    TreeMap<Date, Map<String, ChannelStats>> getChannelStatsForPeriod(Date start, Date end, String nodeId,
            int periodSizeInMinutes);

    List<HostStats> getHostStatsForPeriod(Date start, Date end, String nodeId);

    TreeMap<Date, HostStats> getHostStatsForPeriod(Date start, Date end, String nodeId, int periodSizeInMinutes);

    List<JobStats> getJobStatsForPeriod(Date start, Date end, String nodeId);

    Date getMinNodeStats(String nodeId);
}
