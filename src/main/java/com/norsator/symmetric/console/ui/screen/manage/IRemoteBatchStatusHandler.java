/*
 * Callback contract that takes each BatchStatus through onMessage.
 */
package com.norsator.symmetric.console.ui.screen.manage;

import com.norsator.symmetric.console.remote.BatchStatus;

public interface IRemoteBatchStatusHandler {

    public void onMessage(BatchStatus status);
    
}
