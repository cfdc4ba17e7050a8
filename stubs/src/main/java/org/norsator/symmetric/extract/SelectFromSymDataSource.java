// Stand-in for the host engine's extraction: reads the captured changes of an outgoing batch (its data events) and hands them out row by row, each with its table; reload events select a whole table.
package org.norsator.symmetric.extract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.norsator.db.model.Table;
import org.norsator.db.sql.Row;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.io.data.reader.IExtractDataReaderSource;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.IParameterService;

public class SelectFromSymDataSource implements IExtractDataReaderSource {

    protected ISymmetricEngine engine;

    protected OutgoingBatch outgoingBatch;

    protected Batch batch;

    protected Node sourceNode;

    protected Node targetNode;

    protected ProcessInfo processInfo;

    protected boolean containsBigLob;

    protected IParameterService parameterService;

    protected ColumnsAccordingToTriggerHistory columnsAccordingToTriggerHistory;

    protected Map<Integer, TriggerRouter> triggerRoutersByTriggerHist;

    protected Table sourceTable;

    protected Table targetTable;

    protected List<Data> datas;

    protected int index;

    protected SelectFromTableSource reloadSource;

    public SelectFromSymDataSource(ISymmetricEngine engine, OutgoingBatch outgoingBatch, Node sourceNode,
            Node targetNode, ProcessInfo processInfo, boolean containsBigLob) {
        this.engine = engine;
        this.outgoingBatch = outgoingBatch;
        this.sourceNode = sourceNode;
        this.targetNode = targetNode;
        this.processInfo = processInfo;
        this.containsBigLob = containsBigLob;
        this.parameterService = engine.getParameterService();
        this.batch = new Batch(Batch.BatchType.EXTRACT, outgoingBatch.getBatchId(), outgoingBatch.getChannelId(),
                engine.getSymmetricDialect().getBinaryEncoding(), sourceNode == null ? null : sourceNode.getNodeId(),
                outgoingBatch.getNodeId(), false);
        this.columnsAccordingToTriggerHistory = new ColumnsAccordingToTriggerHistory(engine, sourceNode, targetNode);
        this.triggerRoutersByTriggerHist = targetNode == null ? new HashMap<>()
                : engine.getTriggerRouterService().getTriggerRoutersByTriggerHist(targetNode.getNodeGroupId(), false);
    }

    public Batch getBatch() {
        return batch;
    }

    public Table getSourceTable() {
        return sourceTable;
    }

    public Table getTargetTable() {
        return targetTable;
    }

    protected List<Data> readDatas() {
        String prefix = engine.getTablePrefix();
        List<Row> rows = engine.getSymmetricDialect().getPlatform().getSqlTemplate().query(
                "select d.data_id, d.table_name, d.event_type, d.row_data, d.pk_data, d.old_data, d.trigger_hist_id, "
                        + "d.channel_id, d.transaction_id, d.source_node_id from " + prefix + "_data d inner join "
                        + prefix + "_data_event e on d.data_id = e.data_id where e.batch_id = ? order by d.data_id",
                new Object[] { outgoingBatch.getBatchId() }, null);
        Map<Long, TriggerHistory> histories = engine.getTriggerRouterService().getHistoryRecords();
        List<Data> list = new ArrayList<>();
        for (Row row : rows) {
            long histId = row.getLong("trigger_hist_id");
            TriggerHistory history = histories == null ? null : histories.get(histId);
            Data data = new Data(row.getLong("data_id"), row.getString("pk_data"), row.getString("row_data"),
                    DataEventType.getEventType(row.getString("event_type")), row.getString("table_name"), null,
                    history, row.getString("channel_id"), row.getString("transaction_id"),
                    row.getString("source_node_id"));
            data.putCsvData(CsvData.OLD_DATA, row.getString("old_data"));
            list.add(data);
        }
        return list;
    }

    public CsvData next() {
        if (reloadSource != null) {
            CsvData data = reloadSource.next();
            if (data != null) {
                sourceTable = reloadSource.getSourceTable();
                targetTable = reloadSource.getTargetTable();
                return data;
            }
            reloadSource.close();
            reloadSource = null;
        }
        if (datas == null) {
            datas = readDatas();
        }
        while (index < datas.size()) {
            Data data = datas.get(index++);
            TriggerHistory history = data.getTriggerHistory();
            if (history == null) {
                continue;
            }
            TriggerRouter triggerRouter = triggerRoutersByTriggerHist.get(history.getTriggerHistoryId());
            String routerId = triggerRouter == null ? null : triggerRouter.getRouterId();
            if (data.getDataEventType() == DataEventType.RELOAD && triggerRouter != null) {
                reloadSource = createSelectFromTableSource(new SelectFromTableEvent(triggerRouter, history));
                return next();
            }
            sourceTable = columnsAccordingToTriggerHistory.lookup(routerId, history, false, true);
            targetTable = columnsAccordingToTriggerHistory.lookup(routerId, history, true, false);
            return data;
        }
        return null;
    }

    protected SelectFromTableSource createSelectFromTableSource(SelectFromTableEvent event) {
        return new SelectFromTableSource(engine, outgoingBatch, batch, event);
    }

    public boolean requiresLobsSelectedFromSource(CsvData data) {
        return containsBigLob;
    }

    public void close() {
        if (reloadSource != null) {
            reloadSource.close();
        }
    }
}
