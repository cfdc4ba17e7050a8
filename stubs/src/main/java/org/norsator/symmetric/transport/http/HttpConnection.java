// Stand-in for the host engine's HTTP connection to another node: a closable wrapper of the JDK's URL connection.
package org.norsator.symmetric.transport.http;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class HttpConnection implements Closeable {

    protected final HttpURLConnection connection;

    public HttpConnection(URL url) throws IOException {
        this.connection = (HttpURLConnection) url.openConnection();
    }

    public URL getURL() {
        return connection.getURL();
    }

    public void setRequestMethod(String method) throws IOException {
        connection.setRequestMethod(method);
    }

    public void setRequestProperty(String key, String value) {
        connection.setRequestProperty(key, value);
    }

    public void setConnectTimeout(int timeout) {
        connection.setConnectTimeout(timeout);
    }

    public void setReadTimeout(int timeout) {
        connection.setReadTimeout(timeout);
    }

    public void setDoOutput(boolean doOutput) {
        connection.setDoOutput(doOutput);
    }

    public void setChunkedStreamingMode(int chunkLength) {
        connection.setChunkedStreamingMode(chunkLength);
    }

    public void connect() throws IOException {
        connection.connect();
    }

    public OutputStream getOutputStream() throws IOException {
        return connection.getOutputStream();
    }

    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    public String getResponseMessage() throws IOException {
        return connection.getResponseMessage();
    }

    public InputStream getInputStream() throws IOException {
        return connection.getInputStream();
    }

    public InputStream getErrorStream() {
        return connection.getErrorStream();
    }

    public String getHeaderField(String name) {
        return connection.getHeaderField(name);
    }

    public Map<String, List<String>> getHeaderFields() {
        return connection.getHeaderFields();
    }

    public void disconnect() {
        connection.disconnect();
    }

    @Override
    public void close() {
        connection.disconnect();
    }
}
