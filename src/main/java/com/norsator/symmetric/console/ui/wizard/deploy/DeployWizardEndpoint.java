/*
 * Wraps one endpoint from the configuration canvas so the deploy wizard can validate it and turn
 * it into engine settings. The source database settings are fixed at construction; the wizard
 * screens then set the runtime database, sync URL, registration and existing-node details.
 * getDatabasePlatform creates the platform lazily and caches it, or records the failure in
 * exceptionMessage. checkPermissions and checkRuntimePermissions fill the result lists that
 * passedPermissionsChecks reads, so they must run first. showAdvancedScreen and
 * getEngineProperties branch on the database type and the capture type string, and cache costly
 * tool lookups in nullable or flag fields.
 */
package com.norsator.symmetric.console.ui.wizard.deploy;

import static com.norsator.symmetric.console.ui.common.DatabaseSetupUtils.ASE;
import static com.norsator.symmetric.console.ui.common.DatabaseSetupUtils.BIGQUERY;
import static com.norsator.symmetric.console.ui.common.DatabaseSetupUtils.DB2AS400;
import static com.norsator.symmetric.console.ui.common.DatabaseSetupUtils.MARIADB;
import static com.norsator.symmetric.console.ui.common.DatabaseSetupUtils.MY_SQL;
import static com.norsator.symmetric.console.ui.common.DatabaseSetupUtils.ORACLE;
import static com.norsator.symmetric.console.ui.common.DatabaseSetupUtils.REDSHIFT;
import static com.norsator.symmetric.console.ui.common.DatabaseSetupUtils.SINGLESTORE;
import static com.norsator.symmetric.console.ui.common.DatabaseSetupUtils.SNOWFLAKE;
import static com.norsator.symmetric.console.ui.common.DatabaseSetupUtils.SQL_SERVER;
import static com.norsator.symmetric.console.ui.common.DatabaseSetupUtils.SQL_SERVER_AZURE;

import com.norsator.symmetric.console.model.NodeEngine;
import com.norsator.symmetric.console.ui.canvas.ConfigCanvasEndpoint;
import com.norsator.symmetric.console.ui.common.DatabaseSetupUtils;
import com.norsator.symmetric.console.ui.common.DatabaseSetupUtils.DatabaseType;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.wizard.deploy.EndpointScreen.EndpointPerformanceDialog;
import com.norsator.symmetric.db.ProDatabasePlatformFactory;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ScheduledFuture;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.platform.PermissionResult;
import org.norsator.db.platform.PermissionResult.Status;
import org.norsator.db.platform.PermissionType;
import org.norsator.db.platform.mssql.MsSql2000DatabasePlatform;
import org.norsator.db.sql.SqlTemplateSettings;
import org.norsator.db.util.BasicDataSourceFactory;
import org.norsator.db.util.ResettableBasicDataSource;
import org.norsator.properties.TypedProperties;
import org.norsator.security.SecurityServiceFactory;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.db.JdbcSymmetricDialectFactory;
import org.norsator.symmetric.model.JobDefinition;
import org.norsator.symmetric.service.impl.ParameterService;
import org.norsator.symmetric.util.TypedPropertiesFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances are mutable. equals and hashCode use only groupId, so two endpoints with different
 * external ids but the same group are equal in sets and maps.
 */
public class DeployWizardEndpoint {

    final private Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Taken from the canvas endpoint id; getEngineName and the H2 database file name are built
     * from it.
     */
    private String groupId;
    /**
     * Starts equal to groupId, so the engine name is just the group id until setExternalId gives
     * it a different value.
     */
    private String externalId;
    /**
     * Null until getDatabasePlatform first builds it, unless the canvas endpoint already supplied
     * one.
     */
    private IDatabasePlatform platform;
    /**
     * Once non-null, getDatabasePlatform stops trying to create the platform, and checkPermissions
     * and showAdvancedScreen treat the endpoint as broken.
     */
    private String exceptionMessage;
    final private DatabaseType type;
    final private String url;
    final private String userId;
    final private String password;
    /**
     * Merged into the source connection properties and copied last into the engine properties, so
     * its keys override any generated value with the same name.
     */
    final private TypedProperties advancedProperties;

    private boolean remote;
    private URL syncUrl;
    /**
     * Compared against the literal labels "Trigger-based", "Log-based", "Time-based (read-only)"
     * and "None (write-only)"; null is handled like "Trigger-based" in getEngineProperties.
     */
    private String captureType;
    private DatabaseType runtimeType;
    /**
     * When null, checkRuntimePermissions does nothing and passedPermissionsChecks ignores the
     * runtime result list.
     */
    private String runtimeUrl;
    private String runtimeUserId;
    private String runtimePassword;

    /**
     * Both result lists are replaced with new lists rather than cleared. An empty list means no
     * check has run yet, which passedPermissionsChecks treats as not passed.
     */
    private List<PermissionResult> permissionResultList = new ArrayList<>();
    private List<PermissionResult> runtimePermissionResultList = new ArrayList<>();
    private ScheduledFuture<?> permissionsCheckFuture;

    private EndpointScreen.EndpointPerformanceDialog performanceTestDialog;
    private ScheduledFuture<?> performanceTestFuture;

    private String registersWith;
    private boolean registersWithNewEndpoint;
    final private boolean modified;

    private NodeEngine existingNode;
    private DeployWizardEndpoint duplicateEndpoint;
    private boolean hasCheckedForExistingNode;
    
    /**
     * Null means not yet worked out; isInstallOracleToolsModule fills it, and foundSqlLoader, on
     * first use.
     */
    private Boolean installOracleToolsModule;
    private boolean foundSqlLoader;
    /**
     * Null until foundBcp first runs; the first answer is then kept for every later call.
     */
    private Boolean foundBcp;
    /**
     * Keeps showAdvancedScreen from rerunning the local infile check on every call.
     */
    private boolean hasCheckedLocalInfile;
    private boolean localInfileNeedsSet;

    final private boolean hasTablesConfigured;

    public DeployWizardEndpoint(ConfigCanvasEndpoint canvasEndpoint) {
        this.groupId = canvasEndpoint.getId();
        this.externalId = groupId;
        this.platform = canvasEndpoint.getDatabasePlatform();
        this.exceptionMessage = canvasEndpoint.getExceptionMessage();
        this.type = canvasEndpoint.getType();
        this.url = canvasEndpoint.getUrl();
        this.userId = canvasEndpoint.getUserId();
        this.password = canvasEndpoint.getPassword();
        this.advancedProperties = canvasEndpoint.getAdvancedProperties();

        this.remote = canvasEndpoint.isRemote();
        this.captureType = canvasEndpoint.getCaptureType();

        // True for an endpoint that is either new on the canvas or edited there.
        this.modified = canvasEndpoint.isNew() || canvasEndpoint.isModified();
        this.hasTablesConfigured = canvasEndpoint.areAnyTablesConfigured();
    }

    public void checkPermissions() {
        String engineName = getEngineName();

        // getDatabasePlatform is called before exceptionMessage is tested, so a platform creation
        // failure inside this call sets exceptionMessage and is reported here in the same pass.
        if (type == null || StringUtils.isBlank(url) || getDatabasePlatform() == null || exceptionMessage != null) {
            permissionResultList = new ArrayList<>();
            String logMessage;
            String message;
            // The log message names which input is missing. The user message adds the platform
            // error text when there is one, and otherwise refers to the log.
            if (type == null || StringUtils.isBlank(url)) {
                logMessage = "Cannnot check permissions of the '" + engineName + "' database "
                        + "because the database " + (type == null ? "type" : "URL") + " was not specified";
                message = logMessage + ".";
            } else {
                logMessage = "Cannnot check permissions of the '" + engineName + "' database because "
                        + "an error occurred when creating the database platform";
                if (StringUtils.isNotBlank(exceptionMessage)) {
                    message = "Cannnot check permissions of the '" + engineName + "' database "
                            + "because the following error occurred: " + exceptionMessage;
                } else {
                    message = "Cannnot check permissions of the '" + engineName + "' database "
                            + "because an error occurred. Please check the log file for details.";
                }
            }
            // Builds a single placeholder result. Clearing its permission type keeps it from
            // naming a real permission, and FAIL keeps passedPermissionsChecks false until a real
            // check succeeds.
            PermissionResult permissionResult = new PermissionResult(PermissionType.CREATE_TABLE, message);
            permissionResult.setPermissionType(null);
            permissionResult.setStatus(Status.FAIL);
            permissionResultList.add(permissionResult);
            log.warn(logMessage);
            return;
        }

        log.info("Connecting to database '" + engineName + "' to check permissions");

        // The dialect is built only to get the list of permissions the "sym_" tables need on this
        // platform.
        ISymmetricDialect dialect = JdbcSymmetricDialectFactory.getInstance().create(
                new ParameterService(getDatabasePlatform(), new TypedPropertiesFactory(), "sym_"),
                getDatabasePlatform());

        // A log-based endpoint is tested only for LOG_MINE. Every other capture type is tested for
        // the dialect's table permissions.
        PermissionType[] permissions = "Log-based".equals(captureType) ?
                new PermissionType[] { PermissionType.LOG_MINE } : dialect.getSymTablePermissions();
        permissionResultList = getDatabasePlatform().checkSymTablePermissions(permissions);
        logPermissionResults(false);
        log.info("Done checking permissions of '" + engineName + "' database");
    }

    public void checkRuntimePermissions() {
        // Skipped while the default runtime database is in use, which useDefaultRuntimeDatabase
        // sets by clearing runtimeUrl.
        if (runtimeUrl != null) {
            String engineName = getEngineName();

            log.info("Connecting to database '" + engineName + "' to check runtime permissions");

            // Builds a new runtime platform on every call instead of caching it. Nothing here
            // catches a failure, so creation errors reach the caller.
            IDatabasePlatform databasePlatform = createDatabasePlatform(true);
            ISymmetricDialect dialect = JdbcSymmetricDialectFactory.getInstance().create(
                    new ParameterService(databasePlatform, new TypedPropertiesFactory(), "sym_"),
                    databasePlatform);

            runtimePermissionResultList = databasePlatform.checkSymTablePermissions(dialect.getSymTablePermissions());
            logPermissionResults(true);
            log.info("Done checking runtime permissions of '" + engineName + "' database");
        }
    }

    /**
     * Returns null when the chosen type is missing. Otherwise it maps the type to a driver and
     * validation query and adds the URL and credentials.
     */
    public TypedProperties getDatabaseProperties(boolean runtime) {
        if ((runtime ? runtimeType : type) == null) {
            return null;
        }

        TypedProperties dbProperties = new TypedProperties();
        dbProperties.setProperty("db.driver", DatabaseSetupUtils.databaseToDriverMap.get(
                (runtime ? runtimeType : type)));
        dbProperties.setProperty("db.url", runtime ? runtimeUrl : url);
        dbProperties.setProperty("db.user", runtime ? runtimeUserId : userId);
        dbProperties.setProperty("db.password", runtime ? runtimePassword : password);
        dbProperties.setProperty("db.validation.query", DatabaseSetupUtils.databaseToValidationQueryMap.get(
                (runtime ? runtimeType : type)));
        // Advanced properties belong to the source database only, so runtime properties never get
        // them.
        if (!runtime) {
            dbProperties.putAll(advancedProperties);
        }
        return dbProperties;
    }

    private IDatabasePlatform createDatabasePlatform(boolean runtime) {
        TypedProperties dbProperties = getDatabaseProperties(runtime);
        ResettableBasicDataSource ds = null;
        // A data source is made only for JDBC URLs. For any other URL the platform factory
        // receives a null data source and works from the settings alone.
        if (ProDatabasePlatformFactory.isJdbcUrl(runtime ? runtimeUrl : url)) {
            ds = BasicDataSourceFactory.create(dbProperties);
        }
        SqlTemplateSettings settings = new SqlTemplateSettings();
        settings.setProperties(dbProperties);

        IDatabasePlatform databasePlatform;
        try {
            databasePlatform = ProDatabasePlatformFactory.getInstance().create(ds, settings, true, false);
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return databasePlatform;
    }

    private void logPermissionResults(boolean runtime) {
        String prefix = "Database '" + getEngineName() + "' " + (runtime ? "runtime permission " : "permission ");
        for (PermissionResult result : (runtime ?
                runtimePermissionResultList : permissionResultList)) {
            // Failures log the test details plus the exception class name and message, using empty
            // strings when there is no exception or no message.
            if (result.getStatus().equals(Status.FAIL)) {
                log.info(prefix + "{} failed. testDetails={}, exception={}, message={}",
                        result.getPermissionType(),
                        result.getTestDetails(),
                        result.getException() == null ? "" : result.getException().getClass().getName(),
                        result.getException() == null ? "" : (result.getException().getMessage() == null ?
                                "" : result.getException().getMessage()));
            } else {
                log.info(prefix + "{} success", result.getPermissionType());
            }
        }
    }

    public boolean passedPermissionsChecks() {
        // Because && binds tighter than ||, this reads as (no check needed, or a non-empty source
        // list with no FAIL) and (no runtime URL, or a non-empty runtime list with no FAIL). For
        // example, an endpoint that needs a check but has not run it yet has an empty list and
        // returns false.
        return (!requiresPermissionsCheck() ||
                !permissionResultList.isEmpty() &&
                !permissionResultList.stream().anyMatch(
                    pr -> Status.FAIL.equals(pr.getStatus()))) &&
                (runtimeUrl == null ||
                !runtimePermissionResultList.isEmpty() &&
                !runtimePermissionResultList.stream().anyMatch(
                    pr -> Status.FAIL.equals(pr.getStatus())));
    }

    public boolean requiresPermissionsCheck() {
        // A missing type or URL still counts as requiring a check, so checkPermissions runs and
        // records its placeholder FAIL. Non-JDBC types, write-only and time-based endpoints are
        // exempt.
        return type == null || StringUtils.isBlank(url) ||
                (!DatabaseSetupUtils.isNonJdbcType(type) &&
                !"None (write-only)".equals(captureType) &&
                !"Time-based (read-only)".equals(captureType));
    }

    /**
     * Returns the endpoint to the default runtime database. Clearing runtimeUrl also removes the
     * runtime list from passedPermissionsChecks.
     */
    public void useDefaultRuntimeDatabase() {
        runtimeType = null;
        runtimeUrl = null;
        runtimeUserId = null;
        runtimePassword = null;
        runtimePermissionResultList = new ArrayList<>();
    }

    public boolean showAdvancedScreen() {
        // Remote endpoints, BIGQUERY, and endpoints with no type, no URL or a platform error never
        // show the advanced screen.
        if (remote || type == null || type.equals(BIGQUERY) || StringUtils.isBlank(url) || exceptionMessage != null) {
            return false;
        }
        if (type.equals(ORACLE)) {
            // isInstallOracleToolsModule sets foundSqlLoader as a side effect, so it has to be
            // evaluated first; the && order makes sure that happens. The screen appears only when
            // the tools module will not be installed and no loader was found.
            return !isInstallOracleToolsModule() && !foundSqlLoader;
        }
        if (type.equals(SQL_SERVER) || type.equals(SQL_SERVER_AZURE)) {
            // Shown when no bcp tool is found, or when the platform is an
            // MsSql2000DatabasePlatform whose engine edition reports 8.
            return !foundBcp(true) ||
                    getDatabasePlatform() instanceof MsSql2000DatabasePlatform &&
                    ((MsSql2000DatabasePlatform) getDatabasePlatform()).getEngineEdition() == 8;
        }
        if (type.equals(ASE)) {
            return !foundBcp(false);
        }
        boolean isMySql = type.equals(MY_SQL) || type.equals(MARIADB);
        // By precedence: the type has advanced options, or log-based capture on MY_SQL, MARIADB,
        // SINGLESTORE or DB2AS400, or the type is REDSHIFT or SNOWFLAKE.
        if (type.isAdvancedOptions() ||
                "Log-based".equals(captureType) &&
                (isMySql || type.equals(SINGLESTORE) || type.equals(DB2AS400)) ||
                type.equals(REDSHIFT) || type.equals(SNOWFLAKE)) {
            return true;
        }
        // For MY_SQL or MARIADB that matched none of the cases above, the result depends on
        // whether local infile still has to be set. That check runs once and is then read from the
        // cached flag.
        if (isMySql) {
            if (!hasCheckedLocalInfile) {
                checkLocalInfile();
            }
            return localInfileNeedsSet;
        }
        return false;
    }

    public void checkLocalInfile() {
        // The advanced properties are passed separately as well as merged into the source
        // properties, so the check can see what the user has already set.
        localInfileNeedsSet = DatabaseSetupUtils.checkIfLocalInfileNeedsSet(getDatabaseProperties(false), advancedProperties);
        hasCheckedLocalInfile = true;
    }

    public boolean isLocalInfile() {
        return DatabaseSetupUtils.isLocalInfile(getDatabaseProperties(false));
    }

    public TypedProperties getEngineProperties(IUIController controller) {
        TypedProperties engineProperties = new TypedProperties();
        engineProperties.setProperty("group.id", groupId);
        engineProperties.setProperty("external.id", externalId);
        engineProperties.setProperty("engine.name", getEngineName());

        // This local type shadows the field and decides which synchronized-jobs setting applies
        // below.
        DatabaseType type;
        // Remote, trigger-based and null capture types use the source database directly as the
        // engine database, with unprefixed keys.
        if (remote || "Trigger-based".equals(captureType) || captureType == null) {
            type = this.type;
            setDbProperties(controller, engineProperties, false, false);
        } else {
            // Otherwise the runtime database, or H2 by default, becomes the engine database with
            // unprefixed keys. The source database is written under "target." and the engine is
            // marked load-only.
            type = (runtimeType != null ? runtimeType : DatabaseSetupUtils.H2);
            setDbProperties(controller, engineProperties, true, false);
            setDbProperties(controller, engineProperties, false, true);
            engineProperties.setProperty("load.only", "true");
            boolean timeBased = "Time-based (read-only)".equals(captureType);
            if ("Log-based".equals(captureType) || timeBased) {
                // A single JobDefinition is reused. Renaming it changes getStartParameter, so
                // time-based capture turns on both the "Log Miner" and "Data Refresh" start
                // parameters.
                JobDefinition jobDefinition = new JobDefinition();
                jobDefinition.setJobName("Log Miner");
                engineProperties.setProperty(jobDefinition.getStartParameter(), "true");
                if (timeBased) {
                    jobDefinition.setJobName("Data Refresh");
                    engineProperties.setProperty(jobDefinition.getStartParameter(), "true");
                    engineProperties.setProperty("time.based.capture", "true");
                }
            }
        }

        // setSyncUrl must have been called before this, because the URL is read here without a
        // null check.
        engineProperties.setProperty("sync.url", syncUrl.toExternalForm());

        if (type != null) {
            String synchronizedJobsSetting = DatabaseSetupUtils.synchronizedJobsProperties.get(type);
            if (StringUtils.isNotBlank(synchronizedJobsSetting)) {
                engineProperties.setProperty("jobs.synchronized.enable", synchronizedJobsSetting);
            }
        }

        // Copied last so that user-supplied advanced settings win over every generated property.
        engineProperties.putAll(advancedProperties);

        return engineProperties;
    }

    private void setDbProperties(IUIController controller, TypedProperties properties, boolean usePrefix, boolean runtime) {
        // For the runtime side, a missing runtimeType falls back to H2, the same default
        // getEngineProperties uses.
        DatabaseType type = (runtime ? (runtimeType != null ? runtimeType : DatabaseSetupUtils.H2) : this.type);
        String prefix = (usePrefix ? "target." : "");

        String h2Url = null;
        // The H2 URL is built only for the runtime side when it resolves to H2. It replaces the
        // sample URL's "databasename" placeholder with the group, the capture type and a
        // timestamp. For example, group "store" with log-based capture gives "store-log-based-"
        // followed by the yyyyMMddHHmmss time.
        if (runtime && DatabaseSetupUtils.H2.equals(type)) {
            h2Url = DatabaseSetupUtils.databaseToSampleUrlMap.get(type)
                    + ";AUTO_SERVER=TRUE;LOCK_TIMEOUT=60000;WRITE_DELAY=0";
            String h2DatabaseName = groupId + "-";
            h2DatabaseName += ("None (write-only)".equals(captureType) ? "load-only-" :
                    ("Log-based".equals(captureType) ? "log-based-" : "extract-only-"));
            h2Url = h2Url.replaceAll("databasename", h2DatabaseName +
                    UiUtils.formatDateWithPattern(controller, new Date(), "yyyyMMddHHmmss"));
        }

        // A null type writes no driver, validation query, connection or init SQL keys, but the URL
        // and credentials below are still written.
        if (type != null) {
            properties.setProperty(prefix + "db.driver", DatabaseSetupUtils.databaseToDriverMap.get(type));
            properties.setProperty(prefix + "db.validation.query", DatabaseSetupUtils.databaseToValidationQueryMap.get(type));
            properties.setProperty(prefix + "db.connection.properties",
                    StringUtils.trimToEmpty(DatabaseSetupUtils.databaseConnectionProperties.get(type)));
            properties.setProperty(prefix + "db.init.sql",
                    StringUtils.trimToEmpty(DatabaseSetupUtils.databaseInitSqlProperties.get(type)));
        }

        properties.setProperty(prefix + "db.url", h2Url != null ? h2Url : (runtime ? runtimeUrl : url));

        boolean logBased = "Log-based".equals(captureType);
        boolean timeBased = "Time-based (read-only)".equals(captureType);

        // For a generated H2 URL, log-based and time-based capture get the user "symmetric" and
        // all other capture types get an empty user; for other databases the trimmed entered
        // credentials are used.
        properties.setProperty(prefix + "db.user", h2Url != null ? ((logBased || timeBased) ?
                "symmetric" : "") : StringUtils.trimToEmpty(runtime ? runtimeUserId : userId));

        // The generated H2 password is random on each call, so two calls to getEngineProperties
        // give different passwords.
        properties.setProperty(prefix + "db.password", h2Url != null ? ((logBased || timeBased) ?
                SecurityServiceFactory.create().nextSecureHexString(8) : "") :
                StringUtils.trimToEmpty(runtime ? runtimePassword : password));
    }

    public String getGroupId() {
        return groupId;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getEngineName() {
        // groupId must not be null here. Example: group "store" with external id "001" gives
        // "store-001", while an unchanged external id gives just "store".
        if (groupId.equals(externalId)) {
            return groupId;
        }
        return groupId + "-" + externalId ;
    }

    public IDatabasePlatform getDatabasePlatform() {
        // Creation is attempted only while no error is recorded. An exception with a null message
        // leaves exceptionMessage null, so the next call tries again.
        if (platform == null && exceptionMessage == null) {
            try {
                platform = createDatabasePlatform(false);
            } catch (Exception e) {
                log.warn("Failed to create database platform for '" + getEngineName() + "' endpoint", e);
                exceptionMessage = e.getMessage();
            }
        }
        return platform;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }

    public DatabaseType getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public String getUserId() {
        return userId;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Returns the held object itself, so changes made to it show up in later calls to
     * getDatabaseProperties and getEngineProperties.
     */
    public Properties getAdvancedProperties() {
        return advancedProperties;
    }

    public boolean isRemote() {
        return remote;
    }

    public void setRemote(boolean remote) {
        this.remote = remote;
    }

    public URL getSyncUrl() {
        return syncUrl;
    }

    public void setSyncUrl(URL syncUrl) {
        this.syncUrl = syncUrl;
    }

    public String getCaptureType() {
        return captureType;
    }

    public void setCaptureType(String captureType) {
        this.captureType = captureType;
    }

    public DatabaseType getRuntimeType(boolean defaultIfNull) {
        if (defaultIfNull && runtimeType == null) {
            // With defaulting on and no runtime type chosen, a trigger-based endpoint whose type
            // supports triggers runs on its own database type; everything else gets H2.
            return type != null && type.isSupportsTriggers() && "Trigger-based".equals(captureType) ? type : DatabaseSetupUtils.H2;
        }
        return runtimeType;
    }

    public void setRuntimeType(DatabaseType runtimeType) {
        this.runtimeType = runtimeType;
    }

    public String getRuntimeUrl() {
        return runtimeUrl;
    }

    public void setRuntimeUrl(String runtimeUrl) {
        this.runtimeUrl = runtimeUrl;
    }

    public String getRuntimeUserId() {
        return runtimeUserId;
    }

    public void setRuntimeUserId(String runtimeUserId) {
        this.runtimeUserId = runtimeUserId;
    }

    public String getRuntimePassword() {
        return runtimePassword;
    }

    public void setRuntimePassword(String runtimePassword) {
        this.runtimePassword = runtimePassword;
    }

    /**
     * Returns the stored list itself, which checkPermissions replaces rather than changes in
     * place.
     */
    public List<PermissionResult> getPermissionResultList() {
        return permissionResultList;
    }

    public List<PermissionResult> getRuntimePermissionResultList() {
        return runtimePermissionResultList;
    }

    public ScheduledFuture<?> getPermissionsCheckFuture() {
        return permissionsCheckFuture;
    }

    public void setPermissionsCheckFuture(ScheduledFuture<?> permissionsCheckFuture) {
        this.permissionsCheckFuture = permissionsCheckFuture;
    }

    public EndpointPerformanceDialog getPerformanceTestDialog() {
        return performanceTestDialog;
    }

    public void setPerformanceTestDialog(EndpointPerformanceDialog performanceTestDialog) {
        this.performanceTestDialog = performanceTestDialog;
    }

    public ScheduledFuture<?> getPerformanceTestFuture() {
        return performanceTestFuture;
    }

    public void setPerformanceTestFuture(ScheduledFuture<?> performanceTestFuture) {
        this.performanceTestFuture = performanceTestFuture;
    }

    public String getRegistersWith() {
        return registersWith;
    }

    public void setRegistersWith(String registersWith) {
        this.registersWith = registersWith;
    }

    public boolean registersWithNewEndpoint() {
        return registersWithNewEndpoint;
    }

    public void setRegistersWithNewEndpoint(boolean registersWithNewEndpoint) {
        this.registersWithNewEndpoint = registersWithNewEndpoint;
    }

    public boolean isModified() {
        return modified;
    }

    public NodeEngine getExistingNode() {
        return existingNode;
    }

    public void setExistingNode(NodeEngine existingNode) {
        this.existingNode = existingNode;
    }

    public DeployWizardEndpoint getDuplicateEndpoint() {
        return duplicateEndpoint;
    }

    public void setDuplicateEndpoint(DeployWizardEndpoint duplicateEndpoint) {
        this.duplicateEndpoint = duplicateEndpoint;
    }

    public boolean hasCheckedForExistingNode() {
        return hasCheckedForExistingNode;
    }

    public void setCheckedForExistingNode(boolean hasCheckedForExistingNode) {
        this.hasCheckedForExistingNode = hasCheckedForExistingNode;
    }

    public boolean isInstallOracleToolsModule() {
        if (installOracleToolsModule == null) {
            if (type != null && type.equals(DatabaseSetupUtils.ORACLE)) {
                // Only Linux and Windows can get the tools module. The bundled loader under
                // tools/oracle is checked first, then a "sqlldr" command. Install stays true only
                // if neither is found; for example, an executable bundled loader on Linux makes it
                // false.
                installOracleToolsModule = SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_WINDOWS;
                if (installOracleToolsModule) {
                    foundSqlLoader = new File("tools/oracle/" +
                        (SystemUtils.IS_OS_WINDOWS ? "instantclient/sqlldr.exe" : "sqlloader")).canExecute();
                }
                if (!foundSqlLoader) {
                    List<String> sqlLoaderCmd = new ArrayList<>();
                    sqlLoaderCmd.add("sqlldr");
                    foundSqlLoader = DatabaseSetupUtils.canExecuteBulkLoaderCommand(sqlLoaderCmd, false);
                }
                installOracleToolsModule &= !foundSqlLoader;
            } else {
                installOracleToolsModule = false;
            }
        }
        return installOracleToolsModule;
    }

    /**
     * Setting this directly skips detection, so foundSqlLoader keeps whatever value it had before.
     */
    public void setInstallOracleToolsModule(boolean installOracleToolsModule) {
        this.installOracleToolsModule = installOracleToolsModule;
    }

    /**
     * The argument matters only on the first call, because the cached answer is returned
     * afterwards whatever flag is passed.
     */
    public boolean foundBcp(boolean isSqlServer) {
        if (foundBcp == null) {
            foundBcp = DatabaseSetupUtils.checkForBcp(advancedProperties, isSqlServer);
        }
        return foundBcp;
    }

    public boolean localInfileNeedsSet() {
        return localInfileNeedsSet;
    }

    public void setLocalInfileNeedsSet(boolean localInfileNeedsSet) {
        this.localInfileNeedsSet = localInfileNeedsSet;
    }

    public boolean hasTablesConfigured() {
        return hasTablesConfigured;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((groupId == null) ? 0 : groupId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof DeployWizardEndpoint)) return false;
        DeployWizardEndpoint other = (DeployWizardEndpoint) obj;
        if (groupId == null) {
            if (other.groupId != null) return false;
        } else if (!groupId.equals(other.groupId)) return false;
        return true;
    }
}
