// Stand-in for the host engine's cache manager: drops what the configuration services hold in memory.
package org.norsator.symmetric.service.impl;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.service.ICacheManager;

public class CacheManager implements ICacheManager {

    private final ISymmetricEngine engine;

    public CacheManager(ISymmetricEngine engine) {
        this.engine = engine;
    }

    @Override
    public void flushNodeGroupLinks() {
        engine.getConfigurationService().clearCache();
    }

    @Override
    public void flushChannels() {
        engine.getConfigurationService().clearCache();
    }

    @Override
    public void flushAll() {
        engine.getConfigurationService().clearCache();
        engine.getTriggerRouterService().clearCache();
        engine.getTransformService().clearCache();
        engine.getDataLoaderService().clearCache();
        engine.getParameterService().rereadParameters();
    }

    /** Whether a trigger of this node names its table by the target's external id, $(targetExternalId). */
    @Override
    public boolean isUsingTargetExternalId(boolean refreshCache) {
        for (Trigger trigger : engine.getTriggerRouterService().getTriggersForCurrentNode(refreshCache)) {
            if (trigger.getSourceTableName() != null && trigger.getSourceTableName().contains("$(targetExternalId)")) {
                return true;
            }
        }
        return false;
    }
}
