package com.norsator.symmetric.console.impl;

/**
 * Callback that receives BatchStatistics in onMessage.
 */
public interface MessageListener {
    public void onMessage(BatchStatistics statistics);
}
