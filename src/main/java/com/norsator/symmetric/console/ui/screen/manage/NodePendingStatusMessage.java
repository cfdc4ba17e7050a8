/*
 * Holds a node's pending counts: overall row and batch totals, plus a list of per-channel Pending
 * entries, each with its own channel id and counts. The totals are set on their own and are never
 * computed from the channel entries.
 */
package com.norsator.symmetric.console.ui.screen.manage;

import java.util.ArrayList;
import java.util.List;

public class NodePendingStatusMessage {

    /**
     * Fields are package-private, so code in this package can read or set them without the
     * accessors.
     */
    long rowCount;
    
    long batchCount;
    List<Pending> channels;
    
    public NodePendingStatusMessage() {
    	// Starts empty, so getByChannel returns null only after setByChannel(null).
    	channels = new ArrayList<>();
    }

    /**
     * Returns the held list itself, so adding to it changes this message.
     */
    public List<Pending> getByChannel() {
        return channels;
    }

    /**
     * Keeps the given list itself, so later changes to it show through getByChannel.
     */
    public void setByChannel(List<Pending> byChannel) {
        this.channels = byChannel;
    }

    /**
     * Static, so entries can be built without an enclosing message.
     */
    public static class Pending {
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
