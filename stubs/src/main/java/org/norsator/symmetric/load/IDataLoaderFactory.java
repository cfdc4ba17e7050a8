// Stand-in for the host engine's data loading: builds the writer a batch is loaded through, by the channel's data loader type.
package org.norsator.symmetric.load;

import java.util.List;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.extension.IExtensionPoint;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.io.data.IDataWriter;
import org.norsator.symmetric.io.data.writer.Conflict;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterErrorHandler;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterFilter;
import org.norsator.symmetric.io.data.writer.ResolvedData;
import org.norsator.symmetric.io.data.writer.TransformWriter;
import org.norsator.symmetric.model.Channel;

public interface IDataLoaderFactory extends IExtensionPoint {

    /** The data loader type a channel names to pick this factory, e.g. "default" or "bulk". */
    String getTypeName();

    IDataWriter getDataWriter(String sourceNodeId, Channel channel, ISymmetricDialect symmetricDialect,
            TransformWriter transformWriter, List<IDatabaseWriterFilter> filters,
            List<IDatabaseWriterErrorHandler> errorHandlers, List<? extends Conflict> conflictSettings,
            List<ResolvedData> resolvedData);

    boolean isPlatformSupported(IDatabasePlatform platform);
}
