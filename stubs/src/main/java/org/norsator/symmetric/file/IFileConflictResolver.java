// Stand-in for the host engine's file sync: names a file conflict strategy and gives the script line that settles a conflict for a file.
package org.norsator.symmetric.file;

import org.norsator.extension.IExtensionPoint;
import org.norsator.symmetric.model.FileSnapshot;

public interface IFileConflictResolver extends IExtensionPoint {

    String getName();

    String getResolveCommand(FileSnapshot snapshot);
}
