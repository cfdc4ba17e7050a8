/*
 * Loads replicated rows into OpenSearch indexes named after the lowercased source table, through a
 * REST client whose requests are signed with AWS Signature Version 4. Inserts become JSON
 * documents keyed by their primary-key values and are queued in one BulkRequest, which end(Table)
 * sends in a single call and then replaces; other row events go to the superclass writer. create
 * makes a missing index, and sql clears an index when a reload batch carries a truncate or an
 * unqualified delete statement. The indexExists flag is shared by these paths, so once it is true,
 * inserts and truncates stop asking the server.
 */
package com.norsator.symmetric.db.opensearch;

import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.http.AWSRequestSigningApacheInterceptor;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequestInterceptor;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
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
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.io.data.writer.DatabaseWriterSettings;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.util.FormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenSearchBulkDatabaseWriter extends AbstractBulkDatabaseWriter {

    private final static Logger log = LoggerFactory.getLogger(OpenSearchBulkDatabaseWriter.class);

    /**
     * Set by bulkWrite when the batch uses a binary encoding and the target table has at least one
     * binary column; reset to false on each row that reaches the check.
     */
    protected boolean needsBinaryConversion;

    /**
     * Collects index requests across rows until end(Table) flushes them; WAIT_UNTIL makes the bulk
     * call return only once the written documents are visible to searches.
     */
    protected BulkRequest bulkRequest = new BulkRequest().setRefreshPolicy(WriteRequest.RefreshPolicy.WAIT_UNTIL);

    /**
     * True once at least one document has been queued, so end(Table) skips the network call for a
     * table whose rows produced no inserts.
     */
    protected boolean containsRecords = false;

    /**
     * Matched with String.matches, so the whole statement must fit. The truncate pattern ignores
     * case; the delete pattern matches only lowercase keywords.
     */
    private static final String TRUNCATE_PATTERN = "(?i)^(truncate)( table)?.*";
    private static final String DELETE_PATTERN = "^(delete from).*";

    /**
     * Holds one cached existence value for the writer, not one per index. create always overwrites
     * it with the server's answer, while bulkWrite and the truncate path query the server only
     * while it is false.
     */
    protected boolean indexExists;

    /**
     * Keys in plain text, after the constructor has stripped and decrypted any enc: prefix.
     */
    protected String awsAccessKey;
    protected String awsSecretKey;
    protected String awsRegion;
    /**
     * One client per writer, carrying the signing interceptor; close() releases it.
     */
    protected RestHighLevelClient client;

    public OpenSearchBulkDatabaseWriter(IDatabasePlatform symmetricPlatform, IDatabasePlatform targetPlatform,
            String tablePrefix, DatabaseWriterSettings settings, IParameterService parameterService,
            ISecurityService securityService) {
        super(symmetricPlatform, targetPlatform, tablePrefix, settings);

        // The cast requires the target platform to be an OpenSearchPlatform, otherwise
        // construction fails with ClassCastException; its URL becomes the single host the client
        // talks to.
        String urlEndpoint = ((OpenSearchPlatform) targetPlatform).getUrl();
        String region = parameterService.getString("target.db.aws.region");
        String activeKey = parameterService.getString("target.db.aws.active.key");
        // A value such as enc:XYZ has its four-character prefix removed and only XYZ is passed to
        // decrypt; values without the prefix are used as given, and null stays null.
        if (activeKey != null && activeKey.startsWith("enc:")) {
            activeKey = securityService.decrypt(activeKey.substring("enc:".length()));
        }
        String secretKey = parameterService.getString("target.db.aws.secret.key");
        if (secretKey != null && secretKey.startsWith("enc:")) {
            secretKey = securityService.decrypt(secretKey.substring("enc:".length()));
        }
        this.awsAccessKey = activeKey;
        this.awsSecretKey = secretKey;
        this.awsRegion = region;

        BasicAWSCredentials awsCreds = new BasicAWSCredentials(awsAccessKey, awsSecretKey);
        AWSCredentialsProvider credentialsProvider = new AWSStaticCredentialsProvider(awsCreds);
        AWS4Signer signer = new AWS4Signer();

        // The service name and region enter the SigV4 signature, so both must match the endpoint's
        // or the requests are rejected; the interceptor is given the same "es" name.
        signer.setServiceName("es");

        signer.setRegionName(this.awsRegion);
        HttpRequestInterceptor interceptor = new AWSRequestSigningApacheInterceptor("es", signer, credentialsProvider);
        // Every request the client sends passes through the signing interceptor, which adds the
        // signature headers before it goes out.
        this.client = new RestHighLevelClient(RestClient.builder(HttpHost.create(urlEndpoint))
                .setHttpClientConfigCallback(hacb -> hacb.addInterceptorLast(interceptor)));

    }

    /**
     * Handles a script event: the script is split into statements, placeholders in each are filled
     * from the batch and table, and each result is only matched against the truncate and delete
     * patterns, never executed as SQL. Returns true whenever no exception escapes.
     */
    protected boolean sql(CsvData data) {
        try {
            statistics.get(batch).startTimer("LOADMILLIS");
            // The first parsed value holds the whole script, which getSqlStatements splits into
            // separate statements.
            String[] parsedData = data.getParsedData("rowData");
            String script = parsedData[0];
            List<String> sqlStatements = getSqlStatements(script);
            long count = 0;
            for (String sql : sqlStatements) {
                ISqlTransaction newTransaction = null;
                try {
                    // Placeholders prefer the target table model and fall back to the source one,
                    // while the index name below always comes from sourceTable.
                    Table table = targetTable != null ? targetTable : sourceTable;
                    // nodeId is replaced even when no table is known; the remaining substitutions
                    // need a table.
                    sql = FormatUtils.replace("nodeId", batch.getTargetNodeId(), sql);
                    if (table != null) {
                        sql = FormatUtils.replace("catalogName", quoteString(table.getCatalog()), sql);
                        sql = FormatUtils.replace("schemaName", quoteString(table.getSchema()), sql);
                        sql = FormatUtils.replace("tableName", quoteString(table.getName()), sql);
                        DatabaseInfo info = getPlatform().getDatabaseInfo();
                        // The delimiter token is used only when delimited identifiers are on, so
                        // fullTableName comes out quoted or bare to match.
                        String quote = getPlatform().getDdlBuilder().isDelimitedIdentifierModeOn()
                                ? info.getDelimiterToken() : "";
                        sql = FormatUtils.replace("fullTableName", table.getQualifiedTableName(quote,
                                info.getCatalogSeparator(), info.getSchemaSeparator()), sql);

                        String old38CompatibilityTable = "sym_node";
                        Table indexTable = this.sourceTable;

                        // Example: on the reload channel, "TRUNCATE TABLE Orders" matches
                        // TRUNCATE_PATTERN whatever its case, so index orders is dropped and
                        // recreated empty. The table named by old38CompatibilityTable is never
                        // purged by either branch.
                        if ("reload".equals(batch.getChannelId())
                                && sql.matches(TRUNCATE_PATTERN)
                                && !table.getNameLowerCase().equals(old38CompatibilityTable)) {

                            GetIndexRequest validateIndex = new GetIndexRequest(indexTable.getNameLowerCase());
                            try {
                                // Delete and recreate the index to provide a clean slate before reloading
                                if (Boolean.FALSE.equals(indexExists)) {
                                    indexExists = client.indices().exists(validateIndex, RequestOptions.DEFAULT);
                                }

                                // When the index is absent nothing is done here, so later inserts
                                // log that the index does not exist unless create makes it first.
                                if (indexExists){
                                    DeleteIndexRequest deleterequest = new DeleteIndexRequest(indexTable.getNameLowerCase());
                                    CreateIndexRequest createrequest = new CreateIndexRequest(indexTable.getNameLowerCase());
                                    try {
                                       // Deleting and recreating also drops the old mappings,
                                       // because the new index is created with only its name. An
                                       // IOException here is wrapped without being logged, while
                                       // one from the existence check is logged by the outer
                                       // catch.
                                       client.indices().delete(deleterequest, RequestOptions.DEFAULT);
                                       client.indices().create(createrequest, RequestOptions.DEFAULT);
                                    } catch (IOException e) {
                                        throw new RuntimeException(e);
                                    }
                                }
                            } catch (IOException e) {
                                log.error("Failed to purge in OpenSearch", e);
                                throw new RuntimeException(e);
                            }
                        } else if ("reload".equals(batch.getChannelId())
                                && sql.matches(DELETE_PATTERN)
                                && !sql.toUpperCase().contains("WHERE")
                                && !table.getNameLowerCase().equals(old38CompatibilityTable)) {

                            // The WHERE test upper-cases the statement, so "delete from orders"
                            // purges the index while "delete from orders where id = 1" is left
                            // alone, whatever the case of where. The purge removes every document
                            // with a match_all query but keeps the index and its mappings.
                            GetIndexRequest validateIndex = new GetIndexRequest(indexTable.getNameLowerCase());
                            try {
                                // Delete all records in the index to provide a clean slate before reloading
                                Boolean indexExists = client.indices().exists(validateIndex, RequestOptions.DEFAULT);
                                if (Boolean.TRUE.equals(indexExists)) {
                                    DeleteByQueryRequest request = new DeleteByQueryRequest(indexTable.getNameLowerCase());
                                    request.setQuery(QueryBuilders.matchAllQuery());
                                    client.deleteByQuery(request, RequestOptions.DEFAULT);
                                }
                            } catch (IOException e) {
                                log.error("Failed to purge in OpenSearch", e);
                                throw new RuntimeException(e);
                            }
                        }
                    }
                } finally {
                    if (newTransaction != null) {
                        newTransaction.close();
                    }
                }
            }
            // SQLCOUNT grows by one per script, however many statements it held.
            statistics.get(batch).increment("SQLCOUNT");
            statistics.get(batch).increment("SQLROWSAFFECTEDCOUNT", count);
        } finally {
            statistics.get(batch).stopTimer("LOADMILLIS");
        }
        return true;
    }

    /**
     * Queues inserts for the bulk flush and hands every other event type to the superclass writer.
     * A row is processed only when a target table model exists or the event is CREATE; otherwise
     * only the statistics are updated.
     */
    @Override
    protected void bulkWrite(CsvData data) {
        statistics.get(batch).startTimer("LOADMILLIS");
        DataEventType dataEventType = data.getDataEventType();
        if (targetTable != null || dataEventType.equals(DataEventType.CREATE)) {
            needsBinaryConversion = false;
            // Binary conversion is considered only when the batch encodes binary data and a target
            // table is known; the first binary column found decides it.
            if (!batch.getBinaryEncoding().equals(BinaryEncoding.NONE) && targetTable != null) {
                Column[] columns = targetTable.getColumns();
                for (Column column : columns) {
                    if (column.isOfBinaryType()) {
                        needsBinaryConversion = true;
                        break;
                    }
                }
            }
            // The index is named after the lowercased source table name, so rows of Orders go to
            // index orders.
            Table table = this.sourceTable;
            GetIndexRequest validateIndex = new GetIndexRequest(table.getNameLowerCase());
            switch (dataEventType) {
                case INSERT:
                    String[] rowData = null;
                    try {
                        // Verify the index exists before adding the row to the bulk request
                        if (Boolean.FALSE.equals(indexExists)) {
                            indexExists = client.indices().exists(validateIndex, RequestOptions.DEFAULT);
                        }
                        // When the index is missing, the row is logged and dropped rather than
                        // failing the batch.
                        if (indexExists){
                            rowData = data.getParsedData(CsvData.ROW_DATA);
                            if (data.getDataEventType() == DataEventType.DELETE) {
                                rowData = data.getParsedData(CsvData.OLD_DATA);
                            }
                            List<Column> lookupKeys = null;
                            // Key columns come from the target table, while values and column
                            // names come from the source table; the two are matched by exact,
                            // case-sensitive name.
                            lookupKeys = targetTable.getPrimaryKeyColumnsAsList();
                            StringBuilder primaryKeys = new StringBuilder();
                            XContentBuilder builder = XContentFactory.jsonBuilder();
                            builder.startObject();
                            for (int i = 0; i < table.getColumnCount(); i++) {
                                // Field names are the lowercased column names and the values stay
                                // strings as parsed; key values are collected in source column
                                // order, each followed by a comma.
                                builder.field(table.getColumnNames()[i].toLowerCase(), rowData[i]);
                                for (Column col : lookupKeys){
                                    if(table.getColumnNames()[i].equals(col.getName())){
                                        primaryKeys.append(rowData[i]);
                                        primaryKeys.append(",");
                                    }
                                }
                               
                            }
                            builder.endObject();
                            // The trailing comma is cut off to form the document id: key values 7
                            // and eu give "7,eu," and then the id "7,eu". At least one key column
                            // must match, since an empty builder makes substring(0, -1) throw.
                            // Indexing with an id that already exists replaces the earlier
                            // document.
                            bulkRequest.add(new IndexRequest(table.getNameLowerCase()).source(builder).id(primaryKeys.substring(0, primaryKeys.length()-1)));
                            containsRecords = true;
                        } else{
                            log.error("Index " + table.getNameLowerCase() + " does not exist.");
                        }
                    } catch (IOException e1) {
                        throw new RuntimeException(e1);
                    }
                    break;
                default: {
                    // Puts bulkWriterToUse=default into the shared context before delegating the
                    // row to the superclass.
                    context.put("bulkWriterToUse", "default");
                    super.write(data);
                }
            }
        }

        // These run on every call that returns normally, including rows skipped because no table
        // model was available.
        statistics.get(batch).stopTimer("LOADMILLIS");
        statistics.get(batch).increment("STATEMENTCOUNT");
        statistics.get(batch).increment("LINENUMBER");
    }

    /**
     * Makes the index for a CREATE event and returns true when it was missing, or returns false
     * when it already exists. The XML table definition is parsed and adapted to the target
     * platform, but the index request carries only the name.
     */
    @Override
    protected boolean create(CsvData data) {
        String xml = null;
        try {
            Table indexTable = this.sourceTable;
            // Commits pending work in the target transaction before the index check and before the
            // load timer starts.
            getTargetTransaction().commit();
            statistics.get(batch).startTimer("LOADMILLIS");
            xml = data.getParsedData(CsvData.ROW_DATA)[0];

            StringReader reader = new StringReader(xml);
            Database db = DatabaseXmlUtil.read(reader, false);

            if (writerSettings.isCreateTableAlterCaseToMatchDatabaseDefault()) {
                getTargetPlatform().alterCaseToMatchDatabaseDefaultCase(db);
            }
            getTargetPlatform().makePlatformSpecific(db);

            GetIndexRequest validateIndex = new GetIndexRequest(indexTable.getNameLowerCase());

            // Check whether the index already exists, create it if not
            indexExists = client.indices().exists(validateIndex, RequestOptions.DEFAULT);
            // The field is overwritten here with the server's answer; after a successful create it
            // stays false, so the next insert or truncate asks the server again.
            if (indexExists){
                // Index already exists
                return false;
            } else {
                log.info("About to create index using the following definition: {}", xml);

                CreateIndexRequest createrequest = new CreateIndexRequest(indexTable.getNameLowerCase());
                try {
                    client.indices().create(createrequest, RequestOptions.DEFAULT);
                } catch (IOException e) {
                    log.error("Failed to create in OpenSearch", e);
                    throw new RuntimeException(e);
                }
                
                // The cached table model is reset after the create, so later lookups load it
                // again.
                getTargetPlatform().resetCachedTableModel();
                statistics.get(batch).increment("CREATECOUNT");
                return true;
            }
        } catch (RuntimeException ex) {
            // Runtime failures, including the wrapped create failure, are logged with the XML and
            // rethrown unchanged.
            log.error("Failed to alter table using the following xml: " + xml, ex);
            throw ex;
        } catch (IOException e1) {
            log.error("Failed to alter in OpenSearch", e1);
            throw new RuntimeException(e1);
        } finally {
            statistics.get(batch).stopTimer("LOADMILLIS");
        }
    }

    public boolean start(Table table) {
        return super.start(table);
    }

    /**
     * Sends the queued documents before the superclass finishes the table; super.end runs even
     * when the flush throws.
     */
    public void end(Table table) {
        try {
            if (containsRecords) {
                bulkInsert();
            }
        } finally {
            super.end(table);
        }

    }

    /**
     * Sends every queued index request in one call and throws if the call fails or any item fails,
     * carrying the combined per-item messages.
     */
    protected void bulkInsert() {
        try{
            // IOException and failures reported for single items in the bulk response are thrown
            // as unchecked.
            BulkResponse response = client.bulk(bulkRequest, RequestOptions.DEFAULT);
            if (response.hasFailures()) {
                log.error("Failed to use bulk database writer in OpenSearch: {}", response.buildFailureMessage());
                throw new RuntimeException(response.buildFailureMessage());
            }
            
        } catch (IOException e){
            log.error("Failed to use bulk database writer in OpenSearch", e);
            throw new RuntimeException(e);
        } finally {
            // The queue and flag are reset whatever the outcome, so documents from a failed call
            // are discarded rather than sent again with the next table.
            bulkRequest = new BulkRequest().setRefreshPolicy(WriteRequest.RefreshPolicy.WAIT_UNTIL);
            containsRecords = false;
        }
    }

    /**
     * The client was built for this writer alone, so its connections and I/O threads are released
     * with the writer.
     */
    @Override
    public void close() {
        // The superclass is closed first; an IOException from closing the client surfaces as a
        // RuntimeException.
        super.close();
        try {
            client.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

}
