/*
 * Stores table groups and their hierarchy tables, and resolves them into lookups for a node group
 * link. Two caches hold the rows read from the database; every write clears both, and the next
 * read reloads them. getTableGroupHierByTableName takes copies of the cached hierarchies and links
 * each one to its group and parent. It then looks up each table on the target platform along with
 * its trigger history, and buildGroupSql and addJoins write the join SQL and alias map into each
 * hierarchy. Saves update by id first and insert when no row changed. Renames save the new id
 * before repointing references and deleting the old row.
 */
package com.norsator.symmetric.console.service.impl;

import com.norsator.symmetric.console.model.TableGroup;
import com.norsator.symmetric.console.model.TableGroupHier;
import com.norsator.symmetric.console.service.ITableGroupService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.ISqlRowMapper;
import org.norsator.db.sql.Row;
import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.service.impl.ISqlMap;

/**
 * Table groups (table_group) and their hierarchies (table_group_hier). The hierarchies of a node
 * group link are resolved for routing and extract: each gets its group, parent, target table,
 * trigger history and the group SQL that selects it with all its descendants, one alias per
 * table ("t0" for itself), columns labelled alias_column.
 */
public class TableGroupService implements ITableGroupService, IBuiltInExtensionPoint, ISymmetricEngineAware {

    /**
     * Logical names, replaced by prefixed names through $(name) tokens.
     */
    protected static final String[] TABLES = { "table_group", "table_group_hier" };

    private ISymmetricEngine engine;

    private ISqlMap sql;

    /**
     * Null before the first read and after clearCache; the synchronized getters and clearCache
     * guard it.
     */
    private List<TableGroup> tableGroupCache;

    /**
     * Holds the rows as read. Callers get copies, so the resolved fields set on them never reach
     * the cache.
     */
    private List<TableGroupHier> tableGroupHierCache;

    @Override
    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.engine = engine;
        Map<String, String> replacementTokens = new HashMap<String, String>();
        for (String table : TABLES) {
            String prefixedTable = String.format("%s_%s", engine.getTablePrefix(), table);
            replacementTokens.put(table, prefixedTable);
            // Each prefixed table is also registered with the trigger router service as an extra
            // configuration table.
            engine.getTriggerRouterService().addExtraConfigTable(prefixedTable);
        }
        sql = new TableGroupServiceSqlMap(engine.getSymmetricDialect().getPlatform(), replacementTokens);
    }

    protected String getSql(String... keys) {
        return sql.getSql(keys);
    }

    @Override
    public synchronized List<TableGroup> getTableGroups(boolean refreshCache) {
        if (refreshCache || tableGroupCache == null) {
            tableGroupCache = engine.getSqlTemplate().query(getSql("selectTableGroupSql"), new TableGroupRowMapper());
        }
        // Returns a new list over the same group objects, so callers can change the list but share
        // the groups.
        return new ArrayList<TableGroup>(tableGroupCache);
    }

    @Override
    public void saveTableGroup(TableGroup group) {
        group.setLastUpdateTime(new Date());
        NodeGroupLink link = group.getNodeGroupLink();
        Object[] values = { link.getSourceNodeGroupId(), link.getTargetNodeGroupId(), group.getDescription(),
                group.getWriterType().name(), group.getLastUpdateBy(), group.getLastUpdateTime(), group.getId() };
        // Update by id first. Zero rows changed means a new group, which is inserted with a create
        // time that defaults to now.
        if (engine.getSqlTemplate().update(getSql("updateTableGroupSql"), values) <= 0) {
            engine.getSqlTemplate().update(getSql("insertTableGroupSql"), link.getSourceNodeGroupId(),
                    link.getTargetNodeGroupId(), group.getDescription(), group.getWriterType().name(),
                    group.getLastUpdateBy(), group.getLastUpdateTime(), group.getId(),
                    group.getCreateTime() == null ? new Date() : group.getCreateTime(), group.getCreateBy());
        }
        // Clears both caches so that the next read sees this write.
        clearCache();
    }

    /**
     * Saves the group under its new id together with a copy of each hierarchy table of the
     * original group; the copies' ids get the new group id as prefix.
     */
    @Override
    public void saveTableGroupAsCopy(String originalId, TableGroup group) {
        saveTableGroup(group);
        Map<String, String> newIds = new HashMap<String, String>();
        // Read fresh from the database. These are copies, so changing their ids below does not
        // touch the cache.
        List<TableGroupHier> originals = getTableGroupHiersByTableGroupId(originalId, true);
        for (TableGroupHier hier : originals) {
            // Each new id gets the new group id as a prefix; copying hierarchy lines into group
            // orders2 gives orders2_lines.
            newIds.put(hier.getId(), group.getId() + "_" + hier.getId());
        }
        for (TableGroupHier hier : originals) {
            hier.setId(newIds.get(hier.getId()));
            hier.setTableGroupId(group.getId());
            // A parent inside the copied group is repointed to its copy. A parent id outside the
            // group is kept as it was.
            if (hier.getParentId() != null && newIds.containsKey(hier.getParentId())) {
                hier.setParentId(newIds.get(hier.getParentId()));
            }
            hier.setCreateTime(new Date());
            saveTableGroupHier(hier);
        }
    }

    @Override
    public void renameTableGroup(String oldId, TableGroup group) {
        // The new group row is saved first, so the hierarchies can be moved to it before the old
        // row is deleted.
        saveTableGroup(group);
        engine.getSqlTemplate().update(getSql("renameTableGroupHiersOfGroupSql"), group.getId(), oldId);
        engine.getSqlTemplate().update(getSql("deleteTableGroupSql"), oldId);
        clearCache();
    }

    @Override
    public void deleteTableGroup(String id) {
        // Deletes the group's hierarchies first, then the group itself.
        engine.getSqlTemplate().update(getSql("deleteTableGroupHiersOfGroupSql"), id);
        engine.getSqlTemplate().update(getSql("deleteTableGroupSql"), id);
        clearCache();
    }

    @Override
    public synchronized List<TableGroupHier> getTableGroupHiers(boolean refreshCache) {
        if (refreshCache || tableGroupHierCache == null) {
            tableGroupHierCache = engine.getSqlTemplate().query(getSql("selectTableGroupHierSql"),
                    new TableGroupHierRowMapper());
        }
        // Each entry is copied field by field, so the group, parent, table and SQL that
        // getTableGroupHierByTableName sets stay off the cached objects.
        List<TableGroupHier> hiers = new ArrayList<TableGroupHier>(tableGroupHierCache.size());
        for (TableGroupHier cached : tableGroupHierCache) {
            hiers.add(copy(cached));
        }
        return hiers;
    }

    @Override
    public List<TableGroupHier> getTableGroupHiersByTableGroupId(String tableGroupId, boolean refreshCache) {
        // StringUtils.equals lets a null id match the hierarchies that have no group id.
        return getTableGroupHiers(refreshCache).stream().filter(h -> StringUtils.equals(tableGroupId, h.getTableGroupId()))
                .collect(Collectors.toList());
    }

    @Override
    public Map<String, List<TableGroupHier>> getTableGroupHierByTableName(String sourceNodeGroupId,
            String targetNodeGroupId, boolean refreshCache) {
        // A null writer type means all types.
        return getTableGroupHierByTableName(sourceNodeGroupId, targetNodeGroupId, null, refreshCache);
    }

    /**
     * The hierarchy tables of the link's groups (of one writer type, or all when it is null), by
     * lower-case fully qualified name, by fully qualified name and by bare table name.
     */
    @Override
    public Map<String, List<TableGroupHier>> getTableGroupHierByTableName(String sourceNodeGroupId,
            String targetNodeGroupId, TableGroup.WriterType writerType, boolean refreshCache) {
        Map<String, TableGroup> groups = new HashMap<String, TableGroup>();
        for (TableGroup group : getTableGroups(refreshCache)) {
            NodeGroupLink link = group.getNodeGroupLink();
            // A group must match both the source and the target group id exactly.
            if (link.getSourceNodeGroupId().equals(sourceNodeGroupId) && link.getTargetNodeGroupId().equals(targetNodeGroupId)
                    && (writerType == null || writerType == group.getWriterType())) {
                groups.put(group.getId(), group);
            }
        }
        // Keeps only the hierarchies of the matching groups. They are fresh copies, so the fields
        // set below belong to this call alone.
        List<TableGroupHier> hiers = getTableGroupHiers(refreshCache).stream()
                .filter(h -> groups.containsKey(h.getTableGroupId())).collect(Collectors.toList());
        Map<String, TableGroupHier> byId = new HashMap<String, TableGroupHier>();
        for (TableGroupHier hier : hiers) {
            byId.put(hier.getId(), hier);
        }
        IDatabasePlatform platform = engine.getTargetDialect().getPlatform();
        for (TableGroupHier hier : hiers) {
            hier.setTableGroup(groups.get(hier.getTableGroupId()));
            // A parent id outside the matching groups resolves to null, so that table is treated
            // as a root.
            hier.setParent(hier.getParentId() == null ? null : byId.get(hier.getParentId()));
            // Looked up in the target platform's table cache. A table not found there stays null,
            // and its hierarchy gets no group SQL and no map entry.
            hier.setTable(platform.getTableFromCache(hier.getSourceCatalogName(), hier.getSourceSchemaName(),
                    hier.getSourceTableName(), false));
            hier.setTriggerHistory(engine.getTriggerRouterService().findTriggerHistory(hier.getSourceCatalogName(),
                    hier.getSourceSchemaName(), hier.getSourceTableName()));
        }
        Map<String, List<TableGroupHier>> byTableName = new LinkedHashMap<String, List<TableGroupHier>>();
        for (TableGroupHier hier : hiers) {
            if (hier.getTable() != null) {
                buildGroupSql(hier, hiers);
                // Each hierarchy is listed under three keys: the lower-case qualified name, the
                // qualified name and the bare name. The contains check keeps a single entry when
                // two of these names are equal.
                for (String name : new String[] { hier.getTable().getFullyQualifiedTableNameLowerCase(),
                        hier.getTable().getFullyQualifiedTableName(), hier.getTable().getName() }) {
                    List<TableGroupHier> list = byTableName.computeIfAbsent(name, k -> new ArrayList<TableGroupHier>());
                    if (!list.contains(hier)) {
                        list.add(hier);
                    }
                }
            }
        }
        return byTableName;
    }

    /**
     * Selects the hierarchy table (alias t0) and, joined outward, every descendant. A root is
     * keyed by its primary key, a child by its local columns (the values that point at its
     * parent).
     */
    protected void buildGroupSql(TableGroupHier hier, List<TableGroupHier> all) {
        // Aliases are kept in insertion order, so the select lists the columns of t0 first and
        // then those of each joined table in join order.
        Map<String, TableGroupHier> aliases = new LinkedHashMap<String, TableGroupHier>();
        StringBuilder select = new StringBuilder("select ");
        StringBuilder from = new StringBuilder(" from ");
        from.append(hier.getTable().getFullyQualifiedTableName()).append(" t0");
        // The table itself is t0. addJoins numbers the descendants t1, t2 and so on, in
        // depth-first order.
        aliases.put("t0", hier);
        addJoins(hier, "t0", all, aliases, from);
        boolean first = true;
        // labels are quoted so that they come back as "alias_column" in the case the alias map is keyed by
        String quote = StringUtils.defaultString(engine.getTargetDialect().getPlatform().getDatabaseInfo().getDelimiterToken());
        for (Map.Entry<String, TableGroupHier> entry : aliases.entrySet()) {
            for (Column column : entry.getValue().getTable().getColumns()) {
                select.append(first ? "" : ", ").append(entry.getKey()).append(".").append(column.getName())
                        .append(" as ").append(quote).append(entry.getKey()).append("_").append(column.getName()).append(quote);
                first = false;
            }
        }
        List<String> keyColumns = new ArrayList<String>();
        // A root is looked up by its primary key and a child by the local columns that point at
        // its parent, so a child's query fetches all rows under one parent row.
        if (hier.getParent() == null) {
            for (String name : hier.getTable().getPrimaryKeyColumnNames()) {
                keyColumns.add(name);
            }
        } else {
            keyColumns.addAll(Arrays.asList(hier.getParsedLocalColumnNames()));
        }
        // One placeholder per key column, joined with and. With no key columns the where clause is
        // left off and the query selects every row.
        StringBuilder where = new StringBuilder(" where ");
        for (int i = 0; i < keyColumns.size(); i++) {
            where.append(i > 0 ? " and " : "").append("t0.").append(keyColumns.get(i)).append(" = ?");
        }
        hier.setTableAliasMap(aliases);
        // Example: for a root orders with columns id and status, and a child lines joined on
        // lines.order_id = orders.id, the result begins select t0.id as "t0_id", t0.status as
        // "t0_status", t1.order_id as "t1_order_id" and continues from orders t0 left outer join
        // lines t1 on t1.order_id = t0.id where t0.id = ?.
        hier.setGroupSql(select.toString() + from + (keyColumns.isEmpty() ? "" : where.toString()));
    }

    /**
     * Appends a left outer join for each direct child of parent and recurses into it. The whole
     * subtree is joined, and a parent row with no children still comes back.
     */
    protected void addJoins(TableGroupHier parent, String parentAlias, List<TableGroupHier> all,
            Map<String, TableGroupHier> aliases, StringBuilder from) {
        for (TableGroupHier child : all) {
            // The parent is compared by identity, which works because the parents were set from
            // the same list in this call. The containsValue check stops any table from being
            // joined twice, including through a cycle of parent ids.
            if (child.getParent() == parent && child.getTable() != null && !aliases.containsValue(child)) {
                // The next alias number is the count so far: t1 for the first child, t2 for that
                // child's first child, and so on.
                String alias = "t" + aliases.size();
                aliases.put(alias, child);
                from.append(" left outer join ").append(child.getTable().getFullyQualifiedTableName()).append(" ")
                        .append(alias).append(" on ");
                String[] local = child.getParsedLocalColumnNames();
                String[] parentColumns = child.getParsedParentColumnNames();
                // Pairs the local and parent columns by position, up to the shorter list; local
                // order_id with parent id gives t1.order_id = t0.id.
                for (int i = 0; i < local.length && i < parentColumns.length; i++) {
                    from.append(i > 0 ? " and " : "").append(alias).append(".").append(local[i]).append(" = ")
                            .append(parentAlias).append(".").append(parentColumns[i]);
                }
                addJoins(child, alias, all, aliases, from);
            }
        }
    }

    @Override
    public void saveTableGroupHier(TableGroupHier hier) {
        hier.setLastUpdateTime(new Date());
        // The relation type is stored by enum name, and null stays null.
        String relationType = hier.getRelationType() == null ? null : hier.getRelationType().name();
        // Update first, and insert when no row changed. The insert adds the create time, which
        // defaults to now, and the creator.
        if (engine.getSqlTemplate().update(getSql("updateTableGroupHierSql"), hier.getTableGroupId(),
                hier.getSourceCatalogName(), hier.getSourceSchemaName(), hier.getSourceTableName(), hier.getParentId(),
                relationType, hier.getPrimaryColumnNames(), hier.getLocalColumnNames(), hier.getParentColumnNames(),
                hier.getLastUpdateBy(), hier.getLastUpdateTime(), hier.getId()) <= 0) {
            engine.getSqlTemplate().update(getSql("insertTableGroupHierSql"), hier.getTableGroupId(),
                    hier.getSourceCatalogName(), hier.getSourceSchemaName(), hier.getSourceTableName(), hier.getParentId(),
                    relationType, hier.getPrimaryColumnNames(), hier.getLocalColumnNames(), hier.getParentColumnNames(),
                    hier.getLastUpdateBy(), hier.getLastUpdateTime(), hier.getId(),
                    hier.getCreateTime() == null ? new Date() : hier.getCreateTime(), hier.getCreateBy());
        }
        clearCache();
    }

    @Override
    public void saveTableGroupHierAsCopy(String originalId, TableGroupHier hier) {
        // Saves the given hierarchy under the id it carries, with a new create time.
        hier.setCreateTime(new Date());
        saveTableGroupHier(hier);
    }

    @Override
    public void renameTableGroupHier(String oldId, TableGroupHier hier) {
        saveTableGroupHier(hier);
        // Children that pointed at the old id are moved to the new one before the old row is
        // deleted.
        engine.getSqlTemplate().update(getSql("renameParentIdSql"), hier.getId(), oldId);
        engine.getSqlTemplate().update(getSql("deleteTableGroupHierSql"), oldId);
        clearCache();
    }

    @Override
    public void deleteTableGroupHier(String id) {
        engine.getSqlTemplate().update(getSql("deleteTableGroupHierSql"), id);
        clearCache();
    }

    /**
     * Synchronized with the getters, so a reload never overlaps a clear.
     */
    protected synchronized void clearCache() {
        tableGroupCache = null;
        tableGroupHierCache = null;
    }

    /**
     * Copies only the stored columns; the resolved group, parent, table, history and SQL are left
     * unset.
     */
    protected TableGroupHier copy(TableGroupHier source) {
        TableGroupHier hier = new TableGroupHier();
        hier.setId(source.getId());
        hier.setTableGroupId(source.getTableGroupId());
        hier.setSourceCatalogName(source.getSourceCatalogName());
        hier.setSourceSchemaName(source.getSourceSchemaName());
        hier.setSourceTableName(source.getSourceTableName());
        hier.setParentId(source.getParentId());
        hier.setRelationType(source.getRelationType());
        hier.setPrimaryColumnNames(source.getPrimaryColumnNames());
        hier.setLocalColumnNames(source.getLocalColumnNames());
        hier.setParentColumnNames(source.getParentColumnNames());
        hier.setCreateTime(source.getCreateTime());
        hier.setCreateBy(source.getCreateBy());
        hier.setLastUpdateBy(source.getLastUpdateBy());
        hier.setLastUpdateTime(source.getLastUpdateTime());
        return hier;
    }

    class TableGroupRowMapper implements ISqlRowMapper<TableGroup> {
        @Override
        public TableGroup mapRow(Row row) {
            TableGroup group = new TableGroup();
            group.setId(row.getString("id"));
            // Uses the configured link when one exists and otherwise a bare link built from the
            // two ids, so every group read here has a link.
            group.setNodeGroupLink(engine.getConfigurationService().getNodeGroupLinkFor(
                    row.getString("source_node_group_id"), row.getString("target_node_group_id"), false));
            if (group.getNodeGroupLink() == null) {
                group.setNodeGroupLink(new NodeGroupLink(row.getString("source_node_group_id"),
                        row.getString("target_node_group_id")));
            }
            group.setDescription(row.getString("description"));
            // valueOf throws IllegalArgumentException for a name that is not a writer type.
            group.setWriterType(TableGroup.WriterType.valueOf(row.getString("writer_type")));
            group.setCreateTime(row.getDateTime("create_time"));
            group.setCreateBy(row.getString("create_by"));
            group.setLastUpdateBy(row.getString("last_update_by"));
            group.setLastUpdateTime(row.getDateTime("last_update_time"));
            return group;
        }
    }

    class TableGroupHierRowMapper implements ISqlRowMapper<TableGroupHier> {
        @Override
        public TableGroupHier mapRow(Row row) {
            TableGroupHier hier = new TableGroupHier();
            hier.setId(row.getString("id"));
            hier.setTableGroupId(row.getString("table_group_id"));
            hier.setSourceCatalogName(row.getString("source_catalog_name"));
            hier.setSourceSchemaName(row.getString("source_schema_name"));
            hier.setSourceTableName(row.getString("source_table_name"));
            hier.setParentId(row.getString("parent_id"));
            String relationType = row.getString("relation_type");
            // A null relation type stays null instead of reaching valueOf.
            hier.setRelationType(relationType == null ? null : TableGroupHier.RelationType.valueOf(relationType));
            hier.setPrimaryColumnNames(row.getString("primary_column_names"));
            hier.setLocalColumnNames(row.getString("local_column_names"));
            hier.setParentColumnNames(row.getString("parent_column_names"));
            hier.setCreateTime(row.getDateTime("create_time"));
            hier.setCreateBy(row.getString("create_by"));
            hier.setLastUpdateBy(row.getString("last_update_by"));
            hier.setLastUpdateTime(row.getDateTime("last_update_time"));
            return hier;
        }
    }
}
