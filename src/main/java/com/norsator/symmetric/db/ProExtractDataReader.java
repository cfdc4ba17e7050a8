/*
 * Extends the extract reader so that a captured change to a table in a table group expands into
 * rows of related tables, fetched by the group's SQL. nextBatch resets per-batch state. nextTable
 * and nextData either pass through to the base reader or serve rows from queuedDatas, which
 * processTableGroupHier and queryForChildren fill when a captured insert, update or delete
 * arrives. Queued rows are grouped into tables by trigger history id: nextData returns null
 * whenever the id at the head of the queue changes, and nextTable then switches the target table
 * to that id. Rows served from the queue are remembered by their escaped CSV, so a later captured
 * copy of the same row is dropped.
 */
package com.norsator.symmetric.db;

import com.norsator.symmetric.console.model.TableGroup;
import com.norsator.symmetric.console.model.TableGroupHier;
import com.norsator.symmetric.console.service.TableGroupHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;

import org.apache.commons.lang3.ArrayUtils;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.Row;
import org.norsator.db.sql.mapper.RowMapper;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.CsvUtils;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.io.data.reader.ExtractDataReader;
import org.norsator.symmetric.io.data.reader.IExtractDataFilter;
import org.norsator.symmetric.io.data.reader.IExtractDataReaderSource;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.DataMetaData;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.route.SimpleRouterContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProExtractDataReader extends ExtractDataReader {

    private final Logger log = LoggerFactory.getLogger(ProExtractDataReader.class);
    
    protected ISymmetricEngine engine;
    
    /**
     * Hierarchies keyed by lowercase fully qualified table name. This stays null when the
     * constructor is given a null or empty map, and a null value turns off all group handling in
     * this reader.
     */
    protected Map<String, List<TableGroupHier>> tableGroupHierByTableName;
    /**
     * Hierarchies of the table the base reader is currently reading; processTableGroupHier uses
     * only the first one.
     */
    protected List<TableGroupHier> curTableGroupHiers;
    
    /**
     * Rows produced by the group SQL that are waiting to be served. This is null when nothing is
     * pending, and nextData sets it back to null once the queue is drained.
     */
    protected Queue<Data> queuedDatas;
    /**
     * Escaped CSV of each row served from the queue in the current batch, used to drop the same
     * row if it is also captured; nextBatch recreates it.
     */
    protected Set<String> previouslyQueuedDatas;
    /**
     * Trigger history id of the table that nextTable last opened from the queue; nextData serves
     * queued rows only while the head of the queue matches it.
     */
    protected Integer lastQueuedTriggerHistoryId;
    /**
     * Root-hierarchy rows that have already been expanded. They are kept across group queries and
     * are not reset by nextBatch, so a parent reached again is not expanded a second time.
     */
    protected Map<TableGroupHier, Set<Row>> parentsProcessed = new HashMap<TableGroupHier, Set<Row>>();
    
    /**
     * Captured table that was current before queued rows overwrote the source's target table; it
     * is restored before the base reader moves on.
     */
    protected Table lastCapturedTable;
    protected BinaryEncoding binaryEncoding;
    
    /**
     * Set for each batch from the channel's reload flag; a reload batch skips the
     * assignment-removal check in processTableGroupHier.
     */
    protected boolean isReloadBatch;
    
    public ProExtractDataReader(ISymmetricEngine engine,
            IExtractDataReaderSource source, 
            Map<String, List<TableGroupHier>> tableGroupHierByTableName,
            List<IExtractDataFilter> filters,
            boolean isUsingUnitypes,
            IDatabasePlatform targetPlatform) {
        super(engine.getSymmetricDialect().getPlatform(), source, filters, isUsingUnitypes, targetPlatform);
        this.engine = engine;
        binaryEncoding = engine.getSymmetricDialect().getBinaryEncoding();
        // An empty map is treated the same as no map, so later code only needs a null test.
        if (tableGroupHierByTableName != null && tableGroupHierByTableName.size() > 0) {
            this.tableGroupHierByTableName = tableGroupHierByTableName;            
        }
        
    }
    
    @Override
    public Batch nextBatch() {
        Batch batch = super.nextBatch();
        // Recreated for each batch, so duplicate suppression compares only rows within one batch.
        this.previouslyQueuedDatas = new HashSet<String>();
        
        // The flag is updated only when group handling is on; otherwise it keeps its previous
        // value.
        if (this.tableGroupHierByTableName != null) {
            Channel batchChannel = engine.getConfigurationService().getChannel(this.batch.getChannelId());
            if (batchChannel.isReloadFlag()) {
                this.isReloadBatch = true;
            } else {
                this.isReloadBatch = false;
            }
        }
        
        // The data source reads isSingleLocalTarget from this context when it builds a bulk
        // extract source.
        if (this.currentSource instanceof ProSelectFromSymDataSource) {
            ((ProSelectFromSymDataSource) this.currentSource).setDataContext(this.dataContext);
        }
        
        return batch;
    }
    
    /**
     * While rows are queued, the table comes from the trigger history of the head of the queue
     * instead of from the base reader.
     */
    public Table nextTable() {
        if (queuedDatas != null) {
            Data data = queuedDatas.peek();
            if (this.currentSource instanceof ProSelectFromSymDataSource) {
                ((ProSelectFromSymDataSource) this.currentSource).setTargetTableFromTriggerHist(data.getTriggerHistory());
            }
            this.lastQueuedTriggerHistoryId = data.getTriggerHistory().getTriggerHistoryId();
            return this.currentSource.getTargetTable();
        } else {
            // Coming back from queued rows, setTargetTableFromTriggerHist has overwritten the
            // source's target table, so it is reset to the captured table before the base reader
            // continues. A non-empty previouslyQueuedDatas shows the queue was used in this batch.
            if (this.lastCapturedTable != null && !previouslyQueuedDatas.isEmpty() && this.currentSource instanceof ProSelectFromSymDataSource) {
                ((ProSelectFromSymDataSource) this.currentSource).setTargetTable(lastCapturedTable);
                this.lastCapturedTable = null;
            }
            Table nextTable = super.nextTable();
            // Tables whose names start with the engine's table prefix never take part in table
            // groups.
            if (nextTable != null && this.tableGroupHierByTableName != null && !nextTable.getName().startsWith(engine.getTablePrefix())) {
                this.curTableGroupHiers = this.tableGroupHierByTableName.get(nextTable.getFullyQualifiedTableNameLowerCase());
                if (this.curTableGroupHiers == null) {
                    // If the target name has no hierarchies, the lookup falls back to the source
                    // table's name.
                    this.curTableGroupHiers = this.tableGroupHierByTableName.get(this.currentSource.getSourceTable().getFullyQualifiedTableNameLowerCase());
                }
                if (log.isDebugEnabled() && this.curTableGroupHiers != null && this.curTableGroupHiers.size() > 0) {
                    log.debug("Starting table {} found {} table group hiers in table group {}", nextTable.getFullyQualifiedTableNameLowerCase(), this.curTableGroupHiers.size(), this.curTableGroupHiers.get(0).getTableGroup().getId());
                }
                this.lastCapturedTable = nextTable;
            }
            
            return nextTable;
        }
    }
    
    @Override
    public CsvData nextData() {
        if (queuedDatas != null && queuedDatas.size() > 0) {
            Data data = queuedDatas.peek();
            // Example: the queue holds rows with trigger history ids 7, 7 and 9, and nextTable
            // opened table 7. The first two calls return those rows; the third sees 9 and returns
            // null, so the next nextTable call opens table 9.
            if (this.lastQueuedTriggerHistoryId == null || !this.lastQueuedTriggerHistoryId.equals(data.getTriggerHistory().getTriggerHistoryId())) {
                return null;
            } else {
                CsvData csvData = queuedDatas.remove();
                String[] dataArray = (String[])csvData.getParsedData(CsvData.ROW_DATA);
                if (dataArray != null) {
                    // Recorded so that the same row arriving later from the base reader is
                    // dropped.
                    previouslyQueuedDatas.add(CsvUtils.escapeCsvData(dataArray));
                }
                return csvData;
            }
        } else if (queuedDatas != null) {
            queuedDatas = null;
            return null;
        } else {
            CsvData csvData = super.nextData();
            // Only captured row changes trigger expansion; other event types, and rows from tables
            // without hierarchies, pass straight through.
            if (csvData != null && this.curTableGroupHiers != null 
                    && csvData instanceof Data 
                    && (csvData.getDataEventType() == DataEventType.INSERT
                    || csvData.getDataEventType() == DataEventType.UPDATE
                    || csvData.getDataEventType() == DataEventType.DELETE)) {
                // True means related rows were queued in place of this captured row, so the
                // captured row is not returned.
                if (processTableGroupHier((Data)csvData)) {
                    return null;
                }
                log.info("not process");
            }
            if (this.tableGroupHierByTableName != null && csvData != null) {
                String[] dataArray = (String[])csvData.getParsedData(CsvData.ROW_DATA);
                // A captured row identical to one already served from the queue in this batch
                // yields null instead of a second copy.
                if (dataArray != null && previouslyQueuedDatas.contains(CsvUtils.escapeCsvData(dataArray))) {
                    return null;
                } else {
                    return csvData;
                }
            } else {
                return csvData;
            }
        }
    }
    
    /**
     * Expands a captured row using only the first hierarchy of the current table. It returns true
     * when the row should be dropped in favour of queued rows, and false when there are no
     * hierarchies, no key values, nothing was queued, or the change is a DELETE in a DEFAULT
     * writer group.
     */
    protected boolean processTableGroupHier(Data data) {
        Iterator<TableGroupHier> iterator = this.curTableGroupHiers.iterator();
        if (iterator.hasNext()) {
            TableGroupHier tableGroupHier = iterator.next();
            Object[] keyValues = null;
            // The table is looked up in the target platform's cache once and then kept on the
            // hierarchy.
            if (tableGroupHier.getTable() == null) {
                tableGroupHier.setTable(targetPlatform.getTableFromCache(tableGroupHier.getSourceCatalogName(), tableGroupHier.getSourceSchemaName(), tableGroupHier.getSourceTableName(), false));
            }
            // A root hierarchy binds the group SQL with its primary key values; a child hierarchy
            // binds it with its parsed local column names.
            if (tableGroupHier.getParent() == null) {
                keyValues = convertToArray(data, tableGroupHier.getTable(), tableGroupHier.getTable().getPrimaryKeyColumnNames());
            } else {
                keyValues = convertToArray(data, tableGroupHier.getTable(), tableGroupHier.getParsedLocalColumnNames());
            }
            if (keyValues != null) {
                boolean isForAssignmentRemoval = false;
                // For assignment groups outside reload batches, this decides whether the target
                // node is losing these rows. New and old target nodes are computed for this change
                // with the batch's target node as the only candidate.
                if (!isReloadBatch && tableGroupHier.getTableGroup().getWriterType() == TableGroup.WriterType.ASSIGNMENT) {
                    TableGroupHelper tableGroupHelper = new TableGroupHelper(engine);
                    DataMetaData dataMetaData = new DataMetaData(data, tableGroupHier.getTable(), null, null);
                    Set<Node> nodes = new HashSet<Node>();
                    nodes.add(engine.getNodeService().findNode(batch.getTargetNodeId()));
                    Set<String> newNodes = tableGroupHelper.getTargetNodesForNewAssignment(
                            this.curTableGroupHiers, this.tableGroupHierByTableName, new SimpleRouterContext(), dataMetaData, nodes, false, false);
                    dataMetaData.setData(data);
                    Set<String> oldNodes = tableGroupHelper.getTargetNodesForAssignmentRemoval(
                            this.curTableGroupHiers, this.tableGroupHierByTableName, new SimpleRouterContext(), dataMetaData, nodes, false, false);
                    
                    // On an UPDATE where the new and old node sets overlap, the target is removed
                    // only if it is not among the new nodes. In every other case, removal holds
                    // whenever the old nodes contain the target.
                    if (dataMetaData.getData().getDataEventType() == DataEventType.UPDATE && tableGroupHelper.isOverlap(newNodes, oldNodes)) {
                        if (newNodes.contains(batch.getTargetNodeId())) {
                            isForAssignmentRemoval = false;
                        } else {
                            isForAssignmentRemoval = true;
                        }
                    } else {
                        isForAssignmentRemoval = oldNodes.contains(batch.getTargetNodeId());
                    }
                    log.info("Target node " + batch.getTargetNodeId() + " is for removal " + isForAssignmentRemoval);
                }
                // The captured row is dropped only if related rows were queued. The exception is a
                // DELETE in a DEFAULT writer group, which is still returned alongside the queued
                // rows.
                boolean skipOrigData = tableGroupHier.getTableGroup().getWriterType() != TableGroup.WriterType.DEFAULT || data.getDataEventType() != DataEventType.DELETE;
                log.debug("Querying children in table group {} because {} table came through", tableGroupHier.getTableGroup().getId(), tableGroupHier.getSourceTableName());
                return queryForChildren(tableGroupHier.getGroupSql(), tableGroupHier.getTableAliasMap(), data, keyValues, isForAssignmentRemoval) && skipOrigData;
            } else {
                log.debug("Missing key values for table {} used by table group {}", tableGroupHier.getSourceTableName(), tableGroupHier.getTableGroup().getId());
                return false;
            }
        }
        return false;
    }

    /**
     * Runs the group SQL and turns each result row into one Data per table alias, appending them
     * to queuedDatas. It returns true whenever a queue exists after the call.
     */
    protected boolean queryForChildren(String sql, Map<String,TableGroupHier> tableGroupHiersByAlias, Data origData, Object[] keyValues, boolean isForAssignmentRemoval) {
        if (log.isDebugEnabled()) {
            log.debug("Group SQL: {} {}", sql, ArrayUtils.toString(keyValues));
        }
        List<Row> rows = targetPlatform.getSqlTemplate().query(sql, new RowMapper(), keyValues);
        Map<String,Row> lastRowMapByAlias = new HashMap<String,Row>();
        Map<TableGroupHier, Set<Row>> processed = new HashMap<TableGroupHier, Set<Row>>();
        for (Row row : rows) {
            // A LinkedHashMap keeps aliases in result-column order, and that order decides the
            // order in which rows are queued.
            Map<String, Row> rowMapByAlias = new LinkedHashMap<String,Row>();
            for (String key : row.keySet()) {
                // Result columns are split at the first underscore into alias and column. For
                // example, c_order_id gives alias c and column order_id. Columns without an
                // underscore are ignored.
                int index = key.indexOf("_");
                if (index != -1) {
                    String tableAlias = key.substring(0,index);
                    String columnName = key.substring(index+1);
                    Row cleanRow = rowMapByAlias.get(tableAlias);
                    if (cleanRow == null) {
                        cleanRow = new Row(10);
                        rowMapByAlias.put(tableAlias, cleanRow);
                    }
                    cleanRow.put(columnName, row.get(key));
                }
            }
            for (Map.Entry<String,Row> entry : rowMapByAlias.entrySet()) {
                String tableAlias = entry.getKey();
                Row thisRow = entry.getValue();
                Row lastRow = lastRowMapByAlias.get(tableAlias);
                TableGroupHier depTableGroupHier = tableGroupHiersByAlias.get(tableAlias);
                // A root row already expanded by an earlier query stops the handling of the
                // remaining aliases of this result row.
                if (hasBeenProcessed(depTableGroupHier, thisRow, processed)) {
                    break;
                }
                // An all-null part, such as an outer join gives for a missing child, is skipped.
                // An alias with no columns also counts as all-null.
                boolean isNulled = true;
                for (Object value : thisRow.values()) {
                    isNulled &= value == null;
                }
                // A part is also skipped when its alias has no hierarchy, or when it repeats the
                // values that the previous result row had for the same alias.
                if (!isNulled && depTableGroupHier != null && (lastRow == null || !lastRow.equals(thisRow))) {
                    String rowData = platform.getCsvStringValue(binaryEncoding, depTableGroupHier.getTable().getColumns(), thisRow, new boolean[depTableGroupHier.getTable().getColumnCount()]);
                    String pkData = null;
                    // A captured DELETE queues the related rows as UPDATEs. Only UPDATE rows also
                    // get primary key CSV, built through getPkRow.
                    DataEventType eventType =  origData.getDataEventType() == DataEventType.DELETE ? DataEventType.UPDATE : origData.getDataEventType();
                    if (eventType == DataEventType.UPDATE) {
                        pkData = platform.getCsvStringValue(binaryEncoding, depTableGroupHier.getTable().getPrimaryKeyColumns(), 
                                getPkRow(thisRow, depTableGroupHier.getTable()), new boolean[depTableGroupHier.getTable().getPrimaryKeyColumnCount()]);
                    }
                    // Queued rows keep the captured row's channel, transaction and source node,
                    // but carry the hierarchy's own table and trigger history, which nextTable
                    // later uses to switch tables.
                    Data data = new Data(depTableGroupHier.getSourceTableName(), eventType, rowData, pkData, 
                            depTableGroupHier.getTriggerHistory(), origData.getChannelId(), origData.getTransactionId(), origData.getSourceNodeId());
                    if (queuedDatas == null) {
                        queuedDatas = new LinkedList<Data>();
                    }
                    // On removal every queued row becomes a DELETE, keeping whatever primary key
                    // data was built above.
                    if (isForAssignmentRemoval) {
                        data.setDataEventType(DataEventType.DELETE);
                        log.info("NEED TO DELETE (target node=" + batch.getTargetNodeId() + ")" + data.getTableName() + ", pk="+data.getPkData());
                    }
                    queuedDatas.add(data);
                    lastRowMapByAlias.put(tableAlias, thisRow);
                }
            }
        }
        // Merged only after the loop, so hasBeenProcessed, which checks parentsProcessed, skips
        // these roots in later queries but not within this one.
        for (TableGroupHier hier : processed.keySet()) {
            Set<Row> rowSet = parentsProcessed.get(hier);
            if (rowSet == null) {
                rowSet = new HashSet<Row>();
            }
            rowSet.addAll(processed.get(hier));
            parentsProcessed.put(hier, rowSet);
        }
        // For removal, the whole queue is reversed, so rows are deleted in the opposite order to
        // the one the group SQL produced.
        if (isForAssignmentRemoval && queuedDatas != null) {
            reverseQueuedDatas();
        }
        return queuedDatas != null;
    }
    
    /**
     * Reverses queuedDatas in place by moving each entry onto a stack and back.
     */
    protected void reverseQueuedDatas() {
        Stack<Data> stack = new Stack<>();
        while (!queuedDatas.isEmpty()) {
            stack.add(queuedDatas.peek());
            queuedDatas.remove();
        }
        
        while (!stack.isEmpty()) {
            queuedDatas.add(stack.peek());
            stack.pop();
        }
    }

    protected boolean hasBeenProcessed(TableGroupHier tableGroupHier, Row thisRow,
            Map<TableGroupHier, Set<Row>> processed) {
        /*
         * Rows of a root table group hier that were already handled by an
         * earlier query are skipped; new ones are recorded in processed.
         */
        if (tableGroupHier != null && tableGroupHier.getParent() == null) {
            Set<Row> rowsProcessed = parentsProcessed.get(tableGroupHier);
            if (rowsProcessed != null && rowsProcessed.contains(thisRow)) {                    
                return true;
            }
            rowsProcessed = processed.get(tableGroupHier);
            if (rowsProcessed == null) {
                rowsProcessed = new HashSet<Row>();
                processed.put(tableGroupHier, rowsProcessed);
            }
            rowsProcessed.add(thisRow);
        }
        // A null hierarchy or a non-root one is never recorded and always gives false.
        return false;
    }

    /**
     * Builds a row holding only the table's primary key columns, in key order, for the primary key
     * CSV of queued UPDATEs.
     */
    protected Row getPkRow(Row row, Table table) {
        Row pkRow = new Row(table.getPrimaryKeyColumnCount());
        for (String name : table.getPrimaryKeyColumnNames()) {
            pkRow.put(name, row.get(name));
        }
        return pkRow;
    }
    
    /**
     * Returns null when columnNames is null, which processTableGroupHier reports as missing key
     * values. A DELETE reads old values and other events read the new row, both keyed by the
     * trigger history's column names, and the strings are then converted to typed objects for
     * binding.
     */
    protected Object[] convertToArray(Data data, Table table, String[] columnNames) {
        Object[] values = null;
        if (columnNames != null) {
            Map<String, String> parsedMap;
            if (data.getDataEventType() == DataEventType.DELETE) {
                parsedMap = data.toColumnNameValuePairs(data.getTriggerHistory().getParsedColumnNames(), CsvData.OLD_DATA);
            } else {
                parsedMap = data.toColumnNameValuePairs(data.getTriggerHistory().getParsedColumnNames(), CsvData.ROW_DATA);
            }
            String[] parsedValues = new String[columnNames.length];
            for (int i=0; i<columnNames.length; i++) {
                parsedValues[i] = parsedMap.get(columnNames[i]);
            }
            values = platform.getObjectValues(batch.getBinaryEncoding(), table, columnNames, parsedValues);
        }
        return values;
    }
    
}
