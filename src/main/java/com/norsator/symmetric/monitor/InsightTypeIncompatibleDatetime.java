/*
 * Checks databases on SQL Server platforms, meaning MsSql2000DatabasePlatform or its subclasses,
 * for captured columns whose JDBC type name is datetime or datetime2, and recommends a setting
 * change. check returns value 0 in several cases: when the platform differs, db.url is blank, or
 * no datetime columns exist. It also returns 0 when datetime2 columns exist and
 * db.treat.date.time.as.varchar.enabled is already on, or when there are none and the URL already
 * sets datetimeParameterType to datetime. Otherwise the value is the total count of both column
 * types, and the details hold a one-option recommendation. approve either enables the varchar
 * parameter, or rewrites db.url in the engine's properties file and restarts the engine.
 */
package com.norsator.symmetric.monitor;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.Monitor;
import com.norsator.symmetric.console.model.MonitorEvent;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.console.ui.common.UiUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.CatalogSchema;
import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.platform.mssql.MsSql2000DatabasePlatform;
import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ITypedPropertiesFactory;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.symmetric.util.PropertiesUtil;
import org.norsator.symmetric.util.SnapshotUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InsightTypeIncompatibleDatetime implements IInsightType, IBuiltInExtensionPoint, ISymmetricEngineAware {

    private Logger log = LoggerFactory.getLogger(getClass());

    private ISymmetricEngine engine;

    @Override
    public MonitorEvent check(Monitor monitor) {
        IDatabasePlatform platform = engine.getDatabasePlatform();

        if (!(platform instanceof MsSql2000DatabasePlatform)) {
            return createEvent(0);
        }

        // The empty default turns a missing parameter into the blank case handled next.
        String url = engine.getParameterService().getString("db.url", "");

        if (StringUtils.isBlank(url)) {
            log.info("Aborting insight check due to null or blank url.");
            return createEvent(0);
        }

        // Only the table lists are used; the catalog and schema keys just group them.
        HashMap<CatalogSchema, List<Table>> tablesMap = SnapshotUtil.getTablesForCaptureByCatalogSchema(engine);
        List<Column> datetimeColumns = getDatetimeColumns(tablesMap.values());

        if (datetimeColumns.isEmpty()) {
            return createEvent(0);
        }

        List<Column> datetime2Columns = getDatetime2Columns(tablesMap.values());

        // The varchar parameter silences the insight only when datetime2 columns are present.
        if (!datetime2Columns.isEmpty() && engine.getParameterService().is(
                "db.treat.date.time.as.varchar.enabled")) {
            return createEvent(0);
        }

        // Example: 3 datetime columns, no datetime2, and a SQL Server URL with
        // datetimeParameterType=datetime give value 0.
        if (datetime2Columns.isEmpty() && isDriverDatetimeParameterType(url)) {
            return createEvent(0);
        }

        String problemDescription = generateProblemDescription(datetimeColumns.size(), datetime2Columns.size());
        String actionDescription = generateActionDescription(!datetime2Columns.isEmpty());
        String optionDescription = generateOptionDescription(!datetime2Columns.isEmpty());

        Recommendation recommendation = new Recommendation(problemDescription, actionDescription, true);
        // approve matches the chosen option by its description text, not its number.
        List<Recommendation.Option> options = List.of(recommendation.new Option(1, optionDescription));
        recommendation.setOptions(options);

        // Example: 4 datetime and 2 datetime2 columns give an event value of 6.
        MonitorEvent event = createEvent(datetimeColumns.size() + datetime2Columns.size());
        event.setDetails(UiUtils.getMonitorEventGson().toJson(recommendation));

        return event;
    }

    @Override
    public boolean approve(MonitorEvent event, Recommendation recommendation) {
        String engineName = engine.getEngineName();
        String userId = event.getApprovedBy();
        IParameterService parameterService = engine.getParameterService();
        // Null when the approved option is not in the recommendation; that case follows the
        // URL-rewrite path below.
        String selectedOptionDescription = recommendation.getOptionDescription(event.getApprovedOption());

        // If user selected option to treat date and time as varchar
        if (selectedOptionDescription != null &&
                selectedOptionDescription.contains("db.treat.date.time.as.varchar.enabled")) {

            parameterService.saveParameter("db.treat.date.time.as.varchar.enabled",
                    true, userId);

            addConsoleEvent(event, "db.treat.date.time.as.varchar.enabled");
            // The varchar case returns here, so the engine is not restarted.
            return true;
        }

        // Find the engine's properties file to be modified
        File propFile = PropertiesUtil.findPropertiesFileForEngineWithName(engineName,
                parameterService.getReplacementValues());

        // Couldn't find or open file
        if (propFile == null) {
            log.error("Failed to open or find properties file for " + engineName);
            // False reports that the approval could not be applied.
            return false;
        }

        // Couldn't write to file
        if (!propFile.canWrite()) {
            log.error("Failed to write to properties file for " + engineName);
            return false;
        }

        String parameterName = "db.url";

        try {
            // Load file
            ITypedPropertiesFactory typedPropertiesFactory = PropertiesUtil.createTypedPropertiesFactory(propFile, null);
            TypedProperties prop = typedPropertiesFactory.reload(propFile);

            // Update parameter
            String currentUrl = prop.get(parameterName);
            // A null or empty stored URL makes updateUrlParameter throw IllegalArgumentException;
            // it is not an IOException, so it leaves approve instead of returning false.
            prop.put(parameterName, updateUrlParameter(currentUrl));

            // Save file
            typedPropertiesFactory.save(prop, propFile, "Updated by SymmetricDS");

            // Send console event
            addConsoleEvent(event, parameterName);

        // Exception thrown while loading or writing file
        } catch (IOException ex) {
            // Logs the exception's message if it has one, or else a generic message naming the
            // engine.
            String msg = ex.getMessage();
            if (msg != null) {
                log.error(msg, ex);
            } else {
                log.error("Failed to read properties file for " + engineName, ex);
            }
            return false;
        }

        // Restart symmetric engine
        UiUtils.restartSymmetric(engine, userId, "Incompatible datetime insight approval");
        return true;
    }

    @Override
    public boolean requiresClusterLock() {
        return false;
    }

    @Override
    public String getName() {
        return "incompatibleDatetime";
    }

    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.engine = engine;
    }

    // <<<<<<<<<< Utility Methods >>>>>>>>>>
    protected String generateProblemDescription(int numOfDatetimeColumns, int numOfDatetime2Columns) {
        // Example: counts 5 and 2 give "Detected 5 datetime and 2 datetime2 table columns...".
        if (numOfDatetime2Columns > 0) {
            return "Detected " + numOfDatetimeColumns + " datetime and " + numOfDatetime2Columns +
                    " datetime2 table columns. The JDBC driver will not properly handle both types.";
        }

        return "Detected " + numOfDatetimeColumns + " datetime table column(s). This may result in data " +
                "incompatibility issues with the current JDBC URL settings.";
    }

    /**
     * True points to the varchar parameter and false points to the db.url property, matching the
     * option text below.
     */
    protected String generateActionDescription(boolean hasDatetime2) {
        return hasDatetime2 ? "Modify the " + "db.treat.date.time.as.varchar.enabled" +
                " SymmetricDS parameter." : "Change the settings on the " + "db.url" +
                " property.";
    }

    protected String generateOptionDescription(boolean hasDatetime2) {
        // approve finds the varchar option by looking for the parameter name in this text, so the
        // true branch must keep naming it.
        return hasDatetime2 ? "Set the " + "db.treat.date.time.as.varchar.enabled" +
                " parameter to \"true\"." : "Set the \"datetimeParameterType\" property to \"datetime\" " +
                "in the " + "db.url" + ", and restart SymmetricDS.";
    }

    protected String updateUrlParameter(String url) {
        if (url == null || url.isEmpty()) {
            throw new IllegalArgumentException("URL cannot be updated due to null or empty value");
        }

        return updateDatetimeParameterType(url);
    }

    protected String updateDatetimeParameterType(String url) {
        // Example: "...;datetimeParameterType=datetime2" becomes
        // "...;datetimeParameterType=datetime", and a URL without the key gets
        // ";datetimeParameterType=datetime" appended.
        Optional<String> datetimeParameterType = getDatetimeParameterType(url);

        if (datetimeParameterType.isPresent()) {
            if (!isSetToDatetimeParameterType(datetimeParameterType.get())) {
               // The match ignores case and each value runs up to the next & or ;, so every
               // occurrence is rewritten and the other properties stay unchanged.
               return url.replaceAll("(?i)datetimeParameterType=[^&;]*", "datetimeParameterType=datetime");
            }

            return url;
        }

        return url + ";datetimeParameterType=datetime";
    }

    protected boolean isDriverDatetimeParameterType(String url) {
        // Only URLs starting with jdbc:sqlserver (in any case) can count as already configured;
        // any other URL gives false.
        if (isMsSqlDriver(url)) {
            Optional<String> datetimeParameterType = getDatetimeParameterType(url);

            return datetimeParameterType.isPresent() ? isSetToDatetime(datetimeParameterType.get()) : false;
        }

        return false;
    }

    protected boolean isSetToDatetime(String param) {
        // Compares the text after the first '='; since the segment was already lowercased,
        // "DATETIME" also matches.
        return "datetime".equals(param.substring(param.indexOf("=") + 1).trim());
    }

    protected Optional<String> getDatetimeParameterType(String url) {
        // Splits on ; and ?, then returns the first trimmed segment starting with the key, in
        // lowercase.
        return Arrays.stream(url.split("[;?]"))
                .map(String::trim)
                .map(String::toLowerCase)
                .filter(param -> param.startsWith("datetimeparametertype="))
                .findFirst();
    }

    protected boolean isSetToDatetimeParameterType(String param) {
        // Same test as isSetToDatetime; this one decides whether updateDatetimeParameterType must
        // rewrite the value.
        return "datetime".equals(param.substring(param.indexOf("=") + 1).trim());
    }

    protected boolean isMsSqlDriver(String url) {
        return url.toLowerCase().startsWith("jdbc:sqlserver");
    }

    protected List<Column> getDatetimeColumns(Collection<List<Table>> tableLists) {
        // Flattens the tables from every catalog and schema into one column list; the exact name
        // match keeps datetime2 columns out of this count.
        return tableLists.stream()
                .flatMap(Collection::stream)
                .flatMap(table -> table.getColumnsAsList().stream())
                .filter(column -> hasDatetime(column))
                .collect(Collectors.toList());
    }

    protected List<Column> getDatetime2Columns(Collection<List<Table>> tableLists) {
        // Same flattening, counting only columns whose type name is exactly datetime2.
        return tableLists.stream()
                .flatMap(Collection::stream)
                .flatMap(table -> table.getColumnsAsList().stream())
                .filter(column -> hasDatetime2(column))
                .collect(Collectors.toList());
    }

    protected boolean hasDatetime(Column column) {
        return "datetime".equals(column.getJdbcTypeName());
    }

    protected boolean hasDatetime2(Column column) {
        return "datetime2".equals(column.getJdbcTypeName());
    }

    private MonitorEvent createEvent(long value) {
        MonitorEvent event = new MonitorEvent();
        event.setValue(value);
        return event;
    }

    private void addConsoleEvent(MonitorEvent event, String updatedParam) {
        // Records the approving user and the changed parameter, using this node's id as both node
        // ids.
        IConsoleEventService consoleEventService = engine.getExtensionService()
            .getExtensionPoint(IConsoleEventService.class);
        String nodeId = engine.getNodeId();

        consoleEventService.addEvent(new ConsoleEvent(event.getApprovedBy(),
            "Edit Parameter", nodeId, nodeId, null, updatedParam));
    }
}
