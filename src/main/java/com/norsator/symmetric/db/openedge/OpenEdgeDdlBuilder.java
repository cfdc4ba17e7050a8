/*
 * Builds DDL for the database named "openedge", which has no native auto-increment. Each
 * auto-increment column gets a sequence in PUB and a BEFORE INSERT trigger written in Java. The
 * column default is -1, and the trigger replaces -1 with the sequence's next value. Table create
 * and drop, and column add, remove and auto-increment changes, therefore write or drop the
 * sequence and trigger together. processTableStructureChanges handles most column changes with
 * this database's ALTER COLUMN forms. It removes each one it handles, so the base class only
 * processes the changes that remain.
 */
package com.norsator.symmetric.db.openedge;

import java.sql.Types;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.norsator.db.alter.AddColumnChange;
import org.norsator.db.alter.ColumnAutoIncrementChange;
import org.norsator.db.alter.ColumnDataTypeChange;
import org.norsator.db.alter.ColumnDefaultValueChange;
import org.norsator.db.alter.ColumnRequiredChange;
import org.norsator.db.alter.ColumnSizeChange;
import org.norsator.db.alter.RemoveColumnChange;
import org.norsator.db.alter.TableChange;
import org.norsator.db.model.Column;
import org.norsator.db.model.Database;
import org.norsator.db.model.Table;
import org.norsator.db.platform.AbstractDdlBuilder;

public class OpenEdgeDdlBuilder extends AbstractDdlBuilder {

    /**
     * Both prefixes go to getConstraintName with the same table and column, so every
     * auto-increment column has exactly one matching trigger and sequence name.
     */
    protected final static String PREFIX_TRIGGER = "TRG";
    protected final static String PREFIX_SEQUENCE = "SEQ";

    public OpenEdgeDdlBuilder(String databaseName) {
        super(databaseName);

        // Generated names, including trigger and sequence names, must fit in 32 characters.
        databaseInfo.setMaxIdentifierLength(32);
        databaseInfo.setDelimiterToken("\"");
        // Types with no native counterpart are stored as BLOB and read back as LONGVARBINARY.
        databaseInfo.addNativeTypeMapping(Types.ARRAY, "BLOB", Types.LONGVARBINARY);
        databaseInfo.addNativeTypeMapping(Types.BIT, "BIT");
        databaseInfo.addNativeTypeMapping(Types.BLOB, "BLOB", Types.LONGVARBINARY);
        databaseInfo.addNativeTypeMapping(Types.CLOB, "LVARCHAR", Types.LONGVARCHAR);
        databaseInfo.addNativeTypeMapping(Types.DECIMAL, "NUMBER", Types.NUMERIC);
        databaseInfo.addNativeTypeMapping(Types.DISTINCT, "BLOB", Types.LONGVARBINARY);
        databaseInfo.addNativeTypeMapping(Types.DOUBLE, "DOUBLE PRECISION", Types.DOUBLE);
        databaseInfo.addNativeTypeMapping(Types.FLOAT, "FLOAT", Types.DOUBLE);
        databaseInfo.addNativeTypeMapping(Types.JAVA_OBJECT, "BLOB", Types.LONGVARBINARY);
        databaseInfo.addNativeTypeMapping(Types.LONGVARBINARY, "LVARBINARY", Types.LONGVARBINARY);
        databaseInfo.addNativeTypeMapping(Types.LONGVARCHAR, "LVARCHAR", Types.LONGVARCHAR);
        databaseInfo.addNativeTypeMapping(Types.NULL, "BLOB", Types.LONGVARBINARY);
        databaseInfo.addNativeTypeMapping(Types.OTHER, "BLOB", Types.LONGVARBINARY);
        databaseInfo.addNativeTypeMapping(Types.REF, "BLOB", Types.LONGVARBINARY);
        databaseInfo.addNativeTypeMapping(Types.STRUCT, "BLOB", Types.LONGVARBINARY);
        // -101 and -102 are the timestamp with time zone type codes
        databaseInfo.addNativeTypeMapping(-101, "TIMESTAMP WITH TIME ZONE");
        // The second timestamp-with-time-zone code maps to the same native type but is reported
        // back as -101.
        databaseInfo.addNativeTypeMapping(-102, "TIMESTAMP WITH TIME ZONE", -101);

        // BOOLEAN is stored as BIT
        databaseInfo.addNativeTypeMapping("BOOLEAN", "BIT", "BIT");

        // map DATALINK explicitly to a type with corresponding jdbctype
        databaseInfo.addNativeTypeMapping("DATALINK", "BLOB", "LONGVARBINARY");

        // national character types map to their non-national counterparts
        databaseInfo.addNativeTypeMapping(Types.NVARCHAR, "VARCHAR", Types.VARCHAR);
        databaseInfo.addNativeTypeMapping(Types.LONGNVARCHAR, "LVARCHAR", Types.LONGVARCHAR);
        databaseInfo.addNativeTypeMapping(Types.NCHAR, "CHAR", Types.CHAR);

        // A size of 1 is used for character and binary columns that declare no size.
        databaseInfo.setDefaultSize(Types.CHAR, 1);
        databaseInfo.setDefaultSize(Types.VARCHAR, 1);
        databaseInfo.setDefaultSize(Types.BINARY, 1);
        databaseInfo.setDefaultSize(Types.VARBINARY, 1);

        // Long text and binary types get no explicit NULL default in column definitions.
        databaseInfo.setHasNullDefault(Types.LONGVARCHAR, false);
        databaseInfo.setHasNullDefault(Types.LONGVARBINARY, false);
        databaseInfo.setHasNullDefault(Types.CLOB, false);
        databaseInfo.setHasNullDefault(Types.BLOB, false);

        // Marks that trigger bodies are Java code, as in the IMPORT/BEGIN/END blocks this class
        // writes.
        databaseInfo.setTriggersContainJava(true);
        databaseInfo.setDefaultValuesForLongTypesSupported(false);
        databaseInfo.setNonBlankCharColumnSpacePadded(true);
        databaseInfo.setBlankCharColumnSpacePadded(true);
        databaseInfo.setCharColumnSpaceTrimmed(true);
        databaseInfo.setEmptyStringNulled(false);
        databaseInfo.setRequiresAutoCommitForDdl(true);
        // Binary literals are written in the form x '...'.
        databaseInfo.setBinaryQuoteStart("x '");
        databaseInfo.setBinaryQuoteEnd("'");
    }

    @Override
    protected String getFullyQualifiedTableNameShorten(Table table) {
        // Only the schema and the table name are used, each delimited and joined by the schema
        // separator; when the schema is blank, the delimited table name alone is returned.
        String result = "";

        if (StringUtils.isNotBlank(table.getSchema())) {
            result += getDelimitedIdentifier(table.getSchema()).concat(databaseInfo.getSchemaSeparator());
        }
        result += getDelimitedIdentifier(getTableName(table.getName()));
        return result;
    }

    @Override
    protected void createTable(Table table, StringBuilder ddl, boolean temporary, boolean recreate) {
        // A sequence is written before the table only when it is neither temporary nor recreated.
        // dropTable also skips dropping sequences in the recreate case, so the existing sequence
        // is kept. Triggers are written after the table for every non-temporary table, including
        // recreates.
        Column[] columns = table.getAutoIncrementColumns();

        if (!temporary && !recreate) {
            for (int idx = 0; idx < columns.length; idx++) {
                createAutoIncrementSequence(table, columns[idx], ddl);
            }
        }
        super.createTable(table, ddl, temporary, recreate);
        if (!temporary) {
            for (int idx = 0; idx < columns.length; idx++) {
                // NEWROW positions are 1-based, so a column at index 0 is read and set at position
                // 1.
                createAutoIncrementTrigger(table, columns[idx], table.getColumnIndex(columns[idx]) + 1, ddl);
            }

        }
    }

    @Override
    protected void dropTable(Table table, StringBuilder ddl, boolean temporary, boolean recreate) {
        // Each trigger is dropped before its sequence, because the trigger body selects NEXTVAL
        // from that sequence.
        if (!temporary && !recreate) {
            Column[] columns = table.getAutoIncrementColumns();

            for (int idx = 0; idx < columns.length; idx++) {
                dropAutoIncrementTrigger(table, columns[idx], ddl);
                dropAutoIncrementSequence(table, columns[idx], ddl);
            }
        }

        super.dropTable(table, ddl, temporary, recreate);
    }

    public String getSqlType(Column column) {
        String sqlType = super.getSqlType(column);
        // Long character and binary types get a fixed maximum size appended; e.g. LVARCHAR becomes
        // LVARCHAR(1073741823).
        if ("LVARCHAR".equals(sqlType) || "LVARBINARY".equals(sqlType)) {
            sqlType += "(1073741823)";
        } else if ("timestamp_timezone(32)".equals(sqlType)) {
            sqlType = "timestamp with time zone";
        }
        return sqlType;
    }

    /**
     * The sequence is always created in schema PUB, whatever the table's schema; the trigger's
     * NEXTVAL query uses the same PUB prefix.
     */
    protected void createAutoIncrementSequence(Table table, Column autoIncrementColumn, StringBuilder ddl) {
        ddl.append("CREATE SEQUENCE PUB.");
        printIdentifier(getConstraintName(PREFIX_SEQUENCE, table, autoIncrementColumn.getName(), null),
                ddl);
        printEndOfStatement(ddl);
    }

    /**
     * The generated trigger reads the column from NEWROW before insert. Only when the value is -1,
     * the default written for auto-increment columns, does it fetch NEXTVAL and store it, so
     * explicitly supplied ids are kept.
     */
    protected void createAutoIncrementTrigger(Table table, Column autoIncrementColumn, int index, StringBuilder ddl) {
        String triggerName = getConstraintName(PREFIX_TRIGGER, table, autoIncrementColumn.getName(), null);
        String sequenceName = getConstraintName(PREFIX_SEQUENCE, table, autoIncrementColumn.getName(), null);
        String type = autoIncrementColumn.getMappedType();
        // A BIGINT column is read as Long; any other mapped type is cast to int, with the type
        // name passed to getValue.
        boolean isBigInt = type.equals("BIGINT");
        ddl.append("CREATE TRIGGER ");
        printlnIdentifier(triggerName, ddl);

        ddl.append("BEFORE INSERT ON ");
        ddl.append(getFullyQualifiedTableNameShorten(table));
        println(" REFERENCING NEWROW FOR EACH ROW", ddl);
        println("IMPORT", ddl);
        println("import java.sql.*;;", ddl);
        println("BEGIN", ddl);
        if (isBigInt) {
            println("Long id = (Long) NEWROW.getValue(" + index + ", BIGINT);;", ddl);
        } else {
            println("int id = (int) NEWROW.getValue(" + index + ", " + type + ");;", ddl);
        }
        println("if (id == -1) {", ddl);
        println("SQLCursor cursor = new SQLCursor(\"SELECT PUB." + sequenceName + ".NEXTVAL FROM SYSPROGRESS.SYSCALCTABLE\");;", ddl);
        println("cursor.open();;", ddl);
        println("cursor.fetch();;", ddl);
        // NEXTVAL is always read as Long; for non-BIGINT columns it is narrowed with intValue()
        // before it is stored.
        println("Long newId = (Long) cursor.getValue(1, BIGINT);;", ddl);
        println("cursor.close();;", ddl);
        if (isBigInt) {
            println("NEWROW.setValue(" + index + ", newId);;", ddl);
        } else {
            println("NEWROW.setValue(" + index + ", newId.intValue());;", ddl);
        }
        println("}", ddl);
        ddl.append("END");
        printEndOfStatement(ddl);
    }

    protected void dropAutoIncrementSequence(Table table, Column autoIncrementColumn, StringBuilder ddl) {
        ddl.append("DROP SEQUENCE PUB.");
        printIdentifier(getConstraintName(PREFIX_SEQUENCE, table, autoIncrementColumn.getName(), null), ddl);
        printEndOfStatement(ddl);
    }

    protected void dropAutoIncrementTrigger(Table table, Column autoIncrementColumn, StringBuilder ddl) {
        ddl.append("DROP TRIGGER ");
        printIdentifier(getConstraintName(PREFIX_TRIGGER, table, autoIncrementColumn.getName(), null),
                ddl);
        printEndOfStatement(ddl);
    }

    /**
     * No identity clause is written, because auto-increment comes from the sequence and trigger
     * pair.
     */
    protected void writeColumnAutoIncrementStmt(Table table, Column column, StringBuilder ddl) {
        // intentionally left empty
    }

    @Override
    protected void writeColumnDefaultValue(Table table, Column column, StringBuilder ddl) {
        // Auto-increment columns always get -1 as their default, the marker value the generated
        // trigger checks for.
        if (ArrayUtils.contains(table.getAutoIncrementColumns(), column)) {
            ddl.append("-1");
        } else {
            printDefaultValue(getNativeDefaultValue(column), column, ddl);
        }
    }

    @Override
    protected boolean shouldUseQuotes(String defaultValue, Column column) {
        // Parentheses that wrap the whole mapped value are stripped repeatedly, e.g.
        // "((SYSTIMESTAMP))" becomes "SYSTIMESTAMP". A value starting with SYSTIME is then left
        // unquoted even when the base class would quote it.
        String defaultValueStr = mapDefaultValue(defaultValue, column);
        // remove nested parens
        while (defaultValueStr != null && defaultValueStr.startsWith("(") && defaultValueStr.endsWith(")")) {
            defaultValueStr = defaultValueStr.substring(1, defaultValueStr.length() - 1);
        }
        return super.shouldUseQuotes(defaultValue, column)
                && !defaultValueStr.trim().toUpperCase().startsWith("SYSTIME");
    }

    @Override
    protected void processTableStructureChanges(Database currentModel, Database desiredModel,
            Table sourceTable, Table targetTable, List<TableChange> changes, StringBuilder ddl) {
        // Every change handled here is removed from the list so that the base class does not write
        // it again. Size changes stay in the list when processChange returns false. Default,
        // required, add and remove changes are always removed, and auto-increment changes are
        // always removed because their handler returns true.
        Iterator<TableChange> changeIt = changes.iterator();

        while (changeIt.hasNext()) {
            TableChange change = changeIt.next();
            if (change instanceof ColumnSizeChange) {
                if (processChange(currentModel, desiredModel, (ColumnSizeChange) change, ddl)) {
                    changeIt.remove();
                }
            } else if (change instanceof ColumnDefaultValueChange) {
                processChange(currentModel, desiredModel, (ColumnDefaultValueChange) change, ddl);
                changeIt.remove();
            } else if (change instanceof ColumnAutoIncrementChange) {
                if (processChange(currentModel, desiredModel, (ColumnAutoIncrementChange) change, ddl)) {
                    changeIt.remove();
                }
            } else if (change instanceof ColumnRequiredChange) {
                processChange(currentModel, desiredModel, (ColumnRequiredChange) change, ddl);
                changeIt.remove();
            } else if (change instanceof AddColumnChange) {
                processChange(currentModel, desiredModel, (AddColumnChange) change, ddl);
                changeIt.remove();
            } else if (change instanceof RemoveColumnChange) {
                processChange(currentModel, desiredModel, (RemoveColumnChange) change, ddl);
                changeIt.remove();
            }
        }

        super.processTableStructureChanges(currentModel, desiredModel, sourceTable, targetTable, changes,
                ddl);
    }

    protected boolean processChange(Database currentModel, Database desiredModel, ColumnSizeChange change,
            StringBuilder ddl) {
        Column column = change.getChangedColumn();
        // Only character and binary types are resized with SET PRO_SQL_WIDTH; for any other type
        // the method returns false, and the change stays in the list for the base class.
        int type = column.getMappedTypeCode();
        if (type == Types.CHAR || type == Types.VARCHAR || type == Types.LONGVARCHAR
                || type == Types.BINARY || type == Types.VARBINARY || type == Types.LONGVARBINARY) {
            writeTableAlterStmt(change.getChangedTable(), ddl);
            ddl.append(" ALTER COLUMN ");
            printIdentifier(getColumnName(column), ddl);
            ddl.append(" SET PRO_SQL_WIDTH ");
            ddl.append(change.getNewSize());
            printEndOfStatement(ddl);
            return true;
        }
        return false;
    }

    protected void processChange(Database currentModel, Database desiredModel,
            ColumnDefaultValueChange change, StringBuilder ddl) {
        writeTableAlterStmt(change.getChangedTable(), ddl);
        ddl.append(" ALTER COLUMN ");
        Column column = change.getChangedColumn();
        // The new default is stored on the column before it is written, because
        // writeColumnDefaultValue reads it from the column; auto-increment columns still get -1.
        column.setDefaultValue(change.getNewDefaultValue());
        printIdentifier(getColumnName(column), ddl);
        ddl.append(" SET DEFAULT ");
        writeColumnDefaultValue(change.getChangedTable(), column, ddl);
        printEndOfStatement(ddl);
    }

    protected boolean processChange(Database currentModel, Database desiredModel,
            ColumnAutoIncrementChange change, StringBuilder ddl) {

        // auto increment is emulated with a sequence and trigger, so toggling it drops or creates them
        boolean autoIncrement = !change.getColumn().isAutoIncrement();
        Table table = change.getChangedTable();
        Column column = change.getColumn();

        // The column still holds its flag from before the change, so the negation gives the target
        // state: a column that was auto-increment has its trigger and then its sequence dropped,
        // otherwise both are created.
        if (! autoIncrement) {
            dropAutoIncrementTrigger(table, column, ddl);
            dropAutoIncrementSequence(table, column, ddl);
        } else {
            createAutoIncrementSequence(table, column, ddl);
            // The trigger position is the column's 0-based index in the table plus one.
            createAutoIncrementTrigger(table, column, table.getColumnIndex(column) + 1, ddl);
        }

        return true;
    }

    protected void processChange(Database currentModel, Database desiredModel, ColumnRequiredChange change,
            StringBuilder ddl) {
        // As with auto-increment, the column's current flag is negated to get the target state, so
        // a column that allowed nulls gets SET NOT NULL.
        boolean required = !change.getChangedColumn().isRequired();
        writeTableAlterStmt(change.getChangedTable(), ddl);
        ddl.append(" ALTER COLUMN ");
        Column column = change.getChangedColumn();
        printIdentifier(getColumnName(column), ddl);
        if (required) {
            ddl.append(" SET NOT NULL");
        } else {
            ddl.append(" SET NULL");
        }
        printEndOfStatement(ddl);
    }

    /**
     * Changes the column's stored type with SET PRO_DATA_TYPE BIGINT and always returns true.
     */
    protected boolean writeAlterColumnDataTypeToBigInt(ColumnDataTypeChange change, StringBuilder ddl) {
        writeTableAlterStmt(change.getChangedTable(), ddl);
        ddl.append(" ALTER COLUMN ");
        Column column = change.getChangedColumn();
        printIdentifier(getColumnName(column), ddl);
        ddl.append(" SET PRO_DATA_TYPE BIGINT");
        printEndOfStatement(ddl);

        return true;
    }

    protected void processChange(Database currentModel, Database desiredModel, AddColumnChange change,
            StringBuilder ddl) {
        // The ALTER TABLE names only the schema and the table, through
        // getFullyQualifiedTableNameShorten.
        ddl.append("ALTER TABLE ");
        ddl.append(getFullyQualifiedTableNameShorten(change.getChangedTable()));
        printIndent(ddl);
        ddl.append("ADD ");
        writeColumn(change.getChangedTable(), change.getNewColumn(), ddl);
        printEndOfStatement(ddl);

        if (change.getNewColumn().isAutoIncrement()) {
            createAutoIncrementSequence(change.getChangedTable(), change.getNewColumn(), ddl);
            // The column count is read before change.apply adds the new column to the model, so
            // count + 1 is the 1-based position of the appended column; e.g. a table with 3
            // columns gives position 4.
            createAutoIncrementTrigger(change.getChangedTable(), change.getNewColumn(),
                    change.getChangedTable().getColumnCount() + 1, ddl);
        }

        // Applying the change to currentModel lets later changes and steps see the added column.
        change.apply(currentModel, delimitedIdentifierModeOn);
    }

    protected void processChange(Database currentModel, Database desiredModel, RemoveColumnChange change,
            StringBuilder ddl) {

        // The trigger and sequence are dropped before the column, since the trigger refers to that
        // column's position.
        if (change.getColumn().isAutoIncrement()) {
            dropAutoIncrementTrigger(change.getChangedTable(), change.getColumn(), ddl);
            dropAutoIncrementSequence(change.getChangedTable(), change.getColumn(), ddl);
        }

        ddl.append("ALTER TABLE ");
        ddl.append(getFullyQualifiedTableNameShorten(change.getChangedTable()));
        printIndent(ddl);
        ddl.append("DROP COLUMN ");
        printIdentifier(getColumnName(change.getColumn()), ddl);
        printEndOfStatement(ddl);

        // Removes the column from currentModel so that the model matches the DDL written so far.
        change.apply(currentModel, delimitedIdentifierModeOn);
    }

}
