/*
 * Builds the Vaadin edit form for router definitions and saves its result through the
 * trigger-router service. initFields binds each input to a Router property through a Binder and
 * registers it in fieldList or advancedFieldList. save then does one of two things: it writes the
 * binder into a single router (edit, copy or create), or, in bulk mode, copies only the ticked
 * fields onto each selected router. When the console.remote.meta.data parameter is on, the target
 * catalog, schema and table inputs become selects filled from remote metadata, and chained value
 * listeners reload each level when the level above changes. Focusing the expression area opens a
 * dialog chosen by the router type, and the column, Java and lookup-table dialogs defined here
 * write their rebuilt expression back into that area when applied.
 */
package com.norsator.symmetric.console.ui.form;

import com.norsator.symmetric.console.ui.common.AbstractScriptEditor;
import com.norsator.symmetric.console.ui.common.BshSuggester;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.RouterBshDialog;
import com.norsator.symmetric.console.ui.common.RouterSubselectDialog;
import com.norsator.symmetric.console.ui.common.UIDialog;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.BlurNotifier;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.FocusNotifier;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.NativeLabel;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.page.Page;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.BinderValidationStatus;
import com.vaadin.flow.data.binder.ValidationException;
import com.vaadin.flow.data.provider.Query;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.SyntaxParsingException;
import org.norsator.symmetric.model.ColumnMatchExpression;
import org.norsator.symmetric.model.DataMetaData;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.route.IDataRouter;
import org.norsator.symmetric.route.JavaDataRouter;
import org.norsator.symmetric.route.LookupTableDataRouter;
import org.norsator.symmetric.route.SimpleRouterContext;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.IRouterService;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.slf4j.Logger;

/**
 * Form over a set of routers. The inherited flags newItemFlag and isBulk, together with itemSet,
 * decide whether one router is created, one is edited, or several are changed at once.
 */
public class RouterForm extends AbstractForm<Router> {
    
    private static final long serialVersionUID = 1L;
    /**
     * Kept as a field because the expression focus listener reads its value each time the
     * expression area gains focus.
     */
    Select<String> routerType;
    /**
     * Each target level has a select and a text alternative, and initFields adds only one of each
     * to the form. The selects stay null until loadTargetCatalogs, loadTargetSchemas or
     * loadTargetTables first builds them, so code touching them checks for null.
     */
    Select<String> routerTargetCatalog;
    TextField targetCatalogName;
    Select<String> routerTargetSchema;
    TextField targetSchemaName;
    Select<String> routerTargetTable;
    Select<NodeGroupLink> nodeGroupLink;
    /**
     * Router id as loaded for a single-item edit; save compares it with the bound id to choose
     * between rename and plain save. It stays null for new and bulk forms.
     */
    String originalId;
    
    public RouterForm(IUIController controller, Set<Router> itemSet, boolean newItemFlag, boolean deleteFlag) {
        super(controller, itemSet, newItemFlag, deleteFlag);
    }
    
    @Override
    public void initFields() {
        // Read straight from the item before the binder exists, so later edits to the id field
        // can't change it.
        if (!newItemFlag && !isBulk) {
            originalId = itemSet.iterator().next().getRouterId();
        }
        
        binder = new Binder<Router>(Router.class);
        
        TextField routerId = new TextField();
        routerId.setId("routerId");
        routerId.setClassName("input-long");
        // In bulk mode the validator accepts any value, blank included, because there a field is
        // applied only when its checkbox is ticked (see saveFieldsToRouter).
        binder.forField(routerId)
                .withValidator((value) -> !StringUtils.isBlank(value) || isBulk, 
                        controller.getMessage("%s is required.", "Router Id"))
                .bind("routerId");
        routerId.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(routerId, controller.getMessage("Router Id")));

        IConfigurationService configService = controller.getSymmetricEngine().getConfigurationService();
        nodeGroupLink = new Select<NodeGroupLink>();
        nodeGroupLink.setItems(configService.getNodeGroupLinks(false));
        nodeGroupLink.setId("nodeGroupLink");
        formatComboBox(nodeGroupLink);
        binder.forField(nodeGroupLink)
                .withValidator((value) -> value != null || isBulk, 
                        controller.getMessage("%s is required.", "Group Link"))
                .bind("nodeGroupLink");
        // Changing the link changes which target node group is queried, so all three levels are
        // reloaded. Catalogs load first because getTargetSchemas and getTargetTables read the
        // catalog and schema selects.
        nodeGroupLink.addValueChangeListener(e -> {
            loadTargetCatalogs(getTargetCatalogs());
            loadTargetSchemas(getTargetSchemas());
            loadTargetTables(getTargetTables());
        });
        nodeGroupLink.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(nodeGroupLink, controller.getMessage("Group Link")));
        
        IRouterService routerService = controller.getSymmetricEngine().getRouterService();
        // Only router types whose implementation reports isConfigurable are offered, sorted by
        // name; for keys c, a, b with b not configurable the list becomes [a, c].
        Map<String, IDataRouter> routerMap = routerService.getRouters();
        List<String> routerList = new ArrayList<String>();
        for (String routerType : routerMap.keySet()) {
            if (routerMap.get(routerType).isConfigurable()) {
                routerList.add(routerType);
            }            
        }
        Collections.sort(routerList);
        
        routerType = new Select<String>();
        routerType.setItems(routerList);
        routerType.setId("routerType");
        formatComboBox(routerType);
        binder.forField(routerType)
                .withValidator((value) -> value != null || isBulk, 
                        controller.getMessage("%s is required.", "Router Type"))
                .bind("routerType");
        routerType.setRequiredIndicatorVisible(!isBulk);
        fieldList.add(new FormField(routerType, controller.getMessage("Router Type")));
        
        TextArea routerExpression = new TextArea();
        routerExpression.setId("routerExpression");
        routerExpression.setWidth("40em");
        routerExpression.setHeight("124px");
        // The router id is passed only for an existing router, and column names are shown only
        // when a single existing router is being edited.
        RouterExpressionFocusListener listener = new RouterExpressionFocusListener(
                routerExpression, !newItemFlag ? itemSet.iterator().next().getRouterId() : null, 
                (!isBulk && !newItemFlag));
        routerExpression.addFocusListener(listener.getFocusListener());
        routerExpression.addBlurListener(listener.getBlurListener());
        // Visible for new routers, or for one existing router whose stored type takes an
        // expression; a bulk form starts with the area hidden.
        routerExpression.setVisible(newItemFlag || (!isBulk && typeHasExpression(itemSet.iterator().next().getRouterType())));
        routerExpression.setRequiredIndicatorVisible(true);       
        // Requires a non-empty expression unless the form is bulk or the text area is hidden.
        binder.forField(routerExpression)
                .withValidator((value) -> !value.isEmpty() || (isBulk || !routerExpression.isVisible()), 
                        controller.getMessage("%s is required.", "Router Expression"))
                .bind("routerExpression");
        FormField routerExpressionField = new FormField(routerExpression, controller.getMessage("Router Expression"));
        fieldList.add(routerExpressionField);
        
        // Switching to a type without an expression clears the text as well as hiding the field,
        // so a stale expression isn't saved under the new type.
        routerType.addValueChangeListener(e -> {
            if (typeHasExpression(e.getValue())) {
                routerExpressionField.setVisible(true);
            } else {
                routerExpression.clear();
                routerExpressionField.setVisible(false);
            }
        });

        Checkbox useSourceCatalogSchema = new Checkbox();
        useSourceCatalogSchema.setId("useSourceCatalogSchema");
        binder.forField(useSourceCatalogSchema).bind("useSourceCatalogSchema");
        if (!isBulk) {
            // In single mode, ticking the box clears and disables whichever catalog and schema
            // inputs exist, and unticking enables them again. The null checks are needed because
            // only one input of each pair is created, and the selects may not exist yet.
            useSourceCatalogSchema.addValueChangeListener(e -> {
                boolean enabled = (boolean)e.getValue();
                if (routerTargetCatalog != null) {
                    if (enabled) {
                        routerTargetCatalog.clear();
                    }
                    routerTargetCatalog.setEnabled(!enabled);
                }
                if (targetCatalogName != null) {
                    if (enabled) {
                        targetCatalogName.clear();
                    }
                    targetCatalogName.setEnabled(!enabled);
                }
                if (routerTargetSchema != null) {
                    if (enabled) {
                        routerTargetSchema.clear();
                    }
                    routerTargetSchema.setEnabled(!enabled);
                }
                if (targetSchemaName != null) {
                    if (enabled) {
                        targetSchemaName.clear();
                    }
                    targetSchemaName.setEnabled(!enabled);
                }
            });
        }
        fieldList.add(new FormField(useSourceCatalogSchema, controller.getMessage("Use Source Catalog/Schema")));
        
        // Catalog names are looked up before any select exists. A null list, meaning the metadata
        // parameter is off or the lookup failed, falls back to a free text field, as does bulk
        // mode.
        List<String> catalogs = getTargetCatalogs();
        if (isBulk || catalogs == null) {
            targetCatalogName = new TextField();
            targetCatalogName.setId("targetCatalogName");
            targetCatalogName.setClassName("input-long");
            binder.forField(targetCatalogName).bind("targetCatalogName");
            fieldList.add(new FormField(targetCatalogName, controller.getMessage("Target Catalog")));
        } else {
            // loadTargetCatalogs creates routerTargetCatalog. Giving it the same id as the text
            // field lets saveFieldsToRouter and getOrderedFieldIds treat either input as
            // targetCatalogName.
            loadTargetCatalogs(catalogs);
            routerTargetCatalog.setId("targetCatalogName");
            binder.forField(routerTargetCatalog).bind("targetCatalogName");
            fieldList.add(new FormField(routerTargetCatalog, controller.getMessage("Target Catalog")));
        }
        
        // Must run after the catalog block, since getTargetSchemas reads routerTargetCatalog.
        List<String> schemas = getTargetSchemas();
        // A text field is used only when neither catalogs nor schemas came back. A catalog list
        // with no schema list still yields a select holding just the empty entry.
        if (isBulk || (catalogs == null && schemas == null)) {
            targetSchemaName = new TextField();
            targetSchemaName.setId("targetSchemaName");
            targetSchemaName.setClassName("input-long");
            binder.forField(targetSchemaName).bind("targetSchemaName");
            fieldList.add(new FormField(targetSchemaName, controller.getMessage("Target Schema")));
        } else {
            loadTargetSchemas(schemas);
            routerTargetSchema.setId("targetSchemaName");
            binder.forField(routerTargetSchema).bind("targetSchemaName");
            fieldList.add(new FormField(routerTargetSchema, controller.getMessage("Target Schema")));
        }

        advancedFieldList = new ArrayList<FormField>();
        // If it's a new router, or any selected router doesn't have a Target Table name,
        // don't display this field. 
        if (!newItemFlag && !itemSet.stream().anyMatch(r -> StringUtils.isBlank(r.getTargetTableName()))) {
            // The warning icon sits beside the label. Clicking it shows a deprecation notice and
            // turns off the form's cancel shortcut while the notice is open.
            Icon warningIcon = new Icon(VaadinIcon.WARNING);
            warningIcon.setColor("orange");
            warningIcon.addClickListener(e -> {
                CommonUiUtils.notify(controller.getMessage("The \"Target Table\" field is deprecated and will "
                        + "be removed in the future. Use a table transform to rename the table instead."),
                        (opened) -> {
                            formListener.getFormLayout().enableCancelShortcut(!opened);
                });
            });
            List<String> tables = getTargetTables();
            // Same fallback rule as for schemas, extended to the table level: a text field in bulk
            // mode or when no metadata came back at any level.
            if (isBulk || (catalogs == null && schemas == null && tables == null)) {
                TextField targetTableName = new TextField();
                targetTableName.setId("targetTableName");
                targetTableName.setClassName("input-long");
                if (isBulk) {
                    targetTableName.getStyle().set("padding-left", "16px");
                }
                binder.forField(targetTableName).bind("targetTableName");
                advancedFieldList.add(new FormField(targetTableName, controller.getMessage("Target Table"), warningIcon));
            } else {
                loadTargetTables(tables);
                routerTargetTable.setId("targetTableName");
                binder.forField(routerTargetTable).bind("targetTableName");
                advancedFieldList.add(new FormField(routerTargetTable, controller.getMessage("Target Table"), warningIcon));
            }
        }

        // The three sync checkboxes are visible only in bulk mode. In single mode they stay bound,
        // so writeBean still writes whatever values they hold.
        Checkbox syncOnUpdate = new Checkbox();
        syncOnUpdate.setId("syncOnUpdate");
        binder.forField(syncOnUpdate).bind("syncOnUpdate");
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
     * Opens the helper dialog for the router type selected at the moment the expression area gains
     * focus. A flag keeps one focus from stacking a second dialog on top of an open one.
     */
    class RouterExpressionFocusListener {
        ComponentEventListener<FocusNotifier.FocusEvent<TextArea>> focusListener;
        ComponentEventListener<BlurNotifier.BlurEvent<TextArea>> blurListener;
        TextArea field;
        Dialog dialog;
        /**
         * Set when a dialog is opened and left set while the dialog is open, because blur is
         * ignored then. Focus that comes back to the area as the dialog closes therefore opens
         * nothing, and the next blur with the dialog closed clears the flag.
         */
        boolean showing = false;
        String routerId;
        boolean showColumnNames;
        
        public RouterExpressionFocusListener(TextArea field, String routerId, boolean showColumnNames) {
            this.field = field;
            this.routerId = routerId;
            this.showColumnNames = showColumnNames;
            focusListener = (e) -> {
                if (!showing) {
                    // The type is read at focus time rather than at construction, so changing the
                    // type select picks a different dialog next time.
                    String type = routerType.getValue();
                    if ("column".equals(type)) {
                        showing = true;
                        dialog = new ColumnRouterDialog(field);
                    } else if ("bsh".equals(type)) {
                        showing = true;
                        dialog = new RouterBshDialog("Configure Bean Shell Router Expression", "The Bean Shell router uses the Bean Shell scripting language to determine if and where data should be routed.", field, controller, routerId, showColumnNames);
                    } else if ("java".equals(type)) {
                        showing = true;
                        dialog = new JavaDataRouterDialog(field);
                    } else if ("lookuptable".equals(type)) {
                        showing = true;
                        dialog = new LookupTableRouterDialog(field);
                    } else if ("subselect".equals(type)) {
                        showing = true;
                        // The subselect dialog gets a fixed query prefix that selects enabled
                        // nodes of :NODE_GROUP_ID. The user's text continues the where clause
                        // after the trailing "and".
                        dialog = new RouterSubselectDialog("Configure Subselect Router Expression",
                                "select c.node_id from sym_node c where c.node_group_id = :NODE_GROUP_ID and c.enabled = 1 and",
                                field, controller, routerId, showColumnNames);
                    } else {
                        // Any other type gets no dialog and leaves the flag unset, so the area
                        // acts as a plain text input.
                        dialog = null;
                    }
                    if (dialog != null) {
                        dialog.open();
                    }
                }
            };
            blurListener = (e) -> {
                // The flag is cleared only if no dialog was made or the last one has closed.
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
     * Returns false for exactly five type names: audit, csv, default, tps and dbf. Any other
     * value, null included, counts as taking an expression.
     */
    protected boolean typeHasExpression(String type) {
        return !"audit".equals(type) && !"csv".equals(type) && !"default".equals(type) &&
                !"tps".equals(type) && !"dbf".equals(type);
    }
    
    /**
     * Returns the target node group's catalog names, with nulls removed, but only when
     * console.remote.meta.data is on (off by default). Any exception is swallowed and gives null,
     * including the one thrown when no link is selected yet; callers read null as no metadata.
     */
    protected List<String> getTargetCatalogs() {
        try {
            if (controller.getSymmetricEngine().getParameterService().is("console.remote.meta.data", false)) {
                NodeGroupLink link = nodeGroupLink.getValue();
                List<String> catalogList = controller.getCatalogs(link.getTargetNodeGroupId());
                catalogList.removeIf(Objects::isNull);
                return catalogList;
            }
        } catch (Exception e) {}
        
        return null;
    }
    
    /**
     * Needs a catalog select with a chosen value; without one it returns null without asking the
     * controller.
     */
    protected List<String> getTargetSchemas() {
        try {
            if (controller.getSymmetricEngine().getParameterService().is("console.remote.meta.data", false) &&
                    (routerTargetCatalog != null && routerTargetCatalog.getValue() != null)) {
                NodeGroupLink link = nodeGroupLink.getValue();
                List<String> schemaList = controller.getSchemas(link.getTargetNodeGroupId(), routerTargetCatalog.getValue());
                schemaList.removeIf(Objects::isNull);
                return schemaList;
            }
        } catch (Exception e) {}
        
        return null;
    }
    
    /**
     * Needs both a chosen catalog and a chosen schema before it queries tables for that pair.
     */
    protected List<String> getTargetTables() {
        try {
            if (controller.getSymmetricEngine().getParameterService().is("console.remote.meta.data", false) &&
                    (routerTargetCatalog != null && routerTargetCatalog.getValue() != null) &&
                    (routerTargetSchema != null && routerTargetSchema.getValue() != null)) {
                NodeGroupLink link = nodeGroupLink.getValue();
                List<String> tableList = controller.getTables(link.getTargetNodeGroupId(),
                        routerTargetCatalog.getValue(), routerTargetSchema.getValue());
                tableList.removeIf(Objects::isNull);
                return tableList;
            }
        } catch (Exception e) {}
        
        return null;
    }
    
    /**
     * Builds the catalog select and registers its listener on the first call only; later calls
     * just replace its items. An empty string is inserted at index 0 as a blank choice, so
     * ["C1","C2"] becomes ["","C1","C2"]. The passed list is modified in place, and a null list
     * becomes one holding only the blank entry.
     */
    protected void loadTargetCatalogs(List<String> catalogs) {
        if (routerTargetCatalog == null) {
            routerTargetCatalog = new Select<String>();
            routerTargetCatalog.addValueChangeListener(e -> {
                // Schemas reload before tables because getTargetTables reads the schema select.
                loadTargetSchemas(getTargetSchemas());
                loadTargetTables(getTargetTables());
            });
        }
        if (catalogs == null) {
            catalogs = new ArrayList<>();
        }
        catalogs.add(0, "");
        routerTargetCatalog.setItems(catalogs);
    }

    /**
     * Same create-once pattern as the catalog select; a schema change reloads the table level.
     */
    protected void loadTargetSchemas(List<String> schemas) {
        if (routerTargetSchema == null) {
            routerTargetSchema = new Select<String>();
            routerTargetSchema.addValueChangeListener(e -> {
                loadTargetTables(getTargetTables());
            });
        }
        if (schemas == null) {
            schemas = new ArrayList<>();
        }
        schemas.add(0, "");
        routerTargetSchema.setItems(schemas);
    }

    /**
     * The table select gets no listener, since no level depends on it.
     */
    protected void loadTargetTables(List<String> tables) {
        if (routerTargetTable == null) {
            routerTargetTable = new Select<String>();
        }
        if (tables == null) {
            tables = new ArrayList<>();
        }
        tables.add(0, "");
        routerTargetTable.setItems(tables);
    }
    
    @Override
    protected void generateNewItem() {
        // A new router starts with an empty id, both timestamps set to now, and the current
        // console user as last updater. save also calls this to prepare the target of a
        // save-as-copy.
        Router newItem = new Router();
        newItem.setRouterId("");
        newItem.setCreateTime(new Date());
        newItem.setLastUpdateTime(new Date());
        newItem.setLastUpdateBy(controller.getConsoleUser().getUserId());
        this.newItem = newItem;
    }
    
    @Override
    @SuppressWarnings("unlikely-arg-type")
    public boolean save(boolean saveAsCopy) {
        // Nothing is written unless every binder validator passes; otherwise the method returns
        // false.
        BinderValidationStatus<Router> validate = binder.validate();
        if (validate.isOk()) {
            ITriggerRouterService triggerRouterService = controller.getSymmetricEngine().getTriggerRouterService();
            if (!isBulk) {
                Router router;
                if (!newItemFlag) {
                    try {
                        // For a copy, the form is written into a separate newItem, created on
                        // first use, so the loaded router object keeps its values and
                        // saveRouterAsCopy persists the copy.
                        if (saveAsCopy) {
                            if (newItem == null) {
                                generateNewItem();
                            }
                            binder.writeBean(newItem);
                        } else {
                            binder.writeBean(itemSet.iterator().next());
                        }
                    } catch (ValidationException e) {
                        // A write failure shows only a notice; the steps below still run.
                        CommonUiUtils.notify("Failed to write to bean");
                    }
                    router = saveAsCopy ? newItem : itemSet.iterator().next();
                    router.setLastUpdateBy(controller.getConsoleUser().getUserId());
                    router.setLastUpdateTime(new Date());
                    if (saveAsCopy) {
                        triggerRouterService.saveRouterAsCopy(router);
                    } else {
                        // A changed id on an existing router goes through renameRouter with the
                        // old id: loaded as R1 and edited to R2, this calls renameRouter("R1",
                        // router). An unchanged id calls saveRouter instead.
                        if (originalId != null && !originalId.equals(router.getRouterId())) {
                            triggerRouterService.renameRouter(originalId, router);
                        } else {
                            triggerRouterService.saveRouter(router);
                        }
                    }
                } else {
                    try {
                        binder.writeBean(newItem);
                    } catch (ValidationException e) {
                        CommonUiUtils.notify("Failed to write to bean");
                    }

                    router = newItem;
                    router.setLastUpdateBy(controller.getConsoleUser().getUserId());
                    router.setLastUpdateTime(new Date());
                    triggerRouterService.saveRouter(router);
                }
                // The event is labelled Created or Modified by newItemFlag, so a save-as-copy of
                // an existing router is recorded as Modified under the copy's id.
                addEvent(newItemFlag ? "Router Created" : "Router Modified", router.getRouterId());
            } else {
                // In bulk mode the binder isn't written. Each selected router receives only the
                // fields ticked in either list, then new audit values, and is then saved on its
                // own.
                for (Router r: itemSet) {
                    saveFieldsToRouter(fieldList, r);
                    saveFieldsToRouter(advancedFieldList, r);
                    r.setLastUpdateBy(controller.getConsoleUser().getUserId());
                    r.setLastUpdateTime(new Date());
                    triggerRouterService.saveRouter(r);
                }
                // One event covers the whole bulk change and carries the set of router ids.
                addEvent("Router Modified", itemSet.stream().map(Router::getRouterId).collect(Collectors.toSet()));
            }
            // The listener is optional; save still returns true without it.
            if (formListener != null) {
                formListener.formSaved();
            }
            return true;
        }
        return false;
    }
    
    /**
     * Copies a field's value onto the router only when its FormField has a checkbox and that box
     * is ticked. Matching is by component id, which is why the target selects reuse the text-field
     * ids. Components without an id, or with an id not in the switch, are skipped, and the casts
     * assume each id's value type, such as Boolean for checkboxes.
     */
    private void saveFieldsToRouter(List<FormField> fields, Router router) {
        for (FormField displayField : fields) {
            HasValue<?, ?> field = displayField.getField();
            Checkbox checkbox = displayField.getCheckbox();
            if (checkbox != null && checkbox.getValue() && field instanceof Component) {
                switch (((Component)field).getId().orElse("")) {
                    case "nodeGroupLink":
                        router.setNodeGroupLink((NodeGroupLink)field.getValue());
                        break;
                    case "routerType":
                        router.setRouterType((String)field.getValue());
                        break;
                    case "routerExpression":
                        router.setRouterExpression((String)field.getValue());
                        break;
                    case "useSourceCatalogSchema":
                        router.setUseSourceCatalogSchema((Boolean)field.getValue());
                        break;
                    case "targetCatalogName":
                        router.setTargetCatalogName((String)field.getValue());
                        break;
                    case "targetSchemaName":
                        router.setTargetSchemaName((String)field.getValue());
                        break;
                    case "targetTableName":
                        router.setTargetTableName((String)field.getValue());
                        break;
                    case "syncOnUpdate":
                        router.setSyncOnUpdate((Boolean)field.getValue());
                        break;
                    case "syncOnInsert":
                        router.setSyncOnInsert((Boolean)field.getValue());
                        break;
                    case "syncOnDelete":
                        router.setSyncOnDelete((Boolean)field.getValue());
                        break;
                }
            }
        }
    }

    @Override
    public void delete() {
        // Deletes each selected router in turn, records one event with all their ids, then
        // notifies the listener if one is set.
        ITriggerRouterService triggerRouterService = controller.getSymmetricEngine().getTriggerRouterService();
        for (Router router : itemSet) {
            triggerRouterService.deleteRouter(router);
        }
        addEvent("Router Deleted", itemSet.stream().map(Router::getRouterId).collect(Collectors.toSet()));
        if (formListener != null) {
            formListener.formDeleted();
        }
    }

    @Override
    protected List<String> getOrderedFieldIds() {
        // The order differs by mode. Bulk puts the sync checkboxes right after the expression and
        // useSourceCatalogSchema after the schema; single mode puts useSourceCatalogSchema before
        // the catalog and the sync checkboxes last.
        List<String> orderedFields = new ArrayList<String>();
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
        orderedFields.add("targetTableName");  // Not displayed in UI for new router
        if (!isBulk) {
            orderedFields.add("syncOnUpdate");
            orderedFields.add("syncOnInsert");
            orderedFields.add("syncOnDelete");
        }
        return orderedFields;
    }

    @Override
    public String getKeyId() {
        // Matches the id given to the router id text field in initFields.
        return "routerId";
    }
    
    @Override
    public String getHelpSectionName() {
        return "_routers";
    }
    
    /**
     * Edits a column-match expression either as grid rows of column, operator and value or as raw
     * text, with one of builderLayout and textLayout visible at a time. apply writes the result
     * into the form's expression area.
     */
    class ColumnRouterDialog extends UIDialog {
        private static final long serialVersionUID = 1L;
        private TextArea textField;
        private Grid<ColumnExpression> columnGrid;
        private List<ColumnExpression> columnGridItems;
        private Binder<ColumnExpression> columnBinder;
        private final TextArea formField;
        /**
         * Holds the expression taken from the form on open, and the expression built or typed when
         * apply runs.
         */
        private String value;
        private VerticalLayout builderLayout;
        private VerticalLayout textLayout;
        
        public ColumnRouterDialog(TextArea field) {
            // textField, the grid, its binder and both layouts are assigned in
            // addComponentsToLayout, and the statements below need them to be set by the time they
            // run.
            super(RouterForm.this.controller, "Configure Column Router Expression", null, false, (Object[])null);
            this.setWidth("900px");
            this.formField = field;
            // While the dialog is open the form's cancel shortcut is off; it is restored when the
            // dialog closes.
            this.addOpenedChangeListener(e -> {
                formListener.getFormLayout().enableCancelShortcut(!e.isOpened());
            });
            cancelButton.setVisible(true);
            
            value = field.getValue();
            // Text that parses fills the grid. Text that doesn't is shown in the text view
            // instead, so it can be corrected before switching back to the builder.
            if (value != null) {
                textField.setValue(value);
                if (validateTextField()) {
                    setTableExpression(value);
                    // Each parsed row is read into the shared editor binder in turn, so the last
                    // row's values end up in the binder.
                    for (ColumnExpression item : columnGridItems) {
                        columnBinder.readBean(item);
                    }
                } else {
                    builderLayout.setVisible(false);
                    textLayout.setVisible(true);
                }
            }
        }

        /**
         * Joins the rows in grid order as "name operator value " and puts "\r\nOR " between rows;
         * null parts are skipped. Rows (STATUS, =, A) and (REGION, !=, :NODE_ID) give "STATUS = A
         * \r\nOR REGION != :NODE_ID ", and an empty grid gives "".
         */
        private String getTableExpression() {
            StringBuilder fullExp = new StringBuilder();
            int i = 0;
            for (ColumnExpression expression : columnGrid.getDataProvider()
                    .fetch(new Query<>())
                    .collect(Collectors.toList())) {
                if (expression.getName() != null) {
                    fullExp.append(expression.getName() + " ");
                }
                if (expression.getEquality() != null) {
                    fullExp.append(expression.getEquality() + " ");
                }
                if (expression.getValue() != null) {
                    fullExp.append(expression.getValue() + " ");
                }
                // The row count is fetched again for each row, and comparing it with the index
                // leaves the separator off the last row.
                if (i + 1 < columnGrid.getDataProvider().fetch(new Query<>()).count()) {
                    fullExp.append("\r\nOR ");
                }
                i++;
            }
            return fullExp.toString();
        }
        
        /**
         * Rebuilds the row list from the expression, reusing the existing list if there is one. A
         * parse failure shows a notice, returns false and skips setItems, so the grid isn't given
         * the new rows.
         */
        private boolean setTableExpression(String expression) {
            if (columnGridItems == null) {
                columnGridItems = new ArrayList<>();
            } else {
                columnGridItems.clear();
            }
            try {
                List<ColumnMatchExpression> expressions = ColumnMatchExpression.parse(expression);
                for (ColumnMatchExpression exp : expressions) {
                    // Expressions with fewer than two tokens have no value part and are dropped
                    // from the builder.
                    if (exp.getTokens().length >= 2) {
                        ColumnExpression row = new ColumnExpression();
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
        
        @Override
        protected boolean apply() {
            // The builder view builds the text from the rows and is valid when the editor's binder
            // validates. The text view is valid when its text parses. Only a valid result reaches
            // the form field and the base apply.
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
            }
            return false;
        }
        
        @Override
        protected void addComponentsToLayout(VerticalLayout fieldLayout) {
            Span description = new Span(controller.getMessage("The column match router is used to limit when data "
                    + "is routed.  The first value in the table is the column name.  "
                    + "The second value can be either a token expression choosen from the drop down list, another "
                    + "column name preceded with a ':' character, or a constant value to compare against."));
            description.setWidth("580px");
            fieldLayout.add(description);
            
            HorizontalLayout builderButtonLayout = new HorizontalLayout();
            builderButtonLayout.setSpacing(true);

            Button addButton = new Button(controller.getMessage("+"));
            Button deleteButton = new Button(controller.getMessage("-"));
            Button viewAsText = new Button(controller.getMessage("View As Text"));

            // A new row starts with "=" as operator. View As Text is disabled until an editor save
            // passes validation, so an incomplete row can't be turned into text.
            addButton.addClickListener(e -> {
                if (columnGridItems == null) {
                    columnGridItems = new ArrayList<>();
                }
                columnGridItems.add(new ColumnExpression());
                columnGrid.setItems(columnGridItems);
                viewAsText.setEnabled(false);
            });
            builderButtonLayout.add(addButton);
            
            deleteButton.setEnabled(false);
            // Removes only the first selected row and then saves the grid editor.
            deleteButton.addClickListener(e -> {
                if (!columnGrid.getSelectedItems().isEmpty()) {
                    columnGridItems.remove(columnGrid.getSelectedItems().iterator().next());
                    columnGrid.setItems(columnGridItems);
                    columnGrid.getEditor().save();
                }
            });
            builderButtonLayout.add(deleteButton);
            
            viewAsText.setEnabled(false);
            // Copies the current rows into the text area without validating them, then swaps the
            // views.
            viewAsText.addClickListener(e -> {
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
            // Returns to the builder only if the text parses; the rows are then rebuilt from that
            // text.
            viewInBuilder.addClickListener(e -> {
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
            // The grid editor and the dialog share columnBinder, so validating it checks the row
            // currently bound in the editor.
            columnGrid.getEditor().setBinder(columnBinder);
            
            // Starts with a blank label and a single empty item. A typed name not in the list is
            // added to the items and selected, so columns not offered can still be entered.
            ComboBox<String> name = new ComboBox<String>("", "");
            name.setWidthFull();
            name.addCustomValueSetListener(e -> {
                Set<String> nameSet = name.getDataProvider().fetch(new Query<>()).collect(Collectors.toSet());
                nameSet.add(e.getDetail());
                name.setItems((item, filter) -> {
                    return !CommonUiUtils.isFilteredOut(item, filter);
                }, nameSet);
                name.setValue(e.getDetail());
            });
            // A row needs a column name before the editor's binder validates.
            columnBinder.forField(name)
                    .asRequired(controller.getMessage("Column Name is required."))
                    .bind(ColumnExpression::getName, ColumnExpression::setName);
            columnGrid.addColumn(ColumnExpression::getName)
                    .setEditorComponent(name).setHeader("Column Name");
            
            // The operators offered in the editor. The select disallows an empty choice, and new
            // rows default to "=".
            List<String> equalityList = new ArrayList<>();
            equalityList.add("=");
            equalityList.add("!=");
            equalityList.add("contains");
            equalityList.add("ends with");
            equalityList.add("has");
            equalityList.add("starts with");
            equalityList.add("not contains");
            equalityList.add("not ends with");
            equalityList.add("not has");
            equalityList.add("not starts with");
            Select<String> equality = new Select<String>();
            equality.setItems(equalityList);
            equality.setEmptySelectionAllowed(false);
            equality.setWidthFull();
            columnBinder.forField(equality)
                    .bind(ColumnExpression::getEquality, ColumnExpression::setEquality);
            columnGrid.addColumn(ColumnExpression::getEquality)
                    .setEditorComponent(equality).setHeader("").setWidth("165px").setFlexGrow(0);
            
            // Suggested values are node tokens, kept in insertion order. Custom values are added
            // to this same set, so they stay offered to later rows while the dialog lives.
            Set<String> valueSet = new LinkedHashSet<>();
            valueSet.add(":NODE_ID");
            valueSet.add(":SOURCE_NODE_ID");
            valueSet.add(":EXTERNAL_ID");
            valueSet.add(":SOURCE_EXTERNAL_ID");
            valueSet.add(":NODE_GROUP_ID");
            valueSet.add(":SOURCE_NODE_GROUP_ID");
            ComboBox<String> value = new ComboBox<String>("");
            value.setItems((item, filter) -> {
                return !CommonUiUtils.isFilteredOut(item, filter);
            }, valueSet);
            value.setWidthFull();
            value.addCustomValueSetListener(e -> {
                valueSet.add(e.getDetail());
                value.setItems((item, filter) -> {
                    return !CommonUiUtils.isFilteredOut(item, filter);
                }, valueSet);
                value.setValue(e.getDetail());
            });
            columnBinder.forField(value)
                    .asRequired(controller.getMessage("Column Value is required."))
                    .bind(ColumnExpression::getValue, ColumnExpression::setValue);
            columnGrid.addColumn(ColumnExpression::getValue)
                    .setEditorComponent(value).setHeader("Value");

            columnGrid.addSelectionListener(e -> {
                // Delete is enabled only while a row is selected.
                deleteButton.setEnabled(!e.getAllSelectedItems().isEmpty());
            });
            
            for (Grid.Column<ColumnExpression> column : columnGrid.getColumns()) {
                column.setResizable(true);
            }

            CommonUiUtils.configureEditor(columnGrid);
            // After each editor save, View As Text is enabled only if the editor's binder
            // validates.
            columnGrid.getEditor().addSaveListener(e -> {
                viewAsText.setEnabled(columnBinder.validate().isOk());
            });
            builderLayout.add(columnGrid);

            textField = new TextArea();
            textField.setWidthFull();
            textField.setHeight("250px");
            textLayout.add(textField);

            fieldLayout.add(builderLayout);
            fieldLayout.add(textLayout);
        }
        
        /**
         * Parses the raw text and treats any exception as invalid: it marks the area with an
         * error, shows a notice and returns false. A successful parse clears the error mark.
         */
        boolean validateTextField() {
            try {
                ColumnMatchExpression.parse(textField.getValue());
            } catch(Exception ex) {
                textField.setErrorMessage("Invalid Router Expression");
                textField.setInvalid(true);
                CommonUiUtils.notify("Invalid Router Expression");
                return false;
            }
            textField.setInvalid(false);
            return true;
        }

        /**
         * Row bean for the grid editor. equality starts as "=" so new rows carry an operator
         * before one is picked.
         */
        class ColumnExpression {

            private String name;
            
            private String equality = "=";
            
            private String value;

            public ColumnExpression() {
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
    }

    /**
     * Dialog that edits Java routing code in a script editor, offers menus of variables and
     * snippets to insert, and puts non-blank code into the form's expression area when applied.
     */
    class JavaDataRouterDialog extends UIDialog {
        private static final long serialVersionUID = 1L;
        private Editor editor;
        private TextArea field;
        private HorizontalLayout menuLayout;

        public JavaDataRouterDialog(final TextArea field) {
            super(RouterForm.this.controller, "Edit Java Router", null, false, (Object[])null);
            setResizable(true);
            // Size is set later, when the browser reports its window: an inner size of 1600 by 900
            // gives a 1400px by 800px dialog.
            UI.getCurrent().getPage().retrieveExtendedClientDetails((Page.ExtendedClientDetailsReceiver)e -> {
                setWidth((e.getWindowInnerWidth() - 200) + "px");
                setHeight(e.getWindowInnerHeight() - 100 + "px");
            });
            // editor is created in addComponentsToLayout, which has to have run by this point.
            this.editor.setSizeFull();
            this.field = field;
            cancelButton.setVisible(true);
            this.addOpenedChangeListener(e -> {
                formListener.getFormLayout().enableCancelShortcut(!e.isOpened());
            });
            
            String value = field.getValue();
            // Existing code is loaded as is. An empty field instead gets a starter body that
            // builds an empty node set and returns it.
            if (value != null && !value.isEmpty()) {
                editor.getEditor().setValue(value);
            } else if (value == null || value.isEmpty()) {
                editor.getEditor().replaceTextAtCurrentSelection(
                        "Set<String> routeToNodes = new HashSet<String>();\r\n"
                                + "return routeToNodes;");
            }
            
            editor.focus();
            // Clicking outside the dialog doesn't close it.
            setCloseOnOutsideClick(false);
        }
        
        /**
         * Builds the Variables and Snippets menus and attaches a suggester to the editor. Both
         * maps are hash maps, so their keys are sorted first to give the menus alphabetical order.
         */
        protected HorizontalLayout generateMenuLayout() {            
            menuLayout = new HorizontalLayout();
            MenuBar variableMenu = new MenuBar();
            MenuItem builtInVariables = variableMenu.addItem(controller.getMessage("Variables"));
            builtInVariables.add(UiUtils.getDropdownIcon());
            // Keys are display labels in the form "name - Type", and values are the types passed
            // to BshSuggester.
            Map<String, Class<?>> builtInVariableMap = new HashMap<>();
            builtInVariableMap.put(controller.getMessage("context - SimpleRouterContext"), SimpleRouterContext.class);
            builtInVariableMap.put(controller.getMessage("dataMetaData - DataMetaData"), DataMetaData.class);
            builtInVariableMap.put(controller.getMessage("engine - ISymmetricEngine"), ISymmetricEngine.class);
            builtInVariableMap.put(controller.getMessage("initialLoad - boolean"), boolean.class);
            builtInVariableMap.put(controller.getMessage("initialLoadSelectUsed - boolean"), boolean.class);
            builtInVariableMap.put(controller.getMessage("log - Logger"), Logger.class);
            builtInVariableMap.put(controller.getMessage("nodes - Set<Node>"), Set.class);
            builtInVariableMap.put(controller.getMessage("triggerRouter - TriggerRouter"), TriggerRouter.class);
            List<String> variables = new ArrayList<>(builtInVariableMap.keySet());
            Collections.sort(variables);
            for (String variable: variables) {
                builtInVariables.getSubMenu().addItem(variable, event -> {
                    String text = editor.getEditor().getValue();
                    MenuItem item = event.getSource();
                    // Inserts only the text before the first space, so "engine - ISymmetricEngine"
                    // inserts "engine"; this relies on the label keeping that space.
                    String selected = item.getText().substring(0, item.getText().indexOf(" "));
                    // Into an empty editor the text is set as the whole value; otherwise it
                    // replaces the current selection.
                    if (StringUtils.isNotEmpty(text)) {
                        editor.getEditor().replaceTextAtCurrentSelection(selected);
                    } else {
                        editor.getEditor().setValue(selected);
                    }
                });
            }
            menuLayout.add(variableMenu);
            
            MenuBar snippetsMenu = new MenuBar();
            MenuItem snippets = snippetsMenu.addItem(controller.getMessage("Snippets"));
            snippets.add(UiUtils.getDropdownIcon());
            Map<String, Class<?>> snippetsMap = new HashMap<>();
            snippetsMap.put(controller.getMessage("addNodeId(nodeId, routeToNodes, nodes);"), String.class);
            snippetsMap.put(controller.getMessage("Map<String, String> map = getDataMap(dataMetaData, symmetricDialect);"), String.class);
            snippetsMap.put(controller.getMessage("Map<String, Object> map = getDataObjectMap(dataMetaData, symmetricDialect, true);"), String.class);
            snippetsMap.put(controller.getMessage("toNodeIds(nodes, routeToNodes);"), String.class);
            snippetsMap.put(controller.getMessage("toExternalIds(nodes);"), String.class);
            List<String> snippetList = new ArrayList<>(snippetsMap.keySet());
            Collections.sort(snippetList);
            for (String snippet: snippetList) {
                snippets.getSubMenu().addItem(snippet, event -> {
                    String text = editor.getEditor().getValue();
                    MenuItem item = event.getSource();
                    // Snippets are inserted verbatim, using the same empty-versus-selection rule
                    // as the variables.
                    String selected = item.getText();
                    if (StringUtils.isNotEmpty(text)) {
                        editor.getEditor().replaceTextAtCurrentSelection(selected);
                    } else {
                        editor.getEditor().setValue(selected);
                    }
                });
            }
            menuLayout.add(snippetsMenu);
            
            // The suggester runs on each editor value change and uses the same variable-to-type
            // map as the menu.
            editor.getEditor().addValueChangeListener(new BshSuggester(editor.getEditor(), builtInVariableMap));
            
            return menuLayout;
        }

        @Override
        protected void addButtonsToLeftOfCancel() {
            // Adds a footer button that runs the editor's validate on demand, independently of
            // apply.
            Button validateButton = new Button(message("Validate"), (e)-> {
                editor.validate();
            });
            
            getFooter().add(validateButton);
        }

        @Override
        protected boolean apply() {
            // Blank code is refused: the form field is left unchanged and apply returns false.
            String value = editor.getValue();
            if (StringUtils.isNotBlank(value)) {
                field.setValue(value);
                return super.apply();
            }
            return false;
        }
        
        @Override
        protected void addComponentsToLayout(VerticalLayout fieldLayout) {
            editor = new Editor();
            editor.setWidthFull();
            editor.setHeight("600px");
            editor.setWidth("600px");

            fieldLayout.add(new Span(controller.getMessage("The specified Java code will be used to make routing decisions.")));
            fieldLayout.addAndExpand(generateMenuLayout());

            fieldLayout.addAndExpand(editor);

        }

        
        /**
         * Script editor for the body of a routeToNodes method. It compiles the user's code wrapped
         * inside a full JavaDataRouter subclass.
         */
        class Editor extends AbstractScriptEditor {
            private static final long serialVersionUID = 1L;

            public Editor() {
                // Keeps a routeToNodes method found on JavaDataRouter by reflection; if several
                // match, the last one in getMethods order wins. IDataRouter is registered as the
                // interface.
                Method[] methods = JavaDataRouter.class.getMethods();
                this.setInterfaceClasses(IDataRouter.class);
                for (Method method : methods) {
                    if (method.getName().equals("routeToNodes")) {
                        this.setMethod(method);
                    }
                }
            }

            @Override
            protected void compile() throws Exception {
                JavaDataRouterDialog.this.controller.getSymmetricEngine().getExtensionService()
                        .getCompiledClass(prefix + getValue() + postfix);
            }

            @Override
            protected int countHeaderLines() {
                // split drops trailing empty strings, so the blank line that ends the prefix isn't
                // counted and the result is 7.
                return prefix.split("\n").length;
            }

            /**
             * User code becomes the body of routeToNodes in a class extending JavaDataRouter. The
             * method's parameters are context, dataMetaData, nodes, initialLoad,
             * initialLoadSelectUsed and triggerRouter, which match names offered in the Variables
             * menu, and four wildcard imports make their types and java.util visible.
             */
            String prefix = "import org.norsator.symmetric.route.*;\n" + 
                    "import org.norsator.symmetric.model.*;\n" + 
                    "import org.norsator.symmetric.service.*;\n" + 
                    "import java.util.*;\n" + 
                    "public class JavaDataRouterExt extends JavaDataRouter { \n" + 
                    "   public Set<String> routeToNodes(SimpleRouterContext context, DataMetaData dataMetaData, Set<Node> nodes,\n" + 
                    "      boolean initialLoad, boolean initialLoadSelectUsed, TriggerRouter triggerRouter) {\n" + 
                    "\n";
            
            /**
             * Closes the method and the class, so the user's code must end by returning a
             * Set<String>.
             */
            String postfix = "\n\n   }\n" + 
                    "}\n" + 
                    "";
        }
    }
    
    /**
     * Edits a lookup-table router expression either through five labelled fields or as raw
     * KEY=value text, with one view visible at a time. apply writes the result into the form's
     * expression area.
     */
    class LookupTableRouterDialog extends UIDialog {
        private static final long serialVersionUID = 1L;
        private TextArea textField;
        private final TextArea formField;
        private VerticalLayout builderLayout;
        private VerticalLayout textLayout;
        /**
         * Maps each expression key, such as LOOKUP_TABLE, to its text field; getTableExpression
         * and setTableExpression go through this map.
         */
        private Map<String, TextField> formFields;
        private Binder<RouterExpression> lookupBinder;

        public LookupTableRouterDialog(TextArea formField) {
            super(RouterForm.this.controller, "Configure Lookup Table Router Expression", null, false, (Object[])null);
            this.setWidth("800px");
            this.setHeight("620px");
            this.formField = formField;
            this.addOpenedChangeListener(e -> {
                formListener.getFormLayout().enableCancelShortcut(!e.isOpened());
            });
            // Fixed heights keep the builder and text views within the 620px dialog.
            this.fieldLayout.setHeight("510px");
            
            cancelButton.setVisible(true);
            String value = formField.getValue();
            // Compared with the area's empty value, so an empty expression leaves the builder
            // blank and skips parsing.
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

        private String getTableExpression() {
            // Emits the four required keys in a fixed order, one KEY=value per line with CRLF
            // separators. LOOKUP_TABLE=STORE_MAP, KEY_COLUMN=STORE_ID, LOOKUP_KEY_COLUMN=ID and
            // EXTERNAL_ID_COLUMN=NODE give four lines.
            String tableExpression =
                    String.format("%s=%s\r\n%s=%s\r\n%s=%s\r\n%s=%s", 
                            "LOOKUP_TABLE",
                            formFields.get("LOOKUP_TABLE").getValue(),
                            "KEY_COLUMN",
                            formFields.get("KEY_COLUMN").getValue(),
                            "LOOKUP_KEY_COLUMN",
                            formFields.get("LOOKUP_KEY_COLUMN").getValue(),
                            "EXTERNAL_ID_COLUMN",
                            formFields.get("EXTERNAL_ID_COLUMN").getValue());
            // ALL_NODES_VALUE is appended as a fifth line only when it is non-empty.
            if (!StringUtils.isEmpty(formFields.get("ALL_NODES_VALUE").getValue())) {
                tableExpression += String.format(
                        "\r\n%s=%s",
                        "ALL_NODES_VALUE",
                        formFields.get("ALL_NODES_VALUE").getValue());
            }
            return tableExpression;
        }
        
        /**
         * A key missing from the parsed expression is shown as an empty field, so a later
         * getTableExpression leaves out an empty ALL_NODES_VALUE.
         */
        private boolean setTableExpression(String expression) {
            try {
                // Parsing uses a fresh router instance, so no state carries over between parses.
                Map<String, String> expressionMap = new LookupTableDataRouter().parse(expression);
                String[] paramArray = new String[] {"LOOKUP_TABLE",
                                                    "KEY_COLUMN",
                                                    "LOOKUP_KEY_COLUMN",
                                                    "EXTERNAL_ID_COLUMN",
                                                    "ALL_NODES_VALUE"};
                for (String param : paramArray) {
                    final String value = expressionMap.get(param);
                    formFields.get(param).setValue(value != null ? value : "");
                }
                return true;
            } catch (SyntaxParsingException ex) {
                CommonUiUtils.notify("Invalid Router Expression");
                return false;
            }
        }

        @Override
        protected boolean apply() {
            // The builder view must pass validateForm, and the text view must parse. Only a valid
            // result is written to the form field.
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
            Span description = new Span(controller.getMessage("The Lookup Table router is used to determine where "
                    + "data should be routed."));
            description.setWidth("720px");
            fieldLayout.add(description);
            
            HorizontalLayout builderButtonLayout = new HorizontalLayout();
            builderButtonLayout.setSpacing(true);
            
            Button viewAsText = new Button(controller.getMessage("View As Text"));
            // Unlike the column dialog, switching to text requires the builder fields to validate
            // first.
            viewAsText.addClickListener(e -> {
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
            // Two columns at every width, with labels placed above the fields.
            formLayout.setResponsiveSteps(new FormLayout.ResponsiveStep("0", 2,
                    FormLayout.ResponsiveStep.LabelsPosition.TOP));
            // The binder resolves the string property names against RouterExpression and carries
            // the required checks; the field values themselves are read through formFields.
            lookupBinder = new Binder<>(RouterExpression.class);
            formFields = new HashMap<>();

            TextField lookupTable = new TextField();
            lookupTable.setWidthFull();
            lookupBinder.forField(lookupTable)
                    .asRequired(String.format("%s is required.", "LOOKUP_TABLE"))
                    .bind("lookupTable");
            formFields.put("LOOKUP_TABLE", lookupTable);
            NativeLabel lookupTableLabel = new NativeLabel("LOOKUP_TABLE");
            lookupTableLabel.setClassName("required");
            formLayout.addFormItem(lookupTable, lookupTableLabel);

            TextField keyColumn = new TextField();
            keyColumn.setWidthFull();
            lookupBinder.forField(keyColumn)
                    .asRequired(String.format("%s is required.", "KEY_COLUMN"))
                    .bind("keyColumn");
            formFields.put("KEY_COLUMN", keyColumn);
            NativeLabel keyColumnLabel = new NativeLabel("KEY_COLUMN");
            keyColumnLabel.setClassName("required");
            formLayout.addFormItem(keyColumn, keyColumnLabel);

            TextField lookupKeyColumn = new TextField();
            lookupKeyColumn.setWidthFull();
            lookupBinder.forField(lookupKeyColumn)
                    .asRequired(String.format("%s is required.", "LOOKUP_KEY_COLUMN"))
                    .bind("lookupKeyColumn");
            formFields.put("LOOKUP_KEY_COLUMN", lookupKeyColumn);
            NativeLabel lookupKeyColumnLabel = new NativeLabel("LOOKUP_KEY_COLUMN");
            lookupKeyColumnLabel.setClassName("required");
            formLayout.addFormItem(lookupKeyColumn, lookupKeyColumnLabel);

            TextField externalIdColumn = new TextField();
            externalIdColumn.setWidthFull();
            lookupBinder.forField(externalIdColumn)
                    .asRequired(String.format("%s is required.", "EXTERNAL_ID_COLUMN"))
                    .bind("externalIdColumn");
            formFields.put("EXTERNAL_ID_COLUMN", externalIdColumn);
            NativeLabel externalIdColumnLabel = new NativeLabel("EXTERNAL_ID_COLUMN");
            externalIdColumnLabel.setClassName("required");
            formLayout.addFormItem(externalIdColumn, externalIdColumnLabel);

            // The only optional key, so it has no required check and no required label style.
            TextField allNodesValue = new TextField();
            allNodesValue.setWidthFull();
            lookupBinder.forField(allNodesValue)
                    .bind("allNodesValue");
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
            // Switches to the builder only when the text parses, after refilling the fields from
            // it.
            viewInBuilder.addClickListener(e -> {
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
            // Both views get the remaining height; only one is visible at a time.
            fieldLayout.expand(builderLayout, textLayout);
        }
        
        /**
         * Parses the text with a fresh router. Only SyntaxParsingException counts as invalid: it
         * marks the area and shows a notice, and a successful parse clears the mark.
         */
        boolean validateTextField() {
            try {
                new LookupTableDataRouter().parse(textField.getValue());
            } catch(SyntaxParsingException ex) {
                textField.setErrorMessage("Invalid Router Expression");
                textField.setInvalid(true);
                CommonUiUtils.notify("Invalid Router Expression");
                return false;
            }
            textField.setInvalid(false);
            return true;
        }

        /**
         * Runs the four required-field checks and shows a notice when any of them fails.
         */
        boolean validateForm() {
            boolean ret = lookupBinder.validate().isOk();
            if (!ret) {
                CommonUiUtils.notify("Invalid Router Expression");
            }
            return ret;
        }
        
        /**
         * Bean type whose property names and types back the lookup binder's string bindings; the
         * field values themselves are read through formFields.
         */
        class RouterExpression {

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
    }
}
