/*
 * Loads batches into an Azure SQL database by staging CSV files in Azure blob storage and running
 * BULK INSERT through an external data source. open first runs the parent's open. It then makes
 * sure the target database has a master key, a database scoped credential holding the SAS token,
 * and an external data source pointing at the blob container. It drops and recreates the
 * credential and data source when a SHA-256 hash of the token and container differs from the hash
 * kept in the context service. The three overrides supply the upload, the BULK INSERT built here,
 * and the cleanup; upload and cleanup delegate to inherited Azure helpers.
 */
package com.norsator.symmetric.db.bulk;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.norsator.db.platform.DatabaseInfo;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.JdbcSqlTransaction;
import org.norsator.security.ISecurityService;
import org.norsator.symmetric.io.data.DataContext;
import org.norsator.symmetric.io.data.writer.DatabaseWriterSettings;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterErrorHandler;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterFilter;
import org.norsator.symmetric.io.stage.IStagingManager;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.service.IContextService;
import org.norsator.symmetric.service.IParameterService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MsSqlAzureBulkDatabaseWriter extends CloudBulkDatabaseWriter {

    private static final Logger log = LoggerFactory.getLogger(MsSqlAzureBulkDatabaseWriter.class);

    /**
     * These are fixed object names in the target database, so every writer of this class uses the
     * same credential and data source. That is why open checks for them and reuses them rather
     * than creating new ones.
     */
    private static final String AZURE_DB_SCOPED_CREDENTIAL = "SymmetricDSDatabaseScopedCredential";
    private static final String AZURE_EXTERNAL_DATA_SOURCE = "SymmetricDSExternalDataSource";
    /**
     * The context-service key under which the hash of the current SAS token and container is kept
     * between runs.
     */
    private static final String AZURE_BULK_LOAD_TOKEN_HASH = "AzureBulkLoadTokenHash";
    private IContextService contextService;

    public MsSqlAzureBulkDatabaseWriter(IDatabasePlatform symmetricPlatform, IDatabasePlatform targetPlatform, Channel channel, String tablePrefix,
            IStagingManager stagingManager, List<IDatabaseWriterFilter> filters, List<IDatabaseWriterErrorHandler> errorHandlers,
            IParameterService parameterService, ISecurityService securityService, DatabaseWriterSettings settings, IContextService contextService) {
        super(symmetricPlatform, targetPlatform, channel, tablePrefix, stagingManager, filters, errorHandlers, parameterService, securityService,
                settings);
        this.supportsEmptyStrings = false;
        this.contextService = contextService;
    }

    @Override
    public void open(DataContext context) {
        // The parent's open runs first, before the inherited target transaction and Azure settings
        // are used below.
        super.open(context);

        String contextHashedAzureTokens = contextService.getString(AZURE_BULK_LOAD_TOKEN_HASH);
        // The token and container name are hashed together, so a change to either one forces a
        // rebuild. Only the hash is stored, never the token.
        String hashedAzureTokens = DigestUtils.sha256Hex(azureSasToken + azureBlobContainer);

        // A null stored hash (nothing saved yet) and a mismatched hash both lead into the rebuild
        // branch below. Only a matching hash skips it.
        if(contextHashedAzureTokens != null && !contextHashedAzureTokens.equals(hashedAzureTokens)){
            log.info("Stored hashed Azure tokens do not match current [stored, current]: " + contextHashedAzureTokens + ", " + hashedAzureTokens);
            //Reset as we are storing a new one.
            contextHashedAzureTokens = null;
        }

        JdbcSqlTransaction jdbcTransaction = (JdbcSqlTransaction)getTargetTransaction();
        Connection c = jdbcTransaction.getConnection();
        int masterKeyCount = 0;

        // SQL Server needs a database master key before it can create a database scoped credential
        // with a secret, so the key's presence is checked first.
        final String masterKeyCheckSql = "SELECT count(name) FROM sys.symmetric_keys where name = '##MS_DatabaseMasterKey##'";
        try (Statement stmt = c.createStatement()) {
            ResultSet rs = stmt.executeQuery(masterKeyCheckSql);
            // If the query returns no row, the count stays 0 and a key is created.
            while (rs.next()) {
                masterKeyCount = rs.getInt(1);
            }
        } catch (Exception e) {
            log.info("Unable to check if database master key exist for bulk loading. ", e);
            throw new RuntimeException(e);
        }

        if (masterKeyCount == 0) {
            // The password is random, since the key is also protected by the service master key.
            final String createMasterKeySql = "CREATE MASTER KEY ENCRYPTION BY PASSWORD='" + UUID.randomUUID() + "'";
            try (Statement stmt = c.createStatement()) {
                stmt.execute(createMasterKeySql);
                // Each DDL step is committed immediately, so it persists even if a later step in
                // open throws.
                c.commit();
            } catch (Exception e) {
                log.info("Unable to create Azure database master key for bulk loading. ", e);
                throw new RuntimeException(e);
            }
        }

        // Both checks run before any drop, so these flags describe what already existed under the
        // fixed names.
        boolean credentialExists = credentialExists(c);
        boolean externalDataSourceExists = externalDataSourceExists(c);


        // The data source is dropped before the credential because the data source references the
        // credential. While that reference exists, the credential cannot be dropped.
        if(contextHashedAzureTokens == null){
            //The tokens changed, so drop the external data source and credentials and recreate them
            log.debug("New bulk load azure tokens detected, dropping Azure external data source and scoped credential and recreating.");
            String dropDataSourceSql = "drop external data source " + AZURE_EXTERNAL_DATA_SOURCE;
            String dropCredentialSql = "drop database scoped credential " + AZURE_DB_SCOPED_CREDENTIAL;
            try {
                try (Statement stmt = c.createStatement()) {
                    if(externalDataSourceExists) {
                        stmt.execute(dropDataSourceSql);
                        c.commit();
                        log.debug("Dropping external data source " + AZURE_EXTERNAL_DATA_SOURCE);
                        externalDataSourceExists = false;
                    }
                }
            } catch (Exception e) {
                // When the data source is in use by another session, the failed drop is tolerated.
                // The flag stays true, so the creation step below is skipped and the old object
                // stays in place. Any other failure aborts open.
                if(e.getMessage() != null && e.getMessage().contains("because it is being used")) {
                    log.debug("Unable to drop data source for bulk loading because it is being used currently. ", e);
                    externalDataSourceExists = true;
                } else {
                    log.debug("Unable to drop data source for bulk loading. ", e);
                    throw new RuntimeException(e);
                }
            } finally {
                // The current hash is saved only once neither object is left from the old tokens, so
                // a skipped or failed drop is retried on a later open.
                if (!externalDataSourceExists && !credentialExists) {
                    contextHashedAzureTokens = hashedAzureTokens;
                    contextService.save(AZURE_BULK_LOAD_TOKEN_HASH,
                        contextHashedAzureTokens == null ? "-1" : String.valueOf(contextHashedAzureTokens));
                }
            }

            // Example: the data source was dropped but the credential is in use. Then
            // credentialExists stays true, the hash is not saved, and the data source is recreated
            // below against the existing credential.
            try {
                try (Statement stmt = c.createStatement()) {
                    if(credentialExists){
                        stmt.execute(dropCredentialSql);
                        c.commit();
                        log.debug("Dropping scoped credential " + AZURE_DB_SCOPED_CREDENTIAL);
                        credentialExists = false;
                    }
                }
            } catch (Exception e) {
                if(e.getMessage() != null && e.getMessage().contains("because it is being used")) {
                    log.debug("Unable to drop credentials for bulk loading because it is being used currently. ", e);
                    credentialExists = true;
                } else {
                    log.info("Unable to drop credentials for bulk loading. ", e);
                    throw new RuntimeException(e);
                }
            } finally {
                // This check repeats after the credential drop. If both objects were already
                // absent before the rebuild, the same hash is saved a second time.
                if (!externalDataSourceExists && !credentialExists) {
                    contextHashedAzureTokens = hashedAzureTokens;
                    contextService.save(AZURE_BULK_LOAD_TOKEN_HASH,
                        contextHashedAzureTokens == null ? "-1" : String.valueOf(contextHashedAzureTokens));
                }
            }
        }

        if (!credentialExists) {
            // The SAS token becomes the credential's secret. The debug log below masks it by
            // replacing that exact fragment.
            final String credentialSql =
                "CREATE DATABASE SCOPED CREDENTIAL " + AZURE_DB_SCOPED_CREDENTIAL + " WITH " +
                    " IDENTITY = 'SHARED ACCESS SIGNATURE', " +
                    " SECRET = '" + azureSasToken + "'";

            try (Statement stmt = c.createStatement()) {
                log.debug("Azure create database scoped credential sql: "
                    + credentialSql.replace(" SECRET = '" + azureSasToken + "'", " SECRET = '****'"));
                stmt.execute(credentialSql);
                c.commit();
            } catch (Exception e) {
                // An already-exists error is ignored, for example when another session created the
                // object between the check and this statement, so open can continue.
                if(e.getMessage() != null && e.getMessage().contains("already exists")) {
                    log.debug("Unable to create Azure database scoped credential for bulk loading because it already exists. ", e);
                } else {
                    throw new RuntimeException(e);
                }
            }
        }

        if (!externalDataSourceExists) {
            // LOCATION combines the account name and container into the account's blob endpoint.
            // CREDENTIAL refers to the scoped credential by name, so the credential must exist
            // before this statement runs.
            final String createDataSourceSql =
                "CREATE EXTERNAL DATA SOURCE " + AZURE_EXTERNAL_DATA_SOURCE + "    WITH ( " +
                    "       TYPE = BLOB_STORAGE, " +
                    "       LOCATION = 'https://" + azureAccountName + ".blob.core.windows.net/" + azureBlobContainer + "', " +
                    "       CREDENTIAL = " + AZURE_DB_SCOPED_CREDENTIAL +
                    "    );";

            try (Statement stmt = c.createStatement()) {
                log.debug("Azure create external data source sql: " + createDataSourceSql);
                stmt.execute(createDataSourceSql);
                c.commit();
            } catch (Exception e) {
                if(e.getMessage() != null && e.getMessage().contains("already exists")) {
                    log.debug("Unable to create Azure external data source for bulk loading because it already exists. ", e);
                } else {
                    throw new RuntimeException(e);
                }
            }
        }

    }

    @Override
    public void copyToCloudStorage() throws SQLException {
        copyToAzureCloudStorage();
    }


    @Override
    public void loadToCloudDatabase() throws SQLException {
        final DatabaseInfo dbInfo = getPlatform().getDatabaseInfo();
        // The quote and separator tokens come from the platform, so the table name is qualified in
        // the target's own syntax.
        final String quote = dbInfo.getDelimiterToken();
        final String catalogSeparator = dbInfo.getCatalogSeparator();
        final String schemaSeparator = dbInfo.getSchemaSeparator();
        // fileName is resolved inside the external data source's container. The CSV quote,
        // terminators and optional code page must match how the staged file was written. For
        // example, a null or empty codePage leaves out the CODEPAGE clause entirely.
        final String copyCommand =
            "BULK INSERT " + getTargetTable().getQualifiedTableName(quote, catalogSeparator, schemaSeparator) +
                " FROM '" + fileName + "'" +
                " WITH (" +
                "DATA_SOURCE = '" + AZURE_EXTERNAL_DATA_SOURCE + "'," +
                " FORMAT = 'CSV'," +
                " FIELDQUOTE = '" + fieldQuote + "'," +
                " FIELDTERMINATOR='" + fieldTerminator + "'," +
                " ROWTERMINATOR='" + rowTerminator + "'" +
                (codePage != null && codePage.length() > 0 ? ", CODEPAGE='" + codePage + "'" : "") +
                ");";

        if (copyCommand != null) {
            log.debug("Azure bulk insert sql: " + copyCommand);
            JdbcSqlTransaction jdbcTransaction = (JdbcSqlTransaction)getTargetTransaction();
            Connection c = jdbcTransaction.getConnection();
            try (Statement stmt = c.createStatement()) {
                // This runs on the target transaction's connection and, unlike the DDL in open, is
                // not committed here.
                stmt.execute(copyCommand);
            } catch (Exception e) {
                log.info("Unable to run the bulk insert command against Azure.  SQL executed: " + copyCommand, e);
                // The full SQL is logged, then the original exception is rethrown so the caller's
                // error handling sees it.
                throw e;
            }
        }

    }

    @Override
    public void cleanUpCloudStorage() throws SQLException {
        cleanUpAzureStorage();
    }


    /**
     * Returns true when the fixed-name credential appears in sys.database_scoped_credentials. Any
     * failure is wrapped in a RuntimeException, which propagates out of open.
     */
    public boolean credentialExists(Connection c){
        int dbScopedCredentialCount = 0;
        final String dataSourceCheckSql = "select count(*) from sys.database_scoped_credentials where name = '" + AZURE_DB_SCOPED_CREDENTIAL + "'";
        try (Statement stmt = c.createStatement(); ResultSet rs = stmt.executeQuery(dataSourceCheckSql)) {
            while (rs.next()) {
                dbScopedCredentialCount = rs.getInt(1);
            }
            stmt.close();
            return dbScopedCredentialCount > 0;
        } catch (Exception e) {
            log.info("Unable to check if db scoped credential exists for bulk loading. ", e);
            throw new RuntimeException(e);
        }
    }


    /**
     * Returns true when the fixed-name data source appears in sys.external_data_sources. Query
     * failures are wrapped the same way as in credentialExists.
     */
    public boolean externalDataSourceExists(Connection c){
        int externalDataSourceCount = 0;
        final String dataSourceCheckSql = "select count(*) from sys.external_data_sources where name = '" + AZURE_EXTERNAL_DATA_SOURCE + "'";
        try (Statement stmt = c.createStatement(); ResultSet rs = stmt.executeQuery(dataSourceCheckSql)) {
            while (rs.next()) {
                externalDataSourceCount = rs.getInt(1);
            }
            stmt.close();
            return externalDataSourceCount > 0;
        } catch (Exception e) {
            log.info("Unable to check if external data source exists for bulk loading. ", e);
            throw new RuntimeException(e);
        }
    }

}
