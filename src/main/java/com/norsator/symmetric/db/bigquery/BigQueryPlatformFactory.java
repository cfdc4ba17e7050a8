package com.norsator.symmetric.db.bigquery;

import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.cloud.NoCredentials;
import com.google.cloud.bigquery.BigQuery;
import com.google.cloud.bigquery.BigQueryOptions;
import com.google.cloud.http.HttpTransportOptions;

import java.io.FileInputStream;

import org.norsator.db.sql.SqlTemplateSettings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for creating BigQuery database platform instances.
 * Handles both service account credentials and BigQuery emulator endpoints.
 */
public class BigQueryPlatformFactory {
    private static final Logger log = LoggerFactory.getLogger(BigQueryPlatformFactory.class);

    /**
     * Creates a BigQueryPlatform with the specified configuration.
     * 
     * @param settings SqlTemplateSettings for the platform
     * @param projectId BigQuery project ID
     * @param location BigQuery location/region
     * @param credentialsPath Path to service account credentials file
     * @return Configured BigQueryPlatform instance
     */
    public BigQueryPlatform createDatabasePlatform(SqlTemplateSettings settings, 
            String projectId, String location, String credentialsPath) {
        // The environment variable wins over the settings property.
        try {
            // Check for BigQuery emulator
            String emulatorHost = System.getenv("BIGQUERY_EMULATOR_HOST");
            // An empty environment variable is still non-null, so the settings property is not
            // consulted and the service-account path is used.
            if (emulatorHost == null && settings != null && settings.getProperties() != null) {
                emulatorHost = settings.getProperties().get("bigquery.emulator.host");
            }

            HttpTransportOptions transportOptions = BigQueryOptions.getDefaultHttpTransportOptions();
            // Connect and read timeouts are in milliseconds, so 60000 is 60 seconds each.
            transportOptions = transportOptions.toBuilder()
                .setConnectTimeout(60000)
                .setReadTimeout(60000)
                .build();

            BigQueryOptions.Builder builder = BigQueryOptions.newBuilder()
                    .setProjectId(projectId)
                    .setLocation(location)
                    .setTransportOptions(transportOptions);

            if (emulatorHost != null && !emulatorHost.isEmpty()) {
                // Use emulator configuration
                log.info("Using BigQuery emulator at: {}", emulatorHost);
                String host = (!emulatorHost.startsWith("http://") && !emulatorHost.startsWith("https://")) 
                    ? "http://" + emulatorHost 
                    : emulatorHost;
                builder.setHost(host);
                // The emulator is reached without authentication.
                builder.setCredentials(NoCredentials.getInstance());
            } else {
                // Use real credentials
                log.info("Using BigQuery with service account credentials from: {}", credentialsPath);
                // Without an emulator, credentialsPath must name a readable service-account file;
                // otherwise the open fails and is rethrown below.
                try (FileInputStream credentialsStream = new FileInputStream(credentialsPath)) {
                    builder.setCredentials(ServiceAccountCredentials.fromStream(credentialsStream));
                }
            }

            BigQuery bigquery = builder.build().getService();
            return new BigQueryPlatform(settings, bigquery);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
