// Stand-in for the host engine's hook by which the extension service hands the engine to an extension point.
package org.norsator.symmetric.ext;

import org.norsator.symmetric.ISymmetricEngine;

public interface ISymmetricEngineAware {

    void setSymmetricEngine(ISymmetricEngine engine);
}
