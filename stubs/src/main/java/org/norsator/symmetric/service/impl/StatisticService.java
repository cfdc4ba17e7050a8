// Stand-in for the host engine's statistic service: host, channel and job statistics of the engine's statistic
// tables, summed per period.
package org.norsator.symmetric.service.impl;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.service.IStatisticService;
import org.norsator.symmetric.statistic.ChannelStats;
import org.norsator.symmetric.statistic.HostStats;
import org.norsator.symmetric.statistic.JobStats;

public class StatisticService extends AbstractService implements IStatisticService {

    public StatisticService(ISymmetricEngine engine) {
        super(engine);
    }

    private static Date period(Date time, Date start, int periodSizeInMinutes) {
        long size = Math.max(1, periodSizeInMinutes) * 60000L;
        return new Date(start.getTime() + ((time.getTime() - start.getTime()) / size) * size);
    }

    @Override
    public TreeMap<Date, Map<String, ChannelStats>> getChannelStatsForPeriod(Date start, Date end, String nodeId,
            int periodSizeInMinutes) {
        TreeMap<Date, Map<String, ChannelStats>> map = new TreeMap<Date, Map<String, ChannelStats>>();
        for (ChannelStats stats : EngineTables.NODE_HOST_CHANNEL_STATS.select(sql(), prefix(),
                "where node_id = ? and start_time >= ? and end_time <= ? order by start_time", nodeId,
                new Timestamp(start.getTime()), new Timestamp(end.getTime()))) {
            Map<String, ChannelStats> byChannel = map.computeIfAbsent(
                    period(stats.getStartTime(), start, periodSizeInMinutes), k -> new TreeMap<String, ChannelStats>());
            ChannelStats existing = byChannel.get(stats.getChannelId());
            if (existing == null) {
                byChannel.put(stats.getChannelId(), stats);
            } else {
                existing.add(stats);
            }
        }
        return map;
    }

    @Override
    public List<HostStats> getHostStatsForPeriod(Date start, Date end, String nodeId) {
        return EngineTables.NODE_HOST_STATS.select(sql(), prefix(),
                "where node_id = ? and start_time >= ? and end_time <= ? order by start_time", nodeId,
                new Timestamp(start.getTime()), new Timestamp(end.getTime()));
    }

    @Override
    public TreeMap<Date, HostStats> getHostStatsForPeriod(Date start, Date end, String nodeId,
            int periodSizeInMinutes) {
        TreeMap<Date, HostStats> map = new TreeMap<Date, HostStats>();
        for (HostStats stats : getHostStatsForPeriod(start, end, nodeId)) {
            Date key = period(stats.getStartTime(), start, periodSizeInMinutes);
            HostStats existing = map.get(key);
            if (existing == null) {
                map.put(key, stats);
            } else {
                existing.add(stats);
            }
        }
        return map;
    }

    @Override
    public List<JobStats> getJobStatsForPeriod(Date start, Date end, String nodeId) {
        return EngineTables.NODE_HOST_JOB_STATS.select(sql(), prefix(),
                "where node_id = ? and start_time >= ? and end_time <= ? order by start_time", nodeId,
                new Timestamp(start.getTime()), new Timestamp(end.getTime()));
    }

    @Override
    public Date getMinNodeStats(String nodeId) {
        return sql().queryForObject("select min(start_time) from " + EngineTables.NODE_HOST_STATS.tableName(prefix())
                + " where node_id = ?", Date.class, nodeId);
    }
}
