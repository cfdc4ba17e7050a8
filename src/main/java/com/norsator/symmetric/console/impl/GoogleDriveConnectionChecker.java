/*
 * Checks that a Google Drive configuration works by making one real call with the supplied service
 * account key. It turns the key text into credentials, or uses application default credentials
 * when the key is blank, and builds a Drive client limited to read-only scope. It then lists a
 * single file. Any failure along the way is logged and reported as false rather than thrown.
 */
package com.norsator.symmetric.console.impl;

import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.auth.http.HttpCredentialsAdapter;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.common.collect.ImmutableSet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Tests the drive connection to make sure that the config is correct */
public class GoogleDriveConnectionChecker {

    private static final Logger log = LoggerFactory.getLogger(GoogleDriveConnectionChecker.class);
    
    /** Read-only Drive scope. */
    final protected static String driveReadonlyScope = "https://www.googleapis.com/auth/drive.readonly";
    
    /** Application name. */
    final protected static String applicationName = "SymmetricDS File Sync";
    
    /**
     * Returns true only if the list request completes. A page size of 1 and a narrow field list
     * keep the probe small. Exceptions from credential loading, client building or the request all
     * land in the catch.
     */
    public boolean testConnection(String container, String serviceAccountKey) {
        Boolean value = true;
        try {
            GoogleCredentials creds = loadCredentials(serviceAccountKey);
            Drive driveService = buildDriveService(creds);
            driveService.files().list().setPageSize(1).setFields("nextPageToken, files(id, name)").execute();
            value = true;
        } catch (Exception e) {
            value = false;
            log.error("Could not connect to google drive: ", e);
        }
        return value;
    }

    protected GoogleCredentials loadCredentials(String serviceKey) throws IOException {
        String serviceAccountKey = serviceKey;
        // A non-blank key is parsed as JSON service-account text from its UTF-8 bytes. A blank or
        // null key falls back to the environment's application default credentials.
        if (StringUtils.isNotBlank(serviceAccountKey)) {
            try (InputStream in = new ByteArrayInputStream(serviceAccountKey.getBytes(StandardCharsets.UTF_8))) {
                return GoogleCredentials.fromStream(in);
            }
        } else {
          return GoogleCredentials.getApplicationDefault();
        }
    }
    
    protected Drive buildDriveService(GoogleCredentials credentials) throws IOException {
        try {
            // The credentials are narrowed to the Drive read-only scope. The
            // GeneralSecurityException from creating the trusted transport is rewrapped as
            // IOException, so callers deal with a single checked exception type.
            GoogleCredentials creds = credentials.createScoped(ImmutableSet.of(driveReadonlyScope));
            Drive service = new Drive.Builder(GoogleNetHttpTransport.newTrustedTransport(), GsonFactory.getDefaultInstance(),
                    new HttpCredentialsAdapter(creds))
                    .setApplicationName(applicationName)
                    .build();
            return service;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
    
}
