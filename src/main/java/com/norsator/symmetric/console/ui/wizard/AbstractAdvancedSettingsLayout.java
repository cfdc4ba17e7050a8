/*
 * Builds the wizard's per-database "advanced settings" form and writes what the user entered back
 * into a shared Properties object. The constructor picks exactly one build method from the
 * database type; each builder labels its fields, pre-fills them from the same properties, and sets
 * which fields start visible. Later, save() clears those properties and refills them from the
 * fields for that same type, encrypting some secrets with an "enc:" prefix. Subclasses supply the
 * database platform and the MySQL local_infile and bcp lookup hooks, which are called during
 * building, from button clicks and during save.
 */
package com.norsator.symmetric.console.ui.wizard;

import com.norsator.symmetric.console.common.ConsoleConstants;
import com.norsator.symmetric.console.ui.common.DatabaseSetupUtils;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.util.AWSHelper;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.renderer.ComponentRenderer;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.commons.lang3.mutable.MutableInt;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.platform.mssql.MsSql2000DatabasePlatform;
import org.norsator.properties.DefaultParameterParser;
import org.norsator.security.ISecurityService;
import org.norsator.security.SecurityServiceFactory;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base layout for advanced and bulk loader settings, with one field set per supported target type.
 * The layout both reads and writes the Properties it is given: builders read from it in the
 * constructor and save() replaces its contents.
 */
public abstract class AbstractAdvancedSettingsLayout extends VerticalLayout {

    private static final long serialVersionUID = 1L;
    /**
     * Logger named after the concrete subclass, through getClass(), not after this base class.
     */
    final protected Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Key of the bcp choice in the managed-instance radio group; the value listener compares the
     * selected item against it, so the key and the comparison must stay the same string.
     */
    final static protected String MSSQL_BULK_OPTION_BCP = "BCP";
    final static protected String MSSQL_BULK_OPTION_MANAGED_STORAGE = "Managed Storage";
    /**
     * Supplies localized text, the engine used for the security service, and is used by every
     * builder, so it must be non-null before any build method runs.
     */
    protected IUIController controller;
    /**
     * Chooses both which build method runs in the constructor and which branch of save() runs; the
     * two chains compare the same constants, so fields are only read in save() for the type whose
     * builder filled them.
     */
    protected DatabaseSetupUtils.DatabaseType databaseType;
    /**
     * Read together with showAdvancedSettings: the MySQL binary log path fields are built and
     * saved only when both are true.
     */
    protected boolean isLogBased;
    /**
     * Shared in and out: builders read defaults from it, and save() clears it and writes the new
     * values into the same object.
     */
    protected Properties properties;
    protected boolean showAdvancedSettings;
    /**
     * Gates the MySQL local_infile check; the other bulk loader builders do not read this flag.
     */
    protected boolean showBulkLoaderSettings;

    // Kafka
    protected Select<String> kafkaOutputFormat = new Select<>();
    /**
     * Stored under kafka.topic.by; the choices are CHANNEL and TABLE with CHANNEL as default.
     */
    protected Select<String> kafkaTopicBy = new Select<>();
    protected Select<String> kafkaMessageBy = new Select<>();
    protected Select<String> kafkaClientSecurityProtocol = new Select<>();
    protected TextField kafkaProducer = new TextField();
    protected TextField kafkaClientSslKeystoreLocation = new TextField();
    protected TextField kafkaClientSslKeystorePassword = new TextField();
    protected TextField kafkaClientSslTruststoreLocation = new TextField();
    protected TextField kafkaClientSslKeystoreType = new TextField();
    /**
     * When ticked, shows the registry URL and Java package fields and forces the output format to
     * AVRO; save() writes those two keys only while it is ticked.
     */
    protected Checkbox kafkaConfluentRegistry = new Checkbox();
    /**
     * Only toggles visibility of the four SSL client fields and flips its own label; its value is
     * never saved.
     */
    protected Checkbox kafkaAdditionalOptions = new Checkbox();
    protected TextField kafkaConfluentRegistryUrl = new TextField();
    protected TextField kafkaAvroJavaPackage = new TextField();

    // Rabbit
    protected Select<String> rabbitOutputFormat = new Select<>();
    protected TextField rabbitQueueName = new TextField();
    protected Checkbox rabbitUseSSL = new Checkbox();
    protected Select<String> rabbitMessageBy = new Select<>();
    protected Select<String> rabbitQueueBy = new Select<>();

    // Mongo
    protected Checkbox mongoUseMongoIds = new Checkbox();
    protected TextField mongoDefaultDatabase = new TextField();

    // S3
    protected TextField S3Region = new TextField();
    /**
     * Region picker used by the cloud bulk loading fields for Redshift and for Snowflake's S3
     * staging, while the plain text region field serves the S3 and OpenSearch targets.
     */
    protected ComboBox<String> S3RegionCombo = new ComboBox<String>();
    protected TextField S3BucketName = new TextField();
    protected TextField S3Folder = new TextField();
    /**
     * Shared between the S3, OpenSearch and cloud bulk loader builders; each builder may relabel
     * it, and the last label set wins.
     */
    protected PasswordField S3AwsAccessKeyID = new PasswordField();
    protected PasswordField S3AwsSecretKeyID = new PasswordField();
    protected Select<String> S3LoadFormat = new Select<>();

    // MySQL
    protected TextField mySqlLogMinerDirectory = new TextField();
    protected TextField mySqlLogMinerIndex = new TextField();
    /**
     * Created only when the local_infile check says the database still needs the setting; save()
     * treats null as "no warning needed".
     */
    protected Span mySqlMessage;
    /**
     * Created together with mySqlMessage and hidden by its own click handler once local_infile is
     * found set.
     */
    protected Button checkAgainButton;

    // Oracle
    protected TextField oracleSqlLoaderPath = new TextField();
    /**
     * Binder used only for its validator; validate() shows the error on the field, isValid()
     * checks without changing the display.
     */
    protected Binder<String> oracleSqlLoaderPathBinder = new Binder<>();

    // SingleStore
    protected TextField singleStoreAuditLogDir = new TextField();

    // DB2As400
    protected TextField db2As400JournalLibrary = new TextField();
    protected TextField db2As400JournalName = new TextField();

    // Snowflake
    protected RadioButtonGroup<String> snowflakeStagingOptions = new RadioButtonGroup<>();
    protected TextField snowflakeInternalStageName = new TextField();

    // Snowflake and MSSQL Azure Bulk Loader
    protected TextField azureAccountName = new TextField();
    protected PasswordField azureAccountKey = new PasswordField();
    protected TextField azureBlobContainerName = new TextField();
    protected PasswordField azureSasToken = new PasswordField();

    // MSSQL Bulk Loader
    protected RadioButtonGroup<String> mssqlBulkLoadingOptions;
    /**
     * Path to the bcp program, shared by SQL Server and Sybase ASE; testBulkLoader uses whether
     * this field is attached to pick the bcp command over SQL*Loader.
     */
    protected TextField bcpPath = new TextField();
    protected Binder<String> bcpPathBinder = new Binder<>();
    /**
     * One button reused by the Oracle and bcp builders, each adding its own click listener, so
     * only one of those builders should run per layout.
     */
    protected Button testButton = new Button();
    /**
     * Stays null for Sybase ASE, because only the Oracle builder and buildBcpFields(true) create
     * it; testBulkLoader relies on that null to tell the Sybase bcp from the SQL Server one, and
     * toggleBcpDisplay checks it before use.
     */
    protected Button instructionsButton;

    // MSSQL Bulk Loader
    protected boolean isAzureManagedInstance;

    /**
     * Stores the settings and then builds only the field group for the given database type; MySQL
     * and MariaDB share one builder, as do SQL Server and Azure SQL, and a type matching none of
     * the branches leaves the layout empty.
     */
    public AbstractAdvancedSettingsLayout(IUIController controller, DatabaseSetupUtils.DatabaseType databaseType, boolean islogBased,
            Properties properties, boolean showAdvancedSettings, boolean showBulkLoaderSettings) {

        this.controller = controller;
        this.databaseType = databaseType;
        this.isLogBased = islogBased;
        this.properties = properties;
        this.showAdvancedSettings = showAdvancedSettings;
        this.showBulkLoaderSettings = showBulkLoaderSettings;
        setPadding(false);

        // These labels are set before dispatch so builders that do not relabel them get defaults;
        // the OpenSearch builder later overrides the key labels.
        S3RegionCombo.setLabel(controller.getMessage("AWS S3 Regions"));
        S3AwsAccessKeyID.setLabel(controller.getMessage("AWS S3 Access Key"));
        S3AwsSecretKeyID.setLabel(controller.getMessage("AWS S3 Secret Key"));
        testButton.setText(controller.getMessage("Test"));

        // The order of this chain matches the chain in save(); adding a type means adding a branch
        // to both.
        if (databaseType.equals(DatabaseSetupUtils.KAFKA)) {
            buildKafkaOptions();
        } else if (databaseType.equals(DatabaseSetupUtils.RABBITMQ)) {
            buildRabbitOptions();
        } else if (databaseType.equals(DatabaseSetupUtils.MONGO)) {
            buildMongoOptions();
        } else if (databaseType.equals(DatabaseSetupUtils.OPENSEARCH)) {
            buildOpensearchOptions();
        } else if (databaseType.equals(DatabaseSetupUtils.S3)) {
            buildS3Options();
        } else if (databaseType.equals(DatabaseSetupUtils.MY_SQL) || databaseType.equals(DatabaseSetupUtils.MARIADB)) {
            buildMySqlOptions();
        } else if (databaseType.equals(DatabaseSetupUtils.ORACLE)) {
            buildOracleOptions();
        } else if (databaseType.equals(DatabaseSetupUtils.SINGLESTORE)) {
            buildSingleStoreOptions();
        } else if (databaseType.equals(DatabaseSetupUtils.DB2AS400)) {
            buildDB2As400Options();
        } else if (databaseType.equals(DatabaseSetupUtils.REDSHIFT)) {
            buildRedshiftOptions();
        } else if (databaseType.equals(DatabaseSetupUtils.SNOWFLAKE)) {
            buildSnowflakeOptions();
        } else if (databaseType.equals(DatabaseSetupUtils.SQL_SERVER) || databaseType.equals(DatabaseSetupUtils.SQL_SERVER_AZURE)) {
            buildSqlServerOptions();
        } else if (databaseType.equals(DatabaseSetupUtils.ASE)) {
            buildSybaseAseOptions();
        }

    }

    /**
     * Builds the Kafka form, pre-filled from kafka.* and kafkaclient.* properties with defaults
     * for the drop-downs. The registry and additional-options checkboxes each drive the visibility
     * of their dependent fields through listeners; their initial state is derived from whether any
     * related property is present.
     */
    protected void buildKafkaOptions() {
        List<String> formats = new ArrayList<>();
        formats.add("XML");
        formats.add("JSON");
        formats.add("AVRO");
        formats.add("CSV");
        kafkaOutputFormat.setLabel(controller.getMessage("Output Message Format"));
        kafkaOutputFormat.setItems(formats);
        // The stored value is used as is; a value outside the four formats is not mapped to one of
        // them.
        kafkaOutputFormat.setValue(properties.getProperty("kafka.format", "JSON"));
        kafkaOutputFormat.setEmptySelectionAllowed(false);

        List<String> securityProtocolOptions = new ArrayList<>();
        securityProtocolOptions.add("PLAINTEXT");
        securityProtocolOptions.add("SASL_PLAINTEXT");
        securityProtocolOptions.add("SASL_SSL");
        securityProtocolOptions.add("SSL");
        kafkaClientSecurityProtocol.setLabel("KafkaClient Security Protocol");
        kafkaClientSecurityProtocol.setItems(securityProtocolOptions);
        kafkaClientSecurityProtocol.setValue(properties.getProperty("kafkaclient.security.protocol", "PLAINTEXT"));
        kafkaClientSecurityProtocol.setEmptySelectionAllowed(false);

        List<String> topicOptions = new ArrayList<>();
        topicOptions.add("CHANNEL");
        topicOptions.add("TABLE");
        kafkaTopicBy.setLabel(controller.getMessage("Topic By"));
        kafkaTopicBy.setItems(topicOptions);
        kafkaTopicBy.setValue(properties.getProperty("kafka.topic.by", "CHANNEL"));
        kafkaTopicBy.setEmptySelectionAllowed(false);

        List<String> messageByOptions = new ArrayList<>();
        messageByOptions.add("BATCH");
        messageByOptions.add("ROW");

        kafkaMessageBy.setLabel(controller.getMessage("Message By"));
        kafkaMessageBy.setItems(messageByOptions);
        kafkaMessageBy.setValue(properties.getProperty("kafka.message.by", "BATCH"));
        kafkaMessageBy.setEmptySelectionAllowed(false);

        kafkaProducer.setLabel(controller.getMessage("Producer"));
        kafkaProducer.setValue(properties.getProperty("kafka.producer", controller.getMessage("SymmetricDS")));

        kafkaClientSslKeystoreLocation.setLabel(controller.getMessage("KafkaClient SSL Keystore Location"));

        kafkaClientSslKeystorePassword.setLabel(controller.getMessage("KafkaClient SSL Keystore Password"));

        kafkaClientSslTruststoreLocation.setLabel(controller.getMessage("KafkaClient SSL Truststore Location"));

        kafkaClientSslKeystoreType.setLabel(controller.getMessage("KafkaClient SSL Keystore Type"));

        kafkaConfluentRegistry.setLabel(controller.getMessage("Use a Confluent Registry for Schema Management"));
        // Registered before the checkbox is set from properties, so the setValue(true) further
        // down also runs this listener. For example, stored kafka.format=JSON together with a
        // non-blank kafka.confluent.registry.url loads with AVRO selected.
        kafkaConfluentRegistry.addValueChangeListener(event -> {
            if (kafkaConfluentRegistry.getValue()) {
                kafkaConfluentRegistryUrl.setVisible(true);
                kafkaAvroJavaPackage.setVisible(true);
                kafkaOutputFormat.setValue("AVRO");
            } else {
                kafkaConfluentRegistryUrl.setVisible(false);
                kafkaAvroJavaPackage.setVisible(false);
            }
        });

        // Any non-blank registry URL or Java package turns the registry checkbox on; with neither,
        // the two fields are hidden directly, since a checkbox already false fires no change
        // event.
        boolean showConfluentRegistryOptions = false;
        String confluentRegistryUrl = this.properties.getProperty("kafka.confluent.registry.url");
        if (StringUtils.isNotBlank(confluentRegistryUrl)) {
            kafkaConfluentRegistryUrl.setValue(confluentRegistryUrl);
            showConfluentRegistryOptions = true;
        }

        kafkaAvroJavaPackage.setLabel(
                controller.getMessage("Java package to scan for POJOs that will be populated and sent as AVRO objects"));
        kafkaAvroJavaPackage.getStyle().set("padding-bottom", "16px");
        String avroJavaPackage = this.properties.getProperty("kafka.avro.java.package");
        if (StringUtils.isNotBlank(avroJavaPackage)) {
            kafkaAvroJavaPackage.setValue(avroJavaPackage);
            showConfluentRegistryOptions = true;
        }

        // Setting true fires the listener above, which shows the fields and forces AVRO; the else
        // branch must hide the fields itself because no event fires.
        if (showConfluentRegistryOptions) {
            kafkaConfluentRegistry.setValue(true);
        } else {
            kafkaConfluentRegistryUrl.setVisible(false);
            kafkaAvroJavaPackage.setVisible(false);
        }

        kafkaAdditionalOptions.setLabel(controller.getMessage("More Kafka Options"));
        // The label swap is what tells the user the checkbox now collapses the SSL fields again.
        kafkaAdditionalOptions.addValueChangeListener(event -> {
            if (kafkaAdditionalOptions.getValue()) {
                kafkaClientSslKeystoreLocation.setVisible(true);
                kafkaClientSslKeystorePassword.setVisible(true);
                kafkaClientSslTruststoreLocation.setVisible(true);
                kafkaClientSslKeystoreType.setVisible(true);
                kafkaAdditionalOptions.setLabel("Fewer Kafka Options");
            } else {
                kafkaClientSslKeystoreLocation.setVisible(false);
                kafkaClientSslKeystorePassword.setVisible(false);
                kafkaClientSslTruststoreLocation.setVisible(false);
                kafkaClientSslKeystoreType.setVisible(false);
                kafkaAdditionalOptions.setLabel("More Kafka Options");
            }
        });

        kafkaConfluentRegistryUrl.setLabel(controller.getMessage("Confluent Registry URL"));

        // Each non-blank SSL property both fills its field and forces the section open, so a saved
        // keystore location alone is enough to show all four SSL fields.
        boolean showAdvancedOptions = false;
        String keystoreLocation = this.properties.getProperty("kafkaclient.ssl.keystore.location");
        if (StringUtils.isNotBlank(keystoreLocation)) {
            kafkaClientSslKeystoreLocation.setValue(keystoreLocation);
            showAdvancedOptions = true;
        }

        String keystorePassword = this.properties.getProperty("kafkaclient.ssl.keystore.password");
        if (StringUtils.isNotBlank(keystorePassword)) {
            kafkaClientSslKeystorePassword.setValue(keystorePassword);
            showAdvancedOptions = true;
        }

        String truststoreLocation = this.properties.getProperty("kafkaclient.ssl.truststore.location");
        if (StringUtils.isNotBlank(truststoreLocation)) {
            kafkaClientSslTruststoreLocation.setValue(truststoreLocation);
            showAdvancedOptions = true;
        }

        String keystoreType = this.properties.getProperty("kafkaclient.ssl.keystore.type");
        if (StringUtils.isNotBlank(keystoreType)) {
            kafkaClientSslKeystoreType.setValue(keystoreType);
            showAdvancedOptions = true;
        }

        // As with the registry checkbox, only the true case relies on the listener; the false case
        // hides the fields here.
        if (showAdvancedOptions) {
            kafkaAdditionalOptions.setValue(true);
        } else {
            kafkaClientSslKeystoreLocation.setVisible(false);
            kafkaClientSslKeystorePassword.setVisible(false);
            kafkaClientSslTruststoreLocation.setVisible(false);
            kafkaClientSslKeystoreType.setVisible(false);
        }

        FormLayout formLayout = new FormLayout();
        // A single responsive step from width 0 gives two columns at every width, with labels
        // above fields; the registry URL and package fields span both columns.
        formLayout.setResponsiveSteps(new FormLayout.ResponsiveStep("0", 2, FormLayout.ResponsiveStep.LabelsPosition.TOP));
        formLayout.add(kafkaOutputFormat, kafkaTopicBy, kafkaMessageBy, kafkaProducer,
                kafkaClientSecurityProtocol, kafkaClientSslKeystoreLocation, kafkaClientSslKeystorePassword,
                kafkaClientSslTruststoreLocation, kafkaClientSslKeystoreType, kafkaConfluentRegistry,
                kafkaAdditionalOptions, kafkaConfluentRegistryUrl, kafkaAvroJavaPackage);
        formLayout.setColspan(kafkaConfluentRegistryUrl, 2);
        formLayout.setColspan(kafkaAvroJavaPackage, 2);

        this.add(formLayout);
    }

    /**
     * Builds the RabbitMQ form from rabbitmq.* properties; format defaults to JSON, message
     * grouping to BATCH and queue grouping to CHANNEL.
     */
    protected void buildRabbitOptions() {
        List<String> formats = new ArrayList<>();
        formats.add("CSV");
        formats.add("JSON");
        formats.add("XML");
        rabbitOutputFormat.setLabel(controller.getMessage("Output Message Format:"));
        rabbitOutputFormat.setItems(formats);
        rabbitOutputFormat.setValue(properties.getProperty("rabbitmq.format", "JSON"));
        rabbitOutputFormat.setEmptySelectionAllowed(false);

        rabbitQueueName.setLabel(controller.getMessage("Queue Name"));

        String queueName = this.properties.getProperty("rabbitmq.queue.name");
        if (StringUtils.isNotBlank(queueName)) {
            rabbitQueueName.setValue(queueName);
        }

        List<String> messageByFormats = new ArrayList<>();
        messageByFormats.add("BATCH");
        messageByFormats.add("ROW");
        rabbitMessageBy.setLabel(controller.getMessage("Message By:"));
        rabbitMessageBy.setItems(messageByFormats);
        rabbitMessageBy.setValue(properties.getProperty("rabbitmq.message.by", "BATCH"));
        rabbitMessageBy.setEmptySelectionAllowed(false);

        List<String> queueByFormats = new ArrayList<>();
        queueByFormats.add("TABLE");
        queueByFormats.add("CHANNEL");
        queueByFormats.add("USER");
        rabbitQueueBy.setLabel(controller.getMessage("Queue By:"));
        rabbitQueueBy.setItems(queueByFormats);
        rabbitQueueBy.setValue(properties.getProperty("rabbitmq.queue.by", "CHANNEL"));
        rabbitQueueBy.setEmptySelectionAllowed(false);

        rabbitUseSSL.setLabel(controller.getMessage("Use SSL"));

        // Only the exact string "true" ticks the box; "TRUE" or "yes" leave it unticked, matching
        // how save() writes Boolean.toString().
        if (Boolean.TRUE.toString().equals(properties.getProperty("rabbitmq.use.ssl"))) {
            rabbitUseSSL.setValue(true);
        }

        FormLayout formLayout = new FormLayout();
        formLayout.setResponsiveSteps(new FormLayout.ResponsiveStep("0", 2, FormLayout.ResponsiveStep.LabelsPosition.TOP));
        formLayout.add(rabbitOutputFormat, rabbitQueueName, rabbitMessageBy, rabbitQueueBy, rabbitUseSSL);

        this.add(formLayout);
    }

    /**
     * Builds the MongoDB form: a checkbox for using _id values as keys and a default database
     * name, each pre-filled only when its property is present.
     */
    protected void buildMongoOptions() {
        mongoUseMongoIds.setLabel(controller.getMessage("Use Mongo _id as primary keys (deletes supported)"));

        // Exact match on "true" again, mirroring the toString() written by save().
        if (Boolean.TRUE.toString().equals(properties.getProperty("mongodb.use.mongo.ids"))) {
            mongoUseMongoIds.setValue(true);
        }

        mongoDefaultDatabase.setLabel(controller.getMessage("Default Database"));
        mongoDefaultDatabase.setWidth("550px");

        String defaultDatabase = properties.getProperty("mongodb.default.database");

        if (StringUtils.isNotBlank(defaultDatabase)) {
            mongoDefaultDatabase.setValue(defaultDatabase);
        }

        this.add(mongoUseMongoIds, mongoDefaultDatabase);
    }

    /**
     * Builds the OpenSearch fields by reusing the S3 region and key fields. The stored keys are
     * decrypted after the "enc:" prefix is removed.
     */
    protected void buildOpensearchOptions() {
        S3Region.setLabel(controller.getMessage("Region"));
        String region = this.properties.getProperty("target.db.aws.region");

        if (StringUtils.isNotBlank(region)) {
            S3Region.setValue(region);
        }

        S3AwsAccessKeyID.setLabel(controller.getMessage("Access Key ID"));
        // Taken once and reused for both keys; it is the engine's service when an engine exists,
        // otherwise a new one from the factory.
        ISecurityService securityService = getSecurityService();

        String accessKey = this.properties.getProperty("opensearch.load.aws.access.key");
        if (StringUtils.isNotBlank(accessKey)) {
            // substring("enc:".length()) drops the first 4 characters, which is the prefix save()
            // adds before the encrypted text, so only values written by save() decode as intended.
            S3AwsAccessKeyID.setValue(securityService.decrypt(accessKey.substring("enc:".length())));
        }

        S3AwsSecretKeyID.setLabel(controller.getMessage("Secret Key ID"));
        String secretKey = this.properties.getProperty("opensearch.load.aws.secret.key");
        if (StringUtils.isNotBlank(secretKey)) {
            S3AwsSecretKeyID.setValue(securityService.decrypt(secretKey.substring("enc:".length())));
        }

        this.add(S3Region, S3AwsAccessKeyID, S3AwsSecretKeyID);
    }

    /**
     * Builds the S3 target form in three rows of two full-width fields: bucket and folder, region
     * and load format, access and secret key. Both keys are decrypted the same way as for
     * OpenSearch.
     */
    protected void buildS3Options() {
        S3BucketName.setLabel(controller.getMessage("AWS S3 Bucket"));
        S3BucketName.setWidthFull();
        String bucketName = this.properties.getProperty("target.db.aws.bucket");
        if (StringUtils.isNotBlank(bucketName)) {
            S3BucketName.setValue(bucketName);
        }

        S3Folder.setLabel(controller.getMessage("AWS S3 Folder"));
        S3Folder.setWidthFull();
        String folder = this.properties.getProperty("target.db.aws.folder");
        if (StringUtils.isNotBlank(folder)) {
            S3Folder.setValue(folder);
        }

        HorizontalLayout S3Layout1 = new HorizontalLayout(S3BucketName, S3Folder);
        S3Layout1.setWidthFull();

        S3Region.setWidthFull();
        String region = this.properties.getProperty("target.db.aws.region");
        if (StringUtils.isNotBlank(region)) {
            S3Region.setValue(region);
        }

        S3LoadFormat.setWidthFull();
        S3LoadFormat.setLabel("AWS S3 Load Format");
        S3LoadFormat.setItems(controller.getMessage("csv"), controller.getMessage("json"));
        // Both the items and the default pass through getMessage, so the stored s3.load.format
        // must equal a localized item to show as selected.
        S3LoadFormat.setValue(properties.getProperty("s3.load.format", controller.getMessage("csv")));

        HorizontalLayout S3Layout2 = new HorizontalLayout(S3Region, S3LoadFormat);
        S3Layout2.setWidthFull();

        S3AwsAccessKeyID.setWidthFull();
        // As in the OpenSearch builder, the first 4 characters, the "enc:" prefix, are removed
        // before decryption.
        ISecurityService securityService = getSecurityService();
        String accessKey = this.properties.getProperty("s3.load.aws.access.key");
        if (StringUtils.isNotBlank(accessKey)) {
            S3AwsAccessKeyID.setValue(securityService.decrypt(accessKey.substring("enc:".length())));
        }

        S3AwsSecretKeyID.setWidthFull();
        String secretKey = this.properties.getProperty("s3.load.aws.secret.key");
        if (StringUtils.isNotBlank(secretKey)) {
            S3AwsSecretKeyID.setValue(securityService.decrypt(secretKey.substring("enc:".length())));
        }

        HorizontalLayout S3Layout3 = new HorizontalLayout(S3AwsAccessKeyID, S3AwsSecretKeyID);
        S3Layout3.setWidthFull();

        this.add(S3Layout1, S3Layout2, S3Layout3);
    }

    /**
     * Builds the MySQL/MariaDB options: binary log paths for log-based capture with advanced
     * settings, and a local_infile check when bulk loader settings are shown.
     */
    protected void buildMySqlOptions() {
        // Both flags are required here and in save(), so the paths are never saved unless these
        // fields were built.
        if (showAdvancedSettings && isLogBased) {
            mySqlLogMinerDirectory.setLabel(controller.getMessage("Path to binary log file directory"));
            mySqlLogMinerDirectory.setWidth("550px");
            mySqlLogMinerIndex.setLabel(controller.getMessage("Path to binary log index file"));
            mySqlLogMinerIndex.setWidth("550px");
            add(mySqlLogMinerDirectory, mySqlLogMinerIndex);
        }

        // checkLocalInfile is called before localInfileNeedsSet is read; the warning and the
        // recheck button are added only when the flag says the setting is still needed.
        if (showBulkLoaderSettings) {
            checkLocalInfile();
            if (localInfileNeedsSet()) {

                mySqlMessage = new Span(
                        controller.getMessage("For bulk loading, you need to run this on the database: SET GLOBAL local_infile = true;"));
                mySqlMessage.setClassName("unhealthy");
                checkAgainButton = new Button(
                        controller.getMessage("Check Again"),
                        click -> {

                            // Re-queries the database on each click; on success the flag is
                            // cleared and the warning hidden, otherwise only a notification is
                            // shown and the warning stays.
                            if (isLocalInfile()) {
                                setLocalInfileNeedsSet(false);
                                CommonUiUtils.notify(controller.getMessage("The local_infile property is now set to true."), opened -> enableShortcuts(opened));
                                mySqlMessage.setVisible(false);
                                checkAgainButton.setVisible(false);
                            } else {
                                CommonUiUtils.notify(controller.getMessage("The local_infile property is still set to false."), opened -> enableShortcuts(opened));
                            }
                        });
                checkAgainButton.setTooltipText(controller.getMessage("Check the local_infile property again"));
                add(mySqlMessage, checkAgainButton);
            }
        }
    }

    /**
     * Builds the SQL*Loader path field with a validator, a test button that runs the program, and
     * a link to the client download page. The path defaults to "sqlldr", a bare program name.
     */
    protected void buildOracleOptions() {
        oracleSqlLoaderPath.setLabel(controller.getMessage("Path to SQL*Loader Executable"));
        oracleSqlLoaderPath.setValue("sqlldr");
        oracleSqlLoaderPath.setWidth("550px");

        // The path is valid only if it contains "sqlldr" in any case: "/u01/bin/SQLLDR" passes,
        // "/u01/bin/loader" and null fail. The bind getter and setter are there only so the binder
        // can run this validator.
        oracleSqlLoaderPathBinder.forField(oracleSqlLoaderPath).withValidator(path -> {
            if (path == null) {
                return false;
            }
            return StringUtils.containsIgnoreCase(path, "sqlldr");
        }, controller.getMessage("Path must contain \"sqlldr\"")).bind(value -> value, (value, newValue) -> value = newValue);

        // validate() marks the field in error when invalid, so the test runs only for a valid path
        // and then shows a success message too.
        testButton.addClickListener(click -> {
            if (oracleSqlLoaderPathBinder.validate().isOk()) {
                testBulkLoader(true);
            }
        });
        testButton.setTooltipText(controller.getMessage("Verify that SymmetricDS can run the sqlldr command"));

        // A link-style button that opens the client download page in a new browser tab when the
        // layout is attached to a UI.
        instructionsButton = UiUtils.createLinkButton(controller.getMessage("View Installation Instructions"));
        instructionsButton.addClickListener(click -> this.getUI().ifPresent(ui -> {
            ui.getPage()
                    .open("https://www.oracle.com/database/technologies/instant-client/downloads.html");
        }));
        instructionsButton.setTooltipText(controller.getMessage("Open instructions to install Oracle Instant Client in a new tab"));

        add(oracleSqlLoaderPath, testButton, instructionsButton);
    }

    /**
     * Builds a single field for the audit log directory; the placeholder shows the expected layout
     * but no value is pre-filled, so an untouched field saves an empty string.
     */
    protected void buildSingleStoreOptions() {
        singleStoreAuditLogDir.setLabel(controller.getMessage("Directory to audit logs"));
        singleStoreAuditLogDir.setPlaceholder(controller.getMessage("/var/lib/memsql/{cluster-id}/auditlogs"));
        singleStoreAuditLogDir.setWidth("550px");
        add(singleStoreAuditLogDir);
    }

    /**
     * Builds the journal library and journal name fields with localized defaults, which save()
     * writes unchanged if the user leaves them.
     */
    protected void buildDB2As400Options() {
        db2As400JournalLibrary.setLabel(controller.getMessage("Journal Library"));
        db2As400JournalLibrary.setValue(controller.getMessage("SYM"));

        db2As400JournalName.setLabel(controller.getMessage("Journal Name"));
        db2As400JournalName.setValue(controller.getMessage("QSQJRN"));

        add(db2As400JournalLibrary, db2As400JournalName);
    }

    /**
     * Redshift always uses S3 staging, so the S3 fields are shown whatever their stored values;
     * the flag returned by buildS3Fields is not needed here.
     */
    protected void buildRedshiftOptions() {
        buildS3Fields();
        toggleS3Display(true);
    }

    /**
     * Builds the Snowflake staging choice: internal stage, existing S3 location or existing Azure
     * location. The radio items are the stored staging keys, rendered with localized labels. Which
     * fields show is driven by the value listener, and the initial choice comes from which cloud
     * properties are already set.
     */
    protected void buildSnowflakeOptions() {
        snowflakeStagingOptions.setLabel(controller.getMessage("Bulk loading storage options"));
        snowflakeStagingOptions.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
        Map<String, String> stagingOptions = new LinkedHashMap<>();
        stagingOptions.put("SNOWFLAKE_INTERNAL", controller.getMessage("Snowflake Managed"));
        stagingOptions.put("AWS_S3", controller.getMessage("Existing Amazon S3 Location"));
        stagingOptions.put("AZURE", controller.getMessage("Existing Microsoft Azure Location"));
        // The renderer looks labels up by key, so the map must contain every item passed to
        // setItems below.
        snowflakeStagingOptions.setRenderer(new ComponentRenderer<>(item -> new Span(stagingOptions.get(item))));
        snowflakeStagingOptions.setItems(stagingOptions.keySet());

        snowflakeInternalStageName.setLabel(controller.getMessage("Snowflake internal stage name"));
        snowflakeInternalStageName.setWidth("550px");
        snowflakeInternalStageName
                .setValue(properties.getProperty("snowflake.internal.stage.name", controller.getMessage("SYMMETRICDS_STAGE")));

        add(snowflakeStagingOptions, snowflakeInternalStageName);

        // Hiding runs before the fields are added by their builders, which only add and fill them,
        // so they stay hidden until the listener below shows one group.
        toggleS3Display(false);
        boolean showAzureFields = buildAzureFields();
        toggleAzureDisplay(false);
        boolean showS3Fields = buildS3Fields();

        // Exactly one group is shown for a known choice; for null or an unknown value all three
        // groups end up hidden.
        snowflakeStagingOptions.addValueChangeListener(event -> {
            boolean displayAWS = false;
            boolean displayAzure = false;
            boolean displaySnowflake = false;

            if (String.valueOf(event.getValue()).equals("AWS_S3")) {
                displayAWS = true;
            } else if (String.valueOf(event.getValue()).equals("AZURE")) {
                displayAzure = true;
            } else if (String.valueOf(event.getValue()).equals("SNOWFLAKE_INTERNAL")) {
                displaySnowflake = true;
            }

            snowflakeInternalStageName.setVisible(displaySnowflake);
            toggleS3Display(displayAWS);
            toggleAzureDisplay(displayAzure);
        });

        // S3 wins over Azure when both have stored values, and the internal stage is the fallback.
        // Setting the value after the listener is registered is what produces the initial
        // visibility.
        if (showS3Fields) {
            snowflakeStagingOptions.setValue("AWS_S3");
        } else if (showAzureFields) {
            snowflakeStagingOptions.setValue("AZURE");
        } else {
            snowflakeStagingOptions.setValue("SNOWFLAKE_INTERNAL");
        }
    }

    /**
     * Builds the bcp path for SQL Server; for a managed instance it adds a choice between bcp and
     * Azure managed storage, with both groups hidden until one is chosen.
     */
    protected void buildSqlServerOptions() {
        IDatabasePlatform platform = getDatabasePlatform();

        // Engine edition 8 is the case this code treats as a managed instance, and only then is
        // isAzureManagedInstance set. Any other platform or edition gets the plain visible bcp
        // field.
        if (platform instanceof MsSql2000DatabasePlatform && ((MsSql2000DatabasePlatform) platform).getEngineEdition() == 8) {
            isAzureManagedInstance = true;
            Map<String, String> mssqlBulkOptions = new LinkedHashMap<>();
            mssqlBulkOptions.put(MSSQL_BULK_OPTION_BCP,
                    controller.getMessage("bcp (bulk copy program) - Requires installation of this program."));
            mssqlBulkOptions.put(MSSQL_BULK_OPTION_MANAGED_STORAGE,
                    controller.getMessage("Managed Storage - Requires an Azure managed storage account."));

            mssqlBulkLoadingOptions = new RadioButtonGroup<>();
            mssqlBulkLoadingOptions.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
            mssqlBulkLoadingOptions.setLabel(controller.getMessage("Bulk loading storage options"));
            mssqlBulkLoadingOptions.setItems(mssqlBulkOptions.keySet());
            mssqlBulkLoadingOptions.setRenderer(new ComponentRenderer<>(item -> new Span(mssqlBulkOptions.get(item))));

            // Choosing bcp shows the path field only when foundSqlServerBcp returns false, so a
            // bcp program already found stays hidden and is not asked for again.
            mssqlBulkLoadingOptions.addValueChangeListener(event -> {
                boolean displayBcp = false;
                boolean displayAzure = false;

                if (String.valueOf(event.getValue()).equals(MSSQL_BULK_OPTION_BCP)) {
                    // The hook is called on each bcp selection, not once at build time.
                    displayBcp = !foundSqlServerBcp();
                } else if (String.valueOf(event.getValue()).equals(MSSQL_BULK_OPTION_MANAGED_STORAGE)) {
                    displayAzure = true;
                }

                toggleBcpDisplay(displayBcp);
                toggleAzureDisplay(displayAzure);
            });
            add(mssqlBulkLoadingOptions);

            // Both groups are built but hidden, since the radio group has no initial value and the
            // listener has not fired yet.
            buildBcpFields(true);
            toggleBcpDisplay(false);
            buildAzureFields();
            toggleAzureDisplay(false);
        } else {
            // Outside a managed instance there is no choice, so the bcp path is shown at once.
            buildBcpFields(true);
            toggleBcpDisplay(true);
        }
    }

    /**
     * Adds the bcp path field with a validator and test button, and, for SQL Server only, an
     * installation link. The default path is the first standard SQL Server install location that
     * exists as a file, checked on the machine running this code; otherwise it is a bare program
     * name.
     */
    protected void buildBcpFields(boolean isSqlServer) {
        bcpPath.setLabel(controller.getMessage("Path to bcp Executable"));
        bcpPath.setWidth("550px");
        String defaultWindowsPath = "C:\\Program Files\\Microsoft SQL Server\\Client SDK\\ODBC\\170\\Tools\\Binn\\bcp.exe";
        String defaultLinuxPath = "/opt/mssql-tools/bin/bcp";

        // For Sybase (isSqlServer false) both file checks are skipped, so the default is always
        // "bcp" or "bcp.exe".
        if (isSqlServer && new File(defaultWindowsPath).isFile()) {
            bcpPath.setValue(defaultWindowsPath);
        } else if (isSqlServer && new File(defaultLinuxPath).isFile()) {
            bcpPath.setValue(defaultLinuxPath);
        } else {
            // The ".exe" suffix depends on the operating system of the process running the
            // console, not on the database server.
            bcpPath.setValue("bcp" + (SystemUtils.IS_OS_WINDOWS ? ".exe" : ""));
        }

        // Valid only if the path contains "bcp" in any case: "C:\tools\BCP.EXE" passes,
        // "/usr/bin/loader" and null fail.
        bcpPathBinder.forField(bcpPath)
                .withValidator(path -> {
                    if (path == null) {
                        return false;
                    }
                    return StringUtils.containsIgnoreCase(path, "bcp");
                }, controller.getMessage("Path must contain \"bcp\""))
                .bind(value -> value, (value, newValue) -> value = newValue);

        // Adds another listener to the shared testButton, which also serves Oracle; the test picks
        // its command by which path field is attached.
        testButton.addClickListener(click -> {
            if (bcpPathBinder.validate().isOk()) {
                testBulkLoader(true);
            }
        });
        testButton.setTooltipText(controller.getMessage("Verify that SymmetricDS can run the bcp command"));

        add(bcpPath, testButton);

        // The link button is created only here for SQL Server; its presence is what later marks
        // the bcp as the SQL Server variant.
        if (isSqlServer) {
            instructionsButton = UiUtils.createLinkButton(controller.getMessage("View Installation Instructions"));
            // Set platform-specific URL links for bcp help
            String osName = System.getProperty("os.name").toLowerCase();
            // Any operating system name without "windows" gets the Linux tools page.
            if (osName != null) {
                if (osName.contains("windows")) {
                    instructionsButton.addClickListener(click -> this.getUI().ifPresent(ui -> {
                        ui.getPage().open("https://docs.microsoft.com/en-us/sql/tools/bcp-utility#download-the-latest-version-of-bcp-utility");
                    }));
                } else { // Assume Linux
                    instructionsButton.addClickListener(click -> this.getUI().ifPresent(ui -> {
                        ui.getPage().open("https://docs.microsoft.com/en-us/sql/linux/sql-server-linux-setup-tools");
                    }));
                }
            }
            instructionsButton
                    .setTooltipText(controller.getMessage("Open instructions to install Microsoft's command-line tools in a new tab"));
            add(instructionsButton);
        }
    }

    /**
     * Shows or hides the bcp field group; the link button is toggled only if it exists, since
     * Sybase never creates it.
     */
    protected void toggleBcpDisplay(boolean display) {
        bcpPath.setVisible(display);
        testButton.setVisible(display);
        if (instructionsButton != null) {
            instructionsButton.setVisible(display);
        }
    }

    /**
     * Sybase uses the same bcp field group without the SQL Server install link and default paths,
     * shown at once.
     */
    protected void buildSybaseAseOptions() {
        buildBcpFields(false);
        toggleBcpDisplay(true);
    }

    /**
     * Adds the cloud bulk load S3 fields, read from cloud.bulk.load.s3.* properties, and returns
     * true when any of region, bucket, access key or secret key is non-blank. Callers use that
     * result to decide whether S3 staging was configured.
     */
    protected boolean buildS3Fields() {
        AWSHelper helper = new AWSHelper();

        S3RegionCombo.setWidth("300px");
        // Items are region names and their labels are the descriptions AWSHelper gives for them;
        // the filter matches the typed text through CommonUiUtils.isFilteredOut.
        S3RegionCombo.setItemLabelGenerator(item -> helper.fromName(item).getDescription());
        S3RegionCombo.setItems((item, filter) -> !CommonUiUtils.isFilteredOut(item, filter), helper.getRegions());
        boolean showS3Fields = false;
        // The keys are built as prefix plus suffix, the same strings saveAwsS3BulkProperties
        // writes.
        String region = properties.getProperty("cloud.bulk.load.s3." + "region");
        if (StringUtils.isNotBlank(region)) {
            S3RegionCombo.setValue(region);
            showS3Fields = true;
        }

        S3BucketName.setLabel(controller.getMessage("AWS S3 Bucket"));
        S3BucketName.setWidth("550px");
        String bucketName = properties.getProperty("cloud.bulk.load.s3." + "bucket");
        if (StringUtils.isNotBlank(bucketName)) {
            S3BucketName.setValue(bucketName);
            showS3Fields = true;
        }

        S3AwsAccessKeyID.setWidth("550px");
        String accessKey = properties.getProperty("cloud.bulk.load.s3." + "access.key");
        if (StringUtils.isNotBlank(accessKey)) {
            S3AwsAccessKeyID.setValue(accessKey);
            showS3Fields = true;
        }

        S3AwsSecretKeyID.setWidth("550px");
        String secretKey = properties.getProperty("cloud.bulk.load.s3." + "secret.key");
        if (StringUtils.isNotBlank(secretKey)) {
            // The secret key is decrypted only when stored with the "enc:" prefix, so both plain
            // and encrypted values load; the access key is always used as is.
            if (secretKey.startsWith("enc:")) {
                secretKey = getSecurityService().decrypt(secretKey.substring("enc:".length()));
            }
            S3AwsSecretKeyID.setValue(secretKey);
            showS3Fields = true;
        }

        add(S3RegionCombo, S3BucketName, S3AwsAccessKeyID, S3AwsSecretKeyID);

        // Only non-blank stored values count, so default labels and widths never make this true.
        return showS3Fields;
    }

    /**
     * Adds the Azure storage fields, read from cloud.bulk.load.azure.* properties, and returns
     * true when a stored account name, account key, container or SAS token is non-blank.
     */
    protected boolean buildAzureFields() {
        azureAccountName.setLabel(controller.getMessage("Azure Storage Account Name"));
        azureAccountName.setWidth("550px");
        boolean showAzureFields = false;
        String accountName = properties.getProperty("cloud.bulk.load.azure." + "account.name");
        if (StringUtils.isNotBlank(accountName)) {
            azureAccountName.setValue(accountName);
            showAzureFields = true;
        }

        azureAccountKey.setLabel(controller.getMessage("Azure Storage Account Key"));
        azureAccountKey.setWidth("550px");
        String accountKey = properties.getProperty("cloud.bulk.load.azure." + "account.key");
        if (StringUtils.isNotBlank(accountKey)) {
            azureAccountKey.setValue(accountKey);
            showAzureFields = true;
        }

        azureBlobContainerName.setLabel(controller.getMessage("Azure Blob Container Name"));
        azureBlobContainerName.setWidth("550px");
        String blobContainerName = properties.getProperty("cloud.bulk.load.azure." + "blob.container");
        // A missing container is filled with a lower-cased localized default that does not count
        // as configured, so it alone never selects Azure.
        if (StringUtils.isNotBlank(blobContainerName)) {
            azureBlobContainerName.setValue(blobContainerName);
            showAzureFields = true;
        } else {
            azureBlobContainerName.setValue(controller.getMessage("SymmetricDS").toLowerCase());
        }

        azureSasToken.setLabel(controller.getMessage("Azure Blob Container SAS Token"));
        azureSasToken.setWidth("550px");
        String sasToken = properties.getProperty("cloud.bulk.load.azure." + "sas.token");
        if (StringUtils.isNotBlank(sasToken)) {
            // Like the S3 secret, the SAS token is decrypted only when it carries the "enc:"
            // prefix; the account key is used as stored.
            if (sasToken.startsWith("enc:")) {
                sasToken = getSecurityService().decrypt(sasToken.substring("enc:".length()));
            }
            azureSasToken.setValue(sasToken);
            showAzureFields = true;
        }

        add(azureAccountName, azureAccountKey, azureBlobContainerName, azureSasToken);

        return showAzureFields;
    }

    /**
     * Hides or shows all four S3 bulk fields together; the S3 target's folder, region text field
     * and format are not part of this group.
     */
    protected void toggleS3Display(boolean display) {
        S3BucketName.setVisible(display);
        S3AwsAccessKeyID.setVisible(display);
        S3AwsSecretKeyID.setVisible(display);
        S3RegionCombo.setVisible(display);
    }

    /**
     * Hides or shows all four Azure fields together; the SQL Server save branch treats hidden bcp
     * as the signal to save these.
     */
    protected void toggleAzureDisplay(boolean display) {
        azureAccountName.setVisible(display);
        azureAccountKey.setVisible(display);
        azureBlobContainerName.setVisible(display);
        azureSasToken.setVisible(display);
    }

    /**
     * Runs the configured bulk loader program and reports the result with notifications, returning
     * true only when the program exits with 0 and, for bcp, is the variant this database needs.
     * SQL*Loader runs alone, bcp with -v.
     */
    protected boolean testBulkLoader(boolean showSuccessNotification) {
        // Being attached means buildBcpFields added the field, which happens for SQL Server and
        // Sybase but not Oracle.
        boolean isBcp = bcpPath.isAttached();
        // True for SQL Server bcp, false for Sybase, because only the SQL Server path creates the
        // link button.
        boolean isSqlServer = isBcp && instructionsButton != null;
        MutableBoolean isSybase = new MutableBoolean();
        MutableInt rc = new MutableInt();
        try {
            // The helper fills isSybase and rc, which are read back below as its results.
            DatabaseSetupUtils.executeBulkLoaderCommand(oracleSqlLoaderPath.isAttached() ? buildOracleSqlLoaderCmd() : buildBcpCmd(), isSqlServer, isSybase, rc);
            // Any non-zero exit code fails the test, for example rc 1 gives "Process builder
            // returned 1".
            if (rc.intValue() != 0) {
                CommonUiUtils.notify(controller.getMessage("Test failed"), controller.getMessage("Process builder returned %d", rc.intValue()),
                        opened -> enableShortcuts(opened));
                log.error("Error occurred when setting up bulk loader. Process builder returned: " + rc.intValue());
                return false;
            }
            // The version check is skipped for Oracle. SQL Server rejects a Sybase bcp and Sybase
            // rejects a bcp not reported as Sybase.
            if (isBcp) {
                if (isSqlServer && isSybase.isTrue()) {
                    CommonUiUtils.notify(controller.getMessage("Test failed"), controller.getMessage(
                            "This path is to the Sybase version of the bcp utility. The bulk loader requires the SQL Server version."),
                            opened -> enableShortcuts(opened));
                    return false;
                } else if (!isSqlServer && isSybase.isFalse()) {
                    CommonUiUtils.notify(controller.getMessage("Test failed"), controller.getMessage(
                            "This path is to the SQL Server version of the bcp utility. The bulk loader requires the Sybase version."),
                            opened -> enableShortcuts(opened));
                    return false;
                }
            }
        } catch (Exception e) {
            // Any exception, such as a program that cannot be started, ends the test with its root
            // cause message, and the full exception is logged.
            CommonUiUtils.notify(controller.getMessage("Test failed"), ExceptionUtils.getRootCauseMessage(e), opened -> enableShortcuts(opened));
            log.error("Exception with setting up bulk loader: ", e);
            return false;
        }

        // save() passes false so a passing check stays silent, while failures still notify.
        if (showSuccessNotification) {
            CommonUiUtils.notify(controller.getMessage("Test succeeded"));
        }

        return true;
    }

    /**
     * Returns a one-element command: the SQL*Loader path as entered, with no arguments.
     */
    protected ArrayList<String> buildOracleSqlLoaderCmd() {
        ArrayList<String> cmd = new ArrayList<>();

        cmd.add(oracleSqlLoaderPath.getValue());
        return cmd;
    }

    /**
     * Returns the bcp path followed by -v, a switch that makes bcp print its version and exit.
     */
    protected ArrayList<String> buildBcpCmd() {

        ArrayList<String> cmd = new ArrayList<>();

        cmd.add(bcpPath.getValue());
        // The version output is what lets executeBulkLoaderCommand report whether the program is
        // the Sybase bcp.
        cmd.add("-v");

        return cmd;

    }

    /**
     * Replaces the contents of properties with the values of the fields built for databaseType.
     * Some branches also check the bulk loader and only notify when setup looks incomplete; save()
     * never throws for that and always completes.
     */
    public void save() {

        ISecurityService securityService = getSecurityService();

        // Everything is cleared first, so any key not written by the branch below is dropped,
        // including the Kafka registry keys when the registry box is unticked.
        properties.clear();

        // Kafka
        if (databaseType.equals(DatabaseSetupUtils.KAFKA)) {
            // All Kafka fields are written even when hidden or empty, so an unused SSL field saves
            // as an empty string.
            properties.put("kafka.format", kafkaOutputFormat.getValue());
            properties.put("kafka.topic.by", kafkaTopicBy.getValue());
            properties.put("kafka.producer", kafkaProducer.getValue());
            properties.put("kafka.message.by", kafkaMessageBy.getValue());
            properties.put("kafkaclient.security.protocol", kafkaClientSecurityProtocol.getValue());
            properties.put("kafkaclient.ssl.keystore.location", kafkaClientSslKeystoreLocation.getValue());
            properties.put("kafkaclient.ssl.keystore.password", kafkaClientSslKeystorePassword.getValue());
            properties.put("kafkaclient.ssl.truststore.location", kafkaClientSslTruststoreLocation.getValue());
            properties.put("kafkaclient.ssl.keystore.type", kafkaClientSslKeystoreType.getValue());
            // The registry URL and package are saved only while the checkbox is ticked, which also
            // discards values typed before unticking it.
            if (kafkaConfluentRegistry.getValue()) {
                properties.put("kafka.confluent.registry.url", kafkaConfluentRegistryUrl.getValue());
                properties.put("kafka.avro.java.package", kafkaAvroJavaPackage.getValue());
            }
        }

        // Rabbit
        else if (databaseType.equals(DatabaseSetupUtils.RABBITMQ)) {
            properties.put("rabbitmq.format", rabbitOutputFormat.getValue());
            properties.put("rabbitmq.queue.name", rabbitQueueName.getValue());
            properties.put("rabbitmq.message.by", rabbitMessageBy.getValue());
            properties.put("rabbitmq.queue.by", rabbitQueueBy.getValue());
            // A null checkbox value is written as "false", keeping the key always present for the
            // loader's exact "true" check.
            properties.put("rabbitmq.use.ssl", rabbitUseSSL.getValue() == null ? "false" : rabbitUseSSL.getValue().toString());
        }

        // Mongo
        else if (databaseType.equals(DatabaseSetupUtils.MONGO)) {
            properties.put("mongodb.default.database", mongoDefaultDatabase.getValue());
            properties.put("mongodb.use.mongo.ids", mongoUseMongoIds.getValue().toString());
        }

        // Opensearch
        else if (databaseType.equals(DatabaseSetupUtils.OPENSEARCH)) {
            // Nothing is saved without an access key; with one, both keys are encrypted and
            // prefixed with "enc:", which the builder strips before decrypting.
            if (!S3AwsAccessKeyID.isEmpty()) {
                String secretKey = S3AwsSecretKeyID.getValue();
                String accessKey = S3AwsAccessKeyID.getValue();

                // The prefix is added on each save because the builder removed it when loading, so
                // the stored value never carries it twice.
                secretKey = "enc:" + securityService.encrypt(secretKey);
                accessKey = "enc:" + securityService.encrypt(accessKey);

                properties.put("opensearch.load.aws.secret.key", secretKey);
                properties.put("opensearch.load.aws.access.key", accessKey);
                properties.put("target.db.aws.region", S3Region.getValue());
            }
        }

        // S3
        else if (databaseType.equals(DatabaseSetupUtils.S3)) {
            // The bucket is the gate here: an empty bucket writes no S3 keys at all, even if keys
            // were entered.
            if (!S3BucketName.isEmpty()) {
                String secretKey = S3AwsSecretKeyID.getValue();
                String accessKey = S3AwsAccessKeyID.getValue();

                secretKey = "enc:" + securityService.encrypt(secretKey);
                accessKey = "enc:" + securityService.encrypt(accessKey);

                properties.put("s3.load.aws.secret.key", secretKey);
                properties.put("s3.load.aws.access.key", accessKey);
                properties.put("target.db.aws.bucket", S3BucketName.getValue());
                properties.put("target.db.aws.region", S3Region.getValue());
                properties.put("target.db.aws.folder", S3Folder.getValue());
                properties.put("s3.load.format", S3LoadFormat.getValue());
            }

        }

        // MySQL
        else if (databaseType.equals(DatabaseSetupUtils.MY_SQL) || databaseType.equals(DatabaseSetupUtils.MARIADB)) {
            // The same two flags as in the builder; otherwise the fields were never added and are
            // not saved.
            if (showAdvancedSettings && isLogBased) {
                properties.put("log.miner.mysql.directory", mySqlLogMinerDirectory.getValue());
                properties.put("log.miner.mysql.index", mySqlLogMinerIndex.getValue());
            }

            // mySqlMessage is non-null only when the warning was built, so this re-checks the
            // database only for a check that had failed, and only warns; no property is written
            // for it.
            if (showBulkLoaderSettings && mySqlMessage != null && !isLocalInfile()) {
                CommonUiUtils.notify(controller.getMessage("Bulk Loader Setup is Incomplete"),
                        controller.getMessage("The local_infile property is still set to false."), opened -> enableShortcuts(opened));
            }
        }

        // Oracle
        else if (databaseType.equals(DatabaseSetupUtils.ORACLE)) {
            // The path is written before validation, so an invalid path is still saved; the
            // notification below is the only signal.
            properties.put("oracle.bulk.load.sqlldr.cmd", oracleSqlLoaderPath.getValue());

            // The || means the program is run only for a valid path; a failed run notifies once in
            // testBulkLoader and once more here.
            if (!oracleSqlLoaderPathBinder.isValid() || !testBulkLoader(false)) {
                CommonUiUtils.notify(controller.getMessage("Bulk Loader Setup is Incomplete"),
                        controller.getMessage("The path to the SQL*Loader executable is invalid."), opened -> enableShortcuts(opened));
            }
        }

        // SingleStore
        else if (databaseType.equals(DatabaseSetupUtils.SINGLESTORE)) {
            properties.put("single.store.audit.log.dir", singleStoreAuditLogDir.getValue());
        }

        // DB2As400
        else if (databaseType.equals(DatabaseSetupUtils.DB2AS400)) {
            properties.put("as400.journal.library", db2As400JournalLibrary.getValue());
            properties.put("as400.journal.name", db2As400JournalName.getValue());
        }

        // Redshift
        else if (databaseType.equals(DatabaseSetupUtils.REDSHIFT)) {
            saveAwsS3BulkProperties();
        }

        // Snowflake
        else if (databaseType.equals(DatabaseSetupUtils.SNOWFLAKE)) {
            // With no choice selected nothing is saved for Snowflake, not even the staging type.
            String stagingType = snowflakeStagingOptions.getValue();
            if (stagingType != null) {
                properties.put("snowflake.staging.type", stagingType);
                if (stagingType.equals("AWS_S3")) {
                    saveAwsS3BulkProperties();
                } else if (stagingType.equals("AZURE")) {
                    saveAzureProperties(securityService);
                } else if (stagingType.equals("SNOWFLAKE_INTERNAL")) {
                    properties.put("snowflake.internal.stage.name", snowflakeInternalStageName.getValue());
                }
            }
        }

        // SQLServer and Azure SQLDatabase
        else if (databaseType.equals(DatabaseSetupUtils.SQL_SERVER) || databaseType.equals(DatabaseSetupUtils.SQL_SERVER_AZURE)) {
            // Azure settings are saved for a managed instance whenever the bcp field is hidden;
            // this includes choosing managed storage and choosing bcp when foundSqlServerBcp found
            // it.
            if (isAzureManagedInstance && !bcpPath.isVisible()) {
                saveAzureProperties(securityService);
            }

            // Save bcp path to properties when path field is visible
            if (bcpPath.isVisible()) {
                // The bcp path is saved only when its field is visible, which for a managed
                // instance means bcp was chosen and not found.
                properties.put("mssql.bulk.load.bcp.cmd", bcpPath.getValue());

                // A valid path is tested silently; the test notifies only on failure, and invalid
                // paths get the incomplete warning instead.
                if (bcpPathBinder.isValid()) {
                    testBulkLoader(false);
                } else {

                    CommonUiUtils.notify(controller.getMessage("Bulk Loader Setup is Incomplete"),
                            controller.getMessage("The path to the bcp executable is invalid."), opened -> enableShortcuts(opened));
                }
            }
        }

        // Sybase ASE
        else if (databaseType.equals(DatabaseSetupUtils.ASE)) {
            // Sybase always writes the bcp path, since its field is always shown.
            properties.put("ase.bulk.load.bcp.cmd", bcpPath.getValue());

            // Same silent check as SQL Server: test a valid path, warn on an invalid one.
            if (bcpPathBinder.isValid()) {
                testBulkLoader(false);
            } else {

                CommonUiUtils.notify(controller.getMessage("Bulk Loader Setup is Incomplete"),
                        controller.getMessage("The path to the bcp executable is invalid."), opened -> enableShortcuts(opened));
            }
        }
    }

    /**
     * Writes the cloud bulk S3 keys. The access key is stored as entered; the secret key is
     * encrypted with the "enc:" prefix only when the parameter metadata marks it as encrypted, and
     * buildS3Fields accepts either form.
     */
    protected void saveAwsS3BulkProperties() {
        properties.put("cloud.bulk.load.s3." + "bucket", S3BucketName.getValue());
        properties.put("cloud.bulk.load.s3." + "access.key", S3AwsAccessKeyID.getValue());
        // Assumes this key exists in the parameter metadata; the lookup result is used without a
        // null check.
        DefaultParameterParser.ParameterMetaData secretKeyMetaData = ConsoleConstants.getParameterMetaData().get("cloud.bulk.load.s3." + "secret.key");
        String secretKey = S3AwsSecretKeyID.getValue();

        // When encrypted, an entered secret "abc" is stored as "enc:" plus the service's encrypted
        // text of "abc".
        if (secretKeyMetaData.isEncryptedType()) {
            secretKey = "enc:" + getSecurityService().encrypt(secretKey);
        }

        properties.put("cloud.bulk.load.s3." + "secret.key", secretKey);

        // A null region leaves the key out, which after the clear in save() means no region is
        // stored at all.
        if (S3RegionCombo.getValue() != null) {
            properties.put("cloud.bulk.load.s3." + "region", S3RegionCombo.getValue());
        }

    }

    /**
     * Writes the Azure keys; the account key is stored as entered, while the SAS token is
     * encrypted with the "enc:" prefix when its metadata says so, matching how buildAzureFields
     * decrypts it.
     */
    protected void saveAzureProperties(ISecurityService securityService) {
        properties.put("cloud.bulk.load.azure." + "account.key", azureAccountKey.getValue());
        properties.put("cloud.bulk.load.azure." + "account.name", azureAccountName.getValue());
        properties.put("cloud.bulk.load.azure." + "blob.container", azureBlobContainerName.getValue());
        DefaultParameterParser.ParameterMetaData tokenMetaData = ConsoleConstants.getParameterMetaData().get("cloud.bulk.load.azure." + "sas.token");
        String token = azureSasToken.getValue();
        // The service is passed in by save() so one instance serves the whole save.
        if (tokenMetaData.isEncryptedType()) {
            token = "enc:" + securityService.encrypt(token);
        }
        properties.put("cloud.bulk.load.azure." + "sas.token", token);
    }

    /**
     * Uses the running engine's security service when the controller has an engine, and a
     * factory-created one otherwise; the engine is looked up twice, once to test and once to use.
     */
    protected ISecurityService getSecurityService() {
        return controller.getSymmetricEngine() != null ? controller.getSymmetricEngine().getSecurityService()
                : SecurityServiceFactory.create();
    }

    /**
     * Hook called when a notification opens or closes, with the opened state; it does nothing
     * here, and subclasses may override it to turn keyboard shortcuts back on.
     */
    protected void enableShortcuts(boolean opened) {
    }

    /**
     * Called only by the SQL Server builder, whose result decides whether the managed-instance
     * storage choice is offered.
     */
    protected abstract IDatabasePlatform getDatabasePlatform();

    /**
     * Called once before localInfileNeedsSet is read while building the MySQL bulk loader section.
     */
    protected abstract void checkLocalInfile();

    /**
     * Called when the recheck button is clicked and again in save(), each time asking whether
     * local_infile is now enabled.
     */
    protected abstract boolean isLocalInfile();

    /**
     * Decides whether the local_infile warning and recheck button are built at all.
     */
    protected abstract boolean localInfileNeedsSet();

    /**
     * Called with false once the recheck finds local_infile enabled.
     */
    protected abstract void setLocalInfileNeedsSet(boolean needsSet);

    /**
     * Called each time bcp is chosen for a managed instance; true keeps the bcp path field hidden.
     */
    protected abstract boolean foundSqlServerBcp();
}
