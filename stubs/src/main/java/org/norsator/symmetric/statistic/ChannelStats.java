// Stand-in for the host engine's statistics: the counts of one channel on one node over a period (rows routed, extracted, sent, loaded, with bytes and errors), as stored in node_host_channel_stats
package org.norsator.symmetric.statistic;

import java.io.Serializable;
import java.util.Date;

public class ChannelStats implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String nodeId;
    protected String hostName;
    protected String channelId;
    protected Date startTime = new Date();
    protected Date endTime;
    protected long dataRouted;
    protected long dataUnRouted;
    protected long dataEventInserted;
    protected long dataExtracted;
    protected long dataBytesExtracted;
    protected long dataExtractedErrors;
    protected long dataSent;
    protected long dataBytesSent;
    protected long dataSentErrors;
    protected long dataLoaded;
    protected long dataBytesLoaded;
    protected long dataLoadedErrors;
    protected long dataLoadedOutgoing;
    protected long dataBytesLoadedOutgoing;
    protected long dataLoadedOutgoingErrors;

    public ChannelStats() {
    }

    public ChannelStats(String nodeId, String hostName, Date startTime, Date endTime, String channelId) {
        this.nodeId = nodeId;
        this.hostName = hostName;
        this.startTime = startTime;
        this.endTime = endTime;
        this.channelId = channelId;
    }

    /** Adds another period's counts to these. */
    public void add(ChannelStats stats) {
        dataRouted += stats.dataRouted;
        dataUnRouted += stats.dataUnRouted;
        dataEventInserted += stats.dataEventInserted;
        dataExtracted += stats.dataExtracted;
        dataBytesExtracted += stats.dataBytesExtracted;
        dataExtractedErrors += stats.dataExtractedErrors;
        dataSent += stats.dataSent;
        dataBytesSent += stats.dataBytesSent;
        dataSentErrors += stats.dataSentErrors;
        dataLoaded += stats.dataLoaded;
        dataBytesLoaded += stats.dataBytesLoaded;
        dataLoadedErrors += stats.dataLoadedErrors;
        dataLoadedOutgoing += stats.dataLoadedOutgoing;
        dataBytesLoadedOutgoing += stats.dataBytesLoadedOutgoing;
        dataLoadedOutgoingErrors += stats.dataLoadedOutgoingErrors;
        if (stats.endTime != null && (endTime == null || stats.endTime.after(endTime))) {
            endTime = stats.endTime;
        }
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public long getDataRouted() {
        return dataRouted;
    }

    public void setDataRouted(long dataRouted) {
        this.dataRouted = dataRouted;
    }

    public long getDataUnRouted() {
        return dataUnRouted;
    }

    public void setDataUnRouted(long dataUnRouted) {
        this.dataUnRouted = dataUnRouted;
    }

    public long getDataEventInserted() {
        return dataEventInserted;
    }

    public void setDataEventInserted(long dataEventInserted) {
        this.dataEventInserted = dataEventInserted;
    }

    public long getDataExtracted() {
        return dataExtracted;
    }

    public void setDataExtracted(long dataExtracted) {
        this.dataExtracted = dataExtracted;
    }

    public long getDataBytesExtracted() {
        return dataBytesExtracted;
    }

    public void setDataBytesExtracted(long dataBytesExtracted) {
        this.dataBytesExtracted = dataBytesExtracted;
    }

    public long getDataExtractedErrors() {
        return dataExtractedErrors;
    }

    public void setDataExtractedErrors(long dataExtractedErrors) {
        this.dataExtractedErrors = dataExtractedErrors;
    }

    public long getDataSent() {
        return dataSent;
    }

    public void setDataSent(long dataSent) {
        this.dataSent = dataSent;
    }

    public long getDataBytesSent() {
        return dataBytesSent;
    }

    public void setDataBytesSent(long dataBytesSent) {
        this.dataBytesSent = dataBytesSent;
    }

    public long getDataSentErrors() {
        return dataSentErrors;
    }

    public void setDataSentErrors(long dataSentErrors) {
        this.dataSentErrors = dataSentErrors;
    }

    public long getDataLoaded() {
        return dataLoaded;
    }

    public void setDataLoaded(long dataLoaded) {
        this.dataLoaded = dataLoaded;
    }

    public long getDataBytesLoaded() {
        return dataBytesLoaded;
    }

    public void setDataBytesLoaded(long dataBytesLoaded) {
        this.dataBytesLoaded = dataBytesLoaded;
    }

    public long getDataLoadedErrors() {
        return dataLoadedErrors;
    }

    public void setDataLoadedErrors(long dataLoadedErrors) {
        this.dataLoadedErrors = dataLoadedErrors;
    }

    public long getDataLoadedOutgoing() {
        return dataLoadedOutgoing;
    }

    public void setDataLoadedOutgoing(long dataLoadedOutgoing) {
        this.dataLoadedOutgoing = dataLoadedOutgoing;
    }

    public long getDataBytesLoadedOutgoing() {
        return dataBytesLoadedOutgoing;
    }

    public void setDataBytesLoadedOutgoing(long dataBytesLoadedOutgoing) {
        this.dataBytesLoadedOutgoing = dataBytesLoadedOutgoing;
    }

    public long getDataLoadedOutgoingErrors() {
        return dataLoadedOutgoingErrors;
    }

    public void setDataLoadedOutgoingErrors(long dataLoadedOutgoingErrors) {
        this.dataLoadedOutgoingErrors = dataLoadedOutgoingErrors;
    }
}
