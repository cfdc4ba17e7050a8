// Stand-in for the host engine's data pipeline: a writer that rewrites the rows of transformed tables into their target tables (copy, const and variable columns) and hands every row on to the writer behind it.
package org.norsator.symmetric.io.data.writer;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataContext;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.io.data.IDataWriter;
import org.norsator.symmetric.io.data.transform.ColumnPolicy;
import org.norsator.symmetric.io.data.transform.TargetDmlAction;
import org.norsator.symmetric.io.data.transform.TransformColumn;
import org.norsator.symmetric.io.data.transform.TransformColumn.IncludeOnType;
import org.norsator.symmetric.io.data.transform.TransformPoint;
import org.norsator.symmetric.io.data.transform.TransformTable;
import org.norsator.util.Statistics;

public class TransformWriter implements IDataWriter {

    protected IDataWriter targetWriter;

    protected TransformPoint transformPoint;

    protected IDatabasePlatform platform;

    protected List<TransformTable> transforms = new ArrayList<>();

    protected List<TransformTable> activeTransforms = new ArrayList<>();

    protected Table sourceTable;

    protected Batch batch;

    public TransformWriter(IDatabasePlatform platform, TransformPoint transformPoint, IDataWriter targetWriter,
            TransformTable... transforms) {
        this.platform = platform;
        this.transformPoint = transformPoint;
        this.targetWriter = targetWriter;
        for (TransformTable transform : transforms) {
            if (transform.getTransformPoint() == null || transform.getTransformPoint() == transformPoint) {
                this.transforms.add(transform);
            }
        }
    }

    public void open(DataContext context) {
        targetWriter.open(context);
    }

    public void close() {
        targetWriter.close();
    }

    public Map<Batch, Statistics> getStatistics() {
        return targetWriter.getStatistics();
    }

    public void start(Batch batch) {
        this.batch = batch;
        targetWriter.start(batch);
    }

    public boolean isTransformed(Table table) {
        return table != null && !findTransformsFor(table).isEmpty();
    }

    protected List<TransformTable> findTransformsFor(Table table) {
        List<TransformTable> found = new ArrayList<>();
        for (TransformTable transform : transforms) {
            if (table.getName().equalsIgnoreCase(transform.getSourceTableName())
                    && (transform.getSourceSchemaName() == null
                            || transform.getSourceSchemaName().equalsIgnoreCase(table.getSchema()))) {
                found.add(transform);
            }
        }
        return found;
    }

    public boolean start(Table table) {
        this.sourceTable = table;
        this.activeTransforms = findTransformsFor(table);
        if (activeTransforms.isEmpty()) {
            return targetWriter.start(table);
        }
        return true;
    }

    public void write(CsvData data) {
        if (activeTransforms.isEmpty()) {
            targetWriter.write(data);
            return;
        }
        DataEventType type = data.getDataEventType();
        if (!type.isDml()) {
            return;
        }
        Map<String, String> sourceValues = data.toColumnNameValuePairs(sourceTable.getColumnNames(),
                type == DataEventType.DELETE && data.getParsedData(CsvData.OLD_DATA) != null ? CsvData.OLD_DATA
                        : CsvData.ROW_DATA);
        if (type == DataEventType.DELETE && sourceValues.isEmpty()) {
            sourceValues = data.toKeyColumnValuePairs(sourceTable);
        }
        Map<String, String> oldValues = data.toColumnNameValuePairs(sourceTable.getColumnNames(), CsvData.OLD_DATA);
        for (TransformTable transform : activeTransforms) {
            DataEventType targetType = type;
            if (type == DataEventType.DELETE) {
                TargetDmlAction action = transform.getDeleteAction();
                if (action == TargetDmlAction.NONE) {
                    continue;
                } else if (action == TargetDmlAction.UPD_ROW || action == TargetDmlAction.UPDATE_COL) {
                    targetType = DataEventType.UPDATE;
                } else if (action == TargetDmlAction.INS_ROW) {
                    targetType = DataEventType.INSERT;
                }
            }
            Map<String, String> targetValues = new LinkedHashMap<>();
            Table targetTable = new Table(transform.getTargetCatalogName(), transform.getTargetSchemaName(),
                    transform.getTargetTableName());
            for (TransformColumn column : transform.getTransformColumns()) {
                if (!isIncluded(column, type)) {
                    continue;
                }
                String value = transformValue(column, sourceValues, oldValues, type);
                targetValues.put(column.getTargetColumnName(), value);
                Column targetColumn = new Column(column.getTargetColumnName());
                targetColumn.setPrimaryKey(column.isPk());
                targetTable.addColumn(targetColumn);
            }
            if (transform.getColumnPolicy() == ColumnPolicy.IMPLIED) {
                for (Column sourceColumn : sourceTable.getColumns()) {
                    if (!targetValues.containsKey(sourceColumn.getName())) {
                        targetValues.put(sourceColumn.getName(), sourceValues.get(sourceColumn.getName()));
                        Column targetColumn = new Column(sourceColumn.getName());
                        targetColumn.setPrimaryKey(sourceColumn.isPrimaryKey());
                        targetTable.addColumn(targetColumn);
                    }
                }
            }
            String[] values = targetValues.values().toArray(new String[0]);
            List<String> pkValues = new ArrayList<>();
            for (Column column : targetTable.getPrimaryKeyColumns()) {
                pkValues.add(targetValues.get(column.getName()));
            }
            CsvData transformed = new CsvData(targetType, pkValues.toArray(new String[0]),
                    targetType == DataEventType.DELETE ? null : values);
            if (targetWriter.start(targetTable)) {
                targetWriter.write(transformed);
                targetWriter.end(targetTable);
            }
        }
    }

    protected boolean isIncluded(TransformColumn column, DataEventType type) {
        IncludeOnType includeOn = column.getIncludeOn();
        return includeOn == null || includeOn == IncludeOnType.ALL
                || (includeOn == IncludeOnType.INSERT && type == DataEventType.INSERT)
                || (includeOn == IncludeOnType.UPDATE && type == DataEventType.UPDATE)
                || (includeOn == IncludeOnType.DELETE && type == DataEventType.DELETE);
    }

    protected String transformValue(TransformColumn column, Map<String, String> sourceValues,
            Map<String, String> oldValues, DataEventType type) {
        String transformType = column.getTransformType() == null ? "copy" : column.getTransformType();
        String sourceValue = column.getSourceColumnName() == null ? null : sourceValues.get(column.getSourceColumnName());
        String expression = column.getTransformExpression();
        // This stub handles only the copy, const and variable types, and any other type gives the
        // plain source value; the engine's transform writer looks each type up among its
        // registered column transforms.
        switch (transformType) {
            case "const":
                return expression;
            case "variable":
                return variableValue(expression, column, sourceValue, oldValues, type);
            case "copy":
            default:
                return sourceValue;
        }
    }

    protected String variableValue(String expression, TransformColumn column, String sourceValue,
            Map<String, String> oldValues, DataEventType type) {
        if (expression == null) {
            return sourceValue;
        }
        switch (expression) {
            case "system_timestamp":
                return new java.sql.Timestamp(new Date().getTime()).toString();
            case "system_date":
                return new java.sql.Date(System.currentTimeMillis()).toString();
            case "source_node_id":
                return batch == null ? null : batch.getSourceNodeId();
            case "target_node_id":
                return batch == null ? null : batch.getTargetNodeId();
            case "null":
                return null;
            case "old_column_value":
                return column.getSourceColumnName() == null ? null : oldValues.get(column.getSourceColumnName());
            case "source_table_name":
                return sourceTable.getName();
            case "source_catalog_name":
                return sourceTable.getCatalog();
            case "source_schema_name":
                return sourceTable.getSchema();
            case "source_dml_type":
                return type.getCode();
            case "batch_id":
                return batch == null ? null : String.valueOf(batch.getBatchId());
            case "delete_indicator_flag":
                return type == DataEventType.DELETE ? "1" : "0";
            default:
                return sourceValue;
        }
    }

    public void end(Table table) {
        if (activeTransforms.isEmpty()) {
            targetWriter.end(table);
        }
    }

    public void end(Batch batch, boolean inError) {
        targetWriter.end(batch, inError);
    }

    public IDataWriter getTargetWriter() {
        return targetWriter;
    }

    public TransformPoint getTransformPoint() {
        return transformPoint;
    }

    public List<TransformTable> getTransforms() {
        return transforms;
    }
}
