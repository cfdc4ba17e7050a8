/*
 * Extends the HTTP transport manager so that the transports it hands out are wrapped. Each getter
 * first has the superclass build the plain HTTP transport, casts it to its concrete HTTP class,
 * and returns a wrapper that holds that transport together with the remote status service. Pull,
 * file pull and ping return RemoteStatusIncomingTransport, while push and file push return
 * RemoteStatusOutgoingTransport. Every getter and checkForConnectionUpgrade read the service
 * through getRemoteStatusService, so the lookup happens on first use, not at construction.
 */
package com.norsator.symmetric.console.remote;

import java.io.IOException;
import java.util.Map;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.transport.IIncomingTransport;
import org.norsator.symmetric.transport.IOutgoingWithResponseTransport;
import org.norsator.symmetric.transport.http.HttpConnection;
import org.norsator.symmetric.transport.http.HttpIncomingTransport;
import org.norsator.symmetric.transport.http.HttpOutgoingTransport;
import org.norsator.symmetric.transport.http.HttpTransportManager;

/**
 * Wraps every HTTP pull, ping, push and file transport in a remote-status transport, so the remote
 * status service sees each one. Each cast expects the superclass to return an
 * HttpIncomingTransport or HttpOutgoingTransport; any other type throws ClassCastException.
 */
public class RemoteStatusHttpTransportManager extends HttpTransportManager {

    /**
     * Null until the first getRemoteStatusService call. Read it only through that method, never
     * directly.
     */
    private IRemoteStatusService remoteStatusService;

    public RemoteStatusHttpTransportManager(ISymmetricEngine engine) {
        // Nothing is looked up here. The engine used later by getRemoteStatusService is the field
        // the superclass keeps from this argument.
        super(engine);
    }

    /**
     * Hands each HTTP connection to the remote status service, which checks it for a remote status
     * request.
     */
    protected void checkForConnectionUpgrade(HttpConnection conn) {
        // The connection is passed on unchanged. Any reaction to a remote status request happens
        // inside the service's check.
        getRemoteStatusService().checkForRemoteStatusRequest(conn);
    }

    @Override
    public IIncomingTransport getFilePullTransport(Node remote, Node local, String securityToken, Map<String, String> requestProperties,
            String registrationUrl) throws IOException {
        HttpIncomingTransport incomingTransport = (HttpIncomingTransport) super.getFilePullTransport(remote, local, securityToken, requestProperties,
                registrationUrl);
        return new RemoteStatusIncomingTransport(incomingTransport, getRemoteStatusService());
    }

    /**
     * Pull follows the same steps as file pull above: build through the superclass, cast, then
     * wrap with the cached service.
     */
    @Override
    public IIncomingTransport getPullTransport(Node remote, Node local, String securityToken, Map<String, String> requestProperties,
            String registrationUrl) throws IOException {
        HttpIncomingTransport incomingTransport = (HttpIncomingTransport) super.getPullTransport(remote, local, securityToken, requestProperties,
                registrationUrl);
        return new RemoteStatusIncomingTransport(incomingTransport, getRemoteStatusService());
    }

    @Override
    public IIncomingTransport getPingTransport(Node remote, Node local, String registrationUrl) throws IOException {
        HttpIncomingTransport incomingTransport =(HttpIncomingTransport) super.getPingTransport(remote, local, registrationUrl);
        return new RemoteStatusIncomingTransport(incomingTransport, getRemoteStatusService());
    }

    @Override
    public IOutgoingWithResponseTransport getPushTransport(Node remote, Node local, String securityToken, Map<String, String> requestProperties,
            String registrationUrl) throws IOException {
        HttpOutgoingTransport outgoingTransport = (HttpOutgoingTransport) super.getPushTransport(remote, local, securityToken, requestProperties,
                registrationUrl);
        return new RemoteStatusOutgoingTransport(outgoingTransport, getRemoteStatusService());
    }

    /**
     * This overload has no requestProperties, but it wraps the result exactly like the one above.
     * Push callers get a wrapped transport through either signature.
     */
    @Override
    public IOutgoingWithResponseTransport getPushTransport(Node remote, Node local, String securityToken, String registrationUrl)
            throws IOException {
        HttpOutgoingTransport outgoingTransport = (HttpOutgoingTransport) super.getPushTransport(remote, local, securityToken, registrationUrl);
        return new RemoteStatusOutgoingTransport(outgoingTransport, getRemoteStatusService());
    }

    @Override
    public IOutgoingWithResponseTransport getFilePushTransport(Node remote, Node local, String securityToken, String registrationUrl)
            throws IOException {
        // File push uses the same outgoing wrapper as plain push, so both kinds of outgoing
        // transfer reach the service.
        HttpOutgoingTransport outgoingTransport = (HttpOutgoingTransport) super.getFilePushTransport(remote, local, securityToken, registrationUrl);
        return new RemoteStatusOutgoingTransport(outgoingTransport, getRemoteStatusService());
    }

    /**
     * The service is looked up from the engine's extension service on first use, then cached for
     * later calls.
     */
    protected IRemoteStatusService getRemoteStatusService() {
        if (remoteStatusService == null) {
            // If the lookup returns null, the field stays null and the next call repeats the
            // lookup.
            remoteStatusService = engine.getExtensionService().getExtensionPoint(IRemoteStatusService.class);
        }
        return remoteStatusService;
    }
}
