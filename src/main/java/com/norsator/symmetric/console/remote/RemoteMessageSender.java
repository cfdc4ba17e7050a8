/*
 * Sends one request to a target node as a Callable task. It asks the status service for a
 * connected endpoint and records a MessageContext under a fresh id in the shared context map. It
 * then wraps the message as a REQUEST envelope and writes it on the session. The shared map is how
 * a later response finds its handler, so the entry is put before the send and removed again
 * whenever the send does not happen. Connection and send failures go to the handler's onError, and
 * call returns null.
 */
package com.norsator.symmetric.console.remote;

import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteMessageSender implements Callable {

    static final Logger log = LoggerFactory.getLogger(RemoteMessageSender.class);

    /**
     * The counter is static, so ids are unique across every sender in the JVM; incrementAndGet
     * makes the first id end in 1.
     */
    private static AtomicInteger messageCounter = new AtomicInteger(0);

    final ConnectionErrorMatcher errorMatcher = new ConnectionErrorMatcher();

    private RemoteStatusService remoteStatusService;

    private Map<String, MessageContext> messageContexts;

    private String sourceNodeId;

    private String targetNodeId;

    private String message;

    private IMessageHandler messageHandler;

    public RemoteMessageSender(RemoteStatusService remoteStatusService,
            Map<String, MessageContext> messageContexts, String sourceNodeId, String targetNodeId,
            String message, IMessageHandler messageHandler) {
        this.remoteStatusService = remoteStatusService;
        this.messageContexts = messageContexts;
        this.sourceNodeId = sourceNodeId;
        this.targetNodeId = targetNodeId;
        this.message = message;
        this.messageHandler = messageHandler;
    }

    /**
     * If connect returns null, nothing is sent and the handler is not told. Exceptions close any
     * endpoint that was obtained, go to onError and are logged, so the result is always null.
     */
    public String connectAndSend() throws Exception {
        AbstractSessionEndpoint socket = null;
        try {
            socket = remoteStatusService.connect(targetNodeId);
            if (socket != null) {
                sendMessage(socket);
            }
        } catch (Exception ex) {
            if (socket != null) {
                socket.close();
            }
            messageHandler.onError(ex);
            String msg = "Exception while connecting to " + targetNodeId;
            log.debug(msg, ex);
        }
        return null;
    }

    protected void sendMessage(AbstractSessionEndpoint socket) throws IOException {
        String messageId = createMessageId(targetNodeId);
        MessageContext messageContext = new MessageContext();
        messageContext.setSessionEndpoint(socket);
        messageContext.setMessageId(messageId);
        messageContext.setMessageHandler(messageHandler);
        // The context is registered before the send so that a response arriving before sendText
        // returns can still be matched.
        messageContexts.put(messageId, messageContext);

        String messageWithHeaders = remoteStatusService.getMessageJson(messageContext,
                MessageDirection.REQUEST, message);

        if (log.isDebugEnabled()) {
            String prettyPrint = remoteStatusService.getMessageJsonPretty(messageContext,
                    MessageDirection.REQUEST, message);
            log.debug("Sending message\n" + prettyPrint);
        }

        if (socket.getSession() != null) {
            // one send at a time on a session, as IncomingMessageHandler's replies
            synchronized (socket.getSession()) {
                try {
                    socket.getSession().getBasicRemote().sendText(messageWithHeaders);
                } catch (IOException ex) {
                    // A failed write removes the context, so the map holds no entry for a request
                    // that never left. Rethrowing lets connectAndSend close the endpoint and call
                    // onError.
                    messageContexts.remove(messageId);
                    throw ex;
                }
            }
            // The send time is stamped only after the write has succeeded.
            messageContext.setSendTime(new Date());
        } else {
            // With no session, the context is removed and the event is only recorded at debug
            // level; the handler gets no call.
            String prettyPrint = remoteStatusService.getMessageJsonPretty(messageContext,
                    MessageDirection.REQUEST, message);
            messageContexts.remove(messageId);
            log.debug("Failed to send message from {} to {}\n {}",
                    new Object[] { sourceNodeId, targetNodeId, prettyPrint });
        }
    }

    /**
     * Example: source "s1", target "t2" and a counter at 4 give "s1->t2-5".
     */
    protected String createMessageId(String targetNodeId) {
        return sourceNodeId + "->" + targetNodeId + "-" + messageCounter.incrementAndGet();
    }

    @Override
    public Object call() throws Exception {
        return connectAndSend();
    }

}
