// Stand-in for the host engine's data loader service: conflict settings (per node group link) and incoming errors
// in the engine's tables, the data loader factories by type (the engine's own "default" and "bulk", replaced by those
// the extension service holds), and loading batch text, from a string or an incoming transport, through them.
package org.norsator.symmetric.service.impl;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.norsator.db.sql.Row;
import org.norsator.extension.IProcessInfoListener;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.BulkDataLoaderFactory;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.DataContext;
import org.norsator.symmetric.io.data.DataProcessor;
import org.norsator.symmetric.io.data.IDataProcessorListener;
import org.norsator.symmetric.io.data.IDataWriter;
import org.norsator.symmetric.io.data.reader.ProtocolDataReader;
import org.norsator.symmetric.io.data.writer.Conflict;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterErrorHandler;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterFilter;
import org.norsator.symmetric.io.data.writer.ResolvedData;
import org.norsator.symmetric.load.DefaultDataLoaderFactory;
import org.norsator.symmetric.load.IDataLoaderFactory;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.IncomingBatch;
import org.norsator.symmetric.model.IncomingError;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.service.IDataLoaderService;
import org.norsator.symmetric.transport.IIncomingTransport;

/**
 * Keeps conflict settings as rows of the engine's conflict table, rebuilding each node group link
 * from its source and target group columns. Both load entry points run through load. It builds the
 * factory map once per call and picks a writer for each batch from it. It records one
 * IncomingBatch per batch through the processor listener: LD when the batch starts, then OK, or ER
 * with the exception message.
 */
public class DataLoaderService extends AbstractService implements IDataLoaderService {

    /** A conflict setting of one node group link. */
    public static class ConflictNodeGroupLink extends Conflict {

        private NodeGroupLink nodeGroupLink;

        public NodeGroupLink getNodeGroupLink() {
            return nodeGroupLink;
        }

        public void setNodeGroupLink(NodeGroupLink nodeGroupLink) {
            this.nodeGroupLink = nodeGroupLink;
        }
    }

    public DataLoaderService(ISymmetricEngine engine) {
        super(engine);
    }

    /**
     * The body is empty because nothing is cached in this stub; the real service clears its cached
     * conflict settings here.
     */
    @Override
    public void clearCache() {
    }

    @Override
    public List<String> getAvailableDataLoaderFactories() {
        return new ArrayList<String>(getDataLoaderFactories().keySet());
    }

    /** The factories by type name: the engine's own, each replaced by a registered factory of the same type. */
    public Map<String, IDataLoaderFactory> getDataLoaderFactories() {
        Map<String, IDataLoaderFactory> factories = new LinkedHashMap<String, IDataLoaderFactory>();
        factories.put("default", new DefaultDataLoaderFactory(engine));
        factories.put("bulk", new BulkDataLoaderFactory(engine));
        for (IDataLoaderFactory factory : engine.getExtensionService().getExtensionPointList(IDataLoaderFactory.class)) {
            factories.put(factory.getTypeName(), factory);
        }
        return factories;
    }

    /** The factory of the channel's data loader type, the "default" one where none of that type is known. */
    protected IDataLoaderFactory getDataLoaderFactory(Map<String, IDataLoaderFactory> factories, Channel channel) {
        IDataLoaderFactory factory = channel == null ? null : factories.get(channel.getDataLoaderType());
        if (factory == null || !factory.isPlatformSupported(engine.getTargetDialect().getTargetPlatform())) {
            factory = factories.get("default");
        }
        return factory;
    }

    private ConflictNodeGroupLink toConflict(Row row) {
        ConflictNodeGroupLink conflict = EngineTables.CONFLICT.toBean(row);
        conflict.setNodeGroupLink(new NodeGroupLink(row.getString("source_node_group_id"),
                row.getString("target_node_group_id")));
        return conflict;
    }

    @Override
    public List<ConflictNodeGroupLink> getConflictSettingsNodeGroupLinks() {
        return sql().query("select * from " + EngineTables.CONFLICT.tableName(prefix()) + " order by conflict_id",
                this::toConflict);
    }

    @Override
    public List<ConflictNodeGroupLink> getConflictSettinsNodeGroupLinksFromDb(NodeGroupLink link) {
        return sql().query("select * from " + EngineTables.CONFLICT.tableName(prefix())
                + " where source_node_group_id = ? and target_node_group_id = ? order by conflict_id",
                this::toConflict, link.getSourceNodeGroupId(), link.getTargetNodeGroupId());
    }

    @Override
    public void save(ConflictNodeGroupLink conflict) {
        Date now = new Date();
        if (conflict.getCreateTime() == null) {
            conflict.setCreateTime(now);
        }
        conflict.setLastUpdateTime(now);
        Map<String, Object> link = new HashMap<String, Object>();
        NodeGroupLink groupLink = conflict.getNodeGroupLink();
        link.put("source_node_group_id", groupLink == null ? null : groupLink.getSourceNodeGroupId());
        link.put("target_node_group_id", groupLink == null ? null : groupLink.getTargetNodeGroupId());
        EngineTables.CONFLICT.save(sql(), prefix(), conflict, link);
    }

    @Override
    public void delete(ConflictNodeGroupLink conflict) {
        EngineTables.CONFLICT.delete(sql(), prefix(), "where conflict_id = ?", conflict.getConflictId());
    }

    @Override
    public IncomingError getCurrentIncomingError(long batchId, String nodeId) {
        List<IncomingError> errors = EngineTables.INCOMING_ERROR.select(sql(), prefix(),
                "where batch_id = ? and node_id = ? order by failed_row_number desc", batchId, nodeId);
        return errors.isEmpty() ? null : errors.get(0);
    }

    @Override
    public void updateIncomingError(IncomingError incomingError) {
        incomingError.setLastUpdateTime(new Date());
        EngineTables.INCOMING_ERROR.save(sql(), prefix(), incomingError);
    }

    @Override
    public List<IncomingBatch> loadDataBatch(String batchData) {
        return loadDataBatch(batchData, null);
    }

    /**
     * Loads batches written in the engine's line protocol, each through the writer of its channel's data loader type.
     * Loading stops at the first batch that fails, which is returned with status ER.
     */
    @Override
    public List<IncomingBatch> loadDataBatch(String batchData, IProcessInfoListener listener) {
        List<IncomingBatch> batches = new ArrayList<IncomingBatch>();
        try {
            load(new StringReader(batchData), listener, batches);
        } catch (RuntimeException e) {
            log.warn("Loading batch data failed: {}", e.getMessage());
            if (batches.isEmpty() || batches.get(batches.size() - 1).getStatus() != IncomingBatch.Status.ER) {
                throw e;
            }
        }
        return batches;
    }

    /** Loads the batches the transport hands in, as loadDataBatch does; a batch that fails ends the load. */
    @Override
    public void loadDataFromTransport(ProcessInfo processInfo, Node sourceNode, IIncomingTransport transport)
            throws IOException {
        try {
            // processInfo and sourceNode are ignored, and the incoming batches collected here are
            // thrown away. The real loader records each incoming batch in the engine's incoming
            // batch table.
            load(transport.openReader(), null, new ArrayList<IncomingBatch>());
        } finally {
            transport.close();
        }
    }

    /** Reads the batches and loads each through the writer of its channel's factory, adding one incoming batch each. */
    protected void load(Reader batchData, IProcessInfoListener listener, List<IncomingBatch> batches) {
        String nodeId = engine.getNodeService().findIdentityNodeId();
        Map<String, IDataLoaderFactory> factories = getDataLoaderFactories();
        long[] rowCount = new long[1];
        IDataProcessorListener processorListener = new IDataProcessorListener() {
            public boolean beforeBatchStarted(DataContext context) {
                Batch batch = context.getBatch();
                IncomingBatch incoming = new IncomingBatch(batch.getBatchId(), batch.getSourceNodeId(), batch.getChannelId());
                incoming.setStatus(IncomingBatch.Status.LD);
                incoming.setStartTime(System.currentTimeMillis());
                batches.add(incoming);
                return true;
            }

            public void afterBatchStarted(DataContext context) {
            }

            public void beforeBatchEnd(DataContext context) {
            }

            public void batchSuccessful(DataContext context) {
                batches.get(batches.size() - 1).setStatus(IncomingBatch.Status.OK);
            }

            public void batchInError(DataContext context, Throwable ex) {
                IncomingBatch incoming = batches.get(batches.size() - 1);
                incoming.setStatus(IncomingBatch.Status.ER);
                incoming.setSqlMessage(ex.getMessage());
            }

            public void batchProgressUpdate(DataContext context) {
            }

            public void dataRowProcessed() {
                rowCount[0]++;
                if (listener != null) {
                    listener.changeDataCount(0, rowCount[0]);
                }
            }
        };
        ProtocolDataReader reader = new ProtocolDataReader(Batch.BatchType.LOAD, nodeId, batchData);
        DataProcessor processor = new DataProcessor(reader, null, processorListener, "load from text") {
            @Override
            protected IDataWriter chooseDataWriter(Batch batch) {
                Channel channel = engine.getConfigurationService().getChannel(batch.getChannelId());
                // No writer filters, error handlers or conflict settings are passed, so saved
                // conflict settings play no part in these loads. The real service gives the writer
                // the conflict settings of the batch's node group link.
                return getDataLoaderFactory(factories, channel).getDataWriter(batch.getSourceNodeId(), channel,
                        engine.getTargetDialect(), null, new ArrayList<IDatabaseWriterFilter>(),
                        new ArrayList<IDatabaseWriterErrorHandler>(), new ArrayList<Conflict>(),
                        new ArrayList<ResolvedData>());
            }
        };
        processor.process(new DataContext());
    }

}
