// Stand-in for the host engine's transport manager: opens the transports that pull from, push to and ping other nodes.
package org.norsator.symmetric.transport;

import java.io.IOException;
import java.util.Map;

import org.norsator.symmetric.model.Node;

/**
 * This stub declares only the pull, push, ping, file and compare transports; the host engine's
 * transport manager also declares methods for registration and for writing and reading batch
 * acknowledgements, which callers of this stub can't reach.
 */
public interface ITransportManager {

    IIncomingTransport getPullTransport(Node remote, Node local, String securityToken,
            Map<String, String> requestProperties, String registrationUrl) throws IOException;

    IOutgoingWithResponseTransport getPushTransport(Node remote, Node local, String securityToken,
            Map<String, String> requestProperties, String registrationUrl) throws IOException;

    IOutgoingWithResponseTransport getPushTransport(Node remote, Node local, String securityToken,
            String registrationUrl) throws IOException;

    IIncomingTransport getPingTransport(Node remote, Node local, String registrationUrl) throws IOException;

    IIncomingTransport getFilePullTransport(Node remote, Node local, String securityToken,
            Map<String, String> requestProperties, String registrationUrl) throws IOException;

    IOutgoingWithResponseTransport getFilePushTransport(Node remote, Node local, String securityToken,
            String registrationUrl) throws IOException;

    IIncomingTransport getComparePullTransport(Node remote, Node local, String securityToken,
            String registrationUrl, Map<String, String> requestProperties) throws IOException;

    IOutgoingWithResponseTransport getComparePushTransport(Node remote, Node local, String securityToken,
            String registrationUrl, Map<String, String> requestProperties) throws IOException;
}
