/*
 * Checks a cloud file trigger path and, when the storage credentials it needs are not stored yet,
 * opens a dialog that collects, tests and saves them. checkCloudParameters picks Azure or S3 by
 * the path prefix; the matching check sets title and calls buildWindow, which opens a
 * ColumnRouterDialog. In the dialog, the Test button copies the input into the dialog's fields and
 * runs testAzureConnection or testS3Connection, enabling Apply only on success. Apply then repeats
 * the test with those kept values before saving. The outer path, controller and title fields are
 * shared with the inner dialog, so checkCloudParameters must set them before the dialog is built.
 */
package com.norsator.symmetric.file;

import com.github.javaparser.utils.Log;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UIDialog;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextArea;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.symmetric.util.ModuleManager;
import org.norsator.util.AppUtils;

/**
 * Checks cloud file trigger paths and prompts for S3 or Azure storage parameters when they are missing
 *
 */
public class CloudFileSyncChecker {

    /**
     * Set by checkCloudParameters; the dialog reaches the engine's parameter and security services
     * through it.
     */
    private IUIController controller;
    private String path;
    /**
     * Holds "Azure" or "S3", set just before buildWindow.
     */
    private String title;
    
    public CloudFileSyncChecker() {
    }
    
    /**
     * Both fields are stored first because the dialog reads them later. A path with neither prefix
     * does nothing, and a null path throws NullPointerException at the first startsWith.
     */
    public void checkCloudParameters(String path, IUIController controller) {
        this.path = path;
        this.controller = controller;
        if (path.startsWith("azure://")) {
            azureCheck();
        }
        else if (path.startsWith("s3://")) {
            s3Check();
        }
    }

    /**
     * Only null counts as unset here. An empty stored value opens no dialog.
     */
    protected void azureCheck() {
        // When both values are stored, no dialog is shown and the caller goes on.
        if (controller.getSymmetricEngine().getParameterService().getString("file.sync.azure.account.name") == null ||
                controller.getSymmetricEngine().getParameterService().getString("file.sync.azure.sas.token") == null) {
            title = "Azure";
            buildWindow();
        }
    }
    
    /**
     * S3 needs region, access key and secret key; any one that is null opens the dialog.
     */
    protected void s3Check() {
        if (controller.getSymmetricEngine().getParameterService().getString("file.sync.s3.region") == null ||
                controller.getSymmetricEngine().getParameterService().getString("file.sync.s3.account.key") == null ||
                controller.getSymmetricEngine().getParameterService().getString("file.sync.s3.secret.key") == null){
             title = "S3";
             buildWindow();
        }
    }
    
    /**
     * The dialog title reads the title field, so azureCheck or s3Check must set it before this
     * runs.
     */
    protected void buildWindow() {
        // The dialog builds its own input fields in addComponentsToLayout; this text area is only
        // passed to its constructor.
        TextArea routerExpression = new TextArea();
        routerExpression.setId("fileTriggerExpression");
        routerExpression.setWidth("40em");
        routerExpression.setHeight("124px");
        ColumnRouterDialog dialog = new ColumnRouterDialog(routerExpression, controller, path);
        VerticalLayout fieldLayout = new VerticalLayout();
        fieldLayout.setSpacing(true);
        fieldLayout.setClassName("dialog-content");
        fieldLayout.setWidth("400px");
        dialog.open();
    }

    protected boolean testAzureConnection(String path, String accountName, String sasToken) {
        String container = path.replace("azure://", "");
        Boolean res = false;
        AzureBlobHelper helper = null;
        try {
            helper = new AzureBlobHelper();
        }
        catch (Exception ex) {
            if (ex instanceof ClassNotFoundException) {
                try {
                    ModuleManager.getInstance().install("azure");
                } catch (Exception e) {
                    Log.error("Issue installing module " + e);
                }
            }
        }

        if (helper == null) {
            return false;
        }
        res = helper.testConnection(container, accountName, sasToken);

        return res;
    }
    
    /**
     * Points into the lib folder under AppUtils.getSymHome(), e.g. "x.jar" gives
     * "jar:file:<home>/lib/x.jar!/".
     */
    public static synchronized URL getJarFileUrl(String jarName) throws Exception {
        File libDir = new File("lib");
        String jarFullPath = AppUtils.getSymHome() + File.separator + libDir + File.separator + jarName;
        return new URL("jar:file:" + jarFullPath + "!/");
    }

    /**
     * Adds a jar to the system class loader by calling the addURL method of its superclass through
     * reflection. The loader must be a URLClassLoader; otherwise the cast throws
     * ClassCastException, which is not caught here.
     */
    protected void addFileToClasspath(String fileName) throws Exception {
        try {
            // The class of the system loader is used below to look up addURL on its superclass.
            ClassLoader cl = ClassLoader.getSystemClassLoader();
            Class clazz = cl.getClass();
            URL url = getJarFileUrl(fileName);

            // An early return keeps a repeated install from adding the same URL twice.
            for (URL it : Arrays.asList(((URLClassLoader) cl).getURLs())) {
                if (it.equals(url)) {
                    return; // Already added to classpath
                }
            }
            // getDeclaredMethod searches only the direct superclass, so the loader's class must
            // extend the class that declares addURL. setAccessible is needed because the method is
            // not public.
            Method method = clazz.getSuperclass().getDeclaredMethod("addURL", URL.class);
            method.setAccessible(true);
            method.invoke(cl, url);
        }
        catch (final NoSuchMethodException | IllegalAccessException | MalformedURLException | InvocationTargetException e) {
            // The four reflection failures are wrapped in one plain Exception, with the original
            // as its cause.
            throw new Exception(e);
        }
    }
    
    protected boolean testS3Connection(String path, String accountKey, String secretKey, String region) {
        String bucket = path.replace("s3://", "");
        S3Helper helper = null;
            helper = new S3Helper();

        Boolean res = false;
        try {
            res = helper.testConnection(bucket, accountKey, secretKey, region, controller);
        } 
        catch (Exception e) {
            res = false;
        }

        return res;
    }
   
    /**
     * Collects storage credentials. The stored credential fields hold the values from the last
     * Test click that had non-empty input, not the current text.
     */
    class ColumnRouterDialog extends UIDialog {

        private static final long serialVersionUID = 1L;

        /**
         * textField holds the Azure account name or the S3 access key, and sasTextField holds the
         * SAS token or the S3 secret key. regionTextField is created only for S3 and stays null
         * for Azure.
         */
        private TextArea textField;
        private TextArea sasTextField;
        private TextArea regionTextField;
        
        /**
         * Only the fields of the current provider are ever assigned; the other provider's fields
         * stay null.
         */
        private String accountName;
        private String sasToken;
        private String accountKey;
        private String secretKey;
        private String s3region;

        /**
         * Apply starts disabled and is enabled only by a successful Test.
         */
        public ColumnRouterDialog(final TextArea formField, final IUIController controller, String path) {
            // The title reads the outer title, e.g. "Azure" gives "Azure Storage Parameters".
            super(controller, CloudFileSyncChecker.this.title + " Storage Parameters", null, false, (Object[])null);
            setWidth("400px");
            this.cancelButton.setVisible(true);
            applyButton.setEnabled(false);
        }

        /**
         * Tests the connection again with the values kept from the last Test before saving. If
         * that test fails, it returns false and nothing is saved.
         */
        @Override
        protected boolean apply() {
            // Dispatching on the same prefix that chose the input fields means the credentials
            // tested here are the ones collected.
            if (path.startsWith("azure://")) {
                boolean result = testAzureConnection(path,accountName,sasToken);
                if (result) {
                    // Saving happens before super.apply, and the base dialog's result becomes this
                    // method's result.
                    setAzureParameters();
                    return super.apply();
                }
            }
            else if (path.startsWith("s3://")) {
                boolean result = testS3Connection(path,accountKey,secretKey,s3region);
                if (result) {
                    setS3Parameters();
                    return super.apply();
                }
            }
            // Reached when the repeated test fails or the path has neither prefix; false is
            // returned and nothing is saved.
            return false;
        }
        
        /**
         * The token is saved encrypted with the "enc:" prefix, which AzureFileTracker.getContainer
         * strips and decrypts. The account name is stored as plain text.
         */
        private void setAzureParameters() {
            IParameterService parameterService = controller.getSymmetricEngine().getParameterService();
            parameterService.saveParameter("file.sync.azure.account.name", accountName, "");
            parameterService.saveParameter("file.sync.azure.sas.token",
                    "enc:" + controller.getSymmetricEngine().getSecurityService().encrypt(sasToken), "");
        }
        
        /**
         * Both keys are saved encrypted with the "enc:" prefix; the region is stored as plain
         * text.
         */
        private void setS3Parameters() {
            IParameterService parameterService = controller.getSymmetricEngine().getParameterService();
            parameterService.saveParameter("file.sync.s3.account.key",
                    "enc:" + controller.getSymmetricEngine().getSecurityService().encrypt(accountKey), "");
            parameterService.saveParameter("file.sync.s3.secret.key",
                    "enc:" + controller.getSymmetricEngine().getSecurityService().encrypt(secretKey), "");
            parameterService.saveParameter("file.sync.s3.region", s3region, "");

        }

        @Override
        public void addComponentsToLayout(VerticalLayout fieldLayout) {
            
            Boolean azure = path.startsWith("azure://");

            fieldLayout.setAlignItems( FlexComponent.Alignment.CENTER );
            
            // Status line below the fields. Each Test click recolors it green or red and replaces
            // its text.
            Span notice = new Span("Test connection, this may take a moment");
            
            textField = new TextArea();
            
            if (azure) {
                textField.setLabel("Account Name");
                textField.setWidth("20em");
                // Falls back to an empty string when the parameter is unset, which is also the
                // value the Test handler treats as missing.
                String accName = "";
                if (controller.getSymmetricEngine().getParameterService().getString("file.sync.azure.account.name") != null) {
                    accName = controller.getSymmetricEngine().getParameterService().getString("file.sync.azure.account.name");
                }
                textField.setValue(accName);
                sasTextField = new TextArea();
                sasTextField.setLabel("Shared Access Signature (SAS) Token");
                sasTextField.setWidth("20em");
                
                // Same empty default as the account name, so an unset token shows an empty field.
                String sas = "";
                if (controller.getSymmetricEngine().getParameterService().getString("file.sync.azure.sas.token") != null) {
                    sas = controller.getSymmetricEngine().getParameterService().getString("file.sync.azure.sas.token");
                }
                sasTextField.setValue(sas);
                Button testButton = new Button("Test");
                testButton.setVisible(true);
                // The intersection cast makes the lambda Serializable along with the Vaadin
                // component that holds it.
                testButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) clickEvent -> {
                    // Values are read at click time, so edits made after the dialog opened are
                    // what gets tested.
                    String accountName = textField.getValue();
                    String sasToken = sasTextField.getValue();
                    // Both values must be non-empty. They are kept on the dialog before testing so
                    // that apply uses the same values.
                    if (!accountName.equals("") && !sasToken.equals("")) {
                        this.accountName = accountName;
                        this.sasToken = sasToken;
                        boolean result = testAzureConnection(path,accountName,sasToken);
                        // Success enables Apply, while a failed or incomplete Test disables it.
                        // Apply therefore follows the outcome of the last Test click.
                        if (result) {
                            notice.getElement().getStyle().set("color", "green");
                            notice.setText("The connection with the provided values was successful");
                            applyButton.setEnabled(true);
                        }
                        else {
                            notice.getElement().getStyle().set("color", "red");
                            notice.setText("Could not establish connection. Verify parameters then try again");
                            applyButton.setEnabled(false);
                        }
                    }
                    else { 
                        notice.getElement().getStyle().set("color", "red");
                        notice.setText("Please set the account name and SAS token");
                        applyButton.setEnabled(false);
                    }
                });
                // The order of add calls sets the on-screen order: input fields, then the notice,
                // then the Test button.
                fieldLayout.add(textField);
                fieldLayout.add(sasTextField);
                fieldLayout.add(notice);
                fieldLayout.add(testButton);
            }
            else { // s3
                // S3 reuses textField and sasTextField for the access key and secret key, and adds
                // a third field for the region.
                textField.setLabel("Access Key");
                textField.setWidth("20em");
                // Each S3 field falls back to an empty string when its parameter is unset,
                // matching the handler's empty checks.
                String accKey = "";
                if (controller.getSymmetricEngine().getParameterService().getString("file.sync.s3.account.key") != null) {
                    accKey = controller.getSymmetricEngine().getParameterService().getString("file.sync.s3.account.key");
                }
                textField.setValue(accKey);
                sasTextField = new TextArea();
                sasTextField.setLabel("Secret Key");
                sasTextField.setWidth("20em");
                
                String secret = "";
                if (controller.getSymmetricEngine().getParameterService().getString("file.sync.s3.secret.key") != null) {
                    secret = controller.getSymmetricEngine().getParameterService().getString("file.sync.s3.secret.key");
                }
                sasTextField.setValue(secret);
                regionTextField = new TextArea();
                regionTextField.setLabel("Region");
                regionTextField.setWidth("20em");
                String region = "";
                if (controller.getSymmetricEngine().getParameterService().getString("file.sync.s3.region") != null) {
                    region = controller.getSymmetricEngine().getParameterService().getString("file.sync.s3.region");
                }
                regionTextField.setValue(region);
                Button testButton = new Button("Test");
                testButton.setVisible(true);
                testButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) clickEvent -> {
                    String accountKey = textField.getValue();
                    String secretKey = sasTextField.getValue();
                    String s3region = regionTextField.getValue();
                    // All three values must be non-empty; otherwise Apply is disabled and no
                    // install or test runs.
                    if (!accountKey.equals("") && !secretKey.equals("") && !s3region.equals("")) {
                        try {
                            // A missing "s3" module is raised as ClassNotFoundException, so the
                            // catch below installs it and adds its jars to the classpath before
                            // the test.
                            if (!ModuleManager.getInstance().list().contains("s3")) {
                                throw new ClassNotFoundException("S3 class is missing");
                            }
                        } catch (Exception ex) {
                            // When the exception has no cause, the exception itself is examined.
                            Throwable rootCause = ExceptionUtils.getRootCause(ex);
                            if (rootCause == null) {
                                rootCause = ex;
                            }
                            if (rootCause instanceof ClassNotFoundException) {
                                try {
                                    // After the install, each file the module lists is added to
                                    // the system class loader, so S3 classes can load in the
                                    // running process.
                                    ModuleManager.getInstance().install("s3");
                                    List<String> libList = ModuleManager.getInstance().listFiles("s3");
                                    for (String fileName : libList) {
                                        // A URL already on the loader is skipped, so repeated Test
                                        // clicks don't add the same jar twice.
                                        addFileToClasspath(fileName);
                                    }
                                } catch (Exception e) {
                                    // Install failures are only logged, and the connection test
                                    // still runs.
                                    Log.error("Issue installing module " + e);
                                }
                            }
                        }
                        // These are stored before the test, as in the Azure handler, so apply
                        // repeats the test with exactly these values.
                        this.accountKey = accountKey;
                        this.secretKey = secretKey;
                        this.s3region = s3region;
                        boolean result = testS3Connection(path,accountKey,secretKey,s3region);
                        if (result) {
                            notice.getElement().getStyle().set("color", "green");
                            notice.setText("The connection with the provided values was successful");
                            applyButton.setEnabled(true);
                        }
                        else {
                            notice.getElement().getStyle().set("color", "red");
                            notice.setText("Could not establish connection. Verify parameters then try again");
                            applyButton.setEnabled(false);
                        }
                    }
                    else { 
                        // Reached when any of the three inputs is empty.
                        notice.getElement().getStyle().set("color", "red");
                        notice.setText("Please set the Access Key, Secret Key, and Region");
                        applyButton.setEnabled(false);
                    }
                });
                fieldLayout.add(textField);
                fieldLayout.add(sasTextField);
                fieldLayout.add(regionTextField);
                fieldLayout.add(notice);
                fieldLayout.add(testButton);
            }
        }
    }
}
