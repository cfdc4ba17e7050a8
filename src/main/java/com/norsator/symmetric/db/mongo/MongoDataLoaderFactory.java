/*
 * Builds the writer that loads incoming batches into a Mongo target. On each request it looks up
 * the sending node's group and this node's own group through the node service. It then asks the
 * table group service for the JSON-type hierarchies between those two groups. Those hierarchies,
 * the dialect's two platforms, its table prefix, the shared parameter service and the given
 * filters are passed to a new MongoBulkDataWriter.
 */
package com.norsator.symmetric.db.mongo;

import com.norsator.symmetric.console.model.TableGroup;
import com.norsator.symmetric.console.service.ITableGroupService;

import java.util.List;

import org.norsator.db.platform.IDatabasePlatform;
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

/**
 * Registered as "mongo_bulk" and used only for platforms named "mongo".
 */
public class MongoDataLoaderFactory extends AbstractDataLoaderFactory implements IDataLoaderFactory 
{
	protected final Logger log = LoggerFactory.getLogger(getClass());
	
	protected ISymmetricEngine engine;
	
	public MongoDataLoaderFactory(ISymmetricEngine engine) {
		this.engine  = engine;
		// The engine's parameter service is kept in the inherited field and handed to each writer,
		// which switches the source-key setting on and off through it.
		this.parameterService = engine.getParameterService();
	}

	public String getTypeName() {
		return "mongo_bulk";
	}
	
    /**
     * A fresh writer is built on every call, so writers share no per-batch state such as queued
     * rows or collected grouped changes.
     */
    public IDataWriter getDataWriter(String sourceNodeId,
            Channel channel, ISymmetricDialect symmetricDialect,
            TransformWriter transformWriter, List<IDatabaseWriterFilter> filters,
            List<IDatabaseWriterErrorHandler> errorHandlers,
            List<? extends Conflict> conflictSettings,
            List<ResolvedData> resolvedData) {
		
		INodeService nodeService = this.engine.getNodeService();

		Node sourceNode = nodeService.findNode(sourceNodeId);
		// An unknown source node leaves the group id empty, and that empty id is still used for
		// the lookup.
		String sourceNodeGroupId = "";
		if (sourceNode != null) {
			sourceNodeGroupId = sourceNode.getNodeGroupId();
		}
		// The target group is this node's own identity.
		Node targetNode = nodeService.findIdentity();
		String targetNodeGroupId = "";
		if (targetNode != null) {
			targetNodeGroupId = targetNode.getNodeGroupId();
		}
				
		// JSON-type table group hierarchies between the two node groups decide which tables are
		// nested into grouped documents.
		return new MongoBulkDataWriter(symmetricDialect.getPlatform(),
				symmetricDialect.getTargetPlatform(),
				symmetricDialect.getTablePrefix(),
				engine.getExtensionService().getExtensionPoint(ITableGroupService.class).getTableGroupHierByTableName(sourceNodeGroupId, targetNodeGroupId, TableGroup.WriterType.JSON, true),
				this.parameterService,
				filters);
    }
	
    /**
     * String.equals makes the match exact and case-sensitive: "Mongo" is not supported, and a null
     * name gives false.
     */
    public boolean isPlatformSupported(IDatabasePlatform platform) {
        return "mongo".equals(platform.getName());
    }
}
