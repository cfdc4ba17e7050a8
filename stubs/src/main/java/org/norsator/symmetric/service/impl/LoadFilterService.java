// Stand-in for the host engine's load filter service: the load filters (per node group link) of the load filter
// table.
package org.norsator.symmetric.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.norsator.db.sql.Row;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.LoadFilter;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.service.ILoadFilterService;

public class LoadFilterService extends AbstractService implements ILoadFilterService {

    /** A load filter of one node group link. */
    public static class LoadFilterNodeGroupLink extends LoadFilter {

        private static final long serialVersionUID = 1L;

        private NodeGroupLink nodeGroupLink;

        public NodeGroupLink getNodeGroupLink() {
            return nodeGroupLink;
        }

        public void setNodeGroupLink(NodeGroupLink nodeGroupLink) {
            this.nodeGroupLink = nodeGroupLink;
        }

        public void setFailOnError(Boolean failOnError) {
            setFailOnError(Boolean.TRUE.equals(failOnError));
        }

        public void setFilterOnInsert(Boolean filterOnInsert) {
            setFilterOnInsert(Boolean.TRUE.equals(filterOnInsert));
        }

        public void setFilterOnUpdate(Boolean filterOnUpdate) {
            setFilterOnUpdate(Boolean.TRUE.equals(filterOnUpdate));
        }

        public void setFilterOnDelete(Boolean filterOnDelete) {
            setFilterOnDelete(Boolean.TRUE.equals(filterOnDelete));
        }

        /** The data events the filter acts on, for the console's list. */
        public String getEvents() {
            List<String> events = new ArrayList<String>();
            if (isFilterOnInsert()) {
                events.add("INSERT");
            }
            if (isFilterOnUpdate()) {
                events.add("UPDATE");
            }
            if (isFilterOnDelete()) {
                events.add("DELETE");
            }
            return String.join(", ", events);
        }
    }

    public LoadFilterService(ISymmetricEngine engine) {
        super(engine);
    }

    private LoadFilterNodeGroupLink toLoadFilter(Row row) {
        LoadFilterNodeGroupLink filter = EngineTables.LOAD_FILTER.toBean(row);
        filter.setNodeGroupLink(new NodeGroupLink(row.getString("source_node_group_id"),
                row.getString("target_node_group_id")));
        return filter;
    }

    @Override
    public List<LoadFilterNodeGroupLink> getLoadFilterNodeGroupLinks() {
        return sql().query("select * from " + EngineTables.LOAD_FILTER.tableName(prefix())
                + " order by load_filter_order, load_filter_id", this::toLoadFilter);
    }

    @Override
    public void saveLoadFilter(LoadFilterNodeGroupLink loadFilter) {
        Date now = new Date();
        if (loadFilter.getCreateTime() == null) {
            loadFilter.setCreateTime(now);
        }
        loadFilter.setLastUpdateTime(now);
        Map<String, Object> link = new HashMap<String, Object>();
        NodeGroupLink groupLink = loadFilter.getNodeGroupLink();
        link.put("source_node_group_id", groupLink == null ? null : groupLink.getSourceNodeGroupId());
        link.put("target_node_group_id", groupLink == null ? null : groupLink.getTargetNodeGroupId());
        EngineTables.LOAD_FILTER.save(sql(), prefix(), loadFilter, link);
    }

    @Override
    public void saveLoadFilterAsCopy(LoadFilterNodeGroupLink loadFilter) {
        String id = loadFilter.getLoadFilterId();
        int i = 2;
        while (sql().queryForInt("select count(*) from " + EngineTables.LOAD_FILTER.tableName(prefix())
                + " where load_filter_id = ?", id) > 0) {
            id = loadFilter.getLoadFilterId() + "_" + i++;
        }
        loadFilter.setLoadFilterId(id);
        loadFilter.setCreateTime(null);
        saveLoadFilter(loadFilter);
    }

    @Override
    public void renameLoadFilter(String oldId, LoadFilterNodeGroupLink loadFilter) {
        deleteLoadFilter(oldId);
        saveLoadFilter(loadFilter);
    }

    @Override
    public void deleteLoadFilter(String loadFilterId) {
        EngineTables.LOAD_FILTER.delete(sql(), prefix(), "where load_filter_id = ?", loadFilterId);
    }
}
