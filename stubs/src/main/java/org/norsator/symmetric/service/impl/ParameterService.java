// Stand-in for the host engine's parameter service: the engine properties file, overlaid by the rows of the
// parameter table that apply to this node (ALL/ALL, then its group, then the node itself).
package org.norsator.symmetric.service.impl;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.ITypedPropertiesFactory;
import org.norsator.symmetric.common.ParameterConstants;
import org.norsator.symmetric.model.DatabaseParameter;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.service.IParameterService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParameterService implements IParameterService {

    private static final Logger log = LoggerFactory.getLogger(ParameterService.class);

    private final IDatabasePlatform platform;

    private final ITypedPropertiesFactory factory;

    private final String tablePrefix;

    private TypedProperties parameters;

    private boolean databaseHasBeenInitialized;

    private long lastTimeParameterWereCached;

    public ParameterService(IDatabasePlatform platform, ITypedPropertiesFactory factory, String tablePrefix) {
        this.platform = platform;
        this.factory = factory;
        this.tablePrefix = tablePrefix;
    }

    public void setDatabaseHasBeenInitialized(boolean databaseHasBeenInitialized) {
        if (this.databaseHasBeenInitialized != databaseHasBeenInitialized) {
            this.databaseHasBeenInitialized = databaseHasBeenInitialized;
            this.parameters = null;
        }
    }

    private String parameterTable() {
        return EngineTables.PARAMETER.tableName(getTablePrefix());
    }

    protected synchronized TypedProperties getParameters() {
        long cacheTimeout = parameters == null ? 0 : parameters.getLong("parameter.reload.timeout.ms", 600000);
        if (parameters == null || System.currentTimeMillis() - lastTimeParameterWereCached > cacheTimeout) {
            rereadParameters();
        }
        return parameters;
    }

    @Override
    public synchronized TypedProperties rereadParameters() {
        TypedProperties properties = factory.reload();
        if (databaseHasBeenInitialized && platform != null) {
            String externalId = properties.get(ParameterConstants.EXTERNAL_ID, null);
            String nodeGroupId = properties.get(ParameterConstants.NODE_GROUP_ID, null);
            properties.putAll(readDatabaseParameters(ALL, ALL));
            if (nodeGroupId != null) {
                properties.putAll(readDatabaseParameters(ALL, nodeGroupId));
            }
            if (externalId != null && nodeGroupId != null) {
                properties.putAll(readDatabaseParameters(externalId, nodeGroupId));
            }
        }
        parameters = properties;
        lastTimeParameterWereCached = System.currentTimeMillis();
        return parameters;
    }

    private TypedProperties readDatabaseParameters(String externalId, String nodeGroupId) {
        TypedProperties properties = new TypedProperties();
        try {
            platform.getSqlTemplate().query(
                    "select param_key, param_value from " + parameterTable()
                            + " where external_id = ? and node_group_id = ?",
                    row -> properties.setProperty(row.getString("param_key"),
                            StringUtils.defaultString(row.getString("param_value"))),
                    externalId, nodeGroupId);
        } catch (RuntimeException e) {
            log.debug("Could not read the parameter table yet", e);
        }
        return properties;
    }

    @Override
    public TypedProperties getDatabaseParameters(String externalId, String nodeGroupId) {
        return readDatabaseParameters(externalId, nodeGroupId);
    }

    @Override
    public List<DatabaseParameter> getDatabaseParametersFor(String paramKey) {
        return EngineTables.PARAMETER.select(platform.getSqlTemplate(), getTablePrefix(),
                "where param_key = ? order by node_group_id, external_id", paramKey);
    }

    @Override
    public List<DatabaseParameter> getDatabaseParametersForAll() {
        return EngineTables.PARAMETER.select(platform.getSqlTemplate(), getTablePrefix(),
                "order by param_key, node_group_id, external_id");
    }

    @Override
    public void saveParameter(String key, Object paramValue, String lastUpdateBy) {
        saveParameter(ALL, ALL, key, paramValue, lastUpdateBy);
    }

    @Override
    public void saveParameter(String externalId, String nodeGroupId, String key, Object paramValue,
            String lastUpdateBy) {
        String value = paramValue == null ? null : paramValue.toString();
        Date now = new Date();
        int count = platform.getSqlTemplate().update("update " + parameterTable()
                + " set param_value = ?, last_update_by = ?, last_update_time = ? where external_id = ? and node_group_id = ? and param_key = ?",
                value, lastUpdateBy, new java.sql.Timestamp(now.getTime()), externalId, nodeGroupId, key);
        if (count == 0) {
            DatabaseParameter parameter = new DatabaseParameter(key, value, externalId, nodeGroupId);
            parameter.setCreateTime(now);
            parameter.setLastUpdateTime(now);
            parameter.setLastUpdateBy(lastUpdateBy);
            EngineTables.PARAMETER.insert(platform.getSqlTemplate(), getTablePrefix(), parameter);
        }
        rereadParameters();
    }

    @Override
    public void saveParameters(String externalId, String nodeGroupId, Map<String, Object> parameters,
            String lastUpdateBy) {
        for (Map.Entry<String, Object> entry : parameters.entrySet()) {
            saveParameter(externalId, nodeGroupId, entry.getKey(), entry.getValue(), lastUpdateBy);
        }
    }

    @Override
    public void deleteParameter(String key) {
        deleteParameter(ALL, ALL, key);
    }

    @Override
    public void deleteParameter(String externalId, String nodeGroupId, String key) {
        platform.getSqlTemplate().update("delete from " + parameterTable()
                + " where external_id = ? and node_group_id = ? and param_key = ?", externalId, nodeGroupId, key);
        rereadParameters();
    }

    @Override
    public void deleteParameterWithUpdate(String externalId, String nodeGroupId, String key) {
        deleteParameter(externalId, nodeGroupId, key);
    }

    @Override
    public TypedProperties getAllParameters() {
        TypedProperties copy = new TypedProperties();
        copy.putAll(getParameters());
        return copy;
    }

    @Override
    public Map<String, String> getReplacementValues() {
        Map<String, String> values = new HashMap<String, String>();
        values.put("engineName", getEngineName());
        values.put("nodeGroupId", getNodeGroupId());
        values.put("externalId", getExternalId());
        return values;
    }

    @Override
    public String getString(String key) {
        return getParameters().get(key);
    }

    @Override
    public String getString(String key, String defaultValue) {
        String value = getString(key);
        return StringUtils.isBlank(value) ? defaultValue : value;
    }

    @Override
    public int getInt(String key) {
        return getParameters().getInt(key);
    }

    @Override
    public int getInt(String key, int defaultValue) {
        return getParameters().getInt(key, defaultValue);
    }

    @Override
    public long getLong(String key) {
        return getParameters().getLong(key, 0);
    }

    @Override
    public long getLong(String key, long defaultValue) {
        return getParameters().getLong(key, defaultValue);
    }

    @Override
    public boolean is(String key) {
        return getParameters().is(key);
    }

    @Override
    public boolean is(String key, boolean defaultValue) {
        return getParameters().is(key, defaultValue);
    }

    @Override
    public String getEngineName() {
        return getString(ParameterConstants.ENGINE_NAME, "default");
    }

    @Override
    public String getExternalId() {
        return getString(ParameterConstants.EXTERNAL_ID);
    }

    @Override
    public String getNodeGroupId() {
        return getString(ParameterConstants.NODE_GROUP_ID);
    }

    @Override
    public String getSyncUrl() {
        return getString(ParameterConstants.SYNC_URL);
    }

    @Override
    public String getRegistrationUrl() {
        return getString(ParameterConstants.REGISTRATION_URL);
    }

    @Override
    public String getTablePrefix() {
        String prefix = parameters == null ? null : parameters.get(ParameterConstants.TABLE_PREFIX);
        return prefix != null ? prefix : StringUtils.removeEnd(tablePrefix, "_");
    }

    @Override
    public String getTempDirectory() {
        String dir = getString("java.io.tmpdir", System.getProperty("java.io.tmpdir"));
        return new File(dir).getAbsolutePath();
    }

    @Override
    public boolean isRegistrationServer() {
        String registrationUrl = getRegistrationUrl();
        return StringUtils.isBlank(registrationUrl) || registrationUrl.equals(getSyncUrl());
    }

    @Override
    public boolean isRemoteNodeRegistrationServer(Node remoteNode) {
        return remoteNode != null && remoteNode.getSyncUrl() != null
                && remoteNode.getSyncUrl().equals(getRegistrationUrl());
    }
}
