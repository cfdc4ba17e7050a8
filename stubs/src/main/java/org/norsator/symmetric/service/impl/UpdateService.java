// Stand-in for the host engine's update check: reads the latest version from the URL of the "update.check.url"
// parameter (none set: no check) and builds the usage properties it would send.
package org.norsator.symmetric.service.impl;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.Version;
import org.norsator.symmetric.service.IUpdateService;

/**
 * Runs the update check at most once per instance, on the first call to isNewVersionAvailable or
 * getLatestVersion. It sends the properties as a URL-encoded query string and keeps the trimmed
 * first line of the response. Any failure is logged at debug level and leaves the latest version
 * null.
 */
public class UpdateService extends AbstractService implements IUpdateService {

    private String latestVersion;

    private boolean checked;

    public UpdateService(ISymmetricEngine engine) {
        super(engine);
    }

    protected Map<String, Object> getProperties() {
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("version", Version.version());
        properties.put("os_name", System.getProperty("os.name"));
        properties.put("java_version", System.getProperty("java.version"));
        properties.put("database_type", engine.getDatabasePlatform().getName());
        addUsageProperties(properties);
        return properties;
    }

    protected void addUsageProperties(Map<String, Object> properties) {
        properties.put("nodes", engine.getNodeService().findAllNodes().size());
        properties.put("triggers", engine.getTriggerRouterService().getTriggers().size());
    }

    private synchronized void check() {
        if (checked) {
            return;
        }
        checked = true;
        String url = parameterService.getString("update.check.url");
        if (StringUtils.isBlank(url)) {
            return;
        }
        try {
            StringBuilder query = new StringBuilder();
            for (Map.Entry<String, Object> entry : getProperties().entrySet()) {
                query.append(query.length() == 0 ? "?" : "&").append(entry.getKey()).append('=')
                        .append(java.net.URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url + query).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                latestVersion = StringUtils.trimToNull(reader.readLine());
            }
        } catch (Exception e) {
            log.debug("Could not check for a newer version", e);
        }
    }

    @Override
    public boolean isNewVersionAvailable() {
        check();
        return latestVersion != null && Version.isOlderThanVersion(Version.version(), latestVersion);
    }

    @Override
    public String getLatestVersion() {
        check();
        return latestVersion;
    }

    @Override
    public String getDownloadUrl() {
        return parameterService.getString("update.download.url", "");
    }
}
