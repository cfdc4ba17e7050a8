package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.AbstractField.ComponentValueChangeEvent;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue.ValueChangeListener;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.ShortcutRegistration;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.Scroller;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.PasswordField;
import com.vaadin.flow.component.textfield.TextField;

import java.io.File;
import java.io.Serializable;
import java.net.URL;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.symmetric.util.ModuleManager;
import org.norsator.symmetric.wrapper.JavaAgent;
import org.norsator.util.AppUtils;
import org.norsator.vaadin.ui.common.TabSheet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.norsator.symmetric.console.ui.common.Buttons;
import com.norsator.symmetric.console.ui.common.BaseDialog;
import com.norsator.symmetric.console.ui.common.ConsoleContext;

/**
 * The dialog is built once in the constructor and can be reopened through openForPath or
 * displayDialog; the captured input fields below keep their values between openings because
 * nothing resets them.
 */
public class CloudFileSyncDialog extends BaseDialog {

    private static final long serialVersionUID = 1L;

    private static final Logger log = LoggerFactory
            .getLogger(CloudFileSyncDialog.class);

    /**
     * Wraps the tab sheet so long tabs scroll inside the fixed 40em by 40em dialog instead of
     * stretching it.
     */
    private Scroller scroller;

    private String syncPath;
    
    private TabSheet tabs;

    private Button cancelButton;
    
    /**
     * Kept so setShortcutsEnabled can remove the Escape binding; null means the shortcut is
     * currently unregistered.
     */
    private ShortcutRegistration cancelShortcut;

    private Button okButton;
    
    /**
     * Kept so setShortcutsEnabled can remove the Enter binding; null means the shortcut is
     * currently unregistered.
     */
    private ShortcutRegistration okShortcut;

    /**
     * This and the following string fields hold user input captured by listeners or Test clicks;
     * each stays null until its field is edited or tested, and saveSettings writes only non-null
     * values, so untouched settings keep their stored values.
     */
    private String azureAccountName;
    
    private String azureSasToken;
    
    private String s3AccessKey;
    
    private String s3SecretKey;
    
    private String s3Region;
    
    /**
     * Holds "true" or "false" from the checkbox's Boolean value, the form in which it is saved as
     * the file.sync.enable parameter.
     */
    private String fileSyncEnabled;
    
    private String preventPingBack;
    
    private String retryCount;
    
    private String retryDelayMs;
    
    private String driveServiceAccountKey;

    // VFS parameters
    private TextField vfsUsernameField = new TextField();
    /**
     * The VFS fields are instance fields, unlike the other tabs' local fields, because
     * saveSettings and saveVfsParameters read their values directly instead of going through
     * change listeners.
     */
    private PasswordField vfsPasswordField = new PasswordField();
    
    /**
     * Set from the engine here; several methods fetch it again if it is null before using it,
     * while saveVfsParameters and getDecryptedParameter rely on this assignment.
     */
    private IParameterService parameterService;

    public CloudFileSyncDialog(final ConsoleContext controller) {
        super(controller, "File Capture Parameters");
        // Fetched before any tab is built, because the tab builders and getDecryptedParameter read
        // stored values through this service.
        parameterService = controller.getSymmetricEngine().getParameterService();
        this.setWidth("40em");
        this.setHeight("40em");
        this.setResizable(true);
        this.setCloseOnEsc(true);
        this.setCloseOnOutsideClick(true);

        VerticalLayout mainLayout = new VerticalLayout();
        mainLayout.setMargin(false);
        mainLayout.setWidthFull();
        scroller = new Scroller();
        mainLayout.add(scroller);
        // Lets the scroller take all spare height in the layout, so only the tab content scrolls.
        mainLayout.expand(scroller);
        mainLayout.setAlignItems(FlexComponent.Alignment.CENTER);

        tabs = new TabSheet();
        tabs.setWidthFull();
        scroller.setContent(tabs);

        // The listener is cast to an intersection with Serializable so the lambda can be
        // serialized along with the dialog, which the base class's serialVersionUID implies.
        cancelButton = new Button(controller.getMessage("Cancel"),
                (ComponentEventListener<ClickEvent<Button>> & Serializable)( event -> { closeClick(event); }));
        // Escape clicks Cancel and Enter clicks OK; both registrations are stored so
        // setShortcutsEnabled can toggle them as a pair.
        cancelShortcut = cancelButton.addClickShortcut(Key.ESCAPE);
        okButton = Buttons.createPrimaryButton(controller.getMessage("OK"),
                    (ComponentEventListener<ClickEvent<Button>> & Serializable)( event -> { saveSettingsClick(event); }), false);
        okShortcut = okButton.addClickShortcut(Key.ENTER);

        addAndExpand(mainLayout);

        // Cancel only closes the dialog; nothing is written unless OK runs saveSettings.
        getFooter().add(cancelButton, okButton);
    }

    public void openForPath(String path, ConsoleContext controller) {
        // A null path becomes "General", which matches no cloud prefix, so openForPath then opens
        // nothing and a later OK takes the general save branch.
        if(path == null) {
            syncPath = "General";
        }else {
            syncPath = path;
        }
        // Replaces the controller given to the constructor; the check, test, save and decrypt
        // methods all reach the engine through this field, so later calls use the newest context.
        this.controller = controller;

        if(syncPath.startsWith("azure://")) {
            checkAzureSettings();
        } else if(syncPath.startsWith("s3://")) {
            checkS3Settings();
        } else if(syncPath.startsWith("drive://")) {
            checkDriveSettings();
        }
    }
    
    private void saveSettings() {
        // The later startsWith calls need a non-null path; "general" matches no cloud prefix, so
        // it leads to the general save branch.
        if(syncPath == null) {
            syncPath = "general";
        }
        // Any captured provider values are saved first, whatever the path's scheme, so credentials
        // typed into another provider's tab are also written.
        if(azureAccountName != null || azureSasToken != null) {
            // User has input settings, save them.
            saveAzureParameters();
        }
        if(s3AccessKey != null || s3SecretKey != null || s3Region != null) {
            // User has input settings, save them.
            saveS3Parameters();
        }
        if (driveServiceAccountKey != null) {
            // User has input drive key, save it.
            saveDriveParameters();
        }
        
        // Saves the VFS username and password from the two instance fields; unlike the other tabs
        // these are read at save time rather than captured by listeners.
        if (vfsUsernameField.getValue() != null || vfsPasswordField.getValue() != null) {
            saveVfsParameters();
        }
        // For a cloud path the dialog closes only when the connection test passes; on failure it
        // stays open, and the values saved above remain written.
        if(syncPath.startsWith("azure://")) {
            if(testAzureConnection(syncPath, azureAccountName, azureSasToken)) {
                saveAzureParameters();
                close();
            }
        } else if(syncPath.startsWith("s3://")) {
            if(testS3Connection(syncPath,s3AccessKey, s3SecretKey, s3Region )) {
                saveS3Parameters();
                close();
            }
        } else if(syncPath.startsWith("drive://")) {
            if(testDriveConnection(syncPath, driveServiceAccountKey)) {
                // Save Drive service account key if the test succeeds
                saveDriveParameters();
                close();
            }
        } else {
            // Persist all file sync parameters from the General tab
            saveFileSyncParameters();
            close();
        }
    }
    
    /**
     * Overrides the base class hook so both shortcuts are added or removed together.
     */
    @Override
    public void setShortcutsEnabled(boolean enable) {
        // Acts only when both shortcuts are in the expected state, so repeated enable or disable
        // calls do nothing instead of registering duplicates or removing twice.
        if (enable && okShortcut == null && cancelShortcut == null) {
            okShortcut = okButton.addClickShortcut(Key.ENTER);
            cancelShortcut = cancelButton.addClickShortcut(Key.ESCAPE);
        } else if (!enable && okShortcut != null && cancelShortcut != null) {
            // Each registration is removed and then nulled, which is the state the enable branch
            // checks for.
            okShortcut.remove();
            okShortcut = null;
            cancelShortcut.remove();
            cancelShortcut = null;
        }
    }
    
    /**
     * getString without a default is compared with null; the dialog opens only when the Drive
     * service account key has never been stored.
     */
    protected void checkDriveSettings() {
        if(controller.getSymmetricEngine().getParameterService().getString("file.sync.drive.service.account.key") ==null ) {
            displayDialog();
        }
    }
    
    /**
     * Opens the dialog when either the Azure account name or the SAS token is unset; if both are
     * stored the path is used without prompting.
     */
    protected void checkAzureSettings() {
        if(controller.getSymmetricEngine().getParameterService().getString("file.sync.azure.account.name") ==null || controller.getSymmetricEngine().getParameterService().getString("file.sync.azure.sas.token") ==null ) {
            displayDialog();
        }
    }

    /**
     * All three S3 parameters must be stored to skip the dialog: region, access key (stored under
     * the "account.key" name) and secret key.
     */
    protected void checkS3Settings() {
        if(controller.getSymmetricEngine().getParameterService().getString("file.sync.s3.region") ==null || controller.getSymmetricEngine().getParameterService().getString("file.sync.s3.account.key") ==null || controller.getSymmetricEngine().getParameterService().getString("file.sync.s3.secret.key") ==null ) {
            displayDialog();
        }
    }

    /**
     * Tabs are built lazily on the first opening and reused afterwards; building them reads the
     * current stored values, so later openings show the field contents from the first build and
     * any edits made since.
     */
    public void displayDialog() {
        // The tab count guard prevents a second opening from adding a duplicate set of five tabs.
        if (tabs.getTabCount() == 0) {
            VerticalLayout generalTab = createGeneralTab();
            tabs.add(generalTab, "General");
            
            VerticalLayout azureTab = createAzureTab();
            tabs.add(azureTab, "Azure");

            VerticalLayout s3Tab = createS3Tab();
            tabs.add(s3Tab, "S3 Bucket");
            
            VerticalLayout driveTab = createDriveTab();
            tabs.add(driveTab, "Google Drive");
            
            VerticalLayout vfsTab = createVfsTab();
            tabs.add(vfsTab, "VFS");
        }

        // open() runs on every call, whether or not the tabs were just built.
        open();
    }

    protected boolean testDriveConnection(String path, String serviceAccountKey) {
        String container = (path == null) ? "" : path.replace("drive://", "");
        // The Boolean is auto-unboxed on return; any exception from building or running the
        // checker is logged and reported as false.
        Boolean res = false;
        GoogleDriveConnectionChecker helper = null;
        try {
            helper = new GoogleDriveConnectionChecker();
            res = helper.testConnection(container, serviceAccountKey);
        } catch(Exception ex) {
            res = false;
            log.error("Connection to cloud file sync failed: ", ex);
        }
        return res;
    }

    protected boolean testAzureConnection(String path, String accountName, String sasToken) {
        String container = path.replace("azure://", "");
        Boolean res = false;
        AzureSyncHelper helper = null;
        
        // Only the helper's construction is guarded; an exception from testConnection below is not
        // caught in this method.
        try {
            helper = new AzureSyncHelper();
        } catch(Exception ex) {
            log.error("Connection to cloud file sync failed: ", ex);
            // A ClassNotFoundException means the Azure classes are unavailable, so the azure
            // module is installed; the helper is still null, so this call returns false and the
            // test must be run again.
            if (ex instanceof ClassNotFoundException) {
                try {
                    ModuleManager.getInstance().install("azure");
                } catch(Exception e) {
                    log.error("Issue installing module ", e);
                }
            }
        }
        
        // Reached with a null helper only after a construction failure, which is reported as a
        // failed test.
        if (helper == null) {
            return false;
        }
        res = helper.testConnection(container, accountName, sasToken);
        return res;
    }

    
    /**
     * Builds a jar URL for a file in the lib folder under the home directory; example: home
     * "/opt/app" and jarName "x.jar" give "jar:file:/opt/app/lib/x.jar!/".
     */
    public static synchronized URL getJarUrl(String jarName) throws Exception {

        File libDir = new File("lib");
        
        // new File("lib") converts to the string "lib" here, so the path is home, separator,
        // "lib", separator, jarName.
        String jarFullPath = AppUtils.getSymHome() + File.separator + libDir + File.separator+ jarName;
        
        return new URL("jar:file:" + jarFullPath + "!/");
    } 
    
    
    /**
     * Resolves fileName inside the home directory's lib folder and hands that file to JavaAgent so
     * its classes can be loaded at runtime; used after installing the S3 or Drive module.
     */
    protected void addJarToClassPath(String fileName) throws Exception {
        JavaAgent.addToClassPath(new File(AppUtils.getSymHome() + File.separator + new File("lib") + File.separator+ fileName));
    }
    
    protected boolean testS3Connection(String path, String accountKey, String secretKey, String region) {
        String bucket = path.replace("s3://", "");
        S3ConnectionTester helper = null;
        helper = new S3ConnectionTester();
        Boolean res = false;
        // Any exception from the test becomes a false result, so the Test button and OK see a
        // plain failure.
        try {
            res = helper.testConnection(bucket, accountKey, secretKey, region, controller);
        } catch(Exception e) {
            res = false;
        }
        return res;
    }

    /**
     * Saves general file sync parameters from the General tab.
     * Only fields that have a non-null value set (i.e., the user has interacted with them)
     * are persisted; the rest are left untouched.
     */
    private void saveFileSyncParameters() {
        // Fetched again if needed, because this also runs from saveSettings after openForPath
        // replaced the controller.
        if (parameterService == null) {
            parameterService = controller.getSymmetricEngine().getParameterService();
        }
        if (fileSyncEnabled != null) {
            // Values are stored as strings: the checkbox listeners produce "true" or "false" and
            // the text fields give their text, which is "" for an emptied field.
            parameterService.saveParameter("file.sync.enable", fileSyncEnabled, "");
        }
        if (preventPingBack != null) {
            parameterService.saveParameter("file.sync.prevent.ping.back", preventPingBack, "");
        }
        if (retryCount != null) {
            parameterService.saveParameter("file.sync.retry.count", retryCount, "");
        }
        if (retryDelayMs != null) {
            parameterService.saveParameter("file.sync.retry.delay.ms", retryDelayMs, "");
        }
    }

    /**
     * Saves the encrypted Google Drive service account key.
     */
    private void saveDriveParameters() {
        // Same lazy fetch as the other save methods so the service is present even if construction
        // left it unset.
        if (parameterService == null) {
            parameterService = controller.getSymmetricEngine().getParameterService();
        }
        if (driveServiceAccountKey != null) {
            // The "enc:" prefix marks the value as encrypted, which is how getDecryptedParameter
            // recognises it when the tab is filled again.
            parameterService.saveParameter("file.sync.drive.service.account.key",
                    "enc:" + controller.getSymmetricEngine().getSecurityService().encrypt(driveServiceAccountKey), "");
        }
    }

    /**
     * Saves the Azure account name and the encrypted SAS token.
     */
    private void saveAzureParameters() {
        if (parameterService == null) {
            parameterService = controller.getSymmetricEngine().getParameterService();
        }
        if (azureAccountName != null) {
            // The account name is stored as plain text, matching createAzureTab, which reads it
            // without decrypting.
            parameterService.saveParameter("file.sync.azure.account.name", azureAccountName, "");
        }
        if (azureSasToken != null) {
            // Only the SAS token is encrypted; it gets the "enc:" prefix so getDecryptedParameter
            // can reverse it.
            parameterService.saveParameter("file.sync.azure.sas.token",
                    "enc:" + controller.getSymmetricEngine().getSecurityService().encrypt(azureSasToken), "");
        }
    }

    /**
     * Saves the encrypted S3 access key and secret key, and the region.
     */
    private void saveS3Parameters() {
        if (parameterService == null) {
            parameterService = controller.getSymmetricEngine().getParameterService();
        }
        if (s3AccessKey != null) {
            // Both S3 keys are encrypted and prefixed with "enc:", matching createS3Tab, which
            // reads them through getDecryptedParameter.
            parameterService.saveParameter("file.sync.s3.account.key",
                    "enc:" + controller.getSymmetricEngine().getSecurityService().encrypt(s3AccessKey), "");
        }
        if (s3SecretKey != null) {
            parameterService.saveParameter("file.sync.s3.secret.key",
                    "enc:" + controller.getSymmetricEngine().getSecurityService().encrypt(s3SecretKey), "");
        }
        if (s3Region != null) {
            // The region is stored as plain text and read back with getString.
            parameterService.saveParameter("file.sync.s3.region", s3Region, "");
        }
    }
    
    private void saveVfsParameters() {
        // Both VFS values are encrypted with the "enc:" prefix; this method uses parameterService
        // without the null check the other save methods perform.
        if (vfsUsernameField.getValue() != null) {
            parameterService.saveParameter("file.sync.vfs.user",
                    "enc:" + controller.getSymmetricEngine().getSecurityService().encrypt(vfsUsernameField.getValue()), "");
        }
        if (vfsPasswordField.getValue() != null) {
            parameterService.saveParameter("file.sync.vfs.pass",
                    "enc:" + controller.getSymmetricEngine().getSecurityService().encrypt(vfsPasswordField.getValue()), "");
        }
    }

    /**
     * Retrieves a parameter, decrypting it if it is encrypted (prefixed with "enc:").
     *
     * @param name The parameter key to look up.
     * @return The parameter value, decrypted if necessary, or an empty string if not set.
     */
    private String getDecryptedParameter(String name) {
        // A missing parameter yields "" instead of null, so startsWith and the text fields that
        // receive the value always get a string; example: "enc:abc" is decrypted from "abc", while
        // "plain" is returned unchanged.
        String value = parameterService.getString(name, "");
        if (value.startsWith("enc:")) {
            value = controller.getSymmetricEngine().getSecurityService().decrypt(value.substring("enc:".length()));
        }
        return value;
    }

    /**
     * Builds the "General" tab containing global file sync settings such as
     * enabling/disabling file sync and configuring retry behavior.
     * These map to the file.sync.* parameters.
     */
    private VerticalLayout createGeneralTab() {
        // Built on the first displayDialog call, when the service may be needed before the other
        // tabs.
        if (parameterService == null) {
            parameterService = controller.getSymmetricEngine().getParameterService();
        }
        VerticalLayout tab = new VerticalLayout();

        // Checkbox: globally enable or disable file sync
        Checkbox fileSyncEnabledCheckbox = new Checkbox();
        fileSyncEnabledCheckbox.setLabel("File Sync Enabled");
        // Boolean parameters go through is(), and the result is set directly as the checkbox
        // value.
        Boolean fileSyncEnabledHolder = parameterService.is("file.sync.enable");
        fileSyncEnabledCheckbox.setValue(fileSyncEnabledHolder);

        // Checkbox: enable loop prevention, only meant for bidirectional syncs
        Checkbox fileSyncPreventPingBackField = new Checkbox();
        fileSyncPreventPingBackField.setLabel("Use loop prevention. (Only enable for bidirectional)");
        Boolean fileSyncPreventPingBack = parameterService.is("file.sync.prevent.ping.back");
        fileSyncPreventPingBackField.setValue(fileSyncPreventPingBack);

        // Text field: number of times the file sync bean shell will be attempted
        TextField fileSyncRetryCountField = new TextField();
        fileSyncRetryCountField.setLabel("Times the file sync bean shell will be attempted");
        fileSyncRetryCountField.setWidth("25em");
        // An unset retry count shows as an empty field because of the "" default.
        String fileSyncRetryCount = parameterService.getString("file.sync.retry.count", "");
        fileSyncRetryCountField.setValue(fileSyncRetryCount);

        // Text field: delay in milliseconds between retry attempts
        TextField fileSyncRetryDelayMsField = new TextField();
        fileSyncRetryDelayMsField.setLabel("How long to pause in milliseconds between attempts");
        fileSyncRetryDelayMsField.setWidth("25em");
        String fileSyncRetryDelayMs = parameterService.getString("file.sync.retry.delay.ms", "");
        fileSyncRetryDelayMsField.setValue(fileSyncRetryDelayMs);

        tab.add(fileSyncEnabledCheckbox, fileSyncPreventPingBackField, fileSyncRetryCountField, fileSyncRetryDelayMsField);

        // Register listeners that capture changes from each field into dialog state variables
        fileSyncEnabledCheckbox.addValueChangeListener((ValueChangeListener<ComponentValueChangeEvent<Checkbox, Boolean>> & Serializable)
                (event -> { updateFileSyncEnabled(fileSyncEnabledCheckbox, event); } ));
        fileSyncPreventPingBackField.addValueChangeListener((ValueChangeListener<ComponentValueChangeEvent<Checkbox, Boolean>> & Serializable)
                (event -> { updatePreventPingBack(fileSyncPreventPingBackField, event); } ));
        fileSyncRetryCountField.addValueChangeListener((ValueChangeListener<ComponentValueChangeEvent<TextField, String>> & Serializable)
                (event -> { updateRetryCount(fileSyncRetryCountField, event); } ));
        fileSyncRetryDelayMsField.addValueChangeListener((ValueChangeListener<ComponentValueChangeEvent<TextField, String>> & Serializable)
                (event -> { updateRetryDelayMs(fileSyncRetryDelayMsField, event); } ));
        return tab;
    }

    /**
     * Builds the "Azure" tab with fields for the Azure account name
     * and Shared Access Signature (SAS) token, plus a "Test" button to verify the connection.
     */
    private VerticalLayout createAzureTab() {
        if (parameterService == null) {
            parameterService = controller.getSymmetricEngine().getParameterService();
        }
        VerticalLayout tab = new VerticalLayout();
        // Shared with the Test button handler, which recolours and rewrites this text to report
        // the result.
        Span notice = new Span("Test connection, this may take a moment");
        TextField accountNameTextField = new TextField();
        accountNameTextField.setLabel("Account Name");
        accountNameTextField.setWidth("25em");
        String accName = parameterService.getString("file.sync.azure.account.name", "");
        accountNameTextField.setValue(accName);
        TextField sasTextField = new TextField();
        sasTextField.setLabel("Shared Access Signature (SAS) Token");
        sasTextField.setWidth("25em");
        // The token is decrypted for display, so the field shows the plain token; the account name
        // above is read as stored.
        String sas = getDecryptedParameter("file.sync.azure.sas.token");
        sasTextField.setValue(sas);

        Button testButton = new Button("Test");
        testButton.setVisible(true);
        // The click handler receives the fields and notice directly, because they are locals of
        // this builder method.
        testButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)
                (event -> { testAzureConnectionClick(accountNameTextField, sasTextField, notice, event); } ));

        // Registered after the initial setValue calls, so loading stored values does not capture
        // them as edits.
        accountNameTextField.addValueChangeListener((ValueChangeListener<ComponentValueChangeEvent<TextField, String>> & Serializable)
                (event -> { updateAzureAccountName(accountNameTextField, event); }));

        sasTextField.addValueChangeListener((ValueChangeListener<ComponentValueChangeEvent<TextField, String>> & Serializable)
                (event -> { updateAzureSasToken(sasTextField, event); }));

        tab.add(accountNameTextField);
        tab.add(sasTextField);
        tab.add(notice);
        tab.add(testButton);
        return tab;
    }

    /**
     * Builds the "S3 Bucket" tab with fields for AWS Access Key, Secret Key, and Region,
     * plus a "Test" button to verify the connection to the S3 bucket.
     */
    private VerticalLayout createS3Tab() {
        if (parameterService == null) {
            parameterService = controller.getSymmetricEngine().getParameterService();
        }
        VerticalLayout tab = new VerticalLayout();
        Span notice = new Span("Test connection, this may take a moment");

        // AWS Access Key field
        TextField accessKeyTextField = new TextField();
        accessKeyTextField.setLabel("Access Key");
        accessKeyTextField.setWidth("25em");
        // Both keys are shown decrypted; the region below is read as plain text.
        String accKey = getDecryptedParameter("file.sync.s3.account.key");
        accessKeyTextField.setValue(accKey);

        // AWS Secret Key field
        TextField secretKeyTextField = new TextField();
        secretKeyTextField.setLabel("Secret Key");
        secretKeyTextField.setWidth("25em");
        String sas = getDecryptedParameter("file.sync.s3.secret.key");
        secretKeyTextField.setValue(sas);

        // AWS Region field
        TextField regionTextField = new TextField();
        regionTextField.setLabel("Region");
        regionTextField.setWidth("25em");
        String region = parameterService.getString("file.sync.s3.region", "");
        regionTextField.setValue(region);

        Button testButton = new Button("Test");
        testButton.setVisible(true);
        // The handler gets all three fields so it can validate them together and copy them into
        // the dialog state.
        testButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)
                (event -> { testS3ConnectionClick(accessKeyTextField, secretKeyTextField, regionTextField, notice, event); } ));

        accessKeyTextField.addValueChangeListener((ValueChangeListener<ComponentValueChangeEvent<TextField, String>> & Serializable)
                (event -> { updateS3AccessKey(accessKeyTextField, event); }));

        secretKeyTextField.addValueChangeListener((ValueChangeListener<ComponentValueChangeEvent<TextField, String>> & Serializable)
                (event -> { updateS3SecretKey(secretKeyTextField, event); }));

        // Each S3 field updates only its own state field, so saveS3Parameters writes only the
        // edited values.
        regionTextField.addValueChangeListener((ValueChangeListener<ComponentValueChangeEvent<TextField, String>> & Serializable)
                (event -> { updateS3Region(regionTextField, event); }));
        tab.add(accessKeyTextField);
        tab.add(secretKeyTextField);
        tab.add(regionTextField);
        tab.add(notice);
        tab.add(testButton);
        return tab;
    }

    /**
     * Builds the "Google Drive" tab with a text field for the Google Drive service account key
     * and a "Test" button to verify the connection.
     */
    private VerticalLayout createDriveTab() {
        if (parameterService == null) {
            parameterService = controller.getSymmetricEngine().getParameterService();
        }
        VerticalLayout tab = new VerticalLayout();
        Span notice = new Span("Test connection, this may take a moment");

        // Google Drive service account key field
        TextField serviceAccountField = new TextField();
        serviceAccountField.setLabel("Drive Service Account Key");
        serviceAccountField.setWidth("25em");
        // The stored key is shown decrypted, or as an empty field when none is stored.
        String currentServiceKey = getDecryptedParameter("file.sync.drive.service.account.key");
        serviceAccountField.setValue(currentServiceKey);

        Button testButton = new Button("Test");
        testButton.setVisible(true);
        // The Test handler also installs the Drive module if needed before testing.
        testButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)
                (event -> { testDriveConnectionClick(serviceAccountField, notice, event); } ));

        serviceAccountField.addValueChangeListener((ValueChangeListener<ComponentValueChangeEvent<TextField, String>> & Serializable)
                (event -> { updateDriveServiceAccountKey(serviceAccountField, event); }));

        tab.add(serviceAccountField);
        tab.add(notice);
        tab.add(testButton);
        return tab;
    }
    
    /**
     * The VFS tab has no listeners or Test button; values are loaded once here and read again at
     * save time.
     */
    private VerticalLayout createVfsTab() {
        VerticalLayout tab = new VerticalLayout();
        
        vfsUsernameField.setLabel("Username");
        vfsUsernameField.setWidth("25em");
        // Both stored VFS values are decrypted before display, or are "" when unset.
        vfsUsernameField.setValue(getDecryptedParameter("file.sync.vfs.user"));
        
        vfsPasswordField.setLabel("Password");
        vfsPasswordField.setWidth("25em");
        vfsPasswordField.setValue(getDecryptedParameter("file.sync.vfs.pass"));
        
        tab.add(vfsUsernameField);
        tab.add(vfsPasswordField);
        
        return tab;
    }

    private void updateDriveServiceAccountKey(TextField serviceAccountField, ComponentValueChangeEvent<TextField, String> event) {
        // Marks the Drive key as edited, so saveSettings will encrypt and save it.
        driveServiceAccountKey = serviceAccountField.getValue();
    }

    private void testDriveConnectionClick(TextField serviceAccountField, Span notice, ClickEvent<Button> clickEvent) {
        String serviceAccountKey = serviceAccountField.getValue();
        // An empty key disables OK without testing, so the dialog can't be confirmed after a Test
        // with no key.
        if(serviceAccountKey.equals("") ) {
            notice.getElement().getStyle().set("color", "red");
            notice.setText("Please set the drive access key");
            okButton.setEnabled(false);
        } else {
            // Captured before the test, so OK saves the tested key even if no change event fired.
            driveServiceAccountKey = serviceAccountKey;
            // For the test, the drive jar must be present.
            try {
                // A missing "drive" module is turned into a ClassNotFoundException so it shares
                // the install path with a real class loading failure raised while listing modules.
                if (!ModuleManager.getInstance().list().contains("drive")) {
                    throw new ClassNotFoundException("Drive class is missing");
                }
            } catch(Exception ex) {
                // Unwraps nested exceptions and falls back to ex itself when no root cause is
                // returned, so the instanceof check below sees the innermost error.
                Throwable rootCause = ExceptionUtils.getRootCause(ex);
                if (rootCause == null) {
                    rootCause = ex;
                }
                if (rootCause instanceof ClassNotFoundException) {
                    try {
                        ModuleManager.getInstance().install("drive");
                        // After installing, each file of the module is added to the class path so
                        // the checker classes can load in this running process.
                        for (String fileName : ModuleManager.getInstance().listFiles("drive")) {
                            addJarToClassPath(fileName);
                        }
                    } catch (Exception e) {
                        log.error("Issue installing Drive module ", e);
                    }
                }
            }
            // The test uses the dialog's current syncPath, so the folder comes from the path while
            // the key comes from the field.
            if(testDriveConnection(syncPath, serviceAccountKey)) {
                notice.getElement().getStyle().set("color", "green");
                notice.setText("The connection with the provided values was successful");
                // OK is enabled only after a successful test; every failure branch disables it.
                okButton.setEnabled(true);
            } else {
                notice.getElement().getStyle().set("color", "red");
                notice.setText("Could not establish connection. Verify parameters then try again");
                okButton.setEnabled(false);
            }
        }
    }

    private void updateS3Region(TextField regionTextField,
            ComponentValueChangeEvent<TextField, String> event) {
        // Marks the region as edited so saveS3Parameters writes it.
        s3Region = regionTextField.getValue();
    }

    private void updateS3SecretKey(TextField secretKeyTextField,
            ComponentValueChangeEvent<TextField, String> event) {
        s3SecretKey = secretKeyTextField.getValue();
    }

    private void updateS3AccessKey(TextField accessKeyTextField,
            ComponentValueChangeEvent<TextField, String> event) {
        s3AccessKey = accessKeyTextField.getValue();
    }

    private void testS3ConnectionClick(TextField accessKeyTextField, TextField secretKeyTextField,
            TextField regionTextField, Span notice, ClickEvent<Button> clickEvent) {
        String accountKey = accessKeyTextField.getValue();
        String secretKey = secretKeyTextField.getValue();
        String s3region = regionTextField.getValue();
        // All three values are required; any empty one shows a red notice and disables OK without
        // attempting a connection.
        if(accountKey.equals("") || secretKey.equals("") || s3region.equals("") ) {
            notice.getElement().getStyle().set("color", "red");
            notice.setText("Please set the Access Key, Secret Key, and Region");
            okButton.setEnabled(false);
        } else {
            // For the test, S3 module must be installed and its jar files added to classpath.
            try {
                // A missing "s3" module is raised as ClassNotFoundException so the install step
                // below runs the same way as for a real class loading failure.
                if (!ModuleManager.getInstance().list().contains("s3")) {
                    throw new ClassNotFoundException("S3 class is missing");
                }
            } catch(Exception ex) {
                Throwable rootCause = ExceptionUtils.getRootCause(ex);
                if (rootCause == null) {
                    rootCause = ex;
                }
                if (rootCause instanceof ClassNotFoundException) {
                    try {
                        // Install and class path errors are only logged; the test below still runs
                        // and reports the result.
                        ModuleManager.getInstance().install("s3");
                        for (String fileName : ModuleManager.getInstance().listFiles("s3")) {
                            addJarToClassPath(fileName);
                        }
                    } catch (Exception e) {
                        log.error("Issue installing module ", e);
                    }
                }
            }
            // Keep the entered values for the OK click.
            s3AccessKey = accountKey;
            s3SecretKey = secretKey;
            s3Region = s3region;
            // Perform the connection test against the provided S3 credentials
            if(testS3Connection(syncPath, accountKey, secretKey, s3region)) {
                notice.getElement().getStyle().set("color", "green");
                notice.setText("The connection with the provided values was successful");
                okButton.setEnabled(true);
            } else {
                notice.getElement().getStyle().set("color", "red");
                notice.setText("Could not establish connection. Verify parameters then try again");
                okButton.setEnabled(false);
            }
        }
    }

    private void updateAzureSasToken(TextField sasTextField, ComponentValueChangeEvent<TextField, String> event) {
        // Marks the SAS token as edited so saveAzureParameters encrypts and saves it.
        azureSasToken = sasTextField.getValue();
    }

    private void updateAzureAccountName(TextField accountNameTextField, ComponentValueChangeEvent<TextField, String> event) {
        azureAccountName = accountNameTextField.getValue();
    }

    private void testAzureConnectionClick(TextField accountNameTextField, TextField sasTextField, Span notice, ClickEvent<Button> clickEvent) {
        String accountName = accountNameTextField.getValue();
        String sasToken = sasTextField.getValue();
        // Both values are required; an empty one shows a red notice and disables OK.
        if(accountName.equals("") || sasToken.equals("")) {
            notice.getElement().getStyle().set("color", "red");
            notice.setText("Please set the account name and SAS token");
            okButton.setEnabled(false);
        } else {
            // Captured before testing so OK saves the tested values; a missing Azure module is
            // installed inside testAzureConnection, not here.
            azureAccountName = accountName;
            azureSasToken = sasToken;
            // Test the Azure connection; on success, allow the OK button
            if(testAzureConnection(syncPath, accountName, sasToken)) {
                notice.getElement().getStyle().set("color", "green");
                notice.setText("The connection with the provided values was successful");
                okButton.setEnabled(true);
            } else {
                notice.getElement().getStyle().set("color", "red");
                notice.setText("Could not establish connection. Verify parameters then try again");
                okButton.setEnabled(false);
            }
        }
    }

    private void updateRetryDelayMs(TextField fileSyncRetryDelayMsField,
            ComponentValueChangeEvent<TextField, String> changeEvent) {
        // Stores the raw text; nothing here checks that it is a number before saving.
        retryDelayMs = fileSyncRetryDelayMsField.getValue();
    }

    private void updateRetryCount(TextField fileSyncRetryCountField,
            ComponentValueChangeEvent<TextField, String> changeEvent) {
        // Stores the raw text of the retry count field; saveFileSyncParameters writes it as given.
        retryCount = fileSyncRetryCountField.getValue();
    }

    private void updatePreventPingBack(Checkbox fileSyncPreventPingBackField,
            ComponentValueChangeEvent<Checkbox, Boolean> changeEvent) {
        // Boolean.toString gives "true" or "false", the string form saved for
        // file.sync.prevent.ping.back.
        preventPingBack = fileSyncPreventPingBackField.getValue().toString();
    }

    private void updateFileSyncEnabled(Checkbox fileSyncEnabledCheckbox, ComponentValueChangeEvent<Checkbox, Boolean> changeEvent) {
        // Same conversion for file.sync.enable; the value is captured only when the user toggles
        // the checkbox.
        fileSyncEnabled = fileSyncEnabledCheckbox.getValue().toString();
    }

    /**
     * Invoked by the OK button and by the Enter shortcut.
     */
    private void saveSettingsClick(ClickEvent event) {
        saveSettings();
    }

    /**
     * Invoked by Cancel and the Escape shortcut; it closes without saving, but captured values
     * remain in the fields for a later OK.
     */
    private void closeClick(ClickEvent event) {
        this.close();
    }
}
