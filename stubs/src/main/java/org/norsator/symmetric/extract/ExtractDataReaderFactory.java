// Stand-in for the host engine's extraction: builds the reader an outgoing batch is extracted through.
package org.norsator.symmetric.extract;

import java.util.List;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.data.reader.ExtractDataReader;
import org.norsator.symmetric.io.data.reader.IExtractDataFilter;
import org.norsator.symmetric.io.data.reader.IExtractDataReaderSource;
import org.norsator.symmetric.model.Node;

public class ExtractDataReaderFactory {

    protected ISymmetricEngine engine;

    public ExtractDataReaderFactory(ISymmetricEngine engine) {
        this.engine = engine;
    }

    public ExtractDataReader getReader(IDatabasePlatform platform, IExtractDataReaderSource source, Node sourceNode,
            Node targetNode, IDatabasePlatform targetPlatform) {
        List<IExtractDataFilter> filters = engine.getExtensionService().getExtensionPointList(IExtractDataFilter.class);
        return new ExtractDataReader(platform, source, filters, false, targetPlatform);
    }
}
