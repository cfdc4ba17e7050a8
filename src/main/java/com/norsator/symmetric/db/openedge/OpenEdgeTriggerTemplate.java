/*
 * Generates trigger DDL and initial-load select text for the database. Each trigger body is Java:
 * it builds an SQLIStatement inserting one _data row whose CSV fields are SQL expressions with ?
 * placeholders, then binds each ? from NEWROW or OLDROW with stmt.setParam lines made by
 * generateJavaToSetValues. Most column templates hold two ?, and the bind code emits two setParam
 * calls for such columns; the paramIndex field numbers them across all bind blocks of one trigger
 * until replaceTemplateVariables resets it. The createCsv methods set creatingCsvDataSql, so
 * buildColumnsString and adjustColumnTemplate emit plain SQL that reads aliased columns.
 */
package com.norsator.symmetric.db.openedge;

import java.sql.Types;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.symmetric.db.AbstractTriggerTemplate;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.util.FormatUtils;

public class OpenEdgeTriggerTemplate extends AbstractTriggerTemplate {
    /**
     * Used in place of the chosen template whenever adjustColumnTemplate sees a TINYINT: the value
     * is cast to varchar(4), wrapped in escaped double quotes and stripped of spaces, with '' for
     * null.
     */
    private final String tinyIntColumnTemplate = "case when ? is null then '' else replace('\\\"'||cast(? as varchar(4))||'\\\"', ' ', '') end";
    /**
     * Next 1-based setParam index. It is an instance field so that successive
     * generateJavaToSetValues calls in one replaceTemplateVariables pass keep counting; in an
     * update trigger the old keys, then the new columns, then the old columns get consecutive
     * numbers. It is set back to 1 only at the end of that pass.
     */
    private int paramIndex = 1;
    /**
     * True only while a createCsv method builds its select list; it sends buildColumnsString to
     * the base implementation and makes adjustColumnTemplate replace ? with column references.
     */
    private boolean creatingCsvDataSql;

    protected OpenEdgeTriggerTemplate(ISymmetricDialect symmetricDialect) {
        super(symmetricDialect);
        this.emptyColumnTemplate = "''";
        // Each column template yields one CSV field: '' for null, otherwise the value inside
        // double quotes. The escaped quotes become backslash-quote in the template text, which is
        // embedded in a Java string literal in the trigger body, so the SQL receives a plain
        // double quote. Both ? take the same column value: the first for the null test, the second
        // for the rendered text.
        this.stringColumnTemplate = "case when ? is null then '' else '\\\"'||replace(replace(?,'\\','\\\\'),'\\\"','\\\\\\\"')||'\\\"' end";
        // Numbers and booleans are converted with to_char, and every space in the quoted result is
        // removed.
        this.numberColumnTemplate = "case when ? is null then '' else replace('\\\"'||to_char(?)||'\\\"', ' ', '') end";
        // Dates, datetimes and times are rendered through the fixed to_char masks shown, then get
        // the same quote handling as strings.
        this.dateColumnTemplate = "case when ? is null then '' else '\\\"'||replace(replace(to_char(?, 'YYYY-MM-DD'),'\\','\\\\'),'\\\"','\\\\\\\"')||'\\\"' end";
        this.datetimeColumnTemplate = "case when ? is null then '' else '\\\"'||replace(replace(to_char(?, 'YYYY-MM-DD HH:MI:SS.MLS'),'\\','\\\\'),'\\\"','\\\\\\\"')||'\\\"' end";
        this.timeColumnTemplate = "case when ? is null then '' else '\\\"'||replace(replace(to_char(?, 'HH:MI:SS.MLS'),'\\','\\\\'),'\\\"','\\\\\\\"')||'\\\"' end";
        // Clob and blob templates are constant text with no ?, so no column value is read or bound
        // for them.
        this.clobColumnTemplate = "'\\\"\\b\\\"'";
        this.blobColumnTemplate = "'\\\"\\b\\\"'";
        this.booleanColumnTemplate = "case when ? is null then '' else replace('\\\"'||to_char(?)||'\\\"', ' ', '') end";
        // Binary values use the string template shape; generateJavaToSetValues binds the second ?
        // to Base64 text, while the first only serves the null test.
        this.binaryColumnTemplate = "case when ? is null then '' else '\\\"'||replace(replace(?,'\\','\\\\'),'\\\"','\\\\\\\"')||'\\\"' end";

        // NEWROW and OLDROW are the correlation names in each trigger's referencing clause and the
        // objects the generated bind code calls getValue on; the column prefixes are empty.
        this.triggerConcatCharacter = "||";
        this.newTriggerValue = "NEWROW";
        this.oldTriggerValue = "OLDROW";
        this.oldColumnPrefix = "";
        this.newColumnPrefix = "";

        // Every trigger template has one shape: a row-level after trigger whose Java body, when
        // the sync condition holds, builds an insert into the _data table from SQL text with ?
        // placeholders, runs the $(set...) blocks to bind them and executes it. Custom before and
        // on text surrounds the guarded block. Each column-list placeholder starts a line on its
        // own and is followed by a comma, a closing quote and +, so the column text supplies its
        // own opening quote and the template closes the literal.
        sqlTemplates = new HashMap<>();
        // Insert: event I, with the new row as CSV in row_data, bound from NEWROW by
        // $(setColumnValues).
        sqlTemplates.put("insertTriggerTemplate", "create trigger $(triggerName) after insert on $(schemaName)$(tableName) referencing "
                + newTriggerValue
                + "                                                                                                              \n"
                + "                                for each row                                                                                                                                                            \n"
                + "                                IMPORT                                                                                                                                                                  \n"
                + "                                  import java.sql.*;                                                                                                                                                    \n"
                + "                                BEGIN                                                                                                                                                                   \n"
                + "                                  $(custom_before_insert_text)                                                                                                                                          \n"
                + "                                  if ($(syncOnInsertCondition)) {                                                                                                                                       \n"
                + "                                    SQLIStatement stmt = new SQLIStatement(                                                                                                                             \n"
                + "                                      \"insert into $(defaultSchema)$(prefixName)_data (data_id, table_name, event_type, trigger_hist_id, row_data, channel_id, transaction_id, external_data, create_time) \" +\n"
                + "                                      \"values (\" +                                                                                                                                                    \n"
                + "                                        \"-1,\" +                                                                                                                                                       \n"
                + "                                        \"'$(targetTableName)',\" +                                                                                                                                     \n"
                + "                                        \"'I',\" +                                                                                                                                                      \n"
                + "                                        \"$(triggerHistoryId),\" +                                                                                                                                      \n"
                + "                                        $(columns),\" +                                                                                                                                                 \n"
                + "                                        \"$(channelExpression),\" +                                                                                                                                     \n"
                + "                                        \"$(txIdExpression),\" +                                                                                                                                        \n"
                + "                                        \"$(externalSelect),\" +                                                                                                                                        \n"
                + "                                        \"NOW()\" +                                                                                                                                                     \n"
                + "                                      \")\"                                                                                                                                                             \n"
                + "                                    );                                                                                                                                                                  \n"
                + "                                    $(setColumnValues)                                                                                                                                                  \n"
                + "                                    stmt.execute();                                                                                                                                                     \n"
                + "                                  }                                                                                                                                                                     \n"
                + "                                  $(custom_on_insert_text)                                                                                                                                              \n"
                + "                                END                                                                                                                                                                     \n");
        // Reload on insert: event R, carrying only the new primary key in pk_data, bound by
        // $(setNewKeyValues).
        sqlTemplates.put("insertReloadTriggerTemplate", "create trigger $(triggerName) after insert on $(schemaName)$(tableName) referencing "
                + newTriggerValue
                + "                                                                                                              \n"
                + "                                for each row                                                                                                                                                            \n"
                + "                                IMPORT                                                                                                                                                                  \n"
                + "                                  import java.sql.*;                                                                                                                                                    \n"
                + "                                BEGIN                                                                                                                                                                   \n"
                + "                                  $(custom_before_insert_text)                                                                                                                                          \n"
                + "                                  if ($(syncOnInsertCondition)) {                                                                                                                                       \n"
                + "                                    SQLIStatement stmt = new SQLIStatement(                                                                                                                             \n"
                + "                                      \"insert into $(defaultSchema)$(prefixName)_data (data_id, table_name, event_type, trigger_hist_id, pk_data, channel_id, transaction_id, external_data, create_time) \" +\n"
                + "                                      \"values (\" +                                                                                                                                                    \n"
                + "                                        \"-1,\" +                                                                                                                                                       \n"
                + "                                        \"'$(targetTableName)',\" +                                                                                                                                     \n"
                + "                                        \"'R',\" +                                                                                                                                                      \n"
                + "                                        \"$(triggerHistoryId),\" +                                                                                                                                      \n"
                + "                                        $(newKeys),\" +                                                                                                                                                 \n"
                + "                                        \"$(channelExpression),\" +                                                                                                                                     \n"
                + "                                        \"$(txIdExpression),\" +                                                                                                                                        \n"
                + "                                        \"$(externalSelect),\" +                                                                                                                                        \n"
                + "                                        \"NOW()\" +                                                                                                                                                     \n"
                + "                                      \")\"                                                                                                                                                             \n"
                + "                                    );                                                                                                                                                                  \n"
                + "                                    $(setNewKeyValues)                                                                                                                                                  \n"
                + "                                    stmt.execute();                                                                                                                                                     \n"
                + "                                  }                                                                                                                                                                     \n"
                + "                                  $(custom_on_insert_text)                                                                                                                                              \n"
                + "                                END                                                                                                                                                                     \n");

        // Update: references both rows. pk_data gets the old key, row_data the new row and
        // old_data the old row, and the three bind blocks appear in the same order as their SQL
        // fragments, so parameter numbers match positions.
        sqlTemplates.put("updateTriggerTemplate", "create trigger $(triggerName) after update on $(schemaName)$(tableName) referencing "
                + newTriggerValue
                + ", "
                + oldTriggerValue
                + "                                                                                                      \n"
                + "                                for each row                                                                                                                                                            \n"
                + "                                IMPORT                                                                                                                                                                  \n"
                + "                                  import java.sql.*;                                                                                                                                                    \n"
                + "                                BEGIN                                                                                                                                                                   \n"
                + "                                  $(custom_before_update_text)                                                                                                                                          \n"
                + "                                  if ($(syncOnUpdateCondition)) {                                                                                                                                       \n"
                + "                                    SQLIStatement stmt = new SQLIStatement(                                                                                                                             \n"
                + "                                      \"insert into $(defaultSchema)$(prefixName)_data (data_id, table_name, event_type, trigger_hist_id, pk_data, row_data, old_data, channel_id, transaction_id, external_data, create_time) \" +\n"
                + "                                      \"values (\" +                                                                                                                                                    \n"
                + "                                        \"-1,\" +                                                                                                                                                       \n"
                + "                                        \"'$(targetTableName)',\" +                                                                                                                                     \n"
                + "                                        \"'U',\" +                                                                                                                                                      \n"
                + "                                        \"$(triggerHistoryId),\" +                                                                                                                                      \n"
                + "                                        $(oldKeys),\" +                                                                                                                                                 \n"
                + "                                        $(columns),\" +                                                                                                                                                 \n"
                + "                                        $(oldColumns),\" +                                                                                                                                              \n"
                + "                                        \"$(channelExpression),\" +                                                                                                                                     \n"
                + "                                        \"$(txIdExpression),\" +                                                                                                                                        \n"
                + "                                        \"$(externalSelect),\" +                                                                                                                                        \n"
                + "                                        \"NOW()\" +                                                                                                                                                     \n"
                + "                                      \")\"                                                                                                                                                             \n"
                + "                                    );                                                                                                                                                                  \n"
                + "                                    $(setOldKeyValues)                                                                                                                                                  \n"
                + "                                    $(setColumnValues)                                                                                                                                                  \n"
                + "                                    $(setOldColumnValues)                                                                                                                                               \n"
                + "                                    stmt.execute();                                                                                                                                                     \n"
                + "                                  }                                                                                                                                                                     \n"
                + "                                  $(custom_on_update_text)                                                                                                                                              \n"
                + "                                END                                                                                                                                                                     \n");
        // Reload on update: event R keyed by the old primary key only.
        sqlTemplates.put("updateReloadTriggerTemplate", "create trigger $(triggerName) after update on $(schemaName)$(tableName) referencing "
                + newTriggerValue
                + ", "
                + oldTriggerValue
                + "                                                                                                      \n"
                + "                                for each row                                                                                                                                                            \n"
                + "                                IMPORT                                                                                                                                                                  \n"
                + "                                  import java.sql.*;                                                                                                                                                    \n"
                + "                                BEGIN                                                                                                                                                                   \n"
                + "                                  $(custom_before_update_text)                                                                                                                                          \n"
                + "                                  if ($(syncOnUpdateCondition)) {                                                                                                                                       \n"
                + "                                    SQLIStatement stmt = new SQLIStatement(                                                                                                                             \n"
                + "                                      \"insert into $(defaultSchema)$(prefixName)_data (data_id, table_name, event_type, trigger_hist_id, pk_data, channel_id, transaction_id, external_data, create_time) \" +\n"
                + "                                      \"values (\" +                                                                                                                                                    \n"
                + "                                        \"-1,\" +                                                                                                                                                       \n"
                + "                                        \"'$(targetTableName)',\" +                                                                                                                                     \n"
                + "                                        \"'R',\" +                                                                                                                                                      \n"
                + "                                        \"$(triggerHistoryId),\" +                                                                                                                                      \n"
                + "                                        $(oldKeys),\" +                                                                                                                                                 \n"
                + "                                        \"$(channelExpression),\" +                                                                                                                                     \n"
                + "                                        \"$(txIdExpression),\" +                                                                                                                                        \n"
                + "                                        \"$(externalSelect),\" +                                                                                                                                        \n"
                + "                                        \"NOW()\" +                                                                                                                                                     \n"
                + "                                      \")\"                                                                                                                                                             \n"
                + "                                    );                                                                                                                                                                  \n"
                + "                                    $(setOldKeyValues)                                                                                                                                                  \n"
                + "                                    stmt.execute();                                                                                                                                                     \n"
                + "                                  }                                                                                                                                                                     \n"
                + "                                  $(custom_on_update_text)                                                                                                                                              \n"
                + "                                END                                                                                                                                                                     \n");

        // Delete: only OLDROW is referenced. pk_data and old_data are filled from it, and row_data
        // is not written.
        sqlTemplates.put("deleteTriggerTemplate", "create trigger $(triggerName) after delete on $(schemaName)$(tableName) referencing "
                + oldTriggerValue
                + "                                                                                                              \n"
                + "                                for each row                                                                                                                                                            \n"
                + "                                IMPORT                                                                                                                                                                  \n"
                + "                                  import java.sql.*;                                                                                                                                                    \n"
                + "                                BEGIN                                                                                                                                                                   \n"
                + "                                  $(custom_before_delete_text)                                                                                                                                          \n"
                + "                                  if ($(syncOnDeleteCondition)) {                                                                                                                                       \n"
                + "                                    SQLIStatement stmt = new SQLIStatement(                                                                                                                             \n"
                + "                                      \"insert into $(defaultSchema)$(prefixName)_data (data_id, table_name, event_type, trigger_hist_id, pk_data, old_data, channel_id, transaction_id, external_data, create_time) \" +\n"
                + "                                      \"values (\" +                                                                                                                                                    \n"
                + "                                        \"-1,\" +                                                                                                                                                       \n"
                + "                                        \"'$(targetTableName)',\" +                                                                                                                                     \n"
                + "                                        \"'D',\" +                                                                                                                                                      \n"
                + "                                        \"$(triggerHistoryId),\" +                                                                                                                                      \n"
                + "                                        $(oldKeys),\" +                                                                                                                                                 \n"
                + "                                        $(oldColumns),\" +                                                                                                                                              \n"
                + "                                        \"$(channelExpression),\" +                                                                                                                                     \n"
                + "                                        \"$(txIdExpression),\" +                                                                                                                                        \n"
                + "                                        \"$(externalSelect),\" +                                                                                                                                        \n"
                + "                                        \"NOW()\" +                                                                                                                                                     \n"
                + "                                      \")\"                                                                                                                                                             \n"
                + "                                    );                                                                                                                                                                  \n"
                + "                                    $(setOldKeyValues)                                                                                                                                                  \n"
                + "                                    $(setOldColumnValues)                                                                                                                                               \n"
                + "                                    stmt.execute();                                                                                                                                                     \n"
                + "                                  }                                                                                                                                                                     \n"
                + "                                  $(custom_on_delete_text)                                                                                                                                              \n"
                + "                                END                                                                                                                                                                     \n");
        // Its $(selectColumns) placeholder is the one the createCsv methods replace with their
        // column text.
        sqlTemplates
                .put("initialLoadSqlTemplate",
                        "select $(selectColumns) from $(schemaName)$(tableName) t where $(whereClause)                                                                                                                                  ");

    }

    /**
     * A non-blank schema yields the schema plus a dot, so PUB gives PUB. and the prefix can sit
     * directly before a table name; a blank or null schema gives an empty prefix.
     */
    @Override
    protected String getSourceTablePrefix(Table table) {
        String prefix = getSourceTableSchema(table);
        return StringUtils.isNotBlank(prefix) ? prefix + "." : "";
    }

    /**
     * Same rule, using the schema recorded in the trigger history.
     */
    @Override
    protected String getSourceTablePrefix(TriggerHistory triggerHistory) {
        String prefix = getSourceTableSchema(triggerHistory);
        return StringUtils.isNotBlank(prefix) ? prefix + "." : "";
    }

    /**
     * Applies platform rewrites around the base substitution. Sync conditions and the
     * $(defaultSchema) and $(oldColumns) placeholders are settled first. After the base class
     * fills the rest, the $(set...) placeholders are replaced with bind code, in an order that
     * matches the SQL fragment order of every template, and the parameter counter is reset.
     */
    @Override
    protected String replaceTemplateVariables(DataEventType dml,
            Trigger trigger, TriggerHistory history, Channel channel,
            String tablePrefix, Table originalTable, Table table,
            String defaultCatalog, String defaultSchema, String ddl) {
        
        // The conditions sit inside a Java if in the trigger body, where 1=1 does not compile, so
        // 1=1 becomes true. This changes the Trigger object itself, so later readers of it also
        // see true.
        if ("1=1".equals(trigger.getSyncOnInsertCondition())) {
            trigger.setSyncOnInsertCondition("true");
        }

        if ("1=1".equals(trigger.getSyncOnUpdateCondition())) {
            trigger.setSyncOnUpdateCondition("true");
        }

        if ("1=1".equals(trigger.getSyncOnDeleteCondition())) {
            trigger.setSyncOnDeleteCondition("true");
        }

        // Replaced before the base class runs, so this dotted form is what reaches the _data
        // insert; a schema sym gives sym.$(prefixName)_data.
        ddl = FormatUtils.replace("defaultSchema", defaultSchema + ".", ddl);
        
        // With old-data capture off, the fragment is a double quote followed by null; the template
        // appends a comma, a quote and +, giving Java text that inserts SQL null into old_data
        // with no ? to bind. With capture on, the full old-row column list is built from OLDROW.
        ddl = FormatUtils.replace("oldColumns", trigger.isUseCaptureOldData() ? buildColumnsString(
                "orig", oldTriggerValue, oldColumnPrefix,
                table, table.getColumns(), dml, true, channel, trigger).toString() : "\"null", ddl);
        
        ddl = super.replaceTemplateVariables(dml, trigger, history, channel, tablePrefix,
                originalTable, table, defaultCatalog, defaultSchema, ddl);

        // A null result from the base class is returned as is.
        if(ddl != null) {
            Column[] primaryKeyColumns = table.getPrimaryKeyColumns();
            // Key binds are generated first because the key fragment comes before the row
            // fragments in every template's value list, and paramIndex must follow that order.
            // With an INTEGER key id and a VARCHAR name and old-data capture on, an update trigger
            // binds the old key as 1 and 2, the new columns as 3 to 6 and the old columns as 7 to
            // 10.
            if (ddl.contains("$(setNewKeyValues)")) {
                ddl = FormatUtils.replace("setNewKeyValues",
                        generateJavaToSetValues(newTriggerValue, table, primaryKeyColumns), ddl);
            }
            
            if (ddl.contains("$(setOldKeyValues)")) {
                ddl = FormatUtils.replace("setOldKeyValues",
                        generateJavaToSetValues(oldTriggerValue, table, primaryKeyColumns), ddl);
            }
            
            // All table columns are bound for the new row; each getValue position comes from the
            // table's own column index, not from this array.
            Column[] orderedColumns = table.getColumns();
            if (ddl.contains("$(setColumnValues)")) {
                ddl = FormatUtils.replace("setColumnValues",
                        generateJavaToSetValues(newTriggerValue, table, orderedColumns), ddl);
            }
        
            // Replaced without a contains check: with capture off it becomes empty, matching the
            // null fragment above that leaves no ? to bind.
            ddl = FormatUtils.replace("setOldColumnValues",
                    trigger.isUseCaptureOldData() ? generateJavaToSetValues(oldTriggerValue, table, orderedColumns) : "", ddl);
            
            // Resets the counter so the next trigger's binds start at 1 again.
            paramIndex = 1;
        }
        
        return ddl;
    }
    
    /**
     * Builds the initial-load select for full rows. The base SQL is taken first, then the column
     * list is built in CSV mode so each template reads the aliased column directly, and that list
     * replaces $(selectColumns).
     */
    @Override
    public String createCsvDataSql(Trigger trigger, TriggerHistory triggerHistory, Table table, Channel channel, String whereClause) {
        Column[] columns = table.getColumns();
        String sql = super.createCsvDataSql(trigger, triggerHistory, table, channel, whereClause);
        // The table is copied and filtered by the column and key names recorded in the trigger
        // history, and those columns form the select list.
        table = table.copyAndFilterColumns(triggerHistory.getParsedColumnNames(), triggerHistory.getParsedPkColumnNames(), true, false);
        columns = table.getColumns();
        // The flag is set only around this call. Left on, trigger generation would get column
        // references where it needs ? binds.
        creatingCsvDataSql = true;
        String columnsText = buildColumnsString(symmetricDialect.getInitialLoadTableAlias(), 
                symmetricDialect.getInitialLoadTableAlias(), "", table, columns, DataEventType.INSERT, false, channel, trigger).columnString;
        creatingCsvDataSql = false;
        sql = FormatUtils.replace("selectColumns", columnsText, sql);
        return sql;
    }

    /**
     * Same as createCsvDataSql, but over the primary key columns of the table as given, with no
     * history-based filtering.
     */
    @Override
    public String createCsvPrimaryKeySql(Trigger trigger, TriggerHistory triggerHistory, Table table, Channel channel, String whereClause) {
        Column[] columns = table.getPrimaryKeyColumns();
        String sql = super.createCsvPrimaryKeySql(trigger, triggerHistory, table, channel, whereClause);
        creatingCsvDataSql = true;
        String columnsText = buildColumnsString(symmetricDialect.getInitialLoadTableAlias(), 
            symmetricDialect.getInitialLoadTableAlias(), "", table, columns, DataEventType.INSERT, false, channel, trigger).columnString;
        creatingCsvDataSql = false;
        sql = FormatUtils.replace("selectColumns", columnsText, sql);
        return sql;
    }
    
    /**
     * Emits Java statements that bind the values read from NEWROW or OLDROW to consecutive ?
     * placeholders, advancing paramIndex for each. The setParam count per column must equal the
     * number of ? in that column's template, or every later parameter shifts. LONGVARCHAR and
     * LONGVARBINARY columns fall into an empty branch and get no binds, like the clob and blob
     * templates, which hold no ?.
     */
    private String generateJavaToSetValues(String tableAlias, Table table, Column[] columns) {
        String java = "";
        for (Column column : columns) {
            // Reads the column at its table index plus one, so the column at index 0 is read with
            // getValue(1, ...), together with its mapped type name.
            String getValue = tableAlias + ".getValue(" + (table.getColumnIndex(column) + 1) + ", " + column.getMappedType() + ")";
            
            // Binary: the first ? gets the raw value for the null test, the second the Base64 text
            // of the byte array, matching the dialect's BASE64 encoding; null stays null.
            if(column.getMappedTypeCode() == Types.VARBINARY || column.getMappedTypeCode() == Types.BINARY) {
                java += "stmt.setParam(" + paramIndex++ + ", " + getValue + ");\n";
                java += "stmt.setParam(" + paramIndex++ + ", " + getValue + " == null ? null : java.util.Base64.getEncoder().encodeToString((byte[]) " + getValue + "));\n";
            } else if(column.getMappedTypeCode() == Types.BIT) {
                // Bit: the raw value for the null test, then 1 or 0 as text from the Boolean.
                java += "stmt.setParam(" + paramIndex++ + ", " + getValue + ");\n";
                java += "stmt.setParam(" + paramIndex++ + ", " + getValue + " == null ? null : ((Boolean) " + getValue + " ? \"1\" : \"0\"));\n";
            } else if(column.getMappedTypeCode() == Types.LONGVARCHAR || column.getMappedTypeCode() == Types.LONGVARBINARY) {
                // DO NOTHING
            } else {
                // Every other type binds the same value twice, once for the null test and once for
                // the rendered value.
                java += "stmt.setParam(" + paramIndex++ + ", " + getValue + ");\n";
                java += "stmt.setParam(" + paramIndex++ + ", " + getValue + ");\n";
            }
        }
        
        return java;
    }
    
    /**
     * In trigger mode, joins one filled template per column into Java string-literal lines. Each
     * column opens a quote and ends with the separator token; all but the last also close the
     * quote and add +. For columns a and b without template escaping, the lines read "A||','||" +
     * and "B, where A and B are the filled templates. The trailing token is then cut and the DDL
     * template closes the quote. CSV mode uses the base implementation.
     */
    @Override
    protected ColumnString buildColumnsString(String origTableAlias,
            String tableAlias, String columnPrefix, Table table,
            Column[] orderedColumns, DataEventType dml, boolean isOld,
            Channel channel, Trigger trigger) {
        if(!creatingCsvDataSql) {
            String results = "";
            boolean areThereAnyBlobClobs = false;
            // The separator concatenates a comma between fields; when inserts escape templates,
            // each single quote is doubled, giving ||'',''|| instead of ||','||.
            String lastCommandToken = symmetricDialect.escapesTemplatesForDatabaseInserts()
                ? triggerConcatCharacter + "''," + "''" + triggerConcatCharacter
                : triggerConcatCharacter + "'," + "'" + triggerConcatCharacter;
            for (int i = 0; i < orderedColumns.length; i++) {
                Column column = orderedColumns[i];
                if (column != null) {
                    ColumnString dataString = fillOutColumnTemplate(origTableAlias,
                            tableAlias, columnPrefix, table, column, dml, isOld,
                            channel, trigger, false);
                    // Non-last columns close the literal and add + so Java joins the next line;
                    // the last stays open for the template's closing text.
                    if (i != orderedColumns.length - 1) {
                        results += "\n          \"" + dataString.columnString + lastCommandToken + "\" +";
                    } else {
                        results += "\n          \"" + dataString.columnString + lastCommandToken;
                    }
                    // Records whether any filled template was a lob; the flag is returned
                    // alongside the text.
                    areThereAnyBlobClobs |= dataString.isBlobClob;
                }
            }
            // Only the last column carries a separator that is not wanted; removing it makes that
            // column end directly in the template's own closing text.
            if (results.endsWith(lastCommandToken)) {
                results = results.substring(0, results.length() - lastCommandToken.length());
            }
            
            return new ColumnString(results, areThereAnyBlobClobs);
        } else {
            // The base output here uses templates that adjustColumnTemplate has turned into plain
            // column references.
            return super.buildColumnsString(origTableAlias, tableAlias, columnPrefix, table, orderedColumns, dml, isOld, channel, trigger);
        }
    }
    
    /**
     * The TINYINT swap happens before the CSV conversion below, so the TINYINT template is
     * converted too.
     */
    @Override
    protected String adjustColumnTemplate(String template, int columnTypeCode) {
        if(columnTypeCode == Types.TINYINT) {
            template = tinyIntColumnTemplate;
        }
        
        if(creatingCsvDataSql) {
            // Each ? becomes $(tableAlias)."$(columnName)", left as placeholders for later
            // substitution; the escaped quotes meant for a Java literal then become plain quotes.
            template = template.replace("?", "$(tableAlias).\"$(columnName)\"");
            // The second pass is needed for the quote escape in the string template, whose text
            // holds three backslashes and a quote. The first pass leaves two backslashes and a
            // quote, which still contains a backslash-quote pair. The second leaves one backslash
            // and a quote, so the SQL replaces each double quote with backslash-quote.
            template = template.replace("\\\"", "\"");
            template = template.replace("\\\"", "\"");
        }
        
        return template;
    }
}
