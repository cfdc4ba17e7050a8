package com.norsator.symmetric.console.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * Batch and row totals with a per-channel breakdown. The totals are set on their own; nothing here
 * sums the channels.
 */
public class BatchStatistics {

    long rowCount;
    
    long batchCount;
    List<ChannelStatistics> channels;
    
    public BatchStatistics() {
    	// Starts empty, so getChannels returns null only after setChannels(null).
    	channels = new ArrayList<>();
    }

    public List<ChannelStatistics> getChannels() {
        return channels;
    }

    /**
     * Keeps the given list itself, so later changes to it show through getChannels.
     */
    public void setChannels(List<ChannelStatistics> byChannel) {
        this.channels = byChannel;
    }

    public static class ChannelStatistics {
        String channelId;
        long rowCount;
        long batchCount;

        public String getChannelId() {
            return channelId;
        }

        public void setChannelId(String channelId) {
            this.channelId = channelId;
        }

        public long getRowCount() {
            return rowCount;
        }

        public void setRowCount(long rowCount) {
            this.rowCount = rowCount;
        }

        public long getBatchCount() {
            return batchCount;
        }

        public void setBatchCount(long batchCount) {
            this.batchCount = batchCount;
        }
    }

	public long getRowCount() {
		return rowCount;
	}

	public void setRowCount(long rowCount) {
		this.rowCount = rowCount;
	}

	public long getBatchCount() {
		return batchCount;
	}

	public void setBatchCount(long batchCount) {
		this.batchCount = batchCount;
	}

}
