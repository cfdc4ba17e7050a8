package com.norsator.symmetric.console.ui.common;

import com.norsator.symmetric.console.model.NodeEngine;
import com.norsator.symmetric.db.elasticsearch.ElasticSearchPlatformFactory;
import com.norsator.symmetric.db.rabbitmq.RabbitMqPlatform;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.server.Command;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.commons.lang3.mutable.MutableInt;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.platform.JdbcDatabasePlatformFactory;
import org.norsator.db.platform.mssql.MsSql2000DatabasePlatform;
import org.norsator.db.sql.ISqlRowMapper;
import org.norsator.db.sql.Row;
import org.norsator.db.sql.SqlTemplateSettings;
import org.norsator.db.util.BasicDataSourceFactory;
import org.norsator.db.util.ResettableBasicDataSource;
import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.util.ModuleManager;
import org.norsator.symmetric.util.PropertiesUtil;
import org.norsator.symmetric.web.SymmetricEngineHolder;
import org.norsator.symmetric.wrapper.JavaAgent;
import org.norsator.util.AppUtils;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseSetupUtils {
    
    public static final String OPTION_CDC_TRIGGER_BASED = "Trigger-based";
    public static final String OPTION_CDC_LOG_BASED = "Log-based";
    public static final String OPTION_CDC_TIME_BASED = "Time-based (read-only)";
    public static final String OPTION_CDC_NONE = "None (write-only)"; 

    public static final DatabaseType ASE = new DatabaseType("Sybase ASE", false, false, false,
            true, false);
    public static final DatabaseType SQLANYWHERE = new DatabaseType("Sybase SQL Anywhere");
    public static final DatabaseType INFORMIX = new DatabaseType("Informix");
    public static final DatabaseType DB2 = new DatabaseType("DB2 UDB & z/OS");
    public static final DatabaseType DB2AS400 = new DatabaseType("DB2 AS/400", false, false, true,
            false, false);
    public static final DatabaseType POSTGRE_SQL = new DatabaseType("PostgreSQL", false, false,
            true, true, true);
    public static final DatabaseType GREENPLUM = new DatabaseType("Greenplum", true, false,
            false, false, false, false);
    public static final DatabaseType INTERBASE = new DatabaseType("Interbase");
    public static final DatabaseType FIREBIRD = new DatabaseType("Firebird");
    public static final DatabaseType SQL_SERVER = new DatabaseType("SQL Server", false, false,
            true, true, false);
    public static final DatabaseType SQL_SERVER_AZURE = new DatabaseType("SQL Server Azure", false,
            false, true, true, false);
    public static final DatabaseType H2 = new DatabaseType("H2");
    public static final DatabaseType HSQLDB = new DatabaseType("HSQLDB");
    public static final DatabaseType DERBY = new DatabaseType("Derby (Apache DB)");
    public static final DatabaseType ORACLE = new DatabaseType("Oracle", false, false, true, true,
            false);
    public static final DatabaseType MY_SQL = new DatabaseType("MySQL", false, false, true, true,
            false);
    public static final DatabaseType SQLITE = new DatabaseType("SQLite");
    public static final DatabaseType MARIADB = new DatabaseType("MariaDB", false, false, true, true,
            false);
    public static final DatabaseType REDSHIFT = new DatabaseType("Redshift", false, true, false,
            true, false, false);
    public static final DatabaseType VOLTDB = new DatabaseType("VoltDB", true, false, false, false,
            false, false);
    public static final DatabaseType NUODB = new DatabaseType("NuoDB");
    public static final DatabaseType TIBERO = new DatabaseType("Tibero");
    public static final DatabaseType RAIMA = new DatabaseType("Raima");
    public static final DatabaseType CASSANDRA = new DatabaseType("Cassandra", true, false, false,
            false, false, false);
    public static final DatabaseType KAFKA = new DatabaseType("Kafka", true, true, false, false,
            false, false);
    public static final DatabaseType RABBITMQ = new DatabaseType("Rabbit MQ", true, true, false,
            false, false, false);;
    public static final DatabaseType ELASTICSEARCH = new DatabaseType("Elasticsearch", true, false,
            false, true, true, false);
    public static final DatabaseType OPENSEARCH = new DatabaseType("Opensearch", true, true, false,
            true, true, false);;
    public static final DatabaseType SNOWFLAKE = new DatabaseType("Snowflake", false, true, true,
            true, false, false);
    public static final DatabaseType HBASE = new DatabaseType("HBase", true, false, false, false,
            false, false);
    public static final DatabaseType HANA = new DatabaseType("SAP Hana", false, false, false, false,
            false);
    public static final DatabaseType BIGQUERY = new DatabaseType("Google Big Query", true, true,
            false, true, true, false);
    public static final DatabaseType TERADATA = new DatabaseType("Teradata", true, false, false,
            false, false, false);
    public static final DatabaseType IGNITE = new DatabaseType("Ignite", true, false, false, false,
            false, false);
    public static final DatabaseType INGRES = new DatabaseType("Ingres");
    public static final DatabaseType MONGO = new DatabaseType("MongoDB Atlas", false, true, true,
            true, true, false);
    public static final DatabaseType COSMOS = new DatabaseType("Cosmos", false, false, true, false,
            false, false);
    public static final DatabaseType S3 = new DatabaseType("Amazon S3", true, true, false, false,
            false, false);;
    public static final DatabaseType SINGLESTORE = new DatabaseType("SingleStore", false, false,
          true, true, true, false);
    public static final DatabaseType OPENEDGE = new DatabaseType("Progress OpenEdge");
    public static final DatabaseType EXASOL = new DatabaseType("Exasol", true, false, false, false,
          false, false);
    public static final DatabaseType SPARKSQL = new DatabaseType("SparkSQL", true, false, false, false,
            false, false);
    public static final DatabaseType DATABRICKS = new DatabaseType("Databricks", true, false, false,
            false, false, false);;

    /**
     * These TreeMaps iterate in alphabetical order of the type names, whatever order the entries
     * are put in.
     */
    public static final Map<DatabaseType, String> databaseToDriverMap = new TreeMap<DatabaseType, String>();
    /**
     * Several types share a module: PostgreSQL and Greenplum use "postgres", both DB2 types use
     * "db2", and both Sybase types use "sybase". Installing the module for one covers the other.
     */
    public static final Map<DatabaseType, String> databaseModuleIds = new TreeMap<DatabaseType, String>();;
    public static final Map<DatabaseType, String> databaseToSampleUrlMap = new TreeMap<DatabaseType, String>();
    public static final Map<DatabaseType, String> databaseToDefaultPortMap = new TreeMap<DatabaseType, String>();
    public static final Map<DatabaseType, String> databaseToValidationQueryMap = new TreeMap<DatabaseType, String>();
    public static final Map<DatabaseType, String> databaseConnectionProperties = new TreeMap<DatabaseType, String>();;
    public static final Map<DatabaseType, String> databaseInitSqlProperties = new TreeMap<DatabaseType, String>();;
    public static final Map<DatabaseType, String> synchronizedJobsProperties = new TreeMap<DatabaseType, String>();;

    /**
     * A LinkedHashMap keeps insertion order, so this map lists Oracle, MySQL, SQL Server and
     * PostgreSQL first, then the rest.
     */
    public static final Map<DatabaseType, String> databaseNameMap = new LinkedHashMap<DatabaseType, String>();

    /**
     * This is the service-name form of the Oracle URL, as opposed to the SID form in the sample
     * map.
     */
    public final static String ORACLE_SAMPLE_URL_WITH_SERVICE_NAME = "jdbc:oracle:thin:@//127.0.0.1:1521/databasename";

    static final Logger log = LoggerFactory.getLogger(DatabaseSetupUtils.class);

    static {
        
        databaseToDriverMap.put(MY_SQL, "com.mysql.cj.jdbc.Driver");
        databaseToDriverMap.put(MARIADB, "org.mariadb.jdbc.Driver");
        databaseToDriverMap.put(ORACLE, "oracle.jdbc.driver.OracleDriver");
        databaseToDriverMap.put(DERBY, "org.apache.derby.jdbc.EmbeddedDriver");
        databaseToDriverMap.put(HSQLDB, "org.hsqldb.jdbcDriver");
        databaseToDriverMap.put(H2, "org.h2.Driver");
        databaseToDriverMap.put(SQL_SERVER, "com.microsoft.sqlserver.jdbc.SQLServerDriver");
        databaseToDriverMap.put(SQL_SERVER_AZURE, "com.microsoft.sqlserver.jdbc.SQLServerDriver");
        databaseToDriverMap.put(FIREBIRD, "org.firebirdsql.jdbc.FBDriver");
        databaseToDriverMap.put(INTERBASE, "interbase.interclient.Driver");
        databaseToDriverMap.put(POSTGRE_SQL, "org.postgresql.Driver");
        databaseToDriverMap.put(GREENPLUM, "org.postgresql.Driver");
        databaseToDriverMap.put(DB2, "com.ibm.db2.jcc.DB2Driver");
        databaseToDriverMap.put(DB2AS400, "com.ibm.as400.access.AS400JDBCDriver");
        databaseToDriverMap.put(INFORMIX, "com.informix.jdbc.IfxDriver");
        databaseToDriverMap.put(ASE, "com.sybase.jdbc4.jdbc.SybDriver");
        databaseToDriverMap.put(SQLANYWHERE, "com.sybase.jdbc4.jdbc.SybDriver");
        databaseToDriverMap.put(SQLITE, "org.sqlite.JDBC");
        databaseToDriverMap.put(REDSHIFT, "com.amazon.redshift.jdbc42.Driver");
        databaseToDriverMap.put(VOLTDB, "org.voltdb.jdbc.Driver");
        databaseToDriverMap.put(TIBERO, "com.tmax.tibero.jdbc.TbDriver");
        databaseToDriverMap.put(NUODB, "com.nuodb.jdbc.Driver");
        databaseToDriverMap.put(RAIMA, "com.raima.rdm.jdbc.RDMDriver");
        databaseToDriverMap.put(CASSANDRA, "com.datastax.driver.core.Cluster");
        databaseToDriverMap.put(KAFKA, "org.apache.kafka.clients.producer.KafkaProducer");
        databaseToDriverMap.put(RABBITMQ, "com.rabbitmq.client.ConnectionFactory");
        databaseToDriverMap.put(ELASTICSEARCH, "org.elasticsearch.client.core.MainRequest");
        databaseToDriverMap.put(OPENSEARCH, "org.opensearch.client.RestClientBuilder");
        databaseToDriverMap.put(SNOWFLAKE, "net.snowflake.client.jdbc.SnowflakeDriver");
        databaseToDriverMap.put(HBASE, "org.apache.phoenix.jdbc.PhoenixDriver");
        databaseToDriverMap.put(HANA, "com.sap.db.jdbc.Driver");
        databaseToDriverMap.put(BIGQUERY, "com.google.cloud.bigquery.BigQuery");
        databaseToDriverMap.put(TERADATA, "com.teradata.jdbc.TeraDriver");
        databaseToDriverMap.put(IGNITE, "org.apache.ignite.IgniteJdbcThinDriver");
        databaseToDriverMap.put(INGRES, "com.ingres.jdbc.IngresDriver");
        databaseToDriverMap.put(MONGO, "com.mongodb.client.MongoClient");
        databaseToDriverMap.put(COSMOS, "com.azure.cosmos.models.CosmosBulkOperations");
        databaseToDriverMap.put(S3, "com.amazonaws.services.s3.AmazonS3");
        databaseToDriverMap.put(SINGLESTORE, "com.singlestore.jdbc.Driver");
        databaseToDriverMap.put(OPENEDGE, "com.ddtek.jdbc.openedge.OpenEdgeDriver");
        databaseToDriverMap.put(EXASOL, "com.exasol.jdbc.EXADriver");
        databaseToDriverMap.put(SPARKSQL, "org.apache.hive.jdbc.HiveDriver");
        databaseToDriverMap.put(DATABRICKS, "com.databricks.client.jdbc.Driver");

        databaseModuleIds.put(MY_SQL, "mysql");
        databaseModuleIds.put(MARIADB, "mariadb");
        databaseModuleIds.put(ORACLE, "oracle");
        databaseModuleIds.put(DERBY, "derby");
        databaseModuleIds.put(HSQLDB, "hsqldb");
        databaseModuleIds.put(H2, "h2");
        databaseModuleIds.put(SQL_SERVER, "mssql");
        databaseModuleIds.put(SQL_SERVER_AZURE, "azure");
        databaseModuleIds.put(FIREBIRD, "firebird");
        databaseModuleIds.put(INTERBASE, "interbase");
        databaseModuleIds.put(POSTGRE_SQL, "postgres");
        databaseModuleIds.put(GREENPLUM, "postgres");
        databaseModuleIds.put(DB2, "db2");
        databaseModuleIds.put(DB2AS400, "db2");
        databaseModuleIds.put(INFORMIX, "informix");
        databaseModuleIds.put(IGNITE, "ignite");
        databaseModuleIds.put(ASE, "sybase");
        databaseModuleIds.put(SQLANYWHERE, "sybase");
        databaseModuleIds.put(SQLITE, "sqlite");
        databaseModuleIds.put(REDSHIFT, "redshift");
        databaseModuleIds.put(VOLTDB, "voltdb");
        databaseModuleIds.put(TIBERO, "tibero");
        databaseModuleIds.put(NUODB, "nuodb");
        databaseModuleIds.put(RAIMA, "raima");
        databaseModuleIds.put(CASSANDRA, "cassandra");
        databaseModuleIds.put(KAFKA, "kafka");
        databaseModuleIds.put(RABBITMQ, "rabbitmq");
        databaseModuleIds.put(ELASTICSEARCH, "elasticsearch");
        databaseModuleIds.put(OPENSEARCH, "opensearch");
        databaseModuleIds.put(SNOWFLAKE, "snowflake");
        databaseModuleIds.put(HBASE, "hbase");
        databaseModuleIds.put(HANA, "hana");
        databaseModuleIds.put(BIGQUERY, "bigquery");
        databaseModuleIds.put(TERADATA, "teradata");
        databaseModuleIds.put(INGRES, "ingres");
        databaseModuleIds.put(MONGO, "mongodb");
        databaseModuleIds.put(COSMOS, "cosmos");
        databaseModuleIds.put(S3, "S3");
        databaseModuleIds.put(SINGLESTORE, "singlestore");
        databaseModuleIds.put(OPENEDGE, "openedge");
        databaseModuleIds.put(EXASOL, "exasol");
        databaseModuleIds.put(SPARKSQL, "sparksql");
        databaseModuleIds.put(DATABRICKS, "databricks");

        databaseToSampleUrlMap
                .put(MY_SQL,
                        "jdbc:mysql://localhost:3306/databasename?tinyInt1isBit=false&zeroDateTimeBehavior=convertToNull&useSSL=false&allowPublicKeyRetrieval=true");
        databaseToSampleUrlMap.put(MARIADB,
                "jdbc:mariadb://localhost:3306/databasename?tinyInt1isBit=false");
        databaseToSampleUrlMap.put(ORACLE, "jdbc:oracle:thin:@127.0.0.1:1521:databasename");
        databaseToSampleUrlMap.put(DERBY, "jdbc:derby:databasename;create=true");
        databaseToSampleUrlMap.put(HSQLDB, "jdbc:hsqldb:file:databasename;shutdown=true");
        databaseToSampleUrlMap.put(H2, "jdbc:h2:file:./databasename;LOCK_TIMEOUT=60000;WRITE_DELAY=0");
        databaseToSampleUrlMap
                .put(SQL_SERVER,
                        "jdbc:sqlserver://localhost:1433;databasename=databasename;ApplicationName=SymmetricDS;sendTimeAsDateTime=false;encrypt=false;socketTimeout=3660000");
        databaseToSampleUrlMap
                .put(SQL_SERVER_AZURE,
                        "jdbc:sqlserver://localhost:1433;databasename=databasename;ApplicationName=SymmetricDS;sendTimeAsDateTime=false;encrypt=false;socketTimeout=3660000");
        databaseToSampleUrlMap.put(FIREBIRD,
                "jdbc:firebirdsql://localhost:3050/databasename?encoding=none");
        databaseToSampleUrlMap.put(INTERBASE,
                "jdbc:interbase://localhost:3070//opt/interbase/data/databasename.gdb");
        databaseToSampleUrlMap
                .put(POSTGRE_SQL,
                        "jdbc:postgresql://localhost:5432/databasename?protocolVersion=3&ApplicationName=SymmetricDS&stringtype=unspecified&socketTimeout=3660&tcpKeepAlive=true");
        databaseToSampleUrlMap.put(GREENPLUM, "jdbc:postgresql://localhost/databasename");
        databaseToSampleUrlMap.put(DB2, "jdbc:db2://localhost:50000/databasename");
        databaseToSampleUrlMap.put(DB2AS400, "jdbc:as400://localhost/databasename;libraries=myschema");
        databaseToSampleUrlMap.put(INFORMIX,
                "jdbc:informix-sqli://localhost:9088/databasename:INFORMIXSERVER=ol_ids_1150_1");
        databaseToSampleUrlMap.put(ASE, "jdbc:sybase:Tds:localhost:5000/databasename");
        databaseToSampleUrlMap.put(SQLANYWHERE, "jdbc:sybase:Tds:localhost:2638/databasename");
        databaseToSampleUrlMap.put(SQLITE, "jdbc:sqlite:databasename");
        databaseToSampleUrlMap.put(REDSHIFT, "jdbc:redshift://endpoint:5439/databasename");
        databaseToSampleUrlMap.put(VOLTDB, "jdbc:voltdb://localhost:21212");
        databaseToSampleUrlMap.put(TIBERO, "jdbc:tibero:thin:@localhost:8629:servicename");
        databaseToSampleUrlMap.put(NUODB,
                "jdbc:com.nuodb://localhost/databasename?schema=databasename&clientInfo=symds");
        databaseToSampleUrlMap.put(RAIMA, "jdbc:raima:rdm://localhost/databasename?lock timeout=600");
        databaseToSampleUrlMap.put(CASSANDRA, "cassandra://localhost");
        databaseToSampleUrlMap.put(KAFKA, "localhost:9092");
        databaseToSampleUrlMap.put(RABBITMQ, "amqp://localhost:5672/%2F");
        databaseToSampleUrlMap.put(ELASTICSEARCH, "http://localhost:9200");
        databaseToSampleUrlMap.put(OPENSEARCH, "https://search-domainname.region.es.amazonaws.com");
        databaseToSampleUrlMap
                .put(SNOWFLAKE,
                        "jdbc:snowflake://<account_name>.snowflakecomputing.com/?db=<database>&warehouse=<warehouse>&JDBC_QUERY_RESULT_FORMAT=JSON");
        databaseToSampleUrlMap.put(HBASE, "jdbc:phoenix:localhost");
        databaseToSampleUrlMap.put(HANA, "jdbc:sap://localhost:39015/");
        databaseToSampleUrlMap.put(BIGQUERY, "bigquery://cloud.google.com");
        databaseToSampleUrlMap.put(TERADATA, "jdbc:teradata://localhost");
        databaseToSampleUrlMap.put(IGNITE, "jdbc:ignite:thin://localhost");
        databaseToSampleUrlMap.put(INGRES, "jdbc:ingres://localhost:II7/databasename");
        databaseToSampleUrlMap.put(MONGO,
                "mongodb+srv://admin:<password>@<cluster>/<database>?retryWrites=true&w=majority");
        databaseToSampleUrlMap.put(COSMOS, "https://azure-name.documents.azure.com:443/");
        databaseToSampleUrlMap.put(S3, "https://bucket-name.S3.Region.amazonaws.com/key name");
        databaseToSampleUrlMap.put(SINGLESTORE, "jdbc:singlestore://localhost:3306/databasename");
        databaseToSampleUrlMap.put(OPENEDGE, "jdbc:datadirect:openedge://localhost:5678;Database=databasename");
        databaseToSampleUrlMap.put(EXASOL, "jdbc:exa:localhost/nocertcheck:8563;schema=databasename");
        databaseToSampleUrlMap.put(SPARKSQL, "jdbc:hive2://localhost:10000/databasename");
        databaseToSampleUrlMap.put(DATABRICKS, "jdbc:databricks://{instance}.cloud.databricks.com:443/{schema};transportMode=http;ssl=1;httpPath={httpPath}");
        
        databaseToDefaultPortMap.put(MY_SQL, "3306");
        databaseToDefaultPortMap.put(MARIADB, "3306");
        databaseToDefaultPortMap.put(ORACLE, "1521");
        databaseToDefaultPortMap.put(SQL_SERVER, "1433");
        databaseToDefaultPortMap.put(SQL_SERVER_AZURE, "1433");
        databaseToDefaultPortMap.put(FIREBIRD, "3050");
        databaseToDefaultPortMap.put(INTERBASE, "3070");
        databaseToDefaultPortMap.put(POSTGRE_SQL, "5432");
        databaseToDefaultPortMap.put(DB2, "50000");
        databaseToDefaultPortMap.put(INFORMIX, "9088");
        databaseToDefaultPortMap.put(ASE, "5000");
        databaseToDefaultPortMap.put(SQLANYWHERE, "2638");
        databaseToDefaultPortMap.put(REDSHIFT, "5439");
        // The port values are strings because some are not numeric, such as Ingres's "II7".
        databaseToDefaultPortMap.put(INGRES, "II7");
        databaseToDefaultPortMap.put(SINGLESTORE, "3306");
        databaseToDefaultPortMap.put(OPENEDGE, "5678");
        databaseToDefaultPortMap.put(EXASOL, "8563");
        databaseToDefaultPortMap.put(SPARKSQL, "10000");
        databaseToDefaultPortMap.put(DATABRICKS, "443");
        
        databaseToValidationQueryMap.put(MY_SQL, "select 1");
        databaseToValidationQueryMap.put(MARIADB, "select 1");
        databaseToValidationQueryMap.put(ORACLE, "select 1 from dual");
        databaseToValidationQueryMap.put(DERBY, "values(1)");
        databaseToValidationQueryMap.put(HSQLDB, "SELECT 1 FROM INFORMATION_SCHEMA.SYSTEM_USERS");
        databaseToValidationQueryMap.put(H2, "select 1");
        databaseToValidationQueryMap.put(SQL_SERVER, "select 1");
        databaseToValidationQueryMap.put(SQL_SERVER_AZURE, "select 1");
        databaseToValidationQueryMap.put(FIREBIRD, "select cast(1 AS INTEGER) from rdb$database");
        databaseToValidationQueryMap.put(INTERBASE, "select cast(1 AS INTEGER) from rdb$database");
        databaseToValidationQueryMap.put(POSTGRE_SQL, "select 1");
        databaseToValidationQueryMap.put(GREENPLUM, "select 1");
        databaseToValidationQueryMap.put(DB2, "select CURRENT SCHEMA from sysibm.sysdummy1");
        databaseToValidationQueryMap.put(DB2AS400, "select CURRENT SCHEMA from sysibm.sysdummy1");
        databaseToValidationQueryMap.put(INFORMIX, "select 1");
        databaseToValidationQueryMap.put(ASE, "select 1");
        databaseToValidationQueryMap.put(SQLANYWHERE, "select 1");
        databaseToValidationQueryMap.put(SQLITE, "select 1");
        databaseToValidationQueryMap.put(REDSHIFT, "select 1");
        // VoltDB, MongoDB and Cosmos map to an empty query. Types with no entry map to null. Both
        // are passed to setValidationQuery as they are.
        databaseToValidationQueryMap.put(VOLTDB,"");
        databaseToValidationQueryMap.put(NUODB, "select 1 from dual");
        databaseToValidationQueryMap.put(TIBERO, "select 1 from dual");        
        databaseToValidationQueryMap.put(RAIMA, "select 1");                
        databaseToValidationQueryMap.put(HANA, "select 1 from dummy");                        
        databaseToValidationQueryMap.put(TERADATA, "select 1");                                
        databaseToValidationQueryMap.put(INGRES, "select 1");                                        
        databaseToValidationQueryMap.put(MONGO, "");                                                
        databaseToValidationQueryMap.put(COSMOS, "");
        databaseToValidationQueryMap.put(SNOWFLAKE, "select 1");
        databaseToValidationQueryMap.put(SINGLESTORE, "select 1");
        databaseToValidationQueryMap.put(OPENEDGE, "select 1 from sysprogress.syscalctable");
        databaseToValidationQueryMap.put(SPARKSQL, "select 1");
        databaseToValidationQueryMap.put(DATABRICKS, "select 1");

        databaseConnectionProperties
                .put(ORACLE,
                        "oracle.net.CONNECT_TIMEOUT=60000;oracle.net.READ_TIMEOUT=3660000;oracle.jdbc.ReadTimeout=3660000;SetBigStringTryClob=true");
        databaseConnectionProperties
                .put(
                        FIREBIRD,
                        "TRANSACTION_READ_COMMITTED=isc_tpb_read_committed,isc_tpb_rec_version,isc_tpb_write,isc_tpb_wait,isc_tpb_lock_timeout==50");
        databaseConnectionProperties.put(SINGLESTORE, "allowLocalInfile=true");
        databaseConnectionProperties.put(MY_SQL, "allowLoadLocalInfile=true");
        
        
        databaseInitSqlProperties.put(ASE, "SET NOCOUNT OFF");
        databaseInitSqlProperties.put(SQL_SERVER, "SET NOCOUNT OFF");
        databaseInitSqlProperties.put(SQL_SERVER_AZURE, "SET NOCOUNT OFF");
        databaseInitSqlProperties
                .put(
                        INGRES,
                        "set lockmode session where level = row"
                        );
        databaseInitSqlProperties.put(H2, "SET MODE LEGACY");

        synchronizedJobsProperties.put(SQLITE, "true");
        
        databaseNameMap.put(ORACLE, "oracle");
        databaseNameMap.put(MY_SQL, "mysql");
        databaseNameMap.put(SQL_SERVER, "mssql");
        databaseNameMap.put(POSTGRE_SQL, "postgres");        
        databaseNameMap.put(BIGQUERY, "bigquery");        
        databaseNameMap.put(CASSANDRA, "cassandra");        
        databaseNameMap.put(COSMOS, "cosmos");        
        databaseNameMap.put(DB2, "db2");        
        databaseNameMap.put(DB2AS400, "db2");        
        databaseNameMap.put(DERBY, "derby");        
        databaseNameMap.put(ELASTICSEARCH, "elasticsearch");        
        databaseNameMap.put(FIREBIRD, "firebird");        
        databaseNameMap.put(GREENPLUM, "greenplum");        
        databaseNameMap.put(H2, "h2");        
        databaseNameMap.put(HANA, "hana");        
        databaseNameMap.put(HBASE, "hbase");        
        databaseNameMap.put(HSQLDB, "hsqldb");        
        databaseNameMap.put(IGNITE, "ignite");        
        databaseNameMap.put(INFORMIX, "informix");        
        databaseNameMap.put(INGRES, "ingres");        
        databaseNameMap.put(INTERBASE, "interbase");        
        databaseNameMap.put(KAFKA, "kafka");        
        databaseNameMap.put(RABBITMQ, "rabbitmq");        
        databaseNameMap.put(RAIMA, "raima");        
        databaseNameMap.put(MARIADB, "mariadb");        
        databaseNameMap.put(MONGO, "mongo");        
        databaseNameMap.put(SQL_SERVER_AZURE, "mssql-azure");        
        databaseNameMap.put(NUODB, "nuodb");        
        databaseNameMap.put(OPENEDGE, "openedge");        
        databaseNameMap.put(OPENSEARCH, "opensearch");        
        databaseNameMap.put(REDSHIFT, "redshift");        
        databaseNameMap.put(SINGLESTORE, "singlestore");        
        databaseNameMap.put(SNOWFLAKE, "snowflake");        
        databaseNameMap.put(SQLITE, "sqlite");        
        databaseNameMap.put(ASE, "sybase");        
        databaseNameMap.put(SQLANYWHERE, "sybase-asa");        
        databaseNameMap.put(TERADATA, "teradata");        
        databaseNameMap.put(TIBERO, "tibero");        
        databaseNameMap.put(VOLTDB, "voltdb");        
        databaseNameMap.put(S3, "S3");        
        databaseNameMap.put(EXASOL, "exasol");
        databaseNameMap.put(SPARKSQL, "sparksql");
        databaseNameMap.put(DATABRICKS, "databricks");
        
    }

    public static String testConnection(IUIController controller, DatabaseType databaseName,
            TextField databaseUrlField, String userId, String password,
            Command moduleInstallListener, Consumer<Boolean> shortcutToggler, boolean showSuccessNotification, boolean showFailureNotification, boolean showOtherNotifications, boolean canCallRecursive) {
        String databaseUrl = databaseUrlField.getValue();
        String driverClass = getDriverForDatabaseType(databaseName, databaseUrl);

        // This is declared outside the try so the catch block can see it and also install the key
        // vault module before retrying.
        boolean missingAzurekvModule = false;
        String exceptionMessage = null;
        ResettableBasicDataSource dataSource = null;
        
        try {
            // Under a commerce license only PostgreSQL, SQL Server and H2 can be tested. Every
            // other type returns the message without touching the network.
            if (controller.getLicenseService().isCommerce() && !databaseName.equals(POSTGRE_SQL) && !databaseName.equals(SQL_SERVER) && !databaseName.equals(H2)) {
                if(showOtherNotifications) {
                    CommonUiUtils
                        .notify(
                                "This feature is not enabled in your license key.  Please contact sales@vendor.example for assistance.",
                                shortcutToggler);
                }
                return "This feature is not enabled in your license key.  Please contact sales@vendor.example for assistance.";
            }

            // For these types the test only loads the driver class; no connection is attempted and
            // no success notification is shown. A ClassNotFoundException goes to the install path.
            if (databaseName.equals(DatabaseSetupUtils.BIGQUERY)
                    || databaseName.equals(DatabaseSetupUtils.CASSANDRA)
                    || databaseName.equals(DatabaseSetupUtils.KAFKA)
                    || databaseName.equals(DatabaseSetupUtils.MONGO)
                    || databaseName.equals(DatabaseSetupUtils.COSMOS)
                    || databaseName.equals(DatabaseSetupUtils.OPENSEARCH)
                    || databaseName.equals(DatabaseSetupUtils.S3)) {
                log.info("Checking driver class {} for {}", driverClass, databaseName);
                Class.forName(driverClass);
                return null;
            } else if (databaseName.equals(DatabaseSetupUtils.RABBITMQ)) {
                log.info("Checking driver class {} for {}", driverClass, databaseName);
                Class.forName(driverClass);
                log.info("Connecting to {} at URL {}", databaseName, databaseUrl);
                RabbitMqPlatform rabbitPlatform = new RabbitMqPlatform(new SqlTemplateSettings(),
                        databaseUrl, password, userId);
                rabbitPlatform.testConnection();
                if(showSuccessNotification) {
                    CommonUiUtils.notify("Successfully connected to the database", shortcutToggler);
                }
                return null;
            } else if (databaseName.equals(DatabaseSetupUtils.ELASTICSEARCH)) {               
                // Throwing "No suitable driver" makes the catch block treat a missing
                // Elasticsearch module like a missing JDBC driver and install it.
                if(!ModuleManager.getInstance().list().contains("elasticsearch")) {              
                    log.info("Module is not installed for {}",  databaseName);
                    throw new RuntimeException("No suitable driver");
                }
                log.info("Connecting to {} database at URL {}", databaseName, databaseUrl);

                ElasticSearchPlatformFactory connectionTest = new ElasticSearchPlatformFactory();
                connectionTest.canConnectToElastic(databaseUrl, password, userId);
                if(showSuccessNotification) {
                    CommonUiUtils.notify("Successfully connected to the database",
                        shortcutToggler);
                }
                return null;
            } else if (!databaseUrl.startsWith("jdbc:")) {
                log.info("Database {} has invalid JDBC URL: {}", databaseName, databaseUrl);
                if(showOtherNotifications) {
                    CommonUiUtils.notify("A JDBC URL should always start with: jdbc:",
                        shortcutToggler);
                }
                return "A JDBC URL should always start with: jdbc:";
            }
            
            if (StringUtils.isBlank(databaseName.toString())) {
                if(showOtherNotifications) {
                    CommonUiUtils
                        .notify("Please choose a database",shortcutToggler);
                }
                return "Please choose a database";
            }

            log.info("Checking driver class {} for database {}", driverClass, databaseName);
            BasicDataSourceFactory.prepareDriver(driverClass);
            dataSource = new ResettableBasicDataSource();
            // The pool is limited to a single connection because it is only used for this one
            // probe.
            dataSource.setInitialSize(1);
            dataSource.setMaxTotal(1);
            dataSource.setDriverClassName(driverClass);
            dataSource.setUrl(databaseUrl);
            dataSource.setUsername(userId);
            dataSource.setPassword(password);
            String valSql = DatabaseSetupUtils.databaseToValidationQueryMap.get(databaseName);             
            dataSource.setValidationQuery(valSql);
            log.info("Connecting to {} database at URL {}", databaseName, databaseUrl);
            Connection c = dataSource.getConnection();
            if (databaseName.equals(SQL_SERVER)) {
                // Below major version 10 with a non-jTDS URL, the URL field is overwritten with a
                // jTDS template. The method returns without testing it, so the user must edit the
                // template and test again.
                boolean isMicrosoftDriverSupported = c.getMetaData().getDatabaseMajorVersion() >= 10;                
                if (!isMicrosoftDriverSupported && !StringUtils.startsWithIgnoreCase(databaseUrl, "jdbc:jtds")) {                                        
                    databaseUrlField.setValue("jdbc:jtds:sqlserver://hostname/databasename;sendStringParametersAsUnicode=false;useCursors=true;bufferMaxMemory=10240;lobBuffer=5242880;socketTimeout=360;appName=symds");
                    log.info("This version of SQL Server is not supported by the Microsoft driver. Switching to the jTDS driver instead. Edit the new database URL and try again.");
                    if(showOtherNotifications) {
                        CommonUiUtils
                            .notify("This version of SQL Server is not supported by the Microsoft driver. Switching to the jTDS driver instead. Edit the new database URL and try again.",
                                shortcutToggler);
                    }
                    // Both the connection and the pool are closed before the early return.
                    c.close();
                    dataSource.close();
                    return "This version of SQL Server is not supported by the Microsoft driver. Switching to the jTDS driver instead. Edit the new database URL and try again.";
                }
            } 
            
            c.close();
            
            // These checks run after the connection is closed but before the data source is
            // closed, because the platform factory is given the data source itself.
            if (databaseName.equals(SQL_SERVER_AZURE)) {
                boolean missingAzureModule = false;
                if(!ModuleManager.getInstance().list().contains("azure")) {
                    IDatabasePlatform platform = JdbcDatabasePlatformFactory.getInstance().create(dataSource, new SqlTemplateSettings(), false, false);
                    // The module counts as missing only when the platform factory yields the plain
                    // MsSql2000DatabasePlatform for this data source.
                    if(platform instanceof MsSql2000DatabasePlatform) {
                        missingAzureModule = true;
                    }
                }               
                // The key vault module is needed only for URLs using ActiveDirectory
                // authentication.
                if(databaseUrl != null && StringUtils.containsIgnoreCase(databaseUrl, "authentication=ActiveDirectory") && !ModuleManager.getInstance().list().contains("azurekv")) {
                    IDatabasePlatform platform = JdbcDatabasePlatformFactory.getInstance().create(dataSource, new SqlTemplateSettings(), false, false);
                    if(platform instanceof MsSql2000DatabasePlatform) {
                        missingAzurekvModule = true;
                    }
                }
                if(missingAzureModule) {
                    // Throwing ClassNotFoundException here is what sends a missing Azure module
                    // down the same install-and-retry path as a missing JDBC driver.
                    throw new ClassNotFoundException("Azure module is missing");
                }
                if(missingAzurekvModule) {
                    throw new ClassNotFoundException("Azure Key Vault module is missing");
                }
            }
            
            dataSource.close();
            log.info("Success connecting to database {}", databaseName);
            if(showSuccessNotification) {
                CommonUiUtils.notify("Successfully connected to the database", shortcutToggler);
            }

        } catch (Exception ex) {
            if (dataSource != null) {
                try {
                    dataSource.close();
                } catch (Exception e) {
                }
            }
            // ExceptionUtils returns null when there is no cause chain, so the exception itself
            // stands in as the root cause.
            Throwable rootCause = ExceptionUtils.getRootCause(ex);
            if(rootCause == null) {
                rootCause = ex;
            }
            // An empty string rather than null is stored when the exception has no message. A null
            // return therefore always means success, and any non-null return means failure.
            exceptionMessage = ex.getMessage() == null ? "" : ex.getMessage(); 
            log.info("Exception during connection test: {}: {}", ex.getClass().getName(), exceptionMessage);
            if(showFailureNotification) {
                // A missing module is installed and the test rerun only when all of these hold:
                // standalone web mode, a first-level call, and a root cause of "No suitable
                // driver" or ClassNotFoundException. OpenEdge is always excluded.
                if (System.getProperty("symmetric.standalone.web", "false").equalsIgnoreCase("true") 
                        && canCallRecursive 
                        && (rootCause.getMessage() != null && rootCause.getMessage().startsWith("No suitable driver") || rootCause instanceof ClassNotFoundException) 
                        && !databaseName.equals(OPENEDGE)) {
                    installModule(controller, databaseModuleIds.get(databaseName),
                        "Downloading Driver ...", moduleInstallListener, shortcutToggler, showOtherNotifications);
                    if(missingAzurekvModule) {
                        installModule(controller, "azurekv", "Downloading Azure Key Vault Module ...", moduleInstallListener, shortcutToggler, showOtherNotifications);
                    }
                    // For Redshift the retry shows no failure notification, so a second failure
                    // after the install stays silent.
                    if (databaseName.equals(REDSHIFT)) {
                        showFailureNotification = false;
                    }
                    // The retry passes canCallRecursive as false, so there is at most one install
                    // and one retry per test. This call returns the retry's result.
                    exceptionMessage = testConnection(controller, databaseName, databaseUrlField, userId, password, moduleInstallListener, shortcutToggler, showSuccessNotification, showFailureNotification, showOtherNotifications, false);
                } else if(databaseName.equals(ELASTICSEARCH)) {
                    // Elasticsearch messages are split on commas, and only the fragments
                    // mentioning "error" or "reason" are kept. They are joined with no separator.
                    // For example, "a, type=x_error, reason=bad, c" becomes " type=x_error
                    // reason=bad".
                    if(rootCause.getMessage() != null && rootCause.getMessage().contains("reason")) {
                        String[] parsedError = rootCause.getMessage().split(",");                                        
                        String humanReadableError = "";
                        for(int x=0; x < parsedError.length; x++) {
                            if(parsedError[x].contains("error") || parsedError[x].contains("reason")) {
                                humanReadableError = humanReadableError + parsedError[x];
                            }
                        }
                        CommonUiUtils.notify("Failed to connect", humanReadableError, shortcutToggler);
                    } else {                   
                        CommonUiUtils.notify("Failed to connect", rootCause.getMessage(), shortcutToggler);
                    }
                    log.warn("Unsuccessful attempt to connect to a database using url: "
                            + databaseUrl + " with driver: "
                            + getDriverForDatabaseType(databaseName, databaseUrl) + " as user: "
                            + userId, rootCause);                                        
                    
                } else {
                    log.warn("Unsuccessful attempt to connect to a database using url: "
                            + databaseUrl + " with driver: "
                            + getDriverForDatabaseType(databaseName, databaseUrl) + " as user: "
                            + userId, rootCause);
                                        
                    String errorMessageToDisplay = rootCause.getMessage() != null ? rootCause.getMessage() : "Failed to connect to database: " + ex.getClass().getName() + " " + exceptionMessage;
                    CommonUiUtils.notify("Failed to connect", errorMessageToDisplay, shortcutToggler);
                }
            }
        }
        // Returns null on success, otherwise the failure text. Notifications are governed
        // separately by the three show flags.
        return exceptionMessage;
    }

    /**
     * We need this method because the driver for jTDS should not be the one
     * from the map, which is the microsoft driver.
     */
    protected static String getDriverForDatabaseType(DatabaseType databaseType, String databaseUrl) {
        if (SQL_SERVER.equals(databaseType)) {
            if (databaseUrl != null
                    && StringUtils.startsWithIgnoreCase(databaseUrl, "jdbc:jtds")) {
                return "net.sourceforge.jtds.jdbc.Driver";
            } else {
                return databaseToDriverMap.get(databaseType);
            }
        } else {
            return databaseToDriverMap.get(databaseType);
        }
    }

    @SuppressWarnings("unchecked")
    protected static void installModule(IUIController controller, String moduleId,
            String dialogCaption, Command moduleInstallListener,
            Consumer<Boolean> shortcutToggler, boolean showNotification) {
        // This blocks the calling thread until doWork has finished, whether the install succeeded
        // or failed.
        Worker worker = new Worker(moduleId, moduleInstallListener, shortcutToggler, showNotification);
        InProgressDialog<Boolean> dialog = new InProgressDialog<Boolean>(
                dialogCaption,
                worker,
                controller.getBackgroundRefresherService());
        if (shortcutToggler != null) {
            // The cast to an intersection type makes the lambda Serializable. This lets the
            // dialog's listener be serialized with the UI. The toggler receives true when the
            // dialog opens and false when it closes.
            dialog.addOpenedChangeListener((ComponentEventListener<Dialog.OpenedChangeEvent> & Serializable)event -> {
                shortcutToggler.accept(event.isOpened());
            });
        }
        dialog.show();
        worker.waitForCompletion();
    }

    public static synchronized URL getJarFileUrl(String jarName) throws Exception {
        // new File("lib") contributes "lib", giving for example jar:file:<sym
        // home>/lib/name.jar!/.
        String jarFullPath = AppUtils.getSymHome() + File.separator
                + new File("lib") + File.separator + jarName;
        return new URL("jar:file:" + jarFullPath + "!/");
    }

    public static void addFileToClasspath(String fileName) throws Exception {
        // The jar is taken from the lib directory under the home directory and added through the
        // Java agent, so classes loaded later can see it.
        JavaAgent.addToClassPath(new File(AppUtils.getSymHome() + File.separator
                + new File("lib") + File.separator + fileName));

    }

    public static List<String> getValidCaptureTypeList(DatabaseType type) {
        // The list is built as an ArrayList copy because entries are removed below, and
        // Arrays.asList alone cannot shrink. A null type yields all four options.
        List<String> validCaptureTypeList = new ArrayList<String>(Arrays.asList(new String[] {OPTION_CDC_TRIGGER_BASED, OPTION_CDC_LOG_BASED, OPTION_CDC_TIME_BASED, OPTION_CDC_NONE}));
        if (type != null) {
            if (type.isWriteOnly()) {
                // A write-only type offers nothing but "None (write-only)", regardless of its
                // other flags.
                return new ArrayList<String>(Arrays.asList(new String[] {OPTION_CDC_NONE}));
            }
            if (!type.isSupportsTriggers()) {
                validCaptureTypeList.remove(OPTION_CDC_TRIGGER_BASED);
            }
            if (!type.hasLogMiner()) {
                validCaptureTypeList.remove(OPTION_CDC_LOG_BASED);
            }
        }
        return validCaptureTypeList;
    }
    
    public static String getMappedDatabaseType(String type) {
        if (type == null) {
            return "unknown";
        }
        // Some prefixes are matched case-sensitively (mssql, oracle, hsqldb) and others in lower
        // case. For example, "Microsoft SQL Server 2019" maps to "mssql", and "DB2 UDB AS/400"
        // maps to "db2i". Unmatched values are returned unchanged.
        if (type.startsWith("mssql") || type.toLowerCase().startsWith("microsoft sql server")) {
            return "mssql";
        } else if (type.toLowerCase().startsWith("postgres")) {
            return "postgres";
        } else if (type.startsWith("oracle")) {
            return "oracle";
        } else if (type.startsWith("hsqldb")) {
            return "hsqldb";
        } else if (type.toLowerCase().equals("h2")) {
            return "h2";
        } else if (type.toLowerCase().contains("db2") && type.toLowerCase().contains("as/400")) {
            return "db2i";
        }
        return type;
    }

    public static boolean isNonJdbcType(DatabaseType type) {
        // The match is on substrings of the display name, with whitespace removed only for the
        // Rabbit MQ check. "Amazon S3" matches on "s3", so any new type whose name contains one of
        // these substrings is also treated as non-JDBC.
        String name = type.getName().toLowerCase();
        return name.contains("mongo") || name.contains("cosmos") || name.contains("elasticsearch") || 
                name.contains("opensearch") || name.replaceAll("\\s","").contains("rabbitmq") || 
                name.contains("s3");
    }
    
    public static NodeEngine checkForNodeInDatabase(Properties databaseProperties) {
        NodeEngine node = null;
        ClientSymmetricEngine engine = new ClientSymmetricEngine(databaseProperties, false);
        try {
        String prefix = engine.getParameterService().getTablePrefix();
        // The identity table names the local node. With a table prefix of "sym", this reads
        // sym_node rows whose node_id appears in sym_node_identity.
        String sql = "select node_id, node_group_id, external_id, sync_url, symmetric_version, created_at_node_id from " + prefix + "_node where node_id in (select node_id from " + prefix + "_node_identity)";
        node = engine.getSqlTemplate().queryForObject(sql, new ISqlRowMapper<NodeEngine>() {
                    public NodeEngine mapRow(Row rs) {
                        NodeEngine node = new NodeEngine();
                        node.setNodeId(rs.getString("node_id"));
                        node.setNodeGroupId(rs.getString("node_group_id"));
                        node.setExternalId(rs.getString("external_id"));
                        node.setSyncUrl(rs.getString("sync_url"));
                        node.setSymmetricVersion(rs.getString("symmetric_version"));
                        node.setCreatedAtNodeId(rs.getString("created_at_node_id"));
                        return node;
                    }
                });
        // The registration URL is the sync URL of the node that created this one, looked up by
        // created_at_node_id.
        if (node != null && node.getCreatedAtNodeId() != null) {
            sql = "select sync_url from " + prefix + "_node where node_id = ?";
            node.setRegistrationUrl(engine.getSqlTemplate().queryForString(sql, node.getCreatedAtNodeId()));
        }
        } finally {
            engine.destroy();
        }
        return node;
    }
    
    public static NodeEngine checkForNodeInEngineFile(SymmetricEngineHolder engineHolder, String url, String userId) {
        NodeEngine node = null;
        // Engine files are searched only in multi-server mode; otherwise null is returned.
        if (engineHolder != null && engineHolder.isMultiServerMode()) {
            String enginesDirname = PropertiesUtil.getEnginesDir();
            File enginesDir = new File(enginesDirname);
            File[] files = null;
            if(enginesDir != null){
                files=enginesDir.listFiles();
            }
            // listFiles returns null when the path is not a readable directory. The current
            // directory is then searched instead.
            if(files == null){
                enginesDir = new File(".");
                if(enginesDir != null){
                    files=enginesDir.listFiles();
                }
            }
            if(files != null){
                for (int i=0; i < files.length; i++) {
                    File file = files[i];
                    if (file.getName().endsWith(".properties")) {
                        Properties prop = new Properties();
                        try (InputStream in=new FileInputStream(file.getAbsolutePath())) {
                            prop.load(in);
                            // Both URL and user must match, ignoring case. The loop does not stop
                            // at a match, so the last matching file wins. The node id is never set
                            // from the file.
                            if (prop.getProperty("db.url", "").equalsIgnoreCase(url) && prop.getProperty("db.user", "").equalsIgnoreCase(userId)) {
                                node = new NodeEngine();
                                node.setEngineFileName(file.getName());
                                node.setNodeGroupId(prop.getProperty("group.id"));
                                node.setExternalId(prop.getProperty("external.id"));
                                node.setSyncUrl(prop.getProperty("sync.url"));
                                node.setRegistrationUrl(prop.getProperty("registration.url"));
                            }
                        } catch (Exception ex) {
                            // A file that cannot be read is logged and skipped, and the scan
                            // continues with the next file.
                            log.warn("Failed to check engine properties file " + file, ex);
                        }
                    }
                }
            }
        }
        return node;
    }

    public static boolean checkForBcp(Properties properties, boolean isSqlServer) {
        // The bcp tool under tools/mssql is tried first, and only for SQL Server. The search on
        // the system path runs only when that file is absent or not executable.
        boolean foundBcp = isSqlServer && new File("tools/mssql/"+(SystemUtils.IS_OS_WINDOWS?"bcp.exe":"bin/bcp")).canExecute();
        if (!foundBcp) {
            List<String> bcpCmd = new ArrayList<String>();
            String extension = SystemUtils.IS_OS_WINDOWS ? ".exe" : "";
            bcpCmd.add("bcp" + extension);
            bcpCmd.add("-v");
            foundBcp = canExecuteBulkLoaderCommand(bcpCmd, isSqlServer);
            if (foundBcp) {
                // The command property is set only when bcp was found on the path, not when the
                // bundled tool was used. Its key depends on isSqlServer.
                properties.put(isSqlServer ? "mssql.bulk.load.bcp.cmd" : "ase.bulk.load.bcp.cmd", "bcp" + extension);
            }
        }
        return foundBcp;
    }    
    
    public static boolean canExecuteBulkLoaderCommand(List<String> cmd, boolean isSqlServer) {
        try {
            // Any failure to start or read the process, such as the command not being found, is
            // reported as false rather than thrown.
            return executeBulkLoaderCommandImpl(cmd, isSqlServer, new MutableBoolean(), new MutableInt());
        } catch (Exception e) {
            return false;
        }
    }

    public static void executeBulkLoaderCommand(List<String> cmd, boolean isSqlServer, MutableBoolean isSybase, MutableInt rc) throws IOException, InterruptedException {
        executeBulkLoaderCommandImpl(cmd, isSqlServer, isSybase, rc);
    }

    private static boolean executeBulkLoaderCommandImpl(List<String> cmd, boolean isSqlServer, MutableBoolean isSybase, MutableInt rc) throws IOException, InterruptedException {
        // The "-v" argument is what marks this as a bcp version probe. Any other command is judged
        // on its exit code alone.
        boolean isBcp = cmd.contains("-v");
        ProcessBuilder pb = new ProcessBuilder(cmd);
        // Merging stderr into stdout means the single read loop drains both streams. It also means
        // the vendor text is found whichever stream the tool writes it to.
        pb.redirectErrorStream(true);
        Process process = pb.start();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line = null;
            // The output is read to the end before waitFor. A child process that fills its output pipe
            // would otherwise block and waitFor would never return.
            while ((line = reader.readLine()) != null) {
                if (isBcp && StringUtils.containsIgnoreCase(line, "sybase")) {
                    isSybase.setTrue();
                }
            }
        }
        rc.setValue(process.waitFor());
        // A zero exit code is not enough for a bcp probe. The output must also match the vendor
        // being asked for. With isSqlServer true and no "sybase" in the output, true ^ false gives
        // true. With isSqlServer true and "sybase" in the output, true ^ true gives false, so a
        // Sybase bcp found on the path is rejected for SQL Server and the reverse.
        return rc.getValue() == 0 && (!isBcp || isSqlServer ^ isSybase.isTrue());
    }
    
    public static boolean checkIfLocalInfileNeedsSet(TypedProperties databaseProperties, Properties advancedProperties) {
        // For a database on this host, local infile is turned off and no further action is
        // reported.
        if (isLocalDb(databaseProperties.get("db.url"))) {
            advancedProperties.put("mysql.bulk.load.local", "false");
        } else {
            advancedProperties.remove("mysql.bulk.load.local");
            if (!isLocalInfile(databaseProperties)) {
                // Enabling local_infile globally is tried once. Any failure, such as missing
                // privileges, is ignored, because the recheck below decides the result.
                try (Connection c = BasicDataSourceFactory.create(databaseProperties).getConnection(); Statement st = c.createStatement()) {                
                    st.executeUpdate("set global local_infile = 'ON'");
                } catch (Exception e) {                    
                }
                // True means local_infile is still off after the attempt.
                return !isLocalInfile(databaseProperties);
            }
        }
        return false;
    }

    public static boolean isLocalDb(String databaseUrl) {
        String hostname = AppUtils.getHostName();
        String databaseUrlString = databaseUrl.replaceFirst("jdbc:", "");
        URI dbUri = null;
        try {
            dbUri = new URI(databaseUrlString);
        } catch (URISyntaxException e) {
            log.error("Failed to parse URL: " + databaseUrl, e);
        }
        // An unparseable URL or one with no host counts as not local.
        if (dbUri != null) {
            String dbHostname = dbUri.getHost();
            return dbHostname != null && (dbHostname.equals(hostname) || dbHostname.equals("localhost") || dbHostname.equals("127.0.0.1"));
        }
        return false;
    }
    
    public static boolean isLocalInfile(TypedProperties databaseProperties) {
        boolean isLocalInfile = false;
        try (Connection c = BasicDataSourceFactory.create(databaseProperties).getConnection(); Statement st = c.createStatement();
                ResultSet rs = st.executeQuery("show variables like 'local_infile'")) {
            if (rs.next()) {
                // The second column of SHOW VARIABLES holds the value. Only an exact "ON" counts,
                // and any error leaves the result false.
                String result = rs.getString(2);
                isLocalInfile = result != null && result.equals("ON");
            }
        } catch (Exception e) {
            log.error("Failed to check local_infile system property", e);
        }
        return isLocalInfile;
    }

    /**
     * Equality, hashing and ordering all use the name alone. Two instances with the same name are
     * the same key in every map here. Renaming an instance that is already a map key makes it
     * unreachable in the TreeMaps.
     */
    public static class DatabaseType implements Comparable<DatabaseType> {
        String name;
        boolean writeOnly;
        boolean advancedOptions;
        boolean hasLogMiner;
        boolean hasBulkLoader;
        boolean hasBuiltInBulkLoader;
        boolean supportsTriggers = true;

        /**
         * With this constructor every flag is false except supportsTriggers, which stays true.
         */
        public DatabaseType(String name) {
            super();
            this.name = name;
        }

        /**
         * The positional flags are writeOnly, advancedOptions, hasLogMiner, hasBulkLoader and
         * hasBuiltInBulkLoader. supportsTriggers stays true.
         */
        public DatabaseType(String name, boolean writeOnly, boolean advancedOptions, boolean hasLogMiner, boolean hasBulkLoader, boolean hasBuiltInBulkLoader) {
            super();
            this.name = name;
            this.writeOnly = writeOnly;
            this.advancedOptions = advancedOptions;
            this.hasLogMiner = hasLogMiner;
            this.hasBulkLoader = hasBulkLoader;
            this.hasBuiltInBulkLoader = hasBuiltInBulkLoader;
        }

        /**
         * Only this form can set supportsTriggers to false. For example, Greenplum passes (true,
         * false, false, false, false, false), so it is write-only without triggers.
         */
        public DatabaseType(String name, boolean writeOnly, boolean advancedOptions, boolean hasLogMiner, boolean hasBulkLoader, boolean hasBuiltInBulkLoader, boolean supportsTriggers) {
            this(name, writeOnly, advancedOptions, hasLogMiner, hasBulkLoader, hasBuiltInBulkLoader);
            this.supportsTriggers = supportsTriggers;
        }

        public String toString() {
            return name;
        }

        public boolean isWriteOnly() {
            return writeOnly;
        }

        public void setWriteOnly(boolean writeOnly) {
            this.writeOnly = writeOnly;
        }

        public int compareTo(DatabaseType o) {
            return name.compareTo(o.name);
        }

        public String getName() {
            return name;
        }

        public boolean isAdvancedOptions() {
            return advancedOptions;
        }

        public void setAdvancedOptions(boolean advancedOptions) {
            this.advancedOptions = advancedOptions;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean hasLogMiner() {
            return hasLogMiner;
        }

        public void setLogMiner(boolean hasLogMiner) {
            this.hasLogMiner = hasLogMiner;
        }

        public boolean hasBulkLoader() {
            return hasBulkLoader;
        }

        public void setBulkLoader(boolean hasBulkLoader) {
            this.hasBulkLoader = hasBulkLoader;
        }

        public boolean hasBuiltInBulkLoader() {
            return hasBuiltInBulkLoader;
        }

        public void setBuiltInBulkLoader(boolean hasBuiltInBulkLoader) {
            this.hasBuiltInBulkLoader = hasBuiltInBulkLoader;
        }

        public boolean isSupportsTriggers() {
            return supportsTriggers;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((name == null) ? 0 : name.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (!(obj instanceof DatabaseType))
                return false;
            DatabaseType other = (DatabaseType) obj;
            if (name == null) {
                if (other.name != null)
                    return false;
            } else if (!name.equals(other.name))
                return false;
            return true;
        }
    }

    /**
     * This worker installs one module in the background, then adds the module's jars to the
     * classpath and notifies the listener on the UI side.
     */
    protected static class Worker implements InProgressDialog.InProgressWorker<Boolean> {

        private String moduleId;

        private Command moduleInstallListener;
        private volatile boolean isComplete;

        private Consumer<Boolean> shortcutToggler;

        private boolean showNotification;
        
        public Worker(String moduleId, Command moduleInstallListener,
                Consumer<Boolean> shortcutToggler, boolean showNotification) {
            this.moduleId = moduleId;
            this.moduleInstallListener = moduleInstallListener;
            this.shortcutToggler = shortcutToggler;
            this.showNotification = showNotification;
        }

        @Override
        public Boolean doWork() {
            try {
                ModuleManager.getInstance().install(moduleId);
            } catch (Exception e) {
            } finally {
                // Release waitForCompletion even when the install fails
                isComplete = true;
            }
            return true;
        }

        public void waitForCompletion() {
            try {
                // This polls every 250 ms. An interrupt ends the wait early, and the caller then
                // proceeds as if the install had completed.
                while (!isComplete) {
                    Thread.sleep(250);
                }
            } catch (InterruptedException e) {
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public void doUI(Boolean data) {
            boolean isSuccess = false;
            try {
                // Success means at least one module file was added to the classpath. A failure on
                // a later file still leaves isSuccess true.
                for (String fileName : ModuleManager.getInstance().listFiles(moduleId)) {
                    addFileToClasspath(fileName);
                    isSuccess = true;
                }
            } catch (Exception e) {
                log.error("", e);
            }

            if (isSuccess) {
                if (moduleInstallListener != null) {
                    moduleInstallListener.execute();
                }
            } else if(showNotification){
                CommonUiUtils
                        .notify("No suitable driver found.  Is the format of the JDBC URL correct?  Is the JDBC driver installed in the lib directory of the SymmetricDS installation?  If not please install it and restart the server.",
                                shortcutToggler);
            }
        }

    }

}
