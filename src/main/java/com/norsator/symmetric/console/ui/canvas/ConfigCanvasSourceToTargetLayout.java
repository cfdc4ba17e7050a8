/*
 * Lays out a source column, an arrow and a target column in a Vaadin row. init() clears the row
 * and builds both columns. Each column shows the endpoint id, an optional table name, optional
 * catalog and schema selects, and a table filter, and calls a hook as its fields are made. The
 * default catalog hook reads names from the endpoint's database platform and refills the schemas
 * whenever the catalog changes. The getters expose the fields and the trimmed filter, and fall
 * back to the endpoint's defaults where no select is shown. The constructor builds nothing, so
 * every field getter returns null until init runs.
 */
package com.norsator.symmetric.console.ui.canvas;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.value.ValueChangeMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.platform.IDatabasePlatform;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The source endpoint beside the target endpoint, each with the catalog and schema to work in (or
 * the table worked on) and a filter. By default the catalogs and schemas are read from the
 * endpoint's database and start on its defaults; a screen may fill them its own way and react to
 * the filters by overriding initCatalogSchemaFields and initFilterField, which init() calls.
 */
public class ConfigCanvasSourceToTargetLayout extends HorizontalLayout {

    private static final long serialVersionUID = 1L;

    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Provides the translated labels. It is protected so subclass hooks can reach it.
     */
    protected IUIController controller;

    private ConfigCanvasEndpoint sourceEndpoint;

    private ConfigCanvasEndpoint targetEndpoint;

    private String sourceTableName;

    private String targetTableName;

    /**
     * When this flag is false, no selects are built for that side: getCatalogSelect and
     * getSchemaSelect return null, and the selected catalog and schema come from the endpoint's
     * defaults.
     */
    private boolean sourceCatalogSchemaVisible;

    private boolean targetCatalogSchemaVisible;

    /**
     * Applies to the catalog and schema selects and to the filter fields.
     */
    private boolean readOnly;

    private Select<String> sourceCatalogSelect;

    private Select<String> sourceSchemaSelect;

    private Select<String> targetCatalogSelect;

    private Select<String> targetSchemaSelect;

    private TextField sourceFilterField;

    private TextField targetFilterField;

    public ConfigCanvasSourceToTargetLayout(IUIController controller, ConfigCanvasEndpoint sourceEndpoint,
            ConfigCanvasEndpoint targetEndpoint, String sourceTableName, String targetTableName,
            boolean sourceCatalogSchemaVisible, boolean targetCatalogSchemaVisible, boolean readOnly) {
        this.controller = controller;
        this.sourceEndpoint = sourceEndpoint;
        this.targetEndpoint = targetEndpoint;
        this.sourceTableName = sourceTableName;
        this.targetTableName = targetTableName;
        this.sourceCatalogSchemaVisible = sourceCatalogSchemaVisible;
        this.targetCatalogSchemaVisible = targetCatalogSchemaVisible;
        this.readOnly = readOnly;
        setWidthFull();
        setDefaultVerticalComponentAlignment(FlexComponent.Alignment.START);
    }

    /**
     * Builds both sides. The fields exist, and are reachable through the getters, before the
     * init methods run.
     */
    public void init() {
        // Clearing first means a second call replaces the contents rather than appending to them.
        // It also replaces the stored fields with new ones.
        removeAll();
        VerticalLayout sourceLayout = createSide(true);
        Icon arrowIcon = new Icon(VaadinIcon.ARROW_RIGHT);
        arrowIcon.addClassName("less-contrast");
        arrowIcon.getStyle().set("margin-top", "var(--lumo-space-l)");
        VerticalLayout targetLayout = createSide(false);
        add(sourceLayout, arrowIcon, targetLayout);
        // Both columns share the spare width equally, while the arrow keeps its natural size.
        setFlexGrow(1, sourceLayout, targetLayout);
    }

    private VerticalLayout createSide(boolean source) {
        ConfigCanvasEndpoint endpoint = source ? sourceEndpoint : targetEndpoint;
        VerticalLayout layout = new VerticalLayout();
        layout.setPadding(false);
        layout.setSpacing(false);

        Icon endpointIcon = new Icon(VaadinIcon.DATABASE);
        endpointIcon.setSize("16px");
        endpointIcon.getStyle().set("margin-right", "6px");
        HorizontalLayout endpointLayout = new HorizontalLayout(endpointIcon,
                new Span(endpoint != null ? endpoint.getId() : ""));
        endpointLayout.setSpacing(false);
        endpointLayout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
        layout.add(endpointLayout);

        String tableName = source ? sourceTableName : targetTableName;
        if (tableName != null) {
            Span tableSpan = new Span(tableName);
            tableSpan.getStyle().set("font-weight", "600");
            layout.add(tableSpan);
        }

        if (source ? sourceCatalogSchemaVisible : targetCatalogSchemaVisible) {
            Select<String> catalogSelect = new Select<>();
            catalogSelect.setLabel(controller.getMessage("Catalog"));
            catalogSelect.setWidthFull();
            Select<String> schemaSelect = new Select<>();
            schemaSelect.setLabel(controller.getMessage("Schema"));
            schemaSelect.setWidthFull();
            catalogSelect.setReadOnly(readOnly);
            schemaSelect.setReadOnly(readOnly);
            if (source) {
                sourceCatalogSelect = catalogSelect;
                sourceSchemaSelect = schemaSelect;
            } else {
                targetCatalogSelect = catalogSelect;
                targetSchemaSelect = schemaSelect;
            }
            HorizontalLayout catalogSchemaLayout = new HorizontalLayout(catalogSelect, schemaSelect);
            catalogSchemaLayout.setWidthFull();
            layout.add(catalogSchemaLayout);
            // The hook runs once the selects are stored and placed in the layout, so an override
            // can read them through the getters.
            initCatalogSchemaFields(source, catalogSelect, schemaSelect);
        }

        TextField filterField = new TextField();
        filterField.setPlaceholder(controller.getMessage("Filter Tables"));
        filterField.setPrefixComponent(new Icon(VaadinIcon.SEARCH));
        filterField.setClearButtonVisible(true);
        // With lazy mode, value changes fire after the user pauses typing rather than on every
        // keystroke.
        filterField.setValueChangeMode(ValueChangeMode.LAZY);
        filterField.setWidthFull();
        filterField.setReadOnly(readOnly);
        if (source) {
            sourceFilterField = filterField;
        } else {
            targetFilterField = filterField;
        }
        HorizontalLayout filterLayout = new HorizontalLayout(filterField);
        filterLayout.setWidthFull();
        layout.add(filterLayout);
        // The hook receives the row as well, so an override can add components beside the filter.
        initFilterField(source, filterField, filterLayout);
        return layout;
    }

    /**
     * Fills the catalogs and schemas from the endpoint's database, starting on its defaults. A
     * database without catalogs (or schemas) hides that field.
     */
    protected void initCatalogSchemaFields(boolean source, Select<String> catalogSelect, Select<String> schemaSelect) {
        ConfigCanvasEndpoint endpoint = source ? sourceEndpoint : targetEndpoint;
        // A null endpoint or a failed read gives an empty list, which hides the catalog select. A
        // non-empty list implies the endpoint is not null, so reading its default below is fine.
        List<String> catalogs = readNames(endpoint, null, true);
        if (catalogs.isEmpty()) {
            catalogSelect.setVisible(false);
        } else {
            catalogSelect.setItems(catalogs);
            catalogSelect.setValue(defaultOrFirst(endpoint.getDefaultCatalog(), catalogs));
        }
        fillSchemas(endpoint, catalogSelect, schemaSelect);
        // Registered after the first fill, so the initial setValue does not fill the schemas a
        // second time.
        catalogSelect.addValueChangeListener(event -> fillSchemas(endpoint, catalogSelect, schemaSelect));
    }

    private void fillSchemas(ConfigCanvasEndpoint endpoint, Select<String> catalogSelect, Select<String> schemaSelect) {
        // When the catalog select is hidden, the schemas are read for the endpoint's default
        // catalog instead.
        String catalog = catalogSelect.isVisible() ? catalogSelect.getValue()
                : (endpoint != null ? endpoint.getDefaultCatalog() : null);
        List<String> schemas = readNames(endpoint, catalog, false);
        if (schemas.isEmpty()) {
            // The items are cleared before hiding, so a catalog that has no schemas leaves no
            // stale schema value from the previous catalog.
            schemaSelect.setItems(Collections.emptyList());
            schemaSelect.setVisible(false);
        } else {
            schemaSelect.setVisible(true);
            schemaSelect.setItems(schemas);
            // Schemas were found, so the endpoint is not null here.
            schemaSelect.setValue(defaultOrFirst(endpoint.getDefaultSchema(), schemas));
        }
    }

    /**
     * Returns an empty list when there is no endpoint, no platform, a null result or a runtime
     * failure, and logs only the failure. Null names are dropped.
     */
    private List<String> readNames(ConfigCanvasEndpoint endpoint, String catalog, boolean catalogs) {
        List<String> names = new ArrayList<>();
        IDatabasePlatform platform = endpoint != null ? endpoint.getDatabasePlatform() : null;
        if (platform != null) {
            try {
                List<String> read = catalogs ? platform.getDdlReader().getCatalogNames()
                        : platform.getDdlReader().getSchemaNames(catalog);
                if (read != null) {
                    for (String name : read) {
                        if (name != null) {
                            names.add(name);
                        }
                    }
                }
            } catch (RuntimeException e) {
                log.warn("Could not read the " + (catalogs ? "catalogs" : "schemas") + " of " + endpoint.getId(), e);
            }
        }
        // Sorts ignoring case, so "dbo", "Sales" and "audit" come out as audit, dbo, Sales.
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    /**
     * Case-insensitive match that returns the list's spelling. Example: default "PUBLIC" with
     * names audit and public gives "public". With no match it gives the first name, "audit". With
     * no names it gives null.
     */
    private static String defaultOrFirst(String defaultName, List<String> names) {
        if (defaultName != null) {
            for (String name : names) {
                if (name.equalsIgnoreCase(defaultName)) {
                    return name;
                }
            }
        }
        return names.isEmpty() ? null : names.get(0);
    }

    /**
     * Does nothing by default. Subclasses override it to react to the filter.
     */
    protected void initFilterField(boolean source, TextField filterField, HorizontalLayout filterLayout) {
    }

    public Select<String> getCatalogSelect(boolean source) {
        return source ? sourceCatalogSelect : targetCatalogSelect;
    }

    public Select<String> getSchemaSelect(boolean source) {
        return source ? sourceSchemaSelect : targetSchemaSelect;
    }

    /**
     * The catalog picked, or the endpoint's default where there is nothing to pick.
     */
    public String getSelectedCatalog(boolean source) {
        // A visible select returns its value even when that value is null. A hidden select, or one
        // never built, falls back to the endpoint's default.
        Select<String> select = getCatalogSelect(source);
        if (select != null && select.isVisible()) {
            return select.getValue();
        }
        ConfigCanvasEndpoint endpoint = source ? sourceEndpoint : targetEndpoint;
        return endpoint != null ? endpoint.getDefaultCatalog() : null;
    }

    /**
     * The schema picked, or the endpoint's default where there is nothing to pick.
     */
    public String getSelectedSchema(boolean source) {
        Select<String> select = getSchemaSelect(source);
        if (select != null && select.isVisible()) {
            return select.getValue();
        }
        ConfigCanvasEndpoint endpoint = source ? sourceEndpoint : targetEndpoint;
        return endpoint != null ? endpoint.getDefaultSchema() : null;
    }

    public String getFilter(boolean source) {
        TextField filterField = source ? sourceFilterField : targetFilterField;
        // Returns the empty string when the side has no filter field yet, and trims the typed text
        // otherwise.
        return filterField != null ? StringUtils.trimToEmpty(filterField.getValue()) : "";
    }

    public boolean areSourceCatalogSchemaFieldsVisible() {
        // True only when the source flag is set and at least one select was built and is visible.
        // For example, a database without catalogs but with schemas still gives true.
        return sourceCatalogSchemaVisible && ((sourceCatalogSelect != null && sourceCatalogSelect.isVisible())
                || (sourceSchemaSelect != null && sourceSchemaSelect.isVisible()));
    }

}
