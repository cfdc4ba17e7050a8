// Stand-in for the host engine's batch queries shared by the outgoing and incoming batch services: lists filtered
// by node, channel, status and load, and summaries grouped by node or channel, over one batch table.
package org.norsator.symmetric.service.impl;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Supplier;

import org.norsator.db.sql.ISqlTemplate;
import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.BatchSummary;

final class BatchQueries {

    private BatchQueries() {
    }

    static void in(StringBuilder where, List<Object> args, String column, List<?> values) {
        if (values == null || values.isEmpty()) {
            return;
        }
        where.append(where.length() == 0 ? "where " : " and ").append(column).append(" in (");
        for (int i = 0; i < values.size(); i++) {
            where.append(i > 0 ? ", ?" : "?");
            Object value = values.get(i);
            args.add(value instanceof Enum ? ((Enum<?>) value).name() : value);
        }
        where.append(')');
    }

    static void cond(StringBuilder where, List<Object> args, String condition, Object value) {
        where.append(where.length() == 0 ? "where " : " and ").append(condition);
        args.add(value instanceof Date ? new Timestamp(((Date) value).getTime()) : value);
    }

    static <T> List<T> list(BeanTable<T> table, ISqlTemplate sql, String prefix, List<String> nodeIds,
            List<String> channels, List<AbstractBatch.Status> statuses, List<Long> loadIds, Long startAtBatchId,
            Date startAtUpdateTime, int maxRows, boolean ascending) {
        StringBuilder where = new StringBuilder();
        List<Object> args = new ArrayList<Object>();
        in(where, args, "node_id", nodeIds);
        in(where, args, "channel_id", channels);
        in(where, args, "status", statuses);
        in(where, args, "load_id", loadIds);
        if (startAtBatchId != null && startAtBatchId > 0) {
            cond(where, args, ascending ? "batch_id >= ?" : "batch_id <= ?", startAtBatchId);
        }
        if (startAtUpdateTime != null) {
            cond(where, args, "last_updated_time >= ?", startAtUpdateTime);
        }
        where.append(" order by batch_id").append(ascending ? " asc" : " desc");
        List<T> list = table.select(sql, prefix, where.toString(), args.toArray());
        return maxRows > 0 && list.size() > maxRows ? new ArrayList<T>(list.subList(0, maxRows)) : list;
    }

    /** Batch counts and totals grouped by node (or by channel when byNode is false) and status. */
    static <S extends BatchSummary> List<S> summary(BeanTable<?> table, ISqlTemplate sql, String prefix,
            Supplier<S> factory, boolean byNode, String nodeId, Date since, AbstractBatch.Status... statuses) {
        StringBuilder where = new StringBuilder();
        List<Object> args = new ArrayList<Object>();
        List<AbstractBatch.Status> statusList = new ArrayList<AbstractBatch.Status>();
        if (statuses != null) {
            for (AbstractBatch.Status status : statuses) {
                statusList.add(status);
            }
        }
        in(where, args, "status", statusList);
        if (nodeId != null) {
            cond(where, args, "node_id = ?", nodeId);
        }
        if (since != null) {
            cond(where, args, "create_time >= ?", since);
        }
        String group = byNode ? "node_id" : "channel_id";
        String select = "select " + group + " as grp, status, count(*) as batch_count, sum(data_row_count) as data_count,"
                + " sum(data_insert_row_count) as insert_count, sum(data_update_row_count) as update_count,"
                + " sum(data_delete_row_count) as delete_count, sum(other_row_count) as other_count,"
                + " sum(reload_row_count) as reload_count, sum(byte_count) as total_bytes,"
                + " sum(router_millis + extract_millis + network_millis + load_millis) as total_millis,"
                + " sum(router_millis) as router_millis, sum(extract_millis) as extract_millis,"
                + " sum(network_millis) as transfer_millis, sum(load_millis) as load_millis,"
                + " sum(case when error_flag = 1 then 1 else 0 end) as error_count,"
                + " min(create_time) as oldest_batch_create_time, max(last_updated_time) as last_batch_update_time"
                + " from " + table.tableName(prefix) + " " + where + " group by " + group + ", status order by " + group;
        return sql.query(select, row -> {
            S summary = factory.get();
            if (byNode) {
                summary.setNodeId(row.getString("grp"));
            } else {
                summary.setChannel(row.getString("grp"));
            }
            summary.setStatus((AbstractBatch.Status) BeanTable.convert(row.get("status"), AbstractBatch.Status.class));
            summary.setBatchCount(row.getLong("batch_count"));
            summary.setDataCount(row.getLong("data_count"));
            summary.setInsertCount(row.getLong("insert_count"));
            summary.setUpdateCount(row.getLong("update_count"));
            summary.setDeleteCount(row.getLong("delete_count"));
            summary.setOtherCount(row.getLong("other_count"));
            summary.setReloadCount(row.getLong("reload_count"));
            summary.setErrorCount(row.getLong("error_count"));
            summary.setTotalBytes(row.getLong("total_bytes"));
            summary.setTotalMillis(row.getLong("total_millis"));
            summary.setRouterMillis(row.getLong("router_millis"));
            summary.setExtractMillis(row.getLong("extract_millis"));
            summary.setTransferMillis(row.getLong("transfer_millis"));
            summary.setLoadMillis(row.getLong("load_millis"));
            summary.setOldestBatchCreateTime((Date) BeanTable.convert(row.get("oldest_batch_create_time"), Date.class));
            summary.setLastBatchUpdateTime((Date) BeanTable.convert(row.get("last_batch_update_time"), Date.class));
            return summary;
        }, args.toArray());
    }
}
