/*
 * Caches, for each node group, the default catalog and schema and a catalog to schema to
 * table-name tree, so console code can list the tables of any group. Local groups are read through
 * the engine's DDL reader by refreshLocalMetaData, refreshLocalSchemas and refreshLocalTables,
 * which fill tableMap from the top down. Groups hosted on other nodes are requested with a "meta"
 * message and filled in when the JSON reply arrives. refreshMetaData decides which groups are
 * missing and whether remote fetching is allowed, and the background variants run it on a fixed
 * thread pool. setSymmetricEngine must run before anything else because it creates the maps and
 * the executor.
 */
package com.norsator.symmetric.console.service.impl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.norsator.symmetric.console.remote.IMessageHandler;
import com.norsator.symmetric.console.remote.IRemoteStatusService;
import com.norsator.symmetric.console.service.IMetaDataService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.AbstractSymmetricEngine;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.common.TableConstants;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.util.CustomizableThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetaDataService implements IMetaDataService, IBuiltInExtensionPoint, ISymmetricEngineAware {

    private final Logger log = LoggerFactory.getLogger(getClass());

    private ISymmetricEngine engine;

    private Map<String, String> defaultCatalogMap;
    private Map<String, String> defaultSchemaMap;
    /**
     * All three maps are keyed by node group ID. A group counts as loaded once it has a key in
     * tableMap, which is what getMissingMetaGroups and isReady test.
     */
    private Map<String, Map<String, Map<String, List<String>>>> tableMap;

    private CustomizableThreadFactory threadFactory;
    private ExecutorService executor;

    @Override
    public void refreshLocalMetaData() {
        refreshLocalMetaData(engine);
    }

    @Override
    public void refreshLocalMetaData(Set<? extends ISymmetricEngine> engines) {
        // Engines that are not started are skipped.
        for (ISymmetricEngine e : engines) {
            if (e.isStarted()) {
                refreshLocalMetaData(e);
            }
        }
    }

    /**
     * Synchronized so that two local refreshes on this instance cannot interleave their clears and
     * adds on the same lists.
     */
    protected synchronized void refreshLocalMetaData(ISymmetricEngine engine) {
        String defaultCatalog = engine.getTargetDialect().getPlatform().getDefaultCatalog();
        String defaultSchema = engine.getTargetDialect().getPlatform().getDefaultSchema();
        // The group key comes from the engine's cached node identity.
        String nodeGroupId = engine.getNodeService().getCachedIdentity().getNodeGroupId();
        String tablePrefix = engine.getTablePrefix();
        Set<String> symTables = null;
        defaultCatalogMap.put(nodeGroupId, defaultCatalog);
        defaultSchemaMap.put(nodeGroupId, defaultSchema);
        // symTables holds the system table names for the prefix; with a null prefix it stays null,
        // and refreshLocalTables then records no tables.
        if (tablePrefix != null) {
            symTables = new HashSet<String>(TableConstants.getTables(tablePrefix));
        }
        if (tableMap.get(nodeGroupId) == null) {
            tableMap.put(nodeGroupId, new HashMap<String, Map<String, List<String>>>());
        }
        // A platform with no default catalog is treated as catalog-less, and only that null or
        // empty catalog entry is refreshed, keeping its existing schema map.
        if (defaultCatalog == null || defaultCatalog.isEmpty()) {
            if (tableMap.get(nodeGroupId).get(defaultCatalog) == null) {
                tableMap.get(nodeGroupId).put(defaultCatalog, new HashMap<String, List<String>>());
            }
            refreshLocalSchemas(engine, nodeGroupId, symTables, tablePrefix, defaultCatalog, defaultSchema);
        } else {
            // Otherwise each catalog the DDL reader lists gets a new schema map, which replaces
            // whatever was cached for that catalog before.
            for (String catalogName : engine.getTargetDialect().getPlatform().getDdlReader().getCatalogNames()) {
                if (tableMap.get(nodeGroupId) == null) {
                    tableMap.put(nodeGroupId, new HashMap<String, Map<String, List<String>>>());
                }
                tableMap.get(nodeGroupId).put(catalogName, new HashMap<String, List<String>>());
                refreshLocalSchemas(engine, nodeGroupId, symTables, tablePrefix, catalogName, defaultSchema);
            }
        }
    }

    /**
     * Refreshes one catalog's schemas; the catalog entry must already exist, and the callers
     * create it first.
     */
    public void refreshLocalSchemas(ISymmetricEngine engine, String nodeGroupId, Set<String> symTables, String tablePrefix, String catalog, String defaultSchema) {
        // A null default schema first gets its own null-keyed list refreshed, because the schema
        // list read below may not include it.
        if (defaultSchema == null) {
            if (tableMap.get(nodeGroupId).get(catalog).get(defaultSchema) == null) {
                tableMap.get(nodeGroupId).get(catalog).put(defaultSchema, new ArrayList<String>());
            } else {
                tableMap.get(nodeGroupId).get(catalog).get(defaultSchema).clear();
            }
            refreshLocalTables(engine, nodeGroupId, symTables, tablePrefix, catalog, defaultSchema);
        }
        List<String> schemas = new ArrayList<>();
        try {
            schemas = engine.getTargetDialect().getPlatform().getDdlReader().getSchemaNames(catalog);
        } catch (Exception e) {
            log.debug("Unable to get schemas for catalog " + catalog, e);
        }
        for (String schema : schemas) {
            // Existing lists are cleared and refilled rather than replaced.
            if (tableMap.get(nodeGroupId).get(catalog).get(schema) == null) {
                tableMap.get(nodeGroupId).get(catalog).put(schema, new ArrayList<String>());
            } else {
                tableMap.get(nodeGroupId).get(catalog).get(schema).clear();
            }
            refreshLocalTables(engine, nodeGroupId, symTables, tablePrefix, catalog, schema);
        }
    }

    /**
     * Adds only base tables (type "TABLE") that are neither system tables nor start with the
     * prefix, comparing lowercased names with the prefix as given. For example, with prefix "sym",
     * SYM_NODE is dropped and ORDERS is kept.
     */
    @Override
    public void refreshLocalTables(ISymmetricEngine engine, String nodeGroupId, Set<String> symTables, String tablePrefix, String catalog, String schema) {
        for (String tableName : engine.getTargetDialect().getPlatform().getDdlReader().getTableNames(catalog, schema,
                new String[] { "TABLE" })) {
            if (symTables != null && tableName != null && !symTables.contains(tableName.toLowerCase())
                    && !tableName.toLowerCase().startsWith(tablePrefix)) {
                tableMap.get(nodeGroupId).get(catalog).get(schema).add(tableName);
            }
        }

    }

    /**
     * Returns immediately; the refresh runs on the executor, and anything it throws stays in the
     * Future that submit returns and is not looked at.
     */
    @Override
    public void refreshMetaDataInBackground(boolean force) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                refreshMetaData(force);
            }
        });
    }

    @Override
    public void refreshMetaDataInBackground(Set<? extends ISymmetricEngine> engines, boolean force) {
        executor.submit(() -> refreshMetaData(engines, force));
    }

    /**
     * A null engine set means the engines of this JVM are used when checking for a registration
     * server.
     */
    @Override
    public void refreshMetaData(boolean force) {
        refreshMetaData(null, force);
    }

    /**
     * With engines null, the engines of this JVM are looked up and only this engine's own group
     * is read locally; otherwise every given engine's group is.
     */
    protected void refreshMetaData(Set<? extends ISymmetricEngine> engines, boolean force) {
        // Missing groups are worked out before any loading, so on the first call the local group
        // is usually in this set too.
        Set<String> missingGroups = getMissingMetaGroups();
        // Without force, nothing is done once every configured group has metadata.
        if (!force && tableMap != null && missingGroups.size() == 0) {
            return;
        }
        final boolean clientConfig = engine.getParameterService().getString("console.auth.config.client", "false").equalsIgnoreCase("true");
        boolean remoteMetaEnabled = engine.getParameterService().is("console.remote.meta.data", false);
        boolean server = engine.getParameterService().isRegistrationServer();
        // The instance counts as a server if its own engine or any engine checked here is a
        // registration server.
        for (ISymmetricEngine e : engines != null ? engines : AbstractSymmetricEngine.findEngines()) {
            if (e.getParameterService().isRegistrationServer()) {
                server = true;
            }
        }
        // This reduces to: stop unless remote metadata is enabled and the instance is either a
        // server or has console.auth.config.client set to true. Returning here also skips the
        // local load below.
        if (!remoteMetaEnabled || (!server && !(server || (!server && clientConfig)))) {
            return;
        }

        IRemoteStatusService remoteStatusService = engine.getExtensionService().getExtensionPoint(IRemoteStatusService.class);
        final Gson gson = new GsonBuilder().create();
        // The local load happens only while this engine's node group has no entry yet, so a forced
        // refresh does not reread an already loaded local group.
        if (!tableMap.containsKey(engine.getParameterService().getNodeGroupId())) {
            // Load local node metadata
            if (engines != null) {
                // A given engine set refreshes the groups of all its started engines; otherwise
                // only this engine's own group is refreshed.
                refreshLocalMetaData(engines);
            } else {
                refreshLocalMetaData();
            }
        }
        // Request metadata for each missing group other than the local one.
        for (final String ng : missingGroups) {
            // The local group is skipped here because it is read directly from the database above.
            if (!engine.getNodeService().getCachedIdentity().getNodeGroupId().equals(ng)) {
                Collection<Node> nodes = engine.getNodeService().findEnabledNodesFromNodeGroup(ng);
                // Ask the first enabled node of the group for its table metadata
                if (nodes != null && nodes.size() > 0) {
                    // Only the first enabled node is asked. A group with no enabled nodes stays
                    // missing and is asked about again on a later refresh.
                    String nodeId = nodes.iterator().next().getNodeId();
                    // Filled only inside the reply handler, which may run after this method
                    // returns; until it does, the group still counts as missing.
                    final HashMap<String, Map<String, List<String>>> ngTables = new HashMap<>();
                    remoteStatusService.sendMessage(nodeId, "meta", new IMessageHandler() {
                        @Override
                        public void onMessage(String message) {
                            try {
                                // Expected shape: a "metadata" object with "default-catalog",
                                // "default-schema" and a "catalogs" array, where each catalog has
                                // "schemas" and each schema has "tables" as an array of names. A
                                // missing "catalog" or "schema" value becomes a null key.
                                JsonObject json = gson.fromJson(message, JsonObject.class);
                                JsonArray catalogsArray = json.getAsJsonObject("metadata").getAsJsonArray("catalogs");
                                JsonElement defaultCatalog  = json.getAsJsonObject("metadata").get("default-catalog");
                                JsonElement defaultSchema  = json.getAsJsonObject("metadata").get("default-schema");

                                defaultCatalogMap.put(ng, defaultCatalog == null ? null : defaultCatalog.getAsString());
                                defaultSchemaMap.put(ng, defaultSchema == null ? null : defaultSchema.getAsString());
                                for (JsonElement catalogElement : catalogsArray) {
                                    JsonObject catalogObj = catalogElement.getAsJsonObject();
                                    String catalog = null;
                                    if (catalogObj.get("catalog") != null) {
                                        catalog = catalogObj.get("catalog").getAsString();
                                    }
                                    ngTables.put(catalog, new HashMap<String, List<String>>());
                                    for (JsonElement schemaElement : catalogObj.getAsJsonArray("schemas")) {
                                        JsonObject schemaObj = schemaElement.getAsJsonObject();
                                        String schema = null;
                                        if (schemaObj.get("schema") != null) {
                                            schema = schemaObj.get("schema").getAsString();
                                        }
                                        ngTables.get(catalog).put(schema, new ArrayList<String>());
                                        for (JsonElement tableElement : schemaObj.getAsJsonArray("tables")) {
                                            ngTables.get(catalog).get(schema).add(tableElement.getAsString());
                                        }
                                    }
                                }
                                // A reply with no catalogs leaves the group missing so a later
                                // refresh asks again, although its default catalog and schema have
                                // already been stored.
                                if (!ngTables.isEmpty()) {
                                    tableMap.put(ng, ngTables);
                                }

                            } catch (JsonSyntaxException e) {
                                // Only malformed JSON is caught and logged with the raw message;
                                // other exceptions, such as one from a reply without a "metadata"
                                // object, are not caught here.
                                log.error(message, e);
                            }
                        }

                        @Override
                        public void onError(Exception ex) {
                            System.out.println(ex.getMessage());

                        }
                    });
                }
            }
        }
    }

    /**
     * Returns the configured node groups that have no tableMap entry yet; it is empty once every
     * group has been loaded.
     */
    protected Set<String> getMissingMetaGroups() {
        HashSet<String> ret = new HashSet<>();
        for (NodeGroup ng : engine.getConfigurationService().getNodeGroups()) {
            if (!tableMap.containsKey(ng.getNodeGroupId())) {
                ret.add(ng.getNodeGroupId());
            }
        }
        return ret;
    }

    @Override
    public boolean isReady(String nodeGroup) {
        return !getMissingMetaGroups().contains(nodeGroup);
    }

    @Override
    public String getDefaultCatalog(String nodeGroup) {
        // Returns null for a group that has not been loaded; the same holds for the default
        // schema.
        return defaultCatalogMap.get(nodeGroup);
    }

    @Override
    public String getDefaultSchema(String nodeGroup) {
        return defaultSchemaMap.get(nodeGroup);
    }

    @Override
    public Map<String, Map<String, List<String>>> getTables(String nodeGroup) {
        // Returns the live nested map held in the cache, which later refreshes clear and refill in
        // place.
        return tableMap.get(nodeGroup);
    }

    @Override
    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.engine = engine;
        // Thread names are built from the lowercased engine name, so each engine's metadata
        // threads can be told apart.
        threadFactory = new CustomizableThreadFactory(engine.getParameterService().getEngineName().toLowerCase()
                + "-background-metaData");
        // The pool size comes from console.remote.meta.data.thread.count.
        this.executor = Executors.newFixedThreadPool(
                engine.getParameterService().getInt("console.remote.meta.data.thread.count"),
                threadFactory);
        // These maps are thread-safe because refreshes run on executor threads while other threads
        // read the same maps.
        defaultCatalogMap = Collections.synchronizedMap(new HashMap<String, String>());
        defaultSchemaMap = Collections.synchronizedMap(new HashMap<String, String>());
        tableMap = new ConcurrentHashMap<String, Map<String, Map<String, List<String>>>>();
    }
}
