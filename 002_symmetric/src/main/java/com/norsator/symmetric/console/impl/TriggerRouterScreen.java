/*
 * Builds one step of a quick-configuration wizard that lets the user pick source tables to capture
 * for a single router and then turns those picks into triggers and trigger-router links. The
 * constructor works out which router this step handles, lays out the controls and fills the
 * twin-column table list through reloadTables. Catalog, schema, filter, prefix and suffix changes
 * all reload that list, and selection events keep selectedTables in step. Later, createTriggers
 * fills pendingTriggers and applyTriggers saves them against the router. getNextScreen records
 * this step in the shared WizardContext and chains either another step for the next router or the
 * summary step.
 */
package com.norsator.symmetric.console.impl;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.value.ValueChangeMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeChannel;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.tatu.TwinColSelect;

import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.norsator.symmetric.console.ui.common.UiUtils;

public class TriggerRouterScreen extends AbstractWizardPanel {

    protected final Logger log = LoggerFactory.getLogger(getClass());

    private static final long serialVersionUID = 1L;

    /**
     * Every router the wizard walks through, in order; each step handles one of them and passes
     * the list on to the next step.
     */
    List<Router> routers;

    /**
     * Router this step configures; the constructor replaces the incoming previous router with the
     * one that follows it in the list.
     */
    Router selectedRouter;

    /**
     * True when this step handles the final router in the list, so getNextScreen goes to the
     * summary instead of another router step.
     */
    boolean isLastRouter;

    /**
     * Tables the user has moved to the selected side, possibly from several catalogs or schemas,
     * kept across reloads so earlier picks survive a change of schema or filter.
     */
    Set<Table> selectedTables = new TreeSet<Table>();

    Set<Table> displayedTables = new TreeSet<Table>();

    /**
     * Backing collection handed to tableSelect as its items; reloadTables clears and refills it in
     * place, then refreshes the data provider.
     */
    Set<String> displayedTableNames = new TreeSet<String>();

    TwinColSelect<String> tableSelect = new TwinColSelect<String>();

    Select<String> catalogSelect;

    Select<String> schemaSelect;

    FlexLayout advancedLayout;
    
    Select<String> channelSelect;

    TextField triggerPrefixField;
    
    TextField triggerSuffixField;
    
    TextField tableFilterField;
    
    /**
     * Lowercased ids of triggers already linked to this router, compared against buildTriggerId
     * output to hide tables that are already configured.
     */
    Set<String> existingTriggerIds;
    
    /**
     * Triggers to link to this router; replaced by an empty list on every reloadTables call,
     * filled by createTriggers and consumed by applyTriggers, and searched by later steps through
     * findPreviousTrigger.
     */
    List<Trigger> pendingTriggers;

    /**
     * Number of routers per node group link (keyed by the link's string form), used to show which
     * router is in use when a link has more than one.
     */
    Map<String, Integer> routerCountByGroup = new HashMap<>();

    public TriggerRouterScreen(QuickConfigWizard window, ConsoleController controller,
            WizardContext context, List<Router> allRouters, Router lastRouter, 
            String titleKey, String descriptionKey, String lastChannelId, String lastPrefix, String lastSuffix) {

        super(controller, context, "", "");
        setWindow(window);
        
        routers = allRouters;
        selectedRouter = lastRouter;
        
        getStyle().set("padding-top", "0");
        getStyle().set("margin-top", "0");

        // With no routers the whole step stays empty and only a notification is shown, so most
        // fields remain null in that case.
        if (routers != null && routers.size() > 0) {
            // Counts routers per link, e.g. two routers on the same link give that key a count of
            // 2.
            for (Router r : routers) {
                if (routerCountByGroup.get(r.getNodeGroupLink().toString()) != null) {
                    routerCountByGroup.put(r.getNodeGroupLink().toString(),
                            routerCountByGroup.get(r.getNodeGroupLink().toString()) + 1);
                } else {
                    routerCountByGroup.put(r.getNodeGroupLink().toString(), 1);
                }
            }

            if (selectedRouter != null) {
                // move on to the router that follows the previously shown one
                int pointer = 0;
                // pointer is incremented before the comparison, so after the break it equals the
                // matched index plus one and points at the following router. With routers A, B, C
                // and a previous router A, pointer is 1, B is chosen and isLastRouter is 2 == 3,
                // false. With a previous router B, C is chosen and isLastRouter is true. The
                // previous router must be in the list and must not be its last entry.
                for (Router router : routers) {
                    pointer++;
                    if (selectedRouter.getRouterId().equals(router.getRouterId())) {
                        break;
                    }
                }
                isLastRouter = pointer + 1 == routers.size();
                selectedRouter = routers.get(pointer);
            } else {
                selectedRouter = routers.get(0);
                isLastRouter = 1 == routers.size();
            }

            HorizontalLayout headerLayout = new HorizontalLayout();
            headerLayout.setWidth("100%");
            headerLayout.setSpacing(false);
            Label sourceHeader = new Label(selectedRouter.getNodeGroupLink().getSourceNodeGroupId());
            sourceHeader.setClassName("quick-wizard-node");
            sourceHeader.getStyle().set("text-align", "right");
            Label targetHeader = new Label(selectedRouter.getNodeGroupLink().getTargetNodeGroupId());
            targetHeader.setClassName("quick-wizard-node");
            final Icon arrow = new Icon(VaadinIcon.ARROWS_LONG_RIGHT);
            arrow.setClassName("quick-wizard-node");
            headerLayout.add(sourceHeader, arrow, targetHeader);
            headerLayout.setFlexGrow(4, sourceHeader, targetHeader);
            headerLayout.setFlexGrow(2, arrow);
            add(headerLayout);
            headerLayout.setVerticalComponentAlignment(Alignment.CENTER, sourceHeader, targetHeader, arrow);
            
            // The router name is shown only when its link is shared, e.g. a count of 2 for the
            // link; a single router on a link needs no label.
            if (routerCountByGroup.get(selectedRouter.getNodeGroupLink().toString()) > 1) {
                Label routerLabel = new Label(controller.getMessage("*Using the <span class='standout'>%s</span> router.",
                        selectedRouter.toString()));
                routerLabel.setSizeUndefined();
                add(routerLabel);
                setHorizontalComponentAlignment(Alignment.CENTER, routerLabel);
            }
            
            Span explanation = new Span(controller.getMessage("Select tables to synchronize (displaying only tables that have NOT already been configured).", 
                    selectedRouter.getNodeGroupLink().getTargetNodeGroupId().toUpperCase()));
            add(explanation);

            // Gathers ids of trigger routers already bound to this router so tables that already
            // have a trigger here are left off the list.
            List<TriggerRouter> existingTriggers = controller.getSymmetricEngine().getTriggerRouterService().getTriggerRouters(false);
            existingTriggerIds = new TreeSet<>();
            for (TriggerRouter triggerRouter : existingTriggers) {
                if (triggerRouter.getRouter().equals(selectedRouter)) {
                    existingTriggerIds.add(triggerRouter.getTriggerId().toLowerCase());
                }
            }

            Button advancedButton = UiUtils.createLinkButton(controller.getMessage("Show Advanced Options"));
            // The listener reads advancedLayout, which is only assigned further down; that works
            // because the click can only happen after the constructor has finished. The list's
            // max-height shrinks while the options are shown so the options fit above it.
            advancedButton.addClickListener(event -> {
                if (advancedLayout.isVisible()) {
                    tableSelect.getElement().getStyle().set("max-height", "384px");
                    advancedLayout.setVisible(false);
                    advancedButton.setText(controller.getMessage("Show Advanced Options"));
                } else {
                    tableSelect.getElement().getStyle().set("max-height", "291px");
                    advancedLayout.setVisible(true);
                    advancedButton.setText(controller.getMessage("Hide Advanced Options"));
                }
            });
            add(advancedButton);
            
            advancedLayout = new FlexLayout();
            advancedLayout.setFlexWrap(FlexLayout.FlexWrap.WRAP);
            advancedLayout.getElement().setAttribute("theme", "spacing");
            
            IConfigurationService configService = controller.getSymmetricEngine().getConfigurationService();
            boolean hideSystemChannels = controller.getSymmetricEngine().getParameterService().is("console.web.hide.system.info");

            List<NodeChannel> channels = 
                    configService.getNodeChannels(false);
            List<String> channelIdList = new ArrayList<String>();
            // Offers only channels usable for table capture: config and heartbeat are always left
            // out, dynamic and monitor too when system info is hidden, and file sync or reload
            // channels are skipped.
            for (NodeChannel nodeChannel : channels) {
                String channelId = nodeChannel.getChannelId();
                boolean include = !channelId.equals("config")
                    && !channelId.equals("heartbeat");
                include &= !hideSystemChannels || !channelId.equals("dynamic") && !channelId.equals("monitor");
                if (include) {
                    Channel channel = nodeChannel.getChannel();
                    if (!channel.isFileSyncFlag() && !channel.isReloadFlag()) {
                        channelIdList.add(channelId);
                    }
                }
            }
            Collections.sort(channelIdList, String.CASE_INSENSITIVE_ORDER);
            channelSelect = new Select<>(channelIdList.toArray(new String[channelIdList.size()]));
            channelSelect.setLabel(controller.getMessage("Channel"));
            channelSelect.setWidth("16em");
            channelSelect.setHeight("2em");
            channelSelect.getStyle().set("margin-right", "16px");
            channelSelect.setEmptySelectionAllowed(false);
            // Starts on "default", then a non-blank channel carried over from the previous step
            // replaces it.
            channelSelect.setValue("default");
            if (StringUtils.isNotBlank(lastChannelId)) {
                channelSelect.setValue(lastChannelId);
            }
            advancedLayout.add(channelSelect);

            triggerPrefixField = new TextField("Trigger Prefix");
            triggerPrefixField.getStyle().set("margin-right", "16px");
            triggerPrefixField.setValue(lastPrefix == null ? "" : lastPrefix);
            triggerPrefixField.setValueChangeMode(ValueChangeMode.LAZY);
            triggerPrefixField.setValueChangeTimeout(200);
            // A prefix change alters every proposed trigger id, so the table list is rebuilt to
            // re-check which tables already have triggers.
            triggerPrefixField.addValueChangeListener(event -> {
                triggerPrefixField.setValue(event.getValue());
                reloadTables(selectedRouter.getNodeGroupLink().getSourceNodeGroupId());
            });
            advancedLayout.add(triggerPrefixField);
            
            triggerSuffixField = new TextField("Trigger Suffix");
            triggerSuffixField.getStyle().set("margin-right", "16px");
            triggerSuffixField.setValue(lastSuffix == null ? "" : lastSuffix);
            triggerSuffixField.setValueChangeMode(ValueChangeMode.LAZY);
            triggerSuffixField.setValueChangeTimeout(200);
            // As with the prefix, a new suffix changes the proposed ids and therefore which tables
            // count as already configured.
            triggerSuffixField.addValueChangeListener(event -> {
                triggerSuffixField.setValue(event.getValue());
                reloadTables(selectedRouter.getNodeGroupLink().getSourceNodeGroupId());
            });
            advancedLayout.add(triggerSuffixField);

            advancedLayout.setVisible(false);
            add(advancedLayout);
            
            Label separator = new Label("<hr />");
            separator.setWidthFull();
            separator.setHeight("4px");
            add(separator);
            
            HorizontalLayout tableFilteringLayout = new HorizontalLayout();
            tableFilteringLayout.setSpacing(false);
            add(tableFilteringLayout);
            
            // getCatalogs never returns null, so an empty list is the case that matters: with no
            // catalogs the select is never created and catalogSelect stays null, which the name
            // helpers treat as no catalog.
            List<String> catalogList = getCatalogs(selectedRouter.getNodeGroupLink().getSourceNodeGroupId());
            Collections.sort(catalogList, String.CASE_INSENSITIVE_ORDER);
            if (catalogList != null && !catalogList.isEmpty()) {
                catalogSelect = new Select<>(catalogList.toArray(new String[catalogList.size()]));
                catalogSelect.setLabel(controller.getMessage("Catalog"));
                catalogSelect.setWidth("16em");
                catalogSelect.getStyle().set("margin-right", "16px");
                catalogSelect.setEmptySelectionAllowed(false);
                tableFilteringLayout.add(catalogSelect);
                catalogSelect.setValue(getDefaultCatalog2(selectedRouter.getNodeGroupLink().getSourceNodeGroupId()));
                // Changing catalog first refreshes the schema choices, because the table lookup
                // reads the schema select.
                catalogSelect.addValueChangeListener(event -> {
                    refreshSchemas();
                    reloadTables(selectedRouter.getNodeGroupLink().getSourceNodeGroupId());
                });
            }

            // The schema select must exist before refreshSchemas runs, since that method reads and
            // sets its value; it is hidden when no schemas are found.
            schemaSelect = new Select<>();
            schemaSelect.setLabel(controller.getMessage("Schema"));
            schemaSelect.setWidth("16em");
            schemaSelect.getStyle().set("margin-right", "16px");
            schemaSelect.setEmptySelectionAllowed(false);
            refreshSchemas();
            tableFilteringLayout.add(schemaSelect);
            schemaSelect.setValue(getDefaultSchema2(selectedRouter.getNodeGroupLink().getSourceNodeGroupId()));
            schemaSelect.addValueChangeListener(event -> {
                reloadTables(selectedRouter.getNodeGroupLink().getSourceNodeGroupId());
            });
            
            this.tableFilterField = new TextField();
            this.tableFilterField.setPrefixComponent(new Icon(VaadinIcon.SEARCH));
            this.tableFilterField.setPlaceholder("Filter Tables");
            this.tableFilterField.setValueChangeMode(ValueChangeMode.LAZY);
            this.tableFilterField.setValueChangeTimeout(200);
            this.tableFilterField.addValueChangeListener(event -> {
                tableFilterField.setValue(event.getValue());
                reloadTables(selectedRouter.getNodeGroupLink().getSourceNodeGroupId());
            });
            tableFilteringLayout.add(tableFilterField);
            tableFilteringLayout.setVerticalComponentAlignment(Alignment.END, tableFilterField);

            tableSelect.setItems(displayedTableNames);
            tableSelect.setSizeFull();
            tableSelect.getElement().getStyle().set("max-height", "384px");
            // Each moved name is stored as a Table with the catalog and schema currently chosen,
            // after the default catalog or schema has been turned into null, so picks from
            // different schemas are kept apart in selectedTables.
            tableSelect.addSelectionListener(event -> {
                String selectedCatalog = getCatalogName(selectedRouter.getNodeGroupLink().getSourceNodeGroupId());
                String selectedSchema = getSchemaName(selectedRouter.getNodeGroupLink().getSourceNodeGroupId());
                
                for (String s : event.getAddedSelection()) {
                    selectedTables.add(new Table(selectedCatalog, selectedSchema, s));
                }
                for (String s : event.getRemovedSelection()) {
                    selectedTables.remove(new Table(selectedCatalog, selectedSchema, s));
                }
            });
            
            // Fills the list once the selects hold their defaults; this first reload also creates
            // pendingTriggers.
            addAndExpand(tableSelect);
            reloadTables(selectedRouter.getNodeGroupLink().getSourceNodeGroupId());
        } else {
            CommonUiUtils.notify("Unable to find any routers, please cancel out and setup some routers first.", opened -> window.enableCancelShortcut(!opened));
        }
    }
    
    /**
     * Rebuilds the visible table names: names already selected come first, so they stay listed
     * whatever the filter. Tables from the current catalog and schema are added only when
     * shouldCreateTrigger allows them and, with a non-empty filter, their name contains it
     * ignoring case. A filter "ord" keeps "Orders" and "WorkOrder". Finally it re-applies the
     * selection so picked names stay on the selected side.
     */
    protected void reloadTables(String sourceNodeGroupId) {
        // Discards any triggers built before, so createTriggers must run after the last reload of
        // this step.
        pendingTriggers = new ArrayList<>();

        String filter = tableFilterField == null ? "" : tableFilterField.getValue();
        String catalog = getCatalogName(sourceNodeGroupId);
        String schema = getSchemaName(sourceNodeGroupId);
        displayedTableNames.clear();
        displayedTables.clear();      

        Set<String> tableNames = getTableNames2();

        // add all the already selected tables to list, then add any new ones
        displayedTableNames.addAll(tableNames); 
        displayedTables.addAll(selectedTables);
        
        for (Table table : getTables(sourceNodeGroupId)) {
            String tableName = table.getName();
            if (shouldCreateTrigger(catalog, schema, tableName)) {
                if (!filter.equals("")) {
                    if (StringUtils.containsIgnoreCase(tableName, filter)) {
                        displayedTableNames.add(tableName);
                        displayedTables.add(table);
                    }
                } else {
                    displayedTableNames.add(tableName);
                    displayedTables.add(table);
                }
            }
        }

        tableSelect.setValue(tableNames);
        tableSelect.getDataProvider().refreshAll();

    }

    /**
     * Only names are collected and the TreeSet drops repeats, so the same table name picked in two
     * schemas shows as one entry.
     */
    public Set<String> getTableNames2() {
        Set<String> tableNames = new TreeSet<String>();
        for (Table t : selectedTables) {
            tableNames.add(t.getName());
        }
        return tableNames;
    }

    /**
     * Reloads the schema choices for the current catalog, keeping the previous choice when it is
     * still offered and otherwise picking the first in case-insensitive order; the select is
     * hidden when no schema is found.
     */
    public void refreshSchemas() {
        String oldValue = schemaSelect.getValue();
        List<String> schemaList = getSchemas(selectedRouter.getNodeGroupLink().getSourceNodeGroupId());
        Collections.sort(schemaList, String.CASE_INSENSITIVE_ORDER);
        schemaSelect.setItems(schemaList);

        if (schemaList.size() == 0) {
            schemaSelect.setVisible(false);
        } else {
            schemaSelect.setVisible(true);
            schemaSelect.setValue(schemaList.contains(oldValue) ? oldValue : schemaList.get(0));
        }
    }

    /**
     * Asks the controller for the source group's schemas first and falls back to the target
     * platform's DDL reader when it returns none. A failing lookup gives an empty list, and null
     * names are removed before returning.
     */
    public List<String> getSchemas(String sourceNodeGroupId) {

        String catalog = catalogSelect == null ? null : catalogSelect.getValue();
        List<String> schemas = controller.getSchemas(sourceNodeGroupId, catalog);

        if (schemas == null || schemas.size() == 0) {
            try {
                schemas = controller.getSymmetricEngine().getTargetDialect().getPlatform()
                        .getDdlReader().getSchemaNames(catalog);
            } catch (Exception e) {
                log.debug("Unable to get schemas for catalog " + catalog, e);
                schemas = new ArrayList<String>();
            }
        }
        
        schemas.removeIf(Objects::isNull);
        return schemas;

    }


    /**
     * Catalogs come from the controller, or from the target platform's DDL reader when the
     * controller has none; null names are dropped and a new list is always returned.
     */
    public List<String> getCatalogs(String sourceNodeGroupId) {
        List<String> origCatalogs = controller.getCatalogs(sourceNodeGroupId);
        if (origCatalogs == null || origCatalogs.size() == 0) {
            origCatalogs = controller.getSymmetricEngine().getTargetDialect().getPlatform()
                    .getDdlReader().getCatalogNames();
        }
        
        // remove null
        List<String> catalogs = new ArrayList<String>();
        for (String s : origCatalogs) {
            if (s != null) {
                catalogs.add(s);
            }
        }
        
        return catalogs;
    }

    /**
     * Builds Table objects for the chosen catalog and schema, using no schema when the select is
     * hidden or empty. When the controller returns no names, the local DDL reader is used only if
     * console.remote.meta.data is off; otherwise the list stays empty. Only the local results are
     * sorted here.
     */
    public List<Table> getTables(String sourceNodeGroupId) {

        String catalog = catalogSelect == null ? null : catalogSelect.getValue();
        String schema = schemaSelect == null || schemaSelect.getValue() == null || !schemaSelect.isVisible() ? null
                : schemaSelect.getValue();

        List<String> tableNames = controller.getTables(sourceNodeGroupId, catalog, schema);

        if (tableNames == null || tableNames.size() == 0) {
            tableNames = new ArrayList<String>();
            if (!controller.getSymmetricEngine().getParameterService().is("console.remote.meta.data", false)) {
                tableNames = controller.getSymmetricEngine().getTargetDialect().getPlatform()
                        .getDdlReader().getTableNames(catalog, schema, new String[] {"TABLE"});
                Collections.sort(tableNames);
            }
        }

        List<Table> tables = new ArrayList<Table>();
        for (String tableName : tableNames) {
            tables.add(new Table(catalog, schema, tableName));
        }

        return tables;
    }
    
    /**
     * Drops the schema only when both schema and catalog equal the group's defaults and the
     * catalog is non-empty. With default catalog db1 and schema dbo, choosing db1 and dbo yields
     * null, while with no catalog select the catalog is "" and dbo is kept. Blank results become
     * null.
     */
    protected String getSchemaName(String sourceNodeGroupId) {
        String schemaName = schemaSelect == null || !schemaSelect.isVisible() ? null
                : schemaSelect.getValue();
        String catalogName = catalogSelect == null ? null : catalogSelect.getValue();
        if (catalogName == null) {
            catalogName = "";
        }

        if (schemaName != null && schemaName.equals(getDefaultSchema2(sourceNodeGroupId))
                && catalogName != null && catalogName.equals(getDefaultCatalog2(sourceNodeGroupId))
                && catalogName.length() > 0) {
            schemaName = null;
        }

        return StringUtils.isBlank(schemaName) ? null : schemaName;
    }

    /**
     * Returns null for the default catalog or a blank value, so triggers on default-catalog tables
     * carry no catalog.
     */
    protected String getCatalogName(String sourceNodeGroupId) {
        String catalogName = catalogSelect == null ? null : catalogSelect.getValue();
        if (catalogName != null && catalogName.equals(getDefaultCatalog2(sourceNodeGroupId))) {
            catalogName = null;
        }
        return StringUtils.isBlank(catalogName) ? null : catalogName;
    }
    
    /**
     * Prefers the controller's default for the source group, falling back to the target platform's
     * default only when that is null.
     */
    protected String getDefaultCatalog2(String sourceNodeGroupId) {
        String defaultCatalog = controller.getDefaultCatalog(sourceNodeGroupId);
        if (defaultCatalog == null) {
            defaultCatalog = controller.getSymmetricEngine().getTargetDialect().getPlatform().getDefaultCatalog();
        }
        return defaultCatalog;
    }

    /**
     * Same lookup order as getDefaultCatalog2: the controller first, then the target platform.
     */
    protected String getDefaultSchema2(String sourceNodeGroupId) {
        String defaultSchema = controller.getDefaultSchema(sourceNodeGroupId);
        if (defaultSchema == null) {
            defaultSchema = controller.getSymmetricEngine().getTargetDialect().getPlatform().getDefaultSchema();
        }
        return defaultSchema;
    }

    /**
     * Splits the selected tables by name using the context's shared set of names already used in
     * the quick start. The first step to pick a name gets a new trigger and records the name. A
     * later step picking the same name reuses the trigger an earlier step created by adding it to
     * pendingTriggers. Matching is by name only, so equal names in different schemas share one
     * trigger.
     */
    protected Set<Table> getNewTables() {
        Set<Table> newTables = new TreeSet<Table>();
        for (Table table : selectedTables) {
            if (!context.getTriggerTablesUsedInQuickStart().contains(table.getName())) {
                newTables.add(table);
                context.getTriggerTablesUsedInQuickStart().add(table.getName());
            } else {
                Trigger previouslyCreatedTrigger = findPreviousTrigger(table.getName());
                if (previouslyCreatedTrigger != null) {
                    pendingTriggers.add(previouslyCreatedTrigger);
                }
            }
        }

        return newTables;
    }

    /**
     * Searches every step registered in the context and returns the first pending trigger whose
     * source table name matches. The map is a HashMap, so which step is searched first is not
     * fixed. Each value must be a TriggerRouterScreen for the cast.
     */
    protected Trigger findPreviousTrigger(String table) {
        for (Map.Entry<Router, WizardScreen> entry : context.triggerRouterScreens.entrySet()) {
            for (Trigger trigger : ((TriggerRouterScreen) entry.getValue()).pendingTriggers) {
                if (trigger.getSourceTableName().equals(table)) {
                    return trigger;
                }
            }
        }
        return null;
    }

    /**
     * Links each pending trigger to this router and saves it. refreshCache is true only for the
     * first lookup, so the caches are reloaded once per call rather than once per trigger.
     */
    protected void applyTriggers() {
        ISymmetricEngine symmetricEngine = controller.getSymmetricEngine();
        ITriggerRouterService triggerRouterService = symmetricEngine.getTriggerRouterService();

        String groupId = symmetricEngine.getParameterService().getNodeGroupId();

        Router router = selectedRouter;

        List<Trigger> toSync = new ArrayList<Trigger>();
        // When the engine does not sync triggers automatically after a config change, triggers
        // whose router's source group is this node's group are synced here in one call.
        boolean syncTriggers = !symmetricEngine.getParameterService().is("auto.sync.triggers.after.config.change");
        boolean refreshCache = true;
        
        for (Trigger trigger : pendingTriggers) {
            
            TriggerRouter triggerRouter = triggerRouterService.findTriggerRouterById(
                    trigger.getTriggerId(), router.getRouterId(), refreshCache);
            if (triggerRouter == null) {
                // Reuses an existing link for this trigger and router if one exists; otherwise a
                // new one is made, and either way it is enabled and saved.
                triggerRouter = new TriggerRouter(trigger, router);
            } 
                
            triggerRouter.setEnabled(true);

            // The trigger row is saved only when no trigger with that id exists, so a trigger
            // shared with an earlier router is not saved again.
            if (triggerRouterService.getTriggerById(triggerRouter.getTriggerId(), refreshCache) == null) {
                triggerRouterService.saveTrigger(triggerRouter.getTrigger());
            }
            triggerRouterService.saveTriggerRouter(triggerRouter, true);
            
            if (syncTriggers && groupId.equals(triggerRouter.getRouter().getNodeGroupLink().getSourceNodeGroupId())) {
                toSync.add(trigger);
            }
            refreshCache = false;
        }

        if (syncTriggers && toSync.size() > 0) {
            triggerRouterService.syncTriggers(toSync, null, false, true);
        }
    }

    @Override
    public boolean isValid() {
        return false;
    }



    /**
     * Stores this step and its selected tables under its router, creating the context maps on
     * first use, so later steps can find its pending triggers. The next step receives this router
     * as its previous router, which makes it advance to the following one, and it inherits
     * channel, prefix and suffix only while the advanced options are visible.
     */
    @Override
    public WizardScreen getNextScreen() {
        if (context.getTriggerRouters() == null) {
            context.setTriggerRouters(new HashMap<Router, Set<Table>>());
        }

        if (context.getTriggerRouterScreens() == null) {
            context.setTriggerRouterScreens(new HashMap<Router, WizardScreen>());
        }

        context.getTriggerRouterScreens().put(selectedRouter, this);
        context.getTriggerRouters().put(selectedRouter, selectedTables);

        if (isLastRouter) {
            return new ConfigurationSummaryStep(getWindow(), controller, context, null, null);
        }

        boolean advanced = advancedLayout.isVisible();
        
    	return new TriggerRouterScreen(getWindow(), controller, context, routers, selectedRouter, null, null, advanced ? channelSelect.getValue() : null, 
    			advanced ? triggerPrefixField.getValue() : null, advanced ? triggerSuffixField.getValue() : null);
    }
    
    /**
     * Builds a lowercased id from the prefix, catalog, schema, table name and suffix, where prefix
     * and suffix count only while the advanced options are visible. Prefix "sym_", no catalog,
     * schema "Sales", table "Orders" and suffix "_t" give "sym_sales.orders_t".
     */
    protected String buildTriggerId(String catalog, String schema, String table) {
        String prefix = "";
        boolean advanced = advancedLayout.isVisible();
        if (advanced && StringUtils.isNotBlank(triggerPrefixField.getValue())) {
            prefix = triggerPrefixField.getValue();
        }
        if (StringUtils.isNotBlank(catalog)) {
            prefix = prefix + catalog + ".";
        }
        if (StringUtils.isNotBlank(schema)) {
            prefix = prefix + schema + ".";
        }
        String suffix = "";
        if (advanced && StringUtils.isNotBlank(triggerSuffixField.getValue())) {
            suffix = triggerSuffixField.getValue();
        }
        return (prefix + table + suffix).toLowerCase();
    }

    /**
     * A table is offered only when its proposed id is not already bound to this router and its
     * name does not start with the engine's table prefix, both compared in lower case.
     */
    protected boolean shouldCreateTrigger(String catalog, String schema, String table) {
        String proposedTriggerId = buildTriggerId(catalog, schema, table);
        return !existingTriggerIds.contains(proposedTriggerId) &&
                !(table.toLowerCase().startsWith(controller.getSymmetricEngine().getTablePrefix().toLowerCase()));
    }

    /**
     * Adds reused triggers through getNewTables, then builds one trigger per new table and appends
     * it to pendingTriggers, which must already exist from reloadTables. The channel is "default"
     * unless the advanced options are visible. Ids come from buildTriggerId, so they match the ids
     * checked by shouldCreateTrigger.
     */
    protected boolean createTriggers() {
        Set<Table> newTables = getNewTables();

        IDatabasePlatform platform = controller.getSymmetricEngine().getDatabasePlatform();
        boolean isAutoOptions = 
                    (platform.getName().equals("oracle")
                    || platform.getName().equals("oracle")) 
                && controller.getSymmetricEngine().getParameterService()
                    .is("oracle.auto.create.trigger.options");

        for (Table t : newTables) {
            Trigger trigger = new Trigger();
            trigger.setChannelId("default");
            if (advancedLayout.isVisible()) {
                trigger.setChannelId(channelSelect.getValue());
            }
            trigger.setSourceCatalogName(t.getCatalog());
            trigger.setSourceSchemaName(t.getSchema());
            trigger.setSourceTableName(t.getName());
            trigger.setTriggerId(buildTriggerId(t.getCatalog(), t.getSchema(), t.getName()));
            trigger.setLastUpdateBy(controller.getConsoleUser().getUserId());
            trigger.setLastUpdateTime(new Date());
            trigger.setCreateTime(new Date());
            
            // With the oracle auto-options parameter on, the cached table's columns adjust the
            // trigger: a type starting with LONG turns on LOB streaming, and each type ending in
            // ROWID is appended to the comma-separated exclusion list, so columns R1 and R2 give
            // "R1,R2". Nothing changes when the table is not in the cache.
            if (isAutoOptions) {                
                Table table = platform.getTableFromCache(trigger.getSourceCatalogName(),
                        trigger.getSourceSchemaName(), trigger.getSourceTableName(), false);
                if (table != null) {
                    for (Column column : table.getColumns()) {
                        if (column.getJdbcTypeName().startsWith("LONG")) {
                            trigger.setUseStreamLobs(true);
                        } else if (column.getJdbcTypeName().endsWith("ROWID")) {
                            String excludedColumns = trigger.getExcludedColumnNames() == null ? "" : trigger.getExcludedColumnNames();
                            if (!StringUtils.isEmpty(excludedColumns)) {
                                excludedColumns = excludedColumns + ",";
                            }
                            trigger.setExcludedColumnNames(excludedColumns + column.getName());
                        }
                    }
                }                
            }
            
            this.pendingTriggers.add(trigger);            
        }

        return true;
    }

    /**
     * Orders routers against this node's own group, which is read once from the node identity when
     * the comparator is built.
     */
    public class RouterNodeGroupComparator implements Comparator {
        ISymmetricEngine engine;
        String nodeGroupId;

        public RouterNodeGroupComparator(ISymmetricEngine engine) {
            this.engine = engine;
            Node identity = engine.getNodeService().findIdentity();
            this.nodeGroupId = identity.getNodeGroupId();
        }

        /**
         * The result depends only on the first router: it is negative, zero or positive as that
         * router's source group id sorts before, equals or after this node's group id.
         */
        public int compareByNodeGroup(Router o1, Router o2) {
            return (o1.getNodeGroupLink().getSourceNodeGroupId()).compareTo(nodeGroupId);
        }

        @Override
        public int compare(Object o, Object o1) {
            return compareByNodeGroup((Router) o, (Router) o1);
        }
    }

}
