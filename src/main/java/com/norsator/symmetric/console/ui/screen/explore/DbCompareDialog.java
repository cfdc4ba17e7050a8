/*
 * Runs a multi-step wizard dialog that compares table data between two engines and acts on the
 * differences. The options step collects the source and target engines, the numeric scale, the
 * date format and whether to compare all tables; an optional table-selection step follows; the
 * output step picks an action. The first child of content marks the current step, and
 * setNextButtonEnabled checks that step's inputs. doCompare builds a DbCompareConfig from the
 * widgets and runs DbCompare; for every action except the report, the SQL goes to the file at
 * fileName. The results tab, the SQL editor, the file download and the execution on the target
 * then use that output.
 */
package com.norsator.symmetric.console.ui.screen.explore;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.AbstractField.ComponentValueChangeEvent;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue.ValueChangeListener;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.combobox.ComboBoxBase.CustomValueSetEvent;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.Anchor;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.Setter;
import com.vaadin.flow.data.converter.StringToIntegerConverter;
import com.vaadin.flow.data.validator.IntegerRangeValidator;
import com.vaadin.flow.function.SerializablePredicate;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.server.Command;
import com.vaadin.flow.server.HttpStatusCode;
import com.vaadin.flow.server.streams.DownloadHandler;
import com.vaadin.flow.server.streams.DownloadResponse;
import com.vaadin.flow.server.streams.InputStreamDownloadCallback;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.file.NoSuchFileException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.SqlScript;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.common.TableConstants;
import org.norsator.symmetric.io.DbCompare;
import org.norsator.symmetric.io.DbCompareConfig;
import org.norsator.symmetric.io.DbCompareReport.TableReport;
import org.norsator.util.FormatUtils;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.ResizableDialog;
import org.norsator.vaadin.ui.sqlexplorer.IDb;
import org.norsator.vaadin.ui.sqlexplorer.SqlExplorer;
import org.norsator.vaadin.ui.sqlexplorer.TableSelectionLayout;

public class DbCompareDialog extends ResizableDialog {
    private static final long serialVersionUID = 1L;

    private static final String COMPARE_ALL_TABLES = "Compare all tables";

    private static final String SELECT_TABLES = "Select which tables to compare";

    private static final String SHOW_REPORT = "Show report";

    private static final String WRITE_TO_SQL_EDITOR = "Write differences to SQL editor";

    private static final String WRITE_TO_FILE = "Write differences to file";

    private static final String APPLY_TO_TARGET = "Apply differences to target tables";

    private List<String> excludedTables;

    private SqlExplorer explorer;

    private Map<String, ISymmetricEngine> databases;

    private VerticalLayout content;

    private HorizontalLayout optionsLayout;

    private VerticalLayout tableSelectLayout;

    private VerticalLayout outputLayout;

    private ComboBox<String> sourceEngineSelect;

    private ComboBox<String> targetEngineSelect;

    private TextField decimalScaleInput;

    private ComboBox<String> dateTimeFormatInput;

    private Binder<Integer> binder;

    private Binder<String> dateTimeFormatBinder;

    private Checkbox symmetricConfigBox;

    private RadioButtonGroup<String> compareAllTablesOption;

    private TableSelectionLayout tableSelect;

    private RadioButtonGroup<String> outputSelect;

    private Button nextButton;

    private Button previousButton;

    private Button cancelButton;

    private Button compareButton;

    private DbCompareResultLayout report;

    private Anchor fileDownloader;

    private Button downloadFileButton;

    private ISymmetricEngine sourceEngine;

    private ISymmetricEngine targetEngine;

    private String fileName;

    public DbCompareDialog(IUIController controller, SqlExplorer explorer, Collection<ISymmetricEngine> engines) {
        super("Database Compare");
        this.explorer = explorer;
        this.databases = new HashMap<>();
        engines.forEach((ISymmetricEngine engine) -> {
            this.databases.put(engine.getEngineName(), engine);
        });
        // Timestamped name shared by doCompare (output SQL path), getCompareSql,
        // applyDifferenceToTarget and the download; being relative, the file resolves against the
        // process working directory.
        this.fileName = "DB-Compare-" + UiUtils.formatDateWithPattern(controller, new Date(), "yyyy.MM.dd.HH.mm.ss");
        buildButtons();
        this.setHeight("600px");
        this.setWidth("760px");

        content = new VerticalLayout();
        content.setClassName("dialog-content");
        // Strips the padding theme from the inherited inner content so the fixed 700px width
        // governs the body.
        super.innerContent.getThemeList().remove("padding");
        super.innerContent.setWidth("700px");
        add(content);
        createOptionsLayout();
        createOutputLayout();
        // Index 0 of content always holds the visible step layout; next, previous and
        // setNextButtonEnabled identify the step by comparing against it.
        content.addAndExpand(optionsLayout);

        // The footer starts as Cancel and a disabled Next until both engines are chosen and the
        // inputs validate.
        buildButtonFooter(cancelButton, nextButton);
    }

    public void buildButtons() {
        nextButton = CommonUiUtils.createPrimaryButton("Next", (Serializable & ComponentEventListener<ClickEvent<Button>>) e -> {
            next();
        });
        nextButton.setEnabled(false);
        previousButton = new Button("Previous", (Serializable & ComponentEventListener<ClickEvent<Button>>) e -> {
            previous();
        });
        cancelButton = new Button("Cancel", (Serializable & ComponentEventListener<ClickEvent<Button>>) e -> {
            close();
        });
        compareButton = CommonUiUtils.createPrimaryButton("Compare", (Serializable & ComponentEventListener<ClickEvent<Button>>) e -> {
            compare();
        });
        // Has no click listener; buildDownloader nests it inside the Anchor, so clicking it
        // follows the anchor and starts the download.
        downloadFileButton = CommonUiUtils.createPrimaryButton("Compare");
    }

    public void createOptionsLayout() {
        optionsLayout = new HorizontalLayout();

        FormLayout formLayout = new FormLayout();
        formLayout.setSizeFull();
        formLayout.getStyle().set("margin", "0 16px");

        // Both combos share this alphabetically sorted list; picking the same engine on both sides
        // keeps Next disabled.
        List<String> engineList = databases.keySet().stream().collect(Collectors.toList());
        Collections.sort(engineList);

        sourceEngineSelect = new ComboBox<>("Source Engine");
        sourceEngineSelect.setItems((Serializable & ComboBox.ItemFilter<String>) (e, filter) -> !CommonUiUtils.isFilteredOut(e, filter),
                engineList);
        targetEngineSelect = new ComboBox<>("Target Engine");
        targetEngineSelect.setItems((Serializable & ComboBox.ItemFilter<String>) (e, filter) -> !CommonUiUtils.isFilteredOut(e, filter),
                engineList);

        sourceEngineSelect.addValueChangeListener((Serializable & ValueChangeListener<ComponentValueChangeEvent<ComboBox<String>, String>>) e -> {
            sourceEngine = databases.get(e.getValue());
            // The tables returned by TableConstants for the source prefix are excluded from the
            // compare and handed to the table picker; clearing the source resets the list to null.
            excludedTables = sourceEngine != null ? new ArrayList<>(TableConstants.getTables(sourceEngine.getTablePrefix())) : null;
            setNextButtonEnabled();
        });
        formLayout.add(sourceEngineSelect);

        targetEngineSelect.addValueChangeListener((Serializable & ValueChangeListener<ComponentValueChangeEvent<ComboBox<String>, String>>) e -> {
            targetEngine = databases.get(e.getValue());
            setNextButtonEnabled();
        });
        formLayout.add(targetEngineSelect);

        decimalScaleInput = new TextField("Decimal scale for comparison");
        // Default scale is 3; the binder below rejects the field when it is empty, non-numeric or
        // negative.
        decimalScaleInput.setValue("3");
        decimalScaleInput.addValueChangeListener((Serializable & ValueChangeListener<ComponentValueChangeEvent<TextField, String>>) e -> {
            setNextButtonEnabled();
        });

        // Holds no bean and serves only isValid() in setNextButtonEnabled; for example "abc" fails
        // conversion, "-1" fails the range, "5" passes.
        binder = new Binder<>();
        binder.forField(decimalScaleInput)
                .withConverter(new StringToIntegerConverter("This input could not be converted to an integer."))
                .withValidator(new IntegerRangeValidator("This input is not a valid integer >= to 0.", 0, Integer.MAX_VALUE))
                .withValidator((Serializable & SerializablePredicate<Integer>) e -> e != null, "The input cannot be empty.")
                .bind((Serializable & ValueProvider<Integer, Integer>) e -> e,
                        (Serializable & Setter<Integer, Integer>) (bean, value) -> bean = value);
        formLayout.add(decimalScaleInput);

        dateTimeFormatInput = new ComboBox<>("Date time format");
        dateTimeFormatInput.setItems((Serializable & ComboBox.ItemFilter<String>) (e, filter) -> !CommonUiUtils.isFilteredOut(e, filter),
                FormatUtils.TIMESTAMP_PATTERNS);
        dateTimeFormatInput.setAllowCustomValue(true);
        // A typed pattern becomes the value, which fires the value listener and rechecks Next.
        dateTimeFormatInput.addCustomValueSetListener((Serializable & ComponentEventListener<CustomValueSetEvent<ComboBox<String>>>) e -> {
            dateTimeFormatInput.setValue(e.getDetail());
        });
        dateTimeFormatInput.addValueChangeListener((Serializable & ValueChangeListener<ComponentValueChangeEvent<ComboBox<String>, String>>) e -> {
            setNextButtonEnabled();
        });
        dateTimeFormatBinder = new Binder<>();
        // A null value passes isValidDateFormat, so leaving the format blank is allowed and
        // doCompare then keeps the config default.
        dateTimeFormatBinder.forField(dateTimeFormatInput)
                .withValidator((Serializable & SerializablePredicate<String>) e -> isValidDateFormat(e), "This is not a valid format.")
                .bind((Serializable & ValueProvider<String, String>) e -> e,
                        (Serializable & Setter<String, String>) (bean, value) -> {
                        });
        formLayout.add(dateTimeFormatInput);

        symmetricConfigBox = new Checkbox("Use config for mapped table and column names");
        symmetricConfigBox.setValue(true);
        formLayout.add(symmetricConfigBox);

        formLayout.addFormItem(new VerticalLayout(), "");
        compareAllTablesOption = new RadioButtonGroup<>();
        compareAllTablesOption.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
        compareAllTablesOption.setLabel("Tables to compare");
        compareAllTablesOption.setItems(COMPARE_ALL_TABLES, SELECT_TABLES);
        compareAllTablesOption.setValue(COMPARE_ALL_TABLES);
        formLayout.add(compareAllTablesOption);

        optionsLayout.add(formLayout);
        // The form takes three parts of the flex space and the spacer absorbs the rest.
        optionsLayout.setFlexGrow(3.0, formLayout);
        Span spacer = new Span();
        optionsLayout.add(spacer);
        optionsLayout.expand(spacer);

        optionsLayout.setWidth("700px");
    }

    /**
     * Helper method to verify if the inputed string is a valid dateTime format
     */
    private boolean isValidDateFormat(String format) {
        // The SimpleDateFormat is built only so its constructor can reject the pattern;
        // "yyyy-MM-dd" passes, while "yyyy-qq" throws IllegalArgumentException because q is no
        // pattern letter, giving false.
        try {
            if (format != null) {
                SimpleDateFormat sdf = new SimpleDateFormat(format);
            }
        } catch (IllegalArgumentException ie) {
            return false;
        }
        return true;
    }

    /**
     * Creates table selection layout if a user wants to select which tables to
     * compare.
     */
    public void createTableSelectionLayout() {
        // Built anew each time next() leaves the options step with table selection chosen, so
        // earlier selections are lost after going back to options.
        tableSelectLayout = new VerticalLayout();
        tableSelectLayout.setWidthFull();
        tableSelectLayout.setHeight("318px");
        tableSelectLayout.setSpacing(true);
        tableSelectLayout.setClassName("dialog-content");

        // Read from the explorer's settings and passed along with excludedTables to the picker.
        String excludeTablesRegex = explorer.getSettingsProvider().get().getProperties()
                .get("sql.explorer.exclude.tables.regex");

        // Lists tables of the source engine's target platform with no preselection; the override
        // below rechecks Next on every selection change, so Next is enabled only while one or more
        // tables are selected.
        tableSelect = new TableSelectionLayout("Please select from the following tables for '" + sourceEngine.getEngineName() + "'",
                sourceEngine.getTargetDialect().getPlatform(), new HashSet<>(), excludedTables, excludeTablesRegex) {
            private static final long serialVersionUID = 1L;

            @Override
            public void selectionChanged() {
                setNextButtonEnabled();
            }
        };
        tableSelect.setSizeFull();
        tableSelectLayout.add(tableSelect);
        Span spacer = new Span();
        tableSelectLayout.add(spacer);
        tableSelectLayout.expand(spacer);
    }

    /**
     * Creates output selection layout
     */
    public void createOutputLayout() {
        outputLayout = new VerticalLayout();
        outputLayout.setSizeFull();
        outputLayout.setMargin(false);
        outputLayout.setSpacing(true);
        Span span = new Span("Action to take:");
        outputLayout.add(span);
        outputSelect = new RadioButtonGroup<>();
        outputSelect.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);

        // Applying differences is offered only when the explorer settings allow repair.
        if (explorer.getSettingsProvider().get().isAllowRepair()) {
            outputSelect.setItems(SHOW_REPORT, WRITE_TO_SQL_EDITOR, WRITE_TO_FILE, APPLY_TO_TARGET);
        } else {
            outputSelect.setItems(SHOW_REPORT, WRITE_TO_SQL_EDITOR, WRITE_TO_FILE);
        }
        outputSelect.setValue(SHOW_REPORT);
        // Changing the action swaps the footer's last button between compareButton and the file
        // downloader.
        outputSelect.addValueChangeListener((Serializable & ValueChangeListener<ComponentValueChangeEvent<RadioButtonGroup<String>, String>>) e -> {
            setCompareButton();
        });
        outputLayout.add(outputSelect);
        Span spacer = new Span();
        outputLayout.add(spacer);
        outputLayout.expand(spacer);
    }

    /**
     * Moves to the next layout up until the output layout
     */
    public void next() {
        // The && chain also refreshes Next's state; options with table selection opens the picker,
        // while options with all tables or the picker step both lead to the output step.
        if (content.getComponentAt(0).equals(optionsLayout) && setNextButtonEnabled()
                && compareAllTablesOption.getValue().equals(SELECT_TABLES)) {
            createTableSelectionLayout();
            showTableLayout();
        } else {
            showOutputLayout();
        }
    }

    /**
     * Goes to the previous layout
     */
    public void previous() {
        // From output, going back returns to the picker only if tables were being selected; from
        // the picker or otherwise it returns to options.
        if (content.getComponentAt(0).equals(outputLayout) && compareAllTablesOption.getValue().equals(SELECT_TABLES)) {
            showTableLayout();
        } else {
            showOptionsLayout();
        }
    }

    /**
     * Sets the dialog to the options layout
     */
    private void showOptionsLayout() {
        content.removeAll();
        content.addAndExpand(optionsLayout);
        getFooter().removeAll();
        buildButtonFooter(cancelButton, nextButton);
        setNextButtonEnabled();
    }

    /**
     * Sets the dialog to the table selection layout
     */
    private void showTableLayout() {
        content.removeAll();
        content.addAndExpand(tableSelectLayout);
        getFooter().removeAll();
        buildButtonFooter(cancelButton, previousButton, nextButton);
        setNextButtonEnabled();
    }

    /**
     * Sets the dialog to the output layout
     */
    private void showOutputLayout() {
        content.removeAll();
        content.addAndExpand(outputLayout);
        getFooter().removeAll();
        // fileDownloader exists only after setCompareButton has seen the file action; on first
        // arrival the default report action shows compareButton.
        buildButtonFooter(cancelButton, previousButton,
                outputSelect.getValue().equals(WRITE_TO_FILE) ? fileDownloader : compareButton);
    }

    /**
     * Will set the next button to be enabled if values are present
     * @return true if the next button is enabled and false otherwise
     */
    private boolean setNextButtonEnabled() {
        // && binds tighter than ||, giving two cases: on options every input must be set and valid
        // with distinct engines, on the picker one or more tables must be selected; the output
        // step always yields false.
        boolean isEnabled = content.getComponentAt(0).equals(optionsLayout) && sourceEngine != null && targetEngine != null
                && !sourceEngine.equals(targetEngine) && decimalScaleInput != null && decimalScaleInput.getValue() != null
                && dateTimeFormatBinder.isValid() && binder.isValid()
                || content.getComponentAt(0).equals(tableSelectLayout) && tableSelect.getSelectedTables().size() > 0;
        nextButton.setEnabled(isEnabled);
        return isEnabled;
    }

    /**
     * Runs the compare and handles the results according to the selected action
     */
    private void compare() {
        // The file action has no branch here because its SQL stays in fileName for the download
        // handler; every path closes the dialog.
        List<TableReport> tableReports = doCompare();
        if (outputSelect.getValue().equals(SHOW_REPORT)) {
            createResultsTab(tableReports);
        } else if (outputSelect.getValue().equals(WRITE_TO_SQL_EDITOR)) {
            writeToSqlEditor();
        } else if (outputSelect.getValue().equals(APPLY_TO_TARGET)) {
            applyDifferenceToTarget();
        }
        close();
    }

    /**
     * Reruns the compare and replaces the results in the report
     */
    protected void refreshCompare() {
        // Reuses the dialog's current inputs; report must already exist from createResultsTab.
        List<TableReport> tableReports = doCompare();
        this.report.replaceTableResults(tableReports);
    }

    /**
     * This will run the actual compare
     * @return A list of table reports that can be used for results
     */
    protected List<TableReport> doCompare() {
        DbCompareConfig config = new DbCompareConfig();
        config.setExcludedTableNames(excludedTables);
        // The binder has validated this value before the output step is reachable; a non-integer
        // would throw NumberFormatException.
        config.setNumericScale(Integer.parseInt(decimalScaleInput.getValue()));
        config.setUseSymmetricConfig(symmetricConfigBox.getValue());
        String dateTimeFormatArg = dateTimeFormatInput.getValue();
        if (dateTimeFormatArg != null && !StringUtils.isEmpty(dateTimeFormatArg)) {
            config.setDateTimeFormat(dateTimeFormatArg);
        }
        // Source names are qualified, target names are bare; catalog "db1", schema "public" and
        // table "item" give source "db1.public.item" and target "item".
        if (compareAllTablesOption.getValue().equals(SELECT_TABLES)) {
            String catalog = tableSelect.getSelectedCatalog();
            // Catalog or schema left unselected falls back to the default of the source engine's
            // target platform.
            if (catalog == null) {
                catalog = sourceEngine.getTargetDialect().getTargetPlatform().getDefaultCatalog();
            }
            String schema = tableSelect.getSelectedSchema();
            if (schema == null) {
                schema = sourceEngine.getTargetDialect().getTargetPlatform().getDefaultSchema();
            }
            String prefix = catalog + "." + schema + ".";
            config.setSourceTableNames(tableSelect.getSelectedTables().stream()
                    .map(c -> prefix + c)
                    .collect(Collectors.toList()));
            config.setTargetTableNames(tableSelect.getSelectedTables());
        }
        // Only the report action skips writing SQL; the editor, file and apply actions all read
        // fileName afterwards.
        if (!outputSelect.getValue().equals(SHOW_REPORT)) {
            config.setOutputSql(fileName);
        }
        DbCompare compare = new DbCompare(sourceEngine, targetEngine, config);
        return compare.compare().getTableReports();
    }

    /**
     * Creates the results layout
     * @param report results from the dbcompare
     */
    private void createResultsTab(List<TableReport> report) {
        // Passing this lets the result layout call back into refreshCompare; the tab title reads
        // "source / target".
        this.report = new DbCompareResultLayout(this, sourceEngine.getEngineName(), targetEngine.getEngineName());
        this.report.replaceTableResults(report);

        explorer.addResultsTab(sourceEngine.getEngineName() + " / " + targetEngine.getEngineName(), new Icon(VaadinIcon.SCALE),
                this.report);
    }

    /**
     * Takes the db compare results and puts them in the SQL Editor
     */
    private void writeToSqlEditor() {
        // The SQL opens in a query tab bound to the target engine through the Database adapter.
        explorer.putResultsInQueryTab(getCompareSql(), new Database(targetEngine));
    }

    /**
     * Gets the resulting sql file
     * @return the sql in the output file
     */
    private String getCompareSql() {
        // Returns an empty string when no SQL was produced; a missing file also reports length 0
        // and lands in the else branch.
        String sql = "";
        File file = null;
        try {
            file = new File(fileName);

            if (file.length() > 0) {
                // A null charset name makes Commons IO use the platform default encoding.
                sql = FileUtils.readFileToString(file, (String) null);
            } else {
                log.info("Found no sql statements from compare");
            }
        } catch (NoSuchFileException e) {
            log.info("Found no sql statements from compare");
        } catch (IOException e) {
            log.error("Failed to get sql from db compare", e);
        } finally {
            // The file is deleted in every case, so the SQL can be read back only once.
            if (file != null) {
                file.delete();
            }
        }
        return sql;
    }

    /**
     * sets footer button to compare or to file downloader buttom based on what the
     * user has selected
     */
    private void setCompareButton() {
        // Runs on each action change; choosing the file action rebuilds the anchor with a fresh
        // download handler.
        getFooter().removeAll();
        if (outputSelect.getValue().equals(WRITE_TO_FILE)) {
            buildDownloader();
            buildButtonFooter(cancelButton, previousButton, fileDownloader);
        } else {
            buildButtonFooter(cancelButton, previousButton, compareButton);
        }

    }

    /**
     * Sets up the downloader
     */
    private void buildDownloader() {
        // Detaches the previous anchor so the shared downloadFileButton can move into the new one.
        if (fileDownloader != null) {
            fileDownloader.remove();
        }
        fileDownloader = new Anchor(createDownloadHandler(), null);
        // The download attribute makes the browser save the response rather than navigate to it.
        fileDownloader.getElement().setAttribute("download", true);
        fileDownloader.add(downloadFileButton);
    }

    /**
     * Creates download handler
     * @return download handler
     */
    private DownloadHandler createDownloadHandler() {
        // The compare runs only when the browser requests the file; compare() writes the SQL to
        // fileName and closes the dialog before the stream is opened.
        return DownloadHandler.fromInputStream((Serializable & InputStreamDownloadCallback) event -> {
            compare();
            File file = new File(fileName);
            // Deletion waits for JVM exit because the returned stream still reads the file after
            // this callback returns.
            file.deleteOnExit();
            InputStream in;
            try {
                if (file.length() > 0) {
                    in = new FileInputStream(file);
                } else {
                    in = new ByteArrayInputStream(new byte[] {});
                }
            } catch (FileNotFoundException e) {
                log.error("Could not download file", e);
                // Runs on a download request rather than a UI event, so the notification goes
                // through UI access; the client then receives 404.
                UiUtils.securelyAccessUI(event.getUI(), (Serializable & Command) () -> CommonUiUtils.notifyError(e.getMessage()));
                return DownloadResponse.error(HttpStatusCode.NOT_FOUND);
            }
            // The browser saves it as fileName plus ".sql"; an empty file yields a zero-length
            // download.
            return new DownloadResponse(in, fileName + ".sql", null, file.length());
        });
    }

    private void showErrorOnScreen(String message) {
        // Shows nothing once the dialog is detached; access() applies the notification under the
        // UI lock.
        UI ui = getUI().orElse(null);
        if (ui != null) {
            ui.access((Serializable & Command) () -> CommonUiUtils.notifyError(message));
        }
    }

    /**
     * Applys the differences to the target
     */
    private void applyDifferenceToTarget() {
        BufferedReader myReader = null;
        try {
            // Reads the SQL that doCompare wrote to fileName and executes it against the target
            // engine's SQL template with ";" as the statement delimiter.
            myReader = new BufferedReader(new FileReader(fileName));
            SqlScript script = new SqlScript(myReader, targetEngine.getSqlTemplate(), true, ";", null);
            script.execute(true);
        } catch (Exception e) {
            // Any failure is shown to the user and logged; statements already executed are not
            // rolled back here.
            showErrorOnScreen(e.getMessage());
            log.error("Could not write differences to target");
        }
    }

    /**
     * Adapts an engine to the explorer's IDb so a query tab can run against it, exposing only its
     * name and database platform.
     */
    private class Database implements IDb {
        private static final long serialVersionUID = 1L;

        private ISymmetricEngine engine;

        Database(ISymmetricEngine engine) {
            this.engine = engine;
        }

        public String getName() {
            return engine.getEngineName();
        }

        public IDatabasePlatform getPlatform() {
            return engine.getDatabasePlatform();
        }
    }
}
