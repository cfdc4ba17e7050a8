/*
 * Builds the Configure overview screen: a grid that counts each kind of replication configuration,
 * plus a toolbar with the Add Table(s) Wizard, a configuration import upload and an export
 * download. init creates the widgets once, and onRefresh recounts the rows and rebuilds the
 * toolbar according to the console user's read and write privileges. Import runs in an
 * InProgressDialog worker, which picks the CSV or SQL loader by file name, then clears caches and
 * syncs triggers, and reports the outcome in the UI. Export is served through an Anchor that wraps
 * the Export button; the Anchor is recreated whenever the format select changes, because its
 * handler captures the format when it is built.
 */
package com.norsator.symmetric.console.ui.screen.configure;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.ConsoleUser;
import com.norsator.symmetric.console.ui.MainWindow;
import com.norsator.symmetric.console.ui.common.IDescribed;
import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.IView;
import com.norsator.symmetric.console.ui.common.InProgressDialog;
import com.norsator.symmetric.console.ui.common.UIVerticalLayout;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.wizard.table.AddTablesWizard;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.upload.Upload;
import com.vaadin.flow.data.renderer.LitRenderer;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.server.HttpStatusCode;
import com.vaadin.flow.server.VaadinService;
import com.vaadin.flow.server.streams.DownloadHandler;
import com.vaadin.flow.server.streams.DownloadResponse;
import com.vaadin.flow.server.streams.InMemoryUploadCallback;
import com.vaadin.flow.server.streams.InputStreamDownloadCallback;
import com.vaadin.flow.server.streams.UploadHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.sql.ISqlResultsListener;
import org.norsator.db.sql.SqlException;
import org.norsator.db.sql.SqlScript;
import org.norsator.extension.IProcessInfoListener;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.common.TableConstants;
import org.norsator.symmetric.io.data.DbExportUtils;
import org.norsator.symmetric.model.AbstractBatch;
import org.norsator.symmetric.model.IncomingBatch;
import org.norsator.symmetric.model.Lock;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.service.IDataExtractorService;
import org.norsator.symmetric.service.IDataLoaderService;
import org.norsator.symmetric.service.INodeService;
import org.norsator.symmetric.util.SymmetricUtils;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OverviewPanel extends UIVerticalLayout implements IView, IDescribed, ITitled {

    private static final long serialVersionUID = 1L;
    
    /**
     * Used by the import worker and the download handler to record exceptions with their stack
     * traces.
     */
    final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Both format constants are the only items in formatSelect, and the export file extension is
     * the lower-cased format, for example "sql".
     */
    private static final String FORMAT_SQL = "SQL";
    private static final String FORMAT_CSV = "CSV";
    /**
     * Created once by initGrid; init uses a null grid to tell whether the widgets have been built
     * yet.
     */
    Grid<ConfigOverviewRow> grid;
    /**
     * Backing list shared with the grid; populateRows clears and refills it, and onRefresh hands
     * it back to the grid with setItems.
     */
    List<ConfigOverviewRow> rows;
    Upload upload;
    /**
     * Never added to buttonLayout directly: rebuildFileDownloader nests it inside fileDownloader,
     * so a click both logs an event and follows the download link.
     */
    Button exportButton;
    Button addTablesWizardButton;
    Select<String> formatSelect;
    /**
     * Replaced by rebuildFileDownloader on each format change, so any code that holds the old
     * reference holds a detached anchor.
     */
    Anchor fileDownloader;
    HorizontalLayout buttonLayout;
    Span separator;
    Span separator2;
    
    public OverviewPanel(final IUIController controller) {
        super(controller);
    }
    
    @Override
    public void init() {
        // Guards against building the toolbar and grid twice when init is called again on a view
        // that has already been set up.
        if (this.grid == null) {
            setSpacing(true);
            this.buttonLayout = new HorizontalLayout();
            add(this.buttonLayout);

            this.addTablesWizardButton = new Button(controller.getMessage("Add Table(s) Wizard"));
            // The wizard is an anonymous subclass whose close also calls onRefresh, so the counts
            // in the grid reflect any tables the wizard added.
            this.addTablesWizardButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                AddTablesWizard window = new AddTablesWizard(controller, false, false) {
                    private static final long serialVersionUID = 1L;
                    @Override
                    public void close() {
                        super.close();
                        onRefresh();
                    }
                };
                window.open();
            });
            // Write privilege decides whether the button is enabled, with a tooltip naming the
            // role when it is not; read privilege, checked next, decides whether it is shown at
            // all.
            if (controller.getConsoleUser().hasPrivilegeWrite("Add Table(s) Wizard")) {
                this.addTablesWizardButton.setEnabled(true);
            } else {
                this.addTablesWizardButton.setEnabled(false);
                this.addTablesWizardButton.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
            }
            if (controller.getConsoleUser().hasPrivilegeRead("Add Table(s) Wizard")) {
                this.buttonLayout.add(this.addTablesWizardButton);
            }
            
            this.separator = new Span();
            this.separator.setClassName("vrule");
            this.separator.setWidth(null);
            this.separator.setHeight("99%");
            // Only the first separator goes in now; separator2 is added by onRefresh, and only
            // together with the upload.
            this.buttonLayout.add(this.separator);
            
            this.separator2 = new Span();
            this.separator2.setClassName("vrule");
            this.separator2.setWidth(null);
            this.separator2.setHeight("99%");
            
            formatSelect = new Select<String>();
            formatSelect.setWidth("5.5em");
            formatSelect.setHeight("2.15em");
            formatSelect.setItems(FORMAT_CSV, FORMAT_SQL);
            // With empty selection disallowed and CSV preset, the select holds either CSV or SQL,
            // which createDownloadHandler relies on.
            formatSelect.setEmptySelectionAllowed(false);
            formatSelect.setValue(FORMAT_CSV);
            // The download handler captures the format when it is created, so a new format needs a
            // new anchor and handler.
            formatSelect.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<String>, String>> & Serializable) event -> {                
                rebuildFileDownloader();
            });
            
			exportButton = new Button(controller.getMessage("Export"));
			exportButton.getStyle().set("margin", "4px");
			// This listener only records an "Export Configuration" console event with the chosen
			// format; the file itself comes from the enclosing anchor's download handler.
			exportButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                String nodeId = controller.getSymmetricEngine().getNodeId();
                controller.getConsoleEventService().addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(),
						"Export Configuration", nodeId, nodeId, null, formatSelect.getValue()));        
			});
			
            // formatSelect is not in buttonLayout yet, so indexOf returns -1 and the anchor is
            // built but not inserted; onRefresh appends it later, which needs fileDownloader to be
            // non-null by then.
            rebuildFileDownloader();
            
            // The whole file is held in memory, decoded with the JVM default charset, and imported
            // with the current-group check turned on. The write privilege is checked again on the
            // server, so an upload from a user who lacks it is dropped without a message.
            upload = new Upload(UploadHandler.inMemory((InMemoryUploadCallback & Serializable) (metadata, data) -> {
                if (controller.getConsoleUser().hasPrivilegeWrite("Import Configuration")) {
                    importConfig(metadata.fileName(), new String(data), true);
                }
            }));
            upload.getStyle().set("margin", "0");
            upload.setDropAllowed(false);

            Button uploadButton = new Button(controller.getMessage("Import"));
            uploadButton.getStyle().set("margin", "4px");
            // The custom button replaces the Upload's own button; onRefresh later casts
            // getUploadButton back to Button to enable or disable it.
            upload.setUploadButton(uploadButton);

            // rows must exist before initGrid, because populateRows begins by clearing it.
            this.rows = new ArrayList<ConfigOverviewRow>();
            initGrid();
        }
    }

    /**
     * Runs the import in a background worker and shows its result in doUI. checkForGroup is true
     * on the first attempt and false only when the user confirms, in the dialog below, that a
     * configuration without the current node group should be imported anyway.
     */
    private void importConfig(final String fileName, final String content, final boolean checkForGroup) {
        new InProgressDialog<Object>(
                "Importing config...",
                new InProgressDialog.InProgressWorker<Object>() {
                    // Flags set in doWork on the background side and read afterwards in doUI;
                    // inError, inWrongFormat and missingCurrentGroup are tested in that order, so
                    // only the first one set is reported.
                    ISymmetricEngine engine = OverviewPanel.this.controller.getSymmetricEngine();
                    boolean inError = false;
                    boolean inWrongFormat = false;
                    boolean missingCurrentGroup = false;
                    boolean lockNotAcquired = false;
                    Lock lock;

                    public Object doWork() {
                        // The console event is logged before the file is examined, so rejected and
                        // failed imports are recorded as well.
                        String nodeId = OverviewPanel.this.controller.getSymmetricEngine().getNodeId();
                        OverviewPanel.this.controller.getConsoleEventService().addEvent(new ConsoleEvent(OverviewPanel.this.controller.getConsoleUser().getUserId(),
                                "Import Configuration", nodeId, nodeId, null, null));                

                        // The suffix is checked on the lower-cased name, so "config.CSV" counts as
                        // CSV; any other ending sets inWrongFormat and nothing is loaded.
                        boolean isCsv = fileName.toLowerCase().endsWith("csv");
                        boolean isSql = fileName.toLowerCase().endsWith("sql");
                        IDataLoaderService dataLoaderService = engine.getDataLoaderService();
                        try {
                            if (!isCsv && !isSql) {
                                inWrongFormat = true;
                            } else if (checkForGroup && !SymmetricUtils.importContainsCurrentGroup(engine, content, isCsv)) {
                                missingCurrentGroup = true;
                            } else if (isCsv) {
                                // importCsvFile returns true when a loaded batch ended in error;
                                // the SQL path reports errors only by throwing, which the catch
                                // below turns into inError.
                                inError = importCsvFile(dataLoaderService, content);
                            } else {
                                importSqlFile(engine, content);
                            }
                        } catch (Exception e) {
                            inError = true;
                            logger.error(e.getMessage(), e);                            
                        } finally {
                            // The follow-up steps run only after an import that succeeded. If
                            // automatic trigger sync after configuration changes is turned off,
                            // triggers are synced here; a false result means the cluster lock was
                            // not obtained, and the current "SyncTriggers" lock is looked up so
                            // that doUI can show who holds it.
                            if (!inError && !inWrongFormat && !missingCurrentGroup) {
                                engine.getTransformService().clearCache();
                                if (!engine.getParameterService().is("auto.sync.triggers.after.config.change") && 
                                        !engine.getTriggerRouterService().syncTriggers()) {
                                    lockNotAcquired = true;
                                    lock = controller.getSymmetricEngine().getClusterService().findLocks().get("SyncTriggers");
                                }
                                // The license is reread and marked after every import that
                                // succeeds, whether or not triggers were synced.
                                controller.getLicenseService().rereadLicense();
                                controller.getLicenseService().markProConfig();
                            }
                        }
                        return null;
                    }

                    @Override
                    public void doUI(Object data) {
                        if (inError) {
                            CommonUiUtils.notify(controller.getMessage("The import failed.  Please check the log file for details."));
                        } else if (inWrongFormat) {
                            CommonUiUtils.notify(controller.getMessage("The import failed: Invalid file format. Accepted formats: CSV, SQL."));
                        } else if (missingCurrentGroup) {                             
                             String message = controller.getMessage("The import failed: The configuration doesn't contain the current node group (%s).", engine.getParameterService().getNodeGroupId());
                             // In production mode the missing group only ends the import with a
                             // notice. In any other mode a dialog offers to retry, calling
                             // importConfig with checkForGroup false so that the group check is
                             // skipped.
                             if (VaadinService.getCurrent().getDeploymentConfiguration().isProductionMode()) {
                                 CommonUiUtils.notify(message);
                             } else {                            
                                 message += controller.getMessage(" Import this configuration anyway?");
                                 new ConfirmDialog(
                                         controller.getMessage("Missing Current Node Group"), message, 
                                         controller.getMessage("Yes"), (ComponentEventListener<ConfirmDialog.ConfirmEvent> & Serializable) event -> {
                                             importConfig(fileName, content, false);
                                         },  
                                         controller.getMessage("No"), (ComponentEventListener<ConfirmDialog.CancelEvent> & Serializable) event -> {
                                             // Do nothing
                                         }).open();
                             }
                        } else {
                        	String message = controller.getMessage("The import succeeded.");
                            // lock can be null when the lock was released between the failed sync
                            // and findLocks, so each case has its own message.
                            if (lockNotAcquired) {
                            	if (lock != null) {                            		
                            		// The lock time is shown on a 12-hour clock with an AM/PM
                            		// marker, for example "hh:mm:ss aaa" gives "03:07:09 PM".
                            		message += " " + controller.getMessage("Sync triggers was locked by the cluster service. The locking server id was: %s. The lock time was: %s", lock.getLockingServerId(), 
                                              new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aaa").format(lock.getLockTime()));
                            	} else {
                            		message += " " + controller.getMessage("Sync triggers was locked by the cluster service but lock details were not found. Perhaps the lock was released in the meantime.");
                            	}
                            }                            
                            CommonUiUtils.notify(message);
                            // Counts are refreshed only after a successful import; failures leave
                            // the grid unchanged.
                            onRefresh();
                        }
                    }
                }, controller.getBackgroundRefresherService()).show();
    }

    /**
     * Loads CSV configuration through the data loader and returns true if any resulting batch has
     * status ER, false otherwise, including when the list of batches is empty.
     */
    public boolean importCsvFile(final IDataLoaderService dataLoaderService, final String content) {
        // The progress total is a case-sensitive count of "insert," and "sql,delete" in the raw
        // text; for example, 3 inserts and 1 delete give a total of 4 for the MainWindow progress.
        final int insertAndDeleteCount = StringUtils.countMatches(content, "insert,")
                + StringUtils.countMatches(content, "sql,delete");
        List<IncomingBatch> batches = dataLoaderService.loadDataBatch(content, 
                new IProcessInfoListener() {
                    @Override
                    public void changeDataCount(long totalDataCount, long currentDataCount) {
                        ((MainWindow) controller).importConfigStepCompleted(
                                    controller.getSymmetricEngine().getEngineName(),
                                    (int) currentDataCount, insertAndDeleteCount);
                    }
                });
        ((MainWindow) controller).importConfigStepCompleted(
                controller.getSymmetricEngine().getEngineName(), 1, 1);
        for (IncomingBatch batch : batches) {
            if (batch.getStatus() == AbstractBatch.Status.ER) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Runs the SQL text as a script on the engine's SQL template and reports progress to
     * MainWindow after each statement, whether it was applied or failed.
     */
    public void importSqlFile(final ISymmetricEngine engine, final String content) {        
        // The estimate counts "insert into " and "delete from " case-sensitively, while the
        // progress reported below is the script's line number, so the two scales can differ.
        int totalDataCount = StringUtils.countMatches(content, "insert into ")
                + StringUtils.countMatches(content, "delete from ");
        SqlScript script = new SqlScript(content, engine.getSqlTemplate(), true, null);
        script.setListener(new ISqlResultsListener() {
            @Override
            public void sqlBefore(String sql, int lineNumber) {
            }
            @Override
            public void sqlApplied(String sql, int rowsUpdated, int rowsRetrieved, int lineNumber) {
                ((MainWindow) controller).importConfigStepCompleted(
                        controller.getSymmetricEngine().getEngineName(),
                        lineNumber, totalDataCount);
            }
            @Override
            public void sqlErrored(String sql, SqlException ex, int lineNumber, boolean dropStatement, boolean sequenceCreate) {
                ((MainWindow) controller).importConfigStepCompleted(
                        controller.getSymmetricEngine().getEngineName(),
                        lineNumber, totalDataCount);
            }
        });
        script.execute();
        ((MainWindow) controller).importConfigStepCompleted(
                controller.getSymmetricEngine().getEngineName(), 1, 1);
    }
    
    /**
     * Rebuilds the fifteen overview rows in a fixed order from engine and console services. The
     * names must match the switch cases in the grid click listener and the six required names in
     * the icon column, or rows lose navigation or their warning icon.
     */
    public void populateRows() {
        ISymmetricEngine engine = controller.getSymmetricEngine();

        rows.clear();
        rows.add(new ConfigOverviewRow("Groups", engine.getConfigurationService().getNodeGroups().size(),
                controller.getMessage("Nodes are assigned to a group. Groups are used to designate which tables that data will be captured for and which tables the captured data will be targeted for.")));
        rows.add(new ConfigOverviewRow("Group Links", engine.getConfigurationService().getNodeGroupLinks(false).size(),
                controller.getMessage("Group links define which groups will be the source of data capture and which groups the data will be targeted for. They also define the way data will be moved from the source to the target.")));
        rows.add(new ConfigOverviewRow("Routers", engine.getTriggerRouterService().getRouters().size(),
                controller.getMessage("Routers define more specifically which captured data from a source node should be sent to which specific nodes in a target group, all within the context of the group link.")));
        rows.add(new ConfigOverviewRow("Channels", engine.getConfigurationService().getChannels(false).size(),
                controller.getMessage("Channels group captured data by sets of tables that will be batched up together and transported together.")));
        rows.add(new ConfigOverviewRow("Table Capture", engine.getTriggerRouterService().getTriggers().size(),
                controller.getMessage("Table capture is a representation of tables for which data is captured to be routed to another system.")));
        rows.add(new ConfigOverviewRow("Table Routing", engine.getTriggerRouterService().getTriggerRouters(false).size(),
                controller.getMessage("Table routing will link table capture and routers.")));
        rows.add(new ConfigOverviewRow("Table Groups", controller.getTableGroupService().getTableGroups(false).size(),
                controller.getMessage("Table groups are used to sync tables together as a dependent unit.")));
        rows.add(new ConfigOverviewRow("Table Group Hierarchies", controller.getTableGroupService().getTableGroupHiers(false).size(),
                controller.getMessage("Table group hierarchies are relationships between tables used to find dependent data.")));
        rows.add(new ConfigOverviewRow("File Capture", engine.getFileSyncService().getFileTriggers().size(),
                controller.getMessage("File capture is a representation of the files monitored for changes to be captured and routed to another system.")));
        rows.add(new ConfigOverviewRow("File Routing", engine.getFileSyncService().getFileTriggerRouters(false).size(),
                controller.getMessage("File routing will link file capture and routers.")));
        rows.add(new ConfigOverviewRow("Conflicts", engine.getDataLoaderService().getConflictSettingsNodeGroupLinks().size(),
                controller.getMessage("Conflicts determine if an insert, update or delete is in \"conflict\" due to the target data row not being consistent with the source data prior to the insert/update/delete.")));
        rows.add(new ConfigOverviewRow("Transforms", engine.getTransformService().getTransformTables(false).size(),
                controller.getMessage("Transforms allow you to manipulate data on a source or target node, as the data is being loaded or extracted.")));
        rows.add(new ConfigOverviewRow("Load Filters", engine.getLoadFilterService().getLoadFilterNodeGroupLinks().size(),
                controller.getMessage("Load filters are a way to take a specific action when a row of data is loaded by SymmetricDS at a destination database node.")));
        rows.add(new ConfigOverviewRow("Grouplets", engine.getGroupletService().getGrouplets(false).size(),
                controller.getMessage("Grouplets are used to designate that synchronization should only affect an explicit subset of nodes in a group.")));
        rows.add(new ConfigOverviewRow("Extensions", engine.getExtensionService().getExtensions().size(),
                controller.getMessage("Extensions are custom code written to a plug-in interface, which allows them to run inside the engine and change its default behavior.")));
    }

    /**
     * Builds the grid over rows and places it to fill the panel. The bean-based columns are
     * removed, then the icon, count, name and description columns are added with explicit keys and
     * flex ratios.
     */
    public void initGrid() {
        this.grid = new Grid<ConfigOverviewRow>(ConfigOverviewRow.class);
        this.grid.setSizeFull();
        this.grid.setSelectionMode(Grid.SelectionMode.NONE);
        this.grid.setColumnReorderingAllowed(false);
        this.grid.addClassName("striped");

        populateRows();
        this.grid.setItems(rows);
        this.grid.removeAllColumns();

        this.grid.addComponentColumn((ValueProvider<ConfigOverviewRow, Component> & Serializable) item -> {
            // A positive count shows a green check. A zero count shows an orange warning only for
            // the six kinds treated as required (groups, group links, routers, channels, table
            // capture and table routing); other zero rows show an empty span.
            if (item.getCount() > 0) {
                Icon icon = new Icon(VaadinIcon.CHECK);
                icon.setColor("green");
                return icon;
            } else {
                String name = item.getName();
                if (name.equals("Groups") || name.equals("Group Links") || name.equals("Routers") || name.equals("Channels") || 
                        name.equals("Table Capture") || name.equals("Table Routing")) {
                    Icon icon = new Icon(VaadinIcon.WARNING);
                    icon.setColor("orange");
                    return icon;
                }
                return new Span();
            }
        }).setKey("icon").setWidth("56px").setFlexGrow(0);
        
        this.grid.addColumn((ValueProvider<ConfigOverviewRow, Integer>) ConfigOverviewRow::getCount).setHeader("Count")
                .setKey("count").setFlexGrow(0);
        this.grid.addColumn((ValueProvider<ConfigOverviewRow, String>) ConfigOverviewRow::getName).setHeader("Name")
                .setKey("name").setFlexGrow(1);
        // The description is also bound to the span's title property, so a description cut off by
        // the column width can still be read as a tooltip.
        this.grid.addColumn(LitRenderer.<ConfigOverviewRow>of(
                "<span .title=${item.description}>${item.description}</span>")
                .withProperty("description", ConfigOverviewRow::getDescription))
                .setHeader("Description").setKey("description").setFlexGrow(7);
        
        for (Grid.Column<ConfigOverviewRow> column : this.grid.getColumns()) {
            column.setResizable(true);
        }
        
        // A row click navigates to the matching Configure sub-screen named after the row, but only
        // if the user may read it. Grouplets is the one row decided by the "grouplet.enable"
        // parameter instead of a privilege; a name with no case leaves hasAccess false.
        this.grid.addItemClickListener((ComponentEventListener<ItemClickEvent<ConfigOverviewRow>> & Serializable) event -> {
            ConfigOverviewRow row = event.getItem();
            String screenName = row.getName();
            ConsoleUser user = controller.getConsoleUser();

            if (row != null) {
                boolean hasAccess = false;
                switch (screenName) {
                case "Groups":
                    hasAccess = user.hasPrivilegeRead("Groups/Group Links Screen");
                    break;
                case "Group Links":
                    hasAccess = user.hasPrivilegeRead("Groups/Group Links Screen");
                    break;
                case "Routers":
                    hasAccess = user.hasPrivilegeRead("Routers Screen");
                    break;
                case "Channels":
                    hasAccess = user.hasPrivilegeRead("Channels Screen");
                    break;
                case "Table Capture":
                    hasAccess = user.hasPrivilegeRead("Table Triggers/Routers Screen");
                    break;
                case "Table Routing":
                    hasAccess = user.hasPrivilegeRead("Table Triggers/Routers Screen");
                    break;
                case "Table Groups":
                    hasAccess = user.hasPrivilegeRead("Table Groups/Hierarchies Screen");
                    break;
                case "Table Group Hierarchies":
                    hasAccess = user.hasPrivilegeRead("Table Groups/Hierarchies Screen");
                    break;
                case "File Capture":
                    hasAccess = user.hasPrivilegeRead("File Triggers/Routers Screen");
                    break;
                case "File Routing":
                    hasAccess = user.hasPrivilegeRead("File Triggers/Routers Screen");
                    break;
                case "Conflicts":
                    hasAccess = user.hasPrivilegeRead("Conflicts Screen");
                    break;
                case "Transforms":
                    hasAccess = user.hasPrivilegeRead("Transforms Screen");
                    break;
                case "Load Filters":
                    hasAccess = user.hasPrivilegeRead("Load Filters Screen");
                    break;
                case "Grouplets":
                    hasAccess = controller.getSymmetricEngine().getParameterService().is("grouplet.enable");
                    break;
                case "Extensions":
                    hasAccess = user.hasPrivilegeRead("Extensions Screen");
                    break;
                }

                if (hasAccess) {
                    this.controller.goToView(controller.getMessage("Configure"), screenName);
                }
            }
        });

        addAndExpand(this.grid);
    }
    
    @Override
    public String getTitleKey() {
        return "Overview";
    }

    /**
     * Description text for the screen header; it names the warning symbol that the icon column
     * shows for required configuration that is missing.
     */
    @Override    
    public String getDescriptionKey() {
        return "Below is an overview of the SymmetricDS configuration" +
               ".  Configuration that is required for synchronization and is missing will be " +
               "indicated by a warning symbol.  The Add Table(s) Wizard" +
               " is also available from this screen.  You can also Export and Import your " +
               "configuration from this screen.";
    }

    /**
     * Recounts rows and rebuilds the toolbar from the current user's privileges. hasWriteAccess is
     * true when the user can read any one of Export Configuration, Import Configuration or the
     * wizard, and it controls whether the wizard button and first separator are visible.
     */
    public void onRefresh(Object... params) {
        populateRows();
        this.grid.setItems(this.rows);
        
        boolean hasWriteAccess = (controller.getConsoleUser().hasPrivilegeRead("Export Configuration") ||
                controller.getConsoleUser().hasPrivilegeRead("Import Configuration") ||
                controller.getConsoleUser().hasPrivilegeRead("Add Table(s) Wizard"));
        this.addTablesWizardButton.setVisible(hasWriteAccess);
        this.separator.setVisible(hasWriteAccess);
        // Taking out the import and export components first lets the adds below put them back at
        // the end in a fixed order, upload then separator2 then anchor then format select, without
        // duplicates on repeated refreshes.
        this.buttonLayout.remove(upload);
        this.buttonLayout.remove(this.separator2);
        if(this.buttonLayout.getChildren().collect(Collectors.toList()).contains(exportButton))
            this.buttonLayout.remove(this.fileDownloader);
        this.buttonLayout.remove(this.formatSelect);
        if (hasWriteAccess) {
            if (controller.getConsoleUser().hasPrivilegeWrite("Import Configuration")) {
                // Without import write privilege the upload accepts zero files, its button is
                // disabled, and a tooltip names the role; write privilege restores a limit of 100
                // and removes the tooltip.
                upload.setMaxFiles(100);
                ((Button) upload.getUploadButton()).setEnabled(true);
                upload.getElement().removeAttribute("title");
            } else {
                upload.setMaxFiles(0);
                ((Button) upload.getUploadButton()).setEnabled(false);
                upload.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
            }
            // Read privilege alone decides whether the upload and its separator appear; write
            // privilege only decides whether they work.
            if (controller.getConsoleUser().hasPrivilegeRead("Import Configuration")) {
                this.buttonLayout.add(upload);
                this.buttonLayout.add(this.separator2);
            }
        }
        // Disabling the button is only visual; the download handler checks the export write
        // privilege again for each request.
        if (controller.getConsoleUser().hasPrivilegeWrite("Export Configuration")) {
            exportButton.setEnabled(true);
        } else {
            exportButton.setEnabled(false);
            exportButton.getElement().setAttribute("title", String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
        }
        // The anchor and the format select are added for every user. Whether export works depends
        // on the export write privilege.
        this.buttonLayout.add(fileDownloader);
        this.buttonLayout.add(this.formatSelect);
    }

    /**
     * Returns true without running exitClosure.
     */
    public boolean onExit(Runnable exitClosure) {
        return true;
    }
    
    /**
     * Replaces the export anchor with one whose handler uses the current format. removeAll on the
     * old anchor detaches exportButton so that it can be nested in the new anchor.
     */
    protected void rebuildFileDownloader() {
        if (this.fileDownloader != null) {
            this.buttonLayout.remove(fileDownloader);
            this.fileDownloader.removeAll();
        }
        this.fileDownloader = new Anchor(createDownloadHandler(), null);
        this.fileDownloader.getElement().setAttribute("download", true);
        this.fileDownloader.getStyle().set("margin-left", "0");
        this.fileDownloader.add(this.exportButton);
        // The new anchor is inserted just before formatSelect; while the select is not in the
        // layout, as during init, the anchor stays detached until onRefresh adds it.
        int index = this.buttonLayout.indexOf(formatSelect);
        if (index != -1) {
            this.buttonLayout.addComponentAtIndex(index, this.fileDownloader);
        }        
    }
    
    /**
     * Builds the download callback with the format and a yyyyMMddHHmmss timestamp captured now, so
     * the file name carries the time the anchor was rebuilt rather than the time of the click.
     */
    private DownloadHandler createDownloadHandler() {
        String format = this.formatSelect.getValue();
        final String datetime = UiUtils.formatDateWithPattern(controller, new Date(), "yyyyMMddHHmmss");
        return DownloadHandler.fromInputStream((InputStreamDownloadCallback & Serializable) event -> {
            // The privilege is checked per request, so a disabled button cannot be bypassed; such
            // requests get 403 with no body.
            if (!controller.getConsoleUser().hasPrivilegeWrite("Export Configuration")) {
                return DownloadResponse.error(HttpStatusCode.FORBIDDEN);
            }
            byte[] config;
            try {
                ISymmetricEngine engine = this.controller.getSymmetricEngine();
                INodeService nodeService = engine.getNodeService();
                Node me = nodeService.findIdentity();
                String prefix = this.controller.getSymmetricEngine().getTablePrefix();
                // Without a local node identity there is no node to export for; the user is told
                // through the request's UI and the response is 400.
                if (me == null) {
                    UiUtils.securelyAccessUI(event.getUI(), (Command & Serializable) () -> {
                        CommonUiUtils.notifyError("Failed to export configuration.  The node is not properly configured.");
                    });
                    return DownloadResponse.error(HttpStatusCode.BAD_REQUEST);
                }
                // CSV goes through the data extractor, which skips the tables that TableConstants
                // excludes from export; SQL writes the export table list, built from the table
                // prefix, through DbExportUtils. Both are encoded with the JVM default charset.
                if (FORMAT_CSV.equals(format)) {
                    IDataExtractorService dataExtractorService = engine.getDataExtractorService();
                    StringWriter writer = new StringWriter();
                    dataExtractorService.extractConfigurationStandalone(me, writer, TableConstants.getConfigTablesExcludedFromExport());
                    config = writer.toString().getBytes();
                } else if (FORMAT_SQL.equals(format)) {
                    StringWriter sw = new StringWriter();
                    DbExportUtils.extractConfigurationStandalone(this.controller.getSymmetricEngine().getDatabasePlatform(), TableConstants.getConfigTablesForExport(prefix), sw);
                    config = sw.toString().getBytes();
                } else {
                    UiUtils.securelyAccessUI(event.getUI(), (Command & Serializable) () -> {
                        CommonUiUtils.notifyError("Failed to export configuration.  Invalid format of: " + format);
                    });
                    return DownloadResponse.error(HttpStatusCode.BAD_REQUEST);
                }
            } catch (IOException e) {
                logger.error("Failed to export configuration", e);
                UiUtils.securelyAccessUI(event.getUI(), (Command & Serializable) () -> {
                    CommonUiUtils.notifyError("Failed to export configuration.");
                });
                return DownloadResponse.error(HttpStatusCode.INTERNAL_SERVER_ERROR);
            }
            // The name is "config-export-" plus the captured timestamp plus the lower-cased
            // format, for example "config-export-<timestamp>.csv", and the length is given from
            // the byte array.
            return new DownloadResponse(new ByteArrayInputStream(config), String.format("config-export-%s." + format.toLowerCase(), datetime), null, config.length);
        });
    }

    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_configuration";
    }

    /**
     * One grid row holding a configuration kind's display name, its count and its help text; the
     * name doubles as the key for navigation and for the warning icon.
     */
    public class ConfigOverviewRow {

        private String name;
        /**
         * Stored as Integer but read as int by getCount, so a null count would throw when the grid
         * renders; populateRows passes list sizes.
         */
        private Integer count;
        private String description;

        public ConfigOverviewRow(String name, Integer count, String description) {
            this.name = name;
            this.count = count;
            this.description = description;
        }

        public String getName() {
            return this.name;
        }

        public int getCount() {
            return this.count;
        }

        public String getDescription() {
            return this.description;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setCount(Integer count) {
            this.count = count;
        }
        
        public void setDescription(String description) {
            this.description = description;
        }
    }
}
