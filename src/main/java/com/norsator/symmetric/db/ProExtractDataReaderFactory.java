/*
 * Builds the extract reader with table group support for one source-to-target node group pair.
 * getReader obtains the table group service and the extract filters through extension points and
 * reads the unitypes parameter. It then passes the hierarchies for the two node groups to
 * ProExtractDataReader.
 */
package com.norsator.symmetric.db;

import com.norsator.symmetric.console.service.ITableGroupService;

import java.util.List;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.extract.ExtractDataReaderFactory;
import org.norsator.symmetric.io.data.reader.ExtractDataReader;
import org.norsator.symmetric.io.data.reader.IExtractDataFilter;
import org.norsator.symmetric.io.data.reader.IExtractDataReaderSource;
import org.norsator.symmetric.model.Node;

public class ProExtractDataReaderFactory extends ExtractDataReaderFactory {

    public ProExtractDataReaderFactory(ISymmetricEngine engine) {
        super(engine);
    }

    public ExtractDataReader getReader(IDatabasePlatform platform, IExtractDataReaderSource source, 
            Node sourceNode, Node targetNode, IDatabasePlatform targetPlatform) {
        ITableGroupService tableGroupService = engine.getExtensionService().getExtensionPoint(ITableGroupService.class);
        ISymmetricDialect symmetricDialect = engine.getSymmetricDialect();
        boolean isUsingUnitypes = symmetricDialect.getParameterService().is("sybase.ase.convert.unitypes.for.sync");
        List<IExtractDataFilter> filters = engine.getExtensionService().getExtensionPointList(IExtractDataFilter.class);
        // If the table group service returns a null or empty map, the reader runs without group
        // handling.
        return new ProExtractDataReader(engine, source, tableGroupService.getTableGroupHierByTableName(
                sourceNode.getNodeGroupId(), targetNode.getNodeGroupId(), false), filters, isUsingUnitypes, targetPlatform);
    }
    
}
