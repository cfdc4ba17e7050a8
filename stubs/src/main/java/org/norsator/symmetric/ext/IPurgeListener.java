// Stand-in for the host engine's hook called when the purge job runs, to purge what an add-on keeps.
package org.norsator.symmetric.ext;

import org.norsator.extension.IExtensionPoint;

public interface IPurgeListener extends IExtensionPoint {

    long purgeOutgoing(boolean force);

    long purgeIncoming(boolean force);
}
