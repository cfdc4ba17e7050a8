/*
 * Keeps the endpoints as they are drawn now and a snapshot taken by saveOriginalEndpoints, then
 * works out how the two differ. getChangedEndpoints matches endpoints by guid and links by the
 * target endpoint's guid, and hands each pair of links to getLinkChanges. That method compares
 * table groups by their channel, trigger prefix and target settings, subset rules by a text key,
 * and transforms by id and a text key of their fields. The copy helpers build new link, group,
 * table, rule and transform objects, so later edits on the canvas do not reach the snapshot or a
 * computed diff. saveOriginalEndpoints has to run first, because until then every endpoint counts
 * as new.
 */
package com.norsator.symmetric.console.ui.canvas;

import com.norsator.symmetric.console.license.LicenseKey;
import com.norsator.symmetric.console.model.AbstractSubsetRule;
import com.norsator.symmetric.console.model.ColumnRule;
import com.norsator.symmetric.console.model.LookupRule;
import com.norsator.symmetric.console.model.SubselectRule;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvasLink.ConfigCanvasTableGroup;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvasTransformTable.ConfigCanvasTransformColumn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

/**
 * The state behind the configuration canvas: the endpoints drawn now, and a copy of them as they
 * were read from the engine (the "original" endpoints). The deploy wizard deploys the difference
 * between the two, which getChangedEndpoints() builds: new endpoints and links whole, and for the
 * others only the tables, subset rules and transforms that were added, changed or (flagged
 * removed) taken away.
 */
public class ConfigCanvasContext {

    /**
     * The endpoints the canvas edits. The lookups by guid and id, the table, transform and router
     * queries, and the live side of the diff all read this list.
     */
    private List<ConfigCanvasEndpoint> endpointList = new ArrayList<>();

    /**
     * Replaced as a whole by saveOriginalEndpoints and never edited here. While it is empty,
     * getChangedEndpoints reports every live endpoint as new.
     */
    private List<ConfigCanvasEndpoint> originalEndpointList = new ArrayList<>();

    /**
     * What came with a configuration imported from a file. The import step keeps neither the
     * file's name nor a licence key, so these stay empty unless set, and the screens then show
     * their generic wording.
     */
    private String importedFileName;

    private LicenseKey importedLicenseKey;

    /**
     * Nothing in this class adds to this set, and its getter returns the set itself, so callers
     * fill and read this same instance.
     */
    private Set<String> importedTransformColumnTypeSet = new HashSet<>();

    public List<ConfigCanvasEndpoint> getEndpointList() {
        return endpointList;
    }

    public List<ConfigCanvasEndpoint> getOriginalEndpointList() {
        return originalEndpointList;
    }

    /**
     * Takes the endpoints as they are now as the original ones, as after reading them from the
     * engine.
     */
    void saveOriginalEndpoints() {
        // A fresh list rather than a cleared one, so a list handed out earlier by
        // getOriginalEndpointList keeps the older snapshot. The copies include their links, so
        // edits on the canvas stay out of the snapshot.
        originalEndpointList = new ArrayList<>();
        for (ConfigCanvasEndpoint endpoint : endpointList) {
            originalEndpointList.add(copyEndpoint(endpoint, true));
        }
    }

    public ConfigCanvasEndpoint getEndpointByGuid(String guid) {
        return findByGuid(endpointList, guid);
    }

    public ConfigCanvasEndpoint getOriginalEndpointByGuid(String guid) {
        return findByGuid(originalEndpointList, guid);
    }

    /**
     * Uses StringUtils.equals, so a null id finds an endpoint whose id is null. When ids repeat,
     * the first endpoint in list order is returned.
     */
    public ConfigCanvasEndpoint getEndpointById(String id) {
        for (ConfigCanvasEndpoint endpoint : endpointList) {
            if (StringUtils.equals(endpoint.getId(), id)) {
                return endpoint;
            }
        }
        return null;
    }

    /**
     * Linear scan that returns the first endpoint whose guid equals the argument, or null when
     * there is none.
     */
    private static ConfigCanvasEndpoint findByGuid(List<ConfigCanvasEndpoint> list, String guid) {
        for (ConfigCanvasEndpoint endpoint : list) {
            if (endpoint.getGuid().equals(guid)) {
                return endpoint;
            }
        }
        return null;
    }

    /**
     * Names of every table replicated on the canvas, each once whatever its case.
     */
    public Set<String> getAllTableNames() {
        // Because of the case-insensitive ordering, "Orders" and "ORDERS" land in one entry that
        // keeps the spelling added first. The result is sorted alphabetically without regard to
        // case.
        Set<String> tableNames = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (ConfigCanvasEndpoint endpoint : endpointList) {
            for (ConfigCanvasLink link : endpoint.getLinkList()) {
                for (ConfigCanvasTable table : link.getAllTables()) {
                    tableNames.add(table.getName());
                }
            }
        }
        return tableNames;
    }

    public Set<String> getAllTransformIds() {
        // A hash set, so an id used on several links appears once and the order is undefined.
        Set<String> transformIds = new HashSet<>();
        for (ConfigCanvasEndpoint endpoint : endpointList) {
            for (ConfigCanvasLink link : endpoint.getLinkList()) {
                for (Set<ConfigCanvasTransformTable> transformSet : link.getTransformList()) {
                    for (ConfigCanvasTransformTable transform : transformSet) {
                        transformIds.add(transform.getId());
                    }
                }
            }
        }
        return transformIds;
    }

    /**
     * A router is still required while a subset rule on the canvas is named after it.
     */
    public boolean isRouterRequired(String routerId) {
        for (ConfigCanvasEndpoint endpoint : endpointList) {
            for (ConfigCanvasLink link : endpoint.getLinkList()) {
                for (AbstractSubsetRule rule : link.getSubsetRuleList()) {
                    // A rule flagged removed does not count. A rule counts when either its current
                    // name or its original name matches, so a renamed rule still holds the router
                    // of its old name.
                    if (!rule.isRemoved() && (StringUtils.equals(rule.getName(), routerId)
                            || StringUtils.equals(rule.getOriginalName(), routerId))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public String getImportedFileName() {
        return importedFileName;
    }

    public LicenseKey getImportedLicenseKey() {
        return importedLicenseKey;
    }

    public Set<String> getImportedTransformColumnTypeSet() {
        return importedTransformColumnTypeSet;
    }

    /**
     * The endpoints that differ from the original ones, as copies holding only the differences. A
     * new endpoint or link comes whole and marked new; a removed one comes whole and marked
     * removed. A kept link holds the added tables, the removed tables (each marked removed, in a
     * group marked removed when the whole group went), the added and removed subset rules and the
     * added, changed and removed transforms. Links without a difference are left out, and so are
     * endpoints without one.
     */
    public List<ConfigCanvasEndpoint> getChangedEndpoints() {
        // Builds the result in three passes: each live endpoint with no snapshot counterpart, each
        // live endpoint that differs from its counterpart, then each endpoint found only in the
        // snapshot, in that order.
        List<ConfigCanvasEndpoint> changedList = new ArrayList<>();
        for (ConfigCanvasEndpoint endpoint : endpointList) {
            // Endpoints are paired by guid, not by id, so an endpoint whose id changed is still
            // compared with its own snapshot.
            ConfigCanvasEndpoint original = getOriginalEndpointByGuid(endpoint.getGuid());
            if (original == null) {
                ConfigCanvasEndpoint changed = copyEndpoint(endpoint, true);
                changed.setNew(true);
                changedList.add(changed);
            } else {
                // Copied without links, so the changed endpoint carries only the new, changed or
                // removed links added below.
                ConfigCanvasEndpoint changed = copyEndpoint(endpoint, false);
                for (ConfigCanvasLink link : endpoint.getLinkList()) {
                    // Links are paired by the guid of their target endpoint. A link to a target
                    // that is new on this endpoint is copied whole.
                    ConfigCanvasLink originalLink = original.getLink(link.getTargetEndpointGuid());
                    if (originalLink == null) {
                        ConfigCanvasLink newLink = copyLink(link);
                        newLink.setNew(true);
                        changed.getLinkList().add(newLink);
                    } else {
                        ConfigCanvasLink linkChanges = getLinkChanges(link, originalLink);
                        if (linkChanges != null) {
                            changed.getLinkList().add(linkChanges);
                        }
                    }
                }
                // Reverse pass: a snapshot link with no live link to the same target was deleted,
                // so it is sent as it was read, flagged removed.
                for (ConfigCanvasLink originalLink : original.getLinkList()) {
                    if (endpoint.getLink(originalLink.getTargetEndpointGuid()) == null) {
                        ConfigCanvasLink removedLink = copyLink(originalLink);
                        removedLink.setRemoved(true);
                        changed.getLinkList().add(removedLink);
                    }
                }
                // An endpoint whose own details are marked modified is kept even when none of its
                // links changed. Otherwise an endpoint with no link differences is dropped.
                if (endpoint.isModified() || !changed.getLinkList().isEmpty()) {
                    changedList.add(changed);
                }
            }
        }
        // Endpoints present only in the snapshot are added last, whole with their links, and
        // flagged removed.
        for (ConfigCanvasEndpoint original : originalEndpointList) {
            if (getEndpointByGuid(original.getGuid()) == null) {
                ConfigCanvasEndpoint removed = copyEndpoint(original, true);
                removed.setRemoved(true);
                changedList.add(removed);
            }
        }
        return changedList;
    }

    /**
     * Returns a new link that carries the live link's target and table counts but holds only the
     * differences, or null when there are none. Tables are compared within groups found by
     * findGroup, and membership uses the table set's contains, so it follows how ConfigCanvasTable
     * defines equality.
     */
    private ConfigCanvasLink getLinkChanges(ConfigCanvasLink link, ConfigCanvasLink originalLink) {
        ConfigCanvasLink changes = new ConfigCanvasLink(link.getTargetEndpointGuid(), link.getTargetEndpointId(),
                link.getOutgoingTableCount(), link.getIncomingTableCount());
        for (ConfigCanvasTableGroup group : link.getTableGroupList()) {
            ConfigCanvasTableGroup originalGroup = findGroup(originalLink, group);
            List<ConfigCanvasTable> addedTables = new ArrayList<>();
            for (ConfigCanvasTable table : group.getTableSet()) {
                // When no snapshot group has the same settings, every table in the live group
                // counts as added.
                if (originalGroup == null || !originalGroup.getTableSet().contains(table)) {
                    addedTables.add(copyTable(table));
                }
            }
            if (!addedTables.isEmpty()) {
                // Example: a live group holding A, B and C, whose snapshot group with the same
                // settings holds A and B, yields a group holding only a copy of C.
                changes.getTableGroupList().add(copyGroup(changes, group, addedTables));
            }
        }
        for (ConfigCanvasTableGroup originalGroup : originalLink.getTableGroupList()) {
            ConfigCanvasTableGroup group = findGroup(link, originalGroup);
            List<ConfigCanvasTable> removedTables = new ArrayList<>();
            for (ConfigCanvasTable table : originalGroup.getTableSet()) {
                // Mirror of the added pass: a snapshot table with no live counterpart in a
                // matching group is sent as a copy flagged removed.
                if (group == null || !group.getTableSet().contains(table)) {
                    ConfigCanvasTable removedTable = copyTable(table);
                    removedTable.setRemoved(true);
                    removedTables.add(removedTable);
                }
            }
            if (!removedTables.isEmpty()) {
                ConfigCanvasTableGroup removedGroup = copyGroup(changes, originalGroup, removedTables);
                // The group is flagged removed only when no live group has the same settings. A
                // group that merely lost some tables stays unflagged, and only its lost tables are
                // flagged.
                removedGroup.setRemoved(group == null);
                changes.getTableGroupList().add(removedGroup);
            }
        }

        // Live rules flagged removed are left out of the keys, so their snapshot counterparts come
        // out as removed below.
        Set<String> ruleKeys = new HashSet<>();
        for (AbstractSubsetRule rule : link.getSubsetRuleList()) {
            if (!rule.isRemoved()) {
                ruleKeys.add(getRuleKey(rule));
            }
        }
        Set<String> originalRuleKeys = new HashSet<>();
        for (AbstractSubsetRule rule : originalLink.getSubsetRuleList()) {
            originalRuleKeys.add(getRuleKey(rule));
            // A rule whose name, columns or tables changed gets a different key. It therefore
            // shows up twice: its old form flagged removed here, and its new form as added in the
            // next loop.
            if (!ruleKeys.contains(getRuleKey(rule))) {
                AbstractSubsetRule removedRule = copyRule(rule);
                removedRule.setRemoved(true);
                changes.getSubsetRuleList().add(removedRule);
            }
        }
        for (AbstractSubsetRule rule : link.getSubsetRuleList()) {
            // Example: renaming a rule from R1 to R2 gives a removed copy of R1 from the loop
            // above and an added copy of R2 here. copyRule keeps each rule's own removed flag.
            if (!originalRuleKeys.contains(getRuleKey(rule))) {
                changes.getSubsetRuleList().add(copyRule(rule));
            }
        }

        // Transforms are paired by id across all of a link's transform sets. If an id repeats, the
        // key of the last transform with that id wins.
        Map<String, String> transformKeys = new HashMap<>();
        for (ConfigCanvasTransformTable transform : getTransforms(link)) {
            transformKeys.put(transform.getId(), getTransformKey(transform));
        }
        Map<String, String> originalTransformKeys = new HashMap<>();
        // Insertion order puts removed transforms first, then changed and new ones, each in the
        // order they were met.
        Set<ConfigCanvasTransformTable> changedTransforms = new LinkedHashSet<>();
        for (ConfigCanvasTransformTable transform : getTransforms(originalLink)) {
            originalTransformKeys.put(transform.getId(), getTransformKey(transform));
            if (!transformKeys.containsKey(transform.getId())) {
                ConfigCanvasTransformTable removedTransform = copyTransform(transform);
                // The new flag is cleared, because a transform flagged removed describes one that
                // already existed.
                removedTransform.setNew(false);
                removedTransform.setRemoved(true);
                changedTransforms.add(removedTransform);
            }
        }
        for (ConfigCanvasTransformTable transform : getTransforms(link)) {
            String originalKey = originalTransformKeys.get(transform.getId());
            // A missing id gives a null original key, which never equals a real key. Example: id
            // T7 exists only live, so it is copied with the new flag set. If T7 exists in both but
            // its update action differs, it is copied with the new flag cleared.
            if (!getTransformKey(transform).equals(originalKey)) {
                ConfigCanvasTransformTable changedTransform = copyTransform(transform);
                changedTransform.setNew(originalKey == null);
                changedTransforms.add(changedTransform);
            }
        }
        if (!changedTransforms.isEmpty()) {
            // All changed transforms go into a single set, whatever sets they came from. Only the
            // outgoing flag is taken from the live link.
            changes.getTransformList().add(changedTransforms);
            changes.setOutgoingTransformed(link.isOutgoingTransformed());
        }

        // Only tables, subset rules and transforms decide the result. A link that differs only in
        // its counts or flags yields null and is left out.
        boolean hasChanges = !changes.getTableGroupList().isEmpty() || !changes.getSubsetRuleList().isEmpty()
                || !changes.getTransformList().isEmpty();
        return hasChanges ? changes : null;
    }

    private static ConfigCanvasTableGroup findGroup(ConfigCanvasLink link, ConfigCanvasTableGroup group) {
        for (ConfigCanvasTableGroup other : link.getTableGroupList()) {
            // Groups match when channel, trigger prefix, target catalog, target schema and the
            // use-source flag are all equal, with null matching null. The first match wins.
            if (StringUtils.equals(group.getChannelId(), other.getChannelId())
                    && StringUtils.equals(group.getTriggerIdPrefix(), other.getTriggerIdPrefix())
                    && StringUtils.equals(group.getTargetCatalog(), other.getTargetCatalog())
                    && StringUtils.equals(group.getTargetSchema(), other.getTargetSchema())
                    && group.isUseSourceCatalogSchema() == other.isUseSourceCatalogSchema()) {
                return other;
            }
        }
        return null;
    }

    /**
     * Flattens the link's transform sets into one list, in set order and then element order.
     */
    private static List<ConfigCanvasTransformTable> getTransforms(ConfigCanvasLink link) {
        List<ConfigCanvasTransformTable> transforms = new ArrayList<>();
        for (Set<ConfigCanvasTransformTable> transformSet : link.getTransformList()) {
            transforms.addAll(transformSet);
        }
        return transforms;
    }

    private static String getRuleKey(AbstractSubsetRule rule) {
        // The class name comes first, so rules of different kinds with the same name never share a
        // key. Null fields are appended as the text "null".
        StringBuilder key = new StringBuilder(rule.getClass().getSimpleName()).append('|').append(rule.getName());
        if (rule instanceof ColumnRule) {
            ColumnRule columnRule = (ColumnRule) rule;
            key.append('|').append(columnRule.getColumnName()).append('|').append(columnRule.getRepresents());
        } else if (rule instanceof LookupRule) {
            LookupRule lookupRule = (LookupRule) rule;
            key.append('|').append(lookupRule.getLookupTableName()).append('|').append(lookupRule.getLookupColumnName())
                    .append('|').append(lookupRule.getReplicatedColumnName()).append('|')
                    .append(lookupRule.getExternalIdColumnName());
        } else if (rule instanceof SubselectRule) {
            key.append('|').append(((SubselectRule) rule).getSubselect());
        }
        // A sorted set, so the same tables in any order give the same key. The set's text form, a
        // bracketed list, ends the key, for example "SubselectRule|R1|<subselect>|[names sorted]".
        Set<String> tableNames = new TreeSet<>();
        for (ConfigCanvasTable table : rule.getTableSet()) {
            tableNames.add(table.getFullyQualifiedSourceTableName());
        }
        return key.append('|').append(tableNames).toString();
    }

    /**
     * Covers the source and target names, transform point, column policy, update-first flag,
     * update and delete actions and order, then each column in list order. Reordering the columns
     * therefore counts as a change. Fields left out of the key, such as the original source names
     * and the column name sets, never make a transform count as changed.
     */
    private static String getTransformKey(ConfigCanvasTransformTable transform) {
        StringBuilder key = new StringBuilder();
        key.append(transform.getSourceCatalogName()).append('|').append(transform.getSourceSchemaName()).append('|')
                .append(transform.getSourceTableName()).append('|').append(transform.getTargetCatalogName()).append('|')
                .append(transform.getTargetSchemaName()).append('|').append(transform.getTargetTableName()).append('|')
                .append(transform.getTransformPoint()).append('|').append(transform.getColumnPolicy()).append('|')
                .append(transform.isUpdateFirst()).append('|').append(transform.getUpdateAction()).append('|')
                .append(transform.getDeleteAction()).append('|').append(transform.getTransformOrder());
        for (ConfigCanvasTransformColumn column : transform.getTransformColumns()) {
            key.append("|[").append(column.getSourceColumnName()).append('|').append(column.getTargetColumnName())
                    .append('|').append(column.isPrimaryKey()).append('|').append(column.getTransformType()).append('|')
                    .append(column.getTransformExpression()).append('|').append(column.getIncludeOn()).append('|')
                    .append(column.getTransformOrder()).append(']');
        }
        return key.toString();
    }

    /**
     * A copy of the endpoint's details, with copies of its links when asked. The copy shares the
     * endpoint's engine and database platform.
     */
    static ConfigCanvasEndpoint copyEndpoint(ConfigCanvasEndpoint endpoint, boolean withLinks) {
        // Without links the copy is built with an empty list, and getChangedEndpoints adds to that
        // list afterwards.
        List<ConfigCanvasLink> links = new ArrayList<>();
        if (withLinks) {
            for (ConfigCanvasLink link : endpoint.getLinkList()) {
                links.add(copyLink(link));
            }
        }
        ConfigCanvasEndpoint copy = new ConfigCanvasEndpoint(endpoint.getGuid(), endpoint.getId(), links);
        copy.setSymmetricEngine(endpoint.getSymmetricEngine());
        // A null type is not copied, so the copy keeps whatever type its constructor gives it.
        if (endpoint.getType() != null) {
            copy.setType(endpoint.getType());
        }
        copy.setCaptureType(endpoint.getCaptureType());
        copy.setUsingCustomUrl(endpoint.isUsingCustomUrl());
        copy.setHost(endpoint.getHost());
        copy.setPort(endpoint.getPort());
        copy.setDatabaseName(endpoint.getDatabaseName());
        copy.setUseOracleServiceName(endpoint.isUseOracleServiceName());
        copy.setUrl(endpoint.getUrl());
        copy.setUserId(endpoint.getUserId());
        copy.setPassword(endpoint.getPassword());
        copy.getAdvancedProperties().putAll(endpoint.getAdvancedProperties());
        // The copy always starts with its details-changed flag cleared, whatever the source had.
        copy.setEndpointDetailsChanged(false);
        copy.setDatabasePlatform(endpoint.getDatabasePlatform(false));
        // The default catalog and schema are copied only when the source has an engine or a
        // database platform.
        if (endpoint.getSymmetricEngine() != null || endpoint.getDatabasePlatform(false) != null) {
            copy.setDefaultCatalog(endpoint.getDefaultCatalog());
            copy.setDefaultSchema(endpoint.getDefaultSchema());
        }
        copy.setConnectionSuccessful(endpoint.isConnectionSuccessful());
        copy.setExceptionMessage(endpoint.getExceptionMessage());
        copy.setRemote(endpoint.isRemote());
        copy.setRegistrationServer(endpoint.isRegistrationServer());
        copy.setRegistrationServerExternalId(endpoint.getRegistrationServerExternalId());
        copy.setRegistersWithGroupId(endpoint.getRegistersWithGroupId());
        copy.setRenamable(endpoint.isRenamable());
        copy.setDeployed(endpoint.isDeployed());
        copy.setModified(endpoint.isModified());
        copy.setVisitedDefineEndpointScreen(endpoint.isVisitedDefineEndpointScreen());
        copy.setX(endpoint.getX());
        copy.setY(endpoint.getY());
        return copy;
    }

    /**
     * Copies the groups, rules and transforms, keeping each transform set as its own set. Its
     * groups are created as inner objects of the copy, not of the source link.
     */
    static ConfigCanvasLink copyLink(ConfigCanvasLink link) {
        ConfigCanvasLink copy = new ConfigCanvasLink(link.getTargetEndpointGuid(), link.getTargetEndpointId(),
                link.getOutgoingTableCount(), link.getIncomingTableCount());
        copy.setUserCreated(link.isUserCreated());
        for (ConfigCanvasTableGroup group : link.getTableGroupList()) {
            List<ConfigCanvasTable> tables = new ArrayList<>();
            for (ConfigCanvasTable table : group.getTableSet()) {
                tables.add(copyTable(table));
            }
            copy.getTableGroupList().add(copyGroup(copy, group, tables));
        }
        for (AbstractSubsetRule rule : link.getSubsetRuleList()) {
            copy.getSubsetRuleList().add(copyRule(rule));
        }
        for (Set<ConfigCanvasTransformTable> transformSet : link.getTransformList()) {
            Set<ConfigCanvasTransformTable> transformSetCopy = new LinkedHashSet<>();
            for (ConfigCanvasTransformTable transform : transformSet) {
                transformSetCopy.add(copyTransform(transform));
            }
            copy.getTransformList().add(transformSetCopy);
        }
        copy.setOutgoingTransformed(link.isOutgoingTransformed());
        copy.setIncomingTransformed(link.isIncomingTransformed());
        return copy;
    }

    private static ConfigCanvasTableGroup copyGroup(ConfigCanvasLink link, ConfigCanvasTableGroup group,
            Collection<ConfigCanvasTable> tables) {
        // An inner-class instance bound to the given link, so groups built for a diff link belong
        // to that link.
        return link.new ConfigCanvasTableGroup(tables, group.getChannelId(), group.getTriggerIdPrefix(),
                group.getTargetCatalog(), group.getTargetSchema(), group.isUseSourceCatalogSchema());
    }

    static ConfigCanvasTable copyTable(ConfigCanvasTable table) {
        ConfigCanvasTable copy = new ConfigCanvasTable(table.getCatalog(), table.getSchema(), table.getName(),
                table.getTargetCatalog(), table.getTargetSchema());
        copy.setTriggerId(table.getTriggerId());
        // Columns are added in the source's column order, each marked as a key column when it is
        // in the source's primary key set.
        Set<String> primaryKeys = table.getPrimaryKeyColumnNames();
        for (String columnName : table.getColumnNames()) {
            copy.addColumn(columnName, primaryKeys.contains(columnName));
        }
        copy.setSourceTableExists(table.getSourceTableExists());
        copy.setSkippedForeignKeyCheck(table.isSkippedForeignKeyCheck());
        copy.setRemoved(table.isRemoved());
        return copy;
    }

    /**
     * Any rule that is neither a ColumnRule nor a LookupRule comes back as a SubselectRule, and
     * its subselect text is copied only when the source is one.
     */
    private static AbstractSubsetRule copyRule(AbstractSubsetRule rule) {
        AbstractSubsetRule copy;
        if (rule instanceof ColumnRule) {
            ColumnRule columnRule = new ColumnRule();
            columnRule.setColumnName(((ColumnRule) rule).getColumnName());
            columnRule.setRepresents(((ColumnRule) rule).getRepresents());
            copy = columnRule;
        } else if (rule instanceof LookupRule) {
            LookupRule source = (LookupRule) rule;
            LookupRule lookupRule = new LookupRule();
            lookupRule.setLookupTableName(source.getLookupTableName());
            lookupRule.setLookupColumnName(source.getLookupColumnName());
            lookupRule.setReplicatedColumnName(source.getReplicatedColumnName());
            lookupRule.setExternalIdColumnName(source.getExternalIdColumnName());
            copy = lookupRule;
        } else {
            SubselectRule subselectRule = new SubselectRule();
            if (rule instanceof SubselectRule) {
                subselectRule.setSubselect(((SubselectRule) rule).getSubselect());
            }
            copy = subselectRule;
        }
        copy.setName(rule.getName());
        copy.setOriginalName(rule.getOriginalName());
        for (ConfigCanvasTable table : rule.getTableSet()) {
            copy.getTableSet().add(copyTable(table));
        }
        copy.setRemoved(rule.isRemoved());
        return copy;
    }

    static ConfigCanvasTransformTable copyTransform(ConfigCanvasTransformTable transform) {
        ConfigCanvasTransformTable copy = new ConfigCanvasTransformTable();
        copy.setId(transform.getId());
        copy.setSourceCatalogName(transform.getSourceCatalogName());
        copy.setSourceSchemaName(transform.getSourceSchemaName());
        copy.setSourceTableName(transform.getSourceTableName());
        copy.setOriginalSourceCatalogName(transform.getOriginalSourceCatalogName());
        copy.setOriginalSourceSchemaName(transform.getOriginalSourceSchemaName());
        copy.setTargetCatalogName(transform.getTargetCatalogName());
        copy.setTargetSchemaName(transform.getTargetSchemaName());
        copy.setTargetTableName(transform.getTargetTableName());
        copy.setTransformPoint(transform.getTransformPoint());
        copy.setColumnPolicy(transform.getColumnPolicy());
        copy.setUpdateFirst(transform.isUpdateFirst());
        copy.setUpdateAction(transform.getUpdateAction());
        copy.setDeleteAction(transform.getDeleteAction());
        copy.setTransformOrder(transform.getTransformOrder());
        List<ConfigCanvasTransformColumn> columns = new ArrayList<>();
        for (ConfigCanvasTransformColumn column : transform.getTransformColumns()) {
            // Each column is created as an inner object of the copy, not of the source transform.
            ConfigCanvasTransformColumn columnCopy = copy.new ConfigCanvasTransformColumn(column.getSourceColumnName(),
                    column.getTargetColumnName(), column.isPrimaryKey());
            columnCopy.setTransformType(column.getTransformType());
            columnCopy.setTransformExpression(column.getTransformExpression());
            columnCopy.setIncludeOn(column.getIncludeOn());
            columnCopy.setTransformOrder(column.getTransformOrder());
            columns.add(columnCopy);
        }
        copy.setTransformColumns(columns);
        copy.getSourceColumnNames().addAll(transform.getSourceColumnNames());
        copy.getSourcePrimaryKeyColumnNames().addAll(transform.getSourcePrimaryKeyColumnNames());
        copy.getTargetColumnNames().addAll(transform.getTargetColumnNames());
        copy.getTargetPrimaryKeyColumnNames().addAll(transform.getTargetPrimaryKeyColumnNames());
        copy.getAddedColumnNames().addAll(transform.getAddedColumnNames());
        // The new and removed flags are carried over as they are, and getLinkChanges overrides
        // them after copying.
        copy.setNew(transform.isNew());
        copy.setRemoved(transform.isRemoved());
        return copy;
    }

}
