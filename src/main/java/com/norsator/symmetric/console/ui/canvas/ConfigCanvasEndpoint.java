/*
 * Models one database endpoint on a configuration canvas. It holds the endpoint's connection
 * settings, its outgoing links to other endpoints with the tables and transforms set on each, its
 * drawing position and the status flags the UI reads. An endpoint is filled by one of three load
 * methods: from a running engine, from a properties set, or from a registered node. Connection
 * setters raise a changed flag only when a value really differs, and getDatabasePlatform uses that
 * flag to rebuild a data source and platform lazily, keeping a failure message so a broken
 * endpoint is not retried until its details change again. Most link operations first look up the
 * link by target endpoint guid and do nothing when none exists.
 */
package com.norsator.symmetric.console.ui.canvas;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.norsator.symmetric.console.model.AbstractSubsetRule;
import com.norsator.symmetric.console.ui.common.DatabaseSetupUtils;
import com.norsator.symmetric.db.ProDatabasePlatformFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.SqlTemplateSettings;
import org.norsator.db.util.BasicDataSourceFactory;
import org.norsator.db.util.ResettableBasicDataSource;
import org.norsator.properties.TypedProperties;
import org.norsator.security.ISecurityService;
import org.norsator.security.SecurityServiceFactory;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.service.IParameterService;

public class ConfigCanvasEndpoint {

    /**
     * Properties key whose value is matched exactly against DatabaseType names in
     * load(TypedProperties) to pick the endpoint type.
     */
    public static transient String ENDPOINT_TYPE = "endpoint.type";

    /**
     * Random identity assigned at construction; equals and hashCode depend on it alone, and it has
     * no setter.
     */
    private String guid;
    /**
     * Display name; every load method overwrites it with a node group id.
     */
    private String id;

    /**
     * When set, the engine's target platform and sync URL take precedence over the connection
     * details held locally.
     */
    private transient ISymmetricEngine engine;

    private transient IDatabasePlatform databasePlatform;
    /**
     * Raised by the connection setters and cleared by getDatabasePlatform after a rebuild attempt,
     * whether that attempt succeeded or failed.
     */
    private transient boolean endpointDetailsChanged;
    /**
     * Reset to false whenever details change; isConnectionSuccessful also reports true for
     * deployed endpoints regardless of this flag.
     */
    private boolean connectionSuccessful;
    /**
     * Non-null after a failed platform build; while set, getDatabasePlatform does not retry unless
     * the changed flag is raised, and getMissingSourceTableSet skips its check.
     */
    private transient String exceptionMessage;

    private boolean visitedDefineEndpointScreen;

    @JsonIgnore
    private DatabaseSetupUtils.DatabaseType type;
    @JsonIgnore
    private boolean usingCustomUrl;
    @JsonIgnore
    private String host;
    @JsonIgnore
    private String port;
    @JsonIgnore
    private String databaseName;
    @JsonIgnore
    private Boolean useOracleServiceName;
    @JsonIgnore
    private String url;
    @JsonIgnore
    private String userId;
    @JsonIgnore
    private String password;
    /**
     * Merged over the generated db.* properties when the platform is built, so a key here
     * overrides a generated one with the same name.
     */
    @JsonIgnore
    private TypedProperties advancedProperties;
    /**
     * Read lazily from the platform and cleared when details change, so a new connection yields
     * fresh defaults.
     */
    private transient String defaultCatalog;
    private transient String defaultSchema;
    private boolean remote;
    @JsonIgnore
    private String captureType;

    @JsonIgnore
    private boolean registrationServer;
    @JsonIgnore
    private String registrationServerExternalId;
    @JsonIgnore
    private String registersWithGroupId;
    @JsonIgnore
    private String syncUrl;

    /**
     * Source table lists keyed by the fully qualified catalog/schema prefix, with blank names
     * replaced by the endpoint defaults before the key is built.
     */
    private transient Map<String,List<ConfigCanvasTable>> tableCache = new HashMap<>();

    @JsonIgnore
    private boolean renamable;
    private boolean deployed;
    private transient boolean isNew;
    private transient boolean modified;
    private transient boolean removed;

    /**
     * getLink returns the first link whose target guid matches, and addLink does not look for an
     * existing link, so a second link to the same target is never found by guid.
     */
    private List<ConfigCanvasLink> linkList = new ArrayList<>();

    private int x;
    private int y;

    private String html;
    private String stateIconSrc;

    /**
     * Every endpoint starts with a random guid, a placeholder id, host localhost and an empty
     * advanced-property set; the other constructors build on these values.
     */
    public ConfigCanvasEndpoint() {
        guid = UUID.randomUUID().toString();
        id = "New_Endpoint";
        host = "localhost";
        advancedProperties = new TypedProperties();
    }

    public ConfigCanvasEndpoint(int x, int y) {
        this();
        this.x = x;
        this.y = y;
    }

    /**
     * The links are added to this endpoint's own list, so later additions or removals here leave
     * the caller's list alone, though the link objects themselves are shared.
     */
    public ConfigCanvasEndpoint(String guid, String id, List<ConfigCanvasLink> linkList) {
        this();
        this.guid = guid;
        this.id = id;
        this.linkList.addAll(linkList);
    }

    /**
     * Fills the endpoint from a running engine's parameters and marks it deployed.
     */
    public void load(ISymmetricEngine engine) {
        this.engine = engine;

        IParameterService parameterService = engine.getParameterService();

        id = parameterService.getNodeGroupId();

        usingCustomUrl = true;
        url = parameterService.getString("db.url");

        // Runs after url is assigned because getEndpointType reads the url field; for example, a
        // mapped name of db2 with a url starting jdbc:as400 yields DB2AS400, and any other url
        // yields DB2.
        type = getEndpointType(engine.getTargetDialect().getName());

        userId = parameterService.getString("db.user");

        // decrypt the password if it is stored encrypted
        password = parameterService.getString("db.password");
        // Only values with the enc: prefix are decrypted, with the prefix stripped first; plain
        // values are kept as given and a missing password stays null.
        if (password != null && password.startsWith("enc:")) {
            password = engine.getSecurityService().decrypt(password.substring("enc:".length()));
        }

        // setAdvancedProperty may raise the changed flag here, but endpointDetailsChanged() still
        // reports false because the endpoint is marked deployed below.
        if (DatabaseSetupUtils.BIGQUERY.equals(type)) {
            setAdvancedProperty("google.bigquery.location", parameterService.getString("google.bigquery.location"));
            setAdvancedProperty("google.bigquery.project.id", parameterService.getString("google.bigquery.project.id"));
            setAdvancedProperty("google.bigquery.security.credentials.path", parameterService.getString("google.bigquery.security.credentials.path"));
        }

        // Only the time-based case sets a capture type; otherwise any earlier value is kept.
        if (parameterService.is("time.based.capture")) {
            captureType = "Time-based (read-only)";
        }

        // Relies on the engine field assigned at the top of this method, since the update does
        // nothing without an engine.
        updateRegistrationServerStatus();

        deployed = true;
    }

    /**
     * Records either this engine's external id, when it is a registration server, or the group of
     * the first known node acting as a registration server for it. Neither field is cleared first,
     * so a value from an earlier call survives when nothing is found.
     */
    public void updateRegistrationServerStatus() {
        if (engine != null) {
            IParameterService parameterService = engine.getParameterService();
            registrationServer = parameterService.isRegistrationServer();
            if (!registrationServer) {
                List<Node> nodeList = engine.getNodeService().findAllNodes();
                for (Node node : nodeList) {
                    if (parameterService.isRemoteNodeRegistrationServer(node)) {
                        registersWithGroupId = node.getNodeGroupId();
                        return;
                    }
                }
            } else {
                registrationServerExternalId = parameterService.getExternalId();
            }
        }
    }

    /**
     * Fills the endpoint from a properties set and marks it remote but not deployed, so
     * isConnectionSuccessful still depends on the tested connection flag.
     */
    public void load(TypedProperties properties) {
        id = properties.getProperty("group.id");

        String typeName = properties.getProperty(ENDPOINT_TYPE);
        // With no matching name or no property at all, the current type is kept rather than set to
        // null.
        for (DatabaseSetupUtils.DatabaseType endpointType : DatabaseSetupUtils.databaseToDriverMap.keySet()) {
            if (endpointType.getName().equals(typeName)) {
                type = endpointType;
                break;
            }
        }

        usingCustomUrl = true;
        url = properties.getProperty("db.url");

        userId = properties.getProperty("db.user");

        // decrypt the password if it is stored encrypted
        password = properties.getProperty("db.password");
        if (password != null && password.startsWith("enc:")) {
            // Without an engine, a client security service is created from the same properties to
            // decrypt the value.
            ISecurityService securityService = SecurityServiceFactory.create(SecurityServiceFactory.SecurityServiceType.CLIENT, properties);
            password = securityService.decrypt(password.substring("enc:".length()));
        }

        if (DatabaseSetupUtils.BIGQUERY.equals(type)) {
            // Unlike the engine-based load, only keys present in the properties are copied, so
            // absent keys leave existing advanced properties unchanged.
            if (properties.containsKey("google.bigquery.location")) {
                setAdvancedProperty("google.bigquery.location", properties.get("google.bigquery.location"));
            }
            if (properties.containsKey("google.bigquery.project.id")) {
                setAdvancedProperty("google.bigquery.project.id", properties.get("google.bigquery.project.id"));
            }
            if (properties.containsKey("google.bigquery.security.credentials.path")) {
                setAdvancedProperty("google.bigquery.security.credentials.path", properties.get("google.bigquery.security.credentials.path"));
            }
        }

        remote = true;
    }

    /**
     * Fills the endpoint from a registered node, marks it remote and deployed, and keeps the
     * node's sync URL.
     */
    public void load(Node node) {
        id = node.getNodeGroupId();

        DatabaseSetupUtils.DatabaseType newType = getDatabaseType(node);
        // Details are cleared only when a previously known type differs by name from the node's
        // type, or the node's type can't be mapped. On a first load with no type set, nothing is
        // cleared.
        if (type != null && (newType == null || !type.getName().equals(newType.getName()))) {
            // the database type changed, so the previous connection details no longer apply
            usingCustomUrl = false;
            host = null;
            port = null;
            databaseName = null;
            useOracleServiceName = null;
            url = null;
            userId = null;
            password = null;
            advancedProperties.clear();
            defaultCatalog = null;
            defaultSchema = null;
        }
        type = newType;

        // The comparison is exact and case-sensitive; any other sub type leaves captureType
        // unchanged.
        if("time-based".equals(node.getDeploymentSubType())) {
            captureType = "Time-based (read-only)";
        }

        remote = true;
        deployed = true;
        syncUrl = node.getSyncUrl();
    }

    private DatabaseSetupUtils.DatabaseType getDatabaseType(Node node) {
        // nodes with a deployment sub type are identified by database type, others by database name
        return getEndpointType(node.getDeploymentSubType() != null ? node.getDatabaseType() : node.getDatabaseName());
    }

    /**
     * Maps the name through getMappedDatabaseType and returns the DatabaseType whose name-map
     * value matches it ignoring case, or null when none does. The db2 case is settled first from
     * the url field, so url must already hold the endpoint's URL for the AS/400 variant to be
     * chosen.
     */
    private DatabaseSetupUtils.DatabaseType getEndpointType(String databaseName) {

        String typeName = DatabaseSetupUtils.getMappedDatabaseType(databaseName);
        if ("db2".equals(typeName)) {
            if (StringUtils.startsWithIgnoreCase(url, "jdbc:as400")) {
                return DatabaseSetupUtils.DB2AS400;
            } else {
                return DatabaseSetupUtils.DB2;
            }
        }

        for (Map.Entry<DatabaseSetupUtils.DatabaseType, String> typeEntry : DatabaseSetupUtils.databaseNameMap.entrySet()) {
            if (typeEntry.getValue().equalsIgnoreCase(typeName)) {
                return typeEntry.getKey();
            }
        }

        return null;
    }

    /**
     * Same as getDatabasePlatform(true), so a call may try to connect as a side effect.
     */
    public IDatabasePlatform getDatabasePlatform() {
        return getDatabasePlatform(true);
    }

    /**
     * With an engine, returns the engine's target platform and stores it in the field. Otherwise
     * it may rebuild first: only when allowed, when the details changed or there is no platform
     * and no earlier failure, and when a type and a non-blank url are present.
     */
    public IDatabasePlatform getDatabasePlatform(boolean createPlatformIfNecessary) {
        if (engine != null) {
            databasePlatform = engine.getSymmetricDialect().getTargetPlatform();
            return databasePlatform;
        }

        // if the endpoint details have changed, we need to create a new jdbc datasource and db platform
        // same if there is no platform, unless there has been an exception trying to connect previously
        if (createPlatformIfNecessary && (endpointDetailsChanged || (databasePlatform == null && exceptionMessage == null)) && type != null && StringUtils.isNotBlank(url)) {
            // Driver and validation query come from per-type maps; advanced properties are merged
            // last and override these.
            TypedProperties dbProperties = new TypedProperties();
            dbProperties.setProperty("db.driver", DatabaseSetupUtils.databaseToDriverMap.get(type));
            dbProperties.setProperty("db.url", url);
            dbProperties.setProperty("db.user", userId);
            dbProperties.setProperty("db.password", password);
            dbProperties.setProperty("db.validation.query", DatabaseSetupUtils.databaseToValidationQueryMap.get(type));
            dbProperties.putAll(advancedProperties);
            ResettableBasicDataSource ds = null;
            IDatabasePlatform previousPlatform = databasePlatform;
            try {
                // A pooled data source is built only for JDBC URLs; for other URLs the factory
                // receives null together with the settings.
                if (ProDatabasePlatformFactory.isJdbcUrl(url)) {
                    ds = BasicDataSourceFactory.create(dbProperties);
                }
                SqlTemplateSettings settings = new SqlTemplateSettings();
                settings.setProperties(dbProperties);
                // The last two flags are the type's write-only marker and whether captureType is
                // exactly "Log-based".
                databasePlatform = ProDatabasePlatformFactory.getInstance().create(ds, settings, true,
                        false, type.isWriteOnly(), "Log-based".equals(captureType));
                exceptionMessage = null;
                // The old data source is closed only after a new platform has been built and only
                // if the factory returned a different instance, so a failed rebuild leaves the
                // previous platform in place.
                if (previousPlatform != null && previousPlatform != databasePlatform) {
                    closeDataSource(previousPlatform.getDataSource());
                }
            } catch (Exception e) {
                // Closes only the data source created in this attempt, if any. A null message
                // becomes an empty string so exceptionMessage is non-null and blocks automatic
                // retries.
                closeDataSource(ds);
                exceptionMessage = StringUtils.defaultString(e.getMessage());
            }

            // Cleared after success and failure alike, so a failed attempt is not repeated until a
            // setter raises the flag again.
            endpointDetailsChanged = false;
        }

        return databasePlatform;
    }

    public void setDatabasePlatform(IDatabasePlatform databasePlatform) {
        this.databasePlatform = databasePlatform;
    }

    /**
     * Only the pooled data source type is closed; null and other objects are ignored, and close
     * failures are swallowed.
     */
    private static void closeDataSource(Object dataSource) {
        if (dataSource instanceof ResettableBasicDataSource) {
            try {
                ((ResettableBasicDataSource) dataSource).close();
            } catch (Exception e) {
                // the data source is no longer used
            }
        }
    }

    /**
     * Blank catalog or schema fall back to the defaults, which may trigger a connection to read
     * them. The list is copied, so later changes to the caller's list do not alter the cache.
     */
    public void cacheTables(String catalog, String schema, List<ConfigCanvasTable> tableList) {
        catalog = StringUtils.defaultIfBlank(catalog, getDefaultCatalog());
        schema = StringUtils.defaultIfBlank(schema, getDefaultSchema());
        tableCache.put(Table.getFullyQualifiedTablePrefix(catalog, schema), new ArrayList<ConfigCanvasTable>(tableList));
    }

    /**
     * Returns null rather than an empty list when nothing is cached; getMissingSourceTableSet
     * relies on this to decide whether to read table names.
     */
    public List<ConfigCanvasTable> getTablesFromCache(String catalog, String schema) {
        catalog = StringUtils.defaultIfBlank(catalog, getDefaultCatalog());
        schema = StringUtils.defaultIfBlank(schema, getDefaultSchema());
        return tableCache.get(Table.getFullyQualifiedTablePrefix(catalog, schema));
    }

    /**
     * The platform's cached table model is reset too, so cached table metadata is dropped at both
     * levels.
     */
    public void clearTableCache() {
        tableCache.clear();
        if (databasePlatform != null) {
            databasePlatform.resetCachedTableModel();
        }
    }

    /**
     * Adds a link with no diagram endpoint ids; an existing link to the same target is not
     * replaced.
     */
    public ConfigCanvasLink addLink(String targetEndpointGuid, String targetEndpointId) {
        return addLink(targetEndpointGuid, targetEndpointId, null, null);
    }

    public ConfigCanvasLink addLink(String targetEndpointGuid, String targetEndpointId, String sourceDiagramEndpointUuid, String targetDiagramEndpointUuid) {
        ConfigCanvasLink link = new ConfigCanvasLink(targetEndpointGuid, targetEndpointId, sourceDiagramEndpointUuid, targetDiagramEndpointUuid);
        linkList.add(link);
        return link;
    }

    /**
     * Removes the first link found for the target and does nothing when there is none.
     */
    public void removeLink(String targetEndpointGuid) {
        ConfigCanvasLink link = getLink(targetEndpointGuid);
        if (link != null) {
            linkList.remove(link);
        }
    }

    public ConfigCanvasLink getLink(String targetEndpointGuid) {
        for (ConfigCanvasLink link : linkList) {
            if(link.getTargetEndpointGuid().equals(targetEndpointGuid)) {
                return link;
            }
        }
        return null;
    }

    /**
     * Adds tables to the link toward the target, creating the link on first use. A new link is
     * given 0 and the number of tables the target already sends back to this endpoint, which is
     * read from the target's own link list.
     */
    public void addTables(ConfigCanvasEndpoint targetEndpoint, Set<ConfigCanvasTable> tableSet, String channelId,
            String triggerIdPrefix, String targetCatalog, String targetSchema, boolean useSourceCatalogSchema) {
        String targetEndpointGuid = targetEndpoint.getGuid();
        ConfigCanvasLink link = getLink(targetEndpointGuid);
        if (link == null) {
            link = new ConfigCanvasLink(targetEndpointGuid, targetEndpoint.getId(), 0, targetEndpoint.getTableCount(guid));
            linkList.add(link);
        }
        // Reading the target endpoint's default catalog and schema here may make that endpoint
        // connect.
        link.addTables(tableSet, channelId, triggerIdPrefix, targetCatalog, targetSchema, useSourceCatalogSchema, targetEndpoint.getDefaultCatalog(), targetEndpoint.getDefaultSchema());
    }

    public void removeTables(String targetEndpointGuid, int index) {
        ConfigCanvasLink link = getLink(targetEndpointGuid);
        if (link != null) {
            link.removeTables(index);
        }
    }

    /**
     * Checks each configured table whose existence is still unknown against the source database
     * and returns the ones not found. The check runs only when a platform exists, the endpoint
     * counts as connected, no failure is recorded, and a remote endpoint has a url; otherwise the
     * set is empty.
     */
    public Set<ConfigCanvasTable> getMissingSourceTableSet(String targetEndpointGuid, boolean setSourceTableExists) {
        Set<ConfigCanvasTable> missingSourceTableSet = new HashSet<>();

        IDatabasePlatform platform = getDatabasePlatform();
        if (platform != null && isConnectionSuccessful() && exceptionMessage == null && (!remote || url != null)) {
            ConfigCanvasLink link = getLink(targetEndpointGuid);
            if (link != null) {
                for (ConfigCanvasTable configuredTable : link.getAllTables()) {
                    if (configuredTable.getSourceTableExists() == null) {
                        String catalog = configuredTable.getCatalog();
                        String schema = configuredTable.getSchema();
                        List<ConfigCanvasTable> tableList = getTablesFromCache(catalog, schema);
                        // On a cache miss, the base tables of that catalog/schema are listed,
                        // sorted ignoring case, marked as existing and cached, so later checks in
                        // the same catalog/schema reuse the list until the cache is cleared.
                        if (tableList == null) {
                            tableList = new ArrayList<>();
                            String targetCatalog = configuredTable.getTargetCatalog();
                            String targetSchema = configuredTable.getTargetSchema();
                            // Only a null catalog or schema is replaced by the default here; the
                            // new entries keep the configured names and the configured target
                            // catalog and schema.
                            List<String> tableNameList = platform.getDdlReader().getTableNames(Objects.toString(catalog, getDefaultCatalog()),
                                    Objects.toString(schema, getDefaultSchema()), new String[] { "TABLE" });
                            Collections.sort(tableNameList, String.CASE_INSENSITIVE_ORDER);
                            for (String tableName : tableNameList) {
                                ConfigCanvasTable table = new ConfigCanvasTable(catalog, schema, tableName, targetCatalog, targetSchema);
                                table.setSourceTableExists(true);
                                tableList.add(table);
                            }
                            cacheTables(catalog, schema, tableList);
                        }

                        boolean configuredTableExists = false;
                        // The name match is case-sensitive, so a configured ORDERS is reported
                        // missing when the database lists orders.
                        for (ConfigCanvasTable table : tableList) {
                            if (table.getName().equals(configuredTable.getName())) {
                                // only the table name is compared
                                configuredTableExists = true;
                                break;
                            }
                        }

                        if (!configuredTableExists) {
                            missingSourceTableSet.add(configuredTable);
                        }

                        // When false, tables are only reported and their flag stays null, so a
                        // later call checks them again.
                        if (setSourceTableExists) {
                            configuredTable.setSourceTableExists(configuredTableExists);
                        }
                    }
                }
            }
        }

        return missingSourceTableSet;
    }

    /**
     * A non-null value updates only tables whose existence is already known, in links and cache
     * alike, while null resets every table to unknown. For example, passing false turns
     * known-existing tables into missing ones but leaves unchecked tables unchecked.
     */
    public void setSourceTablesExist(Boolean sourceTablesExist) {
        for (ConfigCanvasLink link : linkList) {
            for (ConfigCanvasTable table : link.getAllTables()) {
               if (sourceTablesExist != null && table.getSourceTableExists() == null) {
                   continue;
               }

                table.setSourceTableExists(sourceTablesExist);
            }
        }

        for (List<ConfigCanvasTable> tableList : tableCache.values()) {
            for (ConfigCanvasTable table : tableList) {
                if (sourceTablesExist != null && table.getSourceTableExists() == null) {
                    continue;
                }

                table.setSourceTableExists(sourceTablesExist);
            }
        }
    }

    /**
     * Returns false without a link; otherwise the link decides, given this endpoint's default
     * catalog and schema.
     */
    public boolean hasTableBeenAdded(String targetEndpointGuid, ConfigCanvasTable table) {
        ConfigCanvasLink link = getLink(targetEndpointGuid);
        if (link != null) {
            return link.hasTableBeenAdded(table, getDefaultCatalog(), getDefaultSchema());
        }
        return false;
    }

    public Set<ConfigCanvasTable> getAllTables(String targetEndpointGuid) {
        ConfigCanvasLink link = getLink(targetEndpointGuid);
        if (link != null) {
            return link.getAllTables();
        }
        return new HashSet<>();
    }

    /**
     * Unlike the existence check, this match also needs equal catalog and schema, with two nulls
     * counting as equal; the first group holding a match is returned.
     */
    public ConfigCanvasLink.ConfigCanvasTableGroup getTableGroupForTable(String targetEndpointGuid, ConfigCanvasTable table) {
        ConfigCanvasLink link = getLink(targetEndpointGuid);
        if (link != null) {
            for (ConfigCanvasLink.ConfigCanvasTableGroup tableGroup : link.getTableGroupList()) {
                for (ConfigCanvasTable groupedTable : tableGroup.getTableSet()) {
                    if (StringUtils.equals(table.getCatalog(), groupedTable.getCatalog())
                            && StringUtils.equals(table.getSchema(), groupedTable.getSchema())
                            && table.getName().equals(groupedTable.getName())) {
                        return tableGroup;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Counts only the tables sent from this endpoint to the target, and returns zero without a
     * link.
     */
    public int getTableCount(String targetEndpointGuid) {
        ConfigCanvasLink link = getLink(targetEndpointGuid);
        if (link != null) {
            return link.getOutgoingTableCount();
        }
        return 0;
    }

    /**
     * True when any link has tables in either direction; false when there are no links.
     */
    public boolean areAnyTablesConfigured() {
        for (ConfigCanvasLink link : linkList) {
            if (link.getOutgoingTableCount() > 0 || link.getIncomingTableCount() > 0) {
                return true;
            }
        }
        return false;
    }

    public void setIncomingTableCountForLink(String targetEndpointGuid, int tableCount) {
        ConfigCanvasLink link = getLink(targetEndpointGuid);
        if (link != null) {
            link.setIncomingTableCount(tableCount);
        }
    }

    /**
     * An empty transform set is ignored, as is an unknown target.
     */
    public void addTransforms(String targetEndpointGuid, Set<ConfigCanvasTransformTable> transformSet, int index) {
        ConfigCanvasLink link = getLink(targetEndpointGuid);
        if (link != null && !transformSet.isEmpty()) {
            link.addTransforms(transformSet, getDefaultCatalog(), getDefaultSchema(), index);
        }
    }

    public void removeTransforms(String targetEndpointGuid, int index) {
        ConfigCanvasLink link = getLink(targetEndpointGuid);
        if (link != null) {
            link.removeTransforms(index);
        }
    }

    public void setIncomingTransformedForLink(String targetEndpointGuid, boolean transformed) {
        ConfigCanvasLink link = getLink(targetEndpointGuid);
        if (link != null) {
            link.setIncomingTransformed(transformed);
        }
    }

    @JsonIgnore
    public ISymmetricEngine getSymmetricEngine() {
        return engine;
    }

    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.engine = engine;
    }

    public String getGuid() {
        return guid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Reports a change only for endpoints that are neither deployed nor remote; the raw flag may
     * still be set for those and still drives platform rebuilds.
     */
    public boolean endpointDetailsChanged() {
        return (!deployed && !remote) && endpointDetailsChanged;
    }

    /**
     * Raising the flag also drops the connection test result and the cached defaults; clearing it
     * changes nothing else.
     */
    public void setEndpointDetailsChanged(boolean endpointDetailsChanged) {
        this.endpointDetailsChanged = endpointDetailsChanged;
        if (endpointDetailsChanged) {
            connectionSuccessful = false;
            defaultCatalog = null;
            defaultSchema = null;
        }
    }

    /**
     * Deployed endpoints count as connected without a test.
     */
    public boolean isConnectionSuccessful() {
        return deployed || connectionSuccessful;
    }

    public void setConnectionSuccessful(boolean connectionSuccessful) {
        this.connectionSuccessful = connectionSuccessful;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }

    public void setExceptionMessage(String exceptionMessage) {
        this.exceptionMessage = exceptionMessage;
    }

    public boolean isVisitedDefineEndpointScreen() {
        return visitedDefineEndpointScreen;
    }

    public void setVisitedDefineEndpointScreen(boolean visitedDefineEndpointScreen) {
        this.visitedDefineEndpointScreen = visitedDefineEndpointScreen;
    }

    public DatabaseSetupUtils.DatabaseType getType() {
        return type;
    }

    public void setType(DatabaseSetupUtils.DatabaseType type) {
        // Any change, including the first assignment, raises the changed flag and resets
        // captureType to the first valid capture type for the new type; setting the same type
        // keeps the current capture type.
        if (this.type == null || !this.type.equals(type)) {
            setEndpointDetailsChanged(true);
            captureType = DatabaseSetupUtils.getValidCaptureTypeList(type).get(0);
        }
        this.type = type;
    }

    @JsonIgnore
    public boolean isWriteOnly() {
        return type != null && type.isWriteOnly();
    }

    public boolean isUsingCustomUrl() {
        return usingCustomUrl;
    }

    public void setUsingCustomUrl(boolean usingCustomUrl) {
        if (this.usingCustomUrl != usingCustomUrl) {
            setEndpointDetailsChanged(true);
        }
        this.usingCustomUrl = usingCustomUrl;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        // As in the other connection setters, the flag is raised only on a real difference using a
        // null-safe comparison, so setting the same value does not force a reconnect.
        if (!StringUtils.equals(this.host, host)) {
            setEndpointDetailsChanged(true);
        }
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        if (!StringUtils.equals(this.port, port)) {
            setEndpointDetailsChanged(true);
        }
        this.port = port;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        if (!StringUtils.equals(this.databaseName, databaseName)) {
            setEndpointDetailsChanged(true);
        }
        this.databaseName = databaseName;
    }

    public Boolean isUseOracleServiceName() {
        return useOracleServiceName;
    }

    public void setUseOracleServiceName(Boolean useOracleServiceName) {
        // Null and FALSE count as the same setting, so switching between them is not a change.
        if (Boolean.TRUE.equals(this.useOracleServiceName) != Boolean.TRUE.equals(useOracleServiceName)) {
            setEndpointDetailsChanged(true);
        }
        this.useOracleServiceName = useOracleServiceName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        if (!StringUtils.equals(this.url, url)) {
            setEndpointDetailsChanged(true);
        }
        this.url = url;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        if (!StringUtils.equals(this.userId, userId)) {
            setEndpointDetailsChanged(true);
        }
        this.userId = userId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        if (!StringUtils.equals(this.password, password)) {
            setEndpointDetailsChanged(true);
        }
        this.password = password;
    }

    public TypedProperties getAdvancedProperties() {
        return advancedProperties;
    }

    public String getAdvancedProperty(String key) {
        return getAdvancedProperty(key, null);
    }

    public String getAdvancedProperty(String key, String defaultValue) {
        return advancedProperties.get(key, defaultValue);
    }

    /**
     * The value is stored even when unchanged; the load methods also go through here, so they can
     * raise the flag.
     */
    public void setAdvancedProperty(String key, String value) {
        String currentValue = getAdvancedProperty(key);
        if (!StringUtils.equals(currentValue, value)) {
            setEndpointDetailsChanged(true);
        }
        advancedProperties.setProperty(key, value);
    }

    /**
     * Computed lazily from the platform, which may connect; if there is no platform the value
     * stays null and a later call tries again.
     */
    public String getDefaultCatalog() {
        if (defaultCatalog == null && getDatabasePlatform() != null) {
            defaultCatalog = getDatabasePlatform().getDefaultCatalog();
        }
        return defaultCatalog;
    }

    public void setDefaultCatalog(String defaultCatalog) {
        this.defaultCatalog = defaultCatalog;
    }

    public String getDefaultSchema() {
        if (defaultSchema == null && getDatabasePlatform() != null) {
            defaultSchema = getDatabasePlatform().getDefaultSchema();
        }
        return defaultSchema;
    }

    public void setDefaultSchema(String defaultSchema) {
        this.defaultSchema = defaultSchema;
    }

    public boolean isRemote() {
        return remote;
    }

    public void setRemote(boolean remote) {
        this.remote = remote;
    }

    public String getCaptureType() {
        return captureType;
    }

    public void setCaptureType(String captureType) {
        this.captureType = captureType;
    }

    public boolean isRegistrationServer() {
        return registrationServer;
    }

    public void setRegistrationServer(boolean registrationServer) {
        this.registrationServer = registrationServer;
    }

    public String getRegistrationServerExternalId() {
        return registrationServerExternalId;
    }

    public void setRegistrationServerExternalId(String registrationServerExternalId) {
        this.registrationServerExternalId = registrationServerExternalId;
    }

    public String getRegistersWithGroupId() {
        return registersWithGroupId;
    }

    public void setRegistersWithGroupId(String registersWithGroupId) {
        this.registersWithGroupId = registersWithGroupId;
    }

    /**
     * A live engine's sync URL takes precedence over the one saved from a node.
     */
    public String getSyncUrl() {
        if (engine != null) {
            return engine.getSyncUrl();
        }
        return syncUrl;
    }

    /**
     * An unknown target gets a fresh empty list, so adding to it does not affect the endpoint; the
     * same holds for the two lookups below.
     */
    public List<ConfigCanvasLink.ConfigCanvasTableGroup> getTableGroupList(String targetEndpointGuid) {
        ConfigCanvasLink link = getLink(targetEndpointGuid);
        if (link != null) {
            return link.getTableGroupList();
        }
        return new ArrayList<>();
    }

    public List<AbstractSubsetRule> getSubsetRuleList(String targetEndpointGuid) {
        ConfigCanvasLink link = getLink(targetEndpointGuid);
        if (link != null) {
            return link.getSubsetRuleList();
        }
        return new ArrayList<>();
    }

    public List<Set<ConfigCanvasTransformTable>> getTransformList(String targetEndpointGuid) {
        ConfigCanvasLink link = getLink(targetEndpointGuid);
        if (link != null) {
            return link.getTransformList();
        }
        return new ArrayList<>();
    }

    public boolean isRenamable() {
        return renamable;
    }

    public void setRenamable(boolean renamable) {
        this.renamable = renamable;
    }

    public boolean isDeployed() {
        return deployed;
    }

    public void setDeployed(boolean deployed) {
        this.deployed = deployed;
    }

    @JsonIgnore
    public boolean isNew() {
        return isNew;
    }

    /**
     * Marking as new also marks every link new and clears removed; unmarking changes only this
     * flag.
     */
    public void setNew(boolean isNew) {
        this.isNew = isNew;
        if (isNew) {
            setLinksNew(true);
            removed = false;
        }
    }

    private void setLinksNew(boolean isNew) {
        for (ConfigCanvasLink link : linkList) {
            link.setNew(isNew);
        }
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public boolean isRemoved() {
        return removed;
    }

    /**
     * Removal clears the new flags of the endpoint, its links and their transforms, so nothing
     * removed is still treated as newly added; unremoving changes only this flag.
     */
    public void setRemoved(boolean removed) {
        this.removed = removed;
        if (removed) {
            setNew(false);
            setLinksNew(false);
            for (ConfigCanvasLink link : linkList) {
                link.setTransformsNew(false);
            }
        }
    }

    public List<ConfigCanvasLink> getLinkList() {
        return linkList;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public String getStateIconSrc() {
        return stateIconSrc;
    }

    public void setStateIconSrc(String stateIconSrc) {
        this.stateIconSrc = stateIconSrc;
    }

    /**
     * Uses the guid only, matching equals; with result 1 and prime 31 this gives 31 plus the
     * guid's hash, or 31 when guid is null.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((guid == null) ? 0 : guid.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ConfigCanvasEndpoint)) {
            return false;
        }
        ConfigCanvasEndpoint other = (ConfigCanvasEndpoint) obj;
        if (guid == null) {
            if (other.guid != null) {
                return false;
            }
        } else if (!guid.equals(other.guid)) {
            return false;
        }
        return true;
    }

}
