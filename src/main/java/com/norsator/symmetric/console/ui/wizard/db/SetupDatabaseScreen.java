/*
 * Runs the database step of a connection wizard, where the user picks a database type and capture
 * mode and enters a JDBC URL and credentials. Static tables keyed by DatabaseType supply each
 * type's driver class, URL template, validation query, connection properties, init SQL, isolation
 * level and job setting. Choosing a type fires DatabaseTypeChangeListener, which narrows the mode
 * choices and fills in the URL template. Going on tests the connection through a one-connection
 * pool, writes the settings into the shared WizardContext, and picks the next screen; a missing
 * driver class starts a module download that retries the step. The Add Driver dialog uploads a jar
 * into the lib directory, looks for a java.sql.Driver in it, and appends an alias|class|url|jar
 * line to a conf file whose entries are read back into the same static tables.
 */
package com.norsator.symmetric.console.ui.wizard.db;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.upload.Receiver;
import com.vaadin.flow.component.upload.SucceededEvent;
import com.vaadin.flow.component.upload.Upload;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.norsator.db.util.BasicDataSourceFactory;
import org.norsator.db.util.ResettableBasicDataSource;
import org.norsator.exception.IoException;
import org.norsator.security.ISecurityService;
import org.norsator.security.SecurityServiceFactory;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.JobDefinition;
import org.norsator.symmetric.util.ModuleManager;
import org.norsator.util.AppUtils;
import org.norsator.vaadin.ui.common.CommonUiUtils;

import com.norsator.symmetric.console.model.NodeEngine;
import com.norsator.symmetric.console.ui.common.DatabaseSetupUtils;
import com.norsator.symmetric.console.ui.common.DatabaseSetupUtils.DatabaseType;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.InProgressDialog;
import com.norsator.symmetric.console.ui.common.UIWindow;
import com.norsator.symmetric.console.ui.wizard.IWizardScreen;

/**
 * Field initializers such as aliasField's run after the superclass constructor returns, so the
 * controller they call getMessage on has to be set by then.
 */
public class SetupDatabaseScreen extends AbstractWizardScreen {

    private static final long serialVersionUID = 1L;
    /**
     * The four mode labels are shown in modeSelect and also compared with equals in
     * saveDatabaseSettings, next and the type listener, so each check in this class must use these
     * constants rather than literal text.
     */
    public static final String MODE_TRIGGER_CAPTURE = "Trigger-based capture";
    public static final String MODE_LOG_CAPTURE = "Log-based capture";
    public static final String MODE_EXTRACT_ONLY = "Extract only";
    public static final String MODE_LOAD_ONLY = "Load only";
    
    /**
     * The screen's names for the program's database types (DatabaseSetupUtils), so the type kept
     * in the wizard context carries the same flags that the following screens read.
     */
    public static final DatabaseType SYBASE_ASE = DatabaseSetupUtils.ASE;
    public static final DatabaseType SYBASE_SQL_ANYWHERE = DatabaseSetupUtils.SQLANYWHERE;
    public static final DatabaseType INFORMIX = DatabaseSetupUtils.INFORMIX;
    public static final DatabaseType DB2_UDB = DatabaseSetupUtils.DB2;
    public static final DatabaseType DB2_AS400 = DatabaseSetupUtils.DB2AS400;
    public static final DatabaseType POSTGRESQL = DatabaseSetupUtils.POSTGRE_SQL;
    public static final DatabaseType GREENPLUM = DatabaseSetupUtils.GREENPLUM;
    public static final DatabaseType INTERBASE = DatabaseSetupUtils.INTERBASE;
    public static final DatabaseType FIREBIRD = DatabaseSetupUtils.FIREBIRD;
    public static final DatabaseType SQL_SERVER = DatabaseSetupUtils.SQL_SERVER;
    public static final DatabaseType SQL_SERVER_AZURE = DatabaseSetupUtils.SQL_SERVER_AZURE;
    public static final DatabaseType H2 = DatabaseSetupUtils.H2;
    public static final DatabaseType HSQLDB = DatabaseSetupUtils.HSQLDB;
    public static final DatabaseType DERBY = DatabaseSetupUtils.DERBY;
    public static final DatabaseType ORACLE = DatabaseSetupUtils.ORACLE;
    public static final DatabaseType MYSQL = DatabaseSetupUtils.MY_SQL;
    public static final DatabaseType SQLITE = DatabaseSetupUtils.SQLITE;
    public static final DatabaseType MARIADB = DatabaseSetupUtils.MARIADB;
    public static final DatabaseType REDSHIFT = DatabaseSetupUtils.REDSHIFT;
    public static final DatabaseType VOLTDB = DatabaseSetupUtils.VOLTDB;
    public static final DatabaseType NUODB = DatabaseSetupUtils.NUODB;
    public static final DatabaseType TIBERO = DatabaseSetupUtils.TIBERO;
    public static final DatabaseType RAIMA = DatabaseSetupUtils.RAIMA;
    public static final DatabaseType CASSANDRA = DatabaseSetupUtils.CASSANDRA;
    public static final DatabaseType KAFKA = DatabaseSetupUtils.KAFKA;
    public static final DatabaseType ELASTICSEARCH = DatabaseSetupUtils.ELASTICSEARCH;
    public static final DatabaseType OPENSEARCH = DatabaseSetupUtils.OPENSEARCH;
    public static final DatabaseType SNOWFLAKE = DatabaseSetupUtils.SNOWFLAKE;
    public static final DatabaseType HBASE = DatabaseSetupUtils.HBASE;
    public static final DatabaseType SAP_HANA = DatabaseSetupUtils.HANA;
    public static final DatabaseType BIG_QUERY = DatabaseSetupUtils.BIGQUERY;
    public static final DatabaseType TERADATA = DatabaseSetupUtils.TERADATA;
    public static final DatabaseType IGNITE = DatabaseSetupUtils.IGNITE;
    public static final DatabaseType INGRES = DatabaseSetupUtils.INGRES;
    public static final DatabaseType MONGODB_ATLAS = DatabaseSetupUtils.MONGO;
    public static final DatabaseType COSMOS = DatabaseSetupUtils.COSMOS;

    /**
     * Each table is a TreeMap with no comparator, so DatabaseType keys are ordered by their
     * natural ordering, and the select lists types in that order. DRIVER_CLASSES also serves as
     * the list of selectable types: only a type with a driver entry appears in databaseTypeSelect.
     */
    static final Map<DatabaseType, String> DRIVER_CLASSES = new TreeMap<>();
    /**
     * Used as the module id for ModuleInstallTask. Several types share one name, e.g. POSTGRESQL
     * and GREENPLUM both map to "postgres", so they download the same module.
     */
    public static final Map<DatabaseType, String> SHORT_NAMES = new TreeMap<>();
    /**
     * Templates with the literal placeholders "databasename" or "hostname" get that word
     * pre-selected by the type listener. saveDatabaseSettings also builds the local runtime URL by
     * replacing "databasename" in the H2 template.
     */
    static final Map<DatabaseType, String> URL_TEMPLATES = new TreeMap<>();
    /**
     * A type with no entry gets null from get, while VOLTDB, MONGODB_ATLAS and COSMOS map to an
     * empty string. Only the load-only branch of saveDatabaseSettings turns null into "" before
     * storing it.
     */
    static final Map<DatabaseType, String> VALIDATION_QUERIES = new TreeMap<>();
    /**
     * Sparse table: most types have no entry, and saveDatabaseSettings stores a missing value as
     * "" through trimToEmpty.
     */
    static final Map<DatabaseType, String> CONNECTION_PROPERTIES = new TreeMap<>();
    static final Map<DatabaseType, String> INIT_SQL = new TreeMap<>();
    /**
     * Only read when log-based capture is chosen, and then written as
     * target.db.jdbc.isolation.level.
     */
    static final Map<DatabaseType, String> ISOLATION_LEVELS = new TreeMap<>();
    /**
     * A non-blank value here sets jobs.synchronized.enable. Any other result removes that
     * property, so a stale value from an earlier type does not survive a type change.
     */
    static final Map<DatabaseType, String> SYNCHRONIZED_JOBS = new TreeMap<>();
    static {
        // Runs once when the class loads. Later, loadLoadOnlyDrivers adds conf-file entries to
        // these same shared maps, so every screen instance sees them.
        DRIVER_CLASSES.put(MYSQL, "com.mysql.cj.jdbc.Driver");
        DRIVER_CLASSES.put(MARIADB, "org.mariadb.jdbc.Driver");
        DRIVER_CLASSES.put(ORACLE, "oracle.jdbc.driver.OracleDriver");
        DRIVER_CLASSES.put(DERBY, "org.apache.derby.jdbc.EmbeddedDriver");
        DRIVER_CLASSES.put(HSQLDB, "org.hsqldb.jdbcDriver");
        DRIVER_CLASSES.put(H2, "org.h2.Driver");
        DRIVER_CLASSES.put(SQL_SERVER, "net.sourceforge.jtds.jdbc.Driver");
        DRIVER_CLASSES.put(SQL_SERVER_AZURE, "com.microsoft.sqlserver.jdbc.SQLServerDriver");
        DRIVER_CLASSES.put(FIREBIRD, "org.firebirdsql.jdbc.FBDriver");
        DRIVER_CLASSES.put(INTERBASE, "interbase.interclient.Driver");
        DRIVER_CLASSES.put(POSTGRESQL, "org.postgresql.Driver");
        // POSTGRESQL and GREENPLUM share a class name, as do both Sybase entries.
        // getCurrentDatabaseType maps a saved db.driver back to the first matching key in sort
        // order, so such pairs always resolve to whichever type sorts first.
        DRIVER_CLASSES.put(GREENPLUM, "org.postgresql.Driver");
        DRIVER_CLASSES.put(DB2_UDB, "com.ibm.db2.jcc.DB2Driver");
        DRIVER_CLASSES.put(DB2_AS400, "com.ibm.as400.access.AS400JDBCDriver");
        DRIVER_CLASSES.put(INFORMIX, "com.informix.jdbc.IfxDriver");
        DRIVER_CLASSES.put(SYBASE_ASE, "com.sybase.jdbc4.jdbc.SybDriver");
        DRIVER_CLASSES.put(SYBASE_SQL_ANYWHERE, "com.sybase.jdbc4.jdbc.SybDriver");
        DRIVER_CLASSES.put(SQLITE, "org.sqlite.JDBC");
        DRIVER_CLASSES.put(REDSHIFT, "com.amazon.redshift.jdbc42.Driver");
        DRIVER_CLASSES.put(VOLTDB, "org.voltdb.jdbc.Driver");
        DRIVER_CLASSES.put(TIBERO, "com.tmax.tibero.jdbc.TbDriver");
        DRIVER_CLASSES.put(NUODB, "com.nuodb.jdbc.Driver");
        DRIVER_CLASSES.put(RAIMA, "com.raima.rdm.jdbc.RDMDriver");
        // This and several following entries name a client class rather than a JDBC driver. For
        // those types testConnection only checks that Class.forName can load the class, without
        // opening anything.
        DRIVER_CLASSES.put(CASSANDRA, "com.datastax.driver.core.Cluster");
        DRIVER_CLASSES.put(KAFKA, "org.apache.kafka.clients.producer.KafkaProducer");
        DRIVER_CLASSES.put(ELASTICSEARCH, "org.elasticsearch.client.core.MainRequest");
        DRIVER_CLASSES.put(OPENSEARCH, "org.opensearch.client.RestClientBuilder");
        DRIVER_CLASSES.put(SNOWFLAKE, "net.snowflake.client.jdbc.SnowflakeDriver");
        DRIVER_CLASSES.put(HBASE, "org.apache.phoenix.jdbc.PhoenixDriver");
        DRIVER_CLASSES.put(SAP_HANA, "com.sap.db.jdbc.Driver");
        DRIVER_CLASSES.put(BIG_QUERY, "com.google.cloud.bigquery.BigQuery");
        DRIVER_CLASSES.put(TERADATA, "com.teradata.jdbc.TeraDriver");
        DRIVER_CLASSES.put(IGNITE, "org.apache.ignite.IgniteJdbcThinDriver");
        DRIVER_CLASSES.put(INGRES, "com.ingres.jdbc.IngresDriver");
        DRIVER_CLASSES.put(MONGODB_ATLAS, "com.mongodb.client.MongoClient");
        DRIVER_CLASSES.put(COSMOS, "com.azure.cosmos.BulkOperations");
        
        
        SHORT_NAMES.put(MYSQL, "mysql");
        SHORT_NAMES.put(MARIADB, "mariadb");
        SHORT_NAMES.put(ORACLE, "oracle");
        SHORT_NAMES.put(DERBY, "derby");
        SHORT_NAMES.put(HSQLDB, "hsqldb");
        SHORT_NAMES.put(H2, "h2");
        SHORT_NAMES.put(SQL_SERVER, "sqlserver");
        SHORT_NAMES.put(SQL_SERVER_AZURE, "mssql");
        SHORT_NAMES.put(FIREBIRD, "firebird");
        SHORT_NAMES.put(INTERBASE, "interbase");
        SHORT_NAMES.put(POSTGRESQL, "postgres");
        SHORT_NAMES.put(GREENPLUM, "postgres");
        SHORT_NAMES.put(DB2_UDB, "db2");
        SHORT_NAMES.put(DB2_AS400, "db2");
        SHORT_NAMES.put(INFORMIX, "informix");
        SHORT_NAMES.put(IGNITE, "ignite");
        SHORT_NAMES.put(SYBASE_ASE, "sybase");
        SHORT_NAMES.put(SYBASE_SQL_ANYWHERE, "sybase");
        SHORT_NAMES.put(SQLITE, "sqlite");
        SHORT_NAMES.put(REDSHIFT, "redshift");
        SHORT_NAMES.put(VOLTDB, "voltdb");
        SHORT_NAMES.put(TIBERO, "tibero");
        SHORT_NAMES.put(NUODB, "nuodb");
        SHORT_NAMES.put(RAIMA, "raima");
        SHORT_NAMES.put(CASSANDRA, "cassandra");
        SHORT_NAMES.put(KAFKA, "kafka");
        SHORT_NAMES.put(ELASTICSEARCH, "elasticsearch");
        SHORT_NAMES.put(OPENSEARCH, "opensearch");
        SHORT_NAMES.put(SNOWFLAKE, "snowflake");
        SHORT_NAMES.put(HBASE, "hbase");
        SHORT_NAMES.put(SAP_HANA, "hana");
        SHORT_NAMES.put(BIG_QUERY, "bigquery");
        SHORT_NAMES.put(TERADATA, "teradata");
        SHORT_NAMES.put(INGRES, "ingres");
        SHORT_NAMES.put(MONGODB_ATLAS, "mongodb");
        SHORT_NAMES.put(COSMOS, "cosmos");

        // Each selectable built-in type has a template here, so the listener's URL lookup finds a
        // value for every type in the select.
        URL_TEMPLATES
                .put(MYSQL,
                        "jdbc:mysql://hostname/databasename?tinyInt1isBit=false&zeroDateTimeBehavior=convertToNull&useSSL=false");
        URL_TEMPLATES.put(MARIADB, "jdbc:mariadb://hostname/databasename?tinyInt1isBit=false");
        URL_TEMPLATES.put(ORACLE, "jdbc:oracle:thin:@127.0.0.1:1521:databasename");
        URL_TEMPLATES.put(DERBY, "jdbc:derby:databasename;create=true");
        URL_TEMPLATES.put(HSQLDB, "jdbc:hsqldb:file:databasename;shutdown=true");
        URL_TEMPLATES.put(H2,
                        "jdbc:h2:file:databasename;LOCK_TIMEOUT=60000;WRITE_DELAY=0");
        URL_TEMPLATES
                .put(SQL_SERVER,
                        "jdbc:jtds:sqlserver://hostname/databasename;sendStringParametersAsUnicode=false;useCursors=true;bufferMaxMemory=10240;lobBuffer=5242880;socketTimeout=360;appName=symds");
        // This template holds "databasename" twice, as key and as value. The listener's
        // lastIndexOf picks the second one, so the value is what gets selected.
        URL_TEMPLATES.put(SQL_SERVER_AZURE,
                "jdbc:sqlserver://hostname;databasename=databasename;sendTimeAsDateTime=false");
        URL_TEMPLATES.put(FIREBIRD,
                "jdbc:firebirdsql:hostname:/var/lib/firebird/data/databasename?encoding=none");
        URL_TEMPLATES.put(INTERBASE,
                "jdbc:interbase://hostname:3070//opt/interbase/data/databasename.gdb");
        URL_TEMPLATES.put(POSTGRESQL,
                "jdbc:postgresql://hostname/databasename?protocolVersion=3&stringtype=unspecified&socketTimeout=360&tcpKeepAlive=true");
        URL_TEMPLATES.put(GREENPLUM, "jdbc:postgresql://hostname/databasename");
        URL_TEMPLATES.put(DB2_UDB, "jdbc:db2://hostname:50000/databasename");
        URL_TEMPLATES.put(DB2_AS400, "jdbc:as400://hostname/databasename;libraries=myschema");
        URL_TEMPLATES.put(INFORMIX,
                "jdbc:informix-sqli://hostname:9088/databasename:INFORMIXSERVER=ol_ids_1150_1");
        URL_TEMPLATES.put(SYBASE_ASE, "jdbc:sybase:Tds:hostname:5000/databasename");
        URL_TEMPLATES.put(SYBASE_SQL_ANYWHERE, "jdbc:sybase:Tds:hostname:2638/databasename");
        URL_TEMPLATES.put(SQLITE, "jdbc:sqlite:databasename");
        // Neither "databasename" nor "hostname" appears in this template, nor in the KAFKA,
        // ELASTICSEARCH and similar ones, so for these the listener fills in the URL but selects
        // nothing.
        URL_TEMPLATES.put(REDSHIFT, "jdbc:redshift://endpoint:5439/database");
        URL_TEMPLATES.put(VOLTDB, "jdbc:voltdb://hostname:21212");
        URL_TEMPLATES.put(TIBERO, "jdbc:tibero:thin:@hostname:8629:servicename");
        URL_TEMPLATES.put(NUODB, "jdbc:com.nuodb://hostname/database?schema=database&clientInfo=symds");
        URL_TEMPLATES.put(RAIMA, "jdbc:raima:rdm://hostname/database?lock timeout=600");
        URL_TEMPLATES.put(CASSANDRA, "cassandra://hostname");
        URL_TEMPLATES.put(KAFKA, "localhost:9092");
        URL_TEMPLATES.put(ELASTICSEARCH, "localhost:9200");
        URL_TEMPLATES.put(OPENSEARCH, "https://search-domainname.region.es.amazonaws.com");
        URL_TEMPLATES.put(SNOWFLAKE, "jdbc:snowflake://<account_name>.snowflakecomputing.com/?db=database");
        URL_TEMPLATES.put(HBASE, "jdbc:phoenix:localhost");
        URL_TEMPLATES.put(SAP_HANA, "jdbc:sap://hostname:39015/");
        URL_TEMPLATES.put(BIG_QUERY, "bigquery://cloud.google.com");
        URL_TEMPLATES.put(TERADATA, "jdbc:teradata://hostname");
        URL_TEMPLATES.put(IGNITE, "jdbc:ignite:thin://localhost");
        URL_TEMPLATES.put(INGRES, "jdbc:ingres://hostname:II7/database");
        URL_TEMPLATES.put(MONGODB_ATLAS, "mongodb+srv://admin:<password>@<cluster>/<database>?retryWrites=true&w=majority");
        URL_TEMPLATES.put(COSMOS, "https://azure-name.documents.azure.com:443/");

        // These queries are handed to the test pool as its validation query and stored as
        // db.validation.query or target.db.validation.query.
        VALIDATION_QUERIES.put(MYSQL, "select 1");
        VALIDATION_QUERIES.put(MARIADB, "select 1");
        VALIDATION_QUERIES.put(ORACLE, "select 1 from dual");
        VALIDATION_QUERIES.put(DERBY, "values(1)");
        VALIDATION_QUERIES.put(HSQLDB, "SELECT 1");
        VALIDATION_QUERIES.put(H2, "select 1");
        VALIDATION_QUERIES.put(SQL_SERVER, "select 1");
        VALIDATION_QUERIES.put(SQL_SERVER_AZURE, "select 1");
        VALIDATION_QUERIES.put(FIREBIRD, "select cast(1 AS INTEGER) from rdb$database");
        VALIDATION_QUERIES.put(INTERBASE, "select cast(1 AS INTEGER) from rdb$database");
        VALIDATION_QUERIES.put(POSTGRESQL, "select 1");
        VALIDATION_QUERIES.put(GREENPLUM, "select 1");
        VALIDATION_QUERIES.put(DB2_UDB, "select CURRENT SCHEMA from sysibm.sysdummy1");
        VALIDATION_QUERIES.put(DB2_AS400, "select CURRENT SCHEMA from sysibm.sysdummy1");
        VALIDATION_QUERIES.put(INFORMIX, "select 1");
        VALIDATION_QUERIES.put(SYBASE_ASE, "select 1");
        VALIDATION_QUERIES.put(SYBASE_SQL_ANYWHERE, "select 1");
        VALIDATION_QUERIES.put(SQLITE, "select 1");
        VALIDATION_QUERIES.put(REDSHIFT, "select 1");
        VALIDATION_QUERIES.put(VOLTDB, "");
        VALIDATION_QUERIES.put(NUODB, "select 1 from dual");
        VALIDATION_QUERIES.put(TIBERO, "select 1 from dual");
        VALIDATION_QUERIES.put(RAIMA, "select 1");
        VALIDATION_QUERIES.put(SAP_HANA, "select 1 from dummy");
        VALIDATION_QUERIES.put(TERADATA, "select 1");
        VALIDATION_QUERIES.put(INGRES, "select 1");
        VALIDATION_QUERIES.put(MONGODB_ATLAS, "");
        VALIDATION_QUERIES.put(COSMOS, "");

        // The semicolon-separated property lists are copied verbatim into
        // db.connection.properties. Only two types have one.
        CONNECTION_PROPERTIES.put(ORACLE,
                "oracle.net.CONNECT_TIMEOUT=60000;oracle.net.READ_TIMEOUT=360000;oracle.jdbc.ReadTimeout=360000;SetBigStringTryClob=true");
        CONNECTION_PROPERTIES.put(FIREBIRD,
                "TRANSACTION_READ_COMMITTED=isc_tpb_read_committed,isc_tpb_rec_version,isc_tpb_write,isc_tpb_wait,isc_tpb_lock_timeout==50");
        
        // Stored as db.init.sql for these types; every other type gets "".
        INIT_SQL.put(SYBASE_ASE, "SET NOCOUNT OFF");
        INIT_SQL.put(SQL_SERVER, "SET NOCOUNT OFF");
        INIT_SQL.put(SQL_SERVER_AZURE, "SET NOCOUNT OFF");
        INIT_SQL.put(INGRES, "set lockmode session where level = row");
        
        // The value is kept as a string and written only in log-capture mode, under the target.
        // prefix.
        ISOLATION_LEVELS.put(SQL_SERVER, "4096");
        ISOLATION_LEVELS.put(SQL_SERVER_AZURE, "4096");
        
        // With SQLITE chosen under trigger-based capture, jobs.synchronized.enable becomes "true".
        // Under load-only or extract-only the common tail looks up H2 instead, which has no entry,
        // so the property is removed.
        SYNCHRONIZED_JOBS.put(SQLITE, "true");

        // A relative path, resolved against the process working directory. It is shared by all
        // screens: loadLoadOnlyDrivers reads it, and AddDatabaseWindow creates it and appends to
        // it.
        loadOnlyConfigFile = new File("conf/load-only-drivers.conf");
    }
    
    private final Select<DatabaseType> databaseTypeSelect;
    private final TextField urlField;
    private final Checkbox windowsAuthCheckbox;
    private final TextField userField;
    private final PasswordField passwordField;
    /**
     * Static but reassigned to the relative "lib" in every constructor. findDriverClassName and
     * DriverUploadReceiver use it as is, while getDriverJarUrl prefixes it with
     * AppUtils.getSymHome().
     */
    private static File libDirectory;

    private final Button addDriverButton;

    /**
     * One pool object reused by every connection test. testConnection sizes it to a single
     * connection and closes it after a successful test.
     */
    private ResettableBasicDataSource dataSource = new ResettableBasicDataSource();

    /**
     * These three fields belong to the screen rather than to AddDatabaseWindow. Their values
     * therefore survive closing and reopening the dialog, and the upload receiver can write the
     * detected class into driverClassField.
     */
    private TextField aliasField = new TextField(controller.getMessage("Alias"));
    private final Upload driverUpload;
    private final TextField driverClassField = new TextField(controller.getMessage("Driver Class"));
    private final TextField exampleUrlField = new TextField(controller.getMessage("Example Url"));
    /**
     * Set by the upload receiver and written as the fourth column of a conf-file entry. It stays
     * null until a jar has been uploaded.
     */
    private String driverFileName;
    private static File loadOnlyConfigFile;

    private HasValue.ValueChangeListener<HasValue.ValueChangeEvent<DatabaseType>> dbTypeChangeListener = new DatabaseTypeChangeListener();

    private Select<String> modeSelect;
    /**
     * The wizard context shared with the following screens. This screen reads saved db.* values
     * from it and writes db.*, target.* and mode flags back.
     */
    private WizardContext properties;

    /**
     * The order of steps matters. loadLoadOnlyDrivers runs before setItems so conf-file types are
     * selectable, and the listener is attached before setValue so the initial type fills modes and
     * URL. The later urlField.setValue from db.url then replaces that template with the saved URL,
     * or with "" when none is saved.
     */
    public SetupDatabaseScreen(ConnectDatabaseWizard nodeSetupWizard, IUIController controller, WizardContext properties) {
        super(controller, "Database Settings",
                "Enter the database user and connection information "
                        + "for this node.  The connection is used to install required "
                        + "database objects (prefixed with \"SYM_\") and to access your tables for replication. <p/>",
                        properties);

        this.properties = properties;
        setConnectDatabaseWizard(nodeSetupWizard);

        libDirectory = new File("lib");
        databaseTypeSelect = new Select<>();
        databaseTypeSelect.setLabel(controller.getMessage("Database"));

        urlField = new TextField(controller.getMessage("Url"));

        windowsAuthCheckbox = new Checkbox("Use Windows authentication for current user");
        // Hidden until the type listener shows it, and it only does so for SQL_SERVER.
        windowsAuthCheckbox.setVisible(false);
        
        userField = new TextField(controller.getMessage("User Id"));
        userField.setWidth("15em");

        passwordField = new PasswordField(controller.getMessage("Password"));
        passwordField.setWidth("15em");

        modeSelect = new Select<>();
        modeSelect.setLabel(controller.getMessage("Mode"));
        modeSelect.setWidth("15em");
        modeSelect.setItems(MODE_TRIGGER_CAPTURE, MODE_LOG_CAPTURE, MODE_LOAD_ONLY, MODE_EXTRACT_ONLY);
        modeSelect.setValue(MODE_TRIGGER_CAPTURE);
        // Prevents an empty mode. next and saveDatabaseSettings call equals on
        // modeSelect.getValue().
        modeSelect.setEmptySelectionAllowed(false);

        addDriverButton = new Button(controller.getMessage("Add Driver..."));
        // The intersection cast with Serializable makes the lambda serializable, as Vaadin needs
        // for listeners kept in a serialized session.
        addDriverButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            new AddDatabaseWindow(controller).open();
        });

        // Uploaded jars are written into libDirectory, so without that directory the Add Driver
        // path is not offered.
        if (!libDirectory.exists()) {
            addDriverButton.setVisible(false);
        }

        // The same receiver object supplies the stream for the bytes and handles the success
        // event, so the success handler sees the file that receiveUpload just opened.
        DriverUploadReceiver driverUpload = new DriverUploadReceiver();

        this.driverUpload = new Upload(driverUpload);
        // Up to 100 uploads are accepted; each success runs the handler, so the last jar processed
        // sets driverFileName.
        this.driverUpload.setMaxFiles(100);
        this.driverUpload.setDropAllowed(false);
        this.driverUpload.setUploadButton(new Button(controller.getMessage("Upload Driver")));

        this.driverUpload.addSucceededListener(driverUpload);
        // Must run before setItems below, or types from the conf file would be missing from the
        // select.
        loadLoadOnlyDrivers();

        databaseTypeSelect.setItems(DRIVER_CLASSES.keySet());
        databaseTypeSelect.setWidth("16em");
        databaseTypeSelect.addValueChangeListener(dbTypeChangeListener);
        // Selects the type whose driver class matches the saved db.driver, or null when there is
        // none.
        databaseTypeSelect.setValue(getCurrentDatabaseType());

        HorizontalLayout databaseTypeLayout = new HorizontalLayout();
        databaseTypeLayout.add(databaseTypeSelect);
        databaseTypeLayout.add(addDriverButton);
        databaseTypeLayout.setVerticalComponentAlignment(FlexComponent.Alignment.END, addDriverButton);
        add(databaseTypeLayout);

        HorizontalLayout loadOnlyLayout = new HorizontalLayout();
        loadOnlyLayout.add(modeSelect);
        add(loadOnlyLayout);

        urlField.setWidth("550px");
        urlField.setValue(properties.getProperty("db.url", ""));
        add(urlField);
        
        windowsAuthCheckbox.setValue(false);
        // When checked, this clears and hides the user and password fields and appends
        // ";useNTLMv2=true;domain=MYDOMAIN". When unchecked, the regex removes that suffix with a
        // domain made of word characters. If the user typed a domain with a dot or hyphen, e.g.
        // "corp.local", only ";useNTLMv2=true;domain=corp" is removed and ".local" stays in the
        // URL.
        windowsAuthCheckbox.addValueChangeListener((HasValue.ValueChangeListener& Serializable)event -> {
           if ((Boolean)event.getValue()) {
               userField.setValue("");
               userField.setVisible(false);
               passwordField.setValue("");
               passwordField.setVisible(false);
               this.urlField.setValue(this.urlField.getValue() + ";useNTLMv2=true;domain=MYDOMAIN");
               // Select the domain placeholder so the user can type over it
               int index = this.urlField.getValue().indexOf("MYDOMAIN");
               // $0 is the field element and $1 and $2 are the start and end offsets. The input
               // lives in the field's shadow root, hence the querySelector on shadowRoot.
               UI.getCurrent().getPage().executeJs("$0.shadowRoot.querySelector('[part=\"value\"]').focus();"
                       + "$0.shadowRoot.querySelector('[part=\"value\"]').setSelectionRange($1, $2);",
                       urlField.getElement(), index, index + "MYDOMAIN".length());
           } else {
               userField.setVisible(true);
               passwordField.setVisible(true);
               this.urlField.setValue(this.urlField.getValue().replaceAll(";useNTLMv2=true;domain=\\w*", ""));
           }
        });
        add(windowsAuthCheckbox);

        // User and password are pre-filled from the saved wizard values, with "" when unset.
        userField.setValue(properties.getProperty("db.user", ""));
        add(userField);

        passwordField.setValue(properties.getProperty("db.password", ""));
        add(passwordField);

        databaseTypeSelect.focus();
    }

    public void loadLoadOnlyDrivers() {
        try {
            FileReader fileReader = new FileReader(loadOnlyConfigFile);
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // The pipe is escaped because split takes a regular expression, in which a bare |
                // is an empty alternation that would split between every character.
                String[] parts = line.split("\\|");
                // The flags passed here decide which modes DatabaseTypeChangeListener offers for a
                // conf-file type.
                DatabaseType key = new DatabaseType(parts[0], true, false, false, false, false);
                DRIVER_CLASSES.put(key, parts[1]);
                URL_TEMPLATES.put(key, parts[2]);
            }
            fileReader.close();
        } catch (Exception ignore) {
        }
    }

    /**
     * Scans the jar's entries in stored order and returns the first top-level class that
     * baseInterface is assignable from, or null for a blank name or no match. Classes are loaded
     * with initialization through a throwaway loader whose parent is this class's loader. Classes
     * that fail with the three caught errors are skipped, and other throwables propagate. It is
     * static synchronized, so concurrent scans are serialized.
     */
    public static synchronized String findDriverClassName(Class<?> baseInterface, String jarName) throws Exception {
        if (!StringUtils.isBlank(jarName)) {
            String jarFullPath = libDirectory + File.separator + jarName;
            ClassLoader classLoader = SetupDatabaseScreen.class.getClassLoader();
            // The "jar:file:<path>!/" form addresses the root of the jar, so the URLClassLoader
            // can resolve any class inside it.
            URL url = new URL("jar:file:" + jarFullPath + "!/");
            try (URLClassLoader ucl = new URLClassLoader(new URL[]{url}, classLoader);
                    JarInputStream jarFile = new JarInputStream(new FileInputStream(jarFullPath))) {
            JarEntry jarEntry;
            while (true) {
                jarEntry = jarFile.getNextJarEntry();
                if (jarEntry == null) {
                    break;
                }
                if (jarEntry.getName().endsWith(".class")) {
                    // Turns an entry path into a class name: "org/x/Driver.class" becomes
                    // "org.x.Driver.class", then dropping the last 6 characters (".class") gives
                    // "org.x.Driver". The replacement "\\." is a literal dot.
                    String classname = jarEntry.getName().replaceAll("/", "\\.");
                    classname = classname.substring(0, classname.length() - 6);
                    // Names with $ are nested or anonymous classes and are skipped, so only
                    // top-level classes are candidates.
                    if (!classname.contains("$")) {
                        try {
                            Class<?> myLoadedClass = Class
                                    .forName(classname, true, ucl);
                            if (baseInterface.isAssignableFrom(myLoadedClass)) {
                                return classname;
                            }
                        } catch (ClassNotFoundException | NoSuchMethodError | NoClassDefFoundError ignored) {
                        }
                    }
                }
            }

            jarFile.close();
            }
        }
        return null;
    }

    /**
     * Example: with getSymHome returning "<home>" and jarName "x.jar", this returns
     * "jar:file:<home>/lib/x.jar!/" (with the platform's separator).
     */
    public static synchronized URL getDriverJarUrl(String jarName) throws Exception {
        String jarFullPath = AppUtils.getSymHome() + File.separator + libDirectory + File.separator + jarName;
        return new URL("jar:file:" + jarFullPath + "!/");
    }

    /**
     * Adds the jar to the system class loader unless a URL equal to it is already listed there.
     * The listed reflective and URL exceptions are wrapped in a plain Exception; other exceptions
     * propagate unwrapped.
     */
    protected void addDriverToClasspath(String fileName) throws Exception {
        try {
            ClassLoader cl = ClassLoader.getSystemClassLoader();
            Class<?> clazz = cl.getClass();

            URL url = getDriverJarUrl(fileName);

            // The check relies on URL equality, so it only matches a URL built the same way as
            // getDriverJarUrl's.
            for (URL it : Arrays.asList(((URLClassLoader)cl).getURLs())) {
                if (it.equals(url)) {
                    return;
                }
            }

            // Add the jar to the system class loader through its protected addURL method
            Method method = clazz.getSuperclass().getDeclaredMethod("addURL", URL.class);
            // getDeclaredMethod on the superclass finds addURL only if that class declares it
            // itself. setAccessible lets invoke call the protected method from here.
            method.setAccessible(true);
            method.invoke(cl, url);
        } catch (NoSuchMethodException | IllegalAccessException | MalformedURLException | InvocationTargetException ex) {
            throw new Exception(ex);
        }
    }

    /**
     * Reverse lookup from the saved db.driver class name to a type. It returns the first match in
     * key order, or null when db.driver is unset or matches no entry. For example,
     * "org.postgresql.Driver" matches both POSTGRESQL and GREENPLUM, and whichever sorts first
     * wins.
     */
    protected DatabaseType getCurrentDatabaseType() {
        String driver = properties.getProperty("db.driver");
        if (driver != null) {
            Set<Map.Entry<DatabaseType, String>> entries = DRIVER_CLASSES
                    .entrySet();
            for (Map.Entry<DatabaseType, String> entry : entries) {
                if (entry.getValue().equals(driver)) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    /**
     * Returns true when the mapped client class loads, for the seven non-JDBC types, or when one
     * pooled connection opens and closes. On failure it returns false and, if asked, either
     * notifies and logs or starts a driver download. The download dialog runs on its own, and
     * ModuleInstallTask calls next again afterwards.
     */
    protected boolean testConnection(boolean showSuccessNotification, boolean showFailureNotification) {
        DatabaseType databaseName = databaseTypeSelect.getValue();
        String driverClass = DRIVER_CLASSES.get(databaseName);
        try {
            if (databaseName.equals(BIG_QUERY) || databaseName.equals(CASSANDRA) || databaseName.equals(KAFKA) 
                    || databaseName.equals(MONGODB_ATLAS) || databaseName.equals(ELASTICSEARCH) || databaseName.equals(COSMOS)
                    || databaseName.equals(OPENSEARCH)) {
                Class.forName(driverClass);
                return true;
            }
                
            // JDBC types need a "jdbc:" prefix. It is checked before any driver work, so a bare
            // "localhost:9092" fails here with a notice.
            if (!urlField.getValue().toString().startsWith("jdbc:")) {
                CommonUiUtils.notify("A JDBC URL should always start with: jdbc:",
                        opened -> getConnectDatabaseWizard().enableShortcuts(!opened));
                return false;
            }
            // The else branch runs only when the selected type's string form is blank.
            if (!StringUtils.isBlank(databaseName.toString())) {
                BasicDataSourceFactory.prepareDriver(driverClass);
                // One initial and one maximum connection keep the test to a single physical
                // connection.
                dataSource.setInitialSize(1);
                dataSource.setMaxTotal(1);
                dataSource.setDriverClassName(driverClass);
                dataSource.setUrl(urlField.getValue());
                dataSource.setUsername(userField.getValue());
                dataSource.setPassword(passwordField.getValue());
                DatabaseType dbType = databaseTypeSelect.getValue();
                String valSql = VALIDATION_QUERIES.get(dbType);
                dataSource.setValidationQuery(valSql);
                // The connection and the pool are both closed straight away, so a successful test
                // leaves nothing open.
                Connection c = dataSource.getConnection();
                c.close();
                dataSource.close();

                if (showSuccessNotification) {
                    CommonUiUtils.notify("Successfully connected to the database",
                            opened -> getConnectDatabaseWizard().enableShortcuts(!opened));
                }

                return true;
            } else {
                CommonUiUtils.notify("Please choose a database", opened -> getConnectDatabaseWizard().enableShortcuts(!opened));
            }
        } catch (Exception ex) {
            Throwable rootCause = ExceptionUtils.getRootCause(ex);
            if (rootCause == null) {
                rootCause = ex;
            }
            if (showFailureNotification) {
                // && binds tighter than ||, so a ClassNotFoundException root cause always leads to
                // the download. A "No suitable driver" message leads there only when
                // symmetric.standalone.web is "true".
                if (System.getProperty("symmetric.standalone.web", "false").equalsIgnoreCase("true") 
                        && rootCause.getMessage() != null && rootCause.getMessage().startsWith("No suitable driver")
                        || rootCause instanceof ClassNotFoundException) {
                    // The module id comes from SHORT_NAMES, e.g. GREENPLUM gives "postgres". A
                    // conf-file type has no short name and passes null.
                    ModuleInstallTask worker = new ModuleInstallTask(SHORT_NAMES.get(databaseName));
                    InProgressDialog<Boolean> dialog = new InProgressDialog<Boolean>("Downloading Driver ...", worker, 
                            controller.getBackgroundRefresherService());
                    // Shortcuts stay disabled while the download dialog is open, in the same way
                    // as for the notifications.
                    dialog.addOpenedChangeListener((ComponentEventListener & Serializable)
                            event -> getConnectDatabaseWizard().enableShortcuts(
                                    !((Dialog.OpenedChangeEvent) event).isOpened()));
                    dialog.show();
                } else {
                    CommonUiUtils.notify("Failed to connect", rootCause.getMessage(),
                            opened -> getConnectDatabaseWizard().enableShortcuts(!opened));
                    log.warn("Unsuccessful attempt to connect to a database using url: " + urlField.getValue()
                            + " with driver: " + DRIVER_CLASSES.get(databaseName) + " as user: "
                            + userField.getValue(), rootCause);
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Adapts the module download to InProgressDialog: doWork runs installModule and doUI passes
     * its result on to onInstallFinished.
     */
    class ModuleInstallTask implements InProgressDialog.InProgressWorker {
        private String moduleId;

        public ModuleInstallTask(String moduleId) {
            this.moduleId = moduleId;
        }

        /**
         * Install failures are swallowed and true is always returned. Whether the download worked
         * is decided afterwards, by whether the module lists any files.
         */
        public Boolean installModule() {
            try {
                ModuleManager.getInstance().install(moduleId);
            } catch (Exception ignore) {
            }
            return true;
        }

        /**
         * The incoming value is discarded. Success means at least one listed file reached the
         * classpath before any exception, so a failure on a later file still counts as success.
         */
        public void onInstallFinished(Boolean isSuccess) {
            isSuccess = false;

            try {
                for (String fileName : ModuleManager.getInstance().listFiles(moduleId)) {
                    addDriverToClasspath(fileName);
                    isSuccess = true;
                }
            } catch (Exception e) {
                log.error("", e);
            }

            if (isSuccess) {
                // next() tests the connection again, now with the new driver loaded.
                getConnectDatabaseWizard().nextScreen(next());
            } else {
                // Shown when the module listed no files or the first one could not be added.
                CommonUiUtils.notify("No suitable driver found.  Is the format of the JDBC URL correct?  Is the JDBC driver installed in the lib directory of the SymmetricDS installation?  If not please install it and restart the server.", 
                        opened -> getConnectDatabaseWizard().enableShortcuts(!opened));
            }
        }

        @Override
        public void doUI(Object taskResult) {
            onInstallFinished((Boolean) taskResult);
        }

        @Override
        public Object doWork() {
            return installModule();
        }
    }

    /**
     * Setting the value fires DatabaseTypeChangeListener, so modes and URL are reset just as for a
     * user's choice.
     */
    public void setDatabaseType(DatabaseType type) {
        databaseTypeSelect.setValue(type);
    }

    @Override
    public boolean isTestVisible() {
        return true;
    }

    @Override
    public boolean isTestEnabled() {
        // Test needs a type and a URL; mode is not checked here, unlike isNextEnabled.
        return !(databaseTypeSelect.isEmpty() || urlField.isEmpty());
    }

    @Override
    public void test() {
        // Tests with both notifications each time the Test button is pressed.
        testConnection(true, true);
    }

    @Override
    public boolean isFinishVisible() {
        return false;
    }

    @Override
    public boolean isFinishEnabled() {
        return false;
    }

    @Override
    public boolean isLastVisible() {
        return true;
    }

    @Override
    public boolean isNextVisible() {
        return true;
    }

    @Override
    public boolean isNextEnabled() {
        return !(databaseTypeSelect.isEmpty() || urlField.isEmpty() || modeSelect.isEmpty());
    }

    /**
     * Saves the settings when the wizard goes back, so properties follow the form.
     */
    @Override
    public boolean last() {
        // Unlike next, no connection test runs first, so whatever the form holds is written to
        // properties.
        saveDatabaseSettings();
        return true;
    }

    /**
     * Returns null, keeping this screen, when the test fails; failure notices are shown but not
     * success. A type with advanced options always goes to AdvancedDatabaseScreen, whatever the
     * mode. Load-only or extract-only go to ChooseProfileScreen on a server install and to
     * CheckPermissionsScreen otherwise, as every remaining case does.
     */
    @Override
    public IWizardScreen next() {
        boolean success = testConnection(false, true);
        if (success) {
            saveDatabaseSettings();
            if (databaseTypeSelect.getValue().isAdvancedOptions()) {
                return new AdvancedDatabaseScreen(getConnectDatabaseWizard(), controller, properties);
            } else if (modeSelect.getValue().equals(MODE_LOAD_ONLY) || modeSelect.getValue().equals(MODE_EXTRACT_ONLY)) {
                if (properties.isServerInstall()) {
                    return new ChooseProfileScreen(getConnectDatabaseWizard(), controller, properties);
                } else {
                    return new CheckPermissionsScreen(getConnectDatabaseWizard(), controller, properties);
                }
            } else {
                return new CheckPermissionsScreen(getConnectDatabaseWizard(), controller, properties);
            }
        }
        return null;
    }

    /**
     * Tests, then looks for an existing node in the configured database. If one is found, it
     * copies the node's ids, installs, saves the admin user, and logs out when an engine came
     * back. It returns null in every case.
     */
    @Override
    public IWizardScreen finish() {
        boolean success = testConnection(false, true);
        if (success) {
            NodeEngine node = loadExistingNode();
            if (node != null) {
                applyNodeProperties(node);
                ISymmetricEngine engine = install();
                saveAdminUser();
                if (engine != null) {
                    controller.logout();
                }
            } else {
                CommonUiUtils.notify(
                        "Did not find an existing installation of SymmetricDS in "
                        + "the configured database.  If the database settings are correct, "
                        + "then please back up and try a 'New Install'",
                        opened -> getConnectDatabaseWizard().enableShortcuts(!opened));
            }
        }
        return null;
    }

    protected void applyNodeProperties(NodeEngine node) {
        saveDatabaseSettings();
        properties.setProperty("group.id", node.getNodeGroupId());
        properties.setProperty("external.id", node.getExternalId());
        // The sync URL is the default sync URL's external form with the engine name that the
        // holder derives from properties appended.
        properties.setProperty("sync.url", properties.getDefaultSyncUrl().toExternalForm()
                + controller.getSymmetricEngineHolder().getEngineName(properties));
    }

    protected NodeEngine loadExistingNode() {
        // Runs before checkForNodeInDatabase so that properties hold the form's current values at
        // that point.
        saveDatabaseSettings();
        return checkForNodeInDatabase();
    }

    /**
     * Copies the form into properties in one of three ways. Trigger capture writes the user's
     * database as db.*. Load-only, extract-only and log capture write it under target.* and point
     * db.* at a new local H2 database. The common tail then writes driver, validation query,
     * properties, init SQL and the job setting for dbType, which is H2 after the first two
     * branches.
     */
    protected void saveDatabaseSettings() {
        DatabaseType dbType = databaseTypeSelect.getValue();
        // Stored before the null check, so a cleared select also clears the context's type.
        properties.setDatabaseType(dbType);

        if (dbType != null) {
            if (modeSelect.getValue().equals(MODE_LOAD_ONLY)) {
                properties.setWriteOnly(true);

                String prefix = "target.";
                properties.setProperty(prefix + "db.driver", DRIVER_CLASSES.get(dbType));
                properties.setProperty(prefix + "db.url", urlField.getValue());
                properties.setProperty(prefix + "db.user", userField.getValue());
                properties.setProperty(prefix + "db.password", passwordField.getValue());
                String valSql = VALIDATION_QUERIES.get(dbType);
                properties.setProperty(prefix + "db.validation.query", valSql == null ? "" : valSql);
                properties.setProperty(prefix + "db.connection.properties",
                        StringUtils.trimToEmpty(CONNECTION_PROPERTIES.get(dbType)));
                properties.setProperty(prefix + "db.init.sql", StringUtils.trimToEmpty(INIT_SQL.get(dbType)));
                properties.setProperty("load.only", "true");

                // Example result: "jdbc:h2:file:load-only-<14-digit
                // timestamp>;LOCK_TIMEOUT=60000;WRITE_DELAY=0;AUTO_SERVER=TRUE;LOCK_TIMEOUT=60000;WRITE_DELAY=0;DB_CLOSE_ON_EXIT=FALSE".
                // Because the timestamp is taken at each save, every save names a new database
                // file.
                String h2Url = URL_TEMPLATES.get(H2).replaceAll("databasename",
                        "load-only-" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
                h2Url = h2Url + ";AUTO_SERVER=TRUE;LOCK_TIMEOUT=60000;WRITE_DELAY=0;DB_CLOSE_ON_EXIT=FALSE";

                properties.setProperty("db.url", h2Url);
                properties.setProperty("db.user", "");
                properties.setProperty("db.password", "");
                // From here on dbType describes the local runtime database, so the common tail
                // writes H2's driver and settings to db.*, not the target's.
                dbType = H2;
            } else if (modeSelect.getValue().equals(MODE_EXTRACT_ONLY) || modeSelect.getValue().equals(MODE_LOG_CAPTURE)) {
                properties.setWriteOnly(false);
                // True only for extract-only; log capture stores false.
                properties.setExtractOnly(modeSelect.getValue().equals(MODE_EXTRACT_ONLY));
                String prefix = "target.";
                if (modeSelect.getValue().equals(MODE_LOG_CAPTURE)) {
                    properties.setLogCapture(true);
                    JobDefinition jobDefinition = new JobDefinition();
                    jobDefinition.setJobName("Log Miner");
                    // Sets the start parameter that JobDefinition derives from the name "Log
                    // Miner" to "true".
                    properties.setProperty(jobDefinition.getStartParameter(), "true");
                    // Only types with an ISOLATION_LEVELS entry get the isolation property; others
                    // leave it as it was.
                    if (ISOLATION_LEVELS.containsKey(dbType)) {
                        properties.setProperty(prefix + "db.jdbc.isolation.level", ISOLATION_LEVELS.get(dbType));
                    }
                }
                properties.setProperty(prefix + "db.driver", DRIVER_CLASSES.get(dbType));
                properties.setProperty(prefix + "db.url", urlField.getValue());
                properties.setProperty(prefix + "db.user", userField.getValue());
                properties.setProperty(prefix + "db.password", passwordField.getValue());
                // The value goes in as looked up, so a type without an entry passes null here.
                properties.setProperty(prefix + "db.validation.query", VALIDATION_QUERIES.get(dbType));
                properties.setProperty(prefix + "db.connection.properties",
                        StringUtils.trimToEmpty(CONNECTION_PROPERTIES.get(dbType)));
                properties.setProperty(prefix + "db.init.sql", StringUtils.trimToEmpty(INIT_SQL.get(dbType)));
                // load.only is set to "true" in this branch as in the load-only one.
                properties.setProperty("load.only", "true");

                String h2Url = URL_TEMPLATES.get(H2).replaceAll("databasename",
                        "extract-only-" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
                h2Url = h2Url + ";AUTO_SERVER=TRUE;LOCK_TIMEOUT=60000;WRITE_DELAY=0;DB_CLOSE_ON_EXIT=FALSE";

                ISecurityService securityService = SecurityServiceFactory.create();
                properties.setProperty("db.url", h2Url);
                properties.setProperty("db.user", "symmetric");
                // A fresh random hex password at each save; together with the new timestamped URL,
                // each save describes a new H2 database.
                properties.setProperty("db.password", securityService.nextSecureHexString(8));
                dbType = H2;
            } else {
                properties.setWriteOnly(false);
                properties.setExtractOnly(false);

                // Trigger capture keeps the user's own database as the runtime database, with no
                // target. keys written.
                properties.setProperty("db.user", userField.getValue());
                properties.setProperty("db.password", passwordField.getValue());
                properties.setProperty("db.url", urlField.getValue());
            
                properties.setProperty("db.user", userField.getValue());
                properties.setProperty("db.password", passwordField.getValue());
                properties.setProperty("db.url", urlField.getValue());
            }

            properties.setProperty("db.driver", DRIVER_CLASSES.get(dbType));
            properties.setProperty("db.validation.query", VALIDATION_QUERIES.get(dbType));
            properties.setProperty("db.connection.properties",
                    StringUtils.trimToEmpty(CONNECTION_PROPERTIES.get(dbType)));
            properties.setProperty("db.init.sql", StringUtils.trimToEmpty(INIT_SQL.get(dbType)));

            // Read after dbType may have been switched to H2, so the job setting follows the
            // runtime database, not the target.
            String synchronizedJobsSetting = SYNCHRONIZED_JOBS.get(dbType);
            if (StringUtils.isNotBlank(synchronizedJobsSetting)) {
                properties.setProperty("jobs.synchronized.enable", synchronizedJobsSetting);
            } else {
                properties.remove("jobs.synchronized.enable");
            }
        }
    }

    /**
     * Writes an uploaded jar into libDirectory and, on success, fills the driver class and puts
     * the jar on the classpath.
     */
    class DriverUploadReceiver implements ComponentEventListener<SucceededEvent>, Receiver {

        private static final long serialVersionUID = 1L;

        /**
         * The file most recently opened by receiveUpload.
         */
        File file;

        public OutputStream receiveUpload(String filename, String MIMEType) {
            FileOutputStream fos = null;
            try {
                // getName keeps only the last path part of the client's file name, e.g.
                // "dir/x.jar" becomes "x.jar", so the file always lands directly in libDirectory.
                // An existing file with that name is overwritten.
                file = new File(libDirectory, new File(filename).getName());
                if (!file.exists()) {
                    file.createNewFile();
                }

                fos = new FileOutputStream(file);
            } catch (IOException e) {
                // IOException is checked and receiveUpload cannot throw it, so it is rethrown
                // wrapped in the unchecked IoException.
                throw new IoException(e);
            }

            return fos;
        }

        /**
         * The class search uses the same file name in libDirectory that receiveUpload wrote. Any
         * failure, including from the classpath step, is reported as "Failed to add driver".
         */
        public void onUploadSucceeded(SucceededEvent event) {
            try {
                String className = findDriverClassName(Driver.class,
                        event.getFileName());
                if (className != null) {
                    // When no Driver class is found, the field keeps its earlier value for the
                    // user to fill in.
                    driverClassField.setValue(className);
                }

                // Recorded even when no class was found, so the saved entry still names the jar.
                driverFileName = event.getFileName();
                addDriverToClasspath(event.getFileName());
            } catch (Exception e) {
                e.printStackTrace();
                CommonUiUtils.notify("Failed to add driver", ExceptionUtils.getRootCauseMessage(e),
                        opened -> getConnectDatabaseWizard().enableShortcuts(!opened));
            }
        }

        @Override
        public void onComponentEvent(SucceededEvent event) {
            onUploadSucceeded(event);
        }
    }

    /**
     * Keeps the mode choices, URL template, authentication checkbox and the wizard's Next and Test
     * buttons in step with the selected type.
     */
    class DatabaseTypeChangeListener implements HasValue.ValueChangeListener<HasValue.ValueChangeEvent<DatabaseType>> {

        private static final long serialVersionUID = 1L;

        @Override
        public void valueChanged(HasValue.ValueChangeEvent<DatabaseType> event) {
            // Reads the select itself rather than the event, so calls from setDatabaseType and
            // from the dialog behave the same.
            DatabaseType dbType = databaseTypeSelect.getValue();
            // Clearing the type restores all four modes and disables Next and Test. It returns
            // early because there is no URL template to look up for null.
            if (dbType == null) {
                modeSelect.setItems(MODE_TRIGGER_CAPTURE, MODE_LOG_CAPTURE, MODE_LOAD_ONLY, MODE_EXTRACT_ONLY);
                modeSelect.setValue(MODE_TRIGGER_CAPTURE);
                properties.getConnectDatabaseWizard().nextButton.setEnabled(false);
                properties.getConnectDatabaseWizard().testButton.setEnabled(false);
            
                return;
            } else if (dbType.isWriteOnly()) {
                modeSelect.setItems(MODE_LOAD_ONLY);
                modeSelect.setValue(MODE_LOAD_ONLY);
            } else {
                // Three cases: log mining with triggers offers all four modes and defaults to
                // trigger capture; log mining without triggers drops trigger capture and defaults
                // to log capture; no log mining drops log capture.
                if (dbType.hasLogMiner()) {
                    if (dbType.isSupportsTriggers()) {
                        modeSelect.setItems(MODE_TRIGGER_CAPTURE, MODE_LOG_CAPTURE, MODE_LOAD_ONLY, MODE_EXTRACT_ONLY);
                        modeSelect.setValue(MODE_TRIGGER_CAPTURE);
                    } else {
                        modeSelect.setItems(MODE_LOG_CAPTURE, MODE_LOAD_ONLY, MODE_EXTRACT_ONLY);
                        modeSelect.setValue(MODE_LOG_CAPTURE);
                    }
                } else {
                    modeSelect.setItems(MODE_TRIGGER_CAPTURE, MODE_LOAD_ONLY, MODE_EXTRACT_ONLY);
                    modeSelect.setValue(MODE_TRIGGER_CAPTURE);
                }
            }

            // Any type change replaces the URL with the template, discarding what the user had
            // typed.
            String url = URL_TEMPLATES
                    .get(databaseTypeSelect.getValue());
            urlField.setValue(url);
            String DATABASENAME = "databasename";
            String HOSTNAME = "hostname";
            // Select the database name placeholder in the url, or the host name if there is none
            int index = url.lastIndexOf(DATABASENAME);
            String js = "$0.shadowRoot.querySelector('[part=\"value\"]').focus();"
                    + "$0.shadowRoot.querySelector('[part=\"value\"]').setSelectionRange($1, $2);"
                    + "$0.shadowRoot.querySelector('[part=\"value\"]').scrollLeft = 0;";
            if (index > 0) {
                UI.getCurrent().getPage().executeJs(js,
                        urlField.getElement(), index, index + DATABASENAME.length());            
            } else {
                index = url.lastIndexOf(HOSTNAME);
                if (index > 0) {
                    UI.getCurrent().getPage().executeJs(js,
                            urlField.getElement(), index, index + HOSTNAME.length());
                }
            }
            
            // Resetting to false when the checkbox was checked fires its listener, which strips
            // the suffix from the new template; that leaves the template unchanged.
            if (dbType.equals(SQL_SERVER)) {
                windowsAuthCheckbox.setVisible(true);
                windowsAuthCheckbox.setValue(false);
            } else {
                windowsAuthCheckbox.setVisible(false);
            }

            // Needed after leaving SQL_SERVER with the checkbox checked. The checkbox is then
            // hidden but user and password would otherwise stay hidden.
            userField.setVisible(true);
            passwordField.setVisible(true);
            properties.getConnectDatabaseWizard().nextButton.setEnabled(true);
            properties.getConnectDatabaseWizard().testButton.setEnabled(true);
            
        }
    }

    /**
     * Dialog for registering a driver for a load-only node. It uses the screen's alias, upload and
     * class fields and appends the result to loadOnlyConfigFile.
     */
    public class AddDatabaseWindow extends UIWindow {

        private static final long serialVersionUID = 1L;

        public AddDatabaseWindow(IUIController controller) {
            super(controller, "Add Driver");
            
            setWidth("700px");
            setResizable(false);

            driverClassField.setWidth("550px");
            exampleUrlField.setWidth("550px");

            // Creates the conf file on opening so that later appends and the length check work on
            // an existing file. A failure is only logged.
            if (!loadOnlyConfigFile.exists()) {
                try {
                    loadOnlyConfigFile.createNewFile();
                } catch (IOException ioe) {
                    SetupDatabaseScreen.this.log.warn("Unable to write load only driver configuration file in /conf directory", ioe);
                }
            }

            Button saveButton = new Button(controller.getMessage("Save"));
            saveButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                saveDriverDefinition(event);
            });

            Button cancelButton = new Button(controller.getMessage("Cancel"));
            cancelButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                close();
            });

            VerticalLayout layout = new VerticalLayout();
            layout.setClassName("dialog-content");
            layout.add(new Span(controller.getMessage("Upload a JDBC driver jar file to setup a load only node for replication.")));
            
            layout.add(aliasField, driverUpload, driverClassField, exampleUrlField);

            HorizontalLayout buttonLayout = new HorizontalLayout();
            buttonLayout.getStyle().set("margin", "16px 0 0 0");
            buttonLayout.add(cancelButton, saveButton);
            layout.add(buttonLayout);
            layout.setHorizontalComponentAlignment(FlexComponent.Alignment.END, buttonLayout);

            addAndExpand(layout);
        }

        private void saveDriverDefinition(ClickEvent<Button> event) {
            StringBuilder entry = new StringBuilder(aliasField.getValue()).append("|")
                    .append(driverClassField.getValue()).append("|").append(exampleUrlField.getValue()).append("|")
                    .append(driverFileName);

            try {
                // FileWriter in append mode keeps existing entries; nothing is truncated.
                BufferedWriter writer = new BufferedWriter(new FileWriter(loadOnlyConfigFile, true));
                // A line break is written only before entries after the first, so the file never
                // starts with an empty line, which loadLoadOnlyDrivers would fail to split into
                // three fields.
                if (loadOnlyConfigFile.length() > 0) {
                    writer.newLine();
                }
                writer.write(entry.toString());
                writer.close();
            } catch (IOException ioe) {
                SetupDatabaseScreen.this.log.warn("Unable to save new driver values to conf file.", ioe);
            }

            // Re-reads the whole file, so entries saved earlier are loaded again along with the
            // new one.
            loadLoadOnlyDrivers();
            // Setting db.driver lets getCurrentDatabaseType find the new entry. If another type
            // sorting earlier has the same class, that type is selected instead.
            SetupDatabaseScreen.this.properties.setProperty("db.driver", driverClassField.getValue());
            databaseTypeSelect.setItems(DRIVER_CLASSES.keySet());
            // Selecting the type fires the listener, which loads the entry's URL template and
            // limits modes according to its flags.
            databaseTypeSelect.setValue(getCurrentDatabaseType());
            close();
        }

    }

}
