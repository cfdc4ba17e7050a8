/*
 * Wraps an HTTP outgoing transport and passes every call straight through to it. The one added
 * step is in readResponse: once the wrapped transport has read the response, its connection is
 * handed to the remote status service. The check therefore runs only after a response exists, and
 * openStream, close and isOpen behave exactly like the wrapped transport.
 */
package com.norsator.symmetric.console.remote;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;

import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.transport.IOutgoingWithResponseTransport;
import org.norsator.symmetric.transport.http.HttpOutgoingTransport;

/**
 * An HTTP push or file push transport that, once the response is read, lets the remote status
 * service see whether the other node asks for a remote-status connection back.
 */
public class RemoteStatusOutgoingTransport implements IOutgoingWithResponseTransport {

    private final HttpOutgoingTransport transport;

    private final IRemoteStatusService remoteStatusService;

    public RemoteStatusOutgoingTransport(HttpOutgoingTransport transport, IRemoteStatusService remoteStatusService) {
        this.transport = transport;
        this.remoteStatusService = remoteStatusService;
    }

    @Override
    public OutputStream openStream() {
        return transport.openStream();
    }

    @Override
    public BufferedReader readResponse() throws IOException {
        BufferedReader reader = transport.readResponse();
        // Both guards let the wrapper work without a remote status service and skip the check when
        // no connection exists. If readResponse throws an IOException, the check is skipped and
        // the exception propagates. Otherwise the reader is returned whether or not the check ran.
        if (remoteStatusService != null && transport.getConnection() != null) {
            remoteStatusService.checkForRemoteStatusRequest(transport.getConnection());
        }
        return reader;
    }

    @Override
    public void getSuspendIgnoreChannelLists(IConfigurationService configurationService, String queue, Node targetNode) {
        transport.getSuspendIgnoreChannelLists(configurationService, queue, targetNode);
    }

    @Override
    public void close() {
        transport.close();
    }

    public boolean isOpen() {
        return transport.isOpen();
    }
}
