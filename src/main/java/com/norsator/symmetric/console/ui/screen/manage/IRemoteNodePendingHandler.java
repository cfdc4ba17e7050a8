/*
 * Callback contract that takes each NodePendingStatusMessage through onMessage.
 */
package com.norsator.symmetric.console.ui.screen.manage;

public interface IRemoteNodePendingHandler {
    public void onMessage(NodePendingStatusMessage msg);
}
