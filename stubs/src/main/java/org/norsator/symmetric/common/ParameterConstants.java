// Stand-in for the host engine's parameter names: the keys of the engine's settings (engine properties files and the parameter table) and their described defaults.
package org.norsator.symmetric.common;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.norsator.properties.DefaultParameterParser;
import org.norsator.properties.DefaultParameterParser.ParameterMetaData;

public final class ParameterConstants {

    /** The class-path file that gives each engine parameter its default, type, tags and description. */
    public static final String DEFAULT_PARAMETERS_RESOURCE = "/symmetric-default.properties";

    public static final String ALL = "ALL";

    public static final String ENGINE_NAME = "engine.name";
    public static final String NODE_GROUP_ID = "group.id";
    public static final String EXTERNAL_ID = "external.id";
    public static final String SYNC_URL = "sync.url";
    public static final String REGISTRATION_URL = "registration.url";
    public static final String TABLE_PREFIX = "sync.table.prefix";
    public static final String SCHEMA_VERSION = "schema.version";
    public static final String START_PULL_JOB = "start.pull.job";
    public static final String START_PURGE_JOB = "start.purge.job";
    public static final String START_HEARTBEAT_JOB = "start.heartbeat.job";
    public static final String START_SYNCTRIGGERS_JOB = "start.synctriggers.job";
    public static final String START_STATISTIC_FLUSH_JOB = "start.stat.flush.job";
    public static final String START_WATCHDOG_JOB = "start.watchdog.job";
    public static final String START_MONITOR_JOB = "start.monitor.job";
    public static final String START_FILE_SYNC_TRACKER_JOB = "start.file.sync.tracker.job";
    public static final String START_LOG_MINER_JOB = "start.log.miner.job";

    public static final String DB_DRIVER = "db.driver";
    public static final String DB_URL = "db.url";
    public static final String DB_USER = "db.user";
    public static final String DB_PASSWORD = "db.password";
    public static final String DB_POOL_INITIAL_SIZE = "db.pool.initial.size";
    public static final String DB_POOL_MAX_ACTIVE = "db.pool.max.active";
    public static final String DB_METADATA_IGNORE_CASE = "db.metadata.ignore.case";
    public static final String DB_DELIMITED_IDENTIFIER_MODE = "db.delimited.identifier.mode";
    public static final String DB_QUERY_TIMEOUT_SECS = "db.sql.query.timeout.seconds";

    public static final String AUTO_REGISTER_ENABLED = "auto.registration";
    public static final String AUTO_RELOAD_ENABLED = "auto.reload";
    public static final String AUTO_RELOAD_REVERSE_ENABLED = "auto.reload.reverse";
    public static final String AUTO_CONFIGURE_DATABASE = "auto.config.database";
    public static final String AUTO_SYNC_TRIGGERS = "auto.sync.triggers";
    public static final String AUTO_START_ENGINE = "auto.start.engine";
    public static final String REGISTRATION_NUMBER_OF_ATTEMPTS = "registration.number.of.attempts";
    public static final String REGISTRATION_REOPEN_USE_SAME_PASSWORD = "registration.reopen.use.same.password";

    public static final String INITIAL_LOAD_CREATE_SCHEMA_BEFORE_RELOAD = "initial.load.create.first";
    public static final String INITIAL_LOAD_DELETE_BEFORE_RELOAD = "initial.load.delete.first";
    public static final String INITIAL_LOAD_USE_EXTRACT_JOB = "initial.load.use.extract.job.enabled";
    public static final String INITIAL_LOAD_EXTRACT_THREAD_COUNT_PER_SERVER = "initial.load.extract.thread.per.server.count";

    public static final String ROUTING_MAX_GAPS_TO_QUALIFY_IN_SQL = "routing.max.gaps.to.qualify.in.sql";
    public static final String OUTGOING_BATCH_MAX_BATCHES_TO_SELECT = "outgoing.batches.max.to.select";
    public static final String INCOMING_BATCH_SKIP_DUPLICATE_BATCHES_ENABLED = "incoming.batches.skip.duplicates";
    public static final String DATA_LOADER_ENABLED = "dataloader.enable";
    public static final String DATA_EXTRACTOR_ENABLED = "dataextractor.enable";
    public static final String DATA_LOADER_MAX_ROWS_BEFORE_COMMIT = "dataloader.max.rows.before.commit";

    public static final String PURGE_RETENTION_MINUTES = "purge.retention.minutes";
    public static final String PURGE_STATS_RETENTION_MINUTES = "purge.stats.retention.minutes";
    public static final String PURGE_MAX_NUMBER_OF_DATA_IDS = "job.purge.max.num.data.to.delete.in.tx";

    public static final String HEARTBEAT_SYNC_ON_PUSH_PERIOD_SEC = "heartbeat.sync.on.push.period.sec";
    public static final String HEARTBEAT_ENABLED = "heartbeat.sync.on.startup";

    public static final String TRANSPORT_HTTP_TIMEOUT = "http.timeout.ms";
    public static final String CONCURRENT_WORKERS = "http.concurrent.workers.max";
    public static final String CONCURRENT_RESERVATION_TIMEOUT = "http.concurrent.reservation.timeout.ms";

    public static final String STATISTIC_RECORD_ENABLE = "statistic.record.enable";
    public static final String STATISTIC_RECORD_COUNT_THRESHOLD = "statistic.record.count.threshold";

    public static final String CLUSTER_LOCKING_ENABLED = "cluster.lock.enabled";
    public static final String CLUSTER_LOCK_TIMEOUT_MS = "cluster.lock.timeout.ms";
    public static final String CLUSTER_SERVER_ID = "cluster.server.id";

    public static final String FILE_SYNC_ENABLE = "file.sync.enable";
    public static final String STAGING_DIR = "staging.dir";
    public static final String STREAM_TO_FILE_ENABLED = "stream.to.file.enabled";

    public static final String SMTP_HOST = "smtp.host";
    public static final String SMTP_PORT = "smtp.port";
    public static final String SMTP_FROM = "smtp.from";
    public static final String SMTP_USER = "smtp.user";
    public static final String SMTP_PASSWORD = "smtp.password";
    public static final String SMTP_TRANSPORT = "smtp.transport";
    public static final String SMTP_USE_AUTH = "smtp.auth";
    public static final String SMTP_USE_STARTTLS = "smtp.starttls";

    public static final String MONITOR_EVENTS_CAPTURE_ENABLED = "monitor.events.capture.enabled";
    public static final String LOG_MINER_ENABLE = "log.miner.enable";
    public static final String HYBRID_PUSH_PULL_ENABLED = "hybrid.push.pull.enabled";
    public static final String NODE_OFFLINE = "node.offline";
    public static final String EXTERNAL_SCHEMA_VERSION = "external.schema.version";

    private static Map<String, ParameterMetaData> parameterMetaData;

    private ParameterConstants() {
    }

    /** Each engine parameter's metadata (default, type, tags, description), read once from the defaults file. */
    public static synchronized Map<String, ParameterMetaData> getParameterMetaData() {
        if (parameterMetaData == null) {
            parameterMetaData = new DefaultParameterParser(DEFAULT_PARAMETERS_RESOURCE).parse();
        }
        return parameterMetaData;
    }

    /** Every tag that some engine parameter carries. */
    public static Set<String> getAllParameterTags() {
        Set<String> tags = new TreeSet<>();
        for (ParameterMetaData metaData : getParameterMetaData().values()) {
            tags.addAll(metaData.getTags());
        }
        return tags;
    }
}
