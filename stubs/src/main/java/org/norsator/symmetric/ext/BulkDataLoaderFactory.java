// Stand-in for the host engine's "bulk" data loader factory: the default database writer, given the engine when
// the extension service loads it.
package org.norsator.symmetric.ext;

import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.load.DefaultDataLoaderFactory;

public class BulkDataLoaderFactory extends DefaultDataLoaderFactory implements ISymmetricEngineAware,
        IBuiltInExtensionPoint {

    public BulkDataLoaderFactory() {
    }

    public BulkDataLoaderFactory(ISymmetricEngine engine) {
        super(engine);
    }

    @Override
    public String getTypeName() {
        return "bulk";
    }

    @Override
    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.engine = engine;
        this.parameterService = engine.getParameterService();
    }
}
