/*
 * Builds the console form that creates, edits, bulk-edits and deletes routers, binding its fields
 * to the Router bean through a Vaadin Binder and persisting through the engine's trigger-router
 * service. initFields builds the field list. When remote metadata is turned on and a catalog list
 * can be fetched, the target catalog, schema and table become selects that refill one another in a
 * chain: group link, then catalog, then schema, then table. Otherwise they are plain text fields.
 * Focusing the router expression field opens an editor dialog chosen by the current router type,
 * and that dialog writes its result back into the field on apply. save either writes one router
 * through the binder or, in bulk mode, copies the ticked fields onto every selected router, and
 * delete removes trigger-router links and their grouplets before each router.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.BlurNotifier;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.FocusNotifier;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Label;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.ValidationException;
import com.vaadin.flow.data.provider.Query;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.SyntaxParsingException;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.route.ColumnMatchDataRouter;
import org.norsator.symmetric.route.IDataRouter;
import org.norsator.symmetric.route.JavaDataRouter;
import org.norsator.symmetric.route.LookupTableDataRouter;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.IGroupletService;
import org.norsator.symmetric.service.IRouterService;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import com.norsator.symmetric.console.ui.common.AbstractDialog;
import com.norsator.symmetric.console.ui.common.BeanShellRouterDialog;
import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.ScriptEditorBase;

/**
 * itemSet holds the routers being edited; in single mode only its first element is used.
 * newItemFlag and the inherited isBulk together choose between three modes: creating a new router,
 * editing one router, or bulk-editing several.
 */
public class RouterForm extends AbstractEditForm<Router> {

    private static final long serialVersionUID = 1L;

    /**
     * Read by RouterExpressionEditorListener each time the expression field gains focus, so the
     * dialog it opens always matches the type selected at that moment.
     */
    Select<String> routerType;

    /**
     * Stays null until loadTargetCatalogs first runs. getTargetSchemas and getTargetTables test it
     * for null, so schema and table lookups are skipped until a catalog select exists and has a
     * value.
     */
    Select<String> routerTargetCatalog;
    
    /**
     * The free-text alternative to routerTargetCatalog, bound to the same property. Which control
     * initFields creates depends on bulk mode and on whether a catalog list came back, so later
     * code null-checks both.
     */
    TextField targetCatalogName;

    /**
     * Created lazily by loadTargetSchemas; getTargetTables needs both this select and the catalog
     * select to hold values before it queries tables.
     */
    Select<String> routerTargetSchema;
    
    /**
     * The free-text alternative to routerTargetSchema, used when initFields falls back to text
     * entry.
     */
    TextField targetSchemaName;

    /**
     * Created lazily by loadTargetTables and refilled whenever the catalog or schema changes.
     */
    Select<String> routerTargetTable;
    
    /**
     * Its selected link supplies the target node group id that every metadata lookup passes to the
     * controller; with no link chosen, those lookups fail and return null.
     */
    Select<NodeGroupLink> nodeGroupLink;

    /**
     * All setup happens in the superclass; initFields later reads itemSet and newItemFlag to
     * decide which router id, if any, the expression editor receives.
     */
    public RouterForm(ConsoleController controller, Set<Router> itemSet, boolean newItemFlag) {
        super(controller, itemSet, newItemFlag);
    }

    /**
     * Builds every field and binds it by property name, so each string passed to bind must match a
     * Router bean property. The target catalog, schema and table controls are built last because
     * their lookups read nodeGroupLink and the catalog and schema selects. The field ids set here
     * are the keys that saveFieldsToRouter and getOrderedFieldIds switch on.
     */
    @Override
    public void initFields() {
        // Binding by property name requires Router.class here, so Binder can resolve the string
        // names used in each bind call below.
        binder = new Binder<>(Router.class);

        TextField routerId = new TextField();
        routerId.setId("routerId");
        routerId.setClassName("input-long");
        // An empty router id is rejected only outside bulk mode. In bulk mode saveFieldsToRouter
        // has no routerId case, so each router keeps its own id whatever this field holds.
        binder.forField(routerId).withValidator(value -> !value.equals(
                routerId.getEmptyValue()) || isBulk, controller.getMessage("%s is required.",
                        "Router Id")).bind("routerId");
        routerId.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(routerId, controller.getMessage("Router Id")));

        IConfigurationService configService = controller.getSymmetricEngine()
                .getConfigurationService();

        nodeGroupLink = new Select<>();
        // The link list is fetched once when the form is built and is not refreshed while the form
        // is open.
        nodeGroupLink.setItems(configService.getNodeGroupLinks(false));
        nodeGroupLink.setId("nodeGroupLink");
        formatComboBox(nodeGroupLink);
        nodeGroupLink.setClassName("input-long");
        binder.forField(nodeGroupLink).withValidator(value -> value != null || isBulk,
                controller.getMessage("%s is required.", "Group Link")).bind("nodeGroupLink");
        // The three lookups run in chain order because each one reads the select above it: schemas
        // need a catalog value, and tables need both a catalog and a schema value.
        nodeGroupLink.addValueChangeListener(e -> {
            loadTargetCatalogs(getTargetCatalogs());
            loadTargetSchemas(getTargetSchemas());
            loadTargetTables(getTargetTables());
        });
        nodeGroupLink.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(nodeGroupLink, controller.getMessage("Group Link")));

        IRouterService routerService = controller.getSymmetricEngine().getRouterService();
        // Only routers that report themselves configurable are offered as types; the others stay
        // out of the dropdown.
        Map<String, IDataRouter> routerMap = routerService.getRouters();
        
        final List<String> routerList = new ArrayList<>();
        for (String routerType : routerMap.keySet()) {
            if (routerMap.get(routerType).isConfigurable()) {
                routerList.add(routerType);
            }
        }
        
        // Sorting gives the dropdown a fixed alphabetical order regardless of the map's iteration
        // order.
        Collections.sort(routerList);
        
        routerType = new Select<>(routerList.toArray(new String[routerList.size()]));
        routerType.setId("routerType");
        formatComboBox(routerType);
        routerType.setClassName("input-long");
        binder.forField(routerType).withValidator(value -> value != null
                || isBulk, controller.getMessage("%s is required.", "Router Type")).bind("routerType");
        routerType.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(routerType, controller.getMessage("Router Type")));
        
        TextArea routerExpression = new TextArea();
        routerExpression.setId("routerExpression");
        routerExpression.setWidth("40em");
        routerExpression.setHeight("124px");
        binder.forField(routerExpression).bind("routerExpression");
        
        // An existing router id is passed only when editing, taken from the first element of
        // itemSet; a new item passes null. The last argument is true only for a single, existing
        // router.
        RouterExpressionEditorListener listener = new RouterExpressionEditorListener(
                routerExpression, !newItemFlag ? itemSet.iterator().next().getRouterId() : null, !isBulk && !newItemFlag);
        
        // Focus may open a dialog. Blur clears the listener's showing flag only once no dialog is
        // open, which controls whether the next focus opens one again.
        routerExpression.addFocusListener(listener.getFocusListener());
        routerExpression.addBlurListener(listener.getBlurListener());
        fieldList.add(new FormField(routerExpression, controller.getMessage("Router Expression")));
        
        Checkbox useSourceCatalogSchema = new Checkbox();
        useSourceCatalogSchema.setId("useSourceCatalogSchema");
        binder.forField(useSourceCatalogSchema).bind("useSourceCatalogSchema");
        // No listener is added in bulk mode, so there the target fields stay enabled whatever the
        // checkbox holds.
        if (!isBulk) {
            // Ticking the box disables the catalog and schema controls and unticking re-enables
            // them. Each one is null-checked because only some exist, depending on the branches
            // below; the table control is left as it is.
            useSourceCatalogSchema.addValueChangeListener(e -> {
                if (routerTargetCatalog != null) {
                    routerTargetCatalog.setEnabled(!(boolean)e.getValue());
                }
                if (targetCatalogName != null) {
                    targetCatalogName.setEnabled(!(boolean)e.getValue());
                }
                if (routerTargetSchema != null) {
                    routerTargetSchema.setEnabled(!(boolean)e.getValue());
                }
                if (targetSchemaName != null) {
                    targetSchemaName.setEnabled(!(boolean)e.getValue());
                }
            });
        }
        fieldList.add(new FormField(useSourceCatalogSchema, controller.getMessage("Use Source Catalog/Schema")));

        // This is null when the remote metadata parameter is off, when no group link is chosen
        // yet, or when the lookup throws. In each of those cases the catalog becomes a text field.
        List<String> catalogs = getTargetCatalogs();
        if (isBulk || catalogs == null) {
            targetCatalogName = new TextField();
            targetCatalogName.setId("targetCatalogName");
            targetCatalogName.setClassName("input-long");
            binder.forField(targetCatalogName).bind("targetCatalogName");
            fieldList.add(new FormField(targetCatalogName, controller.getMessage("Target Catalog")));            
        } else {
            // Creates the catalog select and fills it with a blank first entry followed by the
            // fetched names.
            loadTargetCatalogs(catalogs);
            routerTargetCatalog.setId("targetCatalogName");
            binder.forField(routerTargetCatalog).bind(
                    "targetCatalogName");
            fieldList.add(new FormField(routerTargetCatalog, controller.getMessage("Target Catalog")));
        }

        List<String> schemas = getTargetSchemas();
        // The schema select is still used whenever a catalog list exists, even if schemas is null.
        // For example, a fresh form has no catalog value, so schemas is null and the select offers
        // only the blank entry until a catalog is picked.
        if (isBulk || (catalogs == null && schemas == null)) {
            targetSchemaName = new TextField();
            targetSchemaName.setId("targetSchemaName");
            targetSchemaName.setClassName("input-long");
            binder.forField(targetSchemaName).bind("targetSchemaName");
            fieldList.add(new FormField(targetSchemaName, controller.getMessage("Target Schema")));
        } else {
            loadTargetSchemas(schemas);
            routerTargetSchema.setId("targetSchemaName");
            binder.forField(routerTargetSchema).bind(
                    "targetSchemaName");
            fieldList.add(new FormField(routerTargetSchema, controller.getMessage("Target Schema")));
        }

        // The target table and the three sync flags go into advancedFieldList instead of
        // fieldList, and saveFieldsToRouter walks both lists in bulk mode.
        advancedFieldList = new ArrayList<>();
        List<String> tables = getTargetTables();
        // The table falls back to a text field only when catalogs, schemas and tables are all
        // unavailable, or in bulk mode.
        if (isBulk || (catalogs == null && schemas == null && tables == null)) {
            TextField targetTableName = new TextField();
            targetTableName.setId("targetTableName");
            targetTableName.setClassName("input-long");
            binder.forField(targetTableName).bind("targetTableName");
            // The text table field is visible only in bulk mode; in single mode it stays bound but
            // hidden.
            targetTableName.setVisible(isBulk);
            advancedFieldList.add(new FormField(targetTableName, controller.getMessage("Target Table")));
        } else {
            loadTargetTables(tables);
            routerTargetTable.setId("targetTableName");
            binder.forField(routerTargetTable).bind(
                    "targetTableName");
            // The table select is always hidden, but it stays bound, so the table name is still
            // read and written.
            routerTargetTable.setVisible(false);
            advancedFieldList.add(new FormField(routerTargetTable, controller.getMessage("Target Table")));
        }

        Checkbox syncOnUpdate = new Checkbox();
        syncOnUpdate.setId("syncOnUpdate");
        binder.forField(syncOnUpdate).bind("syncOnUpdate");
        // All three sync checkboxes are visible only in bulk mode, and in single mode they are
        // still bound to the bean.
        syncOnUpdate.setVisible(isBulk);
        advancedFieldList.add(new FormField(syncOnUpdate, controller.getMessage("Sync on Update")));

        Checkbox syncOnInsert = new Checkbox();
        syncOnInsert.setId("syncOnInsert");
        binder.forField(syncOnInsert).bind("syncOnInsert");
        syncOnInsert.setVisible(isBulk);
        advancedFieldList.add(new FormField(syncOnInsert, controller.getMessage("Sync on Insert")));

        Checkbox syncOnDelete = new Checkbox();
        syncOnDelete.setId("syncOnDelete");
        binder.forField(syncOnDelete).bind("syncOnDelete");
        syncOnDelete.setVisible(isBulk);
        advancedFieldList.add(new FormField(syncOnDelete, controller.getMessage("Sync on Delete")));
    }
    
    /**
     * Returns null to mean "no list, use a text field". That happens when the parameter
     * console.remote.meta.data is false (its default here), or when any exception occurs, for
     * example a null link when none is selected. Null entries are removed from the list, which
     * must be mutable because loadTargetCatalogs later inserts at index 0.
     */
    protected List<String> getTargetCatalogs() {
        try {
            if (!controller.getSymmetricEngine().getParameterService().is("console.remote.meta.data", false)) {
                return null;
            }
            NodeGroupLink link = nodeGroupLink.getValue();
            List<String> catalogList = controller.getCatalogs(link.getTargetNodeGroupId());
            catalogList.removeIf(Objects::isNull);
            return catalogList;
        } catch (Exception e) {
            return null;
        }        
    }
    
    /**
     * Needs the remote metadata parameter on and a catalog already selected. If either is missing,
     * null is returned, and loadTargetSchemas then offers only the blank entry.
     */
    protected List<String> getTargetSchemas() {
        try {
            if (!controller.getSymmetricEngine().getParameterService().is("console.remote.meta.data", false)
                    || routerTargetCatalog == null || routerTargetCatalog.getValue() == null) {
                return null;
            }
            NodeGroupLink link = nodeGroupLink.getValue();
            List<String> schemaList = controller.getSchemas(link.getTargetNodeGroupId(), routerTargetCatalog.getValue());
            schemaList.removeIf(Objects::isNull);
            return schemaList;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Needs both a catalog and a schema value. The chain of null checks keeps the lookup from
     * running before the catalog and schema selects exist.
     */
    protected List<String> getTargetTables() {
        try {
            if (!controller.getSymmetricEngine().getParameterService().is("console.remote.meta.data", false)
                    || routerTargetCatalog == null || routerTargetCatalog.getValue() == null
                    || routerTargetSchema == null || routerTargetSchema.getValue() == null) {
                return null;
            }
            NodeGroupLink link = nodeGroupLink.getValue();
            List<String> tableList = controller.getTables(link.getTargetNodeGroupId(),
                    routerTargetCatalog.getValue(), routerTargetSchema.getValue());
            tableList.removeIf(Objects::isNull);
            return tableList;
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Creates the select on first use and keeps the same instance on later calls. It mutates the
     * list it is given by inserting a blank first entry, so the blank can be chosen to clear the
     * value; a null list becomes a list holding only that blank. A catalog change then refills
     * both the schema and table selects.
     */
    protected void loadTargetCatalogs(List<String> catalogs) {
        if (routerTargetCatalog == null) {
            routerTargetCatalog = new Select<>();
            routerTargetCatalog.setClassName("input-long");
        }
        if (catalogs == null) {
            catalogs = new ArrayList<>();
        }
        catalogs.add(0, "");
        routerTargetCatalog.addValueChangeListener(e -> {
            loadTargetSchemas(getTargetSchemas());
            loadTargetTables(getTargetTables());
        });
        routerTargetCatalog.setItems(catalogs);
    }

    /**
     * Works like loadTargetCatalogs, one level down: schemas ["A","B"] become items ["", "A",
     * "B"], and a schema change refills the table select.
     */
    protected void loadTargetSchemas(List<String> schemas) {
        if (routerTargetSchema == null) {
            routerTargetSchema = new Select<>();
            routerTargetSchema.setClassName("input-long");
        }
        if (schemas == null) {
            schemas = new ArrayList<>();
        }
        schemas.add(0, "");
        routerTargetSchema.addValueChangeListener(e -> loadTargetTables(getTargetTables()));
        routerTargetSchema.setItems(schemas);
    }
 
    /**
     * Last link in the chain, so no listener is added. A null list yields a select with only the
     * blank entry, and tables ["T1"] become ["", "T1"].
     */
    protected void loadTargetTables(List<String> tables) {
        if (routerTargetTable == null) {
            routerTargetTable = new Select<>();
            routerTargetTable.setClassName("input-long");
        }
        if (tables == null) {
            tables = new ArrayList<>();
        }
        tables.add(0, "");
        routerTargetTable.setItems(tables);
    }
    
    // Opens the expression editor dialog matching the selected router type when the field gains focus
    class RouterExpressionEditorListener {
        
        /**
         * Handed out through the getters and registered on the expression field by initFields.
         */
        ComponentEventListener<FocusNotifier.FocusEvent<TextArea>> focusListener;
        ComponentEventListener<BlurNotifier.BlurEvent<TextArea>> blurListener;
        
        TextArea field;
        Dialog dialog;
        /**
         * Set when a dialog opens. A blur while that dialog is still open leaves it set, so the
         * field does not reopen a dialog if it regains focus afterwards. A later blur with no open
         * dialog clears it.
         */
        boolean showing = false;
        String routerId;
        /**
         * True only for a single existing router; it is passed on to the Bean Shell dialog alone.
         */
        boolean showColumnNames;

        public RouterExpressionEditorListener(TextArea field, String routerId, boolean showColumnNames) {
            this.field = field;
            this.routerId = routerId;
            this.showColumnNames = showColumnNames;
            
            focusListener = event -> {
                if (!showing) {
                    String type = routerType.getValue();

                    // Type keys are compared as exact strings. For any other type, including null,
                    // dialog is set to null and showing stays false, so nothing opens and the next
                    // focus checks again.
                    if ("column".equals(type)) {
                        showing = true;
                        dialog = new ColumnMatchRouterDialog(field);
                    } else if ("bsh".equals(type)) {
                        showing = true;
                        // Only the Bean Shell dialog gets the controller, the router id and
                        // showColumnNames; the other three dialogs take just the field.
                        dialog = new BeanShellRouterDialog(
                                "Configure Bean Shell Router Expression",
                                "The Bean Shell router uses the Bean Shell scripting language to determine if and where data should be routed.",
                                field, controller, routerId, showColumnNames);
                    } else if ("java".equals(type)) {
                        showing = true;
                        dialog = new JavaRouterDialog(field);
                    } else if ("lookuptable".equals(type)) {
                        showing = true;
                        dialog = new LookupTableRouterDialog(field);
                    } else {
                        dialog = null;
                    }
                    
                    // The dialog field keeps the dialog created for the current type. A type with
                    // no editor of its own opens none.
                    if (dialog != null) {
                        dialog.open();
                    }
                }
            };
            
            blurListener = event -> {
                // A null dialog means the last focus chose a type with no editor, so the flag is
                // cleared right away.
                if (dialog == null || !dialog.isOpened()) {
                    showing = false;
                }
            };
        }
        
        public ComponentEventListener<FocusNotifier.FocusEvent<TextArea>> getFocusListener() {
            return focusListener;
        }

        public ComponentEventListener<BlurNotifier.BlurEvent<TextArea>> getBlurListener() {
            return blurListener;
        }
    }
    
    /**
     * Edits a column-match expression in one of two views: a grid of rows (column, operator,
     * value) or the raw text. Only one layout is visible at a time, and apply reads whichever one
     * is showing. The conversions go through getTableExpression (rows to text) and
     * setTableExpression (text to rows).
     */
    class ColumnMatchRouterDialog extends AbstractDialog {

        private static final long serialVersionUID = 1L;

        /**
         * Assigned in addComponentsToLayout and used by the constructor right after super returns.
         */
        private TextArea textField;
        
        private Grid<ColumnMatchRow> columnGrid;
        
        /**
         * Backing list shared by the grid, the add and delete buttons and setTableExpression,
         * which clears and refills the same instance.
         */
        private List<ColumnMatchRow> columnGridItems;
        
        private Binder<ColumnMatchRow> columnBinder;

        private final TextArea formField;
        
        /**
         * The expression last read from or written to the form field.
         */
        private String value;
        
        private VerticalLayout builderLayout;
        private VerticalLayout textLayout;
        
        public ColumnMatchRouterDialog(TextArea formField) {
            super(RouterForm.this.controller, "Configure Column Router Expression", null, false, (Object[]) null);
            setWidth("750px");
            this.formField = formField;
            
            // Turns the form layout's cancel shortcut off while this dialog is open and back on
            // when it closes.
            addOpenedChangeListener(event -> {
                formListener.getFormLayout().enableCancelShortcut(!event.isOpened());
            });

            cancelButton.setVisible(true);

            // Text that parses is loaded into grid rows and the builder stays visible. Text that
            // fails to parse is shown in the text view instead, so it can be corrected there.
            value = formField.getValue();
            if (value != null) {
                textField.setValue(value);
                if (validateTextField()) {
                    setTableExpression(value);
                    // Each row is read into columnBinder in turn, so afterwards the binder holds
                    // the last row.
                    for (ColumnMatchRow item : columnGridItems) {
                        columnBinder.readBean(item);
                    }
                } else {
                    builderLayout.setVisible(false);
                    textLayout.setVisible(true);
                }
            }
            
        }
        
        /**
         * Writes each row as "name operator value " and skips null parts. Rows are joined with
         * CRLF followed by "OR ". For example, rows (STATUS, =, 'A') and (REGION, !=, :NODE_ID)
         * give "STATUS = 'A' \r\nOR REGION != :NODE_ID ". With i=0, 1<2 adds the separator; with
         * i=1, 2<2 does not.
         */
        private String getTableExpression() {
            StringBuilder fullExp = new StringBuilder();
            int i = 0;
            
            for (ColumnMatchRow expression : columnGrid.getDataProvider().fetch(new Query<>()).collect(Collectors.toList())) {
                if (expression.getName() != null) {
                    fullExp.append(expression.getName() + " ");
                }
                
                if (expression.getEquality() != null) {
                    fullExp.append(expression.getEquality() + " ");
                }
                
                if (expression.getValue() != null) {
                    fullExp.append(expression.getValue() + " ");
                }
                
                if (i+1 < columnGrid.getDataProvider().fetch(new Query<>()).count()) {
                    fullExp.append("\r\nOR ");
                }
                
                i++;
            }
            
            return fullExp.toString();
        }
        
        /**
         * Each parsed expression with at least two tokens becomes one row: token 0 is the column
         * name, the operator is the equality, and token 1 is the value. Expressions with fewer
         * tokens are dropped. A syntax error shows a notification and returns false before the
         * grid is refreshed.
         */
        private boolean setTableExpression(String expression) {
            if (columnGridItems == null) {
                columnGridItems = new ArrayList<ColumnMatchRow>();
            } else {
                columnGridItems.clear();
            }            
            
            try {
                List<ColumnMatchDataRouter.Expression> expressions = new ColumnMatchDataRouter().parse(expression);
                
                for (ColumnMatchDataRouter.Expression exp : expressions) {
                    if (exp.getTokens().length >= 2) {
                        ColumnMatchRow row = new ColumnMatchRow();
                        row.setName(exp.getTokens()[0]);
                        row.setEquality(exp.getOperator());
                        row.setValue(exp.getTokens()[1]);
                        
                        columnGridItems.add(row);
                    }
                }
            } catch (SyntaxParsingException ex) {
                CommonUiUtils.notify("Invalid Router Expression");
                return false;
            }
                        
            columnGrid.setItems(columnGridItems);
            
            return true;
        }

        /**
         * Builder view: the rows are turned into text and validity comes from columnBinder, whose
         * fields are the grid editor components. Text view: validity means the text parses. Only
         * valid input is written to the form field before the base apply runs; otherwise false is
         * returned and the form field is left unchanged.
         */
        @Override
        protected boolean apply() {
            boolean valid = true;
            
            if (builderLayout.isVisible()) {
                value = getTableExpression();
                valid = columnBinder.validate().isOk();
            } else {
                value = textField.getValue();
                valid = validateTextField();
            }
            
            if (valid) {
                formField.setValue(value);
                return super.apply();
            } else {
                return false;
            }
        }

        @Override
        protected void addComponentsToLayout(VerticalLayout fieldLayout) {
            // Explains the three accepted value forms: a token picked from the list, a column name
            // prefixed with ':', or a constant.
            Span description = new Span(controller.getMessage(
                    "The column match router is used to limit when data is routed.  The first value in the table is the column name.  "
                            + "The second value can be either a token expression choosen from the drop down list, another column name preceded with a ':' character, or a constant value to compare against."));
            description.setWidth("580px");
            fieldLayout.add(description);
            
            HorizontalLayout builderButtonLayout = new HorizontalLayout();
            builderButtonLayout.setSpacing(true);
            
            Button addButton = new Button(controller.getMessage("+"));
            Button deleteButton = new Button(controller.getMessage("-"));
            Button viewAsText = new Button(controller.getMessage("View As Text"));
                        
            // A new row starts with a null name and value and the "=" operator. View As Text stays
            // disabled until an editor save validates, so incomplete rows cannot be turned into
            // text.
            addButton.addClickListener(event -> {
                if (columnGridItems == null) {
                    columnGridItems = new ArrayList<>();
                }
                columnGridItems.add(new ColumnMatchRow());
                columnGrid.setItems(columnGridItems);
                
                viewAsText.setEnabled(false);
            });
            builderButtonLayout.add(addButton);

            // Starts disabled; the selection listener below enables it whenever at least one row
            // is selected.
            deleteButton.setEnabled(false);
            deleteButton.addClickListener(event -> {
                if (!columnGrid.getSelectedItems().isEmpty()) {
                    // Only the first selected row is removed. The grid is then given the list
                    // again so the removal shows.
                    columnGridItems.remove(columnGrid.getSelectedItems().iterator().next());
                    columnGrid.setItems(columnGridItems);
                    columnGrid.getEditor().save();
                }
            });
            builderButtonLayout.add(deleteButton);
            
            viewAsText.setEnabled(false);
            // Replaces the text area with the rows rendered as text and switches to the text view.
            viewAsText.addClickListener(event -> {
                textField.setValue(getTableExpression());
                textLayout.setVisible(true);
                builderLayout.setVisible(false);
            });
            builderButtonLayout.add(viewAsText);
            
            builderLayout = new VerticalLayout();
            builderLayout.add(builderButtonLayout);
            builderLayout.setSpacing(true);
            
            textLayout = new VerticalLayout();
            textLayout.setSpacing(true);
            textLayout.setHeightFull();
            textLayout.setVisible(false);
            
            HorizontalLayout textButtonLayout = new HorizontalLayout();
            textButtonLayout.setSpacing(true);
            Button viewInBuilder = new Button("View In Builder");
            // Switches back only if the text parses, rebuilding the rows from it first; on failure
            // the text view stays and validateTextField marks the error.
            viewInBuilder.addClickListener(event -> {
                if (validateTextField()) {
                    setTableExpression(textField.getValue());
                    textLayout.setVisible(false);
                    builderLayout.setVisible(true);
                }
            });
            textButtonLayout.add(viewInBuilder);
            textLayout.add(textButtonLayout);
                        
            columnGrid = new Grid<>();
            columnGrid.setHeight("300px");
            columnGrid.setWidthFull();
            
            columnBinder = new Binder<>();
            // Attaching columnBinder to the grid editor makes edits in the three editor components
            // write into the ColumnMatchRow being edited.
            columnGrid.getEditor().setBinder(columnBinder);
             
            // Starts with a single blank item. Any typed name is added to the item set and
            // selected, so any column name can be entered.
            ComboBox<String> name = new ComboBox<>("", new String[] {""});
            name.setWidthFull();
            name.addCustomValueSetListener(event -> {
                Set<String> nameSet = name.getDataProvider().fetch(new Query<>()).collect(Collectors.toSet());
                nameSet.add(event.getDetail());
                name.setItems(nameSet);
                name.setValue(event.getDetail());
            });
            columnBinder.forField(name).asRequired(controller.getMessage("Column Name is required.")).bind(
                    ColumnMatchRow::getName, ColumnMatchRow::setName);
            columnGrid.addColumn(ColumnMatchRow::getName).setEditorComponent(name).setHeader("Column Name");
                        
            List<String> equalityList = new ArrayList<>();
            equalityList.add("=");
            equalityList.add("!=");
            equalityList.add("contains");
            equalityList.add("not contains");
            // Exactly four operators are offered and empty selection is off, so a row always
            // carries an operator.
            Select<String> equality = new Select<>(equalityList.toArray(new String[equalityList.size()]));
            equality.setEmptySelectionAllowed(false);
            equality.setWidthFull();
            columnBinder.forField(equality).bind(ColumnMatchRow::getEquality,
                    ColumnMatchRow::setEquality);
            columnGrid.addColumn(ColumnMatchRow::getEquality).setEditorComponent(equality).setHeader("").setWidth("115px");
            
            // Three token values are offered to start with. Typed values are added to this one
            // set, which lasts as long as the dialog, so a value typed for one row is offered
            // again for later rows.
            Set<String> valueSet = new HashSet<>();
            valueSet.add(":NODE_ID");
            valueSet.add(":EXTERNAL_ID");
            valueSet.add(":NODE_GROUP_ID");
            ComboBox<String> value = new ComboBox<>("", valueSet);
            value.setWidthFull();
            value.addCustomValueSetListener(event -> {
                valueSet.add(event.getDetail());
                value.setItems(valueSet);
                value.setValue(event.getDetail());
            });
            columnBinder.forField(value).asRequired(controller.getMessage("Column Value is required.")).bind(
                    ColumnMatchRow::getValue, ColumnMatchRow::setValue);
            columnGrid.addColumn(ColumnMatchRow::getValue).setEditorComponent(value).setHeader("Value");
                                    
            columnGrid.addSelectionListener(event -> {
                deleteButton.setEnabled(!event.getAllSelectedItems().isEmpty());
            });
            
            for (Grid.Column<ColumnMatchRow> column : columnGrid.getColumns()) {
                column.setResizable(true);
            }
            
            CommonUiUtils.configureEditor(columnGrid);
            // Each editor save re-validates the row, and View As Text is enabled only when the
            // validation passes.
            columnGrid.getEditor().addSaveListener(event ->
                    viewAsText.setEnabled(columnBinder.validate().isOk()));
            
            builderLayout.add(columnGrid);
            
            textField = new TextArea();
            textField.setWidthFull();
            textField.setHeight("250px");
            textLayout.add(textField);
            
            fieldLayout.add(builderLayout);
            fieldLayout.add(textLayout);
        }
        
        /**
         * One clause of the expression; equality defaults to "=" so a newly added row already has
         * an operator.
         */
        class ColumnMatchRow {
            
            private String name;
            private String equality = "=";
            private String value;

            public ColumnMatchRow() {
                
            }
            
            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public String getEquality() {
                return equality;
            }

            public void setEquality(String equality) {
                this.equality = equality;
            }

            public String getValue() {
                return value;
            }
            
            public void setValue(String value) {
                this.value = value;
            }            
        }

        /**
         * Any exception from parsing, not only syntax errors, marks the text area invalid and
         * shows a notification. Success clears the invalid mark.
         */
        boolean validateTextField() {
            try {
                new ColumnMatchDataRouter().parse(textField.getValue());
            } catch (Exception ex) {
                textField.setErrorMessage("Invalid Router Expression");
                textField.setInvalid(true);
                CommonUiUtils.notify("Invalid Router Expression");
                return false;
            }
            textField.setInvalid(false);
            return true;
        }
    }
    
    /**
     * Edits a lookup-table expression made of KEY=value lines for five parameters, in one of two
     * views: a form with one field per parameter or the raw text. apply reads whichever view is
     * showing.
     */
    class LookupTableRouterDialog extends AbstractDialog {
        
        private static final long serialVersionUID = 1L;

        private TextArea textField;
        
        private final TextArea formField;
        
        private VerticalLayout builderLayout;
        private VerticalLayout textLayout;
        
        /**
         * Keyed by the parameter names that appear in the expression text, so getTableExpression
         * and setTableExpression can look each field up by the same key.
         */
        private Map<String, TextField> formFields;
               
        /**
         * Supplies only required-field validation; no bean is read into or written from it in this
         * class.
         */
        private Binder<LookupTableExpression> lookupBinder;
       
        public LookupTableRouterDialog(TextArea formField) {
            super(RouterForm.this.controller, "Configure Lookup Table Router Expression", null, false, (Object[]) null);
            setWidth("800px");
            setHeight("620px");
            this.formField = formField;
            
            addOpenedChangeListener(event -> {
                formListener.getFormLayout().enableCancelShortcut(!event.isOpened());
            });

            fieldLayout.setHeight("510px");

            cancelButton.setVisible(true);

            // An empty form field leaves the builder blank. Text that parses fills the five
            // fields; text that fails opens the text view so it can be corrected.
            String value = formField.getValue();
            if (!value.equals(formField.getEmptyValue())) {
                textField.setValue(value);
                if (validateTextField()) {
                    setTableExpression(value);
                } else {
                    builderLayout.setVisible(false);
                    textLayout.setVisible(true);
                }
            }
        }

        /**
         * The four required parameters are always written, while ALL_NODES_VALUE is added only
         * when non-empty. For example, T, K, LK, E and a blank last field give
         * "LOOKUP_TABLE=T\r\nKEY_COLUMN=K\r\nLOOKUP_KEY_COLUMN=LK\r\nEXTERNAL_ID_COLUMN=E".
         */
        private String getTableExpression() {
            String tableExpression = String.format("%s=%s\r\n%s=%s\r\n%s=%s\r\n%s=%s",
                    "LOOKUP_TABLE", formFields.get("LOOKUP_TABLE").getValue(),
                    "KEY_COLUMN", formFields.get("KEY_COLUMN").getValue(),
                    "LOOKUP_KEY_COLUMN", formFields.get("LOOKUP_KEY_COLUMN").getValue(),
                    "EXTERNAL_ID_COLUMN", formFields.get("EXTERNAL_ID_COLUMN").getValue());
            if (!StringUtils.isEmpty(formFields.get("ALL_NODES_VALUE").getValue())) {
                tableExpression += String.format("\r\n%s=%s", "ALL_NODES_VALUE", formFields.get("ALL_NODES_VALUE").getValue());
            }

            return tableExpression;
        }

        /**
         * All five fields are overwritten, and a parameter absent from the parsed map becomes an
         * empty string, so leftovers from an earlier expression are cleared.
         */
        private boolean setTableExpression(String expression) {
            try {
                Map<String, String> expressionMap = new LookupTableDataRouter().parse(expression);

                String[] paramArray = { "LOOKUP_TABLE", "KEY_COLUMN", "LOOKUP_KEY_COLUMN",
                        "EXTERNAL_ID_COLUMN", "ALL_NODES_VALUE" };
                for (String param : paramArray) {
                    String value = expressionMap.get(param);
                    formFields.get(param).setValue(value != null ? value : "");
                }

                return true;
            } catch (SyntaxParsingException ex) {
                CommonUiUtils.notify("Invalid Router Expression");
                return false;
            }
        }

        /**
         * Builder view: validity comes from validateForm, which requires the four mandatory
         * fields. Text view: validity means the text parses. The form field is written only when
         * the input is valid.
         */
        @Override
        protected boolean apply() {
            boolean valid = true;
            String value;

            if (builderLayout.isVisible()) {
                value = getTableExpression();
                valid = validateForm();
            } else {
                value = textField.getValue();
                valid = validateTextField();
            }

            if (valid) {
                formField.setValue(value);
                return super.apply();
            }

            return false;
        }

        @Override
        protected void addComponentsToLayout(VerticalLayout fieldLayout) {
            Span description = new Span(controller.getMessage(
                    "The Lookup Table router is used to determine where data should be routed."));
            description.setWidth("720px");
            fieldLayout.add(description);

            HorizontalLayout builderButtonLayout = new HorizontalLayout();
            builderButtonLayout.setSpacing(true);

            Button viewAsText = new Button(controller.getMessage("View As Text"));

            // Switching to text requires the four required fields to be filled; otherwise
            // validateForm shows a notification and the view does not change.
            viewAsText.addClickListener(event -> {
                if (validateForm()) {
                    textField.setValue(getTableExpression());

                    textLayout.setVisible(true);
                    builderLayout.setVisible(false);
                }
            });

            builderButtonLayout.add(viewAsText);
            
            builderLayout = new VerticalLayout();
            builderLayout.setSpacing(true);
            
            builderLayout.add(builderButtonLayout);
            
            FormLayout formLayout = new FormLayout();
            // From width 0 upward the form uses two columns with labels placed above the fields.
            formLayout.setResponsiveSteps(new FormLayout.ResponsiveStep(
                    "0", 2, FormLayout.ResponsiveStep.LabelsPosition.TOP));

            lookupBinder = new Binder<>(LookupTableExpression.class);

            formFields = new HashMap<>();

            TextField lookupTable = new TextField();
            lookupTable.setWidthFull();
            lookupBinder.forField(lookupTable).asRequired(String.format("%s is required.", "LOOKUP_TABLE")).bind("lookupTable");
            formFields.put("LOOKUP_TABLE", lookupTable);

            Label lookupTableLabel = new Label("LOOKUP_TABLE");
            // The "required" style class marks the four mandatory parameters. ALL_NODES_VALUE gets
            // a plain string label and no asRequired, so it may stay blank.
            lookupTableLabel.setClassName("required");

            formLayout.addFormItem(lookupTable, lookupTableLabel);

            TextField keyColumn = new TextField();
            keyColumn.setWidthFull();
            lookupBinder.forField(keyColumn).asRequired(String.format("%s is required.", "KEY_COLUMN")).bind("keyColumn");
            formFields.put("KEY_COLUMN", keyColumn);

            Label keyColumnLabel = new Label("KEY_COLUMN");
            keyColumnLabel.setClassName("required");

            formLayout.addFormItem(keyColumn, keyColumnLabel);

            TextField lookupKeyColumn = new TextField();
            lookupKeyColumn.setWidthFull();
            lookupBinder.forField(lookupKeyColumn).asRequired(String.format("%s is required.", "LOOKUP_KEY_COLUMN")).bind("lookupKeyColumn");
            formFields.put("LOOKUP_KEY_COLUMN", lookupKeyColumn);
           
            Label lookupKeyColumnLabel = new Label("LOOKUP_KEY_COLUMN");
            lookupKeyColumnLabel.setClassName("required");

            formLayout.addFormItem(lookupKeyColumn, lookupKeyColumnLabel);

            TextField externalIdColumn = new TextField();
            externalIdColumn.setWidthFull();
            lookupBinder.forField(externalIdColumn).asRequired(String.format("%s is required.", "EXTERNAL_ID_COLUMN")).bind("externalIdColumn");
            formFields.put("EXTERNAL_ID_COLUMN", externalIdColumn);

            Label externalIdColumnLabel = new Label("EXTERNAL_ID_COLUMN");
            externalIdColumnLabel.setClassName("required");

            formLayout.addFormItem(externalIdColumn, externalIdColumnLabel);

            TextField allNodesValue = new TextField();
            allNodesValue.setWidthFull();
            lookupBinder.forField(allNodesValue).bind("allNodesValue");
            formFields.put("ALL_NODES_VALUE", allNodesValue);
            formLayout.addFormItem(allNodesValue, "ALL_NODES_VALUE");
            
            builderLayout.add(formLayout);

            textLayout = new VerticalLayout();
            textLayout.setSpacing(true);
            textLayout.setHeightFull();
            textLayout.setVisible(false);

            HorizontalLayout textButtonLayout = new HorizontalLayout();
            textButtonLayout.setSpacing(true);

            Button viewInBuilder = new Button("View In Builder");
            // The form is refilled from the text only when the text parses, so a bad expression
            // keeps the text view open.
            viewInBuilder.addClickListener(event -> {
                if (validateTextField()) {
                    setTableExpression(textField.getValue());

                    textLayout.setVisible(false);
                    builderLayout.setVisible(true);
                }
            });
            textButtonLayout.add(viewInBuilder);
            textLayout.add(textButtonLayout);

            textField = new TextArea();
            textField.setWidthFull();
            textField.setHeight("168px");
            textLayout.add(textField);

            fieldLayout.add(builderLayout, textLayout);
            fieldLayout.expand(builderLayout, textLayout);
        }
        
        /**
         * Bean type that gives lookupBinder its property names; each string passed to bind above
         * must match one of these properties.
         */
        class LookupTableExpression {
            
            private String lookupTable;
            private String keyColumn;
            private String lookupKeyColumn;
            private String externalIdColumn;
            private String allNodesValue;

            public String getLookupTable() {
                return lookupTable;
            }

            public void setLookupTable(String lookupTable) {
                this.lookupTable = lookupTable;
            }

            public String getKeyColumn() {
                return keyColumn;
            }

            public void setKeyColumn(String keyColumn) {
                this.keyColumn = keyColumn;
            }

            public String getLookupKeyColumn() {
                return lookupKeyColumn;
            }

            public void setLookupKeyColumn(String lookupKeyColumn) {
                this.lookupKeyColumn = lookupKeyColumn;
            }

            public String getExternalIdColumn() {
                return externalIdColumn;
            }

            public void setExternalIdColumn(String externalIdColumn) {
                this.externalIdColumn = externalIdColumn;
            }

            public String getAllNodesValue() {
                return allNodesValue;
            }

            public void setAllNodesValue(String allNodesValue) {
                this.allNodesValue = allNodesValue;
            }
        }

        /**
         * Only SyntaxParsingException counts as invalid here, while the column dialog's version
         * catches any Exception.
         */
        boolean validateTextField() {
            try {
                new LookupTableDataRouter().parse(textField.getValue());
            } catch (SyntaxParsingException ex) {
                textField.setErrorMessage("Invalid Router Expression");
                textField.setInvalid(true);
                CommonUiUtils.notify("Invalid Router Expression");
                return false;
            }
            textField.setInvalid(false);
            return true;
        }

        boolean validateForm() {
            boolean ret = lookupBinder.validate().isOk();
            if (!ret) {
                CommonUiUtils.notify("Invalid Router Expression");
            }
            return ret;
        }
    }
    
    /**
     * Edits Java source that becomes the body of a routeToNodes method, using a script editor that
     * can compile and validate it before the result is written back to the expression field.
     */
    class JavaRouterDialog extends AbstractDialog {
        private static final long serialVersionUID = 1L;
        private JavaCodeEditor editor;
        private TextArea field;

        /**
         * An existing value is loaded and validated at once, so any problems show when the dialog
         * opens. Clicking outside the dialog does not close it.
         */
        public JavaRouterDialog(TextArea field) {
            super(RouterForm.this.controller, "Edit Java Router");
            this.field = field;
            cancelButton.setVisible(true);
            addOpenedChangeListener(event -> {
                formListener.getFormLayout().enableCancelShortcut(!event.isOpened());
            });
            String value = field.getValue();
            if (value != null) {
                editor.setValue(value);
                editor.validate();
            }
            editor.focus();
            setCloseOnOutsideClick(false);
        }

        @Override
        protected void addButtonsToLeftOfCancel(HorizontalLayout buttonLayout) {
            // Lets the code be compiled and checked on demand, without applying it.
            Button validateButton = new Button(message("Validate"),
                    event -> editor.validate());
            buttonLayout.add(validateButton);
        }

        /**
         * Blank code is refused and false is returned. Anything else is written to the field
         * as-is, whether or not it has been validated.
         */
        @Override
        protected boolean apply() {
            String value = editor.getValue();
            if (StringUtils.isNotBlank(value)) {
                this.field.setValue(value);
                return super.apply();
            }

            return false;
        }

        @Override
        protected void addComponentsToLayout(VerticalLayout fieldLayout) {
            editor = new JavaCodeEditor();
            fieldLayout.add(new Span(controller.getMessage("Specify Java code makes routing decisions.")));
            fieldLayout.addAndExpand(editor);
        }

        /**
         * Finds routeToNodes among JavaDataRouter's public methods and registers it with the
         * editor along with the IDataRouter interface. If several methods share that name, the
         * last one returned wins, and Class.getMethods gives no fixed order.
         */
        class JavaCodeEditor extends ScriptEditorBase {
            private static final long serialVersionUID = 1L;

            public JavaCodeEditor() {
                Method[] methods = JavaDataRouter.class.getMethods();
                this.setInterfaceClasses(IDataRouter.class);
                for (Method method : methods) {
                    if (method.getName().equals("routeToNodes")) {
                        setMethod(method);
                    }
                }
            }

            /**
             * Wraps the editor text in a class JavaDataRouterExt extending AbstractDataRouter,
             * with four fixed imports and the routeToNodes signature, then compiles it through the
             * extension service. The editor text is therefore only a method body, and it must
             * return a Set of node ids as a String set.
             */
            @Override
            protected void compile() throws Exception {
                controller.getSymmetricEngine().getExtensionService()
                        .getCompiledClass(
                                "import org.norsator.symmetric.route.*;\n" +
                        "import org.norsator.symmetric.model.*;\n" +
                        "import org.norsator.symmetric.service.*;\n" +
                        "import java.util.*;\n" +
                        "public class JavaDataRouterExt extends AbstractDataRouter { \n" +
                        "   public Set<String> routeToNodes(SimpleRouterContext context, DataMetaData dataMetaData, Set<Node> nodes,\n" +
                        "      boolean initialLoad, boolean initialLoadSelectUsed, TriggerRouter triggerRouter) {\n\n" +
                        getValue() + "\n\n   }\n}\n"
                                );                        
            }

            /**
             * Counts the lines of the header that compile prepends, so the two header strings must
             * stay identical. String.split drops trailing empty strings, so the blank line that
             * ends the header is not counted and the result is 7.
             */
            @Override
            protected int countHeaderLines() {
                return ("import org.norsator.symmetric.route.*;\n" +
                        "import org.norsator.symmetric.model.*;\n" +
                        "import org.norsator.symmetric.service.*;\n" +
                        "import java.util.*;\n" +
                        "public class JavaDataRouterExt extends AbstractDataRouter { \n" +
                        "   public Set<String> routeToNodes(SimpleRouterContext context, DataMetaData dataMetaData, Set<Node> nodes,\n" +
                        "      boolean initialLoad, boolean initialLoadSelectUsed, TriggerRouter triggerRouter) {\n\n")
                        .split("\n").length;
            }
        }
    }

    /**
     * A new router starts with an empty id, which the routerId validator rejects outside bulk
     * mode. Creation and update times are both set to now, and the current console user is
     * recorded.
     */
    @Override
    protected void generateNewItem() {
        Router router = new Router();
        router.setRouterId("");
        router.setCreateTime(new Date());
        router.setLastUpdateTime(new Date());
        router.setLastUpdateBy(controller.getConsoleUser().getUserId());

        newItem = router;
    }

    /**
     * Nothing is written unless the whole binder validates. Single mode writes the bound fields
     * into the existing router, or into newItem, and saves that one router. Bulk mode instead
     * applies only the ticked fields to every router in itemSet. Both paths stamp the user and
     * time, log an event and notify formListener when one is set.
     */
    @Override
    public boolean save() {
        if (binder.validate().isOk()) {
            ITriggerRouterService triggerRouterService = controller.getSymmetricEngine()
                    .getTriggerRouterService();
            Router router;
            if (!isBulk) {
                if (!newItemFlag) {
                    try {
                        binder.writeBean(itemSet.iterator().next());
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }
                    router = itemSet.iterator().next();
                } else {
                    try {
                        binder.writeBean(newItem);
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }
                    router = newItem;
                }

                // These stamps are set after writeBean, so they override whatever values the bean
                // held.
                router.setLastUpdateBy(controller.getConsoleUser().getUserId());
                router.setLastUpdateTime(new Date());
                
                triggerRouterService.saveRouter(router);

                addEvent(newItemFlag ? "Router Created" : "Router Modified",
                        router.getRouterId());
            } else {
                // Each router is saved separately, so a failure partway through leaves the earlier
                // routers already saved.
                for (Router item : itemSet) {
                    saveFieldsToRouter(fieldList, item);
                    saveFieldsToRouter(advancedFieldList, item);

                    item.setLastUpdateBy(controller.getConsoleUser().getUserId());
                    item.setLastUpdateTime(new Date());
                    triggerRouterService.saveRouter(item);
                }

                // A single event covers the whole bulk change and carries the set of affected
                // router ids.
                addEvent("Router Modified", itemSet.stream().map(Router::getRouterId).collect(Collectors.toSet()));
            }

            if (formListener != null) {
                formListener.formSaved();
            }

            return true;
        }

        return false;
    }

    /**
     * Copies a field only when its FormField has a ticked checkbox. Fields are matched by
     * component id, and the select and the text alternative for catalog, schema and table share
     * ids, so either one feeds the same property. Ids with no case, such as routerId, or a missing
     * id (treated as "") are ignored.
     */
    private void saveFieldsToRouter(List<FormField> fields, Router router) {
        for (FormField formField : fields) {
            HasValue<?, ?> field = formField.getField();
            Checkbox checkbox = formField.getCheckbox();
            if (checkbox != null && checkbox.getValue() && field instanceof Component) {
                switch ((String) ((Component) field).getId().orElse("")) {
                case "nodeGroupLink":
                    router.setNodeGroupLink((NodeGroupLink) field.getValue());
                    break;
                case "routerType":
                    router.setRouterType((String) field.getValue());
                    break;
                case "routerExpression":
                    router.setRouterExpression((String) field.getValue());
                    break;
                case "useSourceCatalogSchema":
                    router.setUseSourceCatalogSchema((boolean) field.getValue());
                    break;
                case "targetCatalogName":
                    router.setTargetCatalogName((String) field.getValue());
                    break;
                case "targetSchemaName":
                    router.setTargetSchemaName((String) field.getValue());
                    break;
                case "targetTableName":
                    router.setTargetTableName((String) field.getValue());
                    break;
                case "syncOnUpdate":
                    router.setSyncOnUpdate((boolean) field.getValue());
                    break;
                case "syncOnInsert":
                    router.setSyncOnInsert((boolean) field.getValue());
                    break;
                case "syncOnDelete":
                    router.setSyncOnDelete((boolean) field.getValue());
                    break;
                }
            }
        }
    }

    /**
     * For each router, every trigger is checked for a trigger-router link to it. Each link's
     * grouplet entries are deleted before the link itself, and all links are gone before the
     * router is deleted. The trigger list is fetched again for every router.
     */
    @Override
    public void delete() {
        ITriggerRouterService triggerRouterService = controller.getSymmetricEngine()
                .getTriggerRouterService();
        IGroupletService groupletService = controller.getSymmetricEngine().getGroupletService();
        for (Router item : itemSet) {
            List<Trigger> triggers = triggerRouterService.getTriggers();
            for (Trigger trigger : triggers) {
                TriggerRouter triggerRouter = triggerRouterService
                        .findTriggerRouterById(trigger.getTriggerId(), item.getRouterId());
                if (triggerRouter != null) {
                    groupletService.deleteTriggerRouterGroupletsFor(triggerRouter);
                    triggerRouterService.deleteTriggerRouter(triggerRouter);
                }
            }
            triggerRouterService.deleteRouter(item);
        }
        
        // A single event lists every deleted router id.
        addEvent("Router Deleted", itemSet.stream().map(Router::getRouterId).collect(Collectors.toSet()));
     
        if (formListener != null) {
            formListener.formDeleted();
        }
    }

    /**
     * Sets the order of fields by id. In single mode, useSourceCatalogSchema comes right before
     * the catalog and schema, and the sync flags come last. In bulk mode the sync flags follow the
     * expression, and useSourceCatalogSchema moves to after the schema.
     */
    @Override
    protected List<String> getOrderedFieldIds() {
        List<String> orderedFields = new ArrayList<>();
        orderedFields.add("routerId");

        orderedFields.add("nodeGroupLink");
        orderedFields.add("routerType");
        orderedFields.add("routerExpression");
        
        if (isBulk) {
            orderedFields.add("syncOnUpdate");
            orderedFields.add("syncOnInsert");
            orderedFields.add("syncOnDelete");
        } else {
            orderedFields.add("useSourceCatalogSchema");
        }
        
        orderedFields.add("targetCatalogName");
        orderedFields.add("targetSchemaName");
        
        if (isBulk) {
            orderedFields.add("useSourceCatalogSchema");
        }
        
        orderedFields.add("targetTableName");
        
        if (!isBulk) {
            orderedFields.add("syncOnUpdate");
            orderedFields.add("syncOnInsert");
            orderedFields.add("syncOnDelete");
        }
        
        return orderedFields;
    }

    /**
     * Names the bound property that identifies a router.
     */
    @Override
    public String getKeyId() {
        return "routerId";
    }

    @Override
    public String getHelpSectionName() {
        return "_routers";
    }
}
