/*
 * Applies replicated row changes to Elasticsearch indexes, one index per table, named by the
 * lowercased table name. Tables that isSymmetricTable recognizes go through the inherited
 * relational writer instead. Inserts go through execute, which writes a whole JSON document whose
 * id is the comma-joined primary key values. Update rewrites only the changed fields by id with a
 * painless script, or deletes and re-indexes when a key column changed, and delete removes by key
 * match plus id. A create event makes an empty index, reload-channel truncate or unfiltered delete
 * statements clear one, and all paths share one REST client and a cached index-exists flag while
 * timing their work under LOADMILLIS.
 */
package com.norsator.symmetric.db.elasticsearch;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.support.replication.ReplicationResponse;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.action.update.UpdateResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.CreateIndexRequest;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.MatchQueryBuilder;
import org.elasticsearch.index.query.Operator;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.reindex.BulkByScrollResponse;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;
import org.elasticsearch.script.Script;
import org.elasticsearch.script.ScriptType;
import org.norsator.db.io.DatabaseXmlUtil;
import org.norsator.db.model.Column;
import org.norsator.db.model.Database;
import org.norsator.db.model.Table;
import org.norsator.db.platform.DatabaseInfo;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.security.ISecurityService;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.io.data.writer.DatabaseWriterSettings;
import org.norsator.symmetric.io.data.writer.DynamicDefaultDatabaseWriter;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterConflictResolver;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.util.FormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticsearchDatabaseWriter extends DynamicDefaultDatabaseWriter {
    private static final Logger log = LoggerFactory.getLogger(ElasticsearchDatabaseWriter.class);
    /**
     * Built once in the constructor from the target endpoint and used by every request this writer
     * makes; close releases it.
     */
    protected RestHighLevelClient client;
    /**
     * Starts false. Once an exists check returns true, execute, delete and update skip further
     * checks. It holds one value for the whole writer rather than one per index, and create
     * overwrites it with a fresh check.
     */
    protected boolean indexExists;

    /**
     * String.matches needs the whole statement to fit and is case-sensitive, so only statements
     * starting with lowercase 'truncate' qualify, with or without ' table'. Because . does not
     * cross line breaks, a statement spanning several lines does not match.
     */
    private static final String truncateSqlPattern = "^(truncate)( table)?.*";
    /**
     * Same matching rules as the truncate pattern; sql also requires that the statement contain no
     * WHERE, so only whole-table deletes clear an index.
     */
    private static final String deleteSqlPattern = "^(delete from).*";

    protected IParameterService parameterService;



    public ElasticsearchDatabaseWriter(IDatabasePlatform symmetricPlatform,
            IDatabasePlatform targetPlatform, String prefix,
            IDatabaseWriterConflictResolver conflictResolver,
            DatabaseWriterSettings settings,IParameterService parameterService, ISecurityService securityService) {

        super(symmetricPlatform, targetPlatform, prefix, conflictResolver, settings);
        // Assigned before createRestClient, which reads the credentials through this field;
        // reversing the two lines would call a null service.
        this.parameterService = parameterService;
        client = createRestClient(targetPlatform, securityService);
    }

    protected RestHighLevelClient createRestClient(IDatabasePlatform targetPlatform, ISecurityService securityService) {
        // The cast ties this writer to the Elasticsearch platform; any other target platform fails
        // here with ClassCastException.
        final String urlEndpoint = ((ElasticSearchDatabasePlatform) targetPlatform).getEndpointUrl();
        String loadOnlyPrefix = "target.";
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        RestClientBuilder builder;
        // Credentials come from the target.-prefixed parameters; a blank or missing user builds a
        // client that sends no authentication.
        String esUser = parameterService.getString(loadOnlyPrefix+"db.user");
        if (StringUtils.isNotBlank(esUser)) {
            String esPass = parameterService.getString(loadOnlyPrefix+"db.password");
            // A password stored as 'enc:' followed by ciphertext is decrypted with the security
            // service; any other value, or null, is used as it is.
            if(esPass != null && esPass.startsWith("enc:")) {
                esPass = securityService.decrypt(esPass.substring("enc:".length()));
            }
            // AuthScope.ANY offers these credentials to whatever host, port and realm issues a
            // challenge.
            credentialsProvider.setCredentials(AuthScope.ANY,
                    new UsernamePasswordCredentials(esUser, esPass));
            
            builder = RestClient.builder(HttpHost.create(urlEndpoint)).
            setHttpClientConfigCallback(new RestClientBuilder.HttpClientConfigCallback() {
                @Override
                public HttpAsyncClientBuilder customizeHttpClient(HttpAsyncClientBuilder httpClientBuilder) {
                    // Installs the provider on the async HTTP client so that basic authentication
                    // can answer the server's challenges.
                    return httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
                }
            });
        
        } else {
            builder = RestClient.builder(HttpHost.create(urlEndpoint));
        }
        return new RestHighLevelClient(builder);
    }

    @Override
    protected void prepare() {
        // Only tables recognized by isSymmetricTable get the inherited statement preparation;
        // index-backed tables need none because their requests are built per row.
        if (isSymmetricTable(targetTable != null ? targetTable.getName() : "")) {
            super.prepare();
        }
    }

    /**
     * Left empty, so no SQL statement is prepared for this target.
     */
    protected void prepare(String sql, CsvData data) {
    }

    @Override
    public int prepareAndExecute(String sql, CsvData data) {
        // Runs nothing and reports one affected row, so callers treat the statement as applied.
        return 1;
    }

    @Override
    protected int execute(CsvData data, String[] values) {
        // Tables recognized by isSymmetricTable are written through the inherited relational path.
        if (isSymmetricTable(targetTable != null ? targetTable.getName() : "")) {
            return super.execute(data, values);
        }
        statistics.get(batch).startTimer("LOADMILLIS");
        // sourceTable supplies the column names and order. For these tables lookupTableAtTarget
        // returns the source table itself, so targetTable holds the same columns.
        Table table=sourceTable;
        GetIndexRequest validateIndex = new GetIndexRequest(table.getNameLowerCase());
        try {
            // Skips the round trip when an earlier check already returned true.
            if (indexExists == false) {
                indexExists = client.indices().exists(validateIndex, RequestOptions.DEFAULT);
            }
            if (indexExists) {
                String[] rowData =  data.getParsedData("rowData");
                if (data.getDataEventType() == DataEventType.DELETE) {
                    // A DELETE carries no new row, so the old image supplies the values; inserts
                    // and updates use the new row.
                    rowData =  data.getParsedData("oldData");
                }
                List<Column> lookupKeys =targetTable.getPrimaryKeyColumnsAsList();
                StringBuilder primaryKeys = new StringBuilder();
                XContentBuilder builder = XContentFactory.jsonBuilder();
                builder.startObject();
                {
                    for (int i = 0; i < table.getColumnCount(); i++) {
                        Column column = table.getColumn(i);
    
                        // Field names are the lowercased column names, and each value is its
                        // string form, matched to the column by position. For columns ID and NAME
                        // with row '7','Ann', the document is {"id":"7","name":"Ann"}.
                        builder.field(column.getName().toLowerCase(), rowData[i]);
                        // Key values are collected in table column order, each followed by a
                        // comma. For keys ID='7' and REGION='EU' this yields '7,EU,', and the
                        // substring below cuts the last comma to make the id '7,EU'.
                        if (lookupKeys.contains(column)) {
                            primaryKeys.append(rowData[i]);
                            primaryKeys.append(",");
                        }
                    }
                }
                builder.endObject();
                // Indexing by that id replaces any existing document with the same keys, so a
                // repeated insert overwrites rather than duplicates.
                IndexRequest request = new IndexRequest(table.getNameLowerCase()).id(primaryKeys.substring(0, primaryKeys.length() - 1));               
                request.source(builder);
                ReplicationResponse.ShardInfo shardInfo;
                try {
                    IndexResponse response = client.index(request, RequestOptions.DEFAULT);
                    shardInfo = response.getShardInfo();
                } catch (IOException e) {
                    // Rewrapped with context, then caught by the outer handler and rethrown
                    // unchecked.
                    throw new IOException("Failed to insert into Elasticsearch", e);
                }
                // Shard failures do not throw: each reason is logged and 0 rows are reported,
                // while a write with no failed shards counts as 1.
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
                // Rows are never written to a missing index; only the create event makes one.
                throw new RuntimeException("Index " + table.getNameLowerCase() + " does not exist.");
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {

            // Stopped in finally so the timer closes on success, on a zero result and on thrown
            // errors alike.
            statistics.get(batch).stopTimer("LOADMILLIS");
        }
    }

    protected boolean create(CsvData data) {
        String xml = null;
        try {
            // The name selects the writer's non-replication transaction and platform; whatever
            // that transaction holds is committed before the index is created.
            String tempNonSymTable = "NON_SYM_TABLE";
            Table indexTable = sourceTable;
            getTransaction(tempNonSymTable).commit();
            statistics.get(batch).startTimer("LOADMILLIS");
            // The first row field carries the table definition as XML.
            xml = data.getParsedData(CsvData.ROW_DATA)[0];
            log.info("About to create index using the following definition: {}", xml);
            StringReader reader = new StringReader(xml);

            Database db = DatabaseXmlUtil.read(reader, false);
            if (writerSettings.isCreateTableAlterCaseToMatchDatabaseDefault()) {
                getPlatform().alterCaseToMatchDatabaseDefaultCase(db);
            }
            getPlatform(tempNonSymTable).makePlatformSpecific(db);
            GetIndexRequest validateIndex = new GetIndexRequest(indexTable.getNameLowerCase());
            // A fresh check replaces the cached flag. An existing index makes create return false
            // and leaves that index untouched.
            indexExists = client.indices().exists(validateIndex, RequestOptions.DEFAULT);
            if (indexExists) {
                return false;
            } else {
                // The index name comes from sourceTable, lowercased; the request carries no
                // mappings or settings.
                CreateIndexRequest createrequest = new CreateIndexRequest(indexTable.getNameLowerCase());
                try {
                    client.indices().create(createrequest, RequestOptions.DEFAULT);
                } catch (IOException e) {
                    log.error("Failed to create in ElasticSearch", e);
                    // This unchecked error is caught by the RuntimeException handler below, which
                    // logs it again together with the XML.
                    throw new RuntimeException(e);
                }
            }
            // The cached table model is cleared so later lookups reread the table definitions.
            getPlatform().resetCachedTableModel();
            statistics.get(batch).increment("CREATECOUNT");
            return true;
        } catch (RuntimeException ex) {
            // Any unchecked failure in the steps above, including the wrapped create error, is
            // logged with the XML and rethrown unchanged.
            log.error("Failed to alter table using the following xml: " + xml, ex);
            throw ex;
        } catch (IOException e) {
            // Checked failures, such as one from the exists call, are logged and rethrown
            // unchecked.
            log.error("Failed to alter in ElasticSearch", e);
            throw new RuntimeException(e);
        } finally {
            statistics.get(batch).stopTimer("LOADMILLIS");
        }
    }

    protected boolean sql(CsvData data) {
        try {
            statistics.get(batch).startTimer("LOADMILLIS");
            // The first row field holds the script; getSqlStatements splits it into statements
            // that are handled one at a time.
            String[] parsedData = data.getParsedData(CsvData.ROW_DATA);
            String script = parsedData[0];
            List<String> sqlStatements = getSqlStatements(script);
            long count = 0;

            for (String sql : sqlStatements) {
                ISqlTransaction newTransaction = null;
                try {
                    Table table = targetTable != null ? targetTable : sourceTable;
                    // Placeholders are filled in before the pattern checks run; with no table
                    // known, only nodeId is replaced and nothing is sent for the statement.
                    sql = FormatUtils.replace("nodeId", batch.getTargetNodeId(), sql);
                    if (table != null) {
                        sql = FormatUtils.replace("catalogName",
                                quoteString(table.getCatalog()), sql);
                        sql = FormatUtils.replace("schemaName",
                                quoteString(table.getSchema()), sql);
                        sql = FormatUtils.replace("tableName",
                                quoteString(table.getName()), sql);
                        DatabaseInfo info = getPlatform()
                                .getDatabaseInfo();
                        // The delimiter token is used only when the DDL builder runs in
                        // delimited-identifier mode; otherwise the qualified name is unquoted.
                        String quote = getPlatform()
                                .getDdlBuilder().isDelimitedIdentifierModeOn() ? info
                                        .getDelimiterToken() : "";
                        sql = FormatUtils
                                .replace("fullTableName",
                                        table.getQualifiedTableName(quote,
                                                info.getCatalogSeparator(), info.getSchemaSeparator()),
                                        sql);
                        String old38CompatibilityTable = "sym_node";
                        // The affected index is named after sourceTable, even where targetTable
                        // supplied the placeholder values above.
                        Table indexTable = sourceTable;

                        // Only on the reload channel does a matching truncate delete the index and
                        // recreate it empty, with no mappings. The sym_node table is exempt, and
                        // any statement that matches neither branch sends nothing to
                        // Elasticsearch.
                        if ("reload".equals(batch.getChannelId()) && sql.matches(truncateSqlPattern)
                                && !table.getNameLowerCase().equals(old38CompatibilityTable)) {
                            DeleteIndexRequest deleterequest = new DeleteIndexRequest(indexTable.getNameLowerCase());

                            CreateIndexRequest createrequest = new CreateIndexRequest(indexTable.getNameLowerCase());
                            try {
                                // Delete must come before create because the index name still
                                // exists until the delete runs; if create then fails, the error is
                                // raised with the index left deleted.
                                client.indices().delete(deleterequest, RequestOptions.DEFAULT);
                                client.indices().create(createrequest, RequestOptions.DEFAULT);
                            } catch (IOException e) {
                                log.error("Failed to truncate in ElasticSearch", e);
                                throw new RuntimeException(e);
                            }
                        } else if ("reload".equals(batch.getChannelId()) && sql.matches(deleteSqlPattern)
                                && !sql.toUpperCase().contains("WHERE")
                                && !table.getNameLowerCase().equals(old38CompatibilityTable)) {

                            // A whole-table delete on reload keeps the index and removes every
                            // document through a match_all delete-by-query, but only if the index
                            // exists.
                            GetIndexRequest validateIndex = new GetIndexRequest(indexTable.getNameLowerCase());
                            try {
                                if (indexExists == false) {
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

                } finally {
                    if (newTransaction != null) {
                        newTransaction.close();
                    }
                }
            }

            // Each call counts as one SQL event, however many statements the script held.
            statistics.get(batch).increment("SQLCOUNT");
            statistics.get(batch).increment("SQLROWSAFFECTEDCOUNT", count);
            return true;
        } finally {
            statistics.get(batch).stopTimer("LOADMILLIS");
        }
    }

    /**
     * Left empty, so no row details are logged for failures.
     */
    protected void logFailureDetails(Throwable e, CsvData data, boolean logLastDmlDetails) {
    }

    /**
     * No-op, since Elasticsearch indexes have no auto-increment columns to switch.
     */
    protected void allowInsertIntoAutoIncrementColumns(boolean value, Table table) {
    }

    // if the target table matches a symmetric table name, look up the actual
    // symmetric table object so that
    // insert/update/etc can be called on it and use the default platform

    @Override
    protected Table lookupTableAtTarget(Table sourceTable) {
        // Other tables keep the source definition, which is why execute, delete and update can
        // read key columns from targetTable.
        if (sourceTable != null && isSymmetricTable(sourceTable.getName())) {
            return super.lookupTableAtTarget(sourceTable);
        } else {
            return sourceTable;
        }
    }

    @Override
    protected LoadStatus delete(CsvData data, boolean useConflictDetection) {
        // The index name and column order come from sourceTable; the key list comes from
        // targetTable, which for these tables is the same object.
        Table table=sourceTable;
        GetIndexRequest validateIndex = new GetIndexRequest(table.getNameLowerCase());
        statistics.get(batch).startTimer("LOADMILLIS");
        try {
            if (indexExists == false) {
                indexExists = client.indices().exists(validateIndex, RequestOptions.DEFAULT);
            }
            if (indexExists) {
                List<Column> lookupKeys = null;
                lookupKeys =targetTable
                        .getPrimaryKeyColumnsAsList();
                DeleteByQueryRequest request = new DeleteByQueryRequest(table.getNameLowerCase());
                // pkData is indexed by a column's position in the key list, not in the table,
                // hence the indexOf lookups below.
                String[] pkData = data.getPkData(table);
                BoolQueryBuilder delQuery = new BoolQueryBuilder();

                StringBuilder docId = new StringBuilder();
                // Each key column adds a required match on its lowercased field. The document id,
                // built from the key values in column order as execute does, pins it to the row.
                for (int i = 0; i < table.getColumnCount(); i++) {
                    for (Column col:lookupKeys) {
                        if (table.getColumnNames()[i].equals(col.getName())) {
                            String checkId = table.getColumn(i).getName().toLowerCase();
                            MatchQueryBuilder queryCheck = new MatchQueryBuilder(checkId, pkData[lookupKeys.indexOf(col)])
                                    .operator(Operator.AND);
                            delQuery.must(queryCheck);
                            docId.append(pkData[lookupKeys.indexOf(col)]).append(",");
                        }
                    }
                }
                // Both the field matches and the id must hold, so a document is deleted only if
                // its stored key fields and its id agree. With key ID='42', the query is id:42 AND
                // _id '42'.
                delQuery.must(QueryBuilders.idsQuery().addIds(docId.substring(0, docId.length() - 1)));
                request.setQuery(delQuery);
                BulkByScrollResponse response = client.deleteByQuery(request, RequestOptions.DEFAULT);
                List<BulkItemResponse.Failure> bulkFailures = response.getBulkFailures();
                // Any bulk failure is reported as a conflict for the caller's conflict handling; a
                // query that matched no document still counts as success.
                if (bulkFailures.size() == 0) {
                    return LoadStatus.SUCCESS;
                } else {
                    return LoadStatus.CONFLICT;
                }
            }
        } catch (IOException e) {
            log.error("Failed to delete in ElasticSearch", e);
            throw new RuntimeException(e);

        } finally {
            statistics.get(batch).stopTimer("LOADMILLIS");
        }
        // Reached only when the index does not exist; the row is then reported as a conflict.
        return LoadStatus.CONFLICT;
    }

    @Override
    protected LoadStatus update(CsvData data, boolean applyChangesOnly, boolean useConflictDetection) {
        Table table=sourceTable;
        GetIndexRequest validateIndex = new GetIndexRequest(table.getNameLowerCase());        
        StringBuilder updateScript= new StringBuilder();
        statistics.get(batch).startTimer("LOADMILLIS");
        // Tables whose name contains the configured sync table prefix or the text 'sym' go to the
        // inherited relational update.
        if (table.getName().contains(parameterService.getString("sync.table.prefix")) || table.getName().contains("sym")) {
            return super.update(data, applyChangesOnly, useConflictDetection);
        }
        try {
            if (indexExists == false) {
                indexExists = client.indices().exists(validateIndex, RequestOptions.DEFAULT);
            }
            if (indexExists) {
                boolean isPkChanged = false;
                statistics.get(batch).startTimer("LOADMILLIS");
                
                String[] pkData = data.getPkData(table);
                List<Column> lookupKeys = null;
                lookupKeys =targetTable
                        .getPrimaryKeyColumnsAsList();
                // Both images are read so that doesColumnNeedUpdated can compare new and old
                // values column by column.
                String[] rowData = getRowData(data, CsvData.ROW_DATA);
                String[] oldData =getRowData(data, CsvData.OLD_DATA);
                ArrayList<String> changedColumnNameList=new ArrayList<String>();
                ArrayList<String> changedColumnValueList=new ArrayList<String>();
                ArrayList<Column> changedColumnsList=new ArrayList<Column>();
                
                for (int i = 0; i < targetTable.getColumnCount(); i++) {
                    Column column = targetTable.getColumn(i);
                    if (column != null && doesColumnNeedUpdated(i, column, data, rowData, oldData, applyChangesOnly)) {
                        // A changed column that belongs to the key changes the document id, since
                        // the id is built from the key values.
                        for (Column col:lookupKeys) {
                            if (column.getName().equals(col.getName())) {
                                isPkChanged=true;
                            }
                        }
                        changedColumnNameList.add(column.getName());
                        changedColumnsList.add(column);
                        changedColumnValueList.add(rowData[i]);
                    }
                }
                // A key change cannot be made in place: delete removes the document using the
                // row's key data, and execute indexes the row under its new id. SUCCESS is
                // returned whatever those two calls report.
                if (isPkChanged == true) {
                    delete(data, false);
                    execute(data,null);
                    return LoadStatus.SUCCESS;
                }
                StringBuilder pk=new StringBuilder();
                Map<String, Object> parameters = new HashMap<String, Object>();

                for (int i = 0; i < table.getColumnCount(); i++) {
                    for (Column col:lookupKeys) {
                        if (table.getColumnNames()[i].equals(col.getName())) {
                            // Builds the same comma-joined id as execute, in table column order;
                            // setLength drops the last comma, so '7,EU,' becomes '7,EU'.
                            pk.append(pkData[lookupKeys.indexOf(col)]+",");
                            
                        }
                    }
                }
                pk.setLength(pk.length() - 1);

                
                for (int x=0; x < changedColumnValueList.size(); x++) {
                    // Each changed column becomes one painless assignment that reads its value
                    // from params, so values are never spliced into the script text. For NAME
                    // changed to 'Bo', the script is ctx._source.name = params.name; with params
                    // {name=Bo}.
                    updateScript.append("ctx._source."+ changedColumnNameList.get(x).toLowerCase()+ " = params."+ changedColumnNameList.get(x).toLowerCase() + ";");
                    parameters.put(changedColumnNameList.get(x).toLowerCase(), changedColumnValueList.get(x));
                }
                UpdateRequest request = new UpdateRequest(table.getNameLowerCase(), pk.toString());
                request.script(new Script(ScriptType.INLINE, "painless", updateScript.toString(), parameters));
                // The update addresses the document by id, and only the assigned fields change;
                // all other stored fields keep their values.
                UpdateResponse response = client.update(request, RequestOptions.DEFAULT);
                ReplicationResponse.ShardInfo shardInfo = response.getShardInfo();
                // As in execute, shard failures are logged one by one and turned into a conflict
                // rather than an exception.
                if (shardInfo.getFailed() > 0) {
                    for (ReplicationResponse.ShardInfo.Failure failure : shardInfo.getFailures()) {
                        String reasonForFailure = failure.reason();
                        log.error("Elasticsearch update failure: {} ",reasonForFailure);
                    }
                    return LoadStatus.CONFLICT;
                } else {
                    return LoadStatus.SUCCESS;
                }

            }
        } catch (IOException e) {
            log.error("Failed to update in ElasticSearch", e);
            throw new RuntimeException(e);
        } finally {
            statistics.get(batch).stopTimer("LOADMILLIS");
        }
        // Reached only when the index does not exist, which update reports as success, unlike
        // delete.
        return LoadStatus.SUCCESS;
    }

    /**
     * The client was built for this writer alone, so its connections and I/O threads are released
     * with the writer.
     */
    @Override
    public void close() {
        // Inherited resources are released first; a failure while closing the client is rethrown
        // unchecked.
        super.close();
        try {
            client.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

}
