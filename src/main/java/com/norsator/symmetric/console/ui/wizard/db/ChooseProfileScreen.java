/*
 * Offers a wizard screen where the user picks a bundled configuration profile, skips
 * configuration, or uploads an exported configuration that is loaded straight into the database.
 * Profiles are read from classpath property files once into a static list that all instances
 * share. Choosing a profile through next() or pressing "Configure later" first uninstalls any
 * configuration imported earlier, records the choice in the shared wizard context and moves on to
 * the node group screen. An upload runs in a progress dialog: doWork loads the data, syncs
 * triggers and rereads parameters and license, and doUI then reports the result and advances only
 * on success.
 */
package com.norsator.symmetric.console.ui.wizard.db;

import com.norsator.symmetric.console.license.ILicenseService;
import com.norsator.symmetric.console.ui.common.DoubleListBox;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.InProgressDialog;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.wizard.IWizardScreen;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Hr;
import com.vaadin.flow.component.html.Image;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.server.streams.InMemoryUploadCallback;
import com.vaadin.flow.server.streams.UploadHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.DataContext;
import org.norsator.symmetric.io.data.DataProcessor;
import org.norsator.symmetric.io.data.IDataProcessorListener;
import org.norsator.symmetric.io.data.reader.ProtocolDataReader;
import org.norsator.symmetric.io.data.writer.DynamicDefaultDatabaseWriter;
import org.norsator.symmetric.model.Lock;
import org.norsator.symmetric.service.impl.ParameterService;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChooseProfileScreen extends AbstractWizardScreen {

    private static final long serialVersionUID = 1L;

    final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Replaced by each upload. The row listener reads it to move the progress bar, which is why
     * that listener checks it for null.
     */
    protected InProgressDialog<Object> dialog;

    protected DoubleListBox<Profile> profileSelect;
    
    /**
     * Lazily filled cache shared by every screen in the class loader and guarded by the class lock
     * in findProfiles, so changes to it are seen by all users.
     */
    protected static List<Profile> profiles;

    @SuppressWarnings("unchecked")
    public ChooseProfileScreen(ConnectDatabaseWizard connectDatabaseWizard, final IUIController controller, WizardContext properties) {
        super(controller, "Choose Configuration", null, properties);
        setConnectDatabaseWizard(connectDatabaseWizard);
        
        // last() clears this flag again when the user leaves backwards.
        this.wizardContext.setVisitedProfileScreen(true);

        // This local shadows the static field but refers to the same cached list.
        List<Profile> profiles = findProfiles();   

        profileSelect = new DoubleListBox<>(profiles);
        profileSelect.setWidthFull();

        profileSelect.setRenderer(new ComponentRenderer<HorizontalLayout, Profile>((SerializableFunction<Profile, HorizontalLayout> & Serializable)
                profile -> {
                    HorizontalLayout layout = new HorizontalLayout(profile.getImage(), new Span(profile.getProfileName()));
                    layout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
                    return layout;
                }));
        
        // Restores the profile chosen on an earlier visit, else preselects the first one found.
        // This needs findProfiles to return at least one profile.
        profileSelect.setValue(this.wizardContext.getSelectedProfile() == null ? profiles.get(0) : this.wizardContext.getSelectedProfile());

        Hr leftHr = new Hr();
        Hr rightHr = new Hr();
        Span orSpan = new Span("OR");
        orSpan.getStyle().set("margin", "0 8px");
        orSpan.getStyle().set("font-size", "var(--lumo-font-size-xl)");
        // The two rules expand to fill the width on either side of the centred "OR" label.
        HorizontalLayout hrLayout = new HorizontalLayout(leftHr, orSpan, rightHr);
        hrLayout.expand(leftHr, rightHr);
        hrLayout.setSpacing(false);
        hrLayout.setWidthFull();

        add(profileSelect, hrLayout);

        Button configureLaterButton = new Button("Configure later", new Icon(VaadinIcon.WRENCH));
        configureLaterButton.setWidth("50%");
        configureLaterButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            // An earlier import wrote configuration into the database. A short-lived engine
            // uninstalls it, and destroy runs in finally so the engine is released even if
            // uninstall throws. The license flag is reset because that license came from the
            // import.
            if (getConnectDatabaseWizard().isImported()) {
                ClientSymmetricEngine engine = new ClientSymmetricEngine(wizardContext, false);
                try {
                    engine.uninstall();
                } finally {
                    engine.destroy();
                }
                wizardContext.setHasLicense(false);
            }
            getConnectDatabaseWizard().setImported(false);
            // Dropping the script key and the selection means the next screens apply no profile
            // SQL.
            this.wizardContext.remove("auto.config.registration.svr.sql.script");
            this.wizardContext.setSelectedProfile(null);
            connectDatabaseWizard.nextScreen(new ChooseNodeGroupScreen(connectDatabaseWizard, controller, this.wizardContext));
        });
        
        Button importButton = new Button("Import existing configuration", new Icon(VaadinIcon.DOWNLOAD_ALT));
        importButton.setWidthFull();
        importButton.getStyle().set("margin-right", "37px");

        // The in-memory handler hands the whole file over as a byte array. Each upload builds a
        // new dialog and stores it in the field the row listener reads.
        Upload upload = new Upload(UploadHandler.inMemory((InMemoryUploadCallback & Serializable) (metadata, data) -> {
            dialog = new InProgressDialog<Object>("Importing config...", new InProgressDialog.InProgressWorker<Object>() {

                // These fields carry results from doWork, which runs in the background, to doUI.
                ConnectDatabaseWizard wizard;
                boolean inError;
                Exception exception;
                boolean lockNotAcquired;
                Lock lock;

                @Override
                public Object doWork() {
                    // The upload is decoded as UTF-8 protocol text for the reader below.
                    String handlerContent = new String(data, StandardCharsets.UTF_8);
                    // registration.url is blanked in the context before the engine is built from
                    // it.
                    ChooseProfileScreen.this.wizardContext.setProperty("registration.url", "");
                    ClientSymmetricEngine engine = new ClientSymmetricEngine(wizardContext, false);
                    wizard = getConnectDatabaseWizard();
                    // Estimates the row total for the progress bar by counting text matches. For
                    // example, 40 "insert," lines plus 2 "sql,delete" lines give 42. Matches
                    // inside data values also count, so the figure is only approximate.
                    final int totalDataCount = StringUtils.countMatches(handlerContent, "insert,")
                            + StringUtils.countMatches(handlerContent, "sql,delete");
                    // Creates the engine's own tables and database objects so the writer has
                    // somewhere to load the rows.
                    engine.getSymmetricDialect().initTablesAndDatabaseObjects();
                    try {
                        DataContext ctx = new DataContext();
                        
                        // The reader treats the whole content as one LOAD batch. The writer
                        // targets the engine's platform and the target platform, using the
                        // configured table prefix.
                        DataProcessor processor = new DataProcessor(new ProtocolDataReader(Batch.BatchType.LOAD, "?", new StringBuilder(handlerContent)),
                                new DynamicDefaultDatabaseWriter(engine.getSymmetricDialect().getPlatform(), engine.getTargetDialect().getPlatform(),
                                        engine.getParameterService().getTablePrefix()), new IDataProcessorListener() {
                                            // Counts rows as they are written, so progress is
                                            // shown as row of totalDataCount.
                                            int row = 0;
                                            
                                            @Override
                                            public boolean beforeBatchStarted(DataContext context) {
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
                                                row++;
                                                if (dialog != null) {
                                                    dialog.updateProgress(row, totalDataCount);
                                                }
                                            }                                            
                        }, "load config");
                        processor.process(ctx);
                        // Marks the import so that a later next() or "Configure later" uninstalls
                        // it.
                        wizard.setImported(true);
                        engine.getTransformService().clearCache();
                        // A false result means the trigger sync lock was not acquired. The lock is
                        // looked up by name only to describe it, and it may already be gone.
                        if (!engine.getTriggerRouterService().syncTriggers()) {
                            lockNotAcquired = true;
                            lock = controller.getSymmetricEngine().getClusterService().findLocks().get("SyncTriggers");
                        }
                        ((ParameterService)engine.getParameterService()).setDatabaseHasBeenInitialized(true);
                        engine.getParameterService().rereadParameters();
                        // hasLicense becomes true only when a license service exists and grants
                        // more than zero nodes. In that case any typed license key is cleared.
                        ILicenseService licenseService = (ILicenseService) engine.getExtensionService().getExtensionPoint(ILicenseService.class);
                        if (licenseService != null) {
                            licenseService.rereadLicense();
    
                            ChooseProfileScreen.this.wizardContext.setHasLicense(licenseService.getMaxNodes() > 0);
                        } else {
                            ChooseProfileScreen.this.wizardContext.setHasLicense(false);
                        }
                        if (ChooseProfileScreen.this.wizardContext.hasLicense()) {
                            ChooseProfileScreen.this.wizardContext.setLicenseKeyText(null);
                        }
                        // The imported configuration takes the place of any profile, so the
                        // profile script and the selection are dropped.
                        ChooseProfileScreen.this.wizardContext.remove("auto.config.registration.svr.sql.script");
                        ChooseProfileScreen.this.wizardContext.setSelectedProfile(null);
                    } catch (Exception e) {
                        inError = true;
                        exception = e;
                    }
                    return null;
                }

                @Override
                public void doUI(Object data) {
                    // Runs after doWork. On error it logs the cause and shows a generic notice.
                    if (inError) {
                        logger.error(exception.getMessage(), exception);
                        // Wizard keyboard shortcuts are switched off while the notification is
                        // open and on again when it closes.
                        CommonUiUtils.notify(message("The import failed.  Please check the log file for details."),
                                opened -> wizard.enableShortcuts(!opened));
                    } else {
                        String message = message("The import succeeded.");
                        if (lockNotAcquired) {
                            if (lock != null) {
                                // The lock time is shown on a 12-hour clock with an am/pm marker.
                                message += " "
                                        + message(
                                                "Sync triggers was locked by the cluster service. The locking server id was: %s. The lock time was: %s",
                                                lock.getLockingServerId(), new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aaa").format(lock.getLockTime()));
                            } else {
                                message += " "
                                        + message(
                                                "Sync triggers was locked by the cluster service but lock details were not found. Perhaps the lock was released in the meantime.");
                            }
                        }
                        CommonUiUtils.notify(message,
                                opened -> wizard.enableShortcuts(!opened));
                        // Moves on only after a successful import.
                        wizard.nextScreen(new ChooseNodeGroupScreen(wizard, controller, wizardContext));
                    }
                }
            }, controller.getBackgroundRefresherService(), null, false, true);
            dialog.show();
        }));
        upload.setWidth("50%");
        // The styled import button replaces the upload's own button. Drag and drop is turned off.
        upload.setUploadButton(importButton);
        upload.setDropAllowed(false);
        upload.setMaxFiles(100);
        
        HorizontalLayout bottomLayout = new HorizontalLayout();
        bottomLayout.setWidthFull();
        bottomLayout.add(configureLaterButton, upload);
        add(bottomLayout);
    }

    @Override
    public boolean last() {
        // Saves the current selection so the constructor can restore it if the user comes back.
        this.wizardContext.setSelectedProfile(profileSelect.getValue());
        this.wizardContext.setVisitedProfileScreen(false);
        return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    public IWizardScreen next() {
        // A null value means no profile is selected.
        Profile profile = profileSelect.getValue();
        this.wizardContext.remove("auto.config.registration.svr.sql.script");

        // Same undo as "Configure later": configuration from an earlier import is uninstalled
        // before a profile is applied.
        if (getConnectDatabaseWizard().isImported()) {
            ClientSymmetricEngine engine = new ClientSymmetricEngine(wizardContext, false);
            try {
                engine.uninstall();
            } finally {
                engine.destroy();
            }
            wizardContext.setHasLicense(false);
        }
        getConnectDatabaseWizard().setImported(false);

        if (profile == null) {
            return new ChooseNodeGroupScreen(getConnectDatabaseWizard(), controller, this.wizardContext);
        }

        // The profile's SQL is copied into the context only when it is not blank. Otherwise the
        // key stays removed, as done above.
        String configSql = profile.getProperty("config.sql");
        
        if (StringUtils.isNotBlank(configSql)) {
            this.wizardContext.setProperty("auto.config.registration.svr.sql.script", configSql);
        }
        
        this.wizardContext.setSelectedProfile(profile);
        return new ChooseNodeGroupScreen(getConnectDatabaseWizard(), controller, this.wizardContext);
    }
    
    /**
     * Loads the list once under the class lock and then returns the cached list. The order of the
     * calls fixes the list order, so the 2-tier profile becomes the default selection.
     */
    protected List<Profile> findProfiles() {
    	synchronized (ChooseProfileScreen.class) {
    	if (profiles == null) {
	        profiles = new ArrayList<Profile>();
	
	        addProfiles(getClass().getClassLoader(), profiles, "symmetric-config-2-tier.properties");
	        addProfiles(getClass().getClassLoader(), profiles, "symmetric-config-src-tgt.properties");
	        addProfiles(getClass().getClassLoader(), profiles, "symmetric-config-multi-master.properties");
	        addProfiles(getClass().getClassLoader(), profiles, "symmetric-config-secondary.properties");
	        addProfiles(getClass().getClassLoader(), profiles, "symmetric-config-on-prem-cloud.properties");
	        addProfiles(getClass().getClassLoader(), profiles, "symmetric-config-multi-source.properties");
	
	        String pluginProfilePropertyFile = "symmetric-profile.properties";
	        // Plugin profiles are looked up through the system loader only when the class's loader
	        // finds none, so a resource both loaders see is added once.
	        if (addProfiles(getClass().getClassLoader(), profiles, pluginProfilePropertyFile) == null) {
	            addProfiles(ClassLoader.getSystemClassLoader(), profiles, pluginProfilePropertyFile);
	        }
    	}
    	
    	return profiles;
    	}
    }
    
    /**
     * Adds one Profile for every copy of the resource the loader can see, for example one per jar
     * that contains it. It returns the last profile loaded, or null when none is found. On an
     * IOException the remaining copies are skipped, but profiles already added stay in the list.
     */
    protected Profile addProfiles(ClassLoader classloader, List<Profile> profiles, String resourceName) {
        Profile profile = null;
        Enumeration<java.net.URL> urls = null;
        try {
            urls = classloader.getResources(resourceName);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                InputStream is = url.openStream();
                // The context path is kept so getImage can build image URLs.
                profile = new Profile(controller.getContextPath());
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
    public boolean isFinishVisible() {
        // Finish stays hidden, so the user must continue through the following screens.
        return false;
    }
    
    /**
     * Holds the properties of one profile file, plus the context path used to resolve its image.
     */
    static class Profile extends Properties {

        private static final long serialVersionUID = 1L;
        
        String contextPath;
        
        Profile(String contextPath) {
            this.contextPath = contextPath;
        }
        
        public String getProfileName() {
            return getProperty("profile.name");
        }

        public String getDefaultGroupId() {
            return getProperty("server.group.id");
        }
        
        public List<String> getGroupIds() {
            // The comma-separated group ids are split without trimming, so "a, b" gives "a" and "
            // b".
            return Arrays.asList(getProperty("group.ids").split(","));
        }
        
        public Image getImage() {
            String url = getProperty("profile.image.url");
            // In the dark theme ".png" becomes "_dark.png" everywhere in the URL, so "img/x.png"
            // turns into "img/x_dark.png". It reads UI.getCurrent(), so it must be called on a UI
            // thread.
            if (UI.getCurrent().getElement().getThemeList().contains("dark")) {
                url = url.replace(".png", "_dark.png");
            }
            Image image = UiUtils.createImage(contextPath, url);
            image.setHeight("100px");
            image.setWidth("100px");
            return image;
        }
        
        @Override
        public synchronized String toString() {
            // The profile name is the text form shown wherever the list box falls back to
            // toString.
            return getProfileName();
        }

    }    


}
