// Stand-in for the host engine's transforms: one transform from a source table to a target table with its columns.
package org.norsator.symmetric.io.data.transform;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.norsator.symmetric.model.NodeGroupLink;

public class TransformTable implements Cloneable {

    protected NodeGroupLink nodeGroupLink;
    protected String transformId;
    protected String sourceCatalogName;
    protected String sourceSchemaName;
    protected String sourceTableName;
    protected String targetCatalogName;
    protected String targetSchemaName;
    protected String targetTableName;
    protected TransformPoint transformPoint = TransformPoint.LOAD;
    protected List<TransformColumn> transformColumns = new ArrayList<>();
    protected List<TransformColumn> primaryKeyColumns = new ArrayList<>();
    protected boolean updateFirst = false;
    protected String updateAction = TargetDmlAction.UPD_ROW.name();
    protected TargetDmlAction deleteAction = TargetDmlAction.DEL_ROW;
    protected ColumnPolicy columnPolicy = ColumnPolicy.SPECIFIED;
    protected int transformOrder;
    protected Date createTime;
    protected Date lastUpdateTime;
    protected String lastUpdateBy;

    public TransformTable() {
    }

    public TransformTable(String sourceTableName, String targetTableName, TransformPoint transformPoint,
            TransformColumn... columns) {
        this.sourceTableName = sourceTableName;
        this.targetTableName = targetTableName;
        this.transformPoint = transformPoint;
        for (TransformColumn column : columns) {
            addTransformColumn(column);
        }
    }

    public void addTransformColumn(TransformColumn column) {
        transformColumns.add(column);
        if (column.isPk()) {
            primaryKeyColumns.add(column);
        }
    }

    public String getFullyQualifiedSourceTableName() {
        return qualify(sourceCatalogName, sourceSchemaName, sourceTableName);
    }

    public String getFullyQualifiedTargetTableName() {
        return qualify(targetCatalogName, targetSchemaName, targetTableName);
    }

    private static String qualify(String catalog, String schema, String table) {
        StringBuilder name = new StringBuilder();
        if (catalog != null && !catalog.isEmpty()) {
            name.append(catalog).append('.');
        }
        if (schema != null && !schema.isEmpty()) {
            name.append(schema).append('.');
        }
        return name.append(table).toString();
    }

    public NodeGroupLink getNodeGroupLink() { return nodeGroupLink; }
    public void setNodeGroupLink(NodeGroupLink nodeGroupLink) { this.nodeGroupLink = nodeGroupLink; }
    public String getTransformId() { return transformId; }
    public void setTransformId(String transformId) { this.transformId = transformId; }
    public String getSourceCatalogName() { return sourceCatalogName; }
    public void setSourceCatalogName(String sourceCatalogName) { this.sourceCatalogName = sourceCatalogName; }
    public String getSourceSchemaName() { return sourceSchemaName; }
    public void setSourceSchemaName(String sourceSchemaName) { this.sourceSchemaName = sourceSchemaName; }
    public String getSourceTableName() { return sourceTableName; }
    public void setSourceTableName(String sourceTableName) { this.sourceTableName = sourceTableName; }
    public String getTargetCatalogName() { return targetCatalogName; }
    public void setTargetCatalogName(String targetCatalogName) { this.targetCatalogName = targetCatalogName; }
    public String getTargetSchemaName() { return targetSchemaName; }
    public void setTargetSchemaName(String targetSchemaName) { this.targetSchemaName = targetSchemaName; }
    public String getTargetTableName() { return targetTableName; }
    public void setTargetTableName(String targetTableName) { this.targetTableName = targetTableName; }
    public TransformPoint getTransformPoint() { return transformPoint; }
    public void setTransformPoint(TransformPoint transformPoint) { this.transformPoint = transformPoint; }
    public List<TransformColumn> getTransformColumns() { return transformColumns; }
    public List<TransformColumn> getPrimaryKeyColumns() { return primaryKeyColumns; }

    public void setTransformColumns(List<TransformColumn> columns) {
        this.transformColumns = new ArrayList<>();
        this.primaryKeyColumns = new ArrayList<>();
        if (columns != null) {
            for (TransformColumn column : columns) {
                addTransformColumn(column);
            }
        }
    }

    public boolean isUpdateFirst() { return updateFirst; }
    public void setUpdateFirst(boolean updateFirst) { this.updateFirst = updateFirst; }
    public String getUpdateAction() { return updateAction; }
    public void setUpdateAction(String updateAction) { this.updateAction = updateAction; }
    public TargetDmlAction getDeleteAction() { return deleteAction; }
    public void setDeleteAction(TargetDmlAction deleteAction) { this.deleteAction = deleteAction; }
    public ColumnPolicy getColumnPolicy() { return columnPolicy; }
    public void setColumnPolicy(ColumnPolicy columnPolicy) { this.columnPolicy = columnPolicy; }
    public int getTransformOrder() { return transformOrder; }
    public void setTransformOrder(int transformOrder) { this.transformOrder = transformOrder; }
    public Date getCreateTime() { return createTime; }
    public void setCreateTime(Date createTime) { this.createTime = createTime; }
    public Date getLastUpdateTime() { return lastUpdateTime; }
    public void setLastUpdateTime(Date lastUpdateTime) { this.lastUpdateTime = lastUpdateTime; }
    public String getLastUpdateBy() { return lastUpdateBy; }
    public void setLastUpdateBy(String lastUpdateBy) { this.lastUpdateBy = lastUpdateBy; }
}
