// Stand-in for the host engine's outgoing transport over HTTP: a PUT to another node whose response is read after the body is sent.
package org.norsator.symmetric.transport.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.norsator.exception.IoException;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.transport.IOutgoingWithResponseTransport;

public class HttpOutgoingTransport implements IOutgoingWithResponseTransport {

    private final HttpTransportManager transportManager;

    private final String url;

    private HttpConnection connection;

    private OutputStream stream;

    private BufferedReader reader;

    private String queue;

    public HttpOutgoingTransport(HttpTransportManager transportManager, String url) {
        this.transportManager = transportManager;
        this.url = url;
    }

    @Override
    public void getSuspendIgnoreChannelLists(IConfigurationService configurationService, String queue, Node targetNode) {
        this.queue = queue;
    }

    @Override
    public OutputStream openStream() {
        String target = url;
        if (queue != null && !queue.isEmpty()) {
            target += (target.contains("?") ? "&" : "?") + "queue=" + URLEncoder.encode(queue, StandardCharsets.UTF_8);
        }
        try {
            connection = transportManager.openConnection(new URL(target));
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            connection.setChunkedStreamingMode(8192);
            stream = connection.getOutputStream();
        } catch (IOException e) {
            throw new IoException(e);
        }
        return stream;
    }

    /** The connection of the request, once the stream is open. */
    public HttpConnection getConnection() {
        return connection;
    }

    /** Ends the request body and reads the receiver's answer; a response other than 200 fails. */
    @Override
    public BufferedReader readResponse() throws IOException {
        if (stream != null) {
            stream.close();
            stream = null;
        }
        int code = connection.getResponseCode();
        transportManager.checkForConnectionUpgrade(connection);
        if (code != 200) {
            throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + " from " + connection.getURL());
        }
        reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
        return reader;
    }

    @Override
    public void close() {
        try {
            if (stream != null) {
                stream.close();
            }
            if (reader != null) {
                reader.close();
            }
        } catch (IOException e) {
            // the connection is dropped below either way
        } finally {
            stream = null;
            reader = null;
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public boolean isOpen() {
        return stream != null;
    }

    public String getUrl() {
        return url;
    }
}
