/*
 * Shows the tables chosen earlier in the load wizard in an editable grid, so that a where clause
 * can be typed for each table, and can save that selection as a named profile in the console
 * user's settings. The constructor builds the profile checkbox, name field and validator, then
 * calls generateGrid, which builds the grid from the wizard context's selected tables. Typing in a
 * filter field calls refreshGrid, which uses isFilteredOut to narrow the shown rows. Opening the
 * row editor removes the wizard's Enter shortcut, and closing it adds the shortcut back. next()
 * saves the profile if one is asked for, removes the grid and moves on to the summary, which is
 * why show() rebuilds the grid when the user comes back.
 */
package com.norsator.symmetric.console.ui.wizard.load;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norsator.symmetric.console.model.SimpleTableSelect;
import com.norsator.symmetric.console.model.TableSelect;
import com.norsator.symmetric.console.service.IProConsoleService;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.Key;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridSortOrder;
import com.vaadin.flow.component.grid.HeaderRow;
import com.vaadin.flow.component.grid.editor.Editor;
import com.vaadin.flow.component.grid.editor.EditorCancelListener;
import com.vaadin.flow.component.grid.editor.EditorOpenListener;
import com.vaadin.flow.component.grid.editor.EditorSaveListener;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.component.textfield.TextFieldVariant;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.Setter;
import com.vaadin.flow.data.provider.SortDirection;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.SerializablePredicate;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.norsator.properties.TypedProperties;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.common.ParameterConstants;
import org.norsator.symmetric.common.TableConstants;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.vaadin.ui.common.CommonUiUtils;

public class WhereClauseScreen extends AbstractLoadDataScreen implements ILoadWizardScreen {

    private static final long serialVersionUID = 1L;

    LoadDataWizard loadDataWizard;

    IProConsoleService consoleService;

    /**
     * Saved profiles keyed by profile name; filled from the user's settings JSON only inside
     * next().
     */
    Map<String, List<SimpleTableSelect>> profileMap;

    Binder<String> saveProfileBinder;

    TextField saveProfileField;

    Grid<TableSelect> tableGrid;

    /**
     * Cached result of getActiveTriggerHistories; null until the first call.
     */
    List<TriggerHistory> histories;

    /**
     * The wizard context's selected tables; edits made in the grid change these same TableSelect
     * objects.
     */
    Set<TableSelect> tableSelectSet;

    /**
     * The catalog and schema filters stay null when their column is not built; isFilteredOut
     * treats a null filter as a match.
     */
    TextField catalogFilter;

    TextField schemaFilter;

    TextField tableFilter;

    public WhereClauseScreen(final LoadDataWizard loadDataWizard, final IUIController controller,
            LoadWizardContext properties) {
        super(loadDataWizard, controller, "Choose the where clauses for these tables.", null,
                properties);
        this.loadDataWizard = loadDataWizard;
        this.consoleService = controller.getProConsoleService();
        // Profile
        HorizontalLayout profileLayout = new HorizontalLayout();
        Checkbox saveProfileCheckbox = new Checkbox(controller.getMessage("Save As Profile:"));
        // Clearing the name on each toggle makes a checked box start out invalid, so Next stays
        // disabled until a name is typed. Unchecking makes the validator pass again, so Next is
        // enabled again.
        saveProfileCheckbox.addValueChangeListener((HasValue.ValueChangeListener & Serializable) e -> {
            saveProfileField.setEnabled((Boolean) e.getValue());
            saveProfileField.setValue("");
            loadDataWizard.nextButton.setEnabled(saveProfileBinder.isValid());
        });
        profileLayout.add(saveProfileCheckbox);
        profileLayout.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, saveProfileCheckbox);
        saveProfileField = new TextField();
        saveProfileField.setPlaceholder(controller.getMessage("Profile Name"));
        saveProfileField.setEnabled(false);
        // Re-checks the name on every edit so that Next follows validity while typing.
        saveProfileField.addValueChangeListener((HasValue.ValueChangeListener & Serializable) e -> loadDataWizard.nextButton
                .setEnabled(saveProfileBinder.isValid()));
        this.saveProfileBinder = new Binder<>();
        Span saveProfileError = UiUtils.getErrorSpan();
        saveProfileBinder.forField(saveProfileField)
                .withValidator((SerializablePredicate<String> & Serializable) value -> {
                    // The name is rejected only while the box is checked, and only when it is
                    // blank or equals the localized "<Configured>" label.
                    if (saveProfileCheckbox.getValue()
                            && (StringUtils.isBlank(value)
                                    || value.equals(controller.getMessage("<Configured>")))) {
                        return false;
                    }
                    return true;
                }, controller.getMessage("Profile Name cannot be blank or \"<Configured>\""))
                .withValidationStatusHandler(
                        UiUtils.getValidationHandler(saveProfileField, saveProfileError))
                .bind((ValueProvider<String, String> & Serializable) value -> value,
                        (Setter<String, String> & Serializable) (value, newValue) -> value = newValue);

        profileLayout.add(saveProfileField);
        add(profileLayout, saveProfileError);
        setHorizontalComponentAlignment(FlexComponent.Alignment.END, profileLayout, saveProfileError);
        generateGrid();
    }

    @SuppressWarnings("unchecked")
    private void generateGrid() {
        tableGrid = new Grid<>();
        Binder<TableSelect> binder = new Binder<TableSelect>();
        tableGrid.getEditor().setBinder(binder);
        tableGrid.setSelectionMode(Grid.SelectionMode.NONE);
        // Rows whose trigger router exists but is disabled get the ignored part name; rows with no
        // router are styled normally.
        tableGrid.setPartNameGenerator((SerializableFunction & Serializable) select -> {
            TriggerRouter router = ((TableSelect) select).getTriggerRouter();
            if (router != null && !router.isEnabled()) {
                return "v-grid-row-ignored";
            } else {
                return null;
            }
        });
        tableSelectSet = wizardContext.getTablesSelected();

        // The filter row is appended first and the title row is prepended after it, so the titles
        // sit above the filters.
        HeaderRow filterRow = tableGrid.appendHeaderRow();
        HeaderRow headerRow = tableGrid.prependHeaderRow();

        // The catalog column and its filter are added only if at least one selected table has a
        // non-blank source catalog.
        if (tableSelectSet.stream().anyMatch(t -> StringUtils.isNotBlank(t.getSourceCatalogName()))) {
            tableGrid.addColumn((ValueProvider & Serializable) t -> ((TableSelect) t).getSourceCatalogName())
                    .setKey("sourceCatalogName");
            catalogFilter = createFilterField();
            filterRow.getCell(tableGrid.getColumnByKey("sourceCatalogName")).setComponent(catalogFilter);
            headerRow.getCell(tableGrid.getColumnByKey("sourceCatalogName"))
                    .setText(controller.getMessage("Source Catalog"));
        }
        // The schema column follows the same rule as the catalog column, using the source schema
        // name.
        if (tableSelectSet.stream().anyMatch(t -> StringUtils.isNotBlank(t.getSourceSchemaName()))) {
            tableGrid.addColumn((ValueProvider & Serializable) t -> ((TableSelect) t).getSourceSchemaName())
                    .setKey("sourceSchemaName");
            schemaFilter = createFilterField();
            filterRow.getCell(tableGrid.getColumnByKey("sourceSchemaName")).setComponent(schemaFilter);
            headerRow.getCell(tableGrid.getColumnByKey("sourceSchemaName"))
                    .setText(controller.getMessage("Source Schema"));
        }
        // Table names sort without regard to case, so "orders" and "Orders" sort together.
        tableGrid.addColumn((ValueProvider<TableSelect, String> & Serializable) TableSelect::getSourceTableName)
                .setComparator((l, r) -> l.getSourceTableName().compareToIgnoreCase(r.getSourceTableName()))
                .setKey("sourceTableName");
        tableFilter = createFilterField();
        filterRow.getCell(tableGrid.getColumnByKey("sourceTableName")).setComponent(tableFilter);
        headerRow.getCell(tableGrid.getColumnByKey("sourceTableName")).setText("Table");

        TextField textEditor = new TextField();
        // The editor's text field reads and writes initialLoadSelect straight on the row's
        // TableSelect, which is also held in the context set.
        binder.forField(textEditor).bind(TableSelect::getInitialLoadSelect, TableSelect::setInitialLoadSelect);
        tableGrid.addColumn(TableSelect::getInitialLoadSelect).setEditorComponent(textEditor)
                .setKey("initialLoadSelect");
        headerRow.getCell(tableGrid.getColumnByKey("initialLoadSelect")).setText("Where clause");

        for (Grid.Column<TableSelect> column : tableGrid.getColumns()) {
            column.setResizable(true);
        }
        tableGrid.setSizeFull();
        List<GridSortOrder<TableSelect>> sortOrderList = new ArrayList<>();
        // Sorts by table name, ascending, by default.
        sortOrderList.add(new GridSortOrder<>(tableGrid.getColumnByKey("sourceTableName"), SortDirection.ASCENDING));
        tableGrid.sort(sortOrderList);
        Editor<TableSelect> editor = tableGrid.getEditor();
        // Removes the Enter shortcut on Next while a row is being edited, so pressing Enter in the
        // where-clause field does not move the wizard on.
        editor.addOpenListener((EditorOpenListener & Serializable) e -> {
            if (loadDataWizard.nextButtonRegistration != null) {
                loadDataWizard.nextButtonRegistration.remove();
                loadDataWizard.nextButtonRegistration = null;
            }
        });
        // Puts the Enter shortcut back when editing ends. The null check keeps a second shortcut
        // from being added if one is already registered.
        editor.addCancelListener((EditorCancelListener & Serializable) e -> {
            if (loadDataWizard.nextButtonRegistration == null) {
                loadDataWizard.nextButtonRegistration = loadDataWizard.nextButton.addClickShortcut(Key.ENTER);
            }
        });
        editor.addSaveListener((EditorSaveListener & Serializable) e -> {
            if (loadDataWizard.nextButtonRegistration == null) {
                loadDataWizard.nextButtonRegistration = loadDataWizard.nextButton.addClickShortcut(Key.ENTER);
            }
        });
        // Starts with every selected table; the filters are empty at this point.
        tableGrid.setItems(tableSelectSet);
        CommonUiUtils.configureEditor(tableGrid);
        addAndExpand(tableGrid);
    }

    /**
     * Rebuilds the list from the full set each time rather than from the rows on show, so clearing
     * a filter brings hidden rows back.
     */
    private void refreshGrid() {
        List<TableSelect> filteredList = new ArrayList<>();
        for (TableSelect t : tableSelectSet) {
            if (!isFilteredOut(t)) {
                filteredList.add(t);
            }
        }
        tableGrid.setItems(filteredList);
    }

    /**
     * A row is hidden if any of the filters in use rejects it. For example, with a schema filter
     * and a table filter, a row that matches the table text but not the schema text is hidden.
     */
    private boolean isFilteredOut(TableSelect t) {
        boolean validCatalog = catalogFilter == null
                ? true
                : !CommonUiUtils.isFilteredOut(t.getSourceCatalogName(), catalogFilter.getValue());

        boolean validSchema = schemaFilter == null
                ? true
                : !CommonUiUtils.isFilteredOut(t.getSourceSchemaName(), schemaFilter.getValue());

        // The table filter is always created by generateGrid, so unlike the catalog and schema
        // filters it is not null-checked.
        boolean validTable = !CommonUiUtils.isFilteredOut(t.getSourceTableName(), tableFilter.getValue());

        if (!validCatalog || !validSchema || !validTable) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Loads the engine's active trigger histories once and caches them. The result excludes any
     * history whose source table is one of the engine's own tables for the configured table
     * prefix.
     */
    @Override
    protected List<TriggerHistory> getActiveTriggerHistories() {
        if (histories == null) {
            ISymmetricEngine symmetricEngine = controller.getSymmetricEngine();
            ITriggerRouterService triggerRouterService = symmetricEngine.getTriggerRouterService();
            boolean ignoreCase = controller.getSymmetricEngine().getParameterService()
                    .is(ParameterConstants.DB_METADATA_IGNORE_CASE);
            Set<String> symTables = TableConstants
                    .getTables(controller.getSymmetricEngine().getParameterService().getTablePrefix());
            // Copies the service's result into a new ArrayList, so removing entries below changes
            // only this copy.
            histories = new ArrayList<>(triggerRouterService.getActiveTriggerHistories());
            Iterator<TriggerHistory> iter = histories.iterator();
            while (iter.hasNext()) {
                TriggerHistory hist = iter.next();
                boolean shouldRemove = false;
                // An exact name match removes the history. When the case-insensitive metadata
                // parameter is on, a match that differs only in case removes it as well.
                for (String symTable : symTables) {
                    if (hist.getSourceTableName().equals(symTable)
                            || (ignoreCase && hist.getSourceTableName().equalsIgnoreCase(symTable))) {
                        shouldRemove = true;
                        break;
                    }
                }
                if (shouldRemove) {
                    iter.remove();
                }
            }
        }
        return histories;
    }

    private TextField createFilterField() {
        TextField filter = new TextField();
        filter.addThemeVariants(TextFieldVariant.LUMO_SMALL);
        filter.setWidthFull();
        filter.addValueChangeListener((HasValue.ValueChangeListener & Serializable) e -> refreshGrid());
        // With LAZY mode the grid refreshes after typing pauses, not on every keystroke.
        filter.setValueChangeMode(ValueChangeMode.LAZY);
        return filter;
    }

    @Override
    public void show(boolean isPreviousScreen) {
        if (isPreviousScreen) {
            generateGrid();
        }
    }

    @Override
    public boolean isLastVisible() {
        return true;
    }

    @Override
    public boolean isLastEnabled() {
        return true;
    }

    @Override
    public boolean last() {
        // Writes the same set back, including any where clauses edited in the grid.
        this.wizardContext.setTablesSelected(tableSelectSet);
        return true;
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
    public ILoadWizardScreen next() {
        // The name field is enabled exactly when the save-as-profile box is checked, so this
        // stands for the checkbox state.
        boolean saveProfile = saveProfileField.isEnabled();
        // Saves only with a valid name. With the box checked and an invalid name, the method
        // returns null below and the grid is kept.
        if (saveProfile && saveProfileBinder.validate().isOk()) {
            List<SimpleTableSelect> simpleTableSelectList = new ArrayList<>();
            for (TableSelect t : tableSelectSet) {
                // Every selected table goes into the profile, not only the rows the filters are
                // showing.
                simpleTableSelectList.add(new SimpleTableSelect(t, true));
            }
            String userId = controller.getConsoleUser().getUserId();
            TypedProperties settings = consoleService.getSettings(userId);
            String json = settings.get("data.load.wizard.profiles");
            Gson gson = new Gson();
            Type mapType = new TypeToken<Map<String, List<SimpleTableSelect>>>() {
            }.getType();
            // Gson returns null when the stored value is missing or empty, so an empty map is used
            // in that case.
            this.profileMap = gson.fromJson(json, mapType);
            if (this.profileMap == null) {
                this.profileMap = new HashMap<>();
            }
            // Map.put replaces any existing profile with the same name; other saved profiles are
            // kept.
            this.profileMap.put(saveProfileField.getValue(), simpleTableSelectList);
            settings.setProperty("data.load.wizard.profiles", gson.toJson(this.profileMap));
            consoleService.saveSettings(settings, userId);
        } else if (saveProfile) {
            return null;
        }
        // Removed here so that a return through show(true) does not leave two grids on the screen.
        remove(tableGrid);
        return new SummaryScreen(getLoadDataWizard(), controller, wizardContext);
    }

}
