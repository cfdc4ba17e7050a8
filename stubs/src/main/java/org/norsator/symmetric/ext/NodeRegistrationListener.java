// Stand-in for the host engine's empty node registration listener, for subclasses that want only some of the calls.
package org.norsator.symmetric.ext;

import org.norsator.extension.IBuiltInExtensionPoint;

public class NodeRegistrationListener implements INodeRegistrationListener, IBuiltInExtensionPoint {
}
