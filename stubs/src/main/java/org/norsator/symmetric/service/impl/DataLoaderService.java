// Stand-in for the host engine's data loader service: conflict settings (per node group link) and incoming errors
// in the engine's tables, and the names of the data loader factories the extension service holds. Loading batches
// from another node is the host's transport work, which this stand-in does not rebuild.
package org.norsator.symmetric.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.norsator.db.sql.Row;
import org.norsator.extension.IProcessInfoListener;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.SymmetricException;
import org.norsator.symmetric.io.data.writer.Conflict;
import org.norsator.symmetric.load.IDataLoaderFactory;
import org.norsator.symmetric.model.IncomingBatch;
import org.norsator.symmetric.model.IncomingError;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.service.IDataLoaderService;
import org.norsator.symmetric.transport.IIncomingTransport;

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

    @Override
    public void clearCache() {
    }

    @Override
    public List<String> getAvailableDataLoaderFactories() {
        List<String> names = new ArrayList<String>();
        names.add("default");
        for (IDataLoaderFactory factory : engine.getExtensionService().getExtensionPointList(IDataLoaderFactory.class)) {
            if (!names.contains(factory.getTypeName())) {
                names.add(factory.getTypeName());
            }
        }
        return names;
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

    @Override
    public List<IncomingBatch> loadDataBatch(String batchData, IProcessInfoListener listener) {
        throw new SymmetricException("Loading batch data is the replication server's work; this host does not load batches");
    }

    @Override
    public void loadDataFromTransport(ProcessInfo processInfo, Node sourceNode, IIncomingTransport transport) {
        throw new SymmetricException("Loading from a transport is the replication server's work; this host does not load batches");
    }
}
