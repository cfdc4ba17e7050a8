package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.screen.manage.NodePendingStatusMessage;

/**
 * Callback that receives NodePendingStatusMessage in onMessage.
 */
public interface MessageListener {
    public void onMessage(NodePendingStatusMessage statistics);
}
