/*
 * A callback whose onMessage receives a BatchStatus.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.remote.BatchStatus;

public interface RemoteMessageListener {
    public void onMessage(BatchStatus batchStatus);
}
