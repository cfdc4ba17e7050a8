// Stand-in for the host engine's incoming transport over HTTP: a GET to another node whose response body is read.
package org.norsator.symmetric.transport.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.norsator.symmetric.transport.IIncomingTransport;

public class HttpIncomingTransport implements IIncomingTransport {

    private final HttpConnection connection;

    private final HttpTransportManager transportManager;

    private InputStream stream;

    public HttpIncomingTransport(HttpTransportManager transportManager, HttpConnection connection) {
        this.transportManager = transportManager;
        this.connection = connection;
    }

    /** Sends the request; a response other than 200 fails with its code and message. */
    @Override
    public InputStream openStream() throws IOException {
        // Every response code but 200 becomes a plain IOException here, whereas the host engine's
        // transport turns refusal codes such as forbidden or unavailable into their own exception
        // types, so callers that catch those types never see them from this stub.
        int code = connection.getResponseCode();
        transportManager.checkForConnectionUpgrade(connection);
        if (code != 200) {
            throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + " from " + connection.getURL());
        }
        stream = connection.getInputStream();
        return stream;
    }

    @Override
    public void close() {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // the connection is dropped below either way
            }
            stream = null;
        }
        connection.disconnect();
    }

    @Override
    public boolean isOpen() {
        return stream != null;
    }

    @Override
    public String getUrl() {
        return connection.getURL().toString();
    }

    @Override
    public String getRedirectionUrl() {
        return connection.getHeaderField("Location");
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
            if (entry.getKey() != null && !entry.getValue().isEmpty()) {
                headers.put(entry.getKey(), entry.getValue().get(0));
            }
        }
        return headers;
    }

    public HttpConnection getConnection() {
        return connection;
    }
}
