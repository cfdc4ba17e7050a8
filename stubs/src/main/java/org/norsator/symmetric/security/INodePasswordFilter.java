// Stand-in for the host engine's extension point that transforms a node's password as it is saved to and read from node_security.
package org.norsator.symmetric.security;

import org.norsator.extension.IExtensionPoint;

public interface INodePasswordFilter extends IExtensionPoint {

    String onNodeSecuritySave(String password, String nodeId);

    String onNodeSecurityRender(String password, String nodeId);
}
