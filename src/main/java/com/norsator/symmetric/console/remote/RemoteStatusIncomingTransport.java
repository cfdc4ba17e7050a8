package com.norsator.symmetric.console.remote;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.norsator.symmetric.transport.IIncomingTransport;
import org.norsator.symmetric.transport.http.HttpIncomingTransport;

/**
 * An HTTP pull, file pull or ping transport that, once its connection is open, lets the remote
 * status service see whether the other node asks for a remote-status connection back.
 */
public class RemoteStatusIncomingTransport implements IIncomingTransport {

    private final HttpIncomingTransport transport;

    private final IRemoteStatusService remoteStatusService;

    public RemoteStatusIncomingTransport(HttpIncomingTransport transport, IRemoteStatusService remoteStatusService) {
        this.transport = transport;
        this.remoteStatusService = remoteStatusService;
    }

    @Override
    public InputStream openStream() throws IOException {
        InputStream in = transport.openStream();
        if (remoteStatusService != null && transport.getConnection() != null) {
            remoteStatusService.checkForRemoteStatusRequest(transport.getConnection());
        }
        return in;
    }

    @Override
    public void close() {
        transport.close();
    }

    public boolean isOpen() {
        return transport.isOpen();
    }

    public String getRedirectionUrl() {
        return transport.getRedirectionUrl();
    }

    public String getUrl() {
        return transport.getUrl();
    }

    @Override
    public Map<String, String> getHeaders() {
        return transport.getHeaders();
    }
}
