/*
 * Holds one message's id, send and receive times, handler and endpoint as plain mutable fields
 * with no checks, so each stays null until its setter runs.
 */
package com.norsator.symmetric.console.remote;

import java.util.Date;

/**
 * Per-message state kept under its message id until getAndRemoveMessageContext takes it. It holds
 * the handler and the endpoint for the message.
 */
public class MessageContext {

    /**
     * Same value as the key in RemoteStatusService.messageContexts and the "id" property that
     * getMessageJsonPretty writes.
     */
    private String messageId;

    /**
     * The setter keeps the caller's Date reference, so later changes to that Date show here.
     */
    private Date sendTime;

    private Date receiveTime;

    private IMessageHandler messageHandler;

    /**
     * Can hold either a ClientEndpoint or a ServerEndpoint, since both are stored as
     * AbstractSessionEndpoint in RemoteStatusService's sessions map.
     */
    private AbstractSessionEndpoint sessionEndpoint;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public Date getSendTime() {
        return sendTime;
    }

    public void setSendTime(Date sendTime) {
        this.sendTime = sendTime;
    }

    public Date getReceiveTime() {
        return receiveTime;
    }

    public void setReceiveTime(Date receiveTime) {
        this.receiveTime = receiveTime;
    }

    public IMessageHandler getMessageHandler() {
        return messageHandler;
    }

    public void setMessageHandler(IMessageHandler messageHandler) {
        this.messageHandler = messageHandler;
    }

    public AbstractSessionEndpoint getSessionEndpoint() {
        return sessionEndpoint;
    }

    public void setSessionEndpoint(AbstractSessionEndpoint sessionEndpoint) {
        this.sessionEndpoint = sessionEndpoint;
    }

}
