// Stand-in for the host engine's hook told when an engine has started and stopped.
package org.norsator.symmetric.ext;

import org.norsator.extension.IExtensionPoint;
import org.norsator.symmetric.ISymmetricEngine;

public interface ISymmetricEngineLifecycle extends IExtensionPoint {

    void started(ISymmetricEngine engine);

    void stopped(ISymmetricEngine engine);
}
