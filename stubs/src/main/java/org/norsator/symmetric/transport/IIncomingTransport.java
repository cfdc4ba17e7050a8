// Stand-in for the host engine's incoming transport: a stream of batches (or a file) read from another node or a local source.
package org.norsator.symmetric.transport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public interface IIncomingTransport {

    InputStream openStream() throws IOException;

    default BufferedReader openReader() throws IOException {
        return new BufferedReader(new InputStreamReader(openStream(), StandardCharsets.UTF_8));
    }

    void close();

    default boolean isOpen() {
        return false;
    }

    default String getRedirectionUrl() {
        return null;
    }

    default String getUrl() {
        return null;
    }

    Map<String, String> getHeaders();
}
