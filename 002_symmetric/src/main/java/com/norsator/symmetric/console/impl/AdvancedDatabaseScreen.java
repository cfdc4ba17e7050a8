/*
 * Builds a wizard step with extra settings for the chosen target database type, and copies the
 * user's choices into the shared SetupState. The constructor compares properties.getDatabaseType()
 * with the SetupDatabaseScreen constants and runs one build method, which adds only that type's
 * controls. Listeners registered there show or hide dependent controls as the user toggles them.
 * getNextStep first calls saveFields, which repeats the same type test to decide which control
 * values to write into properties under string keys. It then picks the following screen. Controls
 * for the other types are created but never added.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.function.SerializableFunction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.norsator.symmetric.console.ui.common.ConsoleController;
import org.norsator.properties.DefaultParameterParser;
import org.norsator.symmetric.common.ParameterConstants;
import org.norsator.symmetric.model.Node;

public class AdvancedDatabaseScreen extends AbstractNodeWizardStep implements
        WizardScreen {
    
    private static final long serialVersionUID18 = 1L;

    Select<String> messageFormatSelect = new Select<String>();
    Select<String> topicBySelect = new Select<String>();
    Select<String> messageBySelect = new Select<String>();
    /**
     * Field initializers run after the super constructor, so every label lookup here relies on
     * controller being assigned by AbstractNodeWizardStep before these lines execute.
     */
    TextField producerField = new TextField(controller.getMessage("Producer"));
    Checkbox confluentRegistryCheckbox = new Checkbox(controller.getMessage("Use a Confluent Registry for Schema Management"));
    TextField confluentRegistryUrlField = new TextField(controller.getMessage("Confluent Registry URL"));
    TextField avroPackageField = new TextField(controller.getMessage("Java package to scan for POJOs that will be populated and sent as AVRO objects"));
    
    /**
     * Created only in buildSnowflakeFields and null for every other type; saveFields reads it only
     * in its Snowflake branch.
     */
    RadioButtonGroup<String> stagingTypeGroup;
    TextField snowflakeStageField = new TextField(controller.getMessage("Snowflake internal stage name"));
    TextField s3BucketField = new TextField(controller.getMessage("AWS S3 Bucket"));
    PasswordField s3AccessKeyField = new PasswordField(controller.getMessage("AWS S3 Access Key"));
    PasswordField s3SecretKeyField = new PasswordField(controller.getMessage("AWS S3 Secret Key"));
    ComboBox<String> s3RegionsCombo = new ComboBox<String>(controller.getMessage("AWS S3 Regions"));
    
    TextField regionField = new TextField(controller.getMessage("Region"));
    PasswordField accessKeyIdField = new PasswordField(controller.getMessage("Access Key ID"));
    PasswordField secretKeyIdField = new PasswordField(controller.getMessage("Secret Key ID"));
    
    TextField azureAccountNameField = new TextField(controller.getMessage("Azure Storage Account Name"));
    PasswordField azureAccountKeyField = new PasswordField(controller.getMessage("Azure Account Key"));
    TextField azureContainerField = new TextField(controller.getMessage("Azure Blob Container Name"));
    PasswordField azureSasTokenField = new PasswordField(controller.getMessage("Azure SAS Token"));

    TextField bigQueryLocationField = new TextField(controller.getMessage("DataSet Data Location"));
    TextField projectIdField = new TextField(controller.getMessage("Project ID"));
    TextField credentialsPathField = new TextField(controller.getMessage("JSON Local Security File Path"));
    TextField mongoDatabaseField = new TextField(controller.getMessage("Default Database"));
    Checkbox mongoIdCheckbox = new Checkbox(controller.getMessage("Use Mongo _id as primary keys (deletes supported)"));
    /**
     * Shared by the Elastic, OpenSearch, Redshift, Snowflake, BigQuery and Mongo layouts, each
     * giving it its own label. saveFields always reads it, so for Kafka, or a type with no branch,
     * it keeps its initial unchecked value and useBulk is saved as false.
     */
    Checkbox bulkLoadCheckbox = new Checkbox();    

    public AdvancedDatabaseScreen(NodeSetupDialog nodeSetupWizard,
            ConsoleController controller, SetupState properties) {
        super(controller, "Advanced Settings", "Below are some advanced settings provided for this node.<p/>", properties);
        setNodeSetupWizard(nodeSetupWizard);        

        // At most one build method runs. A type matching none of these constants gets no controls
        // beyond what the superclass adds.
        if (properties.getDatabaseType().equals(SetupDatabaseScreen.KAFKA)) {
            buildKafkaFields();
        } else if (properties.getDatabaseType().equals(SetupDatabaseScreen.SNOWFLAKE)) {
            buildSnowflakeFields();
        } else if (properties.getDatabaseType().equals(SetupDatabaseScreen.REDSHIFT)) {
            buildRedshiftFields();
        } else if (properties.getDatabaseType().equals(SetupDatabaseScreen.BIG_QUERY)) {
            buildBigQueryFields();
        } else if (properties.getDatabaseType().equals(SetupDatabaseScreen.MONGODB_ATLAS)) {
            buildMongoFields();
        } else if (properties.getDatabaseType().equals(SetupDatabaseScreen.ELASTICSEARCH)) {
            buildElasticFields();
        } else if (properties.getDatabaseType().equals(SetupDatabaseScreen.OPENSEARCH)) {
            buildOpenSearchFields();
        }
    }
    
    /**
     * Each of the three selects gets a preset value (JSON, CHANNEL, BATCH), and empty selection is
     * turned off, so saveFields always finds a value in them. The registry URL and AVRO package
     * fields start hidden and only appear through onConfluentRegistryChanged.
     */
    protected void buildKafkaFields() {
        List<String> formats = new ArrayList<String>();
        formats.add("XML");
        formats.add("JSON");
        formats.add("AVRO");
        formats.add("CSV");        
        messageFormatSelect.setLabel(controller.getMessage("Output Message Format"));
        messageFormatSelect.setItems(formats);
        messageFormatSelect.setValue("JSON");
        messageFormatSelect.setEmptySelectionAllowed(false);
        add(messageFormatSelect);
                
        List<String> topicOptions = new ArrayList<String>();
        topicOptions.add("CHANNEL");
        topicOptions.add("TABLE");        
        topicBySelect.setLabel(controller.getMessage("Topic By"));
        topicBySelect.setItems(topicOptions);
        topicBySelect.setValue("CHANNEL");
        topicBySelect.setEmptySelectionAllowed(false);
        add(topicBySelect);
           
        List<String> messageByOptions = new ArrayList<String>();
        messageByOptions.add("BATCH");
        messageByOptions.add("ROW");  
        messageBySelect.setLabel(controller.getMessage("Message By"));
        messageBySelect.setItems(messageByOptions);
        messageBySelect.setValue("BATCH");
        messageBySelect.setEmptySelectionAllowed(false);
        add(messageBySelect);
        
        producerField.setValue("SymmetricDS");
        add(producerField);
        
        add(confluentRegistryCheckbox);
        // Without this listener, the registry URL and package fields would stay hidden even though
        // saveFields writes them when the box is ticked.
        confluentRegistryCheckbox.addValueChangeListener(event -> onConfluentRegistryChanged(event));
        
        confluentRegistryUrlField.setVisible(false);
        avroPackageField.setClassName("long-label");
        avroPackageField.setVisible(false);
        add(confluentRegistryUrlField);
        add(avroPackageField);
    }
    
    protected void buildElasticFields() {
        bulkLoadCheckbox.setLabel("Setup ElasticSearch Bulk Loading");
        add(bulkLoadCheckbox);
    }
    
    /**
     * No listener is attached here, so the region and key fields stay visible whether or not bulk
     * loading is ticked. saveFields writes them for OpenSearch in either case.
     */
    protected void buildOpenSearchFields() {
        bulkLoadCheckbox.setLabel("Setup OpenSearch Bulk Loading");
        add(bulkLoadCheckbox);
        
        add(regionField);
        add(accessKeyIdField);
        add(secretKeyIdField);
    }    
    
    /**
     * The S3 fields start hidden (see buildS3Fields) and follow the checkbox through
     * onRedshiftBulkLoadChanged. saveFields also writes them only when bulk loading is on.
     */
    protected void buildRedshiftFields() {
        bulkLoadCheckbox.setLabel("Setup Redshift bulk loading");
        bulkLoadCheckbox.addValueChangeListener(event -> onRedshiftBulkLoadChanged(event));
        add(bulkLoadCheckbox);
        
        buildS3Fields();
    }
    
    /**
     * Called by both the Redshift and the Snowflake layouts. It adds the region combo and the
     * bucket and key fields, all hidden, so a caller must make them visible through
     * setS3FieldsVisible.
     */
    protected void buildS3Fields() {
        s3BucketField.setWidth("550px");
        s3AccessKeyField.setWidth("550px");
        s3SecretKeyField.setWidth("550px");
        
        AwsHelper helper = new AwsHelper();
        // The combo's items are region names, and that name is what putS3Settings stores. The
        // label generator only changes what the user sees, mapping each name to its description
        // through the same helper.
        s3RegionsCombo.setItems(helper.getRegionNames());
        s3RegionsCombo.setItemLabelGenerator(item -> {
            return helper.getRegion(item).getDescription();
        });
        s3RegionsCombo.setWidth("300px");
        
        s3BucketField.setVisible(false);
        s3AccessKeyField.setVisible(false);
        s3SecretKeyField.setVisible(false);        
        s3RegionsCombo.setVisible(false);
 
        add(s3RegionsCombo);
        add(s3BucketField);
        add(s3AccessKeyField);
        add(s3SecretKeyField);
    }
    
    /**
     * Toggles all four S3 controls together, so the bucket, keys and region are always shown or
     * hidden as one group.
     */
    protected void setS3FieldsVisible(boolean display) {
        s3BucketField.setVisible(display);
        s3AccessKeyField.setVisible(display);
        s3SecretKeyField.setVisible(display);        
        s3RegionsCombo.setVisible(display);
    }
    
    /**
     * All four Azure controls start hidden and only appear when onStagingTypeChanged sees AZURE.
     * The container name is preset, so it is saved even if the user never edits it.
     */
    protected void buildAzureFields() {
        azureAccountNameField.setVisible(false);
        azureAccountKeyField.setVisible(false);
        azureContainerField.setVisible(false);
        azureContainerField.setValue("symmetricds");
        azureSasTokenField.setVisible(false);
        
        azureAccountNameField.setWidth("550px");
        azureAccountKeyField.setWidth("550px");
        azureContainerField.setWidth("550px");
        azureSasTokenField.setWidth("550px");
        
        add(azureAccountNameField);
        add(azureAccountKeyField);
        add(azureContainerField);
        add(azureSasTokenField);
    }
    
    protected void setAzureFieldsVisible(boolean display) {
        azureAccountNameField.setVisible(display);
        azureAccountKeyField.setVisible(display);
        azureContainerField.setVisible(display);   
        azureSasTokenField.setVisible(display);
    }
    
    protected void buildSnowflakeFields() {
        bulkLoadCheckbox.setLabel("Setup Snowflake bulk loading");
        bulkLoadCheckbox.addValueChangeListener(event -> onSnowflakeBulkLoadChanged(event));
        add(bulkLoadCheckbox);
        
        // The map keys are the values stored under snowflake.staging.type, and the map values are
        // only display text for the renderer. LinkedHashMap keeps the radio buttons in insertion
        // order: internal, S3, Azure.
        Map<String, String> stagingOptions = new LinkedHashMap<>();
        stagingOptions.put("SNOWFLAKE_INTERNAL", "Snowflake Managed");
        stagingOptions.put("AWS_S3", "Existing Amazon S3 Location");        
        stagingOptions.put("AZURE", "Existing Microsoft Azure Location");       
        
        stagingTypeGroup = new RadioButtonGroup<>();
        stagingTypeGroup.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
        stagingTypeGroup.setLabel("Bulk loading storage options");
        stagingTypeGroup.setItems(stagingOptions.keySet());  
        // The intersection cast makes the lambda serializable, as Vaadin components and their
        // renderers may be serialized with the session.
        stagingTypeGroup.setRenderer(new ComponentRenderer((SerializableFunction & Serializable) item -> {
            return new Span(stagingOptions.get(item));
        }));             
        // The group is hidden until the bulk checkbox is ticked. It already holds
        // SNOWFLAKE_INTERNAL, so saveFields writes the staging type and stage name even when bulk
        // loading stays off.
        stagingTypeGroup.setVisible(false);
        stagingTypeGroup.setValue("SNOWFLAKE_INTERNAL");
        add(stagingTypeGroup);       
      
        snowflakeStageField.setWidth("550px");
        // The value-change listener is only registered at the end of this method, after setValue
        // above. The preset value therefore never reaches onStagingTypeChanged, and the stage-name
        // field has to be made visible here by hand.
        snowflakeStageField.setVisible(true);
        snowflakeStageField.setValue("symmetricds_stage");
        add(snowflakeStageField);
        
        buildS3Fields();
        buildAzureFields();        
        // Registered last, after buildS3Fields and buildAzureFields have created and hidden their
        // controls, so the first user change toggles all three groups consistently.
        stagingTypeGroup.addValueChangeListener(event -> onStagingTypeChanged(event));
    }
    
    /**
     * No listener is attached here, so the project, location and credentials fields are always
     * visible. saveFields writes them whether or not bulk loading is ticked.
     */
    protected void buildBigQueryFields() {
        bulkLoadCheckbox.setLabel("Setup Google Big Query Bulk Loading");
        credentialsPathField.setWidth("550px");
        add(bulkLoadCheckbox);
        add(projectIdField);
        add(bigQueryLocationField);
        add(credentialsPathField);
    }   
    
    protected void buildMongoFields() {
        bulkLoadCheckbox.setLabel("Setup Mongo Bulk Loading");
        mongoDatabaseField.setWidth("550px");
        add(bulkLoadCheckbox);
        add(mongoIdCheckbox);
        add(mongoDatabaseField);
    }    

    /**
     * setUseBulk must run first, because the Redshift branch below tests properties.isUseBulk() to
     * decide whether to write the S3 keys. Elasticsearch has no branch, so for it only the bulk
     * flag is saved.
     */
    protected void saveFields() {         
        properties.setUseBulk(bulkLoadCheckbox.getValue());

        if (properties.getDatabaseType().equals(SetupDatabaseScreen.KAFKA)) {
            properties.put("kafka.format", messageFormatSelect.getValue());
            properties.put("kafka.topic.by", topicBySelect.getValue());
            properties.put("kafka.producer", producerField.getValue());
            properties.put("kafka.message.by", messageBySelect.getValue());
            
            // The registry URL and AVRO package keys are written only while the registry box is
            // ticked. When it is unticked they are left out of properties rather than saved empty.
            if (confluentRegistryCheckbox.getValue()) {
                properties.put("kafka.confluent.registry.url", confluentRegistryUrlField.getValue());    
                properties.put("kafka.avro.java.package", avroPackageField.getValue());    
            }
        } else if (properties.getDatabaseType().equals(SetupDatabaseScreen.SNOWFLAKE)) {            
            String stagingType = stagingTypeGroup.getValue();
            
            // Each staging type writes only its own keys. For example, choosing AZURE stores the
            // type plus the four Azure entries, and no S3 or stage-name keys.
            if (stagingType != null) {   
                properties.put("snowflake.staging.type", stagingType);
                if (stagingType.equals("AWS_S3")) {
                    putS3Settings();
                }
                else if (stagingType.equals("AZURE")) {
                    putAzureSettings();
                }
                else if (stagingType.equals("SNOWFLAKE_INTERNAL")) {
                    properties.put("snowflake.internal.stage.name", snowflakeStageField.getValue());
                }
            }
        } else if (properties.getDatabaseType().equals(SetupDatabaseScreen.REDSHIFT) && properties.isUseBulk()) {            
            putS3Settings();
        } else if (properties.getDatabaseType().equals(SetupDatabaseScreen.BIG_QUERY)) {            
            properties.put("google.bigquery.location", bigQueryLocationField.getValue());
            properties.put("google.bigquery.project.id", projectIdField.getValue());
            properties.put("google.bigquery.security.credentials.path", credentialsPathField.getValue());
        } else if (properties.getDatabaseType().equals(SetupDatabaseScreen.MONGODB_ATLAS)) {            
            properties.put("mongodb.default.database", mongoDatabaseField.getValue());
            properties.put("mongodb.use.mongo.ids", mongoIdCheckbox.getValue());
        } else if (properties.getDatabaseType().equals(SetupDatabaseScreen.OPENSEARCH)) {            
            properties.put("target.db.aws.active.key", accessKeyIdField.getValue());
            properties.put("target.db.aws.secret.key", secretKeyIdField.getValue());
            properties.put("target.db.aws.region", regionField.getValue());
        }
    }
    
    protected void putS3Settings() {
        properties.put("cloud.bulk.load.s3.bucket", s3BucketField.getValue());     
                
        properties.put("cloud.bulk.load.s3.access.key", s3AccessKeyField.getValue()); 
        
        // Requires metadata for this parameter name to be present in ParameterConstants. Its
        // encrypted-type flag decides whether the secret is stored as plain text or as "enc:"
        // followed by the security service's ciphertext.
        DefaultParameterParser.ParameterMetaData secretKeyMetaData = ParameterConstants.getParameterMetaData().get("cloud.bulk.load.s3.secret.key");
        String secretKey = s3SecretKeyField.getValue();
        if (secretKeyMetaData.isEncryptedType()) {
            secretKey = "enc:" + controller.getSymmetricEngine().getSecurityService().encrypt(secretKey);
        }
        properties.put("cloud.bulk.load.s3.secret.key", secretKey);      
        
        properties.put("cloud.bulk.load.s3.region", s3RegionsCombo.getValue());
    }
    
    protected void putAzureSettings() {             
        properties.put("cloud.bulk.load.azure.account.key", azureAccountKeyField.getValue());
        properties.put("cloud.bulk.load.azure.account.name", azureAccountNameField.getValue()); 
        properties.put("cloud.bulk.load.azure.blob.container", azureContainerField.getValue());
        
        // Uses the same rule as the S3 secret: the SAS token is encrypted and prefixed with "enc:"
        // only when its parameter metadata is marked as an encrypted type. The account key above
        // is stored exactly as entered.
        DefaultParameterParser.ParameterMetaData tokenMetaData = ParameterConstants.getParameterMetaData().get("cloud.bulk.load.azure.sas.token");
        String token = azureSasTokenField.getValue();
        if (tokenMetaData.isEncryptedType()) {
            token = "enc:" + controller.getSymmetricEngine().getSecurityService().encrypt(token);
        }
        properties.put("cloud.bulk.load.azure.sas.token", token);
    }

    @Override
    public WizardScreen getNextStep() {
        // Saves first so that the next screen, built with the same properties object, sees this
        // step's values.
        saveFields();
        
        // By Java precedence this reads as (type != null && loadOnly) || isMongoOrCosmos(). A
        // Mongo or Cosmos type enters this branch even when loadOnly is false, and any other type
        // needs loadOnly.
        if (properties.getDatabaseType() != null &&
                properties.loadOnly || isMongoOrCosmos()) {
            Node node = null;
            // Mongo and Cosmos types skip the existing-node lookup, so for them node stays null.
            // They continue to ChooseProfileScreen or createNextStep.
            if (!isMongoOrCosmos()) {
                node = loadExistingNode();
            }
            if (node != null) {
                return new SymmetricDetectedScreen(node, getNodeSetupWizard(),
                        controller, properties);    
            } else if (properties.getServerInstall()) {
                return new ChooseProfileScreen(getNodeSetupWizard(),
                        controller, properties);
            } else {
                return createNextStep();
            }        
        }
        // Reached when the branch above is skipped, that is, a non-Mongo, non-Cosmos type with
        // loadOnly false.
        return new CheckPermissionsScreen(getNodeSetupWizard(), controller, properties);
    }
    
    /**
     * Matches on the lowercased type name, so any name containing "mongo" or "cosmos" in any
     * letter case counts.
     */
    protected boolean isMongoOrCosmos() {
        return properties.getDatabaseType().getName().toLowerCase().contains("mongo") ||
                properties.getDatabaseType().getName().toLowerCase().contains("cosmos");
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
    
    private void onStagingTypeChanged(AbstractField.ComponentValueChangeEvent<RadioButtonGroup<String>, String> event) {
        boolean displayAWS = false;
        boolean displayAzure = false;
        boolean displaySnowflake = false;
        // String.valueOf turns a null selection into "null", which matches no option. All three
        // groups are then hidden instead of failing.
        if (String.valueOf(event.getValue()).equals("AWS_S3")) {
            displayAWS = true;
        } else if (String.valueOf(event.getValue()).equals("AZURE")) {
            displayAzure = true;
        } else if (String.valueOf(event.getValue()).equals("SNOWFLAKE_INTERNAL")) {
            displaySnowflake = true;
        }
        
        // Exactly one of the three flags can be true, so at most one of the stage-name, S3 and
        // Azure groups is visible at a time.
        snowflakeStageField.setVisible(displaySnowflake);
        setS3FieldsVisible(displayAWS);
        setAzureFieldsVisible(displayAzure);
    }
    
    private void onSnowflakeBulkLoadChanged(AbstractField.ComponentValueChangeEvent<Checkbox, Boolean> event) {
        // Only the radio group follows the checkbox. The stage-name, S3 and Azure fields keep
        // whatever visibility the current staging choice gave them.
        stagingTypeGroup.setVisible(event.getValue());
    }
    
    private void onRedshiftBulkLoadChanged(AbstractField.ComponentValueChangeEvent<Checkbox, Boolean> event) {
        setS3FieldsVisible(event.getValue());
    }
    
    private void onConfluentRegistryChanged(AbstractField.ComponentValueChangeEvent<Checkbox, Boolean> event) {
        // Ticking the box also forces the message format to AVRO. Unticking only hides the two
        // fields and leaves the chosen format as it is.
        if (confluentRegistryCheckbox.getValue()) {
            confluentRegistryUrlField.setVisible(true);       
            avroPackageField.setVisible(true);
            messageFormatSelect.setValue("AVRO");
        }
        else {
            confluentRegistryUrlField.setVisible(false);
            avroPackageField.setVisible(false);
        }        
    } 
}
