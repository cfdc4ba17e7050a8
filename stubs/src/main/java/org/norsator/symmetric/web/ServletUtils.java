// Stand-in for the host engine's servlet helpers: the engine holder kept in the servlet context, request
// parameters and error replies.
package org.norsator.symmetric.web;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public final class ServletUtils {

    /** The servlet context attribute that holds the engine holder. */
    public static final String ATTR_ENGINE_HOLDER = SymmetricEngineHolder.class.getName();

    private ServletUtils() {
    }

    public static SymmetricEngineHolder getSymmetricEngineHolder(ServletContext context) {
        return context == null ? null : (SymmetricEngineHolder) context.getAttribute(ATTR_ENGINE_HOLDER);
    }

    public static void setSymmetricEngineHolder(ServletContext context, SymmetricEngineHolder holder) {
        context.setAttribute(ATTR_ENGINE_HOLDER, holder);
    }

    public static String getParameter(HttpServletRequest req, String name) {
        return StringUtils.trimToNull(req.getParameter(name));
    }

    public static long getParameterAsNumber(HttpServletRequest req, String name) {
        return NumberUtils.toLong(getParameter(req, name), 0);
    }

    public static void sendError(HttpServletResponse res, int statusCode, String message) throws IOException {
        if (!res.isCommitted()) {
            res.sendError(statusCode, message);
        }
    }

    /** The address of the caller, for log lines. */
    public static String whereAreYou(HttpServletRequest req) {
        return req.getRemoteHost() + "/" + req.getRemoteAddr();
    }
}
