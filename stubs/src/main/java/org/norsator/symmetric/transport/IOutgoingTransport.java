// Stand-in for the host engine's outgoing transport: a stream of batches (or a file) written to another node.
package org.norsator.symmetric.transport;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.service.IConfigurationService;

public interface IOutgoingTransport {

    OutputStream openStream() throws IOException;

    default BufferedWriter openWriter() throws IOException {
        return new BufferedWriter(new OutputStreamWriter(openStream(), StandardCharsets.UTF_8));
    }

    void close();

    default boolean isOpen() {
        return false;
    }

    /** Names the queue and target node the transport sends for, before it is opened. */
    void getSuspendIgnoreChannelLists(IConfigurationService configurationService, String queue, Node targetNode)
            throws IOException;
}
