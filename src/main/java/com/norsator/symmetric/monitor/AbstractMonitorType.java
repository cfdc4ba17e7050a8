package com.norsator.symmetric.monitor;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.ISymmetricEngineAware;

/**
 * Base of the monitor types that need the engine: the extension service hands it in before the
 * first check. By default a check runs on every node without the cluster lock.
 */
public abstract class AbstractMonitorType implements IMonitorType, ISymmetricEngineAware {

    protected ISymmetricEngine engine;

    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.engine = engine;
    }

    public boolean requiresClusterLock() {
        return false;
    }
}
