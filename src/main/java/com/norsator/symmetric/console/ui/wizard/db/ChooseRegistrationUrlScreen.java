/*
 * Wizard step that asks for the URL of the remote node this node registers with, and then picks
 * the next wizard screen. The constructor collects candidate URLs from the local engines and lays
 * out an editable combo box, or a read-only label with an Edit button. next() validates the input,
 * writes it into the shared wizard context, pings the server and, if the ping fails, asks before
 * moving on. The choice of the next screen depends on the database's bulk loader support, which
 * can be read locally or fetched from the remote node's info page.
 */
package com.norsator.symmetric.console.ui.wizard.db;

import static com.norsator.symmetric.console.ui.common.DatabaseSetupUtils.canExecuteBulkLoaderCommand;
import static com.norsator.symmetric.console.ui.common.DatabaseSetupUtils.checkForBcp;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isEmpty;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;

import com.norsator.symmetric.console.ui.common.DatabaseSetupUtils;
import com.norsator.symmetric.console.ui.common.DatabaseSetupUtils.DatabaseType;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.wizard.IWizardScreen;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.provider.Query;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.SystemUtils;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.platform.mssql.MsSql2000DatabasePlatform;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.common.ParameterConstants;
import org.norsator.symmetric.transport.http.HttpConnection;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class ChooseRegistrationUrlScreen extends AbstractWizardScreen implements IWizardScreen {

    private static final long serialVersionUID = 1L;

    /**
     * URL preselected at construction: the first collected URL, or null when none exist. It is
     * shown in the read-only label and never changes after construction, even when the user edits
     * the combo box.
     */
    private String registrationUrl;

    private ComboBox<String> registrationUrlField;

    /**
     * Only used to run the blank-value validator in next(). The bound value itself is never read
     * back.
     */
    private Binder<String> registrationUrlBinder;

    public ChooseRegistrationUrlScreen(ConnectDatabaseWizard connectDatabaseWizard,
            IUIController controller, WizardContext properties) {
        // The help text depends on the case: first initialization of a non-server install gets
        // instructions for copying the remote sync URL, and every other case gets the
        // join-local-network text.
        super(
                controller,
                "Registration URL",
                properties.isFirstInitialization() && !properties.isServerInstall()
                        ? "Registration URL for this node is the Sync URL of the remote node where you want to register it. <p/>"
                                + "<ol>"
                                + "<li>Open the web console for the remote server.</li>"
                                + "<li>Navigate to the Manage Nodes screen.</li>"
                                + "<li>Copy the sync URL of the registration node.</li>"
                                + "</ol> "
                        : ""
                                + "Join to the existing local network. <p/>",
                properties);
        setConnectDatabaseWizard(connectDatabaseWizard);

        final List<String> urlList = getRegistrationUrlList();

        registrationUrlField = new ComboBox<>(message("Registration URL"));

        // The filter keeps only items that CommonUiUtils.isFilteredOut does not reject for the
        // typed text.
        registrationUrlField
                .setItems((item, filter) -> !CommonUiUtils.isFilteredOut(item, filter), urlList);
        registrationUrlField.setWidthFull();

        registrationUrlField.setAllowCustomValue(true);

        // Custom values typed by the user are not in the data provider. The listener rebuilds the
        // items as a set of the current items plus the new text, so repeats do not create
        // duplicates, and then selects it so getValue() returns it.
        registrationUrlField.addCustomValueSetListener(event -> {
            Set<String> urlSet = registrationUrlField.getDataProvider().fetch(new Query<>())
                    .collect(Collectors.toSet());
            urlSet.add(event.getDetail());

            registrationUrlField
                    .setItems((item, filter) -> !CommonUiUtils.isFilteredOut(item, filter), urlSet);
            registrationUrlField.setValue(event.getDetail());
        });

        // The first collected URL is preselected. Since the list comes from a HashSet, which one
        // comes first does not follow engine order.
        if (urlList.size() > 0) {
            registrationUrl = urlList.get(0);
            registrationUrlField.setValue(registrationUrl);
        }

        // First initialization of a non-server install always shows the editable field. Otherwise,
        // when a URL is already known, the field starts hidden behind a label, and the Edit button
        // swaps the label and button out for the field.
        if (properties.isFirstInitialization() && !properties.isServerInstall()) {
            add(registrationUrlField);
        } else {
            if (urlList.size() > 0) {
                registrationUrlField.setVisible(false);

                Span registrationUrlSpan = new Span(registrationUrl);
                Button editButton = new Button(controller.getMessage("Edit"));
                editButton.addClickListener(event -> {
                    registrationUrlSpan.setVisible(false);
                    registrationUrlField.setVisible(true);
                    editButton.setVisible(false);
                });

                add(registrationUrlSpan, registrationUrlField, editButton);
            } else {
                add(registrationUrlField);
            }
        }

        registrationUrlBinder = new Binder<>();
        registrationUrlBinder.forField(registrationUrlField)
                .withValidator(value -> {
                    // The value passes if the field is hidden (the label's URL will be used), if
                    // the wizard is not joining an existing network, or if it is non-blank. So a
                    // blank URL is rejected only when the field is visible and the wizard is
                    // joining an existing network.
                    return !registrationUrlField.isVisible()
                            || !wizardContext.isJoinExisting()
                            || isNotBlank(value);
                }, message("Registration URL must not be blank"))
                .bind(value -> value, (value, newValue) -> {
                    value = newValue;
                });

    }

    /**
     * Each registration-server engine contributes its own sync URL. Every other engine contributes
     * its configured registration URL, but only if it is non-empty. Going through a HashSet drops
     * duplicates, so two engines pointing at the same server give one entry.
     */
    private List<String> getRegistrationUrlList() {
        List<String> ret = new ArrayList<>();

        Set<String> urls = new HashSet<String>();
        Collection<ISymmetricEngine> engines = controller.getSymmetricEngines();
        for (ISymmetricEngine engine : engines) {
            if (engine.getNodeService().isRegistrationServer()) {
                urls.add(engine.getParameterService().getSyncUrl());
            } else if (isNotEmpty(engine.getParameterService().getString(ParameterConstants.REGISTRATION_URL))) {
                urls.add(engine.getParameterService().getString(ParameterConstants.REGISTRATION_URL));
            }
        }

        for (String reg : urls) {
            ret.add(reg);
        }

        return ret;
    }

    @Override
    public void show(Button nextButton, Button lastButton, Button finishButton, Upload uploader) {
        super.show(nextButton, lastButton, finishButton, uploader);

        // Focus is given only when the editable field is shown, not when the read-only label is
        // showing.
        if (registrationUrlField.isVisible()) {
            registrationUrlField.focus();
        }
    }

    @Override
    public boolean last() {
        // updateProperties may set server install to true for a blank URL. Going back always
        // resets it to false afterwards.
        updateProperties();
        wizardContext.setServerInstall(false);
        return true;
    }

    @Override
    public boolean isFinishVisible() {
        return false;
    }

    @Override
    public boolean isFinishEnabled() {
        return false;
    }

    protected void updateProperties() {
        // A hidden field means the user never pressed Edit, so the preselected URL is used instead
        // of the combo box value.
        final String url = registrationUrlField.isVisible() ? registrationUrlField.getValue()
                : registrationUrl;
        // A blank URL is stored as an empty registration URL and marks the setup as a server
        // install. A non-blank URL marks it as a client that registers elsewhere.
        if (isBlank(url)) {
            wizardContext.setProperty(ParameterConstants.REGISTRATION_URL, "");
            wizardContext.setServerInstall(true);
        } else {
            wizardContext.setProperty(ParameterConstants.REGISTRATION_URL, url);
            wizardContext.setServerInstall(false);
        }
    }

    protected boolean testRegistrationUrl() {
        // An empty registration URL means there is no remote server to contact, so the check
        // passes without a request.
        if (isEmpty(wizardContext.getProperty(ParameterConstants.REGISTRATION_URL))) {
            return true;
        }
        String url = wizardContext.getProperty(ParameterConstants.REGISTRATION_URL) + "/ping";
        try (HttpConnection connection = controller.getHttpConnection(url)) {
            // Only HTTP 200 counts as reachable. Any other status, and any exception, ends in
            // false.
            if (connection.getResponseCode() == 200) {
                return true;
            }
        } catch (IOException e) {
            log.info("Error while attempting to ping registration url: " + url + ". "
                    + e.getMessage());
        } catch (Exception ex) {
            log.warn(ex.getMessage(), ex);
        }
        return false;
    }

    @Override
    public IWizardScreen next() {
        // Validation
        if (!registrationUrlBinder.validate().isOk()) {
            CommonUiUtils.notify(message("Registration URL must not be blank"));
            return null;
        }

        // Must run before testRegistrationUrl, which reads the URL from the wizard context rather
        // than from the field.
        updateProperties();

        if (testRegistrationUrl()) {
            return getNextScreen();
        } else {
            // Keyboard shortcuts are turned off while the dialog is open. Both buttons turn them
            // back on. Returning null keeps the wizard on this screen, and Ok advances it later
            // through wizardContext.next.
            wizardContext.getConnectDatabaseWizard().enableShortcuts(false);
            ConfirmDialog confirmDialog = new ConfirmDialog(
                    controller.getMessage("Confirm"),
                    controller.getMessage(
                            "Could not contact the registration server using the URL provided.  Do you wish to continue?"),
                    controller.getMessage("Ok"),
                    event -> {
                        wizardContext.next(getNextScreen());
                        wizardContext.getConnectDatabaseWizard().enableShortcuts(true);
                    },
                    controller.getMessage("Cancel"),
                    event -> {
                        wizardContext.getConnectDatabaseWizard().enableShortcuts(true);
                    });
            confirmDialog.open();
            return null;
        }
    }

    private IWizardScreen getNextScreen() {
        DatabaseType databaseType = wizardContext.getDatabaseType();

        // Only database types with a bulk loader can lead to the bulk loader screen. All other
        // types fall through to the profile or node group choice at the end.
        if (databaseType.hasBulkLoader()) {
            // When the local engine is itself a registration server, the decision is made locally
            // without asking a remote node.
            if (controller.getSymmetricEngine() != null
                    && controller.getSymmetricEngine().getParameterService()
                            .isRegistrationServer()) {
                if (shouldShowBulkLoaderScreen(databaseType)) {
                    return new BulkLoaderScreen(getConnectDatabaseWizard(), controller, wizardContext);
                } else if (wizardContext.isServerInstall() && !wizardContext.hasVisitedProfileScreen()) {
                    return new ChooseProfileScreen(getConnectDatabaseWizard(), controller, wizardContext);
                } else {
                    return new ChooseNodeGroupScreen(getConnectDatabaseWizard(), controller, wizardContext);
                }
            } else {
                String url = wizardContext.getProperty(ParameterConstants.REGISTRATION_URL);
                // For these types the remote node's /info page is read as a properties file. For
                // example, bulk.loader.enabled=false, a missing key or a failed request skips the
                // bulk loader screen and falls through to the final choice.
                if ((databaseType.equals(DatabaseSetupUtils.REDSHIFT)
                        || databaseType.equals(DatabaseSetupUtils.SNOWFLAKE)
                        || databaseType.equals(DatabaseSetupUtils.ORACLE)
                        || databaseType.equals(DatabaseSetupUtils.SQL_SERVER)
                        || databaseType.equals(DatabaseSetupUtils.SQL_SERVER_AZURE)
                        || databaseType.equals(DatabaseSetupUtils.ASE))
                        && isNotBlank(url)) {

                    url += "/info";
                    try (HttpConnection connection = controller.getHttpConnection(url)) {
                        Properties properties = new Properties();
                        try (InputStream is = connection.getInputStream()) {
                            properties.load(is);
                        }
                        String bulkLoaderEnabled = properties.getProperty("bulk.loader.enabled", "false");
                        if (bulkLoaderEnabled != null && bulkLoaderEnabled.equals("true")) {
                            if (shouldShowBulkLoaderScreen(databaseType)) {
                                return new BulkLoaderScreen(getConnectDatabaseWizard(), controller, wizardContext);
                            } else if (wizardContext.isServerInstall() && !wizardContext.hasVisitedProfileScreen()) {
                                return new ChooseProfileScreen(getConnectDatabaseWizard(), controller, wizardContext);
                            } else {
                                return new ChooseNodeGroupScreen(getConnectDatabaseWizard(), controller, wizardContext);
                            }
                        }
                    } catch (IOException e) {
                        log.info("Error while attempting to check if the bulk loader is enabled from: " + url + ". "
                                + e.getMessage());
                    } catch (Exception ex) {
                        log.warn(ex.getMessage(), ex);
                    }
                }
            }
        }
        // The profile screen is offered only to server installs that have not yet visited it.
        // Everyone else goes to node group selection.
        if (wizardContext.isServerInstall() && !wizardContext.hasVisitedProfileScreen()) {
            return new ChooseProfileScreen(getConnectDatabaseWizard(), controller, wizardContext);
        }
        return new ChooseNodeGroupScreen(getConnectDatabaseWizard(), controller, wizardContext);
    }

    /**
     * Returns true when the user must configure a bulk loader on the next screen. Checks for an
     * Oracle tool or bcp also store what they found in the wizard context.
     */
    private boolean shouldShowBulkLoaderScreen(DatabaseType databaseType) {
        if (databaseType.hasBuiltInBulkLoader()) {
            return false;
        }

        // Traced cases: if a loader is found, the install flag is false and the result is false.
        // If none is found on Linux or Windows, the tools module is set to be installed and the
        // result is false. If none is found on any other OS, the result is true.
        if (databaseType.equals(DatabaseSetupUtils.ORACLE)) {
            boolean installOracleToolsModule = SystemUtils.IS_OS_LINUX
                    || SystemUtils.IS_OS_WINDOWS;
            boolean foundSqlLoader = false;
            if (installOracleToolsModule) {
                // Looks for the bundled loader under tools/oracle first, and only then tries
                // running sqlldr from the system path.
                foundSqlLoader = new File("tools/oracle/" + (SystemUtils.IS_OS_WINDOWS
                        ? "instantclient/sqlldr.exe" : "sqlloader")).canExecute();
            }
            if (!foundSqlLoader) {
                List<String> sqlLoaderCmd = new ArrayList<String>();
                sqlLoaderCmd.add("sqlldr");
                foundSqlLoader = canExecuteBulkLoaderCommand(sqlLoaderCmd, false);
            }
            installOracleToolsModule &= !foundSqlLoader;
            wizardContext.setInstallOracleToolsModule(installOracleToolsModule);
            return !installOracleToolsModule && !foundSqlLoader;
        } else if (databaseType.equals(DatabaseSetupUtils.SQL_SERVER)
                || databaseType.equals(DatabaseSetupUtils.SQL_SERVER_AZURE)) {
            // SQL Server without bcp needs the screen. So does a platform reporting engine edition
            // 8, even when bcp is found.
            if (!foundBcp(true)) {
                return true;
            }
            IDatabasePlatform platform = getDatabasePlatform(false);
            if (platform instanceof MsSql2000DatabasePlatform) {
                if (((MsSql2000DatabasePlatform) platform).getEngineEdition() == 8) {
                    return true;
                }
            }
            return false;
        } else if (databaseType.equals(DatabaseSetupUtils.ASE)) {
            return !foundBcp(false);
        } else if (databaseType.equals(DatabaseSetupUtils.MY_SQL)
                || databaseType.equals(DatabaseSetupUtils.MARIADB)) {
            // The local infile check runs at most once per wizard context. Later calls reuse its
            // stored result.
            if (!wizardContext.hasCheckedLocalInfile()) {
                checkLocalInfile();
            }
            return wizardContext.localInfileNeedsSet();
        }
        return true;
    }

    /**
     * The result is cached in the wizard context as a Boolean, where null means not yet checked. A
     * cached result is reused whatever isSqlServer is passed on later calls.
     */
    private boolean foundBcp(boolean isSqlServer) {
        Boolean foundBcp = wizardContext.foundBcp();
        if (foundBcp == null) {
            foundBcp = checkForBcp(wizardContext, isSqlServer);
            wizardContext.setFoundBcp(foundBcp);
        }
        return foundBcp;
    }

}
