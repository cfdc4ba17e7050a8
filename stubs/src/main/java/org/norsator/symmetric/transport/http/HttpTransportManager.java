// Stand-in for the host engine's HTTP transport manager: builds the URLs of another node's pull, push, ping, file-sync and compare handlers and opens them.
package org.norsator.symmetric.transport.http;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.common.ParameterConstants;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.transport.IIncomingTransport;
import org.norsator.symmetric.transport.IOutgoingWithResponseTransport;
import org.norsator.symmetric.transport.ITransportManager;

public class HttpTransportManager implements ITransportManager {

    protected ISymmetricEngine engine;

    public HttpTransportManager(ISymmetricEngine engine) {
        this.engine = engine;
    }

    /** Looks at each answered connection; subclasses react to what the other node asks of this one. */
    protected void checkForConnectionUpgrade(HttpConnection connection) {
    }

    /** A connection with the engine's HTTP timeout. */
    protected HttpConnection openConnection(URL url) throws IOException {
        HttpConnection connection = new HttpConnection(url);
        int timeout = engine.getParameterService().getInt(ParameterConstants.TRANSPORT_HTTP_TIMEOUT, 90000);
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setRequestProperty("Accept-Charset", StandardCharsets.UTF_8.name());
        return connection;
    }

    /** The other node's sync URL, or the registration URL while it has none. */
    protected String resolveBaseUrl(Node remote, String registrationUrl) {
        String url = remote == null ? null : remote.getSyncUrl();
        if (url == null || url.trim().isEmpty()) {
            url = registrationUrl;
        }
        if (url == null || url.trim().isEmpty()) {
            throw new IllegalStateException("No URL is known for node " + (remote == null ? null : remote.getNodeId()));
        }
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    protected String buildUrl(String baseUrl, String action, Node local, String securityToken,
            Map<String, String> requestProperties) {
        Map<String, String> parameters = new LinkedHashMap<>();
        if (local != null && local.getNodeId() != null) {
            parameters.put("nodeId", local.getNodeId());
        }
        if (securityToken != null) {
            parameters.put("securityToken", securityToken);
        }
        if (requestProperties != null) {
            parameters.putAll(requestProperties);
        }
        StringBuilder url = new StringBuilder(baseUrl).append('/').append(action);
        char separator = '?';
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            url.append(separator).append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8)).append('=');
            if (entry.getValue() != null) {
                url.append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
            }
            separator = '&';
        }
        return url.toString();
    }

    protected IIncomingTransport createIncomingTransport(String url) throws IOException {
        HttpConnection connection = openConnection(new URL(url));
        connection.setRequestMethod("GET");
        return new HttpIncomingTransport(this, connection);
    }

    @Override
    public IIncomingTransport getPullTransport(Node remote, Node local, String securityToken,
            Map<String, String> requestProperties, String registrationUrl) throws IOException {
        return createIncomingTransport(
                buildUrl(resolveBaseUrl(remote, registrationUrl), "pull", local, securityToken, requestProperties));
    }

    @Override
    public IOutgoingWithResponseTransport getPushTransport(Node remote, Node local, String securityToken,
            Map<String, String> requestProperties, String registrationUrl) throws IOException {
        return new HttpOutgoingTransport(this,
                buildUrl(resolveBaseUrl(remote, registrationUrl), "push", local, securityToken, requestProperties));
    }

    @Override
    public IOutgoingWithResponseTransport getPushTransport(Node remote, Node local, String securityToken,
            String registrationUrl) throws IOException {
        return getPushTransport(remote, local, securityToken, null, registrationUrl);
    }

    @Override
    public IIncomingTransport getPingTransport(Node remote, Node local, String registrationUrl) throws IOException {
        return createIncomingTransport(buildUrl(resolveBaseUrl(remote, registrationUrl), "ping", local, null, null));
    }

    @Override
    public IIncomingTransport getFilePullTransport(Node remote, Node local, String securityToken,
            Map<String, String> requestProperties, String registrationUrl) throws IOException {
        return createIncomingTransport(buildUrl(resolveBaseUrl(remote, registrationUrl), "filesync/pull", local,
                securityToken, requestProperties));
    }

    @Override
    public IOutgoingWithResponseTransport getFilePushTransport(Node remote, Node local, String securityToken,
            String registrationUrl) throws IOException {
        return new HttpOutgoingTransport(this,
                buildUrl(resolveBaseUrl(remote, registrationUrl), "filesync/push", local, securityToken, null));
    }

    @Override
    public IIncomingTransport getComparePullTransport(Node remote, Node local, String securityToken,
            String registrationUrl, Map<String, String> requestProperties) throws IOException {
        return createIncomingTransport(
                buildUrl(resolveBaseUrl(remote, registrationUrl), "compare", local, securityToken, requestProperties));
    }

    @Override
    public IOutgoingWithResponseTransport getComparePushTransport(Node remote, Node local, String securityToken,
            String registrationUrl, Map<String, String> requestProperties) throws IOException {
        return new HttpOutgoingTransport(this,
                buildUrl(resolveBaseUrl(remote, registrationUrl), "compare", local, securityToken, requestProperties));
    }
}
