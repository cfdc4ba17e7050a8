// Stand-in for the host engine's hook called by the heartbeat with this node's identity.
package org.norsator.symmetric.ext;

import org.norsator.extension.IExtensionPoint;
import org.norsator.symmetric.model.Node;

public interface IHeartbeatListener extends IExtensionPoint {

    void heartbeat(Node me);

    long getTimeBetweenHeartbeatsInSeconds();
}
