/*
 * Loads replicated batches into Elasticsearch instead of a relational database: inserted rows
 * become JSON documents in an index named after the lowercased source table. Those documents are
 * queued in one bulk request that end() sends, while other row events are handed to the parent
 * writer's write path. The constructor builds a REST client from the target platform URL and adds
 * basic credentials when a target user is configured. sql() turns reload-channel truncate and
 * unconditional delete scripts into index recreation or delete-by-query, and create() makes an
 * empty index from a table definition. The indexExists flag is shared by all of these paths, and
 * the bulkRequest field holds queued documents between bulkWrite() and flushBulkRequest().
 */
package com.norsator.symmetric.db.elasticsearch;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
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
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;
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
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.io.data.writer.DatabaseWriterSettings;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.util.FormatUtils;
import org.norsator.util.Statistics;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Relies on inherited state such as batch, statistics, sourceTable, targetTable, context and
 * writerSettings, which the methods below read but never assign.
 */
public class ElasticSearchBulkWriter extends AbstractBulkDatabaseWriter {

    final static private Logger log = LoggerFactory.getLogger(ElasticSearchBulkWriter.class);

    //~ Instance fields --------------------------------------------------------------------
    protected boolean hasBinaryColumn;
    /**
     * Queue of index requests for the current table. WAIT_UNTIL makes the bulk call return only
     * after a refresh has made the documents searchable. It is replaced with a fresh request after
     * every flush, whether or not the send succeeded.
     */
    protected BulkRequest bulkRequest = new BulkRequest().setRefreshPolicy(WriteRequest.RefreshPolicy.WAIT_UNTIL);

    /**
     * Whole-string, case-sensitive regex: "truncate table t1" and "truncate t1" both match, while
     * text with leading spaces or upper-case keywords does not.
     */
    private static final String TRUNCATE_PATTERN = "^(truncate)( table)?.*";
    /**
     * Used together with a check that WHERE is absent, so only statements that would empty the
     * whole table trigger a purge.
     */
    private static final String DELETE_PATTERN = "^(delete from).*";

    protected RestHighLevelClient client;

    /**
     * Cached existence of the current index. The checks below query the cluster only while this is
     * false, so once it turns true it stays true until create() queries again.
     */
    protected boolean indexExists;

    //~ Constructors ---------------------------------------------------------------------------
    public ElasticSearchBulkWriter(IDatabasePlatform symmetricPlatform, IDatabasePlatform targetPlatform,
            String tablePrefix, DatabaseWriterSettings settings,
            IParameterService parameterService, ISecurityService securityService) {
        super(symmetricPlatform, targetPlatform, tablePrefix, settings);

        // The cast requires the target platform to be the Elasticsearch platform; any other
        // platform fails here with ClassCastException.
        String urlEndpoint = ((ElasticSearchDatabasePlatform) targetPlatform).getUrl();

        String loadOnlyPrefix = "target.";

        final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();

        // Credentials come from the target.db.user and target.db.password parameters; a blank or
        // missing user means the client connects without authentication.
        String esUser = parameterService.getString(loadOnlyPrefix + "db.user");

        RestClientBuilder builder;

        if (StringUtils.isNotBlank(esUser)) {

            String esPass = parameterService.getString(loadOnlyPrefix + "db.password");
            // A value such as "enc:XYZ" is passed to the security service as "XYZ"; any other
            // value, including null, is used as it is.
            if (esPass != null && esPass.startsWith("enc:")) {
                esPass = securityService.decrypt(esPass.substring("enc:".length()));
            }

            // AuthScope.ANY offers these credentials to whatever host and realm the server
            // challenges with.
            credentialsProvider.setCredentials(AuthScope.ANY,
                    new UsernamePasswordCredentials(esUser, esPass));

            builder = RestClient.builder(HttpHost.create(urlEndpoint))
                    .setHttpClientConfigCallback(
                            new RestClientBuilder.HttpClientConfigCallback() {
                                @Override
                                public HttpAsyncClientBuilder customizeHttpClient(HttpAsyncClientBuilder httpClientBuilder) {
                                    return httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
                                }
                            });
        } else {
            builder = RestClient.builder(HttpHost.create(urlEndpoint));
        }

        client = new RestHighLevelClient(builder);
    }

    /**
     * Runs a script event. Each statement has its placeholders filled in, but only reload-channel
     * truncates and unconditional deletes on tables other than sym_node touch Elasticsearch; every
     * other statement has no effect. It returns true whenever no exception escapes, and the
     * finally block stops LOADMILLIS even on failure.
     */
    protected boolean sql(CsvData data) {
        try {
            statistics.get(batch).startTimer("LOADMILLIS");

            String[] parsedData = data.getParsedData(CsvData.ROW_DATA);

            // Only the first parsed field carries the script text; getSqlStatements splits it into
            // separate statements.
            String script = parsedData[0];

            List<String> sqlStatements = getSqlStatements(script);

            long count = 0;

            for (String sql : sqlStatements) {

                ISqlTransaction newTransaction = null;

                try {

                    // The target table model is preferred for placeholder values, falling back to
                    // the source table.
                    Table table = targetTable != null ? targetTable : sourceTable;

                    sql = FormatUtils.replace("nodeId", batch.getTargetNodeId(), sql);

                    if (table != null) {
                        sql = FormatUtils.replace("catalogName", quoteString(table.getCatalog()), sql);
                        sql = FormatUtils.replace("schemaName", quoteString(table.getSchema()), sql);
                        sql = FormatUtils.replace("tableName", quoteString(table.getName()), sql);

                        DatabaseInfo info = getPlatform().getDatabaseInfo();
                        // Identifiers in fullTableName are quoted only when delimited identifier
                        // mode is on; otherwise the quote is empty and the name is joined with the
                        // platform separators alone.
                        String quote = getPlatform().getDdlBuilder().isDelimitedIdentifierModeOn() ? info.getDelimiterToken()
                                : "";
                        sql = FormatUtils.replace("fullTableName",
                                table.getQualifiedTableName(quote,
                                        info.getCatalogSeparator(), info.getSchemaSeparator()), sql);

                        String old38CompatibilityTable = "sym_node";
                        // The index name always comes from the lowercased source table, so a
                        // source table ORDERS maps to index orders even when the placeholders used
                        // the target table.
                        Table indexTable = sourceTable;
                        if ("reload".equals(batch.getChannelId())) {
                            // A truncate is replayed by deleting and recreating the index. This
                            // drops every document and any mapping the cluster had built, and the
                            // new index is created without settings.
                            if (sql.matches(TRUNCATE_PATTERN) && !table.getNameLowerCase().equals(old38CompatibilityTable)) {

                                GetIndexRequest validateIndex;
                                validateIndex = new GetIndexRequest(indexTable.getNameLowerCase());

                                try {

                                    // Boolean.FALSE.equals on the autoboxed primitive is true
                                    // exactly when indexExists is false, so the cluster is asked
                                    // only until an index has been seen.
                                    if (Boolean.FALSE.equals(indexExists)) {
                                        indexExists = client.indices().exists(validateIndex, RequestOptions.DEFAULT);
                                    }
                                    if (indexExists) {

                                        DeleteIndexRequest deleterequest = new DeleteIndexRequest(indexTable.getNameLowerCase());
                                        CreateIndexRequest createrequest = new CreateIndexRequest(indexTable.getNameLowerCase());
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

                            } else if (sql.matches(DELETE_PATTERN) && !sql.toUpperCase().contains("WHERE")
                                    && !table.getNameLowerCase().equals(old38CompatibilityTable)) {

                                // For a delete without WHERE, documents are removed with a
                                // match-all delete-by-query, which keeps the index and its
                                // mappings in place.
                                GetIndexRequest validateIndex;
                                validateIndex = new GetIndexRequest(indexTable.getNameLowerCase());

                                try {

                                    if (Boolean.FALSE.equals(indexExists)) {
                                        indexExists = client.indices().exists(validateIndex, RequestOptions.DEFAULT);
                                    }
                                    if (indexExists) {

                                        DeleteByQueryRequest request = new DeleteByQueryRequest(indexTable.getNameLowerCase());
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

            // SQLCOUNT grows by one per script event, not per statement.
            statistics.get(batch).increment("SQLCOUNT");
            statistics.get(batch).increment("SQLROWSAFFECTEDCOUNT", count);

            return true;

        } finally {
            statistics.get(batch).stopTimer("LOADMILLIS");
        }



    }

    /**
     * Handles one row event. Only INSERT is written here; any other event type for a table with a
     * known target, or any CREATE event, goes to the parent write path. Events without a target
     * table that are not CREATE are only counted.
     */
    protected void bulkWrite(CsvData data) {
        statistics.get(batch).startTimer("LOADMILLIS");

        DataEventType dataEventType = data.getDataEventType();
        if (targetTable != null || dataEventType.equals(DataEventType.CREATE)) {

            // Recomputed for each row: true when the batch uses a binary encoding and the target
            // table has at least one binary column.
            hasBinaryColumn = false;
            if (!batch.getBinaryEncoding().equals(BinaryEncoding.NONE) && targetTable != null) {
                for (Column column : targetTable.getColumns()) {
                    if (column.isOfBinaryType()) {
                        hasBinaryColumn = true;
                        break;
                    }
                }
            }

            Table table = sourceTable;

            // Built before the switch and used only by the INSERT branch.
            GetIndexRequest validateIndex = new GetIndexRequest(table.getNameLowerCase());

            switch (dataEventType) {

                case INSERT:

                    try {

                        if (Boolean.FALSE.equals(indexExists)) {
                            indexExists = client.indices().exists(validateIndex, RequestOptions.DEFAULT);
                        }
                        // When the index is missing, the row is logged and dropped rather than
                        // throwing.
                        if (indexExists) {

                            String[] rowData = data.getParsedData(CsvData.ROW_DATA);
                            if (data.getDataEventType() == DataEventType.DELETE) {
                                rowData = data.getParsedData(CsvData.OLD_DATA);
                            }

                            // Primary key columns come from the target table while the loop walks
                            // the source table; a source column joins the id when the key list
                            // contains an equal column.
                            List<Column> lookupKeys = targetTable.getPrimaryKeyColumnsAsList();

                            // document id is the comma separated list of primary key values
                            StringBuilder primaryKeys = new StringBuilder();

                            // Each source column becomes a field named by its lowercased column
                            // name and holds the raw string at the same position, so rowData must
                            // follow source column order.
                            XContentBuilder builder = XContentFactory.jsonBuilder();
                            builder.startObject();

                            for (int i = 0; i < table.getColumnCount(); i++) {
                                Column column = table.getColumn(i);

                                builder.field(column.getName().toLowerCase(), rowData[i]);

                                if (lookupKeys.contains(column)) {
                                    if (primaryKeys.length() > 0) {
                                        primaryKeys.append(",");
                                    }
                                    // For source columns ID, REGION and NAME with key ID and
                                    // REGION, and the row 7, eu, Bob, the document gets id, region
                                    // and name fields and the id "7,eu".
                                    primaryKeys.append(rowData[i]);

                                }
                            }
                            builder.endObject();

                            // The request is only queued; nothing reaches the cluster until end()
                            // calls flushBulkRequest(). A repeated id replaces the earlier
                            // document with the same key.
                            bulkRequest.add(new IndexRequest(table.getNameLowerCase())
                                    .source(builder).id(primaryKeys.toString()));
                        } else {
                            log.error("Index {} does not exist.", table.getNameLowerCase());
                        }

                    } catch (IOException e) {
                        // Both the existence check and the JSON building can throw IOException,
                        // which is rethrown unchecked.
                        throw new RuntimeException(e);
                    }
                    break;

                default:
                    // Updates, deletes and every other non-insert event, including CREATE, take
                    // this path.
                    context.put("bulkWriterToUse", "default");
                    super.write(data);
            }

        }

        // Also reached for skipped events, so STATEMENTCOUNT and LINENUMBER advance once per call
        // whatever the event type.
        statistics.get(batch).stopTimer("LOADMILLIS");
        statistics.get(batch).increment("STATEMENTCOUNT");
        statistics.get(batch).increment("LINENUMBER");

    }

    /**
     * Creates an empty index for the source table from a table definition event. It returns false
     * and leaves the index untouched when it already exists, and returns true after creating it.
     */
    @Override
    protected boolean create(CsvData data) {

        String xml = null;

        try {

            String tempNonSymTable = "NON_SYM_TABLE";
            Table indexTable = sourceTable;

            getTransaction(tempNonSymTable).commit();

            statistics.get(batch).startTimer("LOADMILLIS");

            xml = data.getParsedData(CsvData.ROW_DATA)[0];

            log.info("About to create index using the following definition: {}", xml);

            StringReader reader = new StringReader(xml);
            // The definition is read into a database model and adjusted to the platform, but the
            // index below is created from the source table name alone, with no mappings taken from
            // the model.
            Database db = DatabaseXmlUtil.read(reader, false);

            if (writerSettings.isCreateTableAlterCaseToMatchDatabaseDefault()) {
                getPlatform().alterCaseToMatchDatabaseDefaultCase(db);
            }

            getPlatform(tempNonSymTable).makePlatformSpecific(db);

            GetIndexRequest validateIndex;
            validateIndex = new GetIndexRequest(indexTable.getNameLowerCase());

            // Unlike the other checks, this one always asks the cluster, which refreshes the
            // cached flag for later inserts.
            indexExists = client.indices().exists(validateIndex, RequestOptions.DEFAULT);
            if (indexExists) {
                return false;
            }

            CreateIndexRequest createrequest = new CreateIndexRequest(indexTable.getNameLowerCase());

            try {
                client.indices().create(createrequest, RequestOptions.DEFAULT);
            } catch (IOException e) {
                log.error("Failed to create in ElasticSearch", e);
                throw new RuntimeException(e);
            }

            getPlatform().resetCachedTableModel();
            statistics.get(batch).increment("CREATECOUNT");

            return true;

        } catch (RuntimeException ex) {
            // Runtime failures, including the wrapped index creation error, are logged with the
            // full definition and rethrown unchanged.
            log.error("Failed to alter table using the following xml: " + xml, ex);
            throw ex;
        } catch (IOException e) {
            log.error("Failed to alter in ElasticSearch", e);
            throw new RuntimeException(e);
        } finally {
            statistics.get(batch).stopTimer("LOADMILLIS");
        }

    }

    /**
     * Adds nothing to the parent start; its result is passed through.
     */
    @Override
    public boolean start(Table table) {
        boolean isStarted = super.start(table);

        return isStarted;
    }

    @Override
    public void end(Table table) {
        // An empty queue skips the network call. The finally block lets the parent end its table
        // even when the flush throws.
        try {
            if (!bulkRequest.requests().isEmpty()) {
                flushBulkRequest();
            }
        } finally {
            super.end(table);
        }
    }

    /**
     * Sends all queued documents in one bulk call. If any item fails, an exception carrying the
     * combined failure message is thrown, although items that succeeded stay indexed, since
     * Elasticsearch bulk requests are not atomic.
     */
    protected void flushBulkRequest() {

        try {
            BulkResponse response = client.bulk(bulkRequest, RequestOptions.DEFAULT);
            if (response.hasFailures()) {
                log.error("Failed to use bulk database writer in ElasticSearch: {}", response.buildFailureMessage());
                throw new RuntimeException(response.buildFailureMessage());
            }

        } catch (IOException e) {
            log.error("Failed to use bulk database writer in ElasticSearch", e);
            throw new RuntimeException(e);
        } finally {
            // Runs on success and on failure, so a failed batch is not resent by a later flush.
            bulkRequest = new BulkRequest().setRefreshPolicy(WriteRequest.RefreshPolicy.WAIT_UNTIL);
        }

    }

    /**
     * The client was built for this writer alone, so its connections and I/O threads are released
     * with the writer.
     */
    @Override
    public void close() {
        // The parent closes first; a failing client close is then rethrown unchecked.
        super.close();
        try {
            client.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

}
