/*
 * Supplies the data loader registered under the type name "elasticsearch_bulk". For each writer
 * request it resolves the node group id of the batch's source node and of the local identity, then
 * builds a new ElasticSearchBulkDatabaseWriter. The engine given to the constructor provides the
 * parameter and security services once, and the node service and table group service extension
 * point at each request. The table group hierarchy found for the two group ids and the JSON writer
 * type is handed to the new writer. Only platforms named "elasticsearch" are accepted.
 */
package com.norsator.symmetric.db.elasticsearch;

import com.norsator.symmetric.console.model.TableGroup;
import com.norsator.symmetric.console.service.ITableGroupService;

import java.util.List;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.security.ISecurityService;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.io.data.IDataWriter;
import org.norsator.symmetric.io.data.writer.Conflict;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterErrorHandler;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterFilter;
import org.norsator.symmetric.io.data.writer.ResolvedData;
import org.norsator.symmetric.io.data.writer.TransformWriter;
import org.norsator.symmetric.load.AbstractDataLoaderFactory;
import org.norsator.symmetric.load.IDataLoaderFactory;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.service.INodeService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticSearchBulkDataLoaderFactory extends AbstractDataLoaderFactory implements IDataLoaderFactory {
    protected final Logger log = LoggerFactory.getLogger(getClass());
    protected ISymmetricEngine engine;
    private ISecurityService securityService;

    public ElasticSearchBulkDataLoaderFactory(ISymmetricEngine engine) {
        this.engine = engine;
        this.parameterService = engine.getParameterService();
        this.securityService = engine.getSecurityService();
    }

    @Override
    public String getTypeName() {
        return "elasticsearch_bulk";
    }

    @Override
    public IDataWriter getDataWriter(String sourceNodeId, final Channel channel,
            ISymmetricDialect symmetricDialect, TransformWriter transformWriter,
            List<IDatabaseWriterFilter> filters, List<IDatabaseWriterErrorHandler> errorHandlers,
            List<? extends Conflict> conflictSettings, List<ResolvedData> resolvedData) {

        // If the source node is not found, the source group id stays an empty string instead of
        // null.
        INodeService nodeService = engine.getNodeService();
        Node node = nodeService.findNode(sourceNodeId);
        String sourceNodeGroupId = "";
        if(node != null) {
            sourceNodeGroupId = node.getNodeGroupId();
        }
        // The target group is that of the local node identity; the node variable is reused for
        // this lookup.
        node = nodeService.findIdentity();
        String targetNodeGroupId = "";
        if(node != null) {
            targetNodeGroupId = node.getNodeGroupId();
        }

        // A new writer is built on every call, and the hierarchy map is looked up again each time
        // with the current pair of group ids.
        return new ElasticSearchBulkDatabaseWriter(symmetricDialect.getPlatform(),
                symmetricDialect.getTargetPlatform(),
                symmetricDialect.getTablePrefix(),
                buildParameterDatabaseWriterSettings(conflictSettings),
                parameterService,
                securityService,
                engine.getExtensionService().
                        getExtensionPoint(ITableGroupService.class).
                        getTableGroupHierByTableName(sourceNodeGroupId, targetNodeGroupId, TableGroup.WriterType.JSON, true));
    }

    @Override
    public boolean isPlatformSupported(IDatabasePlatform platform) {
        // Comparing from the literal means a platform whose name is null is rejected instead of
        // throwing.
        return "elasticsearch".equals(platform.getName());
    }

}
