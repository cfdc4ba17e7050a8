// Stand-in for the host engine's trigger text builder: fills the $(...) variables of a dialect's trigger templates
// and builds the CSV column expressions a trigger or an initial-load select uses, one template per column type.
package org.norsator.symmetric.db;

import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.util.FormatUtils;

public abstract class AbstractTriggerTemplate {

    protected static final String ORIG_TABLE_ALIAS = "orig";

    protected ISymmetricDialect symmetricDialect;

    protected Map<String, String> sqlTemplates = new HashMap<String, String>();

    protected String emptyColumnTemplate = "''";

    protected String stringColumnTemplate;

    protected String numberColumnTemplate;

    protected String dateColumnTemplate;

    protected String datetimeColumnTemplate;

    protected String timeColumnTemplate;

    protected String clobColumnTemplate;

    protected String blobColumnTemplate;

    protected String booleanColumnTemplate;

    protected String binaryColumnTemplate;

    protected String triggerConcatCharacter = "||";

    protected String newTriggerValue = "new";

    protected String oldTriggerValue = "old";

    protected String newColumnPrefix = "";

    protected String oldColumnPrefix = "";

    protected AbstractTriggerTemplate(ISymmetricDialect symmetricDialect) {
        this.symmetricDialect = symmetricDialect;
    }

    /** The text of one column list and whether a lob column is in it. */
    public static class ColumnString {

        public String columnString;

        public boolean isBlobClob;

        public ColumnString(String columnString, boolean isBlobClob) {
            this.columnString = columnString;
            this.isBlobClob = isBlobClob;
        }

        @Override
        public String toString() {
            return columnString;
        }
    }

    public String createTriggerDDL(DataEventType dml, Trigger trigger, TriggerHistory history, Channel channel,
            String tablePrefix, Table originalTable, String defaultCatalog, String defaultSchema) {
        String ddl = sqlTemplates.get(dml.name().toLowerCase() + "TriggerTemplate");
        return ddl == null ? null : replaceTemplateVariables(dml, trigger, history, channel, tablePrefix,
                originalTable, originalTable, defaultCatalog, defaultSchema, ddl);
    }

    /** A select of the table's rows as CSV text, as the initial load reads them. */
    public String createCsvDataSql(Trigger trigger, TriggerHistory triggerHistory, Table table, Channel channel,
            String whereClause) {
        String alias = symmetricDialect.getInitialLoadTableAlias();
        ColumnString columns = buildColumnsString(alias, alias, "", table, table.getColumns(),
                DataEventType.INSERT, false, channel, trigger);
        return "select " + columns.columnString + " from " + getSourceTablePrefix(triggerHistory)
                + table.getName() + " " + alias + " where " + (StringUtils.isBlank(whereClause) ? "1=1" : whereClause);
    }

    /** A select of the table's primary key values as CSV text. */
    public String createCsvPrimaryKeySql(Trigger trigger, TriggerHistory triggerHistory, Table table,
            Channel channel, String whereClause) {
        String alias = symmetricDialect.getInitialLoadTableAlias();
        ColumnString columns = buildColumnsString(alias, alias, "", table, table.getPrimaryKeyColumns(),
                DataEventType.INSERT, false, channel, trigger);
        return "select " + columns.columnString + " from " + getSourceTablePrefix(table) + table.getName() + " "
                + alias + " where " + (StringUtils.isBlank(whereClause) ? "1=1" : whereClause);
    }

    protected String replaceTemplateVariables(DataEventType dml, Trigger trigger, TriggerHistory history,
            Channel channel, String tablePrefix, Table originalTable, Table table, String defaultCatalog,
            String defaultSchema, String ddl) {
        if (ddl == null) {
            return null;
        }
        // This stub fills only the variables replaced below, and any other $(...) stays in the
        // text as it is. The library's builder fills many more.
        ddl = FormatUtils.replace("prefixName", tablePrefix, ddl);
        ddl = FormatUtils.replace("defaultSchema", StringUtils.defaultString(defaultSchema), ddl);
        ddl = FormatUtils.replace("defaultCatalog", StringUtils.defaultString(defaultCatalog), ddl);
        ddl = FormatUtils.replace("schemaName", getSourceTablePrefix(table), ddl);
        ddl = FormatUtils.replace("tableName", table.getName(), ddl);
        ddl = FormatUtils.replace("triggerName", history == null ? "" : triggerName(dml, history), ddl);
        ddl = FormatUtils.replace("triggerHistoryId", history == null ? "" : String.valueOf(history.getTriggerHistoryId()), ddl);
        ddl = FormatUtils.replace("channelName", channel == null ? trigger.getChannelId() : channel.getChannelId(), ddl);
        ddl = FormatUtils.replace("syncOnInsertCondition", StringUtils.defaultIfBlank(trigger.getSyncOnInsertCondition(), "1=1"), ddl);
        ddl = FormatUtils.replace("syncOnUpdateCondition", StringUtils.defaultIfBlank(trigger.getSyncOnUpdateCondition(), "1=1"), ddl);
        ddl = FormatUtils.replace("syncOnDeleteCondition", StringUtils.defaultIfBlank(trigger.getSyncOnDeleteCondition(), "1=1"), ddl);
        ddl = FormatUtils.replace("syncTriggersExpression", symmetricDialect.getSyncTriggersExpression(), ddl);
        ddl = FormatUtils.replace("txIdExpression", symmetricDialect.getTransactionTriggerExpression(defaultCatalog, defaultSchema, trigger), ddl);
        if (ddl.contains("$(columns)")) {
            ddl = FormatUtils.replace("columns", buildColumnsString(ORIG_TABLE_ALIAS, newTriggerValue,
                    newColumnPrefix, table, table.getColumns(), dml, false, channel, trigger).columnString, ddl);
        }
        if (ddl.contains("$(oldKeys)")) {
            ddl = FormatUtils.replace("oldKeys", buildColumnsString(ORIG_TABLE_ALIAS, oldTriggerValue,
                    oldColumnPrefix, table, table.getPrimaryKeyColumns(), dml, true, channel, trigger).columnString, ddl);
        }
        if (ddl.contains("$(newKeys)")) {
            ddl = FormatUtils.replace("newKeys", buildColumnsString(ORIG_TABLE_ALIAS, newTriggerValue,
                    newColumnPrefix, table, table.getPrimaryKeyColumns(), dml, false, channel, trigger).columnString, ddl);
        }
        return ddl;
    }

    private String triggerName(DataEventType dml, TriggerHistory history) {
        switch (dml) {
            case INSERT:
                return history.getNameForInsertTrigger();
            case UPDATE:
                return history.getNameForUpdateTrigger();
            default:
                return history.getNameForDeleteTrigger();
        }
    }

    protected ColumnString buildColumnsString(String origTableAlias, String tableAlias, String columnPrefix,
            Table table, Column[] orderedColumns, DataEventType dml, boolean isOld, Channel channel,
            Trigger trigger) {
        StringBuilder columnsText = new StringBuilder();
        boolean isLob = false;
        String separator = symmetricDialect.escapesTemplatesForDatabaseInserts()
                ? triggerConcatCharacter + "'',''" + triggerConcatCharacter
                : triggerConcatCharacter + "','" + triggerConcatCharacter;
        for (Column column : orderedColumns) {
            if (column != null) {
                ColumnString columnString = fillOutColumnTemplate(origTableAlias, tableAlias, columnPrefix, table,
                        column, dml, isOld, channel, trigger, false);
                if (columnsText.length() > 0) {
                    columnsText.append(separator);
                }
                columnsText.append(columnString.columnString);
                isLob |= columnString.isBlobClob;
            }
        }
        return new ColumnString(columnsText.length() == 0 ? emptyColumnTemplate : columnsText.toString(), isLob);
    }

    protected ColumnString fillOutColumnTemplate(String origTableAlias, String tableAlias, String columnPrefix,
            Table table, Column column, DataEventType dml, boolean isOld, Channel channel, Trigger trigger,
            boolean ignoreStreamLobs) {
        int type = column.getMappedTypeCode();
        boolean isLob = false;
        String template;
        switch (type) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
            case Types.NUMERIC:
            case Types.DECIMAL:
                template = numberColumnTemplate;
                break;
            case Types.DATE:
                template = dateColumnTemplate;
                break;
            case Types.TIME:
                template = timeColumnTemplate;
                break;
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                template = datetimeColumnTemplate;
                break;
            case Types.BOOLEAN:
            case Types.BIT:
                template = booleanColumnTemplate;
                break;
            case Types.CLOB:
            case Types.NCLOB:
            case Types.LONGVARCHAR:
            case Types.LONGNVARCHAR:
                template = clobColumnTemplate;
                isLob = true;
                break;
            case Types.BLOB:
            case Types.LONGVARBINARY:
                template = blobColumnTemplate;
                isLob = true;
                break;
            case Types.BINARY:
            case Types.VARBINARY:
                template = binaryColumnTemplate;
                break;
            // Here any type code not listed takes the string template. The library's builder falls
            // back to its template for other types or throws NotImplementedException.
            default:
                template = stringColumnTemplate;
        }
        if (template == null) {
            template = stringColumnTemplate != null ? stringColumnTemplate : emptyColumnTemplate;
        }
        template = adjustColumnTemplate(template, type);
        template = FormatUtils.replace("tableAlias", tableAlias, template);
        template = FormatUtils.replace("origTableAlias", origTableAlias, template);
        template = FormatUtils.replace("columnName", columnPrefix + column.getName(), template);
        return new ColumnString(template, isLob);
    }

    protected String adjustColumnTemplate(String template, int columnTypeCode) {
        return template;
    }

    protected String getSourceTableSchema(Table table) {
        return table.getSchema();
    }

    protected String getSourceTableSchema(TriggerHistory triggerHistory) {
        return triggerHistory == null ? null : triggerHistory.getSourceSchemaName();
    }

    protected String getSourceTablePrefix(Table table) {
        String schema = getSourceTableSchema(table);
        return StringUtils.isNotBlank(schema) ? schema + "." : "";
    }

    protected String getSourceTablePrefix(TriggerHistory triggerHistory) {
        String schema = getSourceTableSchema(triggerHistory);
        return StringUtils.isNotBlank(schema) ? schema + "." : "";
    }
}
