// Stand-in for the host engine's transform service: table transforms (per node group link) and their column
// transforms in the engine's transform tables.
package org.norsator.symmetric.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.norsator.db.sql.Row;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.data.transform.JsonColumnTransform;
import org.norsator.symmetric.io.data.transform.TransformColumn;
import org.norsator.symmetric.io.data.transform.TransformPoint;
import org.norsator.symmetric.io.data.transform.TransformTable;
import org.norsator.symmetric.io.data.transform.VariableColumnTransform;
import org.norsator.symmetric.model.IModelObject;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.service.ITransformService;

public class TransformService extends AbstractService implements ITransformService {

    private static final List<String> BUILT_IN_TYPES = Arrays.asList("copy", "remove", "const", "variable",
            "additive", "substr", "left", "bleft", "trim", "lookup", "math", "multiply", "identity", "parameter",
            "bsh", "java", VariableColumnTransform.NAME, JsonColumnTransform.NAME);

    /** A table transform of one node group link. */
    public static class TransformTableNodeGroupLink extends TransformTable implements IModelObject {

        private boolean bound;

        public boolean isBound() {
            return bound;
        }

        public void setBound(boolean bound) {
            this.bound = bound;
        }

        public void setUpdateFirst(Boolean updateFirst) {
            setUpdateFirst(Boolean.TRUE.equals(updateFirst));
        }

        public List<TransformColumn> getTransformColumnFor(String sourceColumnName) {
            List<TransformColumn> list = new ArrayList<TransformColumn>();
            for (TransformColumn column : getTransformColumns()) {
                if (sourceColumnName != null && sourceColumnName.equalsIgnoreCase(column.getSourceColumnName())) {
                    list.add(column);
                }
            }
            return list;
        }

        public List<TransformColumn> getTransformColumnTo(String targetColumnName) {
            List<TransformColumn> list = new ArrayList<TransformColumn>();
            for (TransformColumn column : getTransformColumns()) {
                if (targetColumnName != null && targetColumnName.equalsIgnoreCase(column.getTargetColumnName())) {
                    list.add(column);
                }
            }
            return list;
        }
    }

    public TransformService(ISymmetricEngine engine) {
        super(engine);
    }

    public static Collection<String> getBuiltInColumnTransformTypes() {
        return new ArrayList<String>(BUILT_IN_TYPES);
    }

    @Override
    public boolean clearCache() {
        return true;
    }

    @Override
    public Map<String, String> getColumnTransforms() {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (String type : BUILT_IN_TYPES) {
            map.put(type, type);
        }
        return map;
    }

    private TransformTableNodeGroupLink toTransform(Row row) {
        TransformTableNodeGroupLink transform = EngineTables.TRANSFORM_TABLE.toBean(row);
        transform.setNodeGroupLink(new NodeGroupLink(row.getString("source_node_group_id"),
                row.getString("target_node_group_id")));
        return transform;
    }

    @Override
    public List<TransformTableNodeGroupLink> getTransformTables(boolean includeColumns) {
        List<TransformTableNodeGroupLink> list = sql().query("select * from "
                + EngineTables.TRANSFORM_TABLE.tableName(prefix()) + " order by transform_order, transform_id",
                this::toTransform);
        if (includeColumns) {
            for (TransformTableNodeGroupLink transform : list) {
                transform.setTransformColumns(getTransformColumnsForTable(transform.getTransformId()));
            }
        }
        return list;
    }

    @Override
    public List<TransformTableNodeGroupLink> getTransformTables(boolean includeColumns, boolean replaceTokens) {
        return getTransformTables(includeColumns);
    }

    @Override
    public List<TransformTableNodeGroupLink> findTransformsFor(NodeGroupLink link, TransformPoint transformPoint) {
        List<TransformTableNodeGroupLink> list = new ArrayList<TransformTableNodeGroupLink>();
        for (TransformTableNodeGroupLink transform : getTransformTables(true)) {
            if (link.equals(transform.getNodeGroupLink())
                    && (transformPoint == null || transformPoint == transform.getTransformPoint())) {
                list.add(transform);
            }
        }
        return list;
    }

    @Override
    public List<TransformTableNodeGroupLink> findTransformsFor(String sourceNodeGroupId, String targetNodeGroupId,
            String table) {
        List<TransformTableNodeGroupLink> list = new ArrayList<TransformTableNodeGroupLink>();
        for (TransformTableNodeGroupLink transform : findTransformsFor(
                new NodeGroupLink(sourceNodeGroupId, targetNodeGroupId), null)) {
            if (table == null || table.equalsIgnoreCase(transform.getSourceTableName())) {
                list.add(transform);
            }
        }
        return list;
    }

    @Override
    public List<TransformColumn> getTransformColumnsForTable(String transformId) {
        return EngineTables.TRANSFORM_COLUMN.select(sql(), prefix(),
                "where transform_id = ? order by transform_order", transformId);
    }

    private Map<String, Object> link(TransformTableNodeGroupLink transform) {
        Map<String, Object> map = new HashMap<String, Object>();
        NodeGroupLink link = transform.getNodeGroupLink();
        map.put("source_node_group_id", link == null ? null : link.getSourceNodeGroupId());
        map.put("target_node_group_id", link == null ? null : link.getTargetNodeGroupId());
        return map;
    }

    @Override
    public void saveTransformTable(TransformTableNodeGroupLink transformTable, boolean saveTransformColumns) {
        Date now = new Date();
        if (transformTable.getCreateTime() == null) {
            transformTable.setCreateTime(now);
        }
        transformTable.setLastUpdateTime(now);
        EngineTables.TRANSFORM_TABLE.save(sql(), prefix(), transformTable, link(transformTable));
        if (saveTransformColumns) {
            EngineTables.TRANSFORM_COLUMN.delete(sql(), prefix(), "where transform_id = ?",
                    transformTable.getTransformId());
            for (TransformColumn column : transformTable.getTransformColumns()) {
                column.setTransformId(transformTable.getTransformId());
                EngineTables.TRANSFORM_COLUMN.insert(sql(), prefix(), column);
            }
        }
    }

    @Override
    public void saveTransformTableAsCopy(String newTransformId, TransformTableNodeGroupLink transformTable) {
        transformTable.setTransformId(newTransformId);
        transformTable.setCreateTime(null);
        saveTransformTable(transformTable, true);
    }

    @Override
    public void renameTransformTable(String oldTransformId, TransformTableNodeGroupLink transformTable) {
        deleteTransformTable(oldTransformId);
        saveTransformTable(transformTable, true);
    }

    @Override
    public void deleteTransformTable(String transformId) {
        EngineTables.TRANSFORM_COLUMN.delete(sql(), prefix(), "where transform_id = ?", transformId);
        EngineTables.TRANSFORM_TABLE.delete(sql(), prefix(), "where transform_id = ?", transformId);
    }
}
