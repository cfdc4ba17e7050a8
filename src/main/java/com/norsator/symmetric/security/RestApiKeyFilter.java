/*
 * Servlet filter that authorizes REST requests by hashing the presented key and looking the hash
 * up in a static Properties set, which loadRestProperties replaces from the properties file. Until
 * that load runs the set is empty and every request gets 401. A known key passes the request down
 * the chain unless its level is READ and the method is not GET, which gets 403.
 */
package com.norsator.symmetric.security;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lets a REST API request through only with a known key (header X-REST-API-KEY, or parameter
 * api_key). The keys are kept hashed (Base64 SHA-256) in the REST properties file
 * (sym.rest.properties.file, default security/rest.properties) as &lt;hash&gt;=&lt;access level&gt;;
 * a "READ" key may only read (GET).
 */
public class RestApiKeyFilter implements Filter {

    private static final Logger log = LoggerFactory.getLogger(RestApiKeyFilter.class);

    public static final String HEADER_API_KEY = "X-REST-API-KEY";

    public static final String PARAM_API_KEY = "api_key";

    /**
     * Replaced whole by loadRestProperties; volatile so doFilter sees the newly loaded set without
     * locking.
     */
    private static volatile Properties restProperties = new Properties();

    /**
     * Reads the REST properties file again; a missing file leaves no key valid.
     */
    public static synchronized Properties loadRestProperties() {
        Properties prop = new Properties();
        File file = new File(System.getProperty("sym.rest.properties.file", "security/rest.properties"));
        // A missing file still replaces the old set with an empty one, so no key stays valid.
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                prop.load(in);
            } catch (IOException e) {
                // A read error is logged, not thrown; the keys loaded before it still replace the
                // old set.
                log.error("Unable to read " + file, e);
            }
        }
        restProperties = prop;
        return prop;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        // The header wins; the parameter is consulted only when the header is absent.
        String apiKey = httpRequest.getHeader(HEADER_API_KEY);
        if (apiKey == null) {
            apiKey = httpRequest.getParameter(PARAM_API_KEY);
        }
        String accessLevel = apiKey == null ? null : restProperties.getProperty(hash(apiKey));
        if (accessLevel == null) {
            httpResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Missing or unknown REST API key");
        } else if ("READ".equalsIgnoreCase(accessLevel) && !"GET".equalsIgnoreCase(httpRequest.getMethod())) {
            httpResponse.sendError(HttpServletResponse.SC_FORBIDDEN, "The REST API key may only read");
        } else {
            chain.doFilter(request, response);
        }
    }

    protected static String hash(String apiKey) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return Base64.encodeBase64String(digest.digest(apiKey.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
