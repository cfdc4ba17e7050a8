// Stand-in for the host engine's statistic manager: keeps the running processes and the working statistics in memory; saved statistics come from the statistic service.
package org.norsator.symmetric.statistic;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.model.ProcessInfoKey;
import org.norsator.symmetric.service.IStatisticService;

public class StatisticManager implements IStatisticManager {

    protected final IStatisticService statisticService;

    protected final Map<ProcessInfoKey, ProcessInfo> processInfos = new ConcurrentHashMap<>();

    protected final Map<ProcessInfoKey, ProcessInfo> processInfosThatHaveDoneWork = new ConcurrentHashMap<>();

    protected final Map<String, ChannelStats> channelStats = new ConcurrentHashMap<>();

    protected final List<JobStats> jobStats = new CopyOnWriteArrayList<>();

    protected HostStats hostStats = new HostStats();

    public StatisticManager(IStatisticService statisticService) {
        this.statisticService = statisticService;
    }

    @Override
    public ProcessInfo newProcessInfo(ProcessInfoKey key) {
        ProcessInfo processInfo = new ProcessInfo(key);
        ProcessInfo old = processInfos.put(key, processInfo);
        if (old != null && (old.getCurrentDataCount() > 0 || old.getTotalDataCount() > 0)) {
            processInfosThatHaveDoneWork.put(key, old);
        }
        return processInfo;
    }

    @Override
    public List<ProcessInfo> getProcessInfos() {
        return new ArrayList<>(processInfos.values());
    }

    @Override
    public List<ProcessInfo> getProcessInfosThatHaveDoneWork() {
        List<ProcessInfo> list = new ArrayList<>(processInfosThatHaveDoneWork.values());
        for (ProcessInfo processInfo : processInfos.values()) {
            if (processInfo.getTotalDataCount() > 0 && !list.contains(processInfo)) {
                list.add(processInfo);
            }
        }
        return list;
    }

    @Override
    public Map<String, ChannelStats> getWorkingChannelStats() {
        return channelStats;
    }

    @Override
    public HostStats getWorkingHostStats() {
        return hostStats;
    }

    @Override
    public List<JobStats> getWorkingJobStats() {
        return new ArrayList<>(jobStats);
    }

    @Override
    public TreeMap<Date, Map<String, ChannelStats>> getNodeStatsForPeriod(Date start, Date end, String nodeId,
            int periodSizeInMinutes) {
        // Each period's channel statistics summed under the node's id.
        TreeMap<Date, Map<String, ChannelStats>> byNode = new TreeMap<>();
        statisticService.getChannelStatsForPeriod(start, end, nodeId, periodSizeInMinutes).forEach((time, byChannel) -> {
            ChannelStats sum = new ChannelStats();
            sum.setNodeId(nodeId);
            byChannel.values().forEach(sum::add);
            byNode.put(time, Map.of(nodeId, sum));
        });
        return byNode;
    }
}
