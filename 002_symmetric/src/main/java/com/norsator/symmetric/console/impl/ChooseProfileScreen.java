/*
 * Lets the user start node setup from a bundled configuration profile, from a custom setup, or
 * from an uploaded configuration export. Profiles are read once from properties files on the
 * classpath into a static cache shared by every instance, and they fill the combo box. getNextStep
 * turns the chosen profile into setup properties and picks the next wizard screen. An uploaded
 * file is loaded into the database by a background worker, and the wizard then jumps to node group
 * selection.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Hr;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.upload.FinishedEvent;
import com.vaadin.flow.component.upload.Receiver;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.data.renderer.ComponentRenderer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.DataContext;
import org.norsator.symmetric.io.data.DataProcessor;
import org.norsator.symmetric.io.data.IDataProcessorListener;
import org.norsator.symmetric.io.data.reader.ProtocolDataReader;
import org.norsator.symmetric.io.data.writer.DynamicDefaultDatabaseWriter;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.norsator.symmetric.console.ui.common.InProgressDialog;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.ObjectComboBox;

public class ChooseProfileScreen extends AbstractNodeWizardStep {

    private static final long serialVersionUID = 1L;

    final Logger logger = LoggerFactory.getLogger(getClass());

    protected InProgressDialog<Object> progressDialog;

    protected ObjectComboBox<Profile> profileSelect;

    /**
     * Static, so every instance of this screen in the JVM shares one list; getProfiles fills it on
     * first use and nothing here resets it.
     */
    protected static volatile List<Profile> profileCache;
    /**
     * getNextStep compares the chosen profile with this and blankProfile; Properties equality
     * compares key/value contents, so an equal copy also matches. Choosing either one leads to
     * node group selection instead of the sync URL screen.
     */
    protected static Profile defaultProfile;
    protected static Profile blankProfile;

    public ChooseProfileScreen(NodeSetupWizard nodeSetupWizard, IUIController controller,
            SetupState properties) {
        super(controller, "Choose Configuration", null, properties);
        setNodeSetupWizard(nodeSetupWizard);

        // ChooseRegistrationUrlScreen checks this flag so it does not route here a second time;
        // isTitleVisible clears it again.
        properties.setVisitedProfileScreen(true);

        List<Profile> profiles = getProfiles();
        profileSelect = new ObjectComboBox<>(profiles);
        profileSelect.setWidthFull();

        profileSelect.setRenderer(new ComponentRenderer<>(profile -> createProfileLayout(profile)));
        // When returning to this screen, the profile saved by isTitleVisible is restored;
        // otherwise the first loaded profile is preselected, which is the first entry of the
        // 2-tier file when that file is present.
        profileSelect.setValue(
                properties.getSelectedProfile() == null ? profiles.get(0)
                        : properties.getSelectedProfile());

        add(profileSelect, new Hr());

        Button customButton = new Button("Custom configuration", new Icon(VaadinIcon.WRENCH));
        customButton.setWidth("50%");
        customButton.addClickListener(event -> chooseCustomConfiguration(nodeSetupWizard,
                controller, event));

        Button importButton = new Button("Import existing configuration",
                new Icon(VaadinIcon.DOWNLOAD_ALT));
        importButton.setWidthFull();
        importButton.getStyle().set("margin-right", "37px");

        // One handler serves the whole Upload; importConfiguration reads and then resets its
        // buffer, so the next upload starts from an empty buffer.
        UploadHandler handler = new UploadHandler();
        Upload upload = new Upload(handler);
        upload.setWidth("50%");
        upload.setUploadButton(importButton);
        upload.setDropAllowed(false);
        upload.setMaxFiles(100);
        // Fires once a file has been received; the database work itself runs in
        // importConfiguration's background worker.
        upload.addFinishedListener(event -> importConfiguration(handler, controller, event));

        HorizontalLayout bottomLayout = new HorizontalLayout();
        bottomLayout.setWidthFull();
        bottomLayout.add(customButton, upload);
        add(bottomLayout);
    }

    @Override
    public void configureButtons(Button nextButton, Button lastButton, Button finishButton) {
        super.configureButtons(nextButton, lastButton, finishButton);
    }

    @Override
    public boolean isTitleVisible() {
        // Besides answering true, this stores the current selection so the constructor can
        // reselect it later, and it clears the visited flag so the registration screen may route
        // here again.
        properties.setSelectedProfile(profileSelect.getValue());
        properties.setVisitedProfileScreen(false);
        return true;
    }

    @Override
    public WizardScreen getNextStep() {
        Profile profile = profileSelect.getValue();
        // Removed first so that a script from an earlier profile choice does not survive a switch
        // to a profile without one.
        properties.remove("auto.config.registration.svr.sql.script");
        // A real profile chosen after an import uninstalls through a temporary engine built on the
        // current properties; the imported flag is then cleared below.
        if (getNodeSetupWizard().isImported() && profile != null && !profile.equals(blankProfile)) {
            ClientSymmetricEngine engine = new ClientSymmetricEngine(properties, false);
            engine.uninstall();
        }

        if (profile != null && !profile.equals(blankProfile)) {
            getNodeSetupWizard().setImported(false);
        }

        // Only a profile other than the default and blank ones supplies server settings and leads
        // to the sync URL screen; null, default or blank goes to node group selection.
        if (profile != null && !profile.equals(defaultProfile) && !profile.equals(blankProfile)) {
            String configSql = profile.getProperty("config.sql");
            if (StringUtils.isNotBlank(configSql)) {
                properties.setProperty("auto.config.registration.svr.sql.script", configSql);
            }

            // Keys with the server. prefix are copied with the prefix stripped, e.g. a profile key
            // server.foo with value 1 becomes setup property foo=1.
            Set<Object> keys = profile.keySet();
            for (Object key : keys) {
                if (key.toString().startsWith("server.")) {
                    properties.setProperty(key.toString().substring("server.".length()),
                            profile.getProperty(key.toString()));
                }
            }

            properties.setSelectedProfile(profile);

            return new SyncUrlScreen(controller, properties);
        } else {
            return new ChooseNodeGroupScreen(getNodeSetupWizard(), controller, properties);
        }
    }

    /**
     * Loaded once and reused afterwards. Load order sets the order in the combo box and so which
     * profile is preselected. The plugin file is searched through the system class loader only
     * when this class's loader finds none.
     */
    protected List<Profile> getProfiles() {
        // The field is volatile, so a list assigned on one thread is seen by later calls on other
        // threads.
        if (profileCache == null) {
            List<Profile> profiles = new ArrayList<>();
            loadProfiles(getClass().getClassLoader(), profiles,
                    "symmetric-config-2-tier.properties");
            loadProfiles(getClass().getClassLoader(), profiles,
                    "symmetric-config-src-tgt.properties");
            loadProfiles(getClass().getClassLoader(), profiles,
                    "symmetric-config-multi-master.properties");
            loadProfiles(getClass().getClassLoader(), profiles,
                    "symmetric-config-secondary.properties");
            loadProfiles(getClass().getClassLoader(), profiles,
                    "symmetric-config-on-prem-cloud.properties");
            loadProfiles(getClass().getClassLoader(), profiles,
                    "symmetric-config-multi-source.properties");                    

            String pluginProfilePropertyFile = "symmetric-profile.properties";
            // A null result means this loader read no file of that name, or the lookup failed;
            // only then is the system class loader searched.
            if (loadProfiles(getClass().getClassLoader(), profiles,
                    pluginProfilePropertyFile) == null) {
                loadProfiles(ClassLoader.getSystemClassLoader(), profiles,
                        pluginProfilePropertyFile);
            }
            // The list is assigned only after every file is read, so callers never get a partly
            // filled cache.
            profileCache = profiles;
        }
        return profileCache;
    }

    /**
     * Appends one Profile for each matching resource URL, so a name found in several classpath
     * entries yields several profiles in the loader's order. Returns the last profile loaded, or
     * null when none matched. An IOException is logged and ends the loop, and profiles already
     * added are kept.
     */
    protected Profile loadProfiles(ClassLoader classloader, List<Profile> profiles,
            String resourceName) {
        Profile profile = null;
        Enumeration<URL> urls = null;
        try {
            urls = classloader.getResources(resourceName);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                InputStream is = url.openStream();
                profile = new Profile();
                profile.load(is);
                is.close();
                profiles.add(profile);
            }
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        }
        return profile;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    /**
     * Holds an uploaded file in memory; the Upload writes into whatever stream receiveUpload
     * returns, whatever the file name or type.
     */
    class UploadHandler implements Receiver {
        private static final long serialVersionUID = 1L;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        @Override
        public OutputStream receiveUpload(String filename, String mimeType) {
            return buffer;
        }

        public void reset() {
            // The buffer is replaced rather than cleared, so the next receiveUpload hands out a
            // fresh stream.
            this.buffer = new ByteArrayOutputStream();
        }

        /**
         * Decodes as UTF-8.
         */
        public String getContent() {
            return new String(this.buffer.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private void importConfiguration(UploadHandler handler, IUIController controller,
            FinishedEvent event) {
        // The content is copied out and the buffer reset before the worker starts, so the worker
        // only uses this string.
        String handlerContent = handler.getContent();
        handler.reset();
        progressDialog = new InProgressDialog<Object>("Importing config...",
                new InProgressDialog.InProgressWorker<Object>() {
                    NodeSetupWizard nodeSetupWizard;
                    boolean failed;
                    Exception exception;

                    @Override
                    public Object doWork() {
                        ClientSymmetricEngine engine = new ClientSymmetricEngine(properties, false);
                        nodeSetupWizard = getNodeSetupWizard();
                        // Estimated row total for the progress bar: each occurrence of insert, or
                        // sql,delete in the text counts once. For example, three inserts and one
                        // sql,delete give 4, and after two processed rows the progress shows 2 of
                        // 4.
                        int totalDataCount = StringUtils.countMatches(handlerContent, "insert,")
                                + StringUtils.countMatches(handlerContent, "sql,delete");
                        // Runs before the load so the engine's tables and database objects are set
                        // up ahead of the writes.
                        engine.getSymmetricDialect().initTablesAndDatabaseObjects();
                        try {
                            DataContext ctx = new DataContext();
                            // Parses the uploaded text as one LOAD batch in protocol format and
                            // writes each row through a database writer built from the engine's
                            // symmetric and target platforms and its table prefix; the listener
                            // only counts rows for progress.
                            new DataProcessor(new ProtocolDataReader(Batch.BatchType.LOAD, "?",
                                    new StringBuilder(handlerContent)),
                                    new DynamicDefaultDatabaseWriter(
                                            engine.getSymmetricDialect().getPlatform(),
                                            engine.getTargetDialect().getPlatform(),
                                            engine.getParameterService()
                                                    .getTablePrefix()),
                                    new IDataProcessorListener() {
                                        int rowCount = 0;

                                        @Override
                                        public boolean beforeBatchStarted(DataContext context) {
                                            // Returning true lets each batch proceed.
                                            return true;
                                        }

                                        @Override
                                        public void afterBatchStarted(DataContext context) {
                                        }

                                        @Override
                                        public void beforeBatchEnd(DataContext context) {
                                        }

                                        @Override
                                        public void batchSuccessful(DataContext context) {
                                        }

                                        @Override
                                        public void batchInError(DataContext context, Throwable ex) {
                                        }

                                        @Override
                                        public void batchProgressUpdate(DataContext context) {
                                        }

                                        @Override
                                        public void dataRowProcessed() {
                                            rowCount++;
                                            // progressDialog is assigned only after this worker
                                            // object is built, hence the null check.
                                            if (progressDialog != null) {
                                                progressDialog.updateProgress(rowCount,
                                                        totalDataCount);
                                            }
                                        }
                                    }, "load config").process(ctx);

                            // Reached only when processing threw nothing. The flag makes
                            // getNextStep uninstall this import if a real profile is chosen later,
                            // and the transform cache and triggers are refreshed for the loaded
                            // configuration.
                            nodeSetupWizard.setImported(true);
                            engine.getTransformService().clearCache();
                            engine.getTriggerRouterService().syncTriggers();
                        } catch (Exception e) {
                            // The error is kept in fields and reported by doUI on the UI side
                            // instead of being thrown out of the worker.
                            failed = true;
                            exception = e;
                        }
                        return null;
                    }

                    @Override
                    public void doUI(Object data) {
                        if (failed) {
                            logger.error(exception.getMessage(), exception);
                            // Each notification turns the wizard's shortcuts off while it is open
                            // and back on when it closes.
                            CommonUiUtils.notify(
                                    getMessage(
                                            "The import failed.  Please check the log file for details."),
                                    (opened) -> nodeSetupWizard.setShortcutsEnabled(!opened));
                        } else {
                            CommonUiUtils.notify(
                                    getMessage(
                                            "The import succeeded."),
                                    (opened) -> nodeSetupWizard.setShortcutsEnabled(!opened));
                            // A successful import skips the profile choice and moves straight to
                            // node group selection.
                            nodeSetupWizard.showScreen(new ChooseNodeGroupScreen(nodeSetupWizard,
                                    controller, properties));
                        }
                    }
                }, controller.getBackgroundRefresherService(), null, false, true);
        progressDialog.show();
    }

    private void chooseCustomConfiguration(NodeSetupWizard nodeSetupWizard, IUIController controller,
            ClickEvent event) {
        nodeSetupWizard.showScreen(new ChooseNodeGroupScreen(nodeSetupWizard, controller, properties));
    }

    /**
     * The row shown for each profile: its image beside its name, centered vertically.
     */
    private static HorizontalLayout createProfileLayout(Profile profile) {
        HorizontalLayout layout = new HorizontalLayout(profile.createImage(),
                new Span(profile.getName()));
        layout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
        return layout;
    }

    /**
     * A profile is the key/value contents of one properties file; equality and hashing come from
     * Properties, so two profiles with identical contents are equal.
     */
    static class Profile extends Properties {

        private static final long serialVersionUID = 1L;

        public String getName() {
            return getProperty("profile.name");
        }

        public Image createImage() {
            String url = getProperty("profile.image.url");
            // Under the dark theme the image path gets a _dark suffix, e.g. img/a.png becomes
            // img/a_dark.png; String.replace changes every .png occurrence in the string.
            if (UI.getCurrent().getElement().getThemeList().contains("dark")) {
                url = url.replace(".png", "_dark.png");
            }
            Image image = new Image(url, "");
            image.setHeight("100px");
            image.setWidth("100px");
            return image;
        }

        @Override
        public synchronized String toString() {
            // Returns the profile name instead of the property map, so a profile without
            // profile.name yields null.
            return getName();
        }

    }
}
