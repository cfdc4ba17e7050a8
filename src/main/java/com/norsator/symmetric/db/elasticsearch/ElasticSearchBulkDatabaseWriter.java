/*
 * Loads replicated rows into Elasticsearch indices. Each inserted row becomes a JSON document
 * whose id is built from its primary key values; the document is queued in bulkRequest and sent in
 * one bulk call at end(Table). The constructor reuses the client held by the target
 * ElasticSearchPlatform, or builds one from the platform URL and the target.db.* parameters and
 * stores it there. Rows of grouped tables go to the CSV-to-JSON helper instead, and at end(Batch),
 * if no error occurred, each grouped change becomes one document in its root table's index. On the
 * reload channel, truncate and unfiltered delete scripts clear indices, and create adds a missing
 * index.
 */
package com.norsator.symmetric.db.elasticsearch;

import com.norsator.symmetric.console.model.TableGroupHier;
import com.norsator.symmetric.io.CsvDataToJsonHelper;

import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;

import org.apache.http.impl.client.BasicCredentialsProvider;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.CreateIndexRequest;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;
import org.norsator.db.io.DatabaseXmlUtil;
import org.norsator.db.model.Column;
import org.norsator.db.model.Database;
import org.norsator.db.model.Table;
import org.norsator.db.platform.DatabaseInfo;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.security.ISecurityService;
import org.norsator.symmetric.io.AbstractBulkDatabaseWriter;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.io.data.transform.CsvDataHier;
import org.norsator.symmetric.io.data.writer.DatabaseWriterSettings;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.symmetric.transport.http.SelfSignedX509TrustManager;
import org.norsator.util.FormatUtils;
import org.norsator.util.Statistics;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This implementation of a data writer writes rows as JSON documents
 * to Elastic Search indices using bulk requests
 */
public class ElasticSearchBulkDatabaseWriter extends AbstractBulkDatabaseWriter {
    private static final Logger log = LoggerFactory.getLogger(ElasticSearchBulkDatabaseWriter.class);
    /**
     * Recomputed in bulkWrite for each row. It is true only when the batch uses a binary encoding
     * other than NONE and the target table has at least one binary column.
     */
    protected boolean needsBinaryConversion;
    /**
     * WAIT_UNTIL makes each bulk call return only once its documents are visible to searches. This
     * request object collects rows across tables until it is sent, and is then replaced.
     */
    protected BulkRequest bulkRequest = new BulkRequest().setRefreshPolicy(WriteRequest.RefreshPolicy.WAIT_UNTIL);
    /**
     * Both patterns are applied with String.matches to the whole statement. The truncate pattern
     * ignores case; only lower-case "delete from ..." qualifies.
     */
    private static final String TRUNCATE_PATTERN = "(?i)^(truncate)( table)?.*";
    private static final String DELETE_PATTERN = "^(delete from).*";
    /**
     * Used both as a substring test on the URL protocol and as the scheme passed to HttpHost.
     */
    private static final String SSL_PROTOCOL_PATTERN = "https";
    protected IParameterService parameterService;
    /**
     * Hierarchies supplied by the factory, keyed by string. They are passed to the JSON helper and
     * again to createDataMap when grouped documents are built.
     */
    protected Map<String, List<TableGroupHier>> tableGroupHierMap;
    protected CsvDataToJsonHelper csvDataToJsonHelper;
    /**
     * Root tables of the groups seen in the current batch, keyed by lower-case fully qualified
     * name. start(Batch) recreates the map, and end(Batch) reads it to find the index for each
     * grouped change.
     */
    protected Map<String, Table> rootTableMap;
    /**
     * Stored on the target platform, so later writers built for that platform reuse the same
     * client.
     */
    protected RestHighLevelClient client;
    /**
     * Cached existence flag for the whole writer. Outside create, the exists() call is made only
     * while it is false, so once true it is not checked again there.
     */
    protected boolean indexExists;
    /**
     * Whether the table most recently started is handled by the JSON helper; set in start(Table).
     */
    protected boolean currentTableIsGrouped;
    /**
     * Reset at each batch start and set once any table in the batch is grouped. end(Batch) skips
     * building grouped documents while it is false.
     */
    protected boolean batchContainsGroupedTable;

    public ElasticSearchBulkDatabaseWriter(
            IDatabasePlatform symmetricPlatform,
            IDatabasePlatform targetPlatform,
            String tablePrefix,
            DatabaseWriterSettings settings,
            IParameterService parameterService,
            ISecurityService securityService,
            Map<String, List<TableGroupHier>> tableGroupHierMap) {
        super(symmetricPlatform, targetPlatform, tablePrefix,
                settings);
        this.parameterService = parameterService;
        /*
        Re-use embedded/shared client
         */
        if (((ElasticSearchPlatform) this.targetPlatform).getClient() != null) {
            this.client = ((ElasticSearchPlatform) this.targetPlatform).getClient();
        } else {
            this.client = getRestHighLevelClient(targetPlatform, securityService);
            ((ElasticSearchPlatform) this.targetPlatform).setClient(client);
        }

        this.tableGroupHierMap = tableGroupHierMap;

        // Built from the same map that end(Batch) later passes to createDataMap.
        csvDataToJsonHelper = new CsvDataToJsonHelper(tableGroupHierMap);
    }

    protected RestHighLevelClient getRestHighLevelClient(IDatabasePlatform targetPlatform, ISecurityService securityService) {
        // Chooses among four client setups, depending on whether credentials are used
        // (target.db.user is not blank) and whether the URL protocol contains "https". Credentials
        // are attached through a provider scoped to any host, and the HTTPS setups install the
        // context from generateSSLContext. In the HTTPS branch with credentials, an exception
        // falls back to a client created straight from the URL string.
        String urlEndpoint = ((ElasticSearchPlatform) targetPlatform).getUrl();
        URL newUrl = null;
        // If parsing fails, the error is only logged and newUrl stays null.
        try {
            newUrl = new URL(urlEndpoint);
        } catch (MalformedURLException e) {
            log.error("Error forming Elasticsearch Client URL: ", e);
        }

        RestClientBuilder builder;
        // Parameters are read under this prefix, for example target.db.user and
        // target.db.password.
        String loadOnlyPrefix = "target.";

        final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        String esUser = parameterService.getString(loadOnlyPrefix + "db.user");
        if (StringUtils.isNotBlank(esUser)) {
            String esPass = parameterService.getString(loadOnlyPrefix + "db.password");
            // Decrypting Password
            if (esPass != null && esPass.startsWith("enc:")) {
                // The "enc:" prefix is stripped before the remainder is decrypted.
                esPass = securityService.decrypt(esPass.substring("enc:".length()));
            }

            SSLContext context;
            // This is a substring test on the protocol. Host and port come from the parsed URL; a
            // URL without an explicit port yields -1, which HttpHost treats as the scheme's
            // default port.
            if (newUrl.getProtocol().contains(SSL_PROTOCOL_PATTERN)) {
                try {
                    context = generateSSLContext(securityService);
                    credentialsProvider.setCredentials(AuthScope.ANY,
                            new UsernamePasswordCredentials(esUser, esPass));
                    builder = RestClient
                            .builder(
                                    new HttpHost(
                                            newUrl.getHost(),
                                            newUrl.getPort(),
                                            SSL_PROTOCOL_PATTERN)).setHttpClientConfigCallback(
                            httpClientBuilder -> httpClientBuilder
                                    .setDefaultCredentialsProvider(credentialsProvider)
                                    .setSSLContext(context));

                    return  new RestHighLevelClient(builder);
                } catch (Exception e) {
                    // generateSSLContext catches its own errors and returns null, so this branch
                    // runs only when something else in client construction throws. The fallback
                    // client carries neither the credentials nor an SSL context.
                    log.warn("No trust store found: " + e.getMessage());
                    // Assume Not Secure
                    builder = RestClient.builder(HttpHost.create(urlEndpoint));

                    return new RestHighLevelClient(builder);
                }
            } else {
                // In this branch the scheme is fixed to "http", and the credentials are sent
                // without TLS.
                credentialsProvider.setCredentials(AuthScope.ANY,
                        new UsernamePasswordCredentials(esUser, esPass));
                builder = RestClient
                        .builder(
                                new HttpHost(
                                        newUrl.getHost(),
                                        newUrl.getPort(), "http"))
                        .setHttpClientConfigCallback(
                                httpClientBuilder -> httpClientBuilder
                                        .setDefaultCredentialsProvider(credentialsProvider));

                return new RestHighLevelClient(builder);
            }
        } else {
            if (newUrl.getProtocol().contains("https")) {
                // Unlike the branch with credentials, this one has no fallback; a null context
                // from generateSSLContext is passed on as it is.
                SSLContext context = generateSSLContext(securityService);

                builder = RestClient
                        .builder(
                                new HttpHost(
                                        newUrl.getHost(),
                                        newUrl.getPort(),
                                        SSL_PROTOCOL_PATTERN)).setHttpClientConfigCallback(
                        httpClientBuilder -> httpClientBuilder
                                .setSSLContext(context));

                return new RestHighLevelClient(builder);
            } else {
                // HttpHost.create parses the scheme, host and port from the full URL string.
                builder = RestClient.builder(HttpHost.create(urlEndpoint));

                return new RestHighLevelClient(builder);
            }
        }
    }

    /*
    Use SymmetricDS SSLContext
     */
    protected SSLContext generateSSLContext(ISecurityService securityService) {
        // Builds a TLS context whose trust comes from the security service's trust store through
        // SelfSignedX509TrustManager, and whose key managers come from the service's key manager
        // factory. Missing key managers are tolerated. Any other failure is logged as a warning
        // and returns null instead of throwing, and callers pass that null on.
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            KeyStore trustStore = null;
            trustStore = securityService.getTrustStore();

            SelfSignedX509TrustManager manager = new SelfSignedX509TrustManager(trustStore);

            KeyManager[] keyManagers = null;
            try {
                KeyManagerFactory keyManagerFactory = securityService.getKeyManagerFactory();
                keyManagers = keyManagerFactory.getKeyManagers();
            } catch (Exception e) {
                log.warn("No key managers found: " + e.getMessage());
            }
            // When no key managers were found, a null array is passed; SSLContext.init then uses
            // its provider defaults.
            context.init(keyManagers, new TrustManager[]{manager}, new SecureRandom());

            return context;
        } catch (Exception e) {
            log.warn("No trust store found: " + e.getMessage());
            // Assume Not Secure
            return null;
        }
    }

    /**
     * Handles script rows. It splits the script into statements and fills the nodeId, catalogName,
     * schemaName, tableName and fullTableName placeholders. Only on the "reload" channel does it
     * turn a truncate, or a lower-case delete with no WHERE, into an index purge; any other
     * statement has no effect on Elasticsearch. It returns true unless a purge fails, in which
     * case a RuntimeException propagates.
     */
    protected boolean sql(CsvData data) {
        try {
            statistics.get(batch).startTimer("LOADMILLIS");
            String[] parsedData = data.getParsedData(CsvData.ROW_DATA);
            String script = parsedData[0];
            List<String> sqlStatements = getSqlStatements(script);
            long count = 0;

            for (String sql : sqlStatements) {
                ISqlTransaction newTransaction = null;
                try {
                    // The target table is preferred for the placeholders, but the index to purge
                    // is named after the source table (indexTable below). With neither table
                    // known, only nodeId is replaced and nothing is purged.
                    Table table = targetTable != null ? targetTable : sourceTable;
                    sql = FormatUtils.replace("nodeId", batch.getTargetNodeId(), sql);
                    if (table != null) {

                        sql = FormatUtils.replace("catalogName", quoteString(table.getCatalog()), sql);
                        sql = FormatUtils.replace("schemaName", quoteString(table.getSchema()), sql);
                        sql = FormatUtils.replace("tableName", quoteString(table.getName()), sql);
                        DatabaseInfo info = getPlatform().getDatabaseInfo();
                        // Identifiers in fullTableName are quoted only when the platform's DDL
                        // builder has delimited identifier mode on; otherwise the quote is empty.
                        String quote = getPlatform().getDdlBuilder().isDelimitedIdentifierModeOn() ? info.getDelimiterToken() : "";
                        sql = FormatUtils.replace("fullTableName", table.getQualifiedTableName(quote, info.getCatalogSeparator(),
                                info.getSchemaSeparator()), sql);

                        // Statements on a table named sym_node are never turned into purges.
                        String old38CompatibilityTable = "sym_node";
                        Table indexTable = sourceTable;
                        // Purges happen only on the reload channel; the same statements on other
                        // channels are ignored.
                        if ("reload".equals(batch.getChannelId())) {
                            if (sql.matches(TRUNCATE_PATTERN)
                                    && !table.getNameLowerCase().equals(old38CompatibilityTable)) {

                                // The index name is the lower-cased source table name; for
                                // example, table ORDERS maps to index orders.
                                final GetIndexRequest validateIndex = new GetIndexRequest(indexTable.getNameLowerCase());
                                try {
                                    // Because indexExists is a primitive, autoboxing makes this
                                    // the same as testing !indexExists.
                                    if (Boolean.FALSE.equals(indexExists)) {
                                        indexExists = client.indices().exists(
                                                validateIndex, RequestOptions.DEFAULT);
                                    }
                                    if (indexExists) {
                                        // A truncate deletes and then recreates the index, which
                                        // removes every document. The new index is created from
                                        // its name alone, with no settings or mapping.
                                        final DeleteIndexRequest deleterequest = new DeleteIndexRequest(indexTable.getNameLowerCase());
                                        final CreateIndexRequest createrequest = new CreateIndexRequest(indexTable.getNameLowerCase());

                                        try {
                                            client.indices().delete(deleterequest, RequestOptions.DEFAULT);
                                            client.indices().create(createrequest, RequestOptions.DEFAULT);
                                        } catch (IOException e) {
                                            throw new RuntimeException(e);
                                        }
                                    }
                                } catch (IOException e) {
                                    log.error("Failed to purge in ElasticSearch", e);
                                    throw new RuntimeException(e);
                                }
                            } else if (sql.matches(DELETE_PATTERN)
                                    && !sql.toUpperCase().contains("WHERE")
                                    && !table.getNameLowerCase().equals(old38CompatibilityTable)) {

                                final GetIndexRequest validateIndex = new GetIndexRequest(indexTable.getNameLowerCase());
                                try {
                                    if (Boolean.FALSE.equals(indexExists)) {
                                        indexExists = client.indices().exists(
                                                validateIndex, RequestOptions.DEFAULT);
                                    }
                                    if (indexExists) {
                                        DeleteByQueryRequest request =
                                                new DeleteByQueryRequest(indexTable.getNameLowerCase());
                                        request.setQuery(QueryBuilders.matchAllQuery());
                                        client.deleteByQuery(request, RequestOptions.DEFAULT);
                                    }
                                } catch (IOException e) {
                                    log.error("Failed to purge in ElasticSearch", e);
                                    throw new RuntimeException(e);
                                }
                            }
                        }
                    }
                } finally {
                    if (newTransaction != null) {
                        newTransaction.close();
                    }
                }
            }
            // Counted once per script row, however many statements the row held.
            statistics.get(batch).increment("SQLCOUNT");
            statistics.get(batch).increment("SQLROWSAFFECTEDCOUNT", count);
        } finally {
            statistics.get(batch).stopTimer("LOADMILLIS");
        }
        return true;
    }

    @Override
    protected Table lookupTableAtTarget(Table sourceTable) {
        if (sourceTable != null && isSymmetricTable(sourceTable)) {
            return super.lookupTableAtTarget(sourceTable);
        } else {
            targetTables.put(sourceTable.getTableKey(), sourceTable);
            return sourceTable;
        }
    }

    @Override
    protected void bulkWrite(CsvData data) {
        if (csvDataToJsonHelper.processAsGroup(data)) {
            if (csvDataToJsonHelper.isTableRoot()) {
                // The key is the lower-case fully qualified name, the same form end(Batch)
                // rebuilds from each change's catalog, schema and table.
                rootTableMap.put(targetTable.getFullyQualifiedTableNameLowerCase(), targetTable);
            }

            return;
        }

        statistics.get(batch).startTimer("LOADMILLIS");
        DataEventType dataEventType = data.getDataEventType();

        /*
        If there is no target table, then use source table as name of index
         */
        if (targetTable == null) {
            targetTable = sourceTable;
        }

        // Since targetTable was just defaulted to sourceTable, this passes whenever either table
        // is known or the event is CREATE.
        if (targetTable != null
                || dataEventType.equals(DataEventType.CREATE)) {
            needsBinaryConversion = false;
            if (!batch.getBinaryEncoding().equals(BinaryEncoding.NONE)
                    && targetTable != null) {
                for (Column column : targetTable.getColumns()) {
                    if (column.isOfBinaryType()) {
                        needsBinaryConversion = true;
                        break;
                    }
                }
            }

            // Index and field names come from the source table, while key columns come from
            // targetTable; when no target table was found, both are the same table.
            Table table = sourceTable;
            final GetIndexRequest validateIndex = new GetIndexRequest(table.getNameLowerCase());
            switch (dataEventType) {
                case INSERT:
                    try {
                        if (Boolean.FALSE.equals(indexExists)) {
                            indexExists = client.indices().exists(
                                    validateIndex, RequestOptions.DEFAULT);
                        }
                        if (indexExists) {
                            String[] rowData = data.getParsedData(CsvData.ROW_DATA);
                            if (data.getDataEventType() == DataEventType.DELETE) {
                                rowData = data.getParsedData(CsvData.OLD_DATA);
                            }

                            // Key values are joined with a trailing comma that the substring below
                            // drops, in table column order. For example, keys id=5 and region=EU
                            // give "5,EU," and the document id "5,EU".
                            List<Column> lookupKeys = targetTable.getPrimaryKeyColumnsAsList();
                            StringBuilder primaryKeys = new StringBuilder();
                            XContentBuilder builder = XContentFactory.jsonBuilder();
                            builder.startObject();
                            for (int i = 0; i < table.getColumnCount(); i++) {
                                Column column = table.getColumn(i);
                                // Each column becomes a lower-cased field holding the raw CSV
                                // string, so all values are sent as strings or null. rowData is
                                // indexed by the source table's column positions.
                                builder.field(column.getName().toLowerCase(), rowData[i]);
                                if (lookupKeys.contains(column)) {
                                    primaryKeys.append(rowData[i]);
                                    if (primaryKeys.length() > 0) {
                                        primaryKeys.append(",");
                                    }
                                }
                            }
                            builder.endObject();

                            // The document is only queued; it reaches Elasticsearch when
                            // end(Table) or end(Batch) calls bulkInsert. A repeated id replaces
                            // the earlier document.
                            bulkRequest.add(new IndexRequest(table.getNameLowerCase())
                                    .source(builder).id(primaryKeys.substring(0, primaryKeys.length() - 1)));

                        } else {
                            // When the index is missing, the row is logged and dropped, and the
                            // batch goes on.
                            log.error("Index {} does not exist.", table.getNameLowerCase());
                        }
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                    break;
                default:
                    // Every event other than INSERT, including updates and deletes, takes the
                    // superclass write path.
                    context.put("bulkWriterToUse", "default");
                    super.write(data);
                    break;
            }
        }

        // Reached only for ungrouped rows; the timer spans the whole row, including any superclass
        // write.
        statistics.get(batch).stopTimer("LOADMILLIS");
        statistics.get(batch).increment("STATEMENTCOUNT");
        statistics.get(batch).increment("LINENUMBER");
    }

    protected boolean create(CsvData data) {
        // Handles CREATE rows. It commits the target transaction first, then parses the XML table
        // definition and adjusts it for the platform. It then creates an index named after the
        // lower-cased source table, unless that index already exists. It returns false when the
        // index already exists and true after creating it; failures are logged with the XML and
        // rethrown as RuntimeException.
        String xml = null;
        try {
            Table indexTable = sourceTable;

            getTargetTransaction().commit();

            statistics.get(batch).startTimer("LOADMILLIS");
            xml = data.getParsedData(CsvData.ROW_DATA)[0];
            log.info("About to create index using the following definition: {}", xml);
            StringReader reader = new StringReader(xml);
            Database db = DatabaseXmlUtil.read(reader, false);

            if (writerSettings.isCreateTableAlterCaseToMatchDatabaseDefault()) {
                getTargetPlatform().alterCaseToMatchDatabaseDefaultCase(db);
            }

            getTargetPlatform().makePlatformSpecific(db);
            final GetIndexRequest validateIndex = new GetIndexRequest(indexTable.getNameLowerCase());

            // Queried every time here, unlike the other paths, and the answer overwrites the
            // shared flag; a true result then spares later checks elsewhere.
            indexExists = client.indices().exists(
                    validateIndex, RequestOptions.DEFAULT);
            /*
            Don't re-create the index if it already exists
             */
            if (indexExists) {
                // The early return still passes through finally, which stops the LOADMILLIS timer
                // started above.
                return false;
            }

            final CreateIndexRequest createrequest = new CreateIndexRequest(indexTable.getNameLowerCase());

            try {
                client.indices().create(createrequest, RequestOptions.DEFAULT);
            } catch (IOException e) {
                log.error("Failed to create in ElasticSearch", e);
                throw new RuntimeException(e);
            }

            // Clears the platform's cached table model so that later lookups see the new
            // definition.
            getTargetPlatform().resetCachedTableModel();
            statistics.get(batch).increment("CREATECOUNT");
        } catch (RuntimeException ex) {
            log.error("Failed to alter table using the following xml: " + xml, ex);
            throw ex;
        } catch (IOException e1) {
            log.error("Failed to alter in ElasticSearch", e1);
            throw new RuntimeException(e1);
        } finally {
            statistics.get(batch).stopTimer("LOADMILLIS");
        }
        return true;
    }

    @Override
    public void start(Batch batch) {
        // Resets the grouped flag and the root-table map for each batch, so nothing carries over
        // from the previous one.
        super.start(batch);
        batchContainsGroupedTable = false;
        rootTableMap = new HashMap<>();
    }

    @Override
    public boolean start(Table table) {
        // Asks the helper whether this table is grouped; the batch flag stays true once any table
        // has set it. The superclass decides whether the table is accepted.
        if (csvDataToJsonHelper.start(table)) {
            currentTableIsGrouped = true;
            batchContainsGroupedTable = true;
        } else {
            currentTableIsGrouped = false;
        }

        return super.start(table);
    }

    @Override
    public void end(Table table) {
        try {
            // in case the batch contains multiple types of tables and/or transactions
            // we'll fire the bulk at end of each table
            if (!bulkRequest.requests().isEmpty()) {
                bulkInsert();
            }
        } finally {
            // super.end runs even if the bulk call throws.
            super.end(table);
        }
    }

    /**
     * Sends everything queued in one call. An IOException, or a document the server rejects,
     * aborts the load as a RuntimeException.
     */
    protected void bulkInsert() {
        try {
            BulkResponse response = client.bulk(bulkRequest, RequestOptions.DEFAULT);
            if (response.hasFailures()) {
                throw new RuntimeException(response.buildFailureMessage());
            }
        } catch (IOException e) {
            log.error("Failed to use bulk database writer in ElasticSearch", e);
            throw new RuntimeException(e);
        } finally {
            // The request is replaced even on failure, so queued documents are dropped instead of
            // being resent with the next table.
            bulkRequest = new BulkRequest().setRefreshPolicy(WriteRequest.RefreshPolicy.WAIT_UNTIL);
        }
    }

    /**
     * Runs after the superclass has ended the batch. Grouped documents are built and sent only
     * when the batch did not end in error.
     */
    @Override
    public void end(Batch batch, boolean inError) {
        super.end(batch, inError);
        if (batchContainsGroupedTable && !inError) {
            // Each change in the helper's list becomes one document. Its root table comes from
            // rootTableMap, using the change's lower-case catalog, schema and table to match the
            // key written in bulkWrite.
            for (CsvDataHier hier : csvDataToJsonHelper.getChanges()) {
                Table rootTable = rootTableMap.get(Table.getFullyQualifiedTableName(hier.getCatalogLowerCase(),
                        hier.getSchemaLowerCase(), hier.getTableLowerCase()));
                final GetIndexRequest validateIndex = new GetIndexRequest(rootTable.getNameLowerCase());

                statistics.get(batch).startTimer("LOADMILLIS");
                try {
                    if (Boolean.FALSE.equals(indexExists)) {
                        indexExists = client.indices().exists(
                                validateIndex, RequestOptions.DEFAULT);
                    }
                    if (indexExists) {
                        // Key values are joined with commas in the map's iteration order; for
                        // example, 5 and EU give the id "5,EU", the same form bulkWrite produces.
                        StringBuilder pks = new StringBuilder();
                        for (String value : hier.getCsvData().toKeyColumnValuePairs(rootTable).values()) {
                            if (pks.length() > 0) {
                                pks.append(",");
                            }
                            pks.append(value);
                        }

                        IndexRequest request = new IndexRequest(rootTable.getNameLowerCase()).
                                id(pks.toString());
                        // The document body is the map the helper builds from the change, using
                        // the tables registered in targetTables by lookupTableAtTarget.
                        request.source(csvDataToJsonHelper.createDataMap(tableGroupHierMap, targetTables, hier, null));
                        bulkRequest.add(request);
                    }
                } catch (IOException e) {
                    // If the exists call itself failed, the flag may still be false, and the error
                    // then names the missing index instead of the IO cause.
                    if (!indexExists) {
                        throw new RuntimeException("Index " + rootTable.getNameLowerCase() + " does not exist.");
                    }

                    throw new RuntimeException(e);
                }
            }

            // Grouped documents are sent in one final bulk call; ungrouped rows were already sent
            // at each end(Table).
            if (!bulkRequest.requests().isEmpty()) {
                bulkInsert();
            }
        }
    }
}
