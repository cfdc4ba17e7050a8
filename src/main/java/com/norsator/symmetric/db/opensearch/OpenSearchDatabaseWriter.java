/*
 * Loads replicated rows into OpenSearch indexes through a REST client that signs each request with
 * AWS Signature V4 for the "es" service, while tables accepted by isSymmetricTable go to the
 * inherited relational writer. The constructor reads the region and access keys from parameters,
 * decrypting values that start with "enc:". Inserts, deletes and updates all address a document
 * whose id is the row's primary key values joined by commas in table column order, so the three
 * must build that id the same way. They share the indexExists flag: once true it is kept, while
 * false it is rechecked, and create overwrites it. Script events on the reload channel turn
 * truncate into dropping and recreating the index, and an unfiltered delete into removing every
 * document.
 */
package com.norsator.symmetric.db.opensearch;

import com.amazonaws.auth.AWS4Signer;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.http.AWSRequestSigningApacheInterceptor;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequestInterceptor;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.support.replication.ReplicationResponse;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.action.update.UpdateResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.CreateIndexRequest;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.MatchQueryBuilder;
import org.elasticsearch.index.query.Operator;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.index.reindex.BulkByScrollResponse;
import org.elasticsearch.index.reindex.DeleteByQueryRequest;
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
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.io.data.writer.DatabaseWriterSettings;
import org.norsator.symmetric.io.data.writer.DynamicDefaultDatabaseWriter;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterConflictResolver;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.util.FormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenSearchDatabaseWriter extends DynamicDefaultDatabaseWriter {
    private final static Logger log = LoggerFactory.getLogger(OpenSearchDatabaseWriter.class);
    /**
     * Built once in the constructor, used by every document operation, and closed in close().
     */
    protected RestHighLevelClient client;
    /**
     * String.matches must match the whole statement and ignores case, so statements starting
     * with "truncate" or "TRUNCATE" are caught.
     */
    private static final String TRUNCATE_PATTERN = "(?i)^(truncate)( table)?.*";
    /**
     * Unlike the truncate pattern this has no (?i) flag, so only statements starting with
     * lower-case "delete from" match.
     */
    private static final String DELETE_PATTERN = "^(delete from).*";
	/**
	 * Cached result of the index-exists check: while false, each operation asks the server again,
	 * and once true the request is skipped.
	 */
	protected boolean indexExists;	
	protected String awsAccessKey;
	protected String awsSecretKey;
	protected String awsRegion;
	protected IParameterService parameterService;
    /**
     * targetPlatform must be an OpenSearchPlatform, since its URL is read through a cast.
     */
    public OpenSearchDatabaseWriter(IDatabasePlatform symmetricPlatform,
            IDatabasePlatform targetPlatform, String prefix, IDatabaseWriterConflictResolver conflictResolver, DatabaseWriterSettings settings, IParameterService parameterService, ISecurityService securityService) {
        super(symmetricPlatform, targetPlatform, prefix, conflictResolver, settings);
        this.parameterService = parameterService;
		String url_endpoint = ((OpenSearchPlatform) targetPlatform).getUrl();
		String region = parameterService.getString("target.db.aws.region");

		String activeKey = parameterService.getString("opensearch.load.aws.access.key");
		// Only the text after the "enc:" prefix is decrypted; values without the prefix are used
		// as given.
		if (activeKey != null && activeKey.startsWith("enc:")) {
			activeKey = securityService.decrypt(activeKey.substring("enc:".length()));
		}
		
		String secretKey = parameterService.getString("opensearch.load.aws.secret.key");
		if (secretKey != null && secretKey.startsWith("enc:")) {
			secretKey = securityService.decrypt(secretKey.substring("enc:".length()));
		}
		
		awsAccessKey = activeKey;
		awsSecretKey = secretKey;
		awsRegion = region;
		BasicAWSCredentials awsCreds = new BasicAWSCredentials(awsAccessKey, awsSecretKey);
		AWSCredentialsProvider credentialsProvider = new AWSStaticCredentialsProvider(awsCreds);
		
		AWS4Signer signer = new AWS4Signer();
		signer.setServiceName("es");
		signer.setRegionName(awsRegion);
		
		// Added last in the interceptor chain, so the signature is computed over the request as it
		// is finally built.
		HttpRequestInterceptor interceptor = new AWSRequestSigningApacheInterceptor("es", signer, credentialsProvider);
		client = new RestHighLevelClient(RestClient.builder(HttpHost.create(url_endpoint))
		    .setHttpClientConfigCallback(hacb -> hacb.addInterceptorLast(interceptor)));        
	}
    
    
	/**
	 * Only tables accepted by isSymmetricTable need the inherited statement preparation; documents
	 * are written through the client.
	 */
	protected void prepare() {
        if (isSymmetricTable(targetTable)) {
            super.prepare();
        }
    }
    
    /**
     * Does nothing, for any SQL.
     */
    protected void prepare(String sql, CsvData data) {
    	
    }
    
	@Override

	public int prepareAndExecute(String sql, CsvData data) {
		return 1;
	}	
    
	@Override
	protected int execute(CsvData data, String[] values) {
        if (isSymmetricTable(targetTable)) {
            return super.execute(data, values);
        }
        
        // Stopped in the finally block, so the time is recorded on success and on exceptions
        // alike.
        statistics.get(batch).startTimer("LOADMILLIS");
		Table table = sourceTable;
		GetIndexRequest validateIndex = new GetIndexRequest(table.getNameLowerCase());
		 
		try {
			if (Boolean.FALSE.equals(indexExists)) {
				indexExists = client.indices().exists(validateIndex, RequestOptions.DEFAULT);
			}
			if (!indexExists) {
				throw new RuntimeException("Index " + table.getNameLowerCase() + " does not exist.");
			}
				
			// DELETE events carry their values in OLD_DATA rather than ROW_DATA.
			String[] rowData = data.getParsedData(CsvData.ROW_DATA);
			if (data.getDataEventType() == DataEventType.DELETE) {
				rowData = data.getParsedData(CsvData.OLD_DATA);
			}
			
			// Key columns come from targetTable while columns are read from sourceTable;
			// lookupTableAtTarget returns the source table itself for these tables, so contains
			// finds the same Column objects.
			List<Column> lookupKeys = targetTable.getPrimaryKeyColumnsAsList();
			StringBuilder primaryKeys = new StringBuilder();

			XContentBuilder builder = XContentFactory.jsonBuilder();
			
			builder.startObject();
			// Values are taken by position, so rowData must follow sourceTable's column order;
			// field names are lower-cased and values stay strings.
			for (int i = 0; i < table.getColumnCount(); i++) {
				Column column = table.getColumn(i);
				builder.field(column.getName().toLowerCase(), rowData[i]);
				
				// Example: key columns ID = 7 and REGION = "eu" give "7,eu," and the trailing
				// comma is cut to "7,eu"; with no key columns, substring(0, -1) throws
				// StringIndexOutOfBoundsException.
				if (lookupKeys.contains(column)) {
					primaryKeys.append(rowData[i]);
					primaryKeys.append(",");
				}										
			}
			builder.endObject();
			// With an explicit id, indexing a row whose key already exists replaces that document
			// instead of adding another.
			IndexRequest request = new IndexRequest(table.getNameLowerCase()).id(primaryKeys.substring(0, primaryKeys.length()-1));
			request.source(builder);
			
			ReplicationResponse.ShardInfo shardInfo;

            
            try {
            	IndexResponse response = client.index(request, RequestOptions.DEFAULT);
            	shardInfo = response.getShardInfo();
        	} catch (IOException e) {
                // The outer catch turns this into an unchecked RuntimeException.
                throw new IOException("Failed to insert into OpenSearch", e);
            }

			// Shard failures are logged and reported as zero rows written rather than thrown.
			if (shardInfo.getFailed() > 0) 
			
            {
                for (ReplicationResponse.ShardInfo.Failure failure :
                    shardInfo.getFailures()) {
                    log.error("Failed to insert in OpenSearch: {} ", failure.reason());
                }

                return 0;
            }
			
			return 1;
		} catch (IOException e1) {
			throw new RuntimeException(e1);
		} finally {
		    statistics.get(batch).stopTimer("LOADMILLIS");
		}
	}

    /**
     * Reads the table XML from the first ROW_DATA value and creates an index named after the
     * table; returns false when that index already exists and true after creating it.
     */
    protected boolean create(CsvData data) {
        String xml = null;
        try {
            Table indexTable = sourceTable;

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
    		// Refreshes the shared flag so later operations in the batch see the current answer.
    		indexExists = client.indices().exists(validateIndex, RequestOptions.DEFAULT);
    		if (indexExists) {
    			return false;
    		}
    		
    		log.info("About to create index using the following definition: {}", xml);
    			
            // The request carries only the index name; the parsed table model is not sent.
            CreateIndexRequest createrequest =
                    new CreateIndexRequest(indexTable.getNameLowerCase());

            try {

                client.indices().create(createrequest, RequestOptions.DEFAULT);
        	} catch (IOException e) {
                log.error("Failed to create in OpenSearch", e);
                throw new RuntimeException(e);
            }
            
            // Clears the platform's cached table models so later lookups read them again.
            getTargetPlatform().resetCachedTableModel();
            
            statistics.get(batch).increment("CREATECOUNT");
            return true;                        
        } catch (RuntimeException ex) {
            log.error("Failed to alter table using the following xml: " + xml, ex);
            throw ex;
        } catch (IOException e1) {

            log.error("Failed to alter in OpenSearch", e1);
            throw new RuntimeException(e1);

        } finally {
            statistics.get(batch).stopTimer("LOADMILLIS");
        }
    }
			
	/**
	 * Runs each statement of the script only by placeholder substitution and two reload-channel
	 * cases; any other statement has no effect on OpenSearch, and true is returned unless an
	 * exception is thrown.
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

                    // With neither table set, only the nodeId placeholder is substituted and
                    // neither OpenSearch branch runs.
                    Table table = targetTable != null ? targetTable :sourceTable;
                    sql = FormatUtils.replace("nodeId", batch.getTargetNodeId(), sql);
                    if (table != null) {
                        sql = FormatUtils.replace("catalogName", quoteString(table.getCatalog()), sql);
                        sql = FormatUtils.replace("schemaName", quoteString(table.getSchema()), sql);
                        sql = FormatUtils.replace("tableName", quoteString(table.getName()), sql);
                        DatabaseInfo info = getPlatform().getDatabaseInfo();
                        // The delimiter token is used only when delimited identifier mode is on;
                        // otherwise names are joined without quotes.
                        String quote = getPlatform().getDdlBuilder().isDelimitedIdentifierModeOn() ? info.getDelimiterToken() : "";
                        sql = FormatUtils.replace("fullTableName",
                                table.getQualifiedTableName(quote, info.getCatalogSeparator(), info.getSchemaSeparator()), sql);
                        // Statements for this table are skipped by both branches below; the
                        // comparison is against the lower-cased table name.
                        String old38CompatibilityTable = "sym_node";
                        //BEGIN OPENSEARCH SPECIFIC CODE
						Table indexTable = sourceTable;
						// Example: "truncate table orders" and "TRUNCATE orders" both match; the
						// index is deleted and recreated under the same name with no settings or
						// mappings from before.
						if ("reload".equals(batch.getChannelId()) && sql.matches(TRUNCATE_PATTERN) && !(table.getNameLowerCase().equals(old38CompatibilityTable))) {
						DeleteIndexRequest deleterequest =
						       new DeleteIndexRequest(indexTable.getNameLowerCase());
				    	CreateIndexRequest createrequest =
			                    			        new CreateIndexRequest(indexTable.getNameLowerCase());

								try {
							        client.indices().delete(deleterequest, RequestOptions.DEFAULT);
    	
									client.indices().create(createrequest, RequestOptions.DEFAULT);
								} catch (IOException e) {
							        log.error("Failed to truncate in OpenSearch", e);
							        throw new RuntimeException(e);
								}

						} else if ("reload".equals(batch.getChannelId()) && sql.matches(DELETE_PATTERN) && !(sql.toUpperCase().contains("WHERE")) && !(table.getNameLowerCase().equals(old38CompatibilityTable))) {
    			
				    		GetIndexRequest validateIndex = new GetIndexRequest(indexTable.getNameLowerCase());
				    		
						    try {

								if (Boolean.FALSE.equals(indexExists)) {
									indexExists = client.indices().exists(validateIndex, RequestOptions.DEFAULT);
								}
								
        						// A missing index leaves nothing to purge, so the statement is
        						// skipped.
        						if (indexExists) {
    	        					DeleteByQueryRequest request = 
									  new DeleteByQueryRequest(indexTable.getNameLowerCase());
    	    						request.setQuery(QueryBuilders.matchAllQuery());
        							client.deleteByQuery(request, RequestOptions.DEFAULT);
				    			}
    			
        					} catch (IOException e) {

            					log.error("Failed to purge in OpenSearch", e);
            					throw new RuntimeException(e);

        					}        					
					    }
						
						//END OPENSEARCH SPECIFIC CODE

                    }
                } finally {
                    if (newTransaction != null) {
                        newTransaction.close();
                    }
                }
            }

            // Counted once per script, however many statements it holds.
            statistics.get(batch).increment("SQLCOUNT");
            statistics.get(batch).increment("SQLROWSAFFECTEDCOUNT", count);
            return true;

		} finally {
			statistics.get(batch).stopTimer("LOADMILLIS");
			
		}
	}
	
    /**
     * Does nothing, so no row details are logged here on failure.
     */
    protected void logFailureDetails(Throwable e, CsvData data, boolean logLastDmlDetails) {}

	/**
	 * Does nothing for any table.
	 */
	protected void allowInsertIntoAutoIncrementColumns(boolean value,
			Table table) {
		
	}


	/**
	 * Tables not accepted by isSymmetricTable are returned unchanged, so targetTable is the same
	 * object as sourceTable and no metadata is read from OpenSearch.
	 */
	@Override
	protected Table lookupTableAtTarget(Table sourceTable) {

        if (sourceTable != null && isSymmetricTable(sourceTable)) {
            return super.lookupTableAtTarget(sourceTable);
        } else {
            return sourceTable;
        }
	}
	
	/**
	 * Deletes by matching every primary key field and the document id that execute builds. Any
	 * bulk failure gives CONFLICT. Deleting no documents still gives SUCCESS.
	 */
	protected LoadStatus delete(CsvData data, boolean useConflictDetection) {
		Table table = sourceTable;
		GetIndexRequest validateIndex = new GetIndexRequest(table.getNameLowerCase());
		statistics.get(batch).startTimer("LOADMILLIS");
		 
		try {
			if (Boolean.FALSE.equals(indexExists)) {
				indexExists = client.indices().exists(validateIndex, RequestOptions.DEFAULT);
			}
			
			if (indexExists) {
				List<Column> lookupKeys = null;
				lookupKeys = targetTable.getPrimaryKeyColumnsAsList();

				DeleteByQueryRequest request = 
				  new DeleteByQueryRequest(table.getNameLowerCase());
	    		
	    		// pkData follows the order of lookupKeys, hence the indexOf lookups below.
	    		String[] pkData = data.getPkData(table);	    		
	    		
	    		BoolQueryBuilder delQuery= new BoolQueryBuilder();	    		
	    		StringBuilder docId = new StringBuilder();
	    		
	    		// Looping over table columns appends key values in column order, giving the same
	    		// id that execute builds, e.g. "7,eu".
	    		for (int i=0;i<table.getColumnCount();i++) {
					for (Column col :
						lookupKeys) {	    			
		    			if (table.getColumnNames()[i].equals(col.getName())) {   
		    				String checkId = table.getColumn(i).getName().toLowerCase();
		    				// Every key field must match and the id query must also match, so only
		    				// the document with that exact id and values is removed.
		    				MatchQueryBuilder queryCheck = new MatchQueryBuilder(checkId, pkData[lookupKeys.indexOf(col)]).operator(Operator.AND);
		    				delQuery.must(queryCheck);
		    				docId.append(pkData[lookupKeys.indexOf(col)]).append(",");
		    			}
	    			}

	    		}
	    		delQuery.must(QueryBuilders.idsQuery().addIds(docId.substring(0, docId.length() - 1)));
	    		request.setQuery(delQuery);

		    	BulkByScrollResponse response = client.deleteByQuery(request, RequestOptions.DEFAULT);

    			
	    		List <?extends BulkItemResponse.Failure> bulkFailures = response.getBulkFailures();

					if (bulkFailures.isEmpty()) {
						return LoadStatus.SUCCESS;			
					} else {
						return LoadStatus.CONFLICT;
					}
			}
		} catch (IOException e1) {

            log.error("Failed to delete in OpenSearch", e1);
            throw new RuntimeException(e1);

	        } finally {
	            statistics.get(batch).stopTimer("LOADMILLIS");
	        }
		// Reached only when the index does not exist.
		return LoadStatus.CONFLICT;
	}
	
	protected LoadStatus update(CsvData data, boolean applyChangesOnly, boolean useConflictDetection) {
		Table table = sourceTable;
		GetIndexRequest validateIndex = new GetIndexRequest(table.getNameLowerCase());
		StringBuilder updateScript = new StringBuilder();
		statistics.get(batch).startTimer("LOADMILLIS");
		if (table.getName().contains(parameterService.getString("sync.table.prefix"))) {
			super.update(data, applyChangesOnly, useConflictDetection);
		}
		
		try {
			if (Boolean.FALSE.equals(indexExists)) {
				indexExists = client.indices().exists(validateIndex, RequestOptions.DEFAULT);
			}
			
			if (indexExists) {
				boolean isPkChanged = false;
				statistics.get(batch).startTimer("LOADMILLIS");
    		
				String[] pkData = data.getPkData(table);
    		
				List<Column> lookupKeys = null;
				lookupKeys = targetTable.getPrimaryKeyColumnsAsList();
    			    		
				String[] rowData = getRowData(data, "rowData");
				String[] oldData = getRowData(data, "oldData");
	    	        
				ArrayList<String> changedColumnNameList = new ArrayList<String>();
				ArrayList<String> changedColumnValueList = new ArrayList<String>();    	        	
				ArrayList<Column> changedColumnsList = new ArrayList<Column>();
    			    		
				// Values are read by column position from rowData, so it must follow targetTable's
				// column order.
				for (int i = 0; i < targetTable.getColumnCount(); i++) {
					Column column = targetTable.getColumn(i);
					if (column != null && doesColumnNeedUpdated(i, column, data, rowData, oldData, applyChangesOnly)) {

						for (Column col :
							lookupKeys) {
	    	    			
							// Changing any key column changes the document id, which an in-place
							// update cannot do.
							if (column.getName().equals(col.getName())) {
								isPkChanged = true;
							}
						}
						
						changedColumnNameList.add(column.getName());
						changedColumnsList.add(column);
						changedColumnValueList.add(rowData[i]);

					}
				}
					    		
				// The old document is removed by its old key values, and execute indexes the new
				// row from ROW_DATA under the new id; their results are not checked and SUCCESS is
				// returned.
				if (isPkChanged) {
					delete(data, false);
					execute(data, null);    
					return LoadStatus.SUCCESS;
				}

				StringBuilder pk = new StringBuilder();
	
				Map<String, Object> parameters = new HashMap<>();
	    			
				// Builds the document id the same way as execute, in table column order, e.g.
				// "7,eu".
				for (int i=0;i<table.getColumnCount();i++) {
					for (Column col :
						lookupKeys) {	    			
	    	    			if (table.getColumnNames()[i].equals(col.getName())) {
	    	    				pk.append(pkData[lookupKeys.indexOf(col)] + ",");
	    	    			}

	    				}
	    			}    			
				pk.setLength(pk.length()-1);				

				// Values go in as script parameters instead of into the script text; example: NAME
				// changed to "Bob" gives "ctx._source.name = params.name" with params {name:
				// "Bob"}.
				for (int x=0; x<changedColumnValueList.size(); x++) {
					updateScript.append("ctx._source." + changedColumnNameList.get(x).toLowerCase() + 
					 " = params." + changedColumnNameList.get(x).toLowerCase());

					parameters.put(changedColumnNameList.get(x).toLowerCase(), changedColumnValueList.get(x));	    				
				}	    				
	    			
				UpdateRequest request = new UpdateRequest(table.getNameLowerCase(), pk.toString());
				request.script(new Script(ScriptType.INLINE, "painless",updateScript.toString(), parameters));
				UpdateResponse response = client.update(request, RequestOptions.DEFAULT);
				
				ReplicationResponse.ShardInfo shardInfo = response.getShardInfo();
				// Shard failures are logged and reported as a conflict rather than thrown.
				if (shardInfo.getFailed() > 0) 
					
		            {
		                for (ReplicationResponse.ShardInfo.Failure failure :
		                    shardInfo.getFailures()) {
		                    log.error("OpenSearch update failure: {} ", failure.reason());
		                }
		
		                return LoadStatus.CONFLICT;
		            }
					
			        return LoadStatus.SUCCESS;

					    		
			} // end if index exists
		} catch (IOException e1) {

            log.error("Failed to update in OpenSearch", e1);
            throw new RuntimeException(e1);

        } finally {
            statistics.get(batch).stopTimer("LOADMILLIS");
        }
		// A missing index gives CONFLICT here, as in delete.
		return LoadStatus.CONFLICT;
	} // end update method 

	/**
	 * The client was built for this writer alone, so its connections and I/O threads are released
	 * with the writer.
	 */
	@Override
	public void close() {
		// The base writer is closed before the client.
		super.close();
		try {
			client.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	} // end class
