// Stand-in for the host engine's hook that adds to a support snapshot.
package org.norsator.symmetric.util;

import java.util.Map;

import org.norsator.extension.IExtensionPoint;

public interface ISnapshotHelper extends IExtensionPoint {

    Map<String, String> getRuntimeProperties();
}
