// Stand-in for the host engine's table definitions: each engine table with the bean that its rows map to, and the
// creation of the tables that the database does not hold yet.
package org.norsator.symmetric.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.norsator.db.sql.ISqlTemplate;
import org.norsator.symmetric.io.data.transform.TransformColumn;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.DataGap;
import org.norsator.symmetric.model.DatabaseParameter;
import org.norsator.symmetric.model.Extension;
import org.norsator.symmetric.model.ExtractRequest;
import org.norsator.symmetric.model.FileSnapshot;
import org.norsator.symmetric.model.FileTrigger;
import org.norsator.symmetric.model.FileTriggerRouter;
import org.norsator.symmetric.model.Grouplet;
import org.norsator.symmetric.model.GroupletLink;
import org.norsator.symmetric.model.IncomingBatch;
import org.norsator.symmetric.model.IncomingError;
import org.norsator.symmetric.model.JobDefinition;
import org.norsator.symmetric.model.Lock;
import org.norsator.symmetric.model.Monitor;
import org.norsator.symmetric.model.MonitorEvent;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeCommunication;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeHost;
import org.norsator.symmetric.model.NodeSecurity;
import org.norsator.symmetric.model.Notification;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.symmetric.model.RegistrationRequest;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.TableReloadRequest;
import org.norsator.symmetric.model.TableReloadStatus;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.model.TriggerRouterGrouplet;
import org.norsator.symmetric.statistic.ChannelStats;
import org.norsator.symmetric.statistic.HostStats;
import org.norsator.symmetric.statistic.JobStats;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EngineTables {

    private static final Logger log = LoggerFactory.getLogger(EngineTables.class);

    private static final List<BeanTable<?>> ALL = new ArrayList<BeanTable<?>>();

    private static <T> BeanTable<T> table(String suffix, Class<T> type, String keys, Map<String, String> renames,
            String... extras) {
        BeanTable<T> table = new BeanTable<T>(suffix, type, keys.split(","), renames, extras);
        ALL.add(table);
        return table;
    }

    private static Map<String, String> rename(String... pairs) {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    public static final BeanTable<NodeGroup> NODE_GROUP = table("node_group", NodeGroup.class, "node_group_id", null);

    public static final BeanTable<NodeGroupLink> NODE_GROUP_LINK = table("node_group_link", NodeGroupLink.class,
            "source_node_group_id,target_node_group_id", null);

    public static final BeanTable<Channel> CHANNEL = table("channel", Channel.class, "channel_id", null);

    public static final BeanTable<Node> NODE = table("node", Node.class, "node_id", null);

    public static final BeanTable<NodeSecurity> NODE_SECURITY = table("node_security", NodeSecurity.class, "node_id",
            null);

    public static final BeanTable<Object> NODE_IDENTITY = table("node_identity", null, "node_id", null, "node_id");

    public static final BeanTable<NodeHost> NODE_HOST = table("node_host", NodeHost.class, "node_id,host_name", null);

    public static final BeanTable<Object> NODE_CHANNEL_CTL = table("node_channel_ctl", null, "node_id,channel_id",
            null, "node_id", "channel_id", "suspend_enabled:boolean", "ignore_enabled:boolean",
            "last_extract_time:date");

    public static final BeanTable<NodeCommunication> NODE_COMMUNICATION = table("node_communication",
            NodeCommunication.class, "node_id,queue,communication_type", null);

    public static final BeanTable<DatabaseParameter> PARAMETER = table("parameter", DatabaseParameter.class,
            "external_id,node_group_id,param_key", rename("key", "param_key", "value", "param_value"));

    public static final BeanTable<Trigger> TRIGGER = table("trigger", Trigger.class, "trigger_id", null);

    public static final BeanTable<Router> ROUTER = table("router", Router.class, "router_id", null,
            "source_node_group_id", "target_node_group_id");

    public static final BeanTable<TriggerRouter> TRIGGER_ROUTER = table("trigger_router", TriggerRouter.class,
            "trigger_id,router_id", null);

    public static final BeanTable<TriggerHistory> TRIGGER_HIST = table("trigger_hist", TriggerHistory.class,
            "trigger_hist_id", rename("trigger_history_id", "trigger_hist_id"));

    public static final BeanTable<Data> DATA = table("data", Data.class, "data_id",
            rename("data_event_type", "event_type"), "trigger_hist_id:int");

    public static final BeanTable<Object> DATA_EVENT = table("data_event", null, "data_id,batch_id", null,
            "data_id:long", "batch_id:long", "router_id", "create_time:date");

    public static final BeanTable<DataGap> DATA_GAP = table("data_gap", DataGap.class, "start_id,end_id", null);

    public static final BeanTable<OutgoingBatch> OUTGOING_BATCH = table("outgoing_batch", OutgoingBatch.class,
            "batch_id,node_id", null);

    public static final BeanTable<IncomingBatch> INCOMING_BATCH = table("incoming_batch", IncomingBatch.class,
            "batch_id,node_id", null);

    public static final BeanTable<IncomingError> INCOMING_ERROR = table("incoming_error", IncomingError.class,
            "batch_id,node_id,failed_row_number", null);

    public static final BeanTable<RegistrationRequest> REGISTRATION_REQUEST = table("registration_request",
            RegistrationRequest.class, "node_group_id,external_id", null);

    public static final BeanTable<Lock> LOCK = table("lock", Lock.class, "lock_action", null);

    public static final BeanTable<JobDefinition> JOB = table("job", JobDefinition.class, "job_name", null);

    public static final BeanTable<Object> CONTEXT = table("context", null, "name", null, "name", "context_value",
            "create_time:date", "last_update_time:date");

    public static final BeanTable<Object> SEQUENCE = table("sequence", null, "sequence_name", null, "sequence_name",
            "current_value:long", "last_update_time:date");

    public static final BeanTable<ExtractRequest> EXTRACT_REQUEST = table("extract_request", ExtractRequest.class,
            "request_id", rename("rows", "total_rows"));

    public static final BeanTable<TableReloadRequest> TABLE_RELOAD_REQUEST = table("table_reload_request",
            TableReloadRequest.class, "target_node_id,source_node_id,trigger_id,router_id,create_time", null);

    public static final BeanTable<TableReloadStatus> TABLE_RELOAD_STATUS = table("table_reload_status",
            TableReloadStatus.class, "load_id", null);

    public static final BeanTable<TransformService.TransformTableNodeGroupLink> TRANSFORM_TABLE = table(
            "transform_table", TransformService.TransformTableNodeGroupLink.class,
            "transform_id,source_node_group_id,target_node_group_id", null, "source_node_group_id",
            "target_node_group_id");

    public static final BeanTable<TransformColumn> TRANSFORM_COLUMN = table("transform_column", TransformColumn.class,
            "transform_id,include_on,target_column_name", null);

    public static final BeanTable<DataLoaderService.ConflictNodeGroupLink> CONFLICT = table("conflict",
            DataLoaderService.ConflictNodeGroupLink.class, "conflict_id", null, "source_node_group_id",
            "target_node_group_id");

    public static final BeanTable<LoadFilterService.LoadFilterNodeGroupLink> LOAD_FILTER = table("load_filter",
            LoadFilterService.LoadFilterNodeGroupLink.class, "load_filter_id,source_node_group_id,target_node_group_id",
            null, "source_node_group_id", "target_node_group_id");

    public static final BeanTable<Grouplet> GROUPLET = table("grouplet", Grouplet.class, "grouplet_id", null);

    public static final BeanTable<GroupletLink> GROUPLET_LINK = table("grouplet_link", GroupletLink.class,
            "grouplet_id,external_id", null);

    public static final BeanTable<TriggerRouterGrouplet> TRIGGER_ROUTER_GROUPLET = table("trigger_router_grouplet",
            TriggerRouterGrouplet.class, "grouplet_id,trigger_id,router_id,applies_when", null);

    public static final BeanTable<FileTrigger> FILE_TRIGGER = table("file_trigger", FileTrigger.class, "trigger_id",
            null);

    public static final BeanTable<FileTriggerRouter> FILE_TRIGGER_ROUTER = table("file_trigger_router",
            FileTriggerRouter.class, "trigger_id,router_id", null);

    public static final BeanTable<FileSnapshot> FILE_SNAPSHOT = table("file_snapshot", FileSnapshot.class,
            "trigger_id,router_id,relative_dir,file_name", null);

    public static final BeanTable<Extension> EXTENSION = table("extension", Extension.class, "extension_id", null);

    public static final BeanTable<Monitor> MONITOR = table("monitor", Monitor.class, "monitor_id",
            rename("insight", "is_insight", "pinned", "is_pinned"));

    public static final BeanTable<MonitorEvent> MONITOR_EVENT = table("monitor_event", MonitorEvent.class,
            "monitor_id,node_id,event_time", rename("value", "event_value", "count", "event_count",
                    "resolved", "is_resolved", "notified", "is_notified"));

    public static final BeanTable<Notification> NOTIFICATION = table("notification", Notification.class,
            "notification_id", null);

    public static final BeanTable<HostStats> NODE_HOST_STATS = table("node_host_stats", HostStats.class,
            "node_id,host_name,start_time,end_time", null);

    public static final BeanTable<ChannelStats> NODE_HOST_CHANNEL_STATS = table("node_host_channel_stats",
            ChannelStats.class, "node_id,host_name,channel_id,start_time,end_time", null);

    public static final BeanTable<JobStats> NODE_HOST_JOB_STATS = table("node_host_job_stats", JobStats.class,
            "node_id,host_name,job_name,start_time,end_time", null);

    private EngineTables() {
    }

    public static List<BeanTable<?>> getTables() {
        return Collections.unmodifiableList(ALL);
    }

    /** Creates each engine table the database lacks; true when at least one was created. */
    public static boolean createTables(ISqlTemplate template, String prefix, String platformName) {
        boolean created = false;
        for (BeanTable<?> table : ALL) {
            if (!exists(template, table.tableName(prefix))) {
                String sql = table.createSql(prefix);
                log.info("Creating table {}", table.tableName(prefix));
                template.update(sql);
                if (table == DATA && "postgres".equals(platformName)) {
                    // the log miner's COPY into the data table leaves data_id to the database
                    template.update("alter table " + table.tableName(prefix) + " alter column data_id add generated by default as identity");
                }
                created = true;
            }
        }
        return created;
    }

    private static boolean exists(ISqlTemplate template, String tableName) {
        try {
            template.queryForInt("select count(*) from " + tableName + " where 1=0");
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
