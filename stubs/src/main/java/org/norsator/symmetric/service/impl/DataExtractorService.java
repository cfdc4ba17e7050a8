// Stand-in for the host engine's extractor service: the configuration of the engine's tables written as a CSV
// batch, the data of one outgoing batch written as CSV, and the extract requests of loads; the initial load
// extract job stages the requested reload batches.
package org.norsator.symmetric.service.impl;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.List;

import org.norsator.db.model.Table;
import org.norsator.db.sql.Row;
import org.norsator.symmetric.AbstractSymmetricEngine;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.SymmetricException;
import org.norsator.symmetric.common.TableConstants;
import org.norsator.symmetric.extract.ExtractDataReaderFactory;
import org.norsator.symmetric.extract.SelectFromSymDataSource;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.CsvUtils;
import org.norsator.symmetric.io.data.DataContext;
import org.norsator.symmetric.io.data.reader.ExtractDataReader;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.io.stage.StagingFileLock;
import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.ExtractRequest;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.symmetric.service.IDataExtractorService;

/**
 * Reads and writes the engine's own tables through the sql() and prefix() helpers of its base
 * class. extractRequestedReloadBatches takes every load batch in status RQ, in batch id order, and
 * passes each one to extractOnlyOutgoingBatch, which writes into a staged resource. The resource
 * is then marked DONE, and the batch moves to NE with its extract count raised by one.
 */
public class DataExtractorService extends AbstractService implements IDataExtractorService {

    public DataExtractorService(ISymmetricEngine engine) {
        super(engine);
    }

    /**
     * Writes the configuration tables (less those excluded) as one batch of the engine's CSV format, as the data
     * loader reads it: per table its columns, a statement that deletes its rows, then an insert per row.
     */
    @Override
    public void extractConfigurationStandalone(Node node, Writer writer, List<String> tablesToExclude) {
        try {
            writer.write("nodeid," + node.getNodeId() + "\nchannel,config\nbatch,0\n");
            for (String name : TableConstants.getConfigTablesForExport(prefix())) {
                Table table = engine.getDatabasePlatform().getTableFromCache(null, null, name, false);
                if (table == null || tablesToExclude != null && (tablesToExclude.contains(name)
                        || tablesToExclude.contains(name.substring(name.indexOf('_') + 1)))) {
                    continue;
                }
                String[] columns = table.getColumnNames();
                writer.write("table," + name + "\ncolumns," + String.join(",", columns) + "\nsql,delete from " + name + "\n");
                for (Row row : sql().query("select " + String.join(", ", columns) + " from " + name)) {
                    String[] values = new String[columns.length];
                    for (int i = 0; i < columns.length; i++) {
                        values[i] = row.get(columns[i]) == null ? null : row.get(columns[i]).toString();
                    }
                    writer.write("insert," + CsvUtils.escapeCsvData(values) + "\n");
                }
            }
            writer.write("commit,0\n");
            writer.flush();
        } catch (IOException e) {
            throw new SymmetricException(e);
        }
    }

    /** Writes the batch's data rows as CSV: one line per row, event type, table and row data. */
    @Override
    public void extractOnlyOutgoingBatch(String nodeId, long batchId, Writer writer) {
        OutgoingBatch batch = engine.getOutgoingBatchService().findOutgoingBatch(batchId, nodeId);
        if (batch == null) {
            return;
        }
        PrintWriter out = new PrintWriter(writer);
        out.println("nodeid," + engine.getNodeId());
        out.println("channel," + batch.getChannelId());
        out.println("batch," + batchId);
        AbstractSymmetricEngine plugins = (AbstractSymmetricEngine) engine;
        String factoryName = plugins.readServiceClassName(ExtractDataReaderFactory.class);
        if (factoryName != null) {
            // the batch is read through the reader of the factory a plug-in registers, over its data source if any
            String sourceName = plugins.readServiceClassName(SelectFromSymDataSource.class);
            Node source = engine.getNodeService().findIdentity(), target = engine.getNodeService().findNode(nodeId);
            try {
                SelectFromSymDataSource dataSource = sourceName == null ? new SelectFromSymDataSource(engine, batch,
                        source, target, null, false) : (SelectFromSymDataSource) Class.forName(sourceName).getConstructor(
                        ISymmetricEngine.class, OutgoingBatch.class, Node.class, Node.class, ProcessInfo.class,
                        boolean.class).newInstance(engine, batch, source, target, null, false);
                ExtractDataReader reader = ((ExtractDataReaderFactory) Class.forName(factoryName).getConstructor(
                        ISymmetricEngine.class).newInstance(engine)).getReader(engine.getSymmetricDialect().getPlatform(),
                        dataSource, source, target, engine.getTargetDialect().getTargetPlatform());
                reader.open(new DataContext());
                reader.nextBatch();
                for (Table table; (table = reader.nextTable()) != null;) {
                    // A table is announced only by its table line. No keys or columns line follows
                    // it, although the engine's CSV protocol places those before a table's rows.
                    String header = "table," + table.getName(); // written before the table's first row, if any
                    for (CsvData data; (data = reader.nextData()) != null; header = null) {
                        if (header != null) {
                            out.println(header);
                        }
                        out.println(data.getDataEventType().getCode().toLowerCase() + "," + data.getCsvData(CsvData.ROW_DATA));
                    }
                }
                reader.close();
            } catch (ReflectiveOperationException e) {
                throw new SymmetricException(e);
            }
        } else {
            for (Data data : engine.getDataService().listData(batchId, nodeId, 0, batch.getChannelId(), 0)) {
                out.println("table," + data.getTableName());
                out.println(data.getDataEventType().getCode().toLowerCase() + "," + data.getRowData());
            }
        }
        out.println("commit," + batchId);
        out.flush();
    }

    @Override
    public StagingFileLock acquireStagingFileLock(OutgoingBatch batch) {
        File dir = new File(parameterService.getString("staging.dir", parameterService.getTempDirectory()));
        return new StagingFileLock(new File(dir, "outgoing" + File.separator + batch.getNodeId() + "-"
                + batch.getBatchId() + ".lock"));
    }

    @Override
    public List<ExtractRequest> getTablesForExtractByLoadId(long loadId) {
        return EngineTables.EXTRACT_REQUEST.select(sql(), prefix(), "where load_id = ? order by request_id", loadId);
    }

    @Override
    public List<ExtractRequest> getTablesForExtractByLoadIdAndNodeId(long loadId, String nodeId) {
        return EngineTables.EXTRACT_REQUEST.select(sql(), prefix(),
                "where load_id = ? and node_id = ? order by request_id", loadId, nodeId);
    }

    @Override
    public List<ExtractRequest> getCompletedTablesForExtractByLoadId(long loadId) {
        return EngineTables.EXTRACT_REQUEST.select(sql(), prefix(),
                "where load_id = ? and status = 'OK' order by request_id", loadId);
    }

    @Override
    public List<ExtractRequest> getPendingTablesForExtractByLoadId(long loadId) {
        return EngineTables.EXTRACT_REQUEST.select(sql(), prefix(),
                "where load_id = ? and status <> 'OK' order by request_id", loadId);
    }

    /**
     * The initial load extract job's work: each reload batch requested for extraction is written to the staging
     * area, where the batch screens find it, and becomes new, ready to send. Returns the number of batches extracted.
     */
    public int extractRequestedReloadBatches() {
        List<OutgoingBatch> batches = EngineTables.OUTGOING_BATCH.select(sql(), prefix(),
                "where load_flag = 1 and status = ? order by batch_id", AbstractBatch.Status.RQ.name());
        for (OutgoingBatch batch : batches) {
            IStagedResource resource = engine.getStagingManager().create("outgoing", batch.getStagedLocation(),
                    batch.getBatchId());
            extractOnlyOutgoingBatch(batch.getNodeId(), batch.getBatchId(), resource.getWriter(0));
            resource.setState(IStagedResource.State.DONE);
            batch.setStatus(AbstractBatch.Status.NE);
            batch.setExtractCount(batch.getExtractCount() + 1);
            engine.getOutgoingBatchService().updateOutgoingBatch(batch);
        }
        return batches.size();
    }
}
