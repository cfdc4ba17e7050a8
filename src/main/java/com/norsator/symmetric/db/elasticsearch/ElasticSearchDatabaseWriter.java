/*
 * Applies replicated row changes to Elasticsearch indices instead of SQL tables, while any table
 * for which isSymmetricTable holds is handed to the inherited database writer. A
 * RestHighLevelClient is built from the target platform's URL and the "target." credentials in the
 * parameter service, then stored on the platform so later writers on it reuse it. For each row,
 * insert, update and delete first ask CsvDataToJsonHelper whether the row belongs to a configured
 * table group; grouped rows are only collected, and their root table is noted in rootTableMap.
 * Other rows are written at once: execute indexes a whole document keyed by its joined primary-key
 * values, update runs a painless script with an upsert, and delete runs a delete-by-query.
 * end(Batch, boolean) then writes the collected groups as whole documents before the superclass
 * ends the batch, and every path shares the indexExists flag that caches the index existence
 * check.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;

import org.apache.http.impl.client.BasicCredentialsProvider;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.support.replication.ReplicationResponse;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.action.update.UpdateResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.RestHighLevelClientBuilder;
import org.elasticsearch.client.indices.CreateIndexRequest;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.MatchQueryBuilder;
import org.elasticsearch.index.query.Operator;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.reindex.BulkByScrollResponse;
import org.elasticsearch.script.Script;
import org.elasticsearch.script.ScriptType;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;
import org.norsator.db.io.DatabaseXmlUtil;
import org.norsator.db.model.Column;
import org.norsator.db.model.Database;
import org.norsator.db.model.Table;
import org.norsator.db.platform.DatabaseInfo;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.security.ISecurityService;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.io.data.transform.CsvDataHier;
import org.norsator.symmetric.io.data.writer.DatabaseWriterSettings;
import org.norsator.symmetric.io.data.writer.DynamicDefaultDatabaseWriter;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterConflictResolver;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.symmetric.transport.http.SelfSignedX509TrustManager;
import org.norsator.util.FormatUtils;
import org.norsator.util.Statistics;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticSearchDatabaseWriter extends DynamicDefaultDatabaseWriter {

    private final static Logger log = LoggerFactory.getLogger(ElasticSearchDatabaseWriter.class);

    /**
     * Set once in the constructor, either taken from the ElasticSearchPlatform or built here and
     * stored back on it, so this writer and the platform hold the same client.
     */
    protected RestHighLevelClient client;

    /**
     * Starts false and is read through Boolean.FALSE.equals, so the exists call runs only while it
     * is false; create() overwrites it with a fresh check, and it stays false after creating a new
     * index, so the next write checks again.
     */
    protected boolean indexExists;

    /**
     * String.matches needs the whole statement to match, hence the trailing .*; the (?i) flag
     * makes "TRUNCATE TABLE orders" and "truncate orders" both match, but without DOTALL a
     * statement containing a line break does not.
     */
    private static final String TRUNCATE_PATTERN = "(?i)^(truncate)( table)?.*";
    /**
     * Unlike the truncate pattern this one has no (?i), so "delete from orders" matches while
     * "DELETE FROM orders" does not.
     */
    private static final String DELETE_PATTERN = "^(delete from).*";
    /**
     * Tested with contains against URL.getProtocol(), so "https" selects the SSL branches and
     * "http" does not.
     */
    private static final String SSL_PROTOCOL_PATTERN = "https";
    protected IParameterService parameterService;

    /**
     * The same map is given to the helper in the constructor and passed again to createDataMap
     * when grouped rows are flushed in end.
     */
    protected Map<String, List<TableGroupHier>> tableGroupHierMap;

    /**
     * Decides per row whether it is processed as part of a group, remembers whether the current
     * table is the group root, and accumulates the grouped changes that end writes out.
     */
    protected CsvDataToJsonHelper csvDataToJsonHelper;
    
    /**
     * Keyed by the lower-cased fully qualified table name; recreated in start(Batch) so roots from
     * one batch are not used to resolve rows of the next.
     */
    protected Map<String, Table> rootTableMap;

    public ElasticSearchDatabaseWriter(IDatabasePlatform symmetricPlatform, IDatabasePlatform targetPlatform, String prefix,
                IDatabaseWriterConflictResolver conflictResolver, DatabaseWriterSettings settings, IParameterService parameterService, ISecurityService securityService,
                Map<String, List<TableGroupHier>> tableGroupHierMap) {
        // The superclass sets targetPlatform, which the casts below require to be an
        // ElasticSearchPlatform; any other platform fails here with a ClassCastException.
        super(symmetricPlatform, targetPlatform, prefix, conflictResolver, settings);

        this.parameterService = parameterService;

        // Reusing the platform's client means any writer built on the same platform object shares
        // one client instead of opening new connections.
        if (((ElasticSearchPlatform) this.targetPlatform).getClient() != null){
            this.client = ((ElasticSearchPlatform) this.targetPlatform).getClient();
        } else {
            // Building needs parameterService, which is why it is assigned before this call.
            this.client = getRestHighLevelClient(targetPlatform, securityService);
            ((ElasticSearchPlatform) this.targetPlatform).setClient(client);
        }

        this.tableGroupHierMap = tableGroupHierMap;

        // Created after the map field so the helper and the flush in end work from the same group
        // definitions.
        this.csvDataToJsonHelper = new CsvDataToJsonHelper(tableGroupHierMap);
    }

    /**
     * Picks one of four client setups from two facts: whether "target.db.user" is non-blank and
     * whether the endpoint protocol contains "https". User with https gives credentials plus an
     * SSL context, user with http gives credentials only, https without user gives an SSL context
     * only, and otherwise the endpoint string alone is used.
     */
    protected RestHighLevelClient getRestHighLevelClient(IDatabasePlatform targetPlatform, ISecurityService securityService) {

        String urlEndpoint = ((ElasticSearchPlatform) targetPlatform).getUrl();
        URL newUrl = null;

        // create URL from given endpoint with validation
        try {
            // A malformed endpoint is only logged here, so newUrl stays null and the protocol
            // checks below rely on it being set.
            newUrl = new URL(urlEndpoint);
        } catch (MalformedURLException e) {log.error("Error forming Elasticsearch Client URL: ", e);}

        // With this prefix the keys read are "target.db.user" and "target.db.password".
        String loadOnlyPrefix = "target.";
        final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        // StringUtils.isNotBlank treats null, empty and whitespace-only users alike, so each of
        // them skips the credential branches.
        String esUser = parameterService.getString(loadOnlyPrefix + "db.user");
        if (StringUtils.isNotBlank(esUser)) {

            String esPass = parameterService.getString(loadOnlyPrefix + "db.password");
            // Only a value starting with "enc:" is decrypted, and the prefix is removed first so
            // the security service sees just the part after it; any other password is used as
            // stored.
            if (esPass != null && esPass.startsWith("enc:")) {
                esPass = securityService.decrypt(esPass.substring("enc:".length()));
            }

            // build a client with authentication and ssl
            if (newUrl.getProtocol().contains(SSL_PROTOCOL_PATTERN)){
                try{
                    // generateSSLContext catches its own failures and returns null, so this catch
                    // block is reached by exceptions from the later builder steps rather than from
                    // loading the trust store.
                    SSLContext sc =  generateSSLContext(securityService);

                    //use gathered credentials and assign them to the final credentialsProvider object
                    credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(esUser, esPass));

                    //create a RestClientBuilder and RestClient using the HttpHosts and HttpAsyncClientBuilder
                    RestClientBuilder builder = RestClient.builder(new HttpHost(newUrl.getHost(), newUrl.getPort(), "https"))
                            .setHttpClientConfigCallback(httpClientBuilder -> httpClientBuilder
                                    .setDefaultCredentialsProvider(credentialsProvider)
                                    .setSSLContext(sc));
                    // A local variable that shadows the client field; the field is assigned by the
                    // caller from the returned value.
                    RestClient client = builder.build();

                    //create new client
                    return new RestHighLevelClientBuilder(client)
                            .setApiCompatibilityMode(true)
                            .build();

                } catch (Exception e){
                    // Any exception in the SSL branch lands here whatever its cause, although the
                    // message speaks of a trust store.
                    log.warn("No trust store found: " + e.getMessage());
                    //fall back to a client built from the endpoint alone, without credentials or ssl config
                    RestClientBuilder builder = RestClient.builder(HttpHost.create(urlEndpoint));
                    RestClient client = builder.build();

                    return new RestHighLevelClientBuilder(client)
                            .setApiCompatibilityMode(true)
                            .build();
                }
            } else {
                //if endpoint is not for SSL secured Elasticsearch, but contains user/pass
                // use gathered credentials and assign them to the final credentialsProvider object
                credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(esUser, esPass));

                //create RestClientBuilder and RestClient using the HttpHosts and HttpAsyncClientBuilder
                RestClientBuilder builder = RestClient.builder(new HttpHost(newUrl.getHost(), newUrl.getPort(), "http"))
                    .setHttpClientConfigCallback(httpClientBuilder -> httpClientBuilder
                            .setDefaultCredentialsProvider(credentialsProvider));
                // Plain HTTP with basic credentials: the host and port come from the parsed URL
                // and the scheme is fixed to "http".
                RestClient client = builder.build();

                //create new client
                return new RestHighLevelClientBuilder(client)
                        .setApiCompatibilityMode(true)
                        .build();
            }
        } else {
            // Without a user, https still gets a TLS context built from the security service's
            // trust store, but no credentials provider.
            if (newUrl.getProtocol().contains(SSL_PROTOCOL_PATTERN)) {

                // Not wrapped in try because generateSSLContext already turns its failures into a
                // warning and a null result.
                SSLContext sc =  generateSSLContext(securityService);

                RestClientBuilder builder = RestClient.builder(new HttpHost(newUrl.getHost(), newUrl.getPort(), "https"))
                        .setHttpClientConfigCallback(httpClientBuilder -> httpClientBuilder
                                .setSSLContext(sc));
                RestClient client = builder.build();

                //create new client
                return new RestHighLevelClientBuilder(client)
                        .setApiCompatibilityMode(true)
                        .build();
            }
        }

        // Reached only when no user is configured and the protocol is not https; HttpHost.create
        // parses scheme, host and port straight from the endpoint string.
        RestClientBuilder builder = RestClient.builder(HttpHost.create(urlEndpoint));

        RestClient client = builder.build();

        // API compatibility mode makes the high-level client ask the server to answer in the
        // request and response format of the client's own API version.
        return new RestHighLevelClientBuilder(client)
                .setApiCompatibilityMode(true)
                .build();
    }

    @Override
    public void start(Batch batch) {

        // The superclass opens the batch first; the root table map is then cleared so only roots
        // seen in this batch are used by end.
        super.start(batch);

        rootTableMap = new HashMap<>();
    }

    @Override
    public boolean start(Table table) {

        // The helper is told about the table before the superclass handles it, so its group and
        // root state already matches the table when the following rows arrive.
        this.csvDataToJsonHelper.start(table);

        return super.start(table);
    }

    @Override
    protected void prepare() {
        // only SymmetricDS tables are prepared against the target platform
        if (isSymmetricTable(this.targetTable)) {
            // For index-backed tables no statements are prepared, since rows are sent through the
            // REST client rather than through SQL.
            super.prepare();
        }

    }

    /**
     * No SQL statement is prepared for a row, as writes go through the REST client.
     */
    protected void prepare(String sql, CsvData data) {
        // do nothing
    }

    @Override
    public int prepareAndExecute(String customSql, CsvData data) {
        // Nothing is run; the call reports one affected row so callers treat the custom SQL step
        // as successful.
        return 1;
    }

    /**
     * Builds a TLS context whose trust manager wraps the security service's trust store; key
     * managers are optional, and any failure outside the key manager lookup is logged and yields
     * null instead of an exception.
     */
    protected SSLContext generateSSLContext(ISecurityService securityService){
        try{
            SSLContext sc = SSLContext.getInstance("TLS");
            KeyStore trustStore = null;
            trustStore = securityService.getTrustStore();

            SelfSignedX509TrustManager sstm = new SelfSignedX509TrustManager(trustStore);
            KeyManager[] keyManagers = null;
            try {
                // A failed key manager lookup only logs, leaving null, which SSLContext.init
                // treats as a request to use the provider's default key managers.
                keyManagers = securityService.getKeyManagerFactory().getKeyManagers();
            } catch(Exception e){
                log.warn("No key managers found: " + e.getMessage());
            }

            // A single trust manager is installed, so certificate checks rely entirely on
            // SelfSignedX509TrustManager and the trust store it was given.
            sc.init(keyManagers, new TrustManager[]{sstm}, new SecureRandom());
            return sc;
        } catch(Exception e){
            log.warn("No trust store found: " + e.getMessage());
            return null;
        }
    }

    @Override
    protected int execute(CsvData data, String[] values) {

        // SymmetricDS tables are written by the default writer
        if (isSymmetricTable(this.targetTable)) {
            return super.execute(data, values);
        } else {

            // Load time is measured from here and stopped in the finally block, so failing writes
            // are still counted.
            statistics.get(batch).startTimer("LOADMILLIS");

            // Column layout and index name come from the source table; lookupTableAtTarget maps
            // index-backed tables to their own source table, while primary keys are read from
            // targetTable below.
            Table table =  this.sourceTable;

            // The index name is the lower-cased table name, e.g. table ORDERS is written to index
            // "orders".
            GetIndexRequest validateIndex = new GetIndexRequest(table.getNameLowerCase());
            try {
                
                // The existence check is cached on the writer. Once true, this method never queries
                // it again, even when a later table in the same batch maps to a different index.
                if (Boolean.FALSE.equals(this.indexExists)) {
                    this.indexExists = client.indices().exists(validateIndex, RequestOptions.DEFAULT);
                }

                if (this.indexExists) {
                    // A delete event carries its values in OLD_DATA, so that array is used for
                    // deletes and ROW_DATA for every other event.
                    String[] rowData = data.getParsedData(CsvData.ROW_DATA);
                    if (data.getDataEventType() == DataEventType.DELETE) {
                        rowData = data.getParsedData(CsvData.OLD_DATA);
                    }
                    
                    List<Column> lookupKeys = null;
                    // contains relies on Column equality, so a column counts as a key only when it
                    // equals one of the target table's primary-key columns.
                    lookupKeys = targetTable.getPrimaryKeyColumnsAsList();

                    StringBuilder primaryKeys = new StringBuilder();

                    IndexRequest request;
                    XContentBuilder builder;

                    builder = XContentFactory.jsonBuilder();
                    builder.startObject();

                        for (int i = 0; i < table.getColumnCount(); i++) {
                            Column column = table.getColumn(i);
                            // Field names are lower-cased column names and every value is written
                            // as the string from the parsed row.
                            builder.field((column.getName()).toLowerCase(), rowData[i]);
                            if (lookupKeys.contains(column)) {
                                // Each key value is followed by a comma: keys ID=7 and REGION=EU
                                // build "7,EU," and the substring below trims it to the id "7,EU".
                                primaryKeys.append(rowData[i]);
                                if (primaryKeys.length() > 0) {
                                    primaryKeys.append(",");
                                }
                            }
                        }

                    builder.endObject();

                    // Index request
                    request = new IndexRequest(table.getNameLowerCase()).id(primaryKeys.substring(0, primaryKeys.length() - 1));
                    request.source(builder);

                    ReplicationResponse.ShardInfo shardInfo;
                    try {
                        // The IOException is wrapped with a message and caught again at the outer
                        // catch, where it becomes a RuntimeException.
                        IndexResponse response = client.index(request, RequestOptions.DEFAULT);
                        shardInfo = response.getShardInfo();
                    } catch (IOException ex) {
                        throw new IOException("Failed to insert into Elasticsearch", ex);
                    }

                    // A shard failure is logged per failure and reported as zero rows written
                    // instead of throwing.
                    if (shardInfo.getFailed() > 0) {
                        for (ReplicationResponse.ShardInfo.Failure failure : shardInfo.getFailures()) {
                            String reasonForFailure = failure.reason();
                            log.error("Failed to insert in ElasticSearch: {} ", reasonForFailure);
                        }
                        return 0;
                    } else {
                        return 1;
                    }
                } else {
                    //If the table does not currently exist in ES
                    throw new RuntimeException("Index " + table.getNameLowerCase() + " does not exist.");
                }

            } catch (IOException e) {
                // Every IOException, including one from the existence check, ends the row write
                // with an unchecked exception.
                throw new RuntimeException(e);
            } finally {
                statistics.get(batch).stopTimer("LOADMILLIS");
            }

        }
    }

    /**
     * Reads the table definition XML from the first column of the row, adapts it to the target
     * platform, and creates an empty index named after the lower-cased source table unless one
     * already exists. Returns false when the index is already present and true after creating it;
     * the new index gets no settings or mappings from the parsed definition.
     */
    protected boolean create(CsvData data) {
        String xml = null;
        try {
            Table indexTable = this.sourceTable;
            // The pending target transaction is committed before the index is touched, as index
            // creation is not part of that transaction.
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

            GetIndexRequest validateIndex = new GetIndexRequest(indexTable.getNameLowerCase());
            // A fresh existence check replaces the cached flag here; when the index is missing the
            // flag stays false after creation.
            this.indexExists = client.indices().exists(validateIndex, RequestOptions.DEFAULT);
            if (this.indexExists) {
                return false;
            }
            CreateIndexRequest createrequest = new CreateIndexRequest(indexTable.getNameLowerCase());
            try {
                client.indices().create(createrequest, RequestOptions.DEFAULT);
            } catch (IOException ex) {
                log.error("Failed to create in ElasticSearch", ex);
                throw new RuntimeException(ex);
            }

            // The cached table model is reset so later lookups read the model again after the
            // index was created.
            getTargetPlatform().resetCachedTableModel();

            statistics.get(batch).increment("CREATECOUNT");
            return true;
        } catch (RuntimeException ex) {
            // A RuntimeException from creation was already logged above and is logged again here
            // with the XML before being rethrown.
            log.error("Failed to alter table using the following xml: " + xml, ex);
            throw ex;
        } catch (IOException ex) {
            log.error("Failed to alter in ElasticSearch", ex);
            throw new RuntimeException(ex);
        } finally {
            statistics.get(batch).stopTimer("LOADMILLIS");
        }
    }

    /**
     * Runs the statements of a SQL event, but only two kinds act on Elasticsearch and only on the
     * "reload" channel: a truncate drops and recreates the index, and a "delete from" with no
     * WHERE removes every document. Any other statement is accepted without effect and the method
     * returns true.
     */
    protected boolean sql(CsvData data) {
        try {

            statistics.get(batch).startTimer("LOADMILLIS");
            long count = 0;
            String[] parsedData = data.getParsedData(CsvData.ROW_DATA);
            String script = parsedData[0];
            // The script text is split into separate statements, each checked on its own against
            // the patterns below.
            List<String> sqlStatements = getSqlStatements(script);
            for (String sql : sqlStatements) {
                ISqlTransaction myTransaction = null;
                try {
                    // The target table is preferred when known; without any table only the node id
                    // token is replaced and nothing is sent.
                    final Table table = targetTable != null ? targetTable : sourceTable;
                    // Named tokens in the statement are replaced before matching, so "truncate
                    // $(tableName)"-style templates are tested with real names.
                    sql = FormatUtils.replace("nodeId", batch.getTargetNodeId(), sql);
                    if (table != null) {
                        sql = FormatUtils.replace("catalogName", quoteString(table.getCatalog()), sql);
                        sql = FormatUtils.replace("schemaName", quoteString(table.getSchema()), sql);
                        sql = FormatUtils.replace("tableName", quoteString(table.getName()), sql);
                        DatabaseInfo info = getPlatform().getDatabaseInfo();
                        // Identifiers are quoted with the platform's delimiter only when the DDL
                        // builder has delimited identifier mode on; otherwise the quote is empty.
                        String quote = getPlatform().getDdlBuilder().isDelimitedIdentifierModeOn() ? info.getDelimiterToken() : "";
                        sql = FormatUtils.replace("fullTableName",
                                table.getQualifiedTableName(quote,
                                        info.getCatalogSeparator(),
                                        info.getSchemaSeparator()),
                                sql);
                        // A table with this name is excluded from both the truncate and the
                        // delete-all handling below.
                        String old38CompatibilityTable = "sym_node";
                        
                        final Table indexTable =  this.sourceTable;
                        // A truncate deletes and recreates the index with default settings; if the
                        // create call fails after the delete, the index stays absent and the error
                        // is rethrown.
                        if ("reload".equals(batch.getChannelId()) && sql.matches(TRUNCATE_PATTERN) && !table.getNameLowerCase().equals(old38CompatibilityTable)) {
                            DeleteIndexRequest deleterequest = new DeleteIndexRequest(indexTable.getNameLowerCase());
                            CreateIndexRequest createrequest = new CreateIndexRequest(indexTable.getNameLowerCase());
                            try {
                                client.indices().delete(deleterequest, RequestOptions.DEFAULT);
                                client.indices().create(createrequest, RequestOptions.DEFAULT);
                            } catch (IOException ex) {
                                log.error("Failed to truncate in ElasticSearch", ex);
                                throw new RuntimeException(ex);
                            }

                        } else if ("reload".equals(batch.getChannelId()) && sql.matches(DELETE_PATTERN) && !sql.toUpperCase().contains("WHERE") && !table.getNameLowerCase().equals(old38CompatibilityTable)) {
                            // Reached for a statement such as "delete from orders"; "delete from
                            // orders where id = 1" contains WHERE after upper-casing and is
                            // ignored.
                            GetIndexRequest validateIndex = new GetIndexRequest(indexTable.getNameLowerCase());
                            try {
                                
                                // Shares the cached flag with the row writers, so an earlier
                                // successful check skips this call.
                                if (Boolean.FALSE.equals(this.indexExists)) {
                                    this.indexExists = client.indices().exists(validateIndex, RequestOptions.DEFAULT);
                                }
    
                                // Documents are removed with a match_all delete-by-query, which
                                // keeps the index and its mapping; when the index is missing
                                // nothing is done.
                                if (this.indexExists) {
                                    org.elasticsearch.index.reindex.DeleteByQueryRequest request = new org.elasticsearch.index.reindex.DeleteByQueryRequest(indexTable.getNameLowerCase());
                                    request.setQuery(QueryBuilders.matchAllQuery());
                                    client.deleteByQuery(request, RequestOptions.DEFAULT);
                                    
                                }
                            } catch (IOException ex) {
                                log.error("Failed to purge in ElasticSearch", ex);
                                throw new RuntimeException(ex);
                            }
                        }
                    }
                } finally {
                    if (myTransaction != null) {
                        myTransaction.close();
                    }
                }
            }
            
            // Counted once per SQL event, however many statements it held.
            statistics.get(batch).increment("SQLCOUNT");
            statistics.get(batch).increment("SQLROWSAFFECTEDCOUNT", count);
            return true;
        } finally {
            statistics.get(batch).stopTimer("LOADMILLIS");
        }
    }

    /**
     * Failures are not logged in detail by this writer; the exceptions thrown by the write methods
     * carry the cause.
     */
    protected void logFailureDetails(Throwable ex, CsvData data, boolean logLastDmlDetails) {
        // do nothing
    }

    /**
     * There is no identity-insert setting to switch for an index, so this hook does nothing.
     */
    protected void allowInsertIntoAutoIncrementColumns(boolean value, Table table) {
        // do nothing
    }

    @Override
    protected Table lookupTableAtTarget(Table sourceTable) {
        if (sourceTable != null && isSymmetricTable(sourceTable)) {
            return super.lookupTableAtTarget(sourceTable);
        } else {
            // Registering the source table in targetTables lets createDataMap in end find it when
            // building grouped documents.
            this.targetTables.put(sourceTable.getTableKey(), sourceTable);
            return sourceTable;
        }
    }

    /**
     * Grouped rows are only collected and reported as SUCCESS; other rows take the inherited
     * insert path.
     */
    @Override
    protected LoadStatus insert(CsvData data) {
        if(this.csvDataToJsonHelper.processAsGroup(data)){

            if(this.csvDataToJsonHelper.isTableRoot()) {
                // Keyed by the lower-cased fully qualified name, which end rebuilds from the
                // collected row to find the root table again.
                this.rootTableMap.put(this.targetTable.getFullyQualifiedTableNameLowerCase(),this.targetTable);
            }

            return LoadStatus.SUCCESS;
        } else {
            return super.insert(data);
        }

    }

    /**
     * Grouped rows are collected for end; other rows are removed from the index by a query on
     * their primary-key values, with SUCCESS when no bulk failures occur and CONFLICT otherwise or
     * when the index is missing.
     */
    @Override
    protected LoadStatus delete(CsvData data, boolean useConflictDetection) {

        if(this.csvDataToJsonHelper.processAsGroup(data)) {

            if(this.csvDataToJsonHelper.isTableRoot()) {
                this.rootTableMap.put(this.targetTable.getFullyQualifiedTableNameLowerCase(),this.targetTable);
            }
            return LoadStatus.SUCCESS;
        } else {

            Table table = this.sourceTable;
            GetIndexRequest validateIndex = new GetIndexRequest(table.getNameLowerCase());
            
            statistics.get(batch).startTimer("LOADMILLIS");
            try{
                if (Boolean.FALSE.equals(this.indexExists)) {
                    this.indexExists = client.indices().exists(validateIndex, RequestOptions.DEFAULT);
                }

                if (this.indexExists) {

                    List<Column> lookupKeys = null;

                    lookupKeys = targetTable.getPrimaryKeyColumnsAsList();
                    
                    org.elasticsearch.index.reindex.DeleteByQueryRequest request; 
                    // A delete-by-query is used rather than a delete by id, so documents are
                    // matched by their key fields instead of by the joined id string.
                    request = new org.elasticsearch.index.reindex.DeleteByQueryRequest(table.getNameLowerCase());

                    // pkData is indexed by a key's position in lookupKeys, so entry k is read as
                    // the value of the k-th primary-key column.
                    String[] pkData = data.getPkData(table);
                    BoolQueryBuilder delQuery = new BoolQueryBuilder();
                    for (int i = 0; i < table.getColumnCount(); i++) {
                        for (Column col : lookupKeys) {
                            if (table.getColumnNames()[i].equals(col.getName())) {
                                String checkId = table.getColumn(i).getName().toLowerCase();
                                // Every key column adds a required match: keys ID=5 and REGION=EU
                                // give must(id:5) and must(region:EU); Operator.AND also requires
                                // all analyzed terms of each value.
                                MatchQueryBuilder queryCheck = new MatchQueryBuilder(checkId, pkData[lookupKeys.indexOf(col)]).operator(Operator.AND);
                                delQuery.must(queryCheck);
                            }
                        }
                    }

                    request.setQuery(delQuery);
                    BulkByScrollResponse response = client.deleteByQuery(request, RequestOptions.DEFAULT);
                    List<BulkItemResponse.Failure> bulkFailures = response.getBulkFailures();

                    // Any bulk failure makes the row a CONFLICT so the conflict handling of the
                    // superclass decides what happens next.
                    if (bulkFailures.isEmpty()) {
                        return LoadStatus.SUCCESS;
                    } else {
                        return LoadStatus.CONFLICT;
                    }
                }
            } catch (IOException ex) {
                log.error("Failed to delete in ElasticSearch", ex);
                throw new RuntimeException(ex);
            } finally {
                statistics.get(batch).stopTimer("LOADMILLIS");
            }

            // Reached only when the index was not found, so the missing index is reported as a
            // conflict rather than an exception.
            return LoadStatus.CONFLICT;
        }
    }
    /**
     * Grouped rows are collected for end. Other rows in an index-backed table get a painless
     * script that sets only the changed fields, with the full new row as upsert; a changed primary
     * key instead becomes a delete plus a fresh index of the row.
     */
    @Override
    protected LoadStatus update(CsvData data, boolean applyChangesOnly, boolean useConflictDetection) {

        if(this.csvDataToJsonHelper.processAsGroup(data)) {

            if(this.csvDataToJsonHelper.isTableRoot()) {
                this.rootTableMap.put(this.targetTable.getFullyQualifiedTableNameLowerCase(),this.targetTable);
            }

            return LoadStatus.SUCCESS;

        } else {

            Table table =  this.sourceTable;
            GetIndexRequest validateIndex = new GetIndexRequest(table.getNameLowerCase());
            UpdateRequest request;
            StringBuilder updateScript = new StringBuilder();
            statistics.get(batch).startTimer("LOADMILLIS");

            // Both checks use a case-sensitive contains on the table name, so "sym_data" or any
            // name containing the sync.table.prefix value goes to the superclass, while "ORDERS"
            // is written to Elasticsearch.
            if(!table.getName().contains(this.parameterService.getString("sync.table.prefix")) && !table.getName().contains("sym")) {

                try {
                    
                    if (Boolean.FALSE.equals(this.indexExists)) {
                        this.indexExists = client.indices().exists(validateIndex, RequestOptions.DEFAULT);
                    }

                    if (this.indexExists) {

                        boolean isPkChanged = false;
                        statistics.get(batch).startTimer("LOADMILLIS");
                        String[] pkData = data.getPkData(table);

                        List<Column> lookupKeys = null;
                        lookupKeys = targetTable.getPrimaryKeyColumnsAsList();

                        // Both new and old values are read so each column can be compared for
                        // change below.
                        String[] rowData = getRowData(data, CsvData.ROW_DATA);
                        String[] oldData = getRowData(data, CsvData.OLD_DATA);

                        ArrayList<String> changedColumnNameList = new ArrayList<>();
                        ArrayList<String> changedColumnValueList = new ArrayList<>();
                        ArrayList<Column> changedColumnsList = new ArrayList<>();

                        for (int i = 0; i < targetTable.getColumnCount(); i++) {
                            Column column = targetTable.getColumn(i);

                            if(column != null){
                                // The inherited doesColumnNeedUpdated decides per column, taking
                                // applyChangesOnly into account, whether its value is part of the
                                // update.
                                boolean changed = doesColumnNeedUpdated(i, column, data, rowData, oldData, applyChangesOnly);

                                if (changed) {
                                    // if a primary key is changing
                                    for (Column col : lookupKeys) {
                                        if(column.getName().equals(col.getName())) {
                                            // Key columns are matched by name, unlike execute
                                            // which compares Column objects.
                                            isPkChanged = true;
                                        }
                                    }
                                    changedColumnNameList.add(column.getName());
                                    changedColumnsList.add(column);
                                    changedColumnValueList.add(rowData[i]);
                                }
                            }
                        }
                        if (isPkChanged) {
                            // if there is a change in a primary key
                            // we delete the row using the old pk
                            // and add a new doc with a new _id
                            delete(data, false);
                            // execute receives null values and rebuilds the document from ROW_DATA
                            // of this update event, so the new document gets the new key as its
                            // id; its return value is ignored and SUCCESS is reported.
                            execute(data, null);
                            return LoadStatus.SUCCESS;
                        }

                        StringBuilder pk;
                        Map<String, Object> parameters = new HashMap<>();
                        pk = new StringBuilder();
                        // The id is built in table column order like in execute, so both produce
                        // the same id: keys ID=5 and REGION=EU give "5,EU," and setLength trims it
                        // to "5,EU".
                        for (int i = 0; i < table.getColumnCount(); i++) {
                            for (Column col : lookupKeys) {
                                if (table.getColumnNames()[i].equals(col.getName())) {
                                    pk.append(pkData[lookupKeys.indexOf(col)]).append(",");
                                }
                            }
                        }

                        pk.setLength(pk.length() - 1);

                        // A semicolon follows each assignment only when more than one column
                        // changed: changes to name and city give "ctx._source.name =
                        // params.name;ctx._source.city = params.city;".
                        for (int x = 0; x < changedColumnValueList.size(); x++) {
                            updateScript.append("ctx._source.").append(changedColumnNameList.get(x).toLowerCase()).append(" = params.").append(changedColumnNameList.get(x).toLowerCase());
                            // Values are passed as script parameters under the lower-cased column
                            // name rather than pasted into the script text.
                            parameters.put(changedColumnNameList.get(x).toLowerCase(), changedColumnValueList.get(x));
                            if(changedColumnValueList.size() > 1) {
                                updateScript.append(";");
                            }
                        }

                        // nested object to be used with upsert
                        XContentBuilder builder = XContentFactory.jsonBuilder();
                        builder.startObject();

                        // add data for nested object
                        for (int i = 0; i < table.getColumnCount(); i++) {
                            Column column = table.getColumn(i);
                            builder.field((column.getName()).toLowerCase(), rowData[i]);
                        }
                        builder.endObject();
                        // When a document with this id exists the script updates it; when none
                        // exists the upsert document is stored as is and the script is not run.
                        request =  new UpdateRequest(table.getNameLowerCase(), pk.toString());
                        request.script( new Script(ScriptType.INLINE, "painless", updateScript.toString(), parameters));
                        // upsert to add nested object if not exists
                        request.upsert(builder);

                        // Shard failures are logged and returned as CONFLICT; an IOException is
                        // rethrown unchecked below.
                        UpdateResponse response = client.update(request, RequestOptions.DEFAULT);
                        ReplicationResponse.ShardInfo shardInfo = response.getShardInfo();
                        if (shardInfo.getFailed() > 0) {
                            for (ReplicationResponse.ShardInfo.Failure failure : shardInfo.getFailures()) {
                                log.error("Elasticsearch update failure: {} ", failure.reason());
                            }
                            return LoadStatus.CONFLICT;
                        } else {
                            return LoadStatus.SUCCESS;
                        }
                    } 

                } catch (IOException ex) {
                    log.error("Failed to update in ElasticSearch", ex);
                    throw new RuntimeException(ex);
                } finally {
                    statistics.get(batch).stopTimer("LOADMILLIS");
                }

                // Reached only when the index was not found, which is reported as a conflict.
                return LoadStatus.CONFLICT;

            } else {
                //handle metadata updates in super
                return super.update(data, applyChangesOnly, useConflictDetection);
            }
        }

    }

    /**
     * Sends each collected group change as one root document, taking the index name from the root
     * table noted in rootTableMap. Inserts and updates both replace the whole document, deletes
     * remove it by id, and once the loop is done the superclass ends the batch.
     */
    @Override
    public void end(Batch batch, boolean inError) {

        // Grouped rows were only collected during the batch. They are written here, before
        // super.end, as one document per root row, unless the batch ended in error.
        for(CsvDataHier hier : inError ? new ArrayList<CsvDataHier>() : this.csvDataToJsonHelper.getChanges()) {
            // The root row's event type chooses between indexing and deleting the whole grouped
            // document.
            DataEventType eventType = hier.getCsvData().getDataEventType();
            // The key is rebuilt from the lower-cased catalog, schema and table of the collected
            // row so it lines up with the names stored by insert, update and delete.
            Table rootTable =  this.rootTableMap.get(Table.getFullyQualifiedTableName(hier.getCatalogLowerCase(),hier.getSchemaLowerCase(),hier.getTableLowerCase()));

            GetIndexRequest validateIndex = new GetIndexRequest(rootTable.getNameLowerCase());
            statistics.get(batch).startTimer("LOADMILLIS");
            try{
                
                // The flag is shared with the per-row writers, so a successful check during the
                // batch skips this call for every group.
                if (Boolean.FALSE.equals(this.indexExists)) {
                    this.indexExists = client.indices().exists(validateIndex, RequestOptions.DEFAULT);
                }

                if (this.indexExists) {
                    //find the pk values
                    StringBuilder pks = new StringBuilder();
                    // Key values are joined with commas in the order toKeyColumnValuePairs returns
                    // them, e.g. "5,EU".
                    for(String value : hier.getCsvData().toKeyColumnValuePairs(rootTable).values()) {
                        if (pks.length() > 0) {
                            pks.append(",");
                        }
                        pks.append(value);
                    }

                    if(eventType.equals(DataEventType.INSERT)) {

                        // createDataMap builds the nested document from the root row and its
                        // collected child rows, which becomes the whole document body.
                        IndexRequest request = new IndexRequest(rootTable.getNameLowerCase()).id(pks.toString());
                        request.source(this.csvDataToJsonHelper.createDataMap(this.tableGroupHierMap,
                                this.targetTables, hier, null));

                        ReplicationResponse.ShardInfo shardInfo;
                        try {
                            IndexResponse response = client.index(request, RequestOptions.DEFAULT);
                            shardInfo = response.getShardInfo();
                        } catch (IOException ex) {
                            throw new IOException("Failed to insert into Elasticsearch", ex);
                        }

                        if (shardInfo.getFailed() > 0) {
                            for (ReplicationResponse.ShardInfo.Failure failure : shardInfo.getFailures()) {
                                String reasonForFailure = failure.reason();
                                log.error("Failed to insert in ElasticSearch: {} ", reasonForFailure);
                            }
                        }

                    } else if(eventType.equals(DataEventType.UPDATE)) {

                        IndexRequest request = new IndexRequest(rootTable.getNameLowerCase()).id(pks.toString());
                        request.source(this.csvDataToJsonHelper.createDataMap(this.tableGroupHierMap,
                                this.targetTables, hier, null));
                        // An update also uses an index request, so the stored document is replaced
                        // in full rather than patched field by field.
                        IndexResponse response = client.index(request, RequestOptions.DEFAULT);
                        ReplicationResponse.ShardInfo shardInfo = response.getShardInfo();
                        if (shardInfo.getFailed() > 0) {
                            for (ReplicationResponse.ShardInfo.Failure failure : shardInfo.getFailures()) {
                                log.error("Elasticsearch update failure: {} ", failure.reason());
                            }
                        }

                    } else if(eventType.equals(DataEventType.DELETE)) {
                        // Removed by the same joined id used when indexing; the delete response is
                        // not inspected.
                        DeleteRequest request = new DeleteRequest(rootTable.getNameLowerCase(), pks.toString());
                        client.delete(request, RequestOptions.DEFAULT);

                    }
                } 

            } catch (IOException ex) {
                // An IOException on an insert is reported as a missing index when the cached flag
                // is still false, which covers a failure of the existence check itself.
                if(eventType.equals(DataEventType.INSERT)) {
                    if(!this.indexExists) {
                        throw new RuntimeException("Index " + rootTable.getNameLowerCase() + " does not exist.");
                    } else{
                        throw new RuntimeException(ex);
                    }
                } else if(eventType.equals(DataEventType.UPDATE)) {
                    log.error("Failed to update in ElasticSearch", ex);
                    throw new RuntimeException(ex);
                } else if(eventType.equals(DataEventType.DELETE)) {
                    log.error("Failed to delete in ElasticSearch", ex);
                    throw new RuntimeException(ex);
                }
            } finally {
                statistics.get(batch).stopTimer("LOADMILLIS");
            }
        }
        // The superclass ends the batch only after the flush, so an exception thrown while writing
        // a group skips this call.
        super.end(batch, inError);
    }

}
