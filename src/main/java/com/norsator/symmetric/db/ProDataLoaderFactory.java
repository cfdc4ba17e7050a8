/*
 * Picks a writer for target platforms that are not ordinary JDBC databases (BigQuery, MongoDB,
 * Cosmos, Elasticsearch, S3, OpenSearch, RabbitMQ, Spark SQL, Databricks) and falls back to the
 * inherited default loader for anything else. getDataWriter tests the dialect's target platform
 * class in order and returns the first matching writer. Each writer is built from the dialect's
 * platforms, its table prefix and the settings assembled by buildDatabaseWriterSettings. The
 * JSON-style writers also receive a table-group hierarchy looked up by source and target node
 * group. The class can be built with an engine or without one; in the second case
 * setSymmetricEngine has to supply the engine and parameter service before getDataWriter runs,
 * because getDataWriter reads both.
 */
package com.norsator.symmetric.db;

import com.norsator.symmetric.console.model.TableGroup;
import com.norsator.symmetric.console.service.ITableGroupService;
import com.norsator.symmetric.db.bigquery.BigQueryDatabaseWriter;
import com.norsator.symmetric.db.bigquery.BigQueryPlatform;
import com.norsator.symmetric.db.cosmos.CosmosDataWriter;
import com.norsator.symmetric.db.cosmos.CosmosPlatform;
import com.norsator.symmetric.db.databricks.DatabricksDataLoaderFactory;
import com.norsator.symmetric.db.databricks.DatabricksDatabasePlatform;
import com.norsator.symmetric.db.elasticsearch.ElasticSearchDatabaseWriter;
import com.norsator.symmetric.db.elasticsearch.ElasticSearchPlatform;
import com.norsator.symmetric.db.mongo.MongoDataWriter;
import com.norsator.symmetric.db.mongo.MongoPlatform;
import com.norsator.symmetric.db.opensearch.OpenSearchDatabaseWriter;
import com.norsator.symmetric.db.opensearch.OpenSearchPlatform;
import com.norsator.symmetric.db.rabbitmq.RabbitMqDatabaseWriter;
import com.norsator.symmetric.db.rabbitmq.RabbitMqPlatform;
import com.norsator.symmetric.db.s3.S3DatabaseWriter;
import com.norsator.symmetric.db.s3.S3Platform;
import com.norsator.symmetric.db.sparksql.SparkSqlDataLoaderFactory;
import com.norsator.symmetric.db.sparksql.SparkSqlDatabasePlatform;

import java.util.List;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.security.ISecurityService;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.io.data.IDataWriter;
import org.norsator.symmetric.io.data.writer.Conflict;
import org.norsator.symmetric.io.data.writer.DefaultTransformWriterConflictResolver;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterErrorHandler;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterFilter;
import org.norsator.symmetric.io.data.writer.ResolvedData;
import org.norsator.symmetric.io.data.writer.TransformWriter;
import org.norsator.symmetric.io.stage.IStagingManager;
import org.norsator.symmetric.load.DefaultDataLoaderFactory;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.service.INodeService;

public class ProDataLoaderFactory extends DefaultDataLoaderFactory implements ISymmetricEngineAware {
    
    public ProDataLoaderFactory(ISymmetricEngine engine) {
        super(engine);
    }

    /**
     * Used when the factory is loaded as an extension point; the engine is handed in afterwards.
     */
    public ProDataLoaderFactory() {
    }

    /**
     * Sets both fields that getDataWriter relies on, taking the parameter service from the same
     * engine so the two stay consistent.
     */
    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.engine = engine;
        this.parameterService = engine.getParameterService();
    }

    @Override
    public IDataWriter getDataWriter(final String sourceNodeId, Channel channel, 
            final ISymmetricDialect symmetricDialect, TransformWriter transformWriter,
            List<IDatabaseWriterFilter> filters, 
            List<IDatabaseWriterErrorHandler> errorHandlers,
            List<? extends Conflict> conflictSettings,
            List<ResolvedData> resolvedData) {
        
        // The target platform comes from the symmetricDialect argument here, whereas the bulk
        // factory reads it from the engine's target dialect.
        IDatabasePlatform targetPlatform = symmetricDialect.getTargetPlatform();
        INodeService nodeService = engine.getNodeService();
        // Looked up once per call; only the Mongo, Cosmos and Elasticsearch branches use it.
        ITableGroupService tableGroupService = engine.getExtensionService().getExtensionPoint(ITableGroupService.class);

        // Any exception thrown while building a writer in this block is logged and rethrown by the
        // catch below.
        try {
            if (targetPlatform instanceof BigQueryPlatform) {
                // The BigQuery writer receives google.bigquery.max.rows.per.rpc, which defaults to
                // 100 when the parameter is unset.
                return new BigQueryDatabaseWriter(symmetricDialect.getPlatform(), 
                   symmetricDialect.getTargetPlatform(),
                   symmetricDialect.getTablePrefix(), new DefaultTransformWriterConflictResolver(transformWriter),
                   buildDatabaseWriterSettings(filters, errorHandlers, conflictSettings, resolvedData),
                     parameterService.getInt("google.bigquery.max.rows.per.rpc", 100));
            } 
            // The first three tests are plain ifs rather than else-ifs, but each returns, so only
            // one branch ever runs.
            if (targetPlatform instanceof MongoPlatform) {
                // The source group comes from the sending node and the target group from this
                // node's identity. Either one stays an empty string when its node is not found, so
                // the table-group lookup still runs with a blank group id. It asks for the JSON
                // writer type with the final flag set to true.
                Node sourceNode = nodeService.findNode(sourceNodeId);
                String sourceNodeGroupId = "";
                if (sourceNode != null) {
                    sourceNodeGroupId = sourceNode.getNodeGroupId();
                }
                Node targetNode = nodeService.findIdentity();
                String targetNodeGroupId = "";
                if (targetNode != null) {
                    targetNodeGroupId = targetNode.getNodeGroupId();
                }
                // Mongo is the only JSON writer here that also gets the parameter service passed
                // to it directly.
                return new MongoDataWriter(symmetricDialect.getPlatform(), 
                   symmetricDialect.getTargetPlatform(),
                   symmetricDialect.getTablePrefix(), new DefaultTransformWriterConflictResolver(transformWriter),
                   buildDatabaseWriterSettings(filters, errorHandlers, conflictSettings, resolvedData),
                     tableGroupService.getTableGroupHierByTableName(sourceNodeGroupId, targetNodeGroupId, TableGroup.WriterType.JSON, true), 
                     engine.getParameterService());
            } 
            if (targetPlatform instanceof CosmosPlatform) {
                Node sourceNode = nodeService.findNode(sourceNodeId);
                String sourceNodeGroupId = "";
                if (sourceNode != null) {
                    sourceNodeGroupId = sourceNode.getNodeGroupId();
                }
                Node targetNode = nodeService.findIdentity();
                String targetNodeGroupId = "";
                if (targetNode != null) {
                    targetNodeGroupId = targetNode.getNodeGroupId();
                }
                // Cosmos gets the same table-group hierarchy as Mongo but no parameter or security
                // service.
                return new CosmosDataWriter(symmetricDialect.getPlatform(), 
                   symmetricDialect.getTargetPlatform(),
                   symmetricDialect.getTablePrefix(), new DefaultTransformWriterConflictResolver(transformWriter),
                   buildDatabaseWriterSettings(filters, errorHandlers, conflictSettings, resolvedData),
                     tableGroupService.getTableGroupHierByTableName(sourceNodeGroupId, targetNodeGroupId, TableGroup.WriterType.JSON, true));
            } 
            else if (targetPlatform instanceof ElasticSearchPlatform) {
                // Uses the same node-group lookup as the Mongo branch; this writer also receives
                // the parameter and security services.
                Node sourceNode = nodeService.findNode(sourceNodeId);
                String sourceNodeGroupId = "";
                if (sourceNode != null) {
                    sourceNodeGroupId = sourceNode.getNodeGroupId();
                }
                Node targetNode = nodeService.findIdentity();
                String targetNodeGroupId = "";
                if (targetNode != null) {
                    targetNodeGroupId = targetNode.getNodeGroupId();
                }
                ISecurityService securityService =engine.getSecurityService();
                // Reassigns the parameterService field from the engine on each call before passing
                // it on; the S3 and OpenSearch branches do the same.
                parameterService = engine.getParameterService();
                return new ElasticSearchDatabaseWriter(symmetricDialect.getPlatform(), 
                   symmetricDialect.getTargetPlatform(),
                   symmetricDialect.getTablePrefix(), new DefaultTransformWriterConflictResolver(transformWriter),
                   buildDatabaseWriterSettings(filters, errorHandlers, conflictSettings, resolvedData),
                         parameterService, securityService,
                   tableGroupService.getTableGroupHierByTableName(sourceNodeGroupId, targetNodeGroupId, TableGroup.WriterType.JSON, true));
            } 
            else if (targetPlatform instanceof S3Platform) {
                parameterService = engine.getParameterService();
                ISecurityService securityService =engine.getSecurityService();
                IStagingManager stagingManager = engine.getStagingManager();
                // The S3 writer is the only one here that receives the channel and the staging
                // manager, and it gets no transform conflict resolver.
                return new S3DatabaseWriter(symmetricDialect.getPlatform(), symmetricDialect.getTargetPlatform(),
                   channel, symmetricDialect.getTablePrefix(), 
                   buildDatabaseWriterSettings(filters, errorHandlers, conflictSettings, resolvedData),
                         parameterService, securityService, stagingManager);
            }
            else if (targetPlatform instanceof OpenSearchPlatform) {
                ISecurityService securityService =engine.getSecurityService();
                parameterService = engine.getParameterService();
                return new OpenSearchDatabaseWriter(symmetricDialect.getPlatform(), 
                   symmetricDialect.getTargetPlatform(),
                   symmetricDialect.getTablePrefix(), new DefaultTransformWriterConflictResolver(transformWriter),
                   buildDatabaseWriterSettings(filters, errorHandlers, conflictSettings, resolvedData),
                         parameterService, securityService);
            }
            else if (targetPlatform instanceof RabbitMqPlatform) {
                ISecurityService securityService =engine.getSecurityService();

                // Defaults when unset are JSON output, one message per BATCH and one queue per
                // CHANNEL. The queue name, URL, user and password are read without a default.
                String outputFormat = parameterService.getString("rabbitmq.format", "JSON");
                String queueName = parameterService.getString("rabbitmq.queue.name");
                String url = parameterService.getString("target.db.url");
                String messageBy = parameterService.getString("rabbitmq.message.by", "BATCH");
                String queueBy = parameterService.getString("rabbitmq.queue.by", "CHANNEL");
                String username = parameterService.getString("target.db.user");
                String password = parameterService.getString("target.db.password");
                // The connection label is the engine name with a fixed prefix; for example, an
                // engine named store gives SymmetricDS_store.
                String connectionLabel = "SymmetricDS_" + engine.getEngineName();
                // Boolean.parseBoolean yields true only for the text "true" in any letter case, so
                // a missing or misspelled value turns SSL off.
                boolean useSSL = Boolean.parseBoolean(parameterService.getString("rabbitmq.use.ssl"));
                
                // A null password, or one without the enc: prefix, is passed to the writer
                // unchanged.
                if (password != null && password.startsWith("enc:")) {
                    password = securityService.decrypt(password.substring(4)); //'enc:' prefix is stripped before decrypting
                }
                
                
                return new RabbitMqDatabaseWriter(symmetricDialect.getPlatform(), 
                        symmetricDialect.getTargetPlatform(), symmetricDialect.getTablePrefix(), 
                        new DefaultTransformWriterConflictResolver(transformWriter),
                        buildDatabaseWriterSettings(filters, errorHandlers, conflictSettings, resolvedData), 
                        outputFormat, queueName, url, messageBy, queueBy, 
                        username, password, useSSL, connectionLabel);
                   
            }
            else if (targetPlatform instanceof SparkSqlDatabasePlatform) {
                // Spark SQL and Databricks delegate to their own factories, which are built
                // without an engine.
                return new SparkSqlDataLoaderFactory().getDataWriter(sourceNodeId, channel, symmetricDialect,
                        transformWriter, filters, errorHandlers, conflictSettings, resolvedData);
            }
            else if (targetPlatform instanceof DatabricksDatabasePlatform) {
                return new DatabricksDataLoaderFactory().getDataWriter(sourceNodeId, channel, symmetricDialect,
                        transformWriter, filters, errorHandlers, conflictSettings, resolvedData);
            }
        }
        catch (Exception e) {
            // Logs the failure with the platform's simple class name. A RuntimeException is then
            // rethrown unchanged and a checked exception is wrapped, so callers only ever see
            // unchecked exceptions.
            log.warn("Failed to create writer for platform " + targetPlatform.getClass().getSimpleName(), e);
            if (e instanceof RuntimeException) {
                throw (RuntimeException)e;
            } else {
                throw new RuntimeException(e);
            }
        }
        
        // Reached when no branch matched. This call sits outside the try, so its exceptions are
        // not logged by the catch above.
        return super.getDataWriter(sourceNodeId, channel, symmetricDialect, transformWriter,
                filters, errorHandlers, conflictSettings, resolvedData);
    }

}
