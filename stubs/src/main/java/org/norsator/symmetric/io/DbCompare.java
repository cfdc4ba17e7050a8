// Stand-in for the host engine's compare tool: compares the rows of tables in two engines' databases by primary key, counts matched, different, missing and extra rows, and can write the SQL that would repair the target.
package org.norsator.symmetric.io;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.Row;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.DbCompareReport.TableReport;

public class DbCompare {

    protected ISymmetricEngine sourceEngine;

    protected ISymmetricEngine targetEngine;

    protected DbCompareConfig config;

    public DbCompare(ISymmetricEngine sourceEngine, ISymmetricEngine targetEngine, DbCompareConfig config) {
        this.sourceEngine = sourceEngine;
        this.targetEngine = targetEngine;
        this.config = config;
    }

    public DbCompareReport compare() {
        DbCompareReport report = new DbCompareReport();
        IDatabasePlatform sourcePlatform = sourceEngine.getTargetDialect().getTargetPlatform();
        IDatabasePlatform targetPlatform = targetEngine.getTargetDialect().getTargetPlatform();
        List<String> sourceNames = config.getSourceTableNames();
        List<String> targetNames = config.getTargetTableNames();
        if (sourceNames.isEmpty()) {
            sourceNames = new ArrayList<>();
            for (Table table : sourcePlatform.readDatabase(sourcePlatform.getDefaultCatalog(),
                    sourcePlatform.getDefaultSchema(), new String[] { "TABLE" }).getTables()) {
                if (!table.getName().toLowerCase().startsWith(sourceEngine.getTablePrefix().toLowerCase() + "_")) {
                    sourceNames.add(table.getName());
                }
            }
            targetNames = sourceNames;
        }
        StringBuilder sql = new StringBuilder();
        for (int i = 0; i < sourceNames.size(); i++) {
            String sourceName = sourceNames.get(i);
            String targetName = i < targetNames.size() ? targetNames.get(i) : sourceName;
            if (isExcluded(sourceName)) {
                continue;
            }
            report.addTableReport(compareTable(sourcePlatform, targetPlatform, sourceName, targetName, sql));
        }
        if (config.getOutputSql() != null) {
            try (Writer writer = new FileWriter(config.getOutputSql())) {
                writer.write(sql.toString());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return report;
    }

    protected boolean isExcluded(String name) {
        String bare = name.substring(name.lastIndexOf('.') + 1);
        for (String excluded : config.getExcludedTableNames()) {
            if (excluded.equalsIgnoreCase(name) || excluded.equalsIgnoreCase(bare)) {
                return true;
            }
        }
        return false;
    }

    protected Table findTable(IDatabasePlatform platform, String name) {
        String[] parts = name.split("\\.");
        String table = parts[parts.length - 1];
        String schema = parts.length > 1 ? nullIfBlank(parts[parts.length - 2]) : null;
        String catalog = parts.length > 2 ? nullIfBlank(parts[parts.length - 3]) : null;
        return platform.getTableFromCache(catalog, schema, table, false);
    }

    private static String nullIfBlank(String s) {
        return s == null || s.isEmpty() || "null".equals(s) ? null : s;
    }

    protected TableReport compareTable(IDatabasePlatform sourcePlatform, IDatabasePlatform targetPlatform,
            String sourceName, String targetName, StringBuilder sql) {
        TableReport report = new TableReport();
        report.setSourceTable(sourceName);
        report.setTargetTable(targetName);
        Table sourceTable = findTable(sourcePlatform, sourceName);
        Table targetTable = findTable(targetPlatform, targetName);
        if (sourceTable == null || targetTable == null) {
            report.errorRows = 1;
            return report;
        }
        Map<String, Row> sourceRows = readRows(sourcePlatform, sourceTable);
        Map<String, Row> targetRows = readRows(targetPlatform, targetTable);
        report.sourceRows = sourceRows.size();
        report.targetRows = targetRows.size();
        for (Map.Entry<String, Row> entry : sourceRows.entrySet()) {
            Row target = targetRows.remove(entry.getKey());
            if (target == null) {
                report.missingRows++;
                sql.append(insertSql(targetTable, entry.getValue()));
            } else if (same(sourceTable, entry.getValue(), target)) {
                report.matchedRows++;
            } else {
                report.differentRows++;
                sql.append("delete from ").append(targetTable.getName()).append(where(targetTable, target)).append(";\n");
                sql.append(insertSql(targetTable, entry.getValue()));
            }
        }
        for (Row extra : targetRows.values()) {
            report.extraRows++;
            sql.append("delete from ").append(targetTable.getName()).append(where(targetTable, extra)).append(";\n");
        }
        return report;
    }

    protected Map<String, Row> readRows(IDatabasePlatform platform, Table table) {
        Map<String, Row> rows = new LinkedHashMap<>();
        Column[] keys = table.getPrimaryKeyColumns().length > 0 ? table.getPrimaryKeyColumns() : table.getColumns();
        for (Row row : platform.getSqlTemplate().query("select * from " + table.getName())) {
            StringBuilder key = new StringBuilder();
            for (Column column : keys) {
                key.append(normalize(value(row, column.getName()))).append('\u0001');
            }
            rows.put(key.toString(), row);
        }
        return rows;
    }

    protected Object value(Row row, String name) {
        for (String key : row.keySet()) {
            if (key.equalsIgnoreCase(name)) {
                return row.get(key);
            }
        }
        return null;
    }

    protected String normalize(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).setScale(config.getNumericScale(), RoundingMode.HALF_UP)
                    .toPlainString();
        }
        return value == null ? null : value.toString();
    }

    protected boolean same(Table table, Row source, Row target) {
        for (Column column : table.getColumns()) {
            if (!Objects.equals(normalize(value(source, column.getName())), normalize(value(target, column.getName())))) {
                return false;
            }
        }
        return true;
    }

    protected String where(Table table, Row row) {
        Column[] keys = table.getPrimaryKeyColumns().length > 0 ? table.getPrimaryKeyColumns() : table.getColumns();
        StringBuilder where = new StringBuilder(" where ");
        for (int i = 0; i < keys.length; i++) {
            Object v = value(row, keys[i].getName());
            where.append(i > 0 ? " and " : "").append(keys[i].getName())
                    .append(v == null ? " is null" : " = " + literal(v));
        }
        return where.toString();
    }

    protected String insertSql(Table table, Row row) {
        StringBuilder names = new StringBuilder();
        StringBuilder values = new StringBuilder();
        Column[] columns = table.getColumns();
        for (int i = 0; i < columns.length; i++) {
            names.append(i > 0 ? ", " : "").append(columns[i].getName());
            values.append(i > 0 ? ", " : "").append(literal(value(row, columns[i].getName())));
        }
        return "insert into " + table.getName() + " (" + names + ") values (" + values + ");\n";
    }

    private static String literal(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }
}
