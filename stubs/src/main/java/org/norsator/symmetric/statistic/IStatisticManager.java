// Stand-in for the host engine's statistic manager: the processes running now and the statistics gathered since they were last saved.
package org.norsator.symmetric.statistic;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.model.ProcessInfoKey;

public interface IStatisticManager {

    ProcessInfo newProcessInfo(ProcessInfoKey key);

    List<ProcessInfo> getProcessInfos();

    List<ProcessInfo> getProcessInfosThatHaveDoneWork();

    Map<String, ChannelStats> getWorkingChannelStats();

    HostStats getWorkingHostStats();

    List<JobStats> getWorkingJobStats();

    TreeMap<Date, Map<String, ChannelStats>> getNodeStatsForPeriod(Date start, Date end, String nodeId,
            int periodSizeInMinutes);
}
