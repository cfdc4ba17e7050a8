// Stand-in for the host engine's listener told about incoming batches as they load.
package org.norsator.symmetric.service;

import org.norsator.extension.IExtensionPoint;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.io.data.DataContext;

public interface IIncomingBatchListener extends IExtensionPoint {

    default boolean isInterestedInBatches() {
        return true;
    }

    default void batchStarted(DataContext context, ISymmetricDialect dialect) {
    }

    default void batchCommitted(DataContext context, ISymmetricDialect dialect) {
    }
}
