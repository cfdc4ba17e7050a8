/*
 * Offers a choice between a new configuration and importing one from an uploaded CSV or SQL file.
 * An import is loaded into a temporary in-memory H2 engine, and the result is left behind as
 * files. The constructor captures the page URL and builds the radio choice. show stores the finish
 * button and the upload component that the radio listener toggles. An upload calls complete, whose
 * worker does the loading and sets flags, then doUI either notifies the user or calls finish. A
 * successful import writes the engine properties to import.tmp in the engines directory and the
 * configuration to import.sql in the JVM temp directory, and finish then closes the wizard and
 * logs out.
 */
package com.norsator.symmetric.console.ui.wizard.db;

import com.norsator.symmetric.console.ui.MainWindow;
import com.norsator.symmetric.console.ui.common.DatabaseSetupUtils;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.InProgressDialog;
import com.norsator.symmetric.console.ui.wizard.IWizardScreen;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.function.SerializableConsumer;
import com.vaadin.flow.server.streams.UploadMetadata;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.norsator.db.sql.SqlScript;
import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.ClientSymmetricEngine;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ITypedPropertiesFactory;
import org.norsator.symmetric.common.TableConstants;
import org.norsator.symmetric.io.data.DbExportUtils;
import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.IncomingBatch;
import org.norsator.symmetric.service.IDataLoaderService;
import org.norsator.symmetric.util.PropertiesUtil;
import org.norsator.util.AppUtils;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class ImportConfigScreen extends AbstractWizardScreen {
    private static final long serialVersionUID = 1L;

    /**
     * Property key under which the uploaded file name is kept among the import engine's
     * properties, so it is saved into import.tmp with them.
     */
    public static String IMPORTED_FILE_NAME = "imported.file.name";

    /**
     * Browser page URL, filled in later by the callback set up in the constructor, and null until
     * the browser answers; its protocol, host and port build the engine's sync URL.
     */
    private URL url;

    private Button finishButton;

    private Upload upload;

    public ImportConfigScreen(final ConnectDatabaseWizard connectDatabaseWizard,
            final IUIController controller, WizardContext properties) {
        super(controller, controller.getMessage("Set Up Configuration"), null, properties);
        setConnectDatabaseWizard(connectDatabaseWizard);

        // The URL arrives asynchronously, so complete falls back to http, localhost and a fixed
        // port when it is still null; the intersection cast makes the lambda serializable along
        // with the screen.
        UI.getCurrent().getPage().fetchCurrentURL((SerializableConsumer<URL> & Serializable) url -> this.url = url);

        RadioButtonGroup<String> importOptions = new RadioButtonGroup<>();
        importOptions.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
        importOptions.setItems(message("New configuration"),
                message("Import configuration from file"));
        importOptions.setValue(message("New configuration"));
        // Choosing the import option hides the finish button and shows the upload, and choosing a
        // new configuration does the reverse; both fields are assigned in show, so show must have
        // run before the choice changes.
        importOptions.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<RadioButtonGroup<String>, String>> & Serializable) e -> {
            boolean allowImport = message("Import configuration from file").equals(e.getValue());
            finishButton.setVisible(!allowImport);
            upload.setVisible(allowImport);
        });
        addAndExpand(importOptions);
    }

    @Override
    public void complete(UploadMetadata metadata, byte[] data) {
        new InProgressDialog<Void>(message("Importing configuration..."),
                new InProgressDialog.InProgressWorker<Void>() {
                    boolean inError = false;

                    boolean inWrongFormat = false;

                    @Override
                    public Void doWork() {
                        String fileName = metadata.fileName();
                        // The type is judged by the name ending alone, case-insensitively and
                        // without a dot, so "config.CSV" counts as CSV and "notes.txt" is rejected
                        // as wrong format before any engine is created.
                        boolean isCsv = fileName.toLowerCase().endsWith("csv");

                        if (!(isCsv || fileName.toLowerCase().endsWith("sql"))) {
                            inWrongFormat = true;
                            return null;
                        }

                        // Properties for a throwaway client engine named import on an H2 in-memory
                        // database; DB_CLOSE_DELAY=-1 keeps that database alive after its last
                        // connection closes, for as long as the JVM runs.
                        final TypedProperties engineProperties = new TypedProperties();
                        engineProperties.setProperty(ImportConfigScreen.IMPORTED_FILE_NAME,
                                fileName);
                        engineProperties.setProperty("group.id", "import");
                        engineProperties.setProperty("external.id", "import");
                        engineProperties.setProperty("engine.name", "import");
                        engineProperties.setProperty("db.driver",
                                DatabaseSetupUtils.databaseToDriverMap.get(DatabaseSetupUtils.H2));
                        engineProperties.setProperty("db.validation.query",
                                DatabaseSetupUtils.databaseToValidationQueryMap
                                        .get(DatabaseSetupUtils.H2));
                        engineProperties.setProperty("db.connection.properties",
                                StringUtils.trimToEmpty(DatabaseSetupUtils.databaseConnectionProperties
                                        .get(DatabaseSetupUtils.H2)));
                        engineProperties.setProperty("db.init.sql",
                                StringUtils.trimToEmpty(DatabaseSetupUtils.databaseInitSqlProperties
                                        .get(DatabaseSetupUtils.H2)));

                        engineProperties.setProperty("db.url", "jdbc:h2:mem:import;DB_CLOSE_DELAY=-1");
                        engineProperties.setProperty("db.user", "");
                        engineProperties.setProperty("db.password", "");

                        String protocol = "http";
                        String hostName = "localhost";
                        int port = 31415;

                        // getPort returns -1 when the page URL has no explicit port, and the URL
                        // constructor then leaves the port out, so the protocol's default port
                        // applies.
                        if (ImportConfigScreen.this.url != null) {
                            protocol = ImportConfigScreen.this.url.getProtocol();

                            if (ImportConfigScreen.this.url.getHost() != null) {
                                hostName = ImportConfigScreen.this.url.getHost();
                            }

                            port = ImportConfigScreen.this.url.getPort();
                        }
                        // A loopback host, whether taken from the page or from the fallback, is
                        // replaced by AppUtils.getHostName() before the sync URL is built.
                        if (hostName.equalsIgnoreCase("localhost")|| hostName.equals("127.0.0.1")){
                            hostName = AppUtils.getHostName();
                        }
                        // Decoded as UTF-8, matching the charset used to write import.sql below.
                        String fileContent = new String(data, StandardCharsets.UTF_8);
                        ISymmetricEngine engine = null;

                        try {
                            String syncUrl = new URL(protocol, hostName, port, "/sync/import").toExternalForm();
                            // When only HTTPS is enabled, point the sync URL at the HTTPS scheme and port
                            if (Boolean.getBoolean("https.enable") && System.getProperty("http.enable") != null && !Boolean.getBoolean("http.enable")) {
                                if (!(StringUtils.containsIgnoreCase(syncUrl, "https"))) {
                                    syncUrl = StringUtils.replaceIgnoreCase(syncUrl, "http", "https", 1);
                                }
                                String httpPort = System.getProperty("http.port");
                                String httpsPort = System.getProperty("https.port");
                                if (syncUrl.contains(":"+ httpPort)) {
                                    syncUrl = syncUrl.replace(":"+ httpPort, ":"+ httpsPort);
                                }
                            }
                            // The sync and registration URLs both point at the same import
                            // endpoint before the engine is built and set up.
                            engineProperties.setProperty("sync.url", syncUrl);
                            engineProperties.setProperty("registration.url", syncUrl);
                            engine = new ClientSymmetricEngine(engineProperties, false);
                            engine.setup();

                            // The CSV is loaded as batches, and the loop stops at the first batch
                            // whose status is null or ER and marks the import failed. The
                            // configuration tables are then exported as a standalone script, so a
                            // successful CSV import is also saved as SQL.
                            if (isCsv) {
                                for (IncomingBatch batch : engine.getDataLoaderService()
                                        .loadDataBatch(fileContent)) {
                                    if (batch.getStatus() == null
                                            || batch.getStatus() == AbstractBatch.Status.ER) {
                                        inError = true;
                                        log.error(
                                                "Failed to load configuration from CSV file");
                                        break;
                                    }
                                }
                                StringWriter sw = new StringWriter();
                                DbExportUtils.extractConfigurationStandalone(
                                        engine.getDatabasePlatform(),
                                        TableConstants.getConfigTablesForExport("sym"), sw);
                                fileContent = sw.toString();
                            } else {
                                // An SQL upload runs as a script through the engine's SQL
                                // template, and its text is later saved unchanged.
                                new SqlScript(fileContent, engine.getSqlTemplate(),
                                        true, null).execute();
                            }
                        } catch (Exception e) {
                            // Any exception from building, loading or exporting marks the import
                            // failed and is logged; finally stops the engine only on failure,
                            // because the success path below still uses it.
                            inError = true;
                            log.error(e.getMessage(), e);
                        } finally {
                            if (inError && engine != null) {
                                engine.stop();
                            }
                        }

                        // On success the import node is deleted and the engine stopped, then its
                        // properties are saved as import.tmp. A write failure there escapes doWork
                        // as a RuntimeException. A failure writing import.sql instead sets inError
                        // and deletes import.tmp, so the two files are not left half written.
                        if (!inError) {
                            engine.getNodeService().deleteNode("import", false);
                            engine.stop();
                            ITypedPropertiesFactory factory = PropertiesUtil
                                    .createTypedPropertiesFactory(null, engineProperties);

                            File importEngineFile = new File(PropertiesUtil.getEnginesDir(),
                                    "import.tmp");
                            try {
								factory.save(engineProperties, importEngineFile,
								        "Updated by SymmetricDS Pro");
							} catch (IOException e) {
								throw new RuntimeException("Failed to write temporary engine file to engine directory", e);
							}

                            File importedFile = new File(System.getProperty("java.io.tmpdir"),
                                    "import.sql");
                            try {
                                FileUtils.writeStringToFile(importedFile, fileContent,
                                        StandardCharsets.UTF_8);
                            } catch (IOException e) {
                                inError = true;
                                FileUtils.deleteQuietly(importEngineFile);
                                log.error("Failed to write imported file to tmp directory", e);
                            }
                        }

                        return null;
                    }

                    @Override
                    public void doUI(Void result) {
                        // The upload list is cleared first so another file can be chosen after a
                        // failure; the two flags never both hold, since a wrong format returns
                        // before any loading.
                        upload.clearFileList();
                        if (inError) {
                            CommonUiUtils.notify(controller.getMessage("The import failed.  Please check the log file for details."));
                        } else if (inWrongFormat) {
                            CommonUiUtils.notify(controller.getMessage("The import failed: Invalid file format. Accepted formats: CSV, SQL."));
                        } else {
                            finish();
                        }
                    }

                }, controller.getBackgroundRefresherService(), null, false, false).show();
    }

    /**
     * Loads CSV content through the given loader and returns true at the first batch in ER status;
     * it returns false when the list is empty or no batch has that status.
     */
    public boolean importCsvFile(IDataLoaderService dataLoaderService,
            String content) {
        List<IncomingBatch> batches = dataLoaderService.loadDataBatch(content);
        for (IncomingBatch batch : batches) {
            if (batch.getStatus() == AbstractBatch.Status.ER) {
                return true;
            }
        }
        return false;

    }

    @Override
    public void show(Button nextButton, Button lastButton, Button finishButton, Upload upload) {
        super.show(nextButton, lastButton, finishButton, upload);
        this.finishButton = finishButton;
        this.upload = upload;
    }

    @Override
    public boolean isNextVisible() {
        return false;
    }

    @Override
    public boolean isFinishEnabled() {
        return true;
    }

    @Override
    public boolean isImportEnabled() {
        return true;
    }

    @Override
    public IWizardScreen finish() {
        getConnectDatabaseWizard().close();
        MainWindow.setShowConfigCanvasOnly(true);
        controller.logout();
        return null;
    }
}
