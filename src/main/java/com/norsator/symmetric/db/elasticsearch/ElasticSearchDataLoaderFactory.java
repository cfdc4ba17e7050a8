/*
 * Supplies the "elasticsearch_bulk" data loader, which builds an ElasticSearchBulkDatabaseWriter
 * for platforms named "elasticsearch". The constructor takes the parameter and security services
 * from the engine. getDataWriter finds the source and local node groups through the node service.
 * It asks the table group extension point for the JSON-writer table groups that apply between
 * those two groups. It then passes them to the writer along with the dialect's platforms, table
 * prefix and conflict settings.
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

public class ElasticSearchDataLoaderFactory extends AbstractDataLoaderFactory implements IDataLoaderFactory {

	final protected Logger log = LoggerFactory.getLogger(getClass());
	protected ISymmetricEngine engine;
	
	private ISecurityService securityService;

	public ElasticSearchDataLoaderFactory(ISymmetricEngine engine) {
		this.engine = engine;
		// Sets the inherited parameter service, which buildParameterDatabaseWriterSettings and the
		// writer both read.
		this.parameterService = engine.getParameterService();
		this.securityService = engine.getSecurityService();
	}

	public String getTypeName() {
		return "elasticsearch_bulk";
	}

	public IDataWriter getDataWriter(String sourceNodeId, Channel channel,
			ISymmetricDialect symmetricDialect, TransformWriter transformWriter,
			List<IDatabaseWriterFilter> filters,
			List<IDatabaseWriterErrorHandler> errorHandlers,
			List<? extends Conflict> conflictSettings, List<ResolvedData> resolvedData) {

		INodeService nodeService = engine.getNodeService();
		Node sourceNode = nodeService.findNode(sourceNodeId);
		// Stays empty when findNode returns null for the source id, so the table group lookup
		// still runs.
		String sourceNodeGroupId = "";
		if (sourceNode != null) {
			sourceNodeGroupId = sourceNode.getNodeGroupId();
		}
		// The local identity node is the target of the load, since this node receives the data.
		Node targetNode = nodeService.findIdentity();
		String targetNodeGroupId = "";
		if (targetNode != null) {
			targetNodeGroupId = targetNode.getNodeGroupId();
		}

		try {
			return new ElasticSearchBulkDatabaseWriter(symmetricDialect.getPlatform(),
					symmetricDialect.getTargetPlatform(), symmetricDialect.getTablePrefix(),
					buildParameterDatabaseWriterSettings(conflictSettings),
					parameterService, securityService,
					//Table Groups to get JSON Templates for the ElasticSearch Cluster
					engine.getExtensionService().getExtensionPoint(ITableGroupService.class).
					//Find here where the data is coming from to get all Table Groups that apply to this data
					getTableGroupHierByTableName(
							sourceNodeGroupId, 
							targetNodeGroupId, 
							TableGroup.WriterType.JSON, //The Writer Type
							true
							));
		} catch (Exception e) {
			// Logs the failure, then rethrows RuntimeExceptions unchanged and wraps checked
			// exceptions in a RuntimeException.
			log.warn("Failed to create the elasticsearch database writer.", e);
			if (e instanceof RuntimeException) {
				throw (RuntimeException)e;
			} else {
				throw new RuntimeException(e);
			}
		}
	}

	public boolean isPlatformSupported(IDatabasePlatform platform) {
		// Matches on the name that ElasticSearchPlatform.getName returns.
		return "elasticsearch".equals(platform.getName());
	}

	
}
