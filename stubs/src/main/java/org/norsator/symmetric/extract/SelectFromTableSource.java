// Stand-in for the host engine's extraction: selects the rows of a table for an initial load and hands them out as insert rows.
package org.norsator.symmetric.extract;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.ISqlReadCursor;
import org.norsator.db.sql.ISqlRowMapper;
import org.norsator.db.sql.Row;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.io.data.reader.IExtractDataReaderSource;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.route.IDataRouter;
import org.norsator.symmetric.route.SimpleRouterContext;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.INodeService;
import org.norsator.symmetric.service.IParameterService;

public class SelectFromTableSource implements IExtractDataReaderSource {

    protected ISymmetricEngine engine;

    protected OutgoingBatch outgoingBatch;

    protected Batch batch;

    protected IDatabasePlatform platform;

    protected IParameterService parameterService;

    protected INodeService nodeService;

    protected IConfigurationService configurationService;

    protected SelectFromTableEvent currentInitialLoadEvent;

    protected TriggerHistory currentTriggerHistory;

    protected TriggerRouter currentTriggerRouter;

    protected TriggerRouter triggerRouter;

    protected Table sourceTable;

    protected Table targetTable;

    protected ISqlReadCursor<Data> cursor;

    protected boolean initialLoadSelectUsed;

    protected Map<String, IDataRouter> routers;

    protected IDataRouter dataRouter;

    protected SimpleRouterContext routingContext;

    public SelectFromTableSource(ISymmetricEngine engine, OutgoingBatch outgoingBatch, Batch batch,
            SelectFromTableEvent event) {
        this.engine = engine;
        this.outgoingBatch = outgoingBatch;
        this.batch = batch;
        this.currentInitialLoadEvent = event;
        this.platform = engine.getSymmetricDialect().getPlatform();
        this.parameterService = engine.getParameterService();
        this.nodeService = engine.getNodeService();
        this.configurationService = engine.getConfigurationService();
        this.routers = engine.getRouterService() == null ? null : engine.getRouterService().getRouters();
        if (event != null) {
            this.currentTriggerHistory = event.getTriggerHistory();
            this.currentTriggerRouter = event.getTriggerRouter();
        }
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

    public CsvData next() {
        return selectNext();
    }

    protected CsvData selectNext() {
        if (cursor == null) {
            startNewCursor(currentTriggerHistory, currentTriggerRouter);
        }
        return cursor.next();
    }

    protected void startNewCursor(TriggerHistory triggerHistory, TriggerRouter triggerRouter) {
        ColumnsAccordingToTriggerHistory columns = new ColumnsAccordingToTriggerHistory(engine, null, null);
        this.sourceTable = columns.lookup(triggerRouter.getRouterId(), triggerHistory, false, true);
        this.targetTable = columns.lookup(triggerRouter.getRouterId(), triggerHistory, true, false);
        String select = currentInitialLoadEvent == null ? null : currentInitialLoadEvent.getInitialLoadSelect();
        this.initialLoadSelectUsed = StringUtils.isNotBlank(select) && !"1=1".equals(select.trim());
        SelectFromTableOptions options = new SelectFromTableOptions().triggerHistory(triggerHistory)
                .triggerRouter(triggerRouter).sourceTable(sourceTable).whereClause(select)
                .maxBatchSize(parameterService.getInt("initial.load.extract.max.rows.before.flush", 10000));
        this.cursor = createCursor(engine.getSymmetricDialect(), options);
    }

    /** A cursor over the table's rows, each as an insert of its values written as CSV. */
    protected ISqlReadCursor<Data> createCursor(ISymmetricDialect symmetricDialectToUse,
            final SelectFromTableOptions options) {
        final Table table = options.getSourceTable();
        final Column[] columns = table.getColumns();
        final TriggerHistory history = options.getTriggerHistory();
        StringBuilder sql = new StringBuilder("select ");
        String quote = StringUtils.defaultString(platform.getDatabaseInfo().getDelimiterToken());
        for (int i = 0; i < columns.length; i++) {
            sql.append(i > 0 ? ", " : "").append(quote).append(columns[i].getName()).append(quote);
        }
        sql.append(" from ").append(table.getQualifiedTableName(quote,
                platform.getDatabaseInfo().getCatalogSeparator(), platform.getDatabaseInfo().getSchemaSeparator()));
        if (StringUtils.isNotBlank(options.getWhereClause())) {
            sql.append(" t where ").append(options.getWhereClause());
        }
        final String channelId = batch == null ? null : batch.getChannelId();
        ISqlRowMapper<Data> mapper = new ISqlRowMapper<Data>() {
            public Data mapRow(Row row) {
                String csvRow = platform.getCsvStringValue(symmetricDialectToUse.getBinaryEncoding(), columns, row,
                        new boolean[columns.length]);
                return new Data(0, null, csvRow, DataEventType.INSERT, history.getSourceTableName(), null, history,
                        channelId, null, null);
            }
        };
        return platform.getSqlTemplate().queryForCursor(sql.toString(), mapper);
    }

    /**
     * Always false in this stub, so no row ever asks for its LOB columns to be read again from the
     * source; in the engine the answer follows the trigger's LOB streaming setting.
     */
    public boolean requiresLobsSelectedFromSource(CsvData data) {
        return false;
    }

    public void close() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }
}
