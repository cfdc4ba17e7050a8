package com.norsator.symmetric.console.ui.wizard.db;

import com.norsator.symmetric.console.license.ILicenseService;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.NodeEngine;
import com.norsator.symmetric.console.ui.common.DatabaseSetupUtils;
import com.norsator.symmetric.console.ui.common.DatabaseSetupUtils.DatabaseType;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.wizard.IWizardScreen;
import com.norsator.symmetric.db.ProDatabasePlatformFactory;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.server.streams.UploadMetadata;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.SqlException;
import org.norsator.db.sql.SqlTemplateSettings;
import org.norsator.db.util.BasicDataSourceFactory;
import org.norsator.db.util.ResettableBasicDataSource;
import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.NodeGroupLink;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the connect-database wizard's screens. It shows a title and a description, keeps the
 * wizard and its context, and reaches the database that the context describes (the db.* entries
 * and the advanced properties). By default a screen shows Previous, Next and Finish with Finish
 * disabled, and the Import button only where import is enabled.
 */
public abstract class AbstractWizardScreen extends VerticalLayout implements IWizardScreen {

    private static final long serialVersionUID = 1L;

    protected final Logger log = LoggerFactory.getLogger(getClass());

    protected IUIController controller;

    protected WizardContext wizardContext;

    protected TypedProperties dbProperties;

    private ConnectDatabaseWizard connectDatabaseWizard;

    private IDatabasePlatform databasePlatform;

    /**
     * A null title adds no sub header and a null description no text. The description may hold
     * HTML markup.
     */
    public AbstractWizardScreen(IUIController controller, String title, String description,
            WizardContext wizardContext) {
        this.controller = controller;
        this.wizardContext = wizardContext;
        setSpacing(true);
        setPadding(false);
        if (title != null) {
            add(UiUtils.createSubHeader(controller, title));
        }
        if (description != null) {
            Span descriptionSpan = new Span();
            descriptionSpan.getElement().setProperty("innerHTML", description);
            descriptionSpan.setWidth("95%");
            add(descriptionSpan);
        }
    }

    public ConnectDatabaseWizard getConnectDatabaseWizard() {
        return connectDatabaseWizard;
    }

    public void setConnectDatabaseWizard(ConnectDatabaseWizard connectDatabaseWizard) {
        this.connectDatabaseWizard = connectDatabaseWizard;
    }

    /**
     * Connection properties of the database being set up: the wizard context's db.* entries with the
     * advanced settings over them. Built again on each call, so edits on earlier screens count.
     */
    protected TypedProperties getDbProperties() {
        dbProperties = new TypedProperties();
        for (String name : wizardContext.stringPropertyNames()) {
            if (name.startsWith("db.")) {
                dbProperties.setProperty(name, wizardContext.getProperty(name));
            }
        }
        DatabaseType type = wizardContext.getDatabaseType();
        if (type != null) {
            if (dbProperties.getProperty("db.driver") == null
                    && DatabaseSetupUtils.databaseToDriverMap.get(type) != null) {
                dbProperties.setProperty("db.driver", DatabaseSetupUtils.databaseToDriverMap.get(type));
            }
            if (dbProperties.getProperty("db.validation.query") == null
                    && DatabaseSetupUtils.databaseToValidationQueryMap.get(type) != null) {
                dbProperties.setProperty("db.validation.query", DatabaseSetupUtils.databaseToValidationQueryMap.get(type));
            }
        }
        dbProperties.putAll(wizardContext.getAdvancedProperties());
        return dbProperties;
    }

    protected IDatabasePlatform getDatabasePlatform() {
        return getDatabasePlatform(true);
    }

    /**
     * With refresh the platform is created anew from the current properties; without it the one
     * created before on this screen is reused. A platform is read through its own short-lived pool.
     */
    protected IDatabasePlatform getDatabasePlatform(boolean refresh) {
        if (refresh || databasePlatform == null) {
            if (databasePlatform != null && databasePlatform.getDataSource() instanceof ResettableBasicDataSource) {
                try {
                    ((ResettableBasicDataSource) databasePlatform.getDataSource()).close();
                } catch (Exception ex) {
                    log.debug("Failed to close data source: {}", ex.getMessage());
                }
            }
            TypedProperties properties = getDbProperties();
            ResettableBasicDataSource ds = null;
            if (ProDatabasePlatformFactory.isJdbcUrl(properties.getProperty("db.url"))) {
                ds = BasicDataSourceFactory.create(properties);
            }
            SqlTemplateSettings settings = new SqlTemplateSettings();
            settings.setProperties(properties);
            databasePlatform = ProDatabasePlatformFactory.getInstance().create(ds, settings, true, false);
        }
        return databasePlatform;
    }

    /**
     * The database type's name, or the platform's name when no type was chosen.
     */
    protected String getDatabaseNameOrPlatform() {
        DatabaseType type = wizardContext.getDatabaseType();
        if (type != null) {
            return type.getName();
        }
        IDatabasePlatform platform = getDatabasePlatform(false);
        return platform != null ? platform.getName() : "";
    }

    /**
     * Looks for a node already set up in the database. A database without the node tables gives
     * null, and so does any failure, which is logged.
     */
    protected NodeEngine checkForNodeInDatabase() {
        NodeEngine node = null;
        TypedProperties properties = getDbProperties();
        try {
            node = DatabaseSetupUtils.checkForNodeInDatabase(properties);
        } catch (SqlException ex) {
            log.info("No existing node was detected in the database");
            log.debug("Checking for node in database got exception {}: {}", ex.getClass().getName(), ex.getMessage());
        } catch (Throwable ex) {
            log.error("Failed to check for node in database", ex);
        }
        String url = properties.getProperty("db.url");
        if (!wizardContext.isFirstInitialization() && url != null && controller.getSymmetricEngineHolder() != null) {
            NodeEngine nodeEngine = DatabaseSetupUtils.checkForNodeInEngineFile(controller.getSymmetricEngineHolder(),
                    url, properties.getProperty("db.user"));
            if (node == null) {
                node = nodeEngine;
            } else if (nodeEngine != null) {
                node.setEngineFileName(nodeEngine.getEngineFileName());
            }
        }
        return node;
    }

    /**
     * Asks a MySQL or MariaDB database whether it accepts local infile loads, once per wizard.
     */
    protected void checkLocalInfile() {
        wizardContext.setLocalInfileNeedsSet(DatabaseSetupUtils.checkIfLocalInfileNeedsSet(getDbProperties(),
                wizardContext.getAdvancedProperties()));
        wizardContext.setHasCheckedLocalInfile(true);
    }

    protected boolean isLocalInfile() {
        return DatabaseSetupUtils.isLocalInfile(getDbProperties());
    }

    /**
     * A node that joins an existing network next names the registration URL.
     */
    protected IWizardScreen getNextScreenForRegistrationUrl() {
        return new ChooseRegistrationUrlScreen(getConnectDatabaseWizard(), controller, wizardContext);
    }

    /**
     * Installs the node that the context describes and records an "Add Node" event. A license key
     * entered in the wizard is saved with the new engine. A null engine becomes a RuntimeException.
     */
    protected ISymmetricEngine install() {
        ISymmetricEngine engine = controller.getSymmetricEngineHolder().install(wizardContext);
        if (engine == null) {
            throw new RuntimeException("The installation of the node failed.  Please check the log files for details about the failure.");
        }
        addConsoleEvent("Add Node", null);
        if (wizardContext.getLicenseKeyText() != null) {
            ILicenseService licenseService = engine.getExtensionService().getExtensionPoint(ILicenseService.class);
            if (licenseService != null) {
                licenseService.saveLicenseKey(wizardContext.getLicenseKeyText(), getUserId());
                addConsoleEvent("Install License key", null);
            }
        }
        return engine;
    }

    /**
     * The registration server engine with a group link that has the new node's group as source or
     * target, or null when no loaded engine has one.
     */
    protected ISymmetricEngine getMultihomedParentEngine(WizardContext context) {
        String groupId = context.getProperty("group.id");
        for (ISymmetricEngine engine : controller.getSymmetricEngines()) {
            if (engine.getNodeService().isRegistrationServer()) {
                for (NodeGroupLink link : engine.getConfigurationService().getNodeGroupLinks(false)) {
                    if (link.getSourceNodeGroupId().equals(groupId) || link.getTargetNodeGroupId().equals(groupId)) {
                        return engine;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Saves the admin user entered in the wizard, if any.
     */
    protected void saveAdminUser() {
        if (wizardContext.getAdminUser() != null) {
            controller.getConsoleUserService().save(wizardContext.getAdminUser());
        }
    }

    /**
     * The logged-in console user first, then the admin user from the wizard, else "Unknown".
     */
    protected String getUserId() {
        if (controller.getConsoleUser() != null) {
            return controller.getConsoleUser().getUserId();
        }
        return wizardContext.getAdminUser() != null ? wizardContext.getAdminUser().getUserId() : "Unknown";
    }

    /**
     * Records an event for the node being set up, named by its group and external id, e.g. "store-001".
     */
    protected void addConsoleEvent(String type, String value) {
        String externalId = wizardContext.getProperty("external.id");
        controller.getConsoleEventService().addEvent(new ConsoleEvent(getUserId(), type,
                wizardContext.getProperty("group.id") + "-" + externalId, externalId, null, value));
    }

    /**
     * Receives an uploaded file on screens that enable import.
     */
    public void complete(UploadMetadata metadata, byte[] data) {
    }

    @Override
    public void show(Button nextButton, Button lastButton, Button finishButton, Upload upload) {
    }

    @Override
    public boolean isFinishVisible() {
        return true;
    }

    @Override
    public boolean isFinishEnabled() {
        return false;
    }

    @Override
    public boolean isNextVisible() {
        return true;
    }

    @Override
    public boolean isNextEnabled() {
        return true;
    }

    @Override
    public boolean isLastEnabled() {
        return true;
    }

    @Override
    public boolean isLastVisible() {
        return true;
    }

    @Override
    public boolean isImportVisible() {
        return isImportEnabled();
    }

    @Override
    public boolean isImportEnabled() {
        return false;
    }

    @Override
    public boolean isSelectAllVisible() {
        return false;
    }

    @Override
    public boolean isSelectNoneVisible() {
        return false;
    }

    @Override
    public void selectAll() {
    }

    @Override
    public void selectNone() {
    }

    @Override
    public boolean isTestVisible() {
        return false;
    }

    @Override
    public boolean isTestEnabled() {
        return false;
    }

    @Override
    public boolean isDoNotShowVisible() {
        return false;
    }

    @Override
    public void test() {
    }

    @Override
    public IWizardScreen next() {
        return null;
    }

    @Override
    public boolean last() {
        return true;
    }

    @Override
    public IWizardScreen finish() {
        return null;
    }

    protected String message(String key, Object... args) {
        return controller.getMessage(key, args);
    }
}
