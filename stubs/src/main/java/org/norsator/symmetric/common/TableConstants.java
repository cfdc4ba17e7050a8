// Stand-in for the host engine's table names: the engine's own tables (unprefixed) and how a table prefix is put before them.
package org.norsator.symmetric.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class TableConstants {

    public static final String SYM_NODE = "node";
    public static final String SYM_NODE_SECURITY = "node_security";
    public static final String SYM_NODE_IDENTITY = "node_identity";
    public static final String SYM_NODE_GROUP = "node_group";
    public static final String SYM_NODE_GROUP_LINK = "node_group_link";
    public static final String SYM_NODE_HOST = "node_host";
    public static final String SYM_NODE_CHANNEL_CTL = "node_channel_ctl";
    public static final String SYM_NODE_GROUP_CHANNEL_WND = "node_group_channel_wnd";
    public static final String SYM_NODE_COMMUNICATION = "node_communication";
    public static final String SYM_NODE_HOST_STATS = "node_host_stats";
    public static final String SYM_NODE_HOST_CHANNEL_STATS = "node_host_channel_stats";
    public static final String SYM_NODE_HOST_JOB_STATS = "node_host_job_stats";
    public static final String SYM_CHANNEL = "channel";
    public static final String SYM_TRIGGER = "trigger";
    public static final String SYM_ROUTER = "router";
    public static final String SYM_TRIGGER_ROUTER = "trigger_router";
    public static final String SYM_TRIGGER_HIST = "trigger_hist";
    public static final String SYM_DATA = "data";
    public static final String SYM_DATA_EVENT = "data_event";
    public static final String SYM_DATA_GAP = "data_gap";
    public static final String SYM_OUTGOING_BATCH = "outgoing_batch";
    public static final String SYM_INCOMING_BATCH = "incoming_batch";
    public static final String SYM_INCOMING_ERROR = "incoming_error";
    public static final String SYM_PARAMETER = "parameter";
    public static final String SYM_REGISTRATION_REQUEST = "registration_request";
    public static final String SYM_REGISTRATION_REDIRECT = "registration_redirect";
    public static final String SYM_LOCK = "lock";
    public static final String SYM_JOB = "job";
    public static final String SYM_CONTEXT = "context";
    public static final String SYM_SEQUENCE = "sequence";
    public static final String SYM_EXTRACT_REQUEST = "extract_request";
    public static final String SYM_TABLE_RELOAD_REQUEST = "table_reload_request";
    public static final String SYM_TABLE_RELOAD_STATUS = "table_reload_status";
    public static final String SYM_TRANSFORM_TABLE = "transform_table";
    public static final String SYM_TRANSFORM_COLUMN = "transform_column";
    public static final String SYM_CONFLICT = "conflict";
    public static final String SYM_LOAD_FILTER = "load_filter";
    public static final String SYM_GROUPLET = "grouplet";
    public static final String SYM_GROUPLET_LINK = "grouplet_link";
    public static final String SYM_TRIGGER_ROUTER_GROUPLET = "trigger_router_grouplet";
    public static final String SYM_FILE_TRIGGER = "file_trigger";
    public static final String SYM_FILE_TRIGGER_ROUTER = "file_trigger_router";
    public static final String SYM_FILE_SNAPSHOT = "file_snapshot";
    public static final String SYM_FILE_INCOMING = "file_incoming";
    public static final String SYM_EXTENSION = "extension";
    public static final String SYM_MONITOR = "monitor";
    public static final String SYM_MONITOR_EVENT = "monitor_event";
    public static final String SYM_NOTIFICATION = "notification";

    /** The configuration tables, in the order a configuration export writes them (parents before children). */
    private static final String[] CONFIG_TABLES = { SYM_NODE_GROUP, SYM_NODE_GROUP_LINK, SYM_CHANNEL, SYM_TRIGGER,
            SYM_ROUTER, SYM_TRIGGER_ROUTER, SYM_PARAMETER, SYM_NODE_GROUP_CHANNEL_WND, SYM_TRANSFORM_TABLE,
            SYM_TRANSFORM_COLUMN, SYM_CONFLICT, SYM_LOAD_FILTER, SYM_GROUPLET, SYM_GROUPLET_LINK,
            SYM_TRIGGER_ROUTER_GROUPLET, SYM_FILE_TRIGGER, SYM_FILE_TRIGGER_ROUTER, SYM_JOB, SYM_EXTENSION,
            SYM_MONITOR, SYM_NOTIFICATION };

    /** The runtime tables: identity, security, captured data, batches and statistics. */
    private static final String[] RUNTIME_TABLES = { SYM_NODE, SYM_NODE_SECURITY, SYM_NODE_IDENTITY, SYM_NODE_HOST,
            SYM_NODE_CHANNEL_CTL, SYM_NODE_COMMUNICATION, SYM_NODE_HOST_STATS, SYM_NODE_HOST_CHANNEL_STATS,
            SYM_NODE_HOST_JOB_STATS, SYM_TRIGGER_HIST, SYM_DATA, SYM_DATA_EVENT, SYM_DATA_GAP, SYM_OUTGOING_BATCH,
            SYM_INCOMING_BATCH, SYM_INCOMING_ERROR, SYM_REGISTRATION_REQUEST, SYM_REGISTRATION_REDIRECT, SYM_LOCK,
            SYM_CONTEXT, SYM_SEQUENCE, SYM_EXTRACT_REQUEST, SYM_TABLE_RELOAD_REQUEST, SYM_TABLE_RELOAD_STATUS,
            SYM_FILE_SNAPSHOT, SYM_FILE_INCOMING, SYM_MONITOR_EVENT };

    /** Configuration tables that belong to one node and are left out of a configuration export. */
    private static final String[] CONFIG_TABLES_EXCLUDED_FROM_EXPORT = { SYM_NODE, SYM_NODE_SECURITY,
            SYM_NODE_IDENTITY, SYM_NODE_HOST };

    private TableConstants() {
    }

    /** The table's name with the prefix, e.g. ("sym", "node") gives "sym_node"; no prefix gives the bare name. */
    public static String getTableName(String tablePrefix, String tableSuffix) {
        String prefix = tablePrefix == null || tablePrefix.isEmpty() ? "" : tablePrefix + "_";
        return (prefix + tableSuffix).toLowerCase(Locale.ROOT);
    }

    private static List<String> prefixed(String tablePrefix, String[] names) {
        List<String> tables = new ArrayList<>();
        for (String name : names) {
            tables.add(getTableName(tablePrefix, name));
        }
        return tables;
    }

    /** Every table of the engine, with the prefix. */
    public static Set<String> getTables(String tablePrefix) {
        Set<String> tables = new LinkedHashSet<>(prefixed(tablePrefix, CONFIG_TABLES));
        tables.addAll(prefixed(tablePrefix, RUNTIME_TABLES));
        return tables;
    }

    /** The configuration tables, with the prefix. */
    public static List<String> getConfigTables(String tablePrefix) {
        return prefixed(tablePrefix, CONFIG_TABLES);
    }

    /** The configuration tables a configuration export writes, with the prefix. */
    public static List<String> getConfigTablesForExport(String tablePrefix) {
        return prefixed(tablePrefix, CONFIG_TABLES);
    }

    /** The unprefixed names of the tables a configuration export leaves out. */
    public static List<String> getConfigTablesExcludedFromExport() {
        return new ArrayList<>(Arrays.asList(CONFIG_TABLES_EXCLUDED_FROM_EXPORT));
    }
}
