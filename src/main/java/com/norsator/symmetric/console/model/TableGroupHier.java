/*
 * Holds one node of a table tree. Persisted string fields name the table, its parent by id and
 * three comma-separated column lists, while transient fields hold objects that callers resolve and
 * set later: the group, the parent object, the table, its trigger history, SQL text and an alias
 * map. The parse helper turns each column list into a trimmed array. getRootParentPathLength
 * follows the parent object references, not parentId, so it returns 0 until setParent has linked
 * the objects.
 */
package com.norsator.symmetric.console.model;

import org.norsator.symmetric.model.IModelObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Table;
import org.norsator.symmetric.model.TriggerHistory;

/**
 * A table in a table group hierarchy (table table_group_hier). A child names its parent and the
 * columns that join them: its local columns refer to the parent's columns. The table, trigger
 * history, group SQL and alias map are resolved at run time by the table group service.
 */
public class TableGroupHier implements IModelObject {

    /**
     * OBJECT is the default set below; this class stores and returns the value but does not act on
     * it.
     */
    public enum RelationType {
        OBJECT, ARRAY
    }

    private String id;
    private String tableGroupId;
    private String parentId;
    private String sourceCatalogName;
    private String sourceSchemaName;
    private String sourceTableName;
    /**
     * Each getParsed method splits its own list on its own, so nothing here checks that the local
     * and parent lists have the same length.
     */
    private String primaryColumnNames;
    private String localColumnNames;
    private String parentColumnNames;
    private RelationType relationType = RelationType.OBJECT;
    private String createBy;
    private Date createTime = new Date();
    private String lastUpdateBy;
    private Date lastUpdateTime = new Date();

    /**
     * Java serialization, and Gson with default settings, skip transient fields, so these must be
     * set again after a copy is read back from either form.
     */
    private transient TableGroup tableGroup;
    private transient TableGroupHier parent;
    private transient Table table;
    private transient TriggerHistory triggerHistory;
    private transient String groupSql;
    /**
     * A LinkedHashMap, so iteration returns aliases in the order they were put.
     */
    private transient Map<String, TableGroupHier> tableAliasMap = new LinkedHashMap<String, TableGroupHier>();

    public String[] getParsedPrimaryColumnNames() {
        return parse(primaryColumnNames);
    }

    public String[] getParsedLocalColumnNames() {
        return parse(localColumnNames);
    }

    public String[] getParsedParentColumnNames() {
        return parse(parentColumnNames);
    }

    /**
     * Splits on commas, drops blank entries and trims the rest: " A, ,B " gives ["A","B"]. Null or
     * blank input gives an empty array, never null.
     */
    protected static String[] parse(String names) {
        List<String> list = new ArrayList<String>();
        if (StringUtils.isNotBlank(names)) {
            // String.split drops trailing empty strings but keeps inner ones such as the one in
            // "A,,B"; the blank check below discards those.
            for (String name : names.split(",")) {
                if (StringUtils.isNotBlank(name)) {
                    list.add(name.trim());
                }
            }
        }
        // Sizing the array to the list lets toArray fill it without allocating another.
        return list.toArray(new String[list.size()]);
    }

    /**
     * The number of ancestors above this table: 0 for a root.
     */
    public int getRootParentPathLength() {
        int length = 0;
        // Starts from the parent object, so a root, whose parent is null, returns 0 without
        // entering the loop.
        TableGroupHier ancestor = parent;
        // For a chain root, then A, then B, calling this on B counts A as 1 and root as 2, and the
        // null above root ends the loop at 2. The cap of 100 makes a cycle, such as a table set as
        // its own parent, return 100 instead of looping forever.
        while (ancestor != null && length < 100) {
            length++;
            ancestor = ancestor.getParent();
        }
        return length;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getTableGroupId() { return tableGroupId; }
    public void setTableGroupId(String tableGroupId) { this.tableGroupId = tableGroupId; }
    public String getParentId() { return parentId; }
    public void setParentId(String parentId) { this.parentId = parentId; }
    public String getSourceCatalogName() { return sourceCatalogName; }
    public void setSourceCatalogName(String sourceCatalogName) { this.sourceCatalogName = sourceCatalogName; }
    public String getSourceSchemaName() { return sourceSchemaName; }
    public void setSourceSchemaName(String sourceSchemaName) { this.sourceSchemaName = sourceSchemaName; }
    public String getSourceTableName() { return sourceTableName; }
    public void setSourceTableName(String sourceTableName) { this.sourceTableName = sourceTableName; }
    public String getPrimaryColumnNames() { return primaryColumnNames; }
    public void setPrimaryColumnNames(String primaryColumnNames) { this.primaryColumnNames = primaryColumnNames; }
    public String getLocalColumnNames() { return localColumnNames; }
    public void setLocalColumnNames(String localColumnNames) { this.localColumnNames = localColumnNames; }
    public String getParentColumnNames() { return parentColumnNames; }
    public void setParentColumnNames(String parentColumnNames) { this.parentColumnNames = parentColumnNames; }
    public RelationType getRelationType() { return relationType; }
    public void setRelationType(RelationType relationType) { this.relationType = relationType; }
    public String getCreateBy() { return createBy; }
    public void setCreateBy(String createBy) { this.createBy = createBy; }
    public Date getCreateTime() { return createTime; }
    public void setCreateTime(Date createTime) { this.createTime = createTime; }
    public String getLastUpdateBy() { return lastUpdateBy; }
    public void setLastUpdateBy(String lastUpdateBy) { this.lastUpdateBy = lastUpdateBy; }
    public Date getLastUpdateTime() { return lastUpdateTime; }
    public void setLastUpdateTime(Date lastUpdateTime) { this.lastUpdateTime = lastUpdateTime; }
    public TableGroup getTableGroup() { return tableGroup; }
    public void setTableGroup(TableGroup tableGroup) { this.tableGroup = tableGroup; }
    public TableGroupHier getParent() { return parent; }
    public void setParent(TableGroupHier parent) { this.parent = parent; }
    public Table getTable() { return table; }
    public void setTable(Table table) { this.table = table; }
    public TriggerHistory getTriggerHistory() { return triggerHistory; }
    public void setTriggerHistory(TriggerHistory triggerHistory) { this.triggerHistory = triggerHistory; }
    public String getGroupSql() { return groupSql; }
    public void setGroupSql(String groupSql) { this.groupSql = groupSql; }
    public Map<String, TableGroupHier> getTableAliasMap() { return tableAliasMap; }
    /**
     * Replaces the map reference; null is stored as given, and getTableAliasMap then returns null.
     */
    public void setTableAliasMap(Map<String, TableGroupHier> tableAliasMap) { this.tableAliasMap = tableAliasMap; }

    @Override
    public String toString() {
        // Returns the id field, which is null if unset.
        return id;
    }
}
