/*
 * Runs a wizard that compares the tables of two engines' databases and then acts on the
 * differences. The first step collects the source and target engines, the numeric scale, whether
 * to use mapped names, and whether all tables or only a chosen subset are compared. A
 * table-selection step appears only for a subset, and a final step picks the action. The step
 * methods swap the single panel at index 0 of contentLayout, and navigation and
 * updateNextButtonState read that index to know the current step. runComparison turns the widget
 * values into a DbCompareConfig and runs DbCompare; the SQL-producing actions read back the
 * generated file, use it, and delete it.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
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
import com.vaadin.flow.server.InputStreamFactory;
import com.vaadin.flow.server.StreamResource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.NoSuchFileException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.SqlScript;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.common.TableConstants;
import org.norsator.symmetric.io.DbCompare;
import org.norsator.symmetric.io.DbCompareConfig;
import org.norsator.symmetric.io.DbCompareReport.TableReport;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.ResizableDialog;
import org.norsator.vaadin.ui.sqlexplorer.IDb;
import org.norsator.vaadin.ui.sqlexplorer.SqlExplorer;
import org.norsator.vaadin.ui.sqlexplorer.TableSelectionLayout;

/**
 * A single dialog instance holds the user's choices across steps, so going back and forward keeps
 * the earlier entries.
 */
public class DbCompareDialog extends ResizableDialog {
    private static final long serialVersionUID = 1L;

    private static final String COMPARE_ALL_TABLES_LABEL = "Compare all tables";
    private static final String SELECT_TABLES_LABEL = "Select which tables to compare";
    private static final String SHOW_REPORT_LABEL = "Show report";
    private static final String WRITE_SQL_EDITOR_LABEL = "Write differences to SQL editor";
    private static final String WRITE_FILE_LABEL = "Write differences to file";
    private static final String APPLY_TARGET_LABEL = "Apply differences to target tables";

    /**
     * Tables left out of every comparison, derived from the source engine's table prefix. It is
     * null while no source engine is chosen.
     */
    private List<String> excludedTables;
    private SqlExplorer sqlExplorer;
    /**
     * Engines keyed by engine name. If two engines share a name, the last one in the collection
     * wins.
     */
    private Map<String, ISymmetricEngine> engines;

    private VerticalLayout contentLayout;
    private HorizontalLayout optionsLayout;

    private VerticalLayout tableSelectionPanel;
    private VerticalLayout actionLayout;

    private ComboBox<String> sourceEngineBox;
    private ComboBox<String> targetEngineBox;
    private TextField decimalScaleField;
    private Binder<Integer> scaleBinder;
    private Checkbox useSymmetricConfigBox;
    private RadioButtonGroup<String> compareModeGroup;
    private TableSelectionLayout tableSelection;
    private RadioButtonGroup<String> actionGroup;

    private HorizontalLayout buttonFooter;
    private Button nextButton;
    private Button previousButton;
    private Button cancelButton;
    private Button compareButton;
    private DbCompareResultsView resultsView;
    private Anchor downloadLink;
    private Button downloadButton;

    private ISymmetricEngine sourceEngine;
    private ISymmetricEngine targetEngine;
    /**
     * Fixed once per dialog, so every comparison run from this dialog writes to and reads from the
     * same relative path.
     */
    private String outputSqlFileName;

    public DbCompareDialog(SqlExplorer sqlExplorer, Collection<ISymmetricEngine> symmetricEngines) {
        super("Database Compare");
        this.sqlExplorer = sqlExplorer;

        engines = new HashMap<>();
        for (ISymmetricEngine engine : symmetricEngines) {
            engines.put(engine.getEngineName(), engine);
        }

        // The yyyy.MM.dd.HH.mm.ss pattern stamps the name to the second. Later steps strip no
        // extension, because ".sql" is added only for the download name.
        outputSqlFileName = "DB-Compare-" + 
                new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Date());

        // The buttons must exist before any layout or footer is built, because the footers and
        // updateNextButtonState reference them.
        createButtons();

        setHeight("600px");
        setWidth("760px");

        contentLayout = new VerticalLayout();
        contentLayout.setClassName("dialog-content");
        innerContent.getThemeList().remove("padding");
        innerContent.setWidth("700px");

        add(contentLayout);

        createOptionsLayout();
        // The action panel is built up front, while the table-selection panel is built only in
        // onNext because it needs the chosen source engine.
        createOutputLayout();

        contentLayout.addAndExpand(optionsLayout);
        contentLayout.add(buttonFooter = buildButtonFooter(cancelButton, nextButton));
    }

    public void createButtons() {
        nextButton = CommonUiUtils.createPrimaryButton("Next", (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            this.onNext();
        });
        // Starts disabled until both engines are picked and the scale is valid.
        nextButton.setEnabled(false);

        previousButton = new Button("Previous", (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            this.onPrevious();
        });

        cancelButton = new Button("Cancel", (ComponentEventListener<ClickEvent<Button>> &Serializable) event -> {
            this.close();
        });

        compareButton = CommonUiUtils.createPrimaryButton("Compare", (ComponentEventListener<ClickEvent<Button>> &Serializable)
            event -> executeSelectedAction());

        // This button is only a visual child of the download Anchor and has no listener; clicking
        // it follows the link.
        downloadButton = CommonUiUtils.createPrimaryButton("Compare");
    }

    public void createOptionsLayout() {
        optionsLayout = new HorizontalLayout();
        FormLayout formLayout = new FormLayout();
        formLayout.setSizeFull();
        formLayout.getStyle().set("margin", "0 16px");

        // Sorted in natural order, so both combo boxes list engine names alphabetically.
        List<String> engineList = engines.keySet().stream().collect(Collectors.toList());
        engineList.sort(null);

        sourceEngineBox = new ComboBox("Source Engine", engineList);
        targetEngineBox = new ComboBox("Target Engine", engineList);

        sourceEngineBox.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<ComboBox<String>, String>> & Serializable) event -> {
            this.sourceEngine = engines.get(event.getValue());
            // A recognised engine yields its system-table list, while clearing the box or choosing
            // an unknown name resets it to null.
            this.excludedTables = this.sourceEngine != null
                    ? TableConstants.getTables(this.sourceEngine.getParameterService().getTablePrefix()) : null;
            this.updateNextButtonState();
        });
        formLayout.add(sourceEngineBox);

        targetEngineBox.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<ComboBox<String>, String>> & Serializable) event -> {
            this.targetEngine = engines.get(event.getValue());
            this.updateNextButtonState();
        });
        formLayout.add(targetEngineBox);

        decimalScaleField = new TextField("Decimal scale for comparison");
        decimalScaleField.setValue("3");

        decimalScaleField.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField, String>> & Serializable) event -> updateNextButtonState());

        // The binder only validates the scale field; no bean is ever bound
        String invalid = "Invalid value";
        scaleBinder = new Binder<>();
        // The chain checks three things. "abc" fails conversion, "-1" fails the
        // 0..Integer.MAX_VALUE range, and "3" passes; the non-null check rejects an empty
        // conversion result.
        scaleBinder.forField(decimalScaleField).withConverter(
                new StringToIntegerConverter(invalid))
            .withValidator(new IntegerRangeValidator(invalid, Integer.valueOf(0), Integer.valueOf(Integer.MAX_VALUE)))
            .withValidator((SerializablePredicate<Integer>) (Serializable & SerializablePredicate)(value) -> {
                return value != null;
            }, invalid)
            .bind((ValueProvider<Integer, Integer>) (Serializable & ValueProvider) (integer) -> {
                return integer;
            }, (Setter<Integer, Integer>) (Serializable & Setter) (integer, value) -> {
                integer = value;
            });

        formLayout.add(decimalScaleField);

        useSymmetricConfigBox = new Checkbox("Use config for mapped table and column names");
        useSymmetricConfigBox.setValue(true);
        formLayout.add(useSymmetricConfigBox);

        compareModeGroup = new RadioButtonGroup<>();
        compareModeGroup.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
        compareModeGroup.setLabel("Tables to compare");
        compareModeGroup.setItems(COMPARE_ALL_TABLES_LABEL, SELECT_TABLES_LABEL);
        compareModeGroup.setValue(COMPARE_ALL_TABLES_LABEL);
        formLayout.add(compareModeGroup);

        optionsLayout.add(formLayout);
        optionsLayout.setFlexGrow(3, formLayout);

        Span spacer = new Span();
        optionsLayout.add(spacer);
        optionsLayout.expand(spacer);

        optionsLayout.setWidth("700px");
    }

    public void createTableSelectionLayout() {
        tableSelectionPanel = new VerticalLayout();
        tableSelectionPanel.setWidthFull();
        tableSelectionPanel.setHeight("318px");
        tableSelectionPanel.setSpacing(true);
        tableSelectionPanel.setClassName("dialog-content");

        // An optional regex from the SQL explorer settings that hides further tables from the
        // selection list.
        String excludeTablesRegex = sqlExplorer.getSettingsProvider().get().getProperties().get("sql.explorer.exclude.tables.regex");

        // Starts with an empty selection and hides the engine's system tables, so Next stays
        // disabled until at least one table is ticked.
        tableSelection = new TableSelectionLayout("Please select from the following tables for '" + sourceEngine.getEngineName() + "'",
                sourceEngine.getDatabasePlatform(), new HashSet<String>(), excludedTables, excludeTablesRegex) {
            private static final long serialVersionUID = 1L;

            // Re-evaluates Next on every tick or untick so the wizard can advance only with a
            // non-empty selection.
            @Override
            public void selectionChanged() {
                updateNextButtonState();
            }
        };
        tableSelection.setSizeFull();
        tableSelectionPanel.add(tableSelection);

        Span spacer = new Span();
        tableSelectionPanel.add(spacer);
        tableSelectionPanel.expand(spacer);
    }

    public void createOutputLayout() {
        actionLayout = new VerticalLayout();
        actionLayout.setSizeFull();
        actionLayout.setMargin(false);
        actionLayout.setSpacing(true);

        Span span = new Span("Action to take:");
        actionLayout.add(span);

        actionGroup = new RadioButtonGroup<>();
        actionGroup.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);

        actionGroup.setItems(SHOW_REPORT_LABEL, WRITE_SQL_EDITOR_LABEL, WRITE_FILE_LABEL, APPLY_TARGET_LABEL);
        actionGroup.setValue(SHOW_REPORT_LABEL);
        actionGroup.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<RadioButtonGroup<String>, String>> & Serializable) event -> updateOutputButtons());

        actionLayout.add(actionGroup);
        Span spacer = new Span();
        actionLayout.add(spacer);
        actionLayout.expand(spacer);
    }

    public void onNext() {
        // Calling updateNextButtonState here re-checks the options before leaving the first step;
        // short-circuiting means it runs only on that step. From the table step the first test
        // fails, so the else branch always goes to the output step.
        if (contentLayout.getComponentAt(0).equals(optionsLayout) && updateNextButtonState()
                && compareModeGroup.getValue().equals(SELECT_TABLES_LABEL)) {
            // The panel is rebuilt each time the first step is left, so a changed source engine
            // shows its own tables, but earlier ticks are lost.
            createTableSelectionLayout();
            showTableSelectionStep();
        }  else {
            showOutputStep();
        }
    }

    public void onPrevious() {
        // From the output step the wizard returns to table selection only in subset mode; from the
        // table step, or in all-tables mode, it returns to the options.
        if (contentLayout.getComponentAt(0).equals(actionLayout)
                && compareModeGroup.getValue().equals(SELECT_TABLES_LABEL)) {
            showTableSelectionStep();
        } else {
            showOptionsStep();
        }
    }

    private void showOptionsStep() {
        contentLayout.removeAll();
        contentLayout.addAndExpand(optionsLayout);
        contentLayout.add(buttonFooter = buildButtonFooter(cancelButton, nextButton));
        // Re-enables Next from the kept option values, since the other steps may have disabled it.
        updateNextButtonState();
    }

    private void showTableSelectionStep() {
        contentLayout.removeAll();
        contentLayout.addAndExpand(tableSelectionPanel);
        contentLayout.add(buttonFooter = buildButtonFooter(cancelButton, previousButton, nextButton));
        updateNextButtonState();
    }

    private void showOutputStep() {
        contentLayout.removeAll();
        contentLayout.addAndExpand(actionLayout);
        // The footer shows the download link instead of Compare when the file action is already
        // selected, for example when the user returns to this step.
        contentLayout.add(buttonFooter = buildButtonFooter(cancelButton, previousButton,
                (actionGroup.getValue().equals(WRITE_FILE_LABEL)) ? downloadLink : compareButton));
    }

    private boolean updateNextButtonState() {
        // On the options step Next needs two different engines and a valid scale, and on the table
        // step it needs at least one selected table. On the output step both tests fail and Next
        // is disabled, which is harmless because it is not in that footer.
        boolean isEnabled = (contentLayout.getComponentAt(0).equals(optionsLayout) && sourceEngine != null
                && targetEngine != null && !sourceEngine.equals(targetEngine)
                && decimalScaleField != null && decimalScaleField.getValue() != null
                && scaleBinder.isValid())
                || (contentLayout.getComponentAt(0).equals(tableSelectionPanel)
                && tableSelection.getSelectedTables().size() > 0);
        nextButton.setEnabled(isEnabled);

        return isEnabled;
    }

    private void executeSelectedAction() {
        // The comparison always runs first; the file action matches no branch here and is served
        // by the download stream instead.
        List<TableReport> tableReports = runComparison();

        if (actionGroup.getValue().equals(SHOW_REPORT_LABEL)) {
            showReport(tableReports);
        } else if (actionGroup.getValue().equals(WRITE_SQL_EDITOR_LABEL)) {
            writeSqlToEditor();
        } else if (actionGroup.getValue().equals(APPLY_TARGET_LABEL)) {
            applyToTargetTables();
        }

        // The dialog closes after every action, including the one triggered by a download.
        close();
    }

    /**
     * resultsView is set only by showReport, so this can rerun and redisplay the comparison with
     * the dialog's current settings only after a report has been shown.
     */
    protected void refreshResults() {
        List<TableReport> tableReports = runComparison();
        resultsView.setReports(tableReports);
    }

    protected List<TableReport> runComparison() {
        DbCompareConfig config = new DbCompareConfig();
        config.setExcludedTableNames(excludedTables);
        // Safe to parse only because Next stays disabled until the binder accepts the value; for
        // example "3" compares numbers to three decimal places.
        config.setNumericScale(Integer.parseInt(decimalScaleField.getValue()));
        config.setUseSymmetricConfig(useSymmetricConfigBox.getValue());
        if (compareModeGroup.getValue().equals(SELECT_TABLES_LABEL)) {
            // In all-tables mode no source list is set, so the comparison covers every table not
            // in excludedTables.
            config.setSourceTableNames(tableSelection.getSelectedTables());
        }
        
        // Every action except the report needs SQL, so the config names the file that
        // readGeneratedSql and the download stream later read.
        if (!actionGroup.getValue().equals(SHOW_REPORT_LABEL)) {
            config.setOutputSql(outputSqlFileName);
        }

        DbCompare compare = new DbCompare(sourceEngine, targetEngine, config);
        List<TableReport> tableReports = compare.compare().getTableReports();

        return tableReports;
    }

    private void showReport(List<TableReport> tableReports) {
        // A new view and results tab are created per report, titled with the two engine names,
        // e.g. "a / b".
        resultsView = new DbCompareResultsView(this, sourceEngine.getEngineName(), targetEngine.getEngineName());
        resultsView.setReports(tableReports);
        sqlExplorer.addResultsTab(sourceEngine.getEngineName() + " / " + targetEngine.getEngineName(),
                new Icon(VaadinIcon.SCALE), resultsView);
    }

    private void writeSqlToEditor() {
        // The SQL lands in a query tab bound to the target engine, so running it there affects the
        // target database.
        sqlExplorer.putResultsInQueryTab(readGeneratedSql(), new EngineDb(targetEngine));
    }

    private String readGeneratedSql() {
        String sql = "";
        File file = null;

        try {
            file = new File(outputSqlFileName);
            // A null charset name makes commons-io fall back to the platform default charset.
            sql = FileUtils.readFileToString(file, (String) null);
        }  catch (NoSuchFileException ex) {
            // A missing file is logged as "nothing to report", and the method returns an empty
            // string in that case and on any other read failure.
            log.info("Found no sql statements from compare");
        } catch (IOException ioEx) {
            log.error("Failed to get sql from db compare", ioEx);
        } finally {
            if (file != null) {
                // The file is deleted whether or not reading succeeded, so a later run starts
                // without stale output.
                file.delete();
            }
        }

        return sql;
    }

    private void updateOutputButtons() {
        if (actionGroup.getValue().equals(WRITE_FILE_LABEL)) {
            createDownloadLink();
            // A fresh link is made each time the file action is chosen, then swapped in where
            // Compare stood in the current footer.
            buttonFooter.replace(compareButton, downloadLink);
        } else {
            buttonFooter.replace(downloadLink, compareButton);
        }
    }

    private void createDownloadLink() {
        if (downloadLink != null) {
            // Detaches the previous anchor from its parent before a new one replaces it.
            downloadLink.remove();
        }

        // The download attribute makes the browser save the response as a file named
        // outputSqlFileName plus ".sql".
        downloadLink = new Anchor(createResource(false), null);
        downloadLink.getElement().setAttribute("download", true);

        downloadLink.add(downloadButton);
    }

    private StreamResource createResource(boolean isInit) {
        // The factory runs when the browser requests the link, not when the resource is built, so
        // the comparison happens only at download time.
        return new StreamResource(outputSqlFileName + ".sql",
                (Serializable & InputStreamFactory) () -> {
            // With isInit set, the factory returns an empty stream and runs no comparison.
            if (isInit) {
                return new ByteArrayInputStream(new byte[]{});
            }

            // Runs the compare on download, then streams and removes the generated file
            executeSelectedAction();

            File file = null;
            byte[] bytes = null;
            try {
                file = new File(outputSqlFileName);
                bytes = FileUtils.readFileToByteArray(file);
            } catch (IOException ex) {
                log.error("Could not download file", ex);
            } finally {
                if (file != null) {
                    file.delete();
                }
            }

            // A failed read downloads as an empty file rather than failing the request.
            return new ByteArrayInputStream(bytes != null ? bytes : new byte[]{});
        });
    }

    private void applyToTargetTables() {
        String sql = readGeneratedSql();
        // The generated SQL is run through the target engine's SQL template, so the changes are
        // applied to the target database.
        SqlScript script = new SqlScript(sql, targetEngine.getSqlTemplate(), true, null);
        script.execute(true);
    }

    /**
     * Adapts an engine to the SQL explorer's IDb so a query tab knows the engine's name and
     * database platform.
     */
    private class EngineDb implements IDb {
        private static final long serialVersionUID = 1L;
        private ISymmetricEngine engine;

        EngineDb(ISymmetricEngine engine) {
            this.engine = engine;
        }

        @Override
        public String getName() {
            return engine.getEngineName();
        }

        @Override
        public IDatabasePlatform getPlatform() {
            return engine.getDatabasePlatform();
        }
    }
}
