// Stand-in for the host engine's staging: the engine's staging manager; the staging extensions registered with the engine decide about the paths of their categories when it cleans.
package org.norsator.symmetric.io.stage;

import java.util.ArrayList;
import java.util.List;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.IBatchStagingExtension;

public class BatchStagingManager extends StagingManager {

    protected ISymmetricEngine engine;

    protected StagingPurgeContext purgeContext;

    protected List<IBatchStagingExtension> extensions = new ArrayList<>();

    public BatchStagingManager(ISymmetricEngine engine, String directory) {
        super(directory, false);
        this.engine = engine;
    }

    @Override
    public long clean(long ttlInMs) {
        purgeContext = new StagingPurgeContext();
        extensions = new ArrayList<>();
        if (engine != null && engine.getExtensionService() != null) {
            List<IBatchStagingExtension> list = engine.getExtensionService()
                    .getExtensionPointList(IBatchStagingExtension.class);
            if (list != null) {
                extensions.addAll(list);
            }
        }
        for (IBatchStagingExtension extension : extensions) {
            extension.beforeClean(purgeContext);
        }
        return super.clean(ttlInMs);
    }

    @Override
    protected boolean shouldClean(IStagedResource resource, String path, long ttlInMs, boolean resourceIsOld) {
        if (resource.isInUse()) {
            return false;
        }
        String[] parts = path.split("/");
        for (IBatchStagingExtension extension : extensions) {
            if (extension.isValidPath(parts[0])) {
                boolean clearsMinTime = resourceIsOld && resource.getState() == IStagedResource.State.DONE;
                return extension.shouldCleanPath(resource, ttlInMs, purgeContext, parts, resourceIsOld, clearsMinTime);
            }
        }
        return super.shouldClean(resource, path, ttlInMs, resourceIsOld);
    }
}
