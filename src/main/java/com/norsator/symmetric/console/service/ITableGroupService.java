package com.norsator.symmetric.console.service;

import com.norsator.symmetric.console.model.TableGroup;
import com.norsator.symmetric.console.model.TableGroupHier;

import java.util.List;
import java.util.Map;

import org.norsator.extension.IExtensionPoint;

/**
 * Table groups and their table hierarchies. The boolean of the finders asks for a fresh read
 * instead of the cached one.
 */
public interface ITableGroupService extends IExtensionPoint {

    public List<TableGroup> getTableGroups(boolean refreshCache);

    public void saveTableGroup(TableGroup tableGroup);

    public void saveTableGroupAsCopy(String newId, TableGroup tableGroup);

    public void renameTableGroup(String oldId, TableGroup tableGroup);

    public void deleteTableGroup(String id);

    public List<TableGroupHier> getTableGroupHiers(boolean refreshCache);

    public List<TableGroupHier> getTableGroupHiersByTableGroupId(String tableGroupId, boolean refreshCache);

    /**
     * The hierarchy tables of the groups of one node group link, by lower-case fully qualified
     * table name, with their tables, parents and group SQL resolved.
     */
    public Map<String, List<TableGroupHier>> getTableGroupHierByTableName(String sourceNodeGroupId,
            String targetNodeGroupId, boolean refreshCache);

    public Map<String, List<TableGroupHier>> getTableGroupHierByTableName(String sourceNodeGroupId,
            String targetNodeGroupId, TableGroup.WriterType writerType, boolean refreshCache);

    public void saveTableGroupHier(TableGroupHier hier);

    public void saveTableGroupHierAsCopy(String newId, TableGroupHier hier);

    public void renameTableGroupHier(String oldId, TableGroupHier hier);

    public void deleteTableGroupHier(String id);
}
