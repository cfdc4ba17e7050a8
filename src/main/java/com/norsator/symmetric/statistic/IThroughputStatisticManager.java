package com.norsator.symmetric.statistic;

import java.util.Date;
import java.util.Map;

import org.norsator.symmetric.statistic.ChannelStats;

/**
 * Row and byte totals of the engine's statistics, split into captured changes (CDC), reloads and
 * the engine's own (system) channels, and the rows replicated over a period, which licence limits
 * are checked against. The engine's statistic manager implements it.
 */
public interface IThroughputStatisticManager {

    public long getCdcRowsIn();

    public long getCdcRowsOut();

    public long getCdcBytesIn();

    public long getCdcBytesOut();

    public long getReloadRowsIn();

    public long getReloadRowsOut();

    public long getReloadBytesIn();

    public long getReloadBytesOut();

    public long getSymmetricRowsIn();

    public long getSymmetricRowsOut();

    public long getSymmetricBytesIn();

    public long getSymmetricBytesOut();

    /** Totals by channel id. */
    public Map<String, ChannelStats> getCdcChannelTotals();

    public Map<String, ChannelStats> getReloadChannelTotals();

    public Map<String, ChannelStats> getSystemChannelTotals();

    /**
     * Captured rows replicated in the last periodMillis; when less statistics than the period
     * are kept, the rate of the kept minutes is extrapolated.
     */
    public long getThroughput(long periodMillis);

    /** The minutes of statistics the last throughput was computed from. */
    public long getThroughputMinutes();

    /** Whether the last throughput was extrapolated from fewer minutes than asked for. */
    public boolean isExtrapolated();

    public void deleteStats(Date from, Date to, String nodeId);
}
