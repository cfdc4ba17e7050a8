// Stand-in for the host engine's database layer: the common part of every platform (models, DML, values, permission checks).
package org.norsator.db.platform;

import java.math.BigDecimal;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.norsator.db.model.Column;
import org.norsator.db.model.Database;
import org.norsator.db.model.ForeignKey;
import org.norsator.db.model.IIndex;
import org.norsator.db.model.IndexColumn;
import org.norsator.db.model.PlatformColumn;
import org.norsator.db.model.Reference;
import org.norsator.db.model.Table;
import org.norsator.db.model.Transaction;
import org.norsator.db.model.TypeMap;
import org.norsator.db.sql.DmlStatement;
import org.norsator.db.sql.DmlStatementOptions;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.Row;
import org.norsator.db.sql.SqlException;
import org.norsator.db.sql.SqlScript;
import org.norsator.db.sql.SqlTemplateSettings;
import org.norsator.db.util.BinaryEncoding;

public abstract class AbstractDatabasePlatform implements IDatabasePlatform {

    protected static final String PERMISSION_TEST_TABLE = "SYM_PERMISSION_TEST";

    protected IDdlBuilder ddlBuilder;
    protected IDdlReader ddlReader;
    protected String defaultCatalog;
    protected String defaultSchema;
    protected boolean supportsTruncate = true;
    protected SqlTemplateSettings settings;
    protected Map<String, Table> tableCache = new HashMap<String, Table>();
    protected Boolean storesUpperCaseIdentifiers;
    protected Boolean storesLowerCaseIdentifiers;

    public AbstractDatabasePlatform(SqlTemplateSettings settings) {
        this.settings = settings == null ? new SqlTemplateSettings() : settings;
    }

    public AbstractDatabasePlatform() {
        this(null);
    }

    public abstract String getName();

    public abstract String getDefaultCatalog();

    public abstract String getDefaultSchema();

    public abstract <T> T getDataSource();

    public abstract ISqlTemplate getSqlTemplate();

    public ISqlTemplate getSqlTemplateDirty() {
        return getSqlTemplate();
    }

    public IDdlBuilder getDdlBuilder() { return ddlBuilder; }
    public IDdlReader getDdlReader() { return ddlReader; }

    public DatabaseInfo getDatabaseInfo() {
        return ddlBuilder.getDatabaseInfo();
    }

    public SqlTemplateSettings getSettings() { return settings; }

    public Database readDatabase(String catalog, String schema, String[] tableTypes) {
        return ddlReader.readTables(catalog, schema, tableTypes);
    }

    public Table readTableFromDatabase(String catalog, String schema, String tableName) {
        return ddlReader.readTable(catalog, schema, tableName);
    }

    public Table getTableFromCache(String tableName, boolean forceReread) {
        return getTableFromCache(null, null, tableName, forceReread);
    }

    public Table getTableFromCache(String catalogName, String schemaName, String tableName, boolean forceReread) {
        String key = Table.getFullyQualifiedTableName(catalogName, schemaName, tableName).toLowerCase();
        synchronized (tableCache) {
            Table table = forceReread ? null : tableCache.get(key);
            if (table == null) {
                table = readTableFromDatabase(catalogName, schemaName, tableName);
                if (table != null) {
                    tableCache.put(key, table);
                } else {
                    tableCache.remove(key);
                }
            }
            return table;
        }
    }

    public void resetCachedTableModel() {
        synchronized (tableCache) {
            tableCache.clear();
        }
    }

    public void createDatabase(Database targetDatabase, boolean dropTablesFirst, boolean continueOnError) {
        String ddl = ddlBuilder.createTables(targetDatabase, dropTablesFirst);
        SqlScript script = new SqlScript(ddl, getSqlTemplate(), !continueOnError, null);
        script.setFailOnDrop(false);
        script.execute(true);
        resetCachedTableModel();
    }

    /** Reads the tables the desired model names and runs the DDL that brings them to it. */
    public void alterDatabase(Database desiredDatabase, boolean continueOnError, IAlterDatabaseInterceptor... interceptors) {
        Database currentDatabase = new Database();
        for (Table desired : desiredDatabase.getTables()) {
            Table current = readTableFromDatabase(desired.getCatalog(), desired.getSchema(), desired.getName());
            if (current != null) {
                currentDatabase.addTable(current);
            }
        }
        String ddl = ddlBuilder.alterDatabase(currentDatabase, desiredDatabase, interceptors);
        new SqlScript(ddl, getSqlTemplate(), !continueOnError, null).execute(true);
        resetCachedTableModel();
    }

    /** Changes the case of table and column names to the case the database stores unquoted names in. */
    public void alterCaseToMatchDatabaseDefaultCase(Database database) {
        for (Table table : database.getTables()) {
            table.setName(alterCaseToMatchDatabaseDefaultCase(table.getName()));
            for (Column column : table.getColumns()) {
                column.setName(alterCaseToMatchDatabaseDefaultCase(column.getName()));
            }
            for (IIndex index : table.getIndices()) {
                index.setName(alterCaseToMatchDatabaseDefaultCase(index.getName()));
                for (IndexColumn column : index.getColumns()) {
                    column.setName(alterCaseToMatchDatabaseDefaultCase(column.getName()));
                }
            }
            for (ForeignKey fk : table.getForeignKeys()) {
                fk.setName(alterCaseToMatchDatabaseDefaultCase(fk.getName()));
                fk.setForeignTableName(alterCaseToMatchDatabaseDefaultCase(fk.getForeignTableName()));
                for (Reference reference : fk.getReferences()) {
                    reference.setLocalColumnName(alterCaseToMatchDatabaseDefaultCase(reference.getLocalColumnName()));
                    reference.setForeignColumnName(alterCaseToMatchDatabaseDefaultCase(reference.getForeignColumnName()));
                }
            }
        }
    }

    public String alterCaseToMatchDatabaseDefaultCase(String value) {
        if (value == null) {
            return null;
        } else if (isStoresUpperCaseIdentifiers()) {
            return value.toUpperCase();
        } else if (isStoresLowerCaseIdentifiers()) {
            return value.toLowerCase();
        }
        return value;
    }

    public boolean isStoresUpperCaseIdentifiers() {
        return storesUpperCaseIdentifiers != null && storesUpperCaseIdentifiers;
    }

    public boolean isStoresLowerCaseIdentifiers() {
        return storesLowerCaseIdentifiers != null && storesLowerCaseIdentifiers;
    }

    public Table makeAllColumnsPrimaryKeys(Table table) {
        Table result = table.copy();
        for (Column column : result.getColumns()) {
            if (!isLob(column)) {
                column.setPrimaryKey(true);
            }
        }
        return result;
    }

    public DmlStatement createDmlStatement(DmlStatementOptions options) {
        if (options.getDatabaseInfo() == null) {
            options.databaseInfo(getDatabaseInfo());
        }
        return DmlStatementFactory.getInstance().create(getName(), options);
    }

    public DmlStatement createDmlStatement(DmlStatement.DmlType dmlType, Table table, String textColumnExpression) {
        return createDmlStatement(dmlType, table.getCatalog(), table.getSchema(), table.getName(),
                table.getPrimaryKeyColumns(), table.getColumns(), null, textColumnExpression);
    }

    public DmlStatement createDmlStatement(DmlStatement.DmlType dmlType, String catalogName, String schemaName,
            String tableName, Column[] keys, Column[] columns, boolean[] nullKeyValues, String textColumnExpression) {
        DmlStatementOptions options = new DmlStatementOptions(dmlType, tableName).catalogName(catalogName)
                .schemaName(schemaName).keys(keys).columns(columns).nullKeyValues(nullKeyValues)
                .textColumnExpression(textColumnExpression).databaseInfo(getDatabaseInfo())
                .quotedIdentifiers(ddlBuilder.isDelimitedIdentifierModeOn());
        return createDmlStatement(options);
    }

    /** Turns text values into the Java values the columns take. */
    public Object[] getObjectValues(BinaryEncoding encoding, String[] values, Column[] orderedMetaData) {
        Object[] objects = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            Column column = orderedMetaData != null && i < orderedMetaData.length ? orderedMetaData[i] : null;
            objects[i] = column == null ? values[i] : getObjectValue(values[i], column, encoding);
        }
        return objects;
    }

    /** Turns text values into Java values by the types of the table's columns of those names. */
    public Object[] getObjectValues(BinaryEncoding encoding, Table table, String[] columnNames, String[] values) {
        Column[] metaData = new Column[columnNames.length];
        for (int i = 0; i < columnNames.length; i++) {
            metaData[i] = table.findColumn(columnNames[i], false);
        }
        return getObjectValues(encoding, values, metaData);
    }

    /** Records on each column the native type this platform gives it, under the platform's name. */
    public void makePlatformSpecific(Database database) {
        DatabaseInfo info = getDatabaseInfo();
        for (Table table : database.getTables()) {
            for (Column column : table.getColumns()) {
                if (column.findPlatformColumn(getName()) == null) {
                    String type = info.getNativeType(column.getMappedTypeCode());
                    column.addPlatformColumn(new PlatformColumn(getName(), type == null ? column.getMappedType() : type,
                            column.getSizeAsInt(), column.getScale(), column.getDefaultValue()));
                }
            }
        }
    }

    protected Object getObjectValue(String value, Column column, BinaryEncoding encoding) {
        if (value == null) {
            return null;
        }
        int type = column.getMappedTypeCode();
        try {
            switch (type) {
                case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER:
                    return Integer.valueOf(value.trim());
                case Types.BIGINT:
                    return Long.valueOf(value.trim());
                case Types.DECIMAL: case Types.NUMERIC: case Types.REAL: case Types.FLOAT: case Types.DOUBLE:
                    return new BigDecimal(value.trim());
                case Types.BIT: case Types.BOOLEAN:
                    return value.equals("1") || value.equalsIgnoreCase("true");
                case Types.DATE:
                    return java.sql.Date.valueOf(value.trim().substring(0, 10));
                case Types.TIME:
                    return java.sql.Time.valueOf(value.trim());
                case Types.TIMESTAMP:
                    return java.sql.Timestamp.valueOf(value.trim().length() == 10 ? value.trim() + " 00:00:00" : value.trim());
                case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
                    if (encoding == BinaryEncoding.HEX) {
                        return Hex.decodeHex(value);
                    } else if (encoding == BinaryEncoding.BASE64) {
                        return Base64.getDecoder().decode(value);
                    }
                    return value.getBytes(java.nio.charset.StandardCharsets.UTF_8);
                default:
                    return value;
            }
        } catch (DecoderException | IllegalArgumentException e) {
            throw new SqlException("Could not convert '" + value + "' for column " + column.getName(), e);
        }
    }

    /** The row's values as text; with indexByPosition the row is read by column position, not by name. */
    public String[] getStringValues(BinaryEncoding encoding, Column[] metaData, Row row, boolean useVariableDates,
            boolean indexByPosition) {
        String[] values = new String[metaData.length];
        List<Object> byPosition = indexByPosition ? new ArrayList<Object>(row.values()) : null;
        for (int i = 0; i < metaData.length; i++) {
            Object value = indexByPosition ? (i < byPosition.size() ? byPosition.get(i) : null) : row.get(metaData[i].getName());
            values[i] = toText(value, metaData[i], encoding);
        }
        return values;
    }

    protected String toText(Object value, Column column, BinaryEncoding encoding) {
        if (value == null) {
            return null;
        } else if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            if (encoding == BinaryEncoding.HEX) {
                return Hex.encodeHexString(bytes);
            } else if (encoding == BinaryEncoding.BASE64) {
                return Base64.getEncoder().encodeToString(bytes);
            }
            return new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
        } else if (value instanceof java.sql.Date) {
            return value.toString();
        } else if (value instanceof java.util.Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format((java.util.Date) value);
        } else if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        } else if (value instanceof Boolean && TypeMap.isNumericType(column.getMappedTypeCode())) {
            return ((Boolean) value) ? "1" : "0";
        }
        return value.toString();
    }

    /** The row as one CSV line: values quoted with double quotes, nulls left empty. */
    public String getCsvStringValue(BinaryEncoding encoding, Column[] metaData, Row row,
            boolean[] isColumnPositionUsingTemplate) {
        String[] values = getStringValues(encoding, metaData, row, false, false);
        StringBuilder csv = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                csv.append(",");
            }
            if (isColumnPositionUsingTemplate != null && i < isColumnPositionUsingTemplate.length
                    && isColumnPositionUsingTemplate[i]) {
                csv.append(values[i]);
            } else if (values[i] != null) {
                csv.append('"').append(values[i].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            }
        }
        return csv.toString();
    }

    public boolean isLob(Column column) {
        int type = column.getMappedTypeCode();
        return type == Types.CLOB || type == Types.NCLOB || type == Types.BLOB || type == Types.LONGVARBINARY
                || type == Types.LONGVARCHAR || type == Types.LONGNVARCHAR;
    }

    public boolean canColumnBeUsedInWhereClause(Column column) {
        return true;
    }

    public List<Transaction> getTransactions() {
        return new ArrayList<Transaction>();
    }

    public List<PermissionResult> checkSymTablePermissions(PermissionType... permissionTypes) {
        List<PermissionResult> results = new ArrayList<PermissionResult>();
        Database database = getPermissionTestDatabase();
        dropPermissionTestTable();
        for (PermissionType type : permissionTypes) {
            switch (type) {
                case CREATE_TABLE:
                    results.add(getCreateSymTablePermission(database));
                    break;
                case ALTER_TABLE:
                    results.add(getAlterSymTablePermission(database));
                    break;
                case DROP_TABLE:
                    results.add(getDropSymTablePermission());
                    break;
                case CREATE_TRIGGER:
                    results.add(getCreateSymTriggerPermission());
                    break;
                case DROP_TRIGGER:
                    results.add(getDropSymTriggerPermission());
                    break;
                case LOG_MINE:
                    results.add(getLogMinePermission());
                    break;
                default:
                    break;
            }
        }
        dropPermissionTestTable();
        return results;
    }

    protected Database getPermissionTestDatabase() {
        Table table = new Table(PERMISSION_TEST_TABLE);
        Column id = new Column("TEST_ID");
        id.setMappedType("INTEGER");
        id.setPrimaryKey(true);
        id.setRequired(true);
        Column value = new Column("TEST_VALUE");
        value.setMappedType("VARCHAR");
        value.setSize("50");
        table.addColumn(id);
        table.addColumn(value);
        Database database = new Database();
        database.addTable(table);
        alterCaseToMatchDatabaseDefaultCase(database);
        return database;
    }

    private void dropPermissionTestTable() {
        Database database = getPermissionTestDatabase();
        if (readTableFromDatabase(null, null, database.getTables()[0].getName()) != null) {
            try {
                runDdl(ddlBuilder.dropTables(database));
            } catch (RuntimeException e) {
                // a table we may not drop is reported by the drop check itself
            }
        }
    }

    protected PermissionResult runPermissionCheck(PermissionType type, String ddl) {
        PermissionResult result = new PermissionResult(type, ddl);
        try {
            runDdl(ddl);
            result.setStatus(PermissionResult.Status.PASS);
        } catch (SqlException e) {
            result.setException(e);
            result.setSolution("Grant " + type.name().replace('_', ' ') + " permission");
        }
        return result;
    }

    private void runDdl(String ddl) {
        new SqlScript(ddl, getSqlTemplate(), true, null).execute(true);
    }

    protected PermissionResult getCreateSymTablePermission(Database database) {
        return runPermissionCheck(PermissionType.CREATE_TABLE, ddlBuilder.createTables(database, false));
    }

    protected PermissionResult getAlterSymTablePermission(Database database) {
        Database desired = database.clone();
        Column column = new Column(alterCaseToMatchDatabaseDefaultCase("TEST_ALTER"));
        column.setMappedType("VARCHAR");
        column.setSize("50");
        desired.getTables()[0].addColumn(column);
        return runPermissionCheck(PermissionType.ALTER_TABLE, ddlBuilder.alterDatabase(database, desired));
    }

    protected PermissionResult getDropSymTablePermission() {
        return runPermissionCheck(PermissionType.DROP_TABLE, ddlBuilder.dropTables(getPermissionTestDatabase()));
    }

    /** The SQL that creates a trigger on the test table, or null where this platform has none to try. */
    protected String getCreateSymTriggerSql() {
        return null;
    }

    protected PermissionResult getCreateSymTriggerPermission() {
        String sql = getCreateSymTriggerSql();
        if (sql == null) {
            PermissionResult result = new PermissionResult(PermissionType.CREATE_TRIGGER, null);
            result.setSolution("No trigger test is known for " + getName());
            return result;
        }
        Database database = getPermissionTestDatabase();
        boolean created = readTableFromDatabase(null, null, database.getTables()[0].getName()) == null;
        try {
            if (created) {
                runDdl(ddlBuilder.createTables(database, false));
            }
            PermissionResult result = new PermissionResult(PermissionType.CREATE_TRIGGER, sql);
            try {
                getSqlTemplate().update(sql);
                result.setStatus(PermissionResult.Status.PASS);
                getSqlTemplate().update("drop trigger TEST_TRIGGER");
            } catch (SqlException e) {
                result.setException(e);
                result.setSolution("Grant CREATE TRIGGER permission");
            }
            return result;
        } finally {
            if (created) {
                dropPermissionTestTable();
            }
        }
    }

    protected PermissionResult getDropSymTriggerPermission() {
        PermissionResult create = getCreateSymTriggerPermission();
        PermissionResult result = new PermissionResult(PermissionType.DROP_TRIGGER, "drop trigger TEST_TRIGGER");
        result.setStatus(create.getStatus());
        result.setException(create.getException());
        if (create.getStatus() != PermissionResult.Status.PASS) {
            result.setSolution(create.getSolution() == null ? "Grant DROP TRIGGER permission" : create.getSolution());
        }
        return result;
    }

    /** Platforms that mine their logs override this; the others cannot. */
    public PermissionResult getLogMinePermission() {
        PermissionResult result = new PermissionResult(PermissionType.LOG_MINE, null);
        result.setSolution("Log mining is not available for " + getName());
        return result;
    }
}
