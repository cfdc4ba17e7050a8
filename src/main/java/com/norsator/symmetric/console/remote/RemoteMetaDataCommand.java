/*
 * Lists the catalogs, schemas and tables of the engine's target database as JSON, driven by the
 * text of a RemoteStatusCommand. That text is split on spaces and parsed as options: -l lists
 * catalogs only, -c names a catalog and -s names a schema. execute fills a
 * catalog-to-schema-to-table-list map through collectSchemas and collectTables, which leave out
 * the engine's own tables. toJson then picks one of five reply shapes from the same options.
 * Nothing is collected unless the node has a cached identity.
 */
package com.norsator.symmetric.console.remote;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.common.TableConstants;
import org.norsator.symmetric.service.INodeService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteMetaDataCommand {
    final Logger log = LoggerFactory.getLogger(getClass());

    private RemoteStatusCommand command;

    private Gson gson;

    public RemoteMetaDataCommand(RemoteStatusCommand command) {
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        this.command = command;
    }

    public String execute() throws Exception {
        ISymmetricEngine engine = command.getEngine();
        INodeService nodeService = engine.getNodeService();
        String tablePrefix = engine.getTablePrefix();
        Map<String, Map<String, List<String>>> metaMap = new HashMap<String, Map<String, List<String>>>();

        DefaultParser parser = new DefaultParser();
        Options options = new Options();
        options.addOption("c", "catalog", true, "Get all schemas based on catalog provided");
        options.addOption("l", "list-catalogs", false, "Get all catalogs");
        options.addOption("s", "schema", true, "Get all tables based on catalog and schema provided");

        // Tokens come from splitting on single spaces, so an option value cannot contain a space.
        // An unrecognised option makes parse throw, and the exception leaves execute.
        CommandLine cmd = parser.parse(options, command.getCommand().split(" "));
        String catalog = cmd.getOptionValue('c');
        String schema = cmd.getOptionValue('s');
        boolean catalogsOnly = cmd.hasOption('l') ? true : false;
        String defaultCatalog = engine.getTargetDialect().getPlatform().getDefaultCatalog();
        String defaultSchema = engine.getTargetDialect().getPlatform().getDefaultSchema();

        // Without a cached identity the map stays empty, and toJson replies with the no-metadata
        // message.
        if (nodeService.getCachedIdentity() != null) {
            Set<String> symTables = null;
            // A null prefix leaves symTables null. collectTables then adds no table at all, so the
            // reply shows catalogs and schemas with empty table lists.
            if (tablePrefix != null) {
                symTables = new HashSet<String>(TableConstants.getTables(tablePrefix));
            }
            // When the platform has no default catalog and none was requested, everything is filed
            // under a single null catalog key, which HashMap accepts, and schemas are read with
            // catalog null.
            if (defaultCatalog == null && catalog == null) {
                if (metaMap.get(defaultCatalog) == null) {
                    metaMap.put(defaultCatalog, new HashMap<String, List<String>>());
                }
                collectSchemas(metaMap, engine, symTables, null, schema, defaultSchema);
            } else {
                for (String catalogName : engine.getTargetDialect().getPlatform().getDdlReader()
                        .getCatalogNames()) {
                    if (metaMap.get(catalogName) == null) {
                        metaMap.put(catalogName, new HashMap<String, List<String>>());
                    }
                    // Every catalog name gets a map entry, but its schemas are collected only
                    // outside catalog-only mode and when no catalog was requested or the name
                    // equals the requested one exactly. Example: with catalogs A and B and -c B, A
                    // stays with an empty schema map.
                    if (!catalogsOnly && ((catalog != null && catalogName.equals(catalog)) || catalog == null)) {
                        collectSchemas(metaMap, engine, symTables, catalogName, schema, defaultSchema);
                    }
                }
            }
        }
        return toJson(metaMap, catalogsOnly, catalog, schema, defaultCatalog, defaultSchema);
    }

    protected void collectSchemas(Map<String, Map<String, List<String>>> metaMap,
            ISymmetricEngine engine, Set<String> symTables, String catalog, String schema,
            String defaultSchema) {
        try {
            // This mirrors execute: with no default schema, tables go under a single null schema
            // key, and the requested schema is not consulted.
            if (defaultSchema == null) {
                if (metaMap.get(catalog).get(defaultSchema) == null) {
                    metaMap.get(catalog).put(defaultSchema, new ArrayList<String>());
                }
                collectTables(metaMap, engine, symTables, catalog, defaultSchema);
            } else {
                for (String schemaName : engine.getTargetDialect().getPlatform().getDdlReader()
                        .getSchemaNames(catalog)) {
                    if (metaMap.get(catalog).get(schemaName) == null) {
                        metaMap.get(catalog).put(schemaName, new ArrayList<String>());
                    }
                    if ((schema != null && schemaName.equals(schema)) || schema == null) {
                        collectTables(metaMap, engine, symTables, catalog, schemaName);
                    }
                }
            }
        } catch (Exception ex) {
            log.debug("Unable to determine meta data for the catalog " + catalog + ", " + ex);
        }
    }

    protected void collectTables(Map<String, Map<String, List<String>>> metaMap,
            ISymmetricEngine engine, Set<String> symTables, String catalog, String schema) {
        for (String tableName : engine.getTargetDialect().getPlatform().getDdlReader()
                .getTableNames(catalog, schema, new String[] { "TABLE" })) {
            // A table is kept only when symTables exists, its lowercased name is not in that set,
            // and it does not start with the prefix, which is compared as given. Example with
            // prefix "sym": "SYM_NODE" is dropped and "orders" is kept.
            if (symTables != null && tableName != null
                    && !symTables.contains(tableName.toLowerCase())
                    && !tableName.toLowerCase().startsWith(engine.getTablePrefix())) {
                metaMap.get(catalog).get(schema).add(tableName);
            }
        }
    }

    /**
     * The shape is chosen in this order: an empty map gives a message; -l gives catalog names; a
     * catalog without a schema gives a flat list of schema names; a catalog with a schema gives a
     * flat list of table names; otherwise the full tree is returned with the defaults.
     */
    protected String toJson(Map<String, Map<String, List<String>>> metaMap, boolean catalogsOnly, String catalog, String schema, String defaultCatalog, String defaultSchema) {
        JsonObject json = new JsonObject();
        JsonObject catalogs = new JsonObject();
        JsonObject schemas = new JsonObject();
        JsonObject tables = new JsonObject();

        if (metaMap.isEmpty()) {
            json.addProperty("message", "No table meta data found.");
        } else if (catalogsOnly) {
            JsonArray catalogsArray = new JsonArray();
            for (Map.Entry<String, Map<String, List<String>>> Cat : metaMap.entrySet()) {
                catalogsArray.add(Cat.getKey());
            }
            catalogs.add("catalogs", catalogsArray);
            json.add("metadata", catalogs);
        } else if (catalog != null && schema == null) {
            JsonArray schemasArray = new JsonArray();
            for (Map.Entry<String, Map<String, List<String>>> Cat : metaMap.entrySet()) {
                for (Map.Entry<String, List<String>> Sch : Cat.getValue().entrySet()) {
                    schemasArray.add(Sch.getKey());
                }
            }
            schemas.add("schemas", schemasArray);
            json.add("metadata", schemas);
        } else if (catalog != null && schema != null) {
            JsonArray tablesArray = new JsonArray();
            for (Map.Entry<String, Map<String, List<String>>> Cat : metaMap.entrySet()) {
                for (Map.Entry<String, List<String>> Sch : Cat.getValue().entrySet()) {
                    for (String table : Sch.getValue()) {
                        tablesArray.add(table);
                    }
                }
            }
            tables.add("tables", tablesArray);
            json.add("metadata", tables);
        } else {
            JsonArray catalogsArray = new JsonArray();
            catalogs.addProperty("default-catalog", defaultCatalog);
            catalogs.addProperty("default-schema", defaultSchema);
            for (Map.Entry<String, Map<String, List<String>>> Cat : metaMap.entrySet()) {
                // When the platform has no default, default-catalog falls back to the first key in
                // HashMap order. Writing the properties again after the loop replaces the earlier
                // null value.
                if (defaultCatalog == null) {
                    defaultCatalog = Cat.getKey();
                }
                JsonObject catalogObj = new JsonObject();
                catalogObj.addProperty("catalog", Cat.getKey());

                JsonArray schemasArray = new JsonArray();
                for (Map.Entry<String, List<String>> Sch : Cat.getValue().entrySet()) {
                    JsonObject schemaObj = new JsonObject();
                    schemaObj.addProperty("schema", Sch.getKey());

                    JsonArray tablesArray = new JsonArray();
                    for (String table : Sch.getValue()) {
                        tablesArray.add(table);
                    }
                    schemaObj.add("tables", tablesArray);
                    schemasArray.add(schemaObj);
                }
                catalogObj.add("schemas", schemasArray);
                catalogsArray.add(catalogObj);
            }
            catalogs.addProperty("default-catalog", defaultCatalog);
            catalogs.addProperty("default-schema", defaultSchema);
            catalogs.add("catalogs", catalogsArray);
            json.add("metadata", catalogs);
        }
        // The log gets the pretty copy; the returned text uses the command's own Gson, so its
        // format depends on that instance.
        log.debug(gson.toJson(json));
        return command.getGson().toJson(json);
    }
}
