// Stand-in for the host engine's data pipeline: the part of a database writer that walks a batch (filters, statistics, conflicts, errors) and leaves the statements to subclasses.
package org.norsator.symmetric.io.data.writer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.norsator.db.model.Table;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.CsvUtils;
import org.norsator.symmetric.io.data.DataContext;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.io.data.IDataWriter;
import org.norsator.util.Statistics;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDatabaseWriter implements IDataWriter {

    private static final Logger log = LoggerFactory.getLogger(AbstractDatabaseWriter.class);

    public enum LoadStatus {
        SUCCESS, CONFLICT
    }

    public static final String STATEMENTCOUNT = "STATEMENTCOUNT";
    public static final String LINENUMBER = "LINENUMBER";
    public static final String LOADMILLIS = "LOADMILLIS";
    public static final String INSERTCOUNT = "INSERTCOUNT";
    public static final String UPDATECOUNT = "UPDATECOUNT";
    public static final String DELETECOUNT = "DELETECOUNT";
    public static final String SQLCOUNT = "SQLCOUNT";
    public static final String FALLBACKINSERTCOUNT = "FALLBACKINSERTCOUNT";
    public static final String FALLBACKUPDATECOUNT = "FALLBACKUPDATECOUNT";
    public static final String MISSINGDELETECOUNT = "MISSINGDELETECOUNT";
    public static final String IGNORECOUNT = "IGNORECOUNT";

    protected DataContext context;

    protected Batch batch;

    protected Table sourceTable;

    protected Table targetTable;

    protected Map<String, Table> targetTables = new HashMap<>();

    protected CsvData lastData;

    protected Map<Batch, Statistics> statistics = new HashMap<>();

    protected IDatabaseWriterConflictResolver conflictResolver;

    protected DatabaseWriterSettings writerSettings;

    protected long uncommittedCount = 0;

    protected boolean lastApplyChangesOnly = false;

    protected boolean lastUseConflictDetection = true;

    public AbstractDatabaseWriter() {
        this(null, null);
    }

    public AbstractDatabaseWriter(DatabaseWriterSettings settings) {
        this(null, settings);
    }

    public AbstractDatabaseWriter(IDatabaseWriterConflictResolver conflictResolver, DatabaseWriterSettings settings) {
        this.conflictResolver = conflictResolver == null ? new DefaultDatabaseWriterConflictResolver() : conflictResolver;
        this.writerSettings = settings == null ? new DatabaseWriterSettings() : settings;
    }

    public void open(DataContext context) {
        this.context = context;
    }

    public void close() {
    }

    public Map<Batch, Statistics> getStatistics() {
        return statistics;
    }

    public void start(Batch batch) {
        this.batch = batch;
        this.statistics.put(batch, new Statistics());
        this.uncommittedCount = 0;
    }

    public boolean start(Table table) {
        if (table == null) {
            throw new IllegalStateException("The writer was started without a table");
        }
        this.sourceTable = table;
        this.targetTable = lookupTableAtTarget(table);
        if (targetTable != null || hasFilterThatHandlesMissingTable(table)) {
            return true;
        }
        if (writerSettings.isIgnoreMissingTables()) {
            log.warn("Did not find the {} table in the target database; its rows are skipped",
                    table.getFullyQualifiedTableName());
            return false;
        }
        throw new IllegalStateException("Could not find the " + table.getFullyQualifiedTableName()
                + " table in the target database");
    }

    public void write(CsvData data) {
        context.setData(data);
        lastData = data;
        Statistics stats = statistics.get(batch);
        stats.increment(LINENUMBER);
        ResolvedData resolved = writerSettings.getResolvedData(stats.get(LINENUMBER));
        if (resolved != null) {
            if (resolved.isIgnoreRow()) {
                stats.increment(IGNORECOUNT);
                return;
            }
            data.putParsedData(CsvData.ROW_DATA, CsvUtils.tokenizeCsvData(resolved.getCsvData()));
        }
        if (!filterBefore(data)) {
            return;
        }
        try {
            DataEventType type = data.getDataEventType();
            LoadStatus loadStatus = LoadStatus.SUCCESS;
            switch (type) {
                case UPDATE:
                    loadStatus = update(data, writerSettings.isApplyChangesOnly(), true);
                    break;
                case INSERT:
                    loadStatus = insert(data);
                    break;
                case DELETE:
                    loadStatus = delete(data, true);
                    break;
                case SQL:
                    sql(data);
                    break;
                case CREATE:
                    create(data);
                    break;
                case BSH:
                case RELOAD:
                case UNKNOWN:
                default:
                    break;
            }
            if (loadStatus == LoadStatus.CONFLICT) {
                if (conflictResolver == null) {
                    throw new ConflictException(data, targetTable, false);
                }
                conflictResolver.needsResolved(this, data, loadStatus);
            }
            uncommittedCount++;
            filterAfter(data);
        } catch (RuntimeException ex) {
            if (!handleError(data, ex)) {
                throw ex;
            }
        }
    }

    protected boolean handleError(CsvData data, RuntimeException ex) {
        List<IDatabaseWriterErrorHandler> handlers = writerSettings.getDatabaseWriterErrorHandlers();
        boolean handled = false;
        for (IDatabaseWriterErrorHandler handler : handlers) {
            handled |= handler.handleError(context, targetTable != null ? targetTable : sourceTable, data, ex);
        }
        return handled && !handlers.isEmpty();
    }

    protected boolean filterBefore(CsvData data) {
        boolean process = true;
        List<IDatabaseWriterFilter> filters = writerSettings.getDatabaseWriterFilters();
        if (filters != null) {
            Table table = targetTable != null ? targetTable : sourceTable;
            for (IDatabaseWriterFilter filter : filters) {
                process &= filter.beforeWrite(context, table, data);
            }
        }
        return process;
    }

    protected void filterAfter(CsvData data) {
        List<IDatabaseWriterFilter> filters = writerSettings.getDatabaseWriterFilters();
        if (filters != null) {
            Table table = targetTable != null ? targetTable : sourceTable;
            for (IDatabaseWriterFilter filter : filters) {
                filter.afterWrite(context, table, data);
            }
        }
    }

    protected boolean hasFilterThatHandlesMissingTable(Table table) {
        List<IDatabaseWriterFilter> filters = writerSettings.getDatabaseWriterFilters();
        if (filters != null) {
            for (IDatabaseWriterFilter filter : filters) {
                if (filter.handlesMissingTable(context, table)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void end(Table table) {
    }

    public void end(Batch batch, boolean inError) {
        List<IDatabaseWriterFilter> filters = writerSettings.getDatabaseWriterFilters();
        if (!inError) {
            if (filters != null) {
                for (IDatabaseWriterFilter filter : filters) {
                    filter.batchComplete(context);
                }
            }
            commit();
            if (filters != null) {
                for (IDatabaseWriterFilter filter : filters) {
                    filter.batchCommitted(context);
                }
            }
        } else {
            rollback();
            if (filters != null) {
                for (IDatabaseWriterFilter filter : filters) {
                    filter.batchRolledback(context);
                }
            }
        }
    }

    protected void commit() {
        uncommittedCount = 0;
    }

    protected void rollback() {
        uncommittedCount = 0;
    }

    protected abstract Table lookupTableAtTarget(Table sourceTable);

    protected abstract LoadStatus insert(CsvData data);

    protected abstract LoadStatus update(CsvData data, boolean applyChangesOnly, boolean useConflictDetection);

    protected abstract LoadStatus delete(CsvData data, boolean useConflictDetection);

    protected abstract boolean sql(CsvData data);

    protected abstract boolean create(CsvData data);

    public Batch getBatch() {
        return batch;
    }

    public DataContext getContext() {
        return context;
    }

    public Table getSourceTable() {
        return sourceTable;
    }

    public Table getTargetTable() {
        return targetTable;
    }

    public IDatabaseWriterConflictResolver getConflictResolver() {
        return conflictResolver;
    }

    public DatabaseWriterSettings getWriterSettings() {
        return writerSettings;
    }

    public CsvData getLastData() {
        return lastData;
    }
}
