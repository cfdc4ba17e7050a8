/*
 * Keeps three by-channel snapshots of ChannelStats, for captured changes, reloads and system
 * channels. refresh rebuilds them from saved statistics plus the inherited working channelStats,
 * then swaps them in. The totals getters first call refreshIfOld, which rebuilds the day totals
 * when the snapshot is over ten seconds old. getThroughput rebuilds them for its own period, reads
 * the captured-change rows, then zeroes refreshTime so the next getter goes back to day totals.
 * deleteStats removes saved and working statistics and also forces a rebuild.
 */
package com.norsator.symmetric.statistic;

import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Supplier;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.common.Constants;
import org.norsator.symmetric.common.TableConstants;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.statistic.ChannelStats;
import org.norsator.symmetric.statistic.StatisticManager;

/**
 * The engine's statistic manager with the totals the console shows: the channel statistics of this
 * node over the last day (saved ones plus the working ones not saved yet), split into captured
 * changes, reloads and the engine's own channels. Rows in are rows loaded, rows out rows sent.
 */
public class ThroughputStatisticManager extends StatisticManager implements IThroughputStatisticManager {

    /**
     * The 24L keeps the product in long arithmetic.
     */
    protected static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /** Totals are read again when older than this. */
    protected static final long REFRESH_MILLIS = 10000;

    protected static final Set<String> SYSTEM_CHANNELS = Set.of(Constants.CHANNEL_CONFIG,
            Constants.CHANNEL_HEARTBEAT, Constants.CHANNEL_DYNAMIC, Constants.CHANNEL_MONITOR);

    protected final ISymmetricEngine engine;

    protected Map<String, ChannelStats> cdcTotals = new TreeMap<>();
    protected Map<String, ChannelStats> reloadTotals = new TreeMap<>();
    protected Map<String, ChannelStats> systemTotals = new TreeMap<>();

    protected long refreshTime;
    protected long periodMillis = DAY_MILLIS;
    protected long throughputMinutes;
    protected boolean extrapolated;

    public ThroughputStatisticManager(ISymmetricEngine engine) {
        super(engine.getStatisticService());
        this.engine = engine;
    }

    /**
     * Sums this node's channel statistics since periodMillis ago by channel, and notes how many
     * minutes of statistics that period really holds.
     */
    protected synchronized void refresh(long periodMillis) {
        long now = System.currentTimeMillis();
        Date start = new Date(now - periodMillis);
        String nodeId = engine.getNodeId();
        Map<String, Channel> channels = engine.getConfigurationService().getChannels(false);
        Map<String, ChannelStats> cdc = new TreeMap<>(), reload = new TreeMap<>(), system = new TreeMap<>();
        // Without a node id no saved statistics are read; only the working ones count.
        if (nodeId != null) {
            for (Map<String, ChannelStats> period : statisticService.getChannelStatsForPeriod(start, new Date(now),
                    nodeId, (int) Math.max(1, periodMillis / 60000)).values()) {
                for (ChannelStats stats : period.values()) {
                    addTo(stats, channels, cdc, reload, system);
                }
            }
        }
        for (ChannelStats stats : channelStats.values()) {
            addTo(stats, channels, cdc, reload, system);
        }
        Date first = nodeId == null ? null : statisticService.getMinNodeStats(nodeId);
        // Kept time is capped at the period: with the oldest saved statistic 6 hours back and a
        // day asked for, keptMillis is 6 hours, throughputMinutes 360 and extrapolated true. With
        // no saved statistic the full period is assumed.
        long keptMillis = first == null ? periodMillis : Math.min(periodMillis, now - first.getTime());
        // Fresh maps are swapped in, so a map a getter returned earlier is never changed by a
        // later refresh.
        cdcTotals = cdc;
        reloadTotals = reload;
        systemTotals = system;
        this.periodMillis = periodMillis;
        throughputMinutes = keptMillis / 60000;
        extrapolated = keptMillis < periodMillis;
        refreshTime = now;
    }

    protected void addTo(ChannelStats stats, Map<String, Channel> channels, Map<String, ChannelStats> cdc,
            Map<String, ChannelStats> reload, Map<String, ChannelStats> system) {
        String channelId = stats.getChannelId();
        Channel channel = channels == null ? null : channels.get(channelId);
        // System channels win first, then channels flagged for reload or with a reload channel id.
        // Anything else, including a channel missing from the configuration, counts as captured
        // change.
        Map<String, ChannelStats> totals = SYSTEM_CHANNELS.contains(channelId) ? system
                : (channel != null && channel.isReloadFlag()) || Constants.CHANNEL_RELOAD.equals(channelId)
                        || Constants.CHANNEL_FILESYNC_RELOAD.equals(channelId) ? reload : cdc;
        // The first statistic seen for a channel sets the node, host and times of its total; later
        // ones are only added to it.
        totals.computeIfAbsent(channelId, id -> new ChannelStats(stats.getNodeId(), stats.getHostName(),
                stats.getStartTime(), stats.getEndTime(), id)).add(stats);
    }

    protected synchronized void refreshIfOld() {
        if (System.currentTimeMillis() - refreshTime > REFRESH_MILLIS) {
            refresh(DAY_MILLIS);
        }
    }

    protected long sum(Supplier<Map<String, ChannelStats>> totals, boolean rows, boolean in) {
        refreshIfOld();
        long sum = 0;
        // The map is read through the supplier after refreshIfOld, so the sum uses the snapshot
        // just swapped in rather than the one current when the getter was called.
        for (ChannelStats stats : totals.get().values()) {
            // rows picks row or byte counts, and in picks loaded or sent.
            sum += rows ? (in ? stats.getDataLoaded() : stats.getDataSent())
                    : (in ? stats.getDataBytesLoaded() : stats.getDataBytesSent());
        }
        return sum;
    }

    @Override
    public long getCdcRowsIn() {
        return sum(() -> cdcTotals, true, true);
    }

    @Override
    public long getCdcRowsOut() {
        return sum(() -> cdcTotals, true, false);
    }

    @Override
    public long getCdcBytesIn() {
        return sum(() -> cdcTotals, false, true);
    }

    @Override
    public long getCdcBytesOut() {
        return sum(() -> cdcTotals, false, false);
    }

    @Override
    public long getReloadRowsIn() {
        return sum(() -> reloadTotals, true, true);
    }

    @Override
    public long getReloadRowsOut() {
        return sum(() -> reloadTotals, true, false);
    }

    @Override
    public long getReloadBytesIn() {
        return sum(() -> reloadTotals, false, true);
    }

    @Override
    public long getReloadBytesOut() {
        return sum(() -> reloadTotals, false, false);
    }

    @Override
    public long getSymmetricRowsIn() {
        return sum(() -> systemTotals, true, true);
    }

    @Override
    public long getSymmetricRowsOut() {
        return sum(() -> systemTotals, true, false);
    }

    @Override
    public long getSymmetricBytesIn() {
        return sum(() -> systemTotals, false, true);
    }

    @Override
    public long getSymmetricBytesOut() {
        return sum(() -> systemTotals, false, false);
    }

    @Override
    public Map<String, ChannelStats> getCdcChannelTotals() {
        refreshIfOld();
        return cdcTotals;
    }

    @Override
    public Map<String, ChannelStats> getReloadChannelTotals() {
        refreshIfOld();
        return reloadTotals;
    }

    @Override
    public Map<String, ChannelStats> getSystemChannelTotals() {
        refreshIfOld();
        return systemTotals;
    }

    /**
     * Rows loaded and sent on captured-change channels in the period. With fewer kept minutes than
     * the period, e.g. 100 rows in 6 hours of a day, the rate is scaled up to 400.
     */
    @Override
    public synchronized long getThroughput(long periodMillis) {
        refresh(periodMillis);
        // These sums call refreshIfOld, which finds refreshTime just set and keeps the period's
        // totals.
        long rows = getCdcRowsIn() + getCdcRowsOut();
        if (extrapolated) {
            // The rows are scaled to the whole period with integer arithmetic: 100 rows over 360
            // kept minutes for a 1440-minute period give 100 * 1440 / 360 = 400. With under a
            // minute kept, the rows are returned unscaled.
            rows = throughputMinutes > 0 ? rows * (periodMillis / 60000) / throughputMinutes : rows;
        }
        // Forces the next getter to rebuild the day totals instead of serving this period's.
        refreshTime = 0;
        return rows;
    }

    @Override
    public long getThroughputMinutes() {
        return throughputMinutes;
    }

    @Override
    public boolean isExtrapolated() {
        return extrapolated;
    }

    /**
     * Deletes the node's saved channel statistics that lie within [from, to] and the working ones,
     * so the throughput counts again from now.
     */
    @Override
    public synchronized void deleteStats(Date from, Date to, String nodeId) {
        // Only rows of nodeId starting at or after from and ending at or before to are deleted.
        engine.getSqlTemplate().update("delete from "
                + TableConstants.getTableName(engine.getTablePrefix(), TableConstants.SYM_NODE_HOST_CHANNEL_STATS)
                + " where node_id = ? and start_time >= ? and end_time <= ?", nodeId, from, to);
        // Clears all working statistics, whatever nodeId was given.
        channelStats.clear();
        refreshTime = 0;
    }
}
