// Stand-in for the host engine's parameter service: engine properties overlaid by the parameters stored in the engine's parameter table.
package org.norsator.symmetric.service;

import java.util.List;
import java.util.Map;

import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.model.DatabaseParameter;
import org.norsator.symmetric.model.Node;

public interface IParameterService {

    String ALL = "ALL";

    String getEngineName();

    String getExternalId();

    String getNodeGroupId();

    String getSyncUrl();

    String getRegistrationUrl();

    String getTablePrefix();

    String getTempDirectory();

    boolean isRegistrationServer();

    boolean isRemoteNodeRegistrationServer(Node remoteNode);

    String getString(String key);

    String getString(String key, String defaultValue);

    int getInt(String key);

    int getInt(String key, int defaultValue);

    long getLong(String key);

    long getLong(String key, long defaultValue);

    boolean is(String key);

    boolean is(String key, boolean defaultValue);

    TypedProperties getAllParameters();

    Map<String, String> getReplacementValues();

    TypedProperties rereadParameters();

    TypedProperties getDatabaseParameters(String externalId, String nodeGroupId);

    List<DatabaseParameter> getDatabaseParametersFor(String paramKey);

    List<DatabaseParameter> getDatabaseParametersForAll();

    void saveParameter(String key, Object paramValue, String lastUpdateBy);

    void saveParameter(String externalId, String nodeGroupId, String key, Object paramValue, String lastUpdateBy);

    void saveParameters(String externalId, String nodeGroupId, Map<String, Object> parameters, String lastUpdateBy);

    void deleteParameter(String key);

    void deleteParameter(String externalId, String nodeGroupId, String key);

    void deleteParameterWithUpdate(String externalId, String nodeGroupId, String key);
}
