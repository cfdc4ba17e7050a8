/*
 * Gathers the console's setting-name strings, grouped by area from sign-on and passwords to bulk
 * loading, mail and compare. It also parses a map of parameter metadata from a default properties
 * resource, once during class initialisation, and hands that one map to every caller. Almost all
 * keys are string literals, which Java copies into each class that uses them. So reading one never
 * initialises this class, and editing its text means rebuilding those classes. Two keys are
 * computed instead, so reading either one runs the properties parse first.
 */
package com.norsator.symmetric.console.common;

import de.schlichtherle.util.ObfuscatedString;

import java.util.Map;

import org.norsator.properties.DefaultParameterParser;

/**
 * Final with a private constructor, so it cannot be subclassed or instantiated and is used only
 * through its static members.
 */
public final class ConsoleConstants {

    private ConsoleConstants() {
    }

    /**
     * Static fields initialise in source order, so this parse runs before the two computed keys
     * below, once per class loader. If it throws, class initialisation fails, and every later use
     * that needs initialisation fails with it, including reads of the computed keys.
     */
    private static Map<String, DefaultParameterParser.ParameterMetaData> parameterMetaData = new DefaultParameterParser("/symmetric-console-default.properties")
            .parse();

    /**
     * Returns the same map object on every call, not a copy, so all callers share one instance; if
     * the class is not yet initialised, the first call triggers the parse above.
     */
    public static Map<String, DefaultParameterParser.ParameterMetaData> getParameterMetaData() {
        return parameterMetaData;
    }

    /**
     * Unlike the literal keys, this one is built from the long array when the class initialises,
     * so it is not a compile-time constant: callers read it at run time, and doing so forces the
     * parse above.
     */
    public final static String PARAM_CONSOLE_LICENSE_KEY = new ObfuscatedString(new long[] { 2829667650562162261L, 8469575769581856938L, -4275547020206226442L, 7577905329010863288L }).toString();
    
    /**
     * Built the same way and at the same time as the key above, with the same effect on class
     * initialisation.
     */
    public final static String PARAM_SIMPLE_SECRET_SIGNON = new ObfuscatedString(new long[] { 3945388079520771820L, -1066932055647834952L, -8631370819290561965L }).toString();

    /**
     * The ten LDAP keys from here through LDAP_MEMBER_ATR all start with console.auth.ldap., and
     * several end in a camel-case segment such as baseDN, searchAttribute or memberOf, so copy
     * their text exactly when editing settings.
     */
    public final static String LDAP_HOST = "console.auth.ldap.host";
    
    public final static String LDAP_BASE_DN = "console.auth.ldap.baseDN";
    
    /**
     * The constant says ATR while the key spells out searchAttribute in camel case;
     * LDAP_MEMBER_ATR and SAML_GROUP_ATR follow the same pattern.
     */
    public final static String LDAP_SEARCH_ATR = "console.auth.ldap.searchAttribute";
    
    /**
     * The key ends in sampleUser, not the USR abbreviation used by the constant name.
     */
    public final static String LDAP_SAMPLE_USR = "console.auth.ldap.sampleUser";
    
    public final static String LDAP_SECURITY_PRINCIPAL = "console.auth.ldap.securityPrincipal";
    
    /**
     * Each sign-on kind has its own mapping key: this one and SAML_ROLE_GROUP_MAP end in
     * role.group.map, while the OAuth2 one ends in role.map.
     */
    public final static String LDAP_ROLE_GROUP_MAP = "console.auth.ldap.role.group.map";
    
    public final static String LDAP_ADMIN_DN = "console.auth.ldap.adminDN";
    
    public final static String LDAP_ADMIN_PASSWORD = "console.auth.ldap.admin.password";

    public final static String LDAP_USE_MEMBEROF = "console.auth.ldap.use.memberOf";

    public final static String LDAP_MEMBER_ATR = "console.auth.ldap.memberAttribute";

    /**
     * The SAML keys through SAML_GROUP_ATR start with console.auth.saml., and their sp. and idp.
     * segments split them into two sides.
     */
    public final static String SAML_SP_NAMEID_FORMAT = "console.auth.saml.sp.nameid.format";

    public final static String SAML_SP_CERT_ROTATE_DAYS = "console.auth.saml.sp.cert.rotate.days";

    public final static String SAML_SP_CERT_LIFETIME_DAYS = "console.auth.saml.sp.cert.lifetime.days";

    public final static String SAML_IDP_ENTITYID = "console.auth.saml.idp.entityid";

    public final static String SAML_IDP_SSO_SERVICE_URL = "console.auth.saml.idp.sso.service.url";

    public final static String SAML_IDP_METADATA_URL = "console.auth.saml.idp.metadata.url";

    public final static String SAML_IDP_CERT = "console.auth.saml.idp.cert";

    public final static String SAML_ORGANIZATION_NAME = "console.auth.saml.organization.name";

    public final static String SAML_ORGANIZATION_DISPLAY_NAME = "console.auth.saml.organization.display.name";

    public final static String SAML_ORGANIZATION_URL = "console.auth.saml.organization.url";

    public final static String SAML_ORGANIZATION_LANGUAGE = "console.auth.saml.organization.language";

    public final static String SAML_PROPERTIES_FILE = "console.auth.saml.properties.file";

    public final static String SAML_ROLE_GROUP_MAP = "console.auth.saml.role.group.map";

    public final static String SAML_GROUP_ATR = "console.auth.saml.groupAttribute";

    /**
     * The eight OAuth2 keys through OAUTH2_ROLE_MAP_ROLE_CLAIM_ATTRIBUTE share
     * console.auth.oauth2.; this constant is the setting's name, not a secret value.
     */
    public final static String OAUTH2_CLIENT_SECRET = "console.auth.oauth2.client.secret";

    public final static String OAUTH2_CLIENT_ID = "console.auth.oauth2.client.id";

    /**
     * The constant says AUTH, but the key spells out authorization.endpoint.
     */
    public final static String OAUTH2_AUTH_ENDPOINT = "console.auth.oauth2.authorization.endpoint";

    public final static String OAUTH2_TOKEN_ENDPOINT = "console.auth.oauth2.token.endpoint";

    /**
     * The key text includes a discovery. segment that the constant name leaves out.
     */
    public final static String OAUTH2_JWKS_URI = "console.auth.oauth2.discovery.jwks.uri";

    public final static String OAUTH2_ISSUER = "console.auth.oauth2.issuer";

    public final static String OAUTH2_ROLE_MAP = "console.auth.oauth2.role.map";

    /**
     * The constant name repeats ROLE_MAP, but the key is role.claim.attribute with no map segment.
     */
    public final static String OAUTH2_ROLE_MAP_ROLE_CLAIM_ATTRIBUTE = "console.auth.oauth2.role.claim.attribute";
    
    /**
     * The six SQL explorer keys through SQL_EXPLORER_EXCLUDE_TABLE_PREFIX carry no console.
     * prefix, like most keys from here on.
     */
    public final static String SQL_EXPLORER_MAX_RESULTS = "sql.explorer.max.results";

    public final static String SQL_EXPLORER_DELIMITER = "sql.explorer.delimiter";

    public final static String SQL_EXPLORER_RESULT_AS_TEXT = "sql.explorer.result.as.text";
    
    public final static String SQL_EXPLORER_AUTO_COMMIT = "sql.explorer.auto.commit";

    public final static String SQL_EXPLORER_SHOW_ROW_NUMBERS = "sql.explorer.show.row.numbers";

    public final static String SQL_EXPLORER_EXCLUDE_TABLE_PREFIX = "sql.explorer.exclude.table.prefix";
        
    /**
     * Three reminder pairs follow one pattern, an interval key plus a last remind time key: here
     * for the console, then for license expiry and certificate expiry.
     */
    public final static String PRO_CONSOLE_REMIND_INTERVAL = "pro.console.remind.interval";

    public final static String PRO_CONSOLE_LAST_REMIND_TIME = "pro.console.last.remind.time";

    public final static String PRO_CONSOLE_NEWEST_VERSION = "pro.console.newest.version";

    public final static String LICENSE_EXPIRE_REMIND_INTERVAL = "license.expire.remind.interval";

    public final static String LICENSE_EXPIRE_LAST_REMIND_TIME = "license.expire.last.remind.time";
    
    /**
     * The constant name drops the unit, but the key ends in .ms.
     */
    public final static String LICENSE_CACHE_TIME = "license.cache.time.ms";

    public final static String CERT_EXPIRE_REMIND_INTERVAL = "cert.expire.remind.interval";

    public final static String CERT_EXPIRE_LAST_REMIND_TIME = "cert.expire.last.remind.time";

    public final static String FORM_SHOW_ADVANCED_OPTIONS = "form.show.advanced.options";

    public final static String DISPLAY_APPEARANCE = "display.appearance";

    public final static String DISPLAY_DATE_FORMAT = "display.date.format";
    
    public final static String DISPLAY_TIME_FORMAT = "display.time.format";
    
    public final static String DISPLAY_TIME_ZONE = "display.time.zone";
    
    public final static String USER_DEFAULT_CONFIGURE_SCREEN = "user.default.configure.screen";

    public final static String DATA_LOAD_WIZARD_PROFILES = "data.load.wizard.profiles";
    
    /**
     * The constant name has no console prefix, yet the key starts with console.web., as does
     * CONSOLE_WEB_ENABLED.
     */
    public final static String PARAM_HIDE_SYSTEM_INFO = "console.web.hide.system.info";
    
    public final static String HELP_SHOW = "console.help.show";

    public final static String EXPLORE_SHOW = "console.explore.show";

    public final static String LOGIN_CONFIRM_BANNER = "login.confirm.banner";

    /**
     * The key sits under console.password. and ends in otp, with no login. segment.
     */
    public final static String LOGIN_TWO_FACTOR = "console.password.otp";

    public final static String PREVIOUS_LOGIN_INFO_NOTIFICATION_ENABLED = "previous.login.info.notification.enabled";
    
    public final static String CONSOLE_EVENTS_PURGE_RETENTION_PERIOD = "console.events.purge.retention.period";
    
    public final static String PURGE_SNAPSHOT_FILE_RETENTION_MINUTES = "purge.snapshot.file.retention.minutes";

    /**
     * The constant says REQUESTS, but the key uses the singular request.
     */
    public final static String PURGE_COMPARE_REQUESTS_RETENTION_MINUTES = "purge.compare.request.retention.minutes";

    /**
     * The per-user and overall session keys both sit under console.sessions.
     */
    public final static String CONSOLE_SESSIONS_PER_USER = "console.sessions.per.user";

    public final static String CONSOLE_SESSIONS_MAX = "console.sessions.max";

    /**
     * The password policy keys through CONSOLE_PASSWORD_SALT all start with console.password.;
     * LOGIN_TWO_FACTOR shares that prefix too.
     */
    public final static String CONSOLE_PASSWORD_MIN_LENGTH = "console.password.min.length";

    public final static String CONSOLE_PASSWORD_MIN_CHANGE_CHARS = "console.password.min.change.chars";

    public final static String CONSOLE_PASSWORD_PROHIBIT_PREVIOUS = "console.password.prohibit.previous";

    public final static String CONSOLE_PASSWORD_PROHIBIT_COMMON_WORDS = "console.password.prohibit.common.words";

    /**
     * The constant says ALPHNUM while the key spells alphanum.
     */
    public final static String CONSOLE_PASSWORD_REQUIRE_ALPHNUM = "console.password.require.alphanum";

    public final static String CONSOLE_PASSWORD_REQUIRE_SYMBOL = "console.password.require.symbol";

    public final static String CONSOLE_PASSWORD_REQUIRE_MIXED_CASE = "console.password.require.mixed.case";

    public final static String CONSOLE_PASSWORD_EXPIRE_DAYS = "console.password.expire.days";

    public final static String CONSOLE_PASSWORD_FAILED_ATTEMPTS = "console.password.failed.attempts";

    public final static String CONSOLE_PASSWORD_ENCRYPT_METHOD = "console.password.encrypt.method";

    public final static String CONSOLE_PASSWORD_SALT = "console.password.salt";

    public final static String CONSOLE_REGISTRATION_METHOD = "console.registration.method";

    public final static String CONSOLE_REMOTE_META_DATA = "console.remote.meta.data";

    public final static String CONSOLE_REMOTE_META_DATA_THREAD_COUNT = "console.remote.meta.data.thread.count";

    /**
     * These four console.auth. keys cover client config, a fail delay ending in .ms and client
     * certificates, apart from the LDAP, SAML and OAuth2 groups above.
     */
    public final static String CONSOLE_AUTH_CONFIG_CLIENT = "console.auth.config.client";
    
    public final static String CONSOLE_AUTH_FAIL_DELAY_MS = "console.auth.fail.delay.ms";
    
    public final static String CONSOLE_AUTH_CLIENT_CERT = "console.auth.client.cert";

    public final static String CONSOLE_AUTH_CLIENT_CERT_SUBJECT_REGEX = "console.auth.client.cert.subject.regex";

    public final static String CONSOLE_USER_DISABLE_INACTIVE_DAYS = "console.user.disable.inactive.days";

    /**
     * The admin key below is console.admin.session.timeout, a sibling of console.user. rather than
     * under it, and neither timeout key names a unit.
     */
    public final static String CONSOLE_USER_SESSION_TIMEOUT = "console.user.session.timeout";
    
    public final static String CONSOLE_ADMIN_SESSION_TIMEOUT = "console.admin.session.timeout";

    public final static String CONSOLE_IP_ADDR_FILTER = "console.ip.addr.filter";

    public final static String CONSOLE_WEB_ENABLED = "console.web.enabled";
    
    /**
     * The seven remote status keys through REMOTE_STATUS_MAX_THREADS share remote.status.; the
     * three timeout keys end in .ms, and the rest carry no unit.
     */
    public final static String REMOTE_STATUS_ENABLED = "remote.status.enabled";

    public final static String REMOTE_STATUS_CONNECT_TIMEOUT = "remote.status.connect.timeout.ms";

    public final static String REMOTE_STATUS_SEND_TIMEOUT = "remote.status.send.timeout.ms";

    public final static String REMOTE_STATUS_IDLE_TIMEOUT = "remote.status.idle.timeout.ms";

    public final static String REMOTE_STATUS_FOLLOW_GROUP_LINK_DIRECTION = "remote.status.follow.group.link.direction";
   
    public final static String REMOTE_STATUS_FOLLOW_GROUP_LINK_FALLBACK_COUNT = "remote.status.follow.group.link.fallback.count";

    public final static String REMOTE_STATUS_MAX_THREADS = "remote.status.max.threads";

    /**
     * Unlike the dotted lower-case setting keys, this is written in the capitalised, hyphenated
     * form used for HTTP header names, so it is not a setting key.
     */
    public final static String REMOTE_STATUS_REQUEST_HEADER = "Remote-Status-Request";

    /**
     * Default paired by name with the key below, in minutes: 24 * 60 = 1440, one day; as a
     * constant expression it is also copied into callers at compile time.
     */
    public final static int DEFAULT_MINUTES_BEFORE_NODE_REPORTED_AS_OFFLINE = 24 * 60;

    /**
     * The key text starts with console.report.as.offline rather than echoing the constant name,
     * and ends in .minutes to match the default above.
     */
    public final static String MINUTES_BEFORE_NODE_REPORTED_AS_OFFLINE = "console.report.as.offline.minutes";

    public final static String BATCH_SCREEN_MAX_TO_SELECT = "batch.screen.max.to.select";

    public final static String BATCH_SCREEN_USE_BATCHPS = "batch.screen.use.batchps";
        
    public final static String BATCH_WINDOW_MAX_DATA_LENGTH = "batch.window.max.data.length";
    
    public final static String NODE_SCREEN_MAX_CHILDREN_TO_DISPLAY = "node.screen.max.children.to.display";

    public final static String STAGING_SCREEN_EDIT_MAX_BYTES = "staging.screen.edit.max.bytes";
    
    /**
     * The log miner keys through LOG_MINER_MARIADB_INDEX share log.miner.; the database-specific
     * ones add a further segment naming the database.
     */
    public final static String LOG_MINER_FLUSH_COMMIT_SIZE = "log.miner.flush.commit.size";
    
    public final static String LOG_MINER_MAX_REQUEST_ROWS = "log.miner.max.request.rows";
    
    public final static String LOG_MINER_XID_QUEUE_THRESHOLD = "log.miner.xid.queue.threshold";
    
    public final static String LOG_MINER_USE_INCOMING_TRANSACTIONS = "log.miner.use.incoming.transactions";
    
    public final static String LOG_MINER_MSSQL_SORT_IN_MEMORY = "log.miner.mssql.sort.in.memory";

    public final static String LOG_MINER_MSSQL_SORT_IN_MEMORY_MAX_ROWS = "log.miner.mssql.sort.in.memory.max.rows";

    public final static String LOG_MINER_MSSQL_USE_TSQL_DETECT_CHANGES = "log.miner.mssql.use.tsql.detect.changes";

    public final static String LOG_MINER_MSSQL_SORT_BY_TRANSACTION_ID = "log.miner.mssql.sort.by.transaction.id";
    
    public final static String LOG_MINER_MYSQL_DIRECTORY = "log.miner.mysql.directory";

    public final static String LOG_MINER_MYSQL_INDEX = "log.miner.mysql.index";    

    public final static String LOG_MINER_MARIADB_DIRECTORY = "log.miner.mariadb.directory";

    public final static String LOG_MINER_MARIADB_INDEX = "log.miner.mariadb.index";

    public final static String ORACLE_AUTO_CREATE_TRIGGER_OPTIONS = "oracle.auto.create.trigger.options";

    public final static String MSSQL_AUTO_CREATE_TRIGGER_OPTIONS = "mssql.auto.create.trigger.options";

    public final static String REGISTRATION_SECRET = "registration.secret";
    
    public final static String NODE_PASSWORD_ENCRYPT_ENABLE = "node.password.encrypt.enable";

    public final static String AUTO_CREATE_CHANNELS_CLEANUP = "auto.create.channels.cleanup";
    
    public final static String DASHBOARD_REFRESH_RATE_MS = "dashboard.refresh.rate.ms";
    
    public final static String SYNC_TRIGGERS_EXPAND_TABLE_CLONE = "sync.triggers.expand.table.clone";        
    
    public final static String CONSOLE_AUTO_CREATE_TABLE_GROUP_HIERS_DEPTH_LIMIT = "console.auto.create.table.group.hiers.depth.limit";

    public final static String CONSOLE_AUTO_CREATE_TABLE_GROUP_HIERS_TABLE_LIMIT = "console.auto.create.table.group.hiers.table.limit";

    public final static String INITIAL_LOAD_RELOAD_SELECT_OVERRIDE = "initial.load.reload.select.override";
    
    public final static String INITIAL_LOAD_QUEUE_SYNC_THREAD_COUNT = "initial.load.queue.sync.thread.count";

    public final static String INITIAL_LOAD_QUEUE_USE_ALL_THREADS = "initial.load.queue.use.all.threads";

    /**
     * In the bulk loading keys that follow, each group's key starts with its own short prefix; the
     * DBDIALECT_ part of some constant names does not appear in the key text.
     */
    public final static String BULK_LOAD_MAX_BYTES_BEFORE_FLUSH = "bulk.load.max.bytes.before.flush";   
    
    public final static String DBDIALECT_ORACLE_BULK_LOAD_SQLLDR_CMD = "oracle.bulk.load.sqlldr.cmd";
    
    public final static String DBDIALECT_ORACLE_BULK_LOAD_SQLLDR_OPTIONS = "oracle.bulk.load.sqlldr.options";
    
    public final static String DBDIALECT_ORACLE_BULK_LOAD_SQLLDR_INFILE_CHARSET = "oracle.bulk.load.sqlldr.infile.charset";
    
    public final static String DBDIALECT_ORACLE_BULK_LOAD_EZCONNECT = "oracle.bulk.load.ezconnect";
    
    /**
     * The constant name omits LOAD, but the key keeps a bulk.load. segment; the line terminator
     * key below and the two terminator keys in the next group do the same.
     */
    public final static String DBDIALECT_ORACLE_BULK_FIELD_TERMINATOR = "oracle.bulk.load.field.terminator";

    public final static String DBDIALECT_ORACLE_BULK_LINE_TERMINATOR = "oracle.bulk.load.line.terminator";

    public final static String DBDIALECT_TIBERO_BULK_LOAD_TBLOADER_CMD = "tibero.bulk.load.tbloader.cmd";
    
    public final static String DBDIALECT_TIBERO_BULK_LOAD_TBLOADER_OPTIONS = "tibero.bulk.load.tbloader.options";
    
    public final static String DBDIALECT_TIBERO_BULK_LOAD_DBNAME = "tibero.bulk.load.dbname";
    
    public final static String DBDIALECT_TIBERO_BULK_LINE_TERMINATOR = "tibero.bulk.load.line.terminator";
    
    public final static String DBDIALECT_TIBERO_BULK_FIELD_TERMINATOR = "tibero.bulk.load.field.terminator";
    
    public final static String MSSQL_BULK_LOAD_FIRE_TRIGGERS = "mssql.bulk.load.fire.triggers";

    public final static String MSSQL_BULK_LOAD_UNC_PATH = "mssql.bulk.load.unc.path";

    /**
     * Terminator keys differ by group: some say row.terminator, others line.terminator, so copy
     * the word used by the group being edited.
     */
    public final static String MSSQL_BULK_LOAD_ROW_TERMINATOR = "mssql.bulk.load.row.terminator";

    public final static String MSSQL_BULK_LOAD_FIELD_TERMINATOR = "mssql.bulk.load.field.terminator";

    public final static String MSSQL_BULK_LOAD_USE_BCP = "mssql.bulk.load.use.bcp";

    public final static String MSSQL_BULK_LOAD_BCP_CMD = "mssql.bulk.load.bcp.cmd";
    
    public final static String MSSQL_BULK_LOAD_BCP_USE_INSTANCE = "mssql.bulk.load.bcp.use.instance";    

    public final static String MSSQL_BULK_LOAD_BCP_KEEP_NULL_VALUES = "mssql.bulk.load.bcp.keep.null.values";    

    public final static String MSSQL_BULK_LOAD_BCP_TRUST_SERVER_CERT = "mssql.bulk.load.bcp.trust.server.cert";
  
    public final static String MSSQL_BULK_LOAD_BCP_QUOTED_IDENTIFIERS = "mssql.bulk.load.bcp.quoted.identifiers";

    public final static String MYSQL_BULK_LOAD_LOCAL = "mysql.bulk.load.local";

    public final static String MYSQL_BULK_LOAD_REPLACE = "mysql.bulk.load.replace";

    public final static String ASE_BULK_LOAD_ROW_TERMINATOR = "ase.bulk.load.row.terminator";

    public final static String ASE_BULK_LOAD_FIELD_TERMINATOR = "ase.bulk.load.field.terminator";

    public final static String ASE_BULK_LOAD_BCP_CMD = "ase.bulk.load.bcp.cmd";
    
    public final static String BCP_BULK_LOAD_USE_SOURCE_STAGING = "bcp.bulk.load.use.source.staging";

    /**
     * The cloud bulk keys from here through CLOUD_BULK_CODEPAGE start with cloud.bulk.; the
     * storage account ones add load., but the four format keys at the end do not.
     */
    public final static String CLOUD_BULK_LOAD_S3_BUCKET = "cloud.bulk.load.s3.bucket";

    public final static String CLOUD_BULK_LOAD_S3_ACCESS_KEY = "cloud.bulk.load.s3.access.key";

    public final static String CLOUD_BULK_LOAD_S3_SECRET_KEY = "cloud.bulk.load.s3.secret.key";

    public final static String CLOUD_BULK_LOAD_S3_ENDPOINT = "cloud.bulk.load.s3.endpoint";

    public final static String CLOUD_BULK_LOAD_S3_REGION = "cloud.bulk.load.s3.region";

    public final static String CLOUD_BULK_LOAD_AZURE_ACCOUNT_NAME = "cloud.bulk.load.azure.account.name";

    public final static String CLOUD_BULK_LOAD_AZURE_ACCOUNT_KEY = "cloud.bulk.load.azure.account.key";
    
    public final static String CLOUD_BULK_LOAD_AZURE_BLOB_CONTAINER = "cloud.bulk.load.azure.blob.container";
    
    public final static String CLOUD_BULK_LOAD_AZURE_SAS_TOKEN = "cloud.bulk.load.azure.sas.token";

    public final static String CLOUD_BULK_ROW_TERMINATOR = "cloud.bulk.row.terminator";

    public final static String CLOUD_BULK_FIELD_TERMINATOR = "cloud.bulk.field.terminator";

    public final static String CLOUD_BULK_FIELD_QUOTE = "cloud.bulk.field.quote";

    public final static String CLOUD_BULK_CODEPAGE = "cloud.bulk.codepage";

    /**
     * The file sync storage keys are separate names from the cloud bulk storage keys above, even
     * where the settings match in kind.
     */
    public final static String FILE_SYNC_AZURE_ACCOUNT_NAME = "file.sync.azure.account.name";

    public final static String FILE_SYNC_AZURE_SAS_TOKEN = "file.sync.azure.sas.token";

    /**
     * The constant says ACCESS_KEY, but the key is file.sync.s3.account.key, so search by the
     * string when editing settings.
     */
    public final static String FILE_SYNC_S3_ACCESS_KEY = "file.sync.s3.account.key";

    public final static String FILE_SYNC_S3_SECRET_KEY = "file.sync.s3.secret.key";

    public final static String FILE_SYNC_S3_REGION = "file.sync.s3.region";
    
    public final static String REDSHIFT_APPEND_TO_COPY_COMMAND = "redshift.append.to.copy.command";

    /**
     * This key and the next three mirror the bucket, access key, secret key and endpoint keys of
     * the cloud bulk S3 group under their own prefix, as distinct strings.
     */
    public final static String REDSHIFT_BULK_LOAD_S3_BUCKET = "redshift.bulk.load.s3.bucket";

    public final static String REDSHIFT_BULK_LOAD_S3_ACCESS_KEY = "redshift.bulk.load.s3.access.key";

    public final static String REDSHIFT_BULK_LOAD_S3_SECRET_KEY = "redshift.bulk.load.s3.secret.key";

    public final static String REDSHIFT_BULK_LOAD_S3_ENDPOINT = "redshift.bulk.load.s3.endpoint";

    public final static String AS400_JOURNAL_LIBRARY = "as400.journal.library";

    public final static String AS400_JOURNAL_NAME = "as400.journal.name";

    public final static String START_MONITOR_JOB = "start.monitor.job";

    /**
     * The constant mentions TIMEOUT and IN_MS, while the key is cache.monitor.time.ms; the
     * notification key below follows the same shape.
     */
    public final static String CACHE_TIMEOUT_MONITOR_IN_MS = "cache.monitor.time.ms";

    public final static String CACHE_TIMEOUT_NOTIFICATION_IN_MS = "cache.notification.time.ms";
    
    /**
     * The SMTP keys through SMTP_SSL_PROTOCOLS start with smtp.; the two USE_ constants map to
     * keys without a use segment, smtp.starttls and smtp.auth.
     */
    public final static String SMTP_HOST = "smtp.host";
    
    public final static String SMTP_TRANSPORT = "smtp.transport";
    
    public final static String SMTP_PORT = "smtp.port";
    
    public final static String SMTP_FROM = "smtp.from";
        
    public final static String SMTP_USER = "smtp.user";

    public final static String SMTP_PASSWORD = "smtp.password";
    
    public final static String SMTP_USE_STARTTLS = "smtp.starttls";

    public final static String SMTP_USE_AUTH = "smtp.auth";

    public final static String SMTP_ALLOW_UNTRUSTED_CERT = "smtp.allow.untrusted.cert";

    public final static String SMTP_SOCKET_FACTORY_CLASS = "smtp.socket.factory.class";
    
    public final static String SMTP_SSL_PROTOCOLS = "smtp.ssl.protocols";

    public final static String COMPARE_MAX_INFLIGHT_COUNT = "compare.max.inflight.count";
    
    /**
     * Declared static final rather than final static like its neighbours; Java treats the two
     * modifier orders the same.
     */
    public static final String COMPARE_IMMEDIATE_IF_REQUEST_FOUND = "compare.immediate.if.request.found";    

    public final static String COMPARE_IMMEDIATE_TIME_MS = "compare.immediate.time.ms";    

    public final static String COMPARE_REPAIR_BATCH_CSV = "compare.repair.batch.csv";
    
    /**
     * The unit is spelled millis here, unlike the .ms used by other time keys.
     */
    public final static String CONSOLE_LOG_SLOW_REFRESH_THRESHOLD_MILLIS = "console.log.slow.refresh.threshold.millis";

    /**
     * The constant says ENABLED while the key ends in enable.
     */
    public final static String REST_API_ENABLED = "rest.api.enable";

    public final static String REST_HEARTBEAT_ON_PULL = "rest.api.heartbeat.on.pull";
    
    public final static String DATA_REFRESH_CREATE_FIRST = "data.refresh.create.first";
    
    public final static String POSTGRES_BULK_COPY_BINARY = "postgres.bulk.copy.binary";

}
