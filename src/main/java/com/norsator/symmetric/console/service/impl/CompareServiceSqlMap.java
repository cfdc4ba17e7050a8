/*
 * Holds the SQL text used to compare data between nodes, keyed by statement name, with every table
 * written as a $(name) token. The constructor builds a prefixed table name for each entry in
 * TABLES and hands that map to AbstractSqlMap, so each token becomes the engine's own table name.
 * It then registers the statements. Many of them are reusable where and order fragments that a
 * caller joins onto a select. The last group reads pending and unrouted change rows from the
 * engine's batch, event, data and trigger history tables.
 */
package com.norsator.symmetric.console.service.impl;

import java.util.HashMap;
import java.util.Map;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.service.impl.AbstractSqlMap;

/**
 * Statements of CompareService over $(compare_request), $(compare_status) and
 * $(compare_table_status), and the inflight-data queries of ExtractRow over the engine's
 * $(outgoing_batch), $(data_event), $(data) and $(trigger_hist) tables. Every name gets the
 * engine's table prefix.
 */
public class CompareServiceSqlMap extends AbstractSqlMap {

    /**
     * Each name here gets a token in createReplacementTokens, so a table used as $(name) in a
     * statement must be listed here to be prefixed.
     */
    protected static final String[] TABLES = { "compare_request", "compare_status", "compare_table_status",
            "outgoing_batch", "data_event", "data", "trigger_hist" };

    public CompareServiceSqlMap(IDatabasePlatform platform, String tablePrefix) {
        // The tokens are built by a static method because no instance method can be called before
        // the superclass constructor runs.
        super(platform, createReplacementTokens(tablePrefix));

        // The same list serves the select and the insert, so the insert's 23 placeholders must
        // stay equal in number and order to these 23 columns when a column is added.
        String requestColumns = "source_node_id, target_node_id, trigger_id, router_id, create_time, compare_id, "
                + "not_before, use_row_level, use_chunking, use_inflight, use_repair, use_script, use_table_checksum, "
                + "exclude_surrogate, checksum_algorithm, decimal_scale, real_scale, timestamp_scale, processed, "
                + "completed, cancelled, last_update_by, last_update_time";
        putSql("selectCompareRequestSql", "select " + requestColumns + " from $(compare_request)");
        // The where and order fragments begin with a space so they can be joined straight onto the
        // end of the matching select text.
        putSql("whereCompareRequestByCompareIdSql", " where source_node_id = ? and compare_id = ?");
        putSql("whereCompareRequestUnprocessedSql", " where processed = 0");
        putSql("orderCompareRequestSql", " order by create_time");
        putSql("insertCompareRequestSql", "insert into $(compare_request) (" + requestColumns + ") "
                + "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        // The row is found by its five key columns, not by compare_id, because this statement is
        // the one that sets compare_id.
        putSql("updateCompareRequestProcessedSql",
                "update $(compare_request) set compare_id = ?, processed = 1, last_update_time = ? "
                        + "where source_node_id = ? and target_node_id = ? and trigger_id = ? and router_id = ? and create_time = ?");
        putSql("cancelCompareRequestSql",
                "update $(compare_request) set cancelled = 1, last_update_by = ?, last_update_time = ? "
                        + "where source_node_id = ? and compare_id = ?");

        // The insert below binds its 13 placeholders in the order of this list.
        String statusColumns = "source_node_id, compare_id, target_node_id, tables_requested, tables_compared, "
                + "completed, cancelled, error_flag, start_time, end_time, create_time, last_update_by, last_update_time";
        putSql("selectCompareStatusSql", "select " + statusColumns + " from $(compare_status)");
        putSql("whereCompareStatusByIdSql", " where source_node_id = ? and compare_id = ?");
        putSql("whereCompareStatusActiveSql", " where completed = 0 and cancelled = 0");
        putSql("orderCompareStatusSql", " order by create_time desc");
        putSql("insertCompareStatusSql", "insert into $(compare_status) (" + statusColumns + ") "
                + "values (?,?,?,?,?,?,?,?,?,?,?,?,?)");
        putSql("updateCompareStatusSql",
                "update $(compare_status) set tables_compared = ?, completed = ?, cancelled = ?, error_flag = ?, "
                        + "end_time = ?, last_update_by = ?, last_update_time = ? where source_node_id = ? and compare_id = ?");
        // On a source node with no status rows, SQL max yields NULL rather than zero.
        putSql("selectMaxCompareIdSql", "select max(compare_id) from $(compare_status) where source_node_id = ?");

        // Select star returns columns in the table's defined order, not in a fixed list like the
        // other selects.
        putSql("selectCompareTableStatusSql", "select * from $(compare_table_status)");
        putSql("whereCompareTableStatusByIdSql", " where source_node_id = ? and compare_id = ?");
        putSql("whereCompareTableStatusStepSql", " where source_node_id = ? and compare_id = ? and step_number = ?");
        putSql("orderCompareTableStatusSql", " order by step_number");
        putSql("deleteCompareTableStatusSql",
                "delete from $(compare_table_status) where source_node_id = ? and compare_id = ? and step_number = ?");

        // Finds the oldest batch for the node and channel whose status is neither OK nor IG. This
        // is NULL when there is none.
        putSql("inflightMinBatchId",
                "select min(batch_id) from $(outgoing_batch) where node_id = ? and channel_id = ? and status <> 'OK' and status <> 'IG'");
        // Turns that batch id into the lowest data id of any event in that batch or a later one.
        // The next query uses it as its start point.
        putSql("inflightMinDataId", "select min(data_id) from $(data_event) where batch_id >= ?");
        putSql("inflightData",
                "select d.row_data, d.pk_data, d.old_data from $(data) d inner join $(trigger_hist) h "
                        + "on h.trigger_hist_id = d.trigger_hist_id where d.data_id >= ? and h.source_table_name = ?");
        // Selects rows that have no data_event entry at all, using NOT IN; the next statement asks
        // the same thing with NOT EXISTS.
        putSql("selectDataUnrouted",
                "select d.row_data, d.pk_data, d.old_data from $(data) d inner join $(trigger_hist) h "
                        + "on h.trigger_hist_id = d.trigger_hist_id where h.source_table_name = ? and d.data_id >= ? "
                        + "and d.data_id not in (select e.data_id from $(data_event) e)");
        putSql("selectDataUnroutedNotExists",
                "select d.row_data, d.pk_data, d.old_data from $(data) d inner join $(trigger_hist) h "
                        + "on h.trigger_hist_id = d.trigger_hist_id where h.source_table_name = ? and d.data_id >= ? "
                        + "and not exists (select 1 from $(data_event) e where e.data_id = d.data_id)");
    }

    protected static Map<String, String> createReplacementTokens(String tablePrefix) {
        Map<String, String> replacementTokens = new HashMap<String, String>();
        for (String table : TABLES) {
            // With prefix "sym", compare_request becomes sym_compare_request; a null prefix
            // formats as "null_compare_request".
            replacementTokens.put(table, String.format("%s_%s", tablePrefix, table));
        }
        return replacementTokens;
    }

}
