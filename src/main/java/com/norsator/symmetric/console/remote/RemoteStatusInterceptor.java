/*
 * Runs before each HTTP request this node handles and tells a calling node when a remote status
 * connection to it has been requested. The caller's id comes from the nodeId parameter. A pending
 * request for that id is removed from the remote status service and answered with a
 * Remote-Status-Request header carrying this node's id. Every request proceeds, since before
 * always returns true.
 */
package com.norsator.symmetric.console.remote;

import java.io.IOException;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.web.IInterceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteStatusInterceptor implements IInterceptor {

    protected final static Logger log = LoggerFactory.getLogger(RemoteStatusInterceptor.class);

    private ISymmetricEngine engine;
    
    public RemoteStatusInterceptor(ISymmetricEngine engine) {
        this.engine = engine;
    }

    public boolean before(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
        String nodeId = req.getParameter("nodeId");
        if (StringUtils.isEmpty(nodeId)) {
            log.debug("Could not determine node id from request {}" + req);
            return true;
        }
        IRemoteStatusService remoteStatusService = engine.getExtensionService()
                .getExtensionPoint(IRemoteStatusService.class);
        // Removing the entry consumes it, so the header goes out on only one response per pending
        // request.
        boolean requestWasPresent = remoteStatusService.getConnectionRequests().remove(nodeId);
        if (requestWasPresent) {
        	res.setHeader("Remote-Status-Request", engine.getNodeId());
            log.debug("Node {} responding with {} to nodeId {} on URL {}", engine.getNodeId(), "Remote-Status-Request", nodeId, req.getRequestURL());
        }
        return true;
    }

    public void after(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
    }
}
