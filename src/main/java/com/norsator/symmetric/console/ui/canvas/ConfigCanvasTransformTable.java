/*
 * Models one table transform while it is edited on the canvas. It is either made new from source
 * and target names with the three-argument constructor, which marks it new, or copied from an
 * engine TransformTable. In the copy, each transform column becomes an inner
 * ConfigCanvasTransformColumn, and its source and target names and key flag seed the four name
 * sets. getImpliedColumnSet and getMappedColumnSet derive the filled target columns from three
 * things: the column policy, the transform columns and the source column names. The inner column
 * class is not static, so every column instance is tied to an enclosing transform table.
 */
package com.norsator.symmetric.console.ui.canvas;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.norsator.db.model.Column;
import org.norsator.symmetric.io.data.transform.ColumnPolicy;
import org.norsator.symmetric.io.data.transform.TargetDmlAction;
import org.norsator.symmetric.io.data.transform.TransformColumn;
import org.norsator.symmetric.io.data.transform.TransformColumn.IncludeOnType;
import org.norsator.symmetric.io.data.transform.TransformPoint;
import org.norsator.symmetric.io.data.transform.TransformTable;

/**
 * A table transform drawn on the canvas, before it is deployed as a transform of the node group
 * link. Besides what the transform saves (names, point, policy, actions, order, columns) it keeps
 * what the diagrams need: the source and target column and key names, the target columns added by
 * hand, and the catalog and schema picked in the drop-downs (the "original" source names). A blank
 * catalog or schema stands for the endpoint's default.
 */
public class ConfigCanvasTransformTable {

    /**
     * Null for a new transform until setId; the generateDefaultId methods give candidate values.
     */
    private String id;

    /**
     * Names the transform itself reads from, as opposed to the originals below, which record the
     * canvas drop-down choice.
     */
    private String sourceCatalogName;

    private String sourceSchemaName;

    private String sourceTableName;

    private String originalSourceCatalogName;

    private String originalSourceSchemaName;

    private String targetCatalogName;

    private String targetSchemaName;

    private String targetTableName;

    /**
     * LOAD by default, and kept when a constructor is handed a null point.
     */
    private TransformPoint transformPoint = TransformPoint.LOAD;

    private ColumnPolicy columnPolicy = ColumnPolicy.SPECIFIED;

    private boolean updateFirst;

    /**
     * A String, not the enum: it starts as the enum constant's name and otherwise holds whatever
     * the engine transform had.
     */
    private String updateAction = TargetDmlAction.UPD_ROW.name();

    private TargetDmlAction deleteAction = TargetDmlAction.DEL_ROW;

    private int transformOrder = 1;

    /**
     * Inner column objects. Replacing the list with setTransformColumns does not rebuild the name
     * sets below.
     */
    private List<ConfigCanvasTransformColumn> transformColumns = new ArrayList<>();

    /**
     * Linked sets keep first-seen order for the diagrams and compare names with exact case.
     */
    private Set<String> sourceColumnNames = new LinkedHashSet<>();

    private Set<String> sourcePrimaryKeyColumnNames = new LinkedHashSet<>();

    private Set<String> targetColumnNames = new LinkedHashSet<>();

    private Set<String> targetPrimaryKeyColumnNames = new LinkedHashSet<>();

    /**
     * Only reachable through its getter; nothing in this class fills it.
     */
    private Set<String> addedColumnNames = new LinkedHashSet<>();

    /**
     * True only through the three-argument constructor or setNew; the other constructors leave it
     * false.
     */
    private boolean isNew;

    /**
     * Transient, so a deserialized transform reads as not removed.
     */
    private transient boolean removed;

    public ConfigCanvasTransformTable() {
    }

    public ConfigCanvasTransformTable(String sourceTableName, String targetTableName, TransformPoint transformPoint) {
        this.sourceTableName = sourceTableName;
        this.targetTableName = targetTableName;
        // Guarding null keeps the LOAD default instead of storing null.
        if (transformPoint != null) {
            this.transformPoint = transformPoint;
        }
        this.isNew = true;
    }

    /**
     * A transform read from the engine's configuration: its names, point, policy, actions, order
     * and columns, with the catalog and schema of the canvas tables it reads. It is not new.
     */
    public ConfigCanvasTransformTable(TransformTable transform, String originalSourceCatalogName,
            String originalSourceSchemaName) {
        // Copies the engine transform field by field. For point, policy, update action and delete
        // action a null value leaves the field default in place, while updateFirst and order are
        // always copied.
        this.id = transform.getTransformId();
        this.sourceCatalogName = transform.getSourceCatalogName();
        this.sourceSchemaName = transform.getSourceSchemaName();
        this.sourceTableName = transform.getSourceTableName();
        this.originalSourceCatalogName = originalSourceCatalogName;
        this.originalSourceSchemaName = originalSourceSchemaName;
        this.targetCatalogName = transform.getTargetCatalogName();
        this.targetSchemaName = transform.getTargetSchemaName();
        this.targetTableName = transform.getTargetTableName();
        if (transform.getTransformPoint() != null) {
            this.transformPoint = transform.getTransformPoint();
        }
        if (transform.getColumnPolicy() != null) {
            this.columnPolicy = transform.getColumnPolicy();
        }
        this.updateFirst = transform.isUpdateFirst();
        if (transform.getUpdateAction() != null) {
            this.updateAction = transform.getUpdateAction();
        }
        if (transform.getDeleteAction() != null) {
            this.deleteAction = transform.getDeleteAction();
        }
        this.transformOrder = transform.getTransformOrder();
        for (TransformColumn column : transform.getTransformColumns()) {
            // Creating the inner class here binds each column to this transform table as its
            // enclosing instance.
            ConfigCanvasTransformColumn canvasColumn = new ConfigCanvasTransformColumn(column.getSourceColumnName(),
                    column.getTargetColumnName(), column.isPk());
            canvasColumn.setTransformType(column.getTransformType());
            canvasColumn.setTransformExpression(column.getTransformExpression());
            // A null include-on keeps the column's ALL default.
            if (column.getIncludeOn() != null) {
                canvasColumn.setIncludeOn(column.getIncludeOn());
            }
            canvasColumn.setTransformOrder(column.getTransformOrder());
            transformColumns.add(canvasColumn);
            // A column with no source name adds nothing on the source side. The key flag is
            // applied to both sides, so a key column mapping source "CUST_ID" to target "ID" makes
            // "CUST_ID" a source key and "ID" a target key.
            if (column.getSourceColumnName() != null) {
                sourceColumnNames.add(column.getSourceColumnName());
                if (column.isPk()) {
                    sourcePrimaryKeyColumnNames.add(column.getSourceColumnName());
                }
            }
            if (column.getTargetColumnName() != null) {
                targetColumnNames.add(column.getTargetColumnName());
                if (column.isPk()) {
                    targetPrimaryKeyColumnNames.add(column.getTargetColumnName());
                }
            }
        }
    }

    /**
     * Id made from the table names: the source name, then the target name when it differs.
     */
    public String generateDefaultId() {
        // Compared with case: source "orders" and target "orders" give "orders", target
        // "orders_hist" gives "orders_orders_hist", and "Orders" with "ORDERS" gives
        // "Orders_ORDERS". A null source name is concatenated as the text "null".
        return sourceTableName != null && sourceTableName.equals(targetTableName) ? sourceTableName
                : sourceTableName + "_" + targetTableName;
    }

    /**
     * The default id with a number, for when the plain one is taken.
     */
    public String generateDefaultId(int number) {
        // For example generateDefaultId(2) on source and target "orders" gives "orders_2".
        return generateDefaultId() + "_" + number;
    }

    public String getFullyQualifiedSourceTableName() {
        // Uses the transform's source names, not the original drop-down names.
        return ConfigCanvasTable.getFullyQualifiedName(sourceCatalogName, sourceSchemaName, sourceTableName);
    }

    /**
     * Source columns that reach the target without a column of their own: with the implied column
     * policy, every source column that no transform column reads.
     */
    public Set<Column> getImpliedColumnSet() {
        Set<Column> impliedColumns = new LinkedHashSet<>();
        // Under any policy but IMPLIED the set stays empty.
        if (ColumnPolicy.IMPLIED.equals(columnPolicy)) {
            for (String sourceColumnName : sourceColumnNames) {
                // A source column counts as read when any transform column names it, ignoring case
                // and whatever its transform type. So a column with type "remove" also keeps its
                // source column out of the implied set.
                boolean mapped = transformColumns.stream()
                        .anyMatch(c -> sourceColumnName.equalsIgnoreCase(c.getSourceColumnName()));
                if (!mapped) {
                    // The key flag comes from sourcePrimaryKeyColumnNames, which matches exact
                    // case. Example: sources ID, NAME, NOTE with one transform column reading "id"
                    // leaves NAME and NOTE implied.
                    impliedColumns.add(new Column(sourceColumnName, sourcePrimaryKeyColumnNames.contains(sourceColumnName)));
                }
            }
        }
        return impliedColumns;
    }

    /**
     * Names of the target columns that the transform fills, by a column of its own or implied.
     */
    public Set<String> getMappedColumnSet() {
        Set<String> mapped = new LinkedHashSet<>();
        for (ConfigCanvasTransformColumn column : transformColumns) {
            // Columns of type "remove" fill nothing on the target; every other type adds its
            // target name, even a null one.
            if (!"remove".equals(column.getTransformType())) {
                mapped.add(column.getTargetColumnName());
            }
        }
        // Implied columns are listed under their source name, used as the target name. Example:
        // policy IMPLIED, sources ID and NOTE, columns ID→ID "copy" and NOTE→NOTE "remove" give no
        // implied columns and a mapped set of just ID.
        for (Column column : getImpliedColumnSet()) {
            mapped.add(column.getName());
        }
        return mapped;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSourceCatalogName() {
        return sourceCatalogName;
    }

    public void setSourceCatalogName(String sourceCatalogName) {
        this.sourceCatalogName = sourceCatalogName;
    }

    public String getSourceSchemaName() {
        return sourceSchemaName;
    }

    public void setSourceSchemaName(String sourceSchemaName) {
        this.sourceSchemaName = sourceSchemaName;
    }

    public String getSourceTableName() {
        return sourceTableName;
    }

    public void setSourceTableName(String sourceTableName) {
        this.sourceTableName = sourceTableName;
    }

    public String getOriginalSourceCatalogName() {
        return originalSourceCatalogName;
    }

    public void setOriginalSourceCatalogName(String originalSourceCatalogName) {
        this.originalSourceCatalogName = originalSourceCatalogName;
    }

    public String getOriginalSourceSchemaName() {
        return originalSourceSchemaName;
    }

    public void setOriginalSourceSchemaName(String originalSourceSchemaName) {
        this.originalSourceSchemaName = originalSourceSchemaName;
    }

    public String getTargetCatalogName() {
        return targetCatalogName;
    }

    public void setTargetCatalogName(String targetCatalogName) {
        this.targetCatalogName = targetCatalogName;
    }

    public String getTargetSchemaName() {
        return targetSchemaName;
    }

    public void setTargetSchemaName(String targetSchemaName) {
        this.targetSchemaName = targetSchemaName;
    }

    public String getTargetTableName() {
        return targetTableName;
    }

    public void setTargetTableName(String targetTableName) {
        this.targetTableName = targetTableName;
    }

    public TransformPoint getTransformPoint() {
        return transformPoint;
    }

    public void setTransformPoint(TransformPoint transformPoint) {
        this.transformPoint = transformPoint;
    }

    public ColumnPolicy getColumnPolicy() {
        return columnPolicy;
    }

    public void setColumnPolicy(ColumnPolicy columnPolicy) {
        this.columnPolicy = columnPolicy;
    }

    public boolean isUpdateFirst() {
        return updateFirst;
    }

    public void setUpdateFirst(boolean updateFirst) {
        this.updateFirst = updateFirst;
    }

    public String getUpdateAction() {
        return updateAction;
    }

    public void setUpdateAction(String updateAction) {
        this.updateAction = updateAction;
    }

    public TargetDmlAction getDeleteAction() {
        return deleteAction;
    }

    public void setDeleteAction(TargetDmlAction deleteAction) {
        this.deleteAction = deleteAction;
    }

    public int getTransformOrder() {
        return transformOrder;
    }

    public void setTransformOrder(int transformOrder) {
        this.transformOrder = transformOrder;
    }

    /**
     * Returns the live list, so columns added through it take part in both derived sets at once.
     */
    public List<ConfigCanvasTransformColumn> getTransformColumns() {
        return transformColumns;
    }

    public void setTransformColumns(List<ConfigCanvasTransformColumn> transformColumns) {
        this.transformColumns = transformColumns;
    }

    /**
     * Like the other set getters below, returns the live set rather than a copy.
     */
    public Set<String> getSourceColumnNames() {
        return sourceColumnNames;
    }

    public Set<String> getSourcePrimaryKeyColumnNames() {
        return sourcePrimaryKeyColumnNames;
    }

    public Set<String> getTargetColumnNames() {
        return targetColumnNames;
    }

    public Set<String> getTargetPrimaryKeyColumnNames() {
        return targetPrimaryKeyColumnNames;
    }

    public Set<String> getAddedColumnNames() {
        return addedColumnNames;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }

    /**
     * One column mapping of the transform: where the value comes from, where it goes, how it is
     * made (the transform type and its expression), on which DML it applies, and its order.
     */
    public class ConfigCanvasTransformColumn {

        /**
         * Null means the value does not come from a source column; getImpliedColumnSet never
         * matches such a column to a source name.
         */
        private String sourceColumnName;

        private String targetColumnName;

        private boolean primaryKey;

        /**
         * Default type; getMappedColumnSet treats only the text "remove" specially.
         */
        private String transformType = "copy";

        private String transformExpression;

        /**
         * ALL unless the engine column gave a non-null include-on.
         */
        private IncludeOnType includeOn = IncludeOnType.ALL;

        private int transformOrder = 1;

        /**
         * Leaves both names null and the key flag false, with type "copy", ALL and order 1.
         */
        public ConfigCanvasTransformColumn() {
        }

        public ConfigCanvasTransformColumn(String sourceColumnName, String targetColumnName, boolean primaryKey) {
            this.sourceColumnName = sourceColumnName;
            this.targetColumnName = targetColumnName;
            this.primaryKey = primaryKey;
        }

        public String getSourceColumnName() {
            return sourceColumnName;
        }

        public void setSourceColumnName(String sourceColumnName) {
            this.sourceColumnName = sourceColumnName;
        }

        public String getTargetColumnName() {
            return targetColumnName;
        }

        public void setTargetColumnName(String targetColumnName) {
            this.targetColumnName = targetColumnName;
        }

        public boolean isPrimaryKey() {
            return primaryKey;
        }

        public void setPrimaryKey(boolean primaryKey) {
            this.primaryKey = primaryKey;
        }

        public String getTransformType() {
            return transformType;
        }

        public void setTransformType(String transformType) {
            this.transformType = transformType;
        }

        public String getTransformExpression() {
            return transformExpression;
        }

        public void setTransformExpression(String transformExpression) {
            this.transformExpression = transformExpression;
        }

        public IncludeOnType getIncludeOn() {
            return includeOn;
        }

        public void setIncludeOn(IncludeOnType includeOn) {
            this.includeOn = includeOn;
        }

        public int getTransformOrder() {
            return transformOrder;
        }

        public void setTransformOrder(int transformOrder) {
            this.transformOrder = transformOrder;
        }

    }

}
