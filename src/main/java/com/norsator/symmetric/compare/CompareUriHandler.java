package com.norsator.symmetric.compare;

import com.norsator.symmetric.console.service.ICompareService;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.NodeSecurity;
import org.norsator.symmetric.service.INodeService;
import org.norsator.symmetric.web.AbstractUriHandler;
import org.norsator.symmetric.web.IInterceptor;
import org.norsator.symmetric.web.ServletUtils;

public class CompareUriHandler extends AbstractUriHandler {
    protected INodeService nodeService;
    protected ICompareService compareService;

    public CompareUriHandler(ISymmetricEngine engine, IInterceptor[] interceptors) {
        super("/compare/*", engine.getParameterService(), interceptors);
        this.nodeService = engine.getNodeService();        
        // Looked up once here and may be null; handle then answers every request with a
        // missing-service error.
        this.compareService = engine.getExtensionService().getExtensionPoint(ICompareService.class);
    }

    @Override
    public void handle(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {

        String remoteNodeId = ServletUtils.getParameter(req, "nodeId");

        log.debug("Compare requested from node {} at remote address {}", remoteNodeId, req.getRemoteAddr());

        NodeSecurity nodeSecurity = nodeService.findNodeSecurity(remoteNodeId, true);

        // A node that exists but still has registration enabled is refused the same way as one
        // that is not found.
        if (nodeSecurity == null || nodeSecurity.isRegistrationEnabled()) {
            ServletUtils.sendError(res, 659, "Node not found");
        } else {
            if (compareService != null) {
                String sourceNodeId = ServletUtils.getParameter(req, "sourceNodeId");
                long compareId = ServletUtils.getParameterAsNumber(req, "compareId");
                int stepNumber = (int) ServletUtils.getParameterAsNumber(req, "stepNum");
                String method = req.getMethod();

                try {
                    String level = ServletUtils.getParameter(req, "level");                
                    boolean success = false;
                    // Methods other than GET and PUT leave success false, so they get the
                    // not-ready error.
                    if (method.equals("GET")) {
                        if (req.getParameter("download") != null) {
                            // Any value of the download parameter, even an empty one, selects this
                            // branch, and the service writes straight to the response stream.
                            success = compareService.handleGetCompare(remoteNodeId, sourceNodeId, compareId, stepNumber, level, res.getOutputStream());
                        } else {
                            success = compareService.handleStartCompare(remoteNodeId, sourceNodeId, compareId, stepNumber);
                        }
                    } else if (method.equals("PUT")) {                
                        success = compareService.handlePutCompare(remoteNodeId, sourceNodeId, compareId, stepNumber, level, createInputStream(req));
                    }
                    
                    if (!success) {
                        ServletUtils.sendError(res, 671, "Service not ready");
                    }
                } catch (RuntimeException e) {
                    log.error("Failed to handle " + method + " request for compare " + sourceNodeId + "-" + compareId + "-" + stepNumber, e);
                    ServletUtils.sendError(res, 600, "Service error: " + e.getClass().getSimpleName());
                }
            } else {
                ServletUtils.sendError(res, 600, "Missing compare service");
            }
        }
    }
}
