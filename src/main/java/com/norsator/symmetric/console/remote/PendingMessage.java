/*
 * A mutable holder that groups a node id, a message text and an IMessageHandler, with a getter and
 * a setter for each. No value is checked.
 */
package com.norsator.symmetric.console.remote;

public class PendingMessage {
    private String nodeId;

    private String message;

    private IMessageHandler handler;

    /**
     * All three values are stored as given, including null.
     */
    public PendingMessage(String nodeId, String message, IMessageHandler handler) {
        this.nodeId = nodeId;
        this.message = message;
        this.handler = handler;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public IMessageHandler getHandler() {
        return handler;
    }

    public void setHandler(IMessageHandler handler) {
        this.handler = handler;
    }

}
