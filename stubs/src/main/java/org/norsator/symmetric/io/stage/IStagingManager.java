// Stand-in for the host engine's staging: finds, creates and cleans staged resources by path (category, location, name or batch id).
package org.norsator.symmetric.io.stage;

import java.io.File;
import java.util.Collection;

public interface IStagingManager {

    IStagedResource find(Object... path);

    IStagedResource create(Object... path);

    long clean(long ttlInMs);

    Collection<String> getResourceReferences();

    File getStagingDirectory();
}
