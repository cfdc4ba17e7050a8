/*
 * Collects the named SQL statements for table groups and their hierarchy rows and hands them, with
 * the replacement tokens, to the base class, where $(table_group) and $(table_group_hier) are left
 * as tokens. Each insert lists the columns of its update in the same order and then adds id,
 * create_time and create_by. A caller can therefore bind the same leading values for both
 * statements, ending with id for an update or with id, create_time and create_by for an insert.
 */
package com.norsator.symmetric.console.service.impl;

import java.util.Map;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.service.impl.AbstractSqlMap;

/**
 * Statements of TableGroupService over $(table_group) and $(table_group_hier).
 */
public class TableGroupServiceSqlMap extends AbstractSqlMap {

    public TableGroupServiceSqlMap(IDatabasePlatform platform, Map<String, String> replacementTokens) {
        super(platform, replacementTokens);

        // Rows come back ordered by id, so groups are always read in the same order.
        putSql("selectTableGroupSql",
                "select id, source_node_group_id, target_node_group_id, description, writer_type, create_time, create_by, "
                        + "last_update_by, last_update_time from $(table_group) order by id");
        putSql("updateTableGroupSql",
                "update $(table_group) set source_node_group_id = ?, target_node_group_id = ?, description = ?, "
                        + "writer_type = ?, last_update_by = ?, last_update_time = ? where id = ?");
        // Nine placeholders: the first six match the six set values of the update, then come id,
        // create_time and create_by.
        putSql("insertTableGroupSql",
                "insert into $(table_group) (source_node_group_id, target_node_group_id, description, writer_type, "
                        + "last_update_by, last_update_time, id, create_time, create_by) values (?,?,?,?,?,?,?,?,?)");
        putSql("deleteTableGroupSql", "delete from $(table_group) where id = ?");

        // Ordered by table_group_id and then id, so all rows of one group come out together.
        putSql("selectTableGroupHierSql",
                "select id, table_group_id, source_catalog_name, source_schema_name, source_table_name, parent_id, "
                        + "relation_type, primary_column_names, local_column_names, parent_column_names, create_time, "
                        + "create_by, last_update_by, last_update_time from $(table_group_hier) order by table_group_id, id");
        putSql("updateTableGroupHierSql",
                "update $(table_group_hier) set table_group_id = ?, source_catalog_name = ?, source_schema_name = ?, "
                        + "source_table_name = ?, parent_id = ?, relation_type = ?, primary_column_names = ?, "
                        + "local_column_names = ?, parent_column_names = ?, last_update_by = ?, last_update_time = ? where id = ?");
        // Fourteen placeholders: the eleven set values of the update in the same order, then id,
        // create_time and create_by.
        putSql("insertTableGroupHierSql",
                "insert into $(table_group_hier) (table_group_id, source_catalog_name, source_schema_name, "
                        + "source_table_name, parent_id, relation_type, primary_column_names, local_column_names, "
                        + "parent_column_names, last_update_by, last_update_time, id, create_time, create_by) "
                        + "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        putSql("deleteTableGroupHierSql", "delete from $(table_group_hier) where id = ?");
        // Removes every hierarchy row of one group in a single statement.
        putSql("deleteTableGroupHiersOfGroupSql", "delete from $(table_group_hier) where table_group_id = ?");
        // The first parameter is the new group id and the second the old one; each row of the old
        // group moves to the new id.
        putSql("renameTableGroupHiersOfGroupSql", "update $(table_group_hier) set table_group_id = ? where table_group_id = ?");
        // Points every child of the old parent id (second parameter) at the new one (first
        // parameter).
        putSql("renameParentIdSql", "update $(table_group_hier) set parent_id = ? where parent_id = ?");
    }

}
