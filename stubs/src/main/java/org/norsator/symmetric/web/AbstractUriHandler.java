// Stand-in for the host engine's handler of one URI pattern of its HTTP server, with interceptors around it.
package org.norsator.symmetric.web;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.norsator.symmetric.service.IParameterService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public abstract class AbstractUriHandler {

    protected Logger log = LoggerFactory.getLogger(getClass());

    private final String uriPattern;

    protected IParameterService parameterService;

    private final IInterceptor[] interceptors;

    public AbstractUriHandler(String uriPattern, IParameterService parameterService, IInterceptor... interceptors) {
        this.uriPattern = uriPattern;
        this.parameterService = parameterService;
        this.interceptors = interceptors == null ? new IInterceptor[0] : interceptors;
    }

    public abstract void handle(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException;

    public String getUriPattern() {
        return uriPattern;
    }

    public IInterceptor[] getInterceptors() {
        return interceptors;
    }

    /** Runs the interceptors' before, the handler when all let it through, then their after. */
    public void service(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
        for (IInterceptor interceptor : interceptors) {
            if (!interceptor.before(req, res)) {
                return;
            }
        }
        handle(req, res);
        for (IInterceptor interceptor : interceptors) {
            interceptor.after(req, res);
        }
    }

    protected InputStream createInputStream(HttpServletRequest req) throws IOException {
        InputStream is = req.getInputStream();
        String contentEncoding = req.getHeader("Content-Encoding");
        return contentEncoding != null && contentEncoding.contains("gzip") ? new GZIPInputStream(is) : is;
    }
}
