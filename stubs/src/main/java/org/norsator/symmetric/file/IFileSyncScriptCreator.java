// Stand-in for the host engine's file sync: makes the script a file sync zip for a target node carries.
package org.norsator.symmetric.file;

import org.norsator.extension.IExtensionPoint;

public interface IFileSyncScriptCreator extends IExtensionPoint {

    FileSyncZipScript create(String targetNodeId);
}
