/*
 * Runs one step of the add-tables wizard for a single router. It picks the router after the one
 * handled by the previous step and the engine that serves that router's source node group. It then
 * lists the source tables this router does not yet capture, so the user can move them into a
 * selected set, with optional channel, capture-id prefix/suffix and target catalog/schema
 * settings. selectedTables is the state shared by the two-column selector, refreshTableOfTables()
 * and next(); refreshTableOfTables() rebuilds the visible items from it plus the cached table
 * list. next() may first run an asynchronous foreign-key parent scan, then stores this screen and
 * its selection in the wizard context and returns another screen of this class or a closing
 * screen. apply() fills the triggers list and saves the router (plus a reverse-direction router
 * when the context is bidirectional); saveTriggersForRouter() then stores those triggers against
 * currentRouter and bidirectionalRouter.
 */
package com.norsator.symmetric.console.ui.wizard.table;

import com.norsator.symmetric.console.service.IMetaDataService;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.InProgressDialog;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.wizard.IWizardScreen;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.html.Hr;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.value.ValueChangeMode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Column;
import org.norsator.db.model.ForeignKey;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.platform.IDdlReader;
import org.norsator.db.platform.mssql.MsSql2000DatabasePlatform;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.common.TableConstants;
import org.norsator.symmetric.model.Channel;
import org.norsator.symmetric.model.NodeChannel;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.Label;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.tatu.TwinColSelect;

/**
 * Each instance covers exactly one router, currentRouter; next() builds a fresh instance for the
 * following router, so the wizard visits the routers in list order.
 */
@SuppressWarnings("serial")
public class TriggerRouterScreen extends AbstractAddTablesWizardScreen {

    /**
     * Used for the debug message when a schema lookup fails and for the missing-metadata warning.
     */
    protected final Logger log = LoggerFactory.getLogger(getClass());

    private static final long serialVersionUID = 1L;

    /**
     * Every router the wizard walks, in visiting order; handed unchanged to the next screen so it
     * can find its own position.
     */
    List<Router> routers;

    /**
     * Arrives as the router handled by the previous screen and is replaced in the constructor by
     * the router that follows it, or by the first one; apply() may replace it again with a saved
     * copy.
     */
    Router currentRouter;

    /**
     * Source node group of currentRouter's link; the key for every catalog, schema, table and
     * default lookup on the controller and metadata service.
     */
    String currentSourceNodeGroupId;

    /**
     * Registered engine whose own node group equals the source group; stays null when none
     * matches, which hides the foreign-key option and leaves metadata to the controller alone.
     */
    ISymmetricEngine currentSourceEngine;

    /**
     * Router on the reverse group link; set only by apply() in bidirectional mode and used by
     * saveTriggersForRouter() for bidirectionalTriggers.
     */
    Router bidirectionalRouter;

    /**
     * True when currentRouter is the final entry of routers, so next() leaves the per-router
     * screens.
     */
    boolean last;

    /**
     * Tables handed in through window.selectedTriggers, minus those this router already routes,
     * each mapped to its given trigger; such tables reuse that trigger instead of getting a new
     * one.
     */
    Map<Table, Trigger> preSelectedTableMap = new HashMap<Table, Trigger>();

    /**
     * Cached tables for the chosen catalog/schema; reloaded only when refreshTableOfTables is
     * called with true, so name filtering works without new metadata reads.
     */
    List<Table> tables = new ArrayList<Table>();

    /**
     * The user's chosen tables, ordered by Table's natural order; next() puts this same set object
     * into the context under currentRouter.
     */
    Set<Table> selectedTables = new TreeSet<Table>();

    /**
     * Item set behind tableSelector: the selected tables plus unselected tables that pass the
     * filters. It must stay a TreeSet because refreshTableOfTables casts it to use
     * descendingIterator.
     */
    Set<Table> viewableTables = new TreeSet<Table>();

    /**
     * Two-column list; the left column holds the unselected items of viewableTables, the right
     * column holds selectedTables.
     */
    TwinColSelect<Table> tableSelector = new TwinColSelect<>();

    /**
     * Built only when a non-null catalog list exists; otherwise it stays null and every reader
     * treats the catalog as null.
     */
    Select<String> sourceCatalogSelect;

    /**
     * Built every time, but hidden when no schemas are found; a hidden value is treated as null by
     * every reader.
     */
    Select<String> sourceSchemaSelect;

    /**
     * Its visibility, not the field values, decides whether channel, prefix and suffix are applied
     * to new triggers and passed to the next screen.
     */
    FlexLayout advancedOptionsLayout;

    /**
     * Channel for new triggers; only read while the advanced options are shown, otherwise triggers
     * use the default channel.
     */
    Select<String> channelCombo;

    /**
     * Text put before the generated trigger id, lower-cased with it; ignored while the advanced
     * options are hidden.
     */
    TextField captureIdPrefixField;

    /**
     * Text put after the generated trigger id, lower-cased with it; ignored while the advanced
     * options are hidden.
     */
    TextField captureIdSuffixField;

    /**
     * Hidden when there is no source engine or its platform lacks foreign keys; when shown and
     * checked, next() scans the selection for missing parent tables.
     */
    Checkbox includeForeignKeyParentTables;

    /**
     * Case handling and matching come from CommonUiUtils.isFilteredOut; an empty value is passed
     * through unchanged.
     */
    TextField filterField;

    /**
     * Target catalog for the router; an empty field is stored as null.
     */
    TextField targetCatalogField;

    /**
     * Target schema for the router; an empty field is stored as null.
     */
    TextField targetSchemaField;

    /**
     * When checked, the target fields are cleared and disabled, and the router is saved to reuse
     * the source catalog/schema.
     */
    Checkbox useSource;

    /**
     * Number of routers per group link, keyed by the link's string form; the router name is shown
     * only when a link has more than one.
     */
    Map<String, Integer> routerByGroupLinkCount = new HashMap<String, Integer>();

    /**
     * Names of tables that already have a trigger on any router of the current link, with default
     * catalog/schema dropped; the foreign-key scan builds parent names the same way, so both sides
     * compare equal.
     */
    Set<String> alreadyConfiguredTablesByGroupLink;

    /**
     * Names of tables already routed by currentRouter, with default catalog/schema filled in;
     * display() fills defaults the same way before it checks this set.
     */
    Set<String> alreadyConfiguredTablesByRouter;

    /**
     * Triggers to save for currentRouter. refreshTableOfTables resets it, updateTablesUsedInWizard
     * and apply append to it, and other screens read it through findCreatedTriggerByTable.
     */
    List<Trigger> triggers;

    /**
     * Reverse-direction triggers built by apply() only in bidirectional mode; created on first
     * use.
     */
    List<Trigger> bidirectionalTriggers;

    /**
     * Extension point taken from the controller's engine; read only in the constructor for the
     * default catalog and schema.
     */
    IMetaDataService metaDataService;

    /**
     * Source group's default catalog, used to normalise names in display(), the foreign-key scan
     * and getFullyQualifiedTableFromTrigger.
     */
    String defaultCatalog;

    /**
     * Source group's default schema, used like defaultCatalog.
     */
    String defaultSchema;

    /**
     * Source engine parameter; when true the foreign-key box starts unchecked and the context's
     * skipped-check flag is not raised.
     */
    boolean createTableWithoutForeignKeys;

    /**
     * Set once the parent scan starts, so the second next() call made from the scan dialog goes
     * straight on; onAttach clears it so a revisit scans again.
     */
    boolean checkedForeignKeys;

    /**
     * Keeps the missing-metadata notice to one display per screen, although several lookups can
     * fail in a row.
     */
    boolean notifiedAboutMissingMetadata;

    /**
     * The order of setup matters: the router and engine must be resolved first, then the
     * existing-trigger sets, then the pre-selection, and refreshTableOfTables at the end filters
     * with display(), which needs all of them.
     */
    public TriggerRouterScreen(AddTablesWizard window, final IUIController controller, AddTablesWizardContext context,
            List<Router> allRouters, Router lastRouter, String titleKey, String descriptionKey, String lastChannelId,
            String lastPrefix, String lastSuffix) {
        // Title and description are passed empty; the header below shows the source and target
        // groups instead.
        super(controller, context, "", "");
        this.setWindow(window);
        this.routers = allRouters;
        this.currentRouter = lastRouter;

        // Default catalog and schema come from this service; the other lookups go through the
        // controller.
        metaDataService = controller.getSymmetricEngine().getExtensionService()
                .getExtensionPoint(IMetaDataService.class);

        this.getStyle().set("padding", "0 16px");
        this.getStyle().set("margin-top", "0");

        // Without routers only a notice is shown and none of the controls are built; while the
        // notice is open the window's cancel shortcut is disabled.
        if (routers == null || routers.size() <= 0) {
            CommonUiUtils.notify("Unable to find any routers, please cancel out and setup some routers first.",
                    opened -> window.enableCancelShortcut(!opened));
            return;
        }

        // Counts routers per link. For example, two routers on one link and one on another give
        // counts of 2 and 1 under the two link strings.
        for (Router r : routers) {
            if (routerByGroupLinkCount.get(r.getNodeGroupLink().toString()) != null) {
                routerByGroupLinkCount.put(r.getNodeGroupLink().toString(),
                        routerByGroupLinkCount.get(r.getNodeGroupLink().toString()) + 1);
            } else {
                routerByGroupLinkCount.put(r.getNodeGroupLink().toString(), 1);
            }
        }

        // pointer ends one past the index of the previous router, which is the index of the router
        // after it. With routers [r0, r1, r2] and lastRouter r0: pointer is 1, currentRouter
        // becomes r1, and last is (2 == 3), false. With lastRouter r1, the screen gets r2 and last
        // is true.
        if (currentRouter != null) {
            int pointer = 0;
            for (Router router : routers) {
                pointer++;
                if (currentRouter.getRouterId().equals(router.getRouterId())) {
                    break;
                }
            }
            last = pointer + 1 == routers.size();
            currentRouter = routers.get(pointer);
        } else {
            currentRouter = routers.get(0);
            last = (1 == routers.size());
        }
        NodeGroupLink currentGroupLink = currentRouter.getNodeGroupLink();
        currentSourceNodeGroupId = currentGroupLink.getSourceNodeGroupId();
        // Pick the source symmetric engine from the registered instance of the source node group.
        if (!controller.getSymmetricEngine().getNodeService().getCachedIdentity().getNodeGroupId()
                .equals(currentSourceNodeGroupId)) {
            for (ISymmetricEngine engine : controller.getSymmetricEngines()) {
                if (engine.getNodeService().getCachedIdentity().getNodeGroupId().equals(currentSourceNodeGroupId)) {
                    currentSourceEngine = engine;
                    break;
                }
            }
        } else {
            currentSourceEngine = controller.getSymmetricEngine();
        }

        // Existing configuration is read from the controller's engine, not from the source engine.
        ITriggerRouterService configService = controller.getSymmetricEngine().getTriggerRouterService();

        // find triggers already being synced for this group link
        List<TriggerRouter> existingTriggers = configService.getTriggerRouters(false);
        alreadyConfiguredTablesByGroupLink = new HashSet<String>();
        alreadyConfiguredTablesByRouter = new TreeSet<String>();
        defaultCatalog = metaDataService.getDefaultCatalog(currentSourceNodeGroupId);
        defaultSchema = metaDataService.getDefaultSchema(currentSourceNodeGroupId);
        // Each existing trigger-router on the same link marks its table in two forms: with
        // defaults dropped for the link-wide set, and with defaults filled in for the set of this
        // exact router.
        for (TriggerRouter triggerRouter : existingTriggers) {
            Router router = triggerRouter.getRouter();
            if (router.getNodeGroupLink().equals(currentGroupLink)) {
                Trigger trigger = triggerRouter.getTrigger();
                alreadyConfiguredTablesByGroupLink.add(getFullyQualifiedTableFromTrigger(trigger, false));
                if (router.equals(currentRouter)) {
                    alreadyConfiguredTablesByRouter.add(getFullyQualifiedTableFromTrigger(trigger, true));
                }
            }
        }

        // pre-selected triggers from the wizard window
        if (window.selectedTriggers != null && !window.selectedTriggers.isEmpty()) {
            // Triggers whose table this router already routes are skipped; the others are keyed by
            // a Table built from the trigger's raw catalog, schema and name, and start out
            // selected and visible.
            for (Trigger trigger : window.selectedTriggers) {
                if (!alreadyConfiguredTablesByRouter.contains(getFullyQualifiedTableFromTrigger(trigger, true))) {
                    preSelectedTableMap.put(new Table(trigger.getSourceCatalogName(), trigger.getSourceSchemaName(),
                            trigger.getSourceTableName()), trigger);
                }
            }
            selectedTables.addAll(preSelectedTableMap.keySet());
            viewableTables.addAll(preSelectedTableMap.keySet());
        }

        // Header reads "source group → target group" across the full width, with the arrow taking
        // less flex space than the names.
        HorizontalLayout headerLayout = new HorizontalLayout();
        headerLayout.setWidth("100%");
        headerLayout.setSpacing(false);

        Label sourceHeader = new Label(currentSourceNodeGroupId);
        sourceHeader.setClassName("quick-wizard-node");
        sourceHeader.getStyle().set("text-align", "right");

        Label targetHeader = new Label(currentRouter.getNodeGroupLink().getTargetNodeGroupId());
        targetHeader.setClassName("quick-wizard-node");

        Icon arrow = new Icon(VaadinIcon.ARROWS_LONG_RIGHT);
        arrow.setClassName("quick-wizard-node");

        headerLayout.add(sourceHeader, arrow, targetHeader);
        headerLayout.setFlexGrow(4, sourceHeader, targetHeader);
        headerLayout.setFlexGrow(2, arrow);
        this.add(headerLayout);
        headerLayout.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, sourceHeader, targetHeader, arrow);

        // currentRouter comes from routers, so its link was counted and the value is at least 1;
        // the router name is shown only when several routers share the link.
        Integer countOfRoutersPerGroupLink = routerByGroupLinkCount
                .get(currentRouter.getNodeGroupLink().toString());
        if (countOfRoutersPerGroupLink > 1) {
            Label routerLabel = new Label(
                    controller.getMessage("*Using the <span class='standout'>%s</span> router.", currentRouter.toString()));
            routerLabel.setSizeUndefined();
            this.add(routerLabel);
            this.setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, routerLabel);
        }

        // The target group id is passed as a message argument, upper-cased.
        this.add(new Span(controller.getMessage(
                "Select tables to synchronize by moving them from the available list to the selected list.",
                currentRouter.getNodeGroupLink().getTargetNodeGroupId().toUpperCase())));

        // Toggles the advanced options; the layout field is assigned below, before any click can
        // happen.
        Button advancedButton = UiUtils.createLinkButton(controller.getMessage("Show Advanced Options"));
        advancedButton.addClickListener(event -> {
            if (advancedOptionsLayout.isVisible()) {
                advancedOptionsLayout.setVisible(false);
                advancedButton.setText(controller.getMessage("Show Advanced Options"));
            } else {
                advancedOptionsLayout.setVisible(true);
                advancedButton.setText(controller.getMessage("Hide Advanced Options"));
            }
        });
        this.add(advancedButton);

        // Advanced layout
        advancedOptionsLayout = new FlexLayout();
        advancedOptionsLayout.getStyle().set("margin-top", "0");
        advancedOptionsLayout.setFlexWrap(FlexLayout.FlexWrap.WRAP);
        advancedOptionsLayout.setAlignItems(FlexComponent.Alignment.END);
        advancedOptionsLayout.getElement().setAttribute("theme", "spacing");

        // Channel list for new triggers; config, heartbeat and system are always left out.
        IConfigurationService service = controller.getSymmetricEngine().getConfigurationService();
        boolean hideSystemChannels = controller.getSymmetricEngine().getParameterService().is("console.web.hide.system.info");
        List<NodeChannel> channels = service.getNodeChannels(false);
        List<String> channelIdList = new ArrayList<String>();
        for (NodeChannel nodeChannel : channels) {
            String channelId = nodeChannel.getChannelId();
            boolean include = !channelId.equals("config") && !channelId.equals("heartbeat")
                    && !channelId.equals("system");
            // dynamic and monitor are also dropped when console.web.hide.system.info is set. Any
            // channel flagged for file sync or reload is dropped as well. Example: config,
            // default, dynamic and sales with the parameter on leave default and sales, if neither
            // is flagged.
            include = include
                    && (!hideSystemChannels || (!channelId.equals("dynamic") && !channelId.equals("monitor")));
            if (include) {
                Channel channel = nodeChannel.getChannel();
                if (!channel.isFileSyncFlag() && !channel.isReloadFlag()) {
                    channelIdList.add(channelId);
                }
            }
        }
        // Sorting ignores case, so "Sales" and "sales" sort next to each other.
        Collections.sort(channelIdList, String.CASE_INSENSITIVE_ORDER);
        channelCombo = new Select<>();
        channelCombo.setItems(channelIdList);
        channelCombo.setLabel(controller.getMessage("Channel"));
        channelCombo.setWidth("16em");
        channelCombo.getStyle().set("margin-right", "16px");
        channelCombo.setEmptySelectionAllowed(false);
        // Starts on "default"; a non-blank channel carried over from the previous screen takes
        // precedence.
        channelCombo.setValue("default");
        if (StringUtils.isNotBlank(lastChannelId)) {
            channelCombo.setValue(lastChannelId);
        }


        // Prefix carried from the previous screen, or empty; LAZY mode with a 200 ms timeout waits
        // for typing to pause before refreshing from the cached tables.
        captureIdPrefixField = new TextField("Capture Id Prefix");
        captureIdPrefixField.getStyle().set("margin-right", "16px");
        captureIdPrefixField.setValue(lastPrefix == null ? "" : lastPrefix);
        captureIdPrefixField.setValueChangeMode(ValueChangeMode.LAZY);
        captureIdPrefixField.setValueChangeTimeout(200);
        captureIdPrefixField.addValueChangeListener(event -> {
            captureIdPrefixField.setValue(event.getValue());
            refreshTableOfTables(false);
        });


        // Suffix works like the prefix field: carried over, lazily refreshed, no metadata reload.
        captureIdSuffixField = new TextField("Capture Id Suffix");
        captureIdSuffixField.getStyle().set("margin-right", "16px");
        captureIdSuffixField.setValue(lastSuffix == null ? "" : lastSuffix);
        captureIdSuffixField.setValueChangeMode(ValueChangeMode.LAZY);
        captureIdSuffixField.setValueChangeTimeout(200);
        captureIdSuffixField.addValueChangeListener(event -> {
            captureIdSuffixField.setValue(event.getValue());
            refreshTableOfTables(false);
        });

        includeForeignKeyParentTables = new Checkbox("Include Foreign Key Parent Tables");

        // The box starts checked unless create.table.without.foreign.keys is set on the source
        // engine.
        if (currentSourceEngine != null
                && currentSourceEngine.getTargetDialect().getPlatform().getDatabaseInfo().isForeignKeysSupported()) {
            createTableWithoutForeignKeys = currentSourceEngine.getParameterService()
                    .is("create.table.without.foreign.keys");
            includeForeignKeyParentTables.setValue(!createTableWithoutForeignKeys);
        } else {
            includeForeignKeyParentTables.setVisible(false);
        }

        // The whole block starts hidden, so by default the channel, prefix and suffix values are
        // not used.
        advancedOptionsLayout.add(
                channelCombo, captureIdPrefixField, captureIdSuffixField, includeForeignKeyParentTables);
        advancedOptionsLayout.setVisible(false);
        this.add(advancedOptionsLayout);

        // Separator
        Hr separator = new Hr();
        separator.getStyle().set("margin", "0");
        this.add(separator);

        HorizontalLayout tableFilteringLayout = new HorizontalLayout();
        tableFilteringLayout.setSpacing(false);

        // Catalog selector is built only when the sorted list's first entry is non-null;
        // getCatalogs drops nulls, so a non-empty list qualifies.
        List<String> catalogList = getCatalogs();
        Collections.sort(catalogList, String.CASE_INSENSITIVE_ORDER);
        if (catalogList != null && !catalogList.isEmpty() && catalogList.get(0) != null) {
            sourceCatalogSelect = new Select<>();
            sourceCatalogSelect.setItems(catalogList);
            sourceCatalogSelect.setLabel(controller.getMessage("Source Catalog"));
            sourceCatalogSelect.setWidth("16em");
            sourceCatalogSelect.getStyle().set("margin-right", "16px");
            sourceCatalogSelect.setEmptySelectionAllowed(false);
            tableFilteringLayout.add(sourceCatalogSelect);
            // The default is set before the listener is attached, so building the screen triggers
            // no refresh; the constructor refreshes once at the end.
            sourceCatalogSelect.setValue(getDefaultCatalog());
            // A catalog change reloads the schema list first, because the table lookup reads the
            // schema select's value.
            sourceCatalogSelect.addValueChangeListener((event) -> {
                refreshSchemas();
                refreshTableOfTables(true);
            });
        }

        // refreshSchemas needs this select to exist and reads sourceCatalogSelect, which was
        // created above.
        sourceSchemaSelect = new Select<>();
        sourceSchemaSelect.setLabel(controller.getMessage("Source Schema"));
        sourceSchemaSelect.setWidth("16em");
        sourceSchemaSelect.setEmptySelectionAllowed(false);
        refreshSchemas();
        tableFilteringLayout.add(sourceSchemaSelect);
        // Default schema is chosen before the listener is attached, so no reload happens here.
        sourceSchemaSelect.setValue(getDefaultSchema());
        sourceSchemaSelect.addValueChangeListener((event) -> refreshTableOfTables(true));

        filterField = new TextField();
        filterField.setWidth("16em");
        filterField.getStyle().set("padding", "0");
        filterField.setPrefixComponent(new Icon(VaadinIcon.SEARCH));
        filterField.setPlaceholder("Filter Tables");
        filterField.setValueChangeMode(ValueChangeMode.LAZY);
        filterField.setValueChangeTimeout(200);
        // Name filtering reuses the cached tables (false), so typing does not reread metadata.
        filterField.addValueChangeListener((event) -> {
            filterField.setValue(event.getValue());;
            refreshTableOfTables(false);
        });

        // Left column: catalog/schema pickers, filter, and the caption for the available list.
        VerticalLayout leftLayout = new VerticalLayout(
                tableFilteringLayout, filterField, new Span(controller.getMessage("Available Tables")));
        leftLayout.setWidth(null);
        leftLayout.setPadding(false);

        targetCatalogField = new TextField(controller.getMessage("Target Catalog"));
        targetCatalogField.setWidth("16em");
        targetCatalogField.getStyle().set("margin-right", "16px");
        targetSchemaField = new TextField(controller.getMessage("Target Schema"));
        targetSchemaField.setWidth("16em");
        HorizontalLayout targetLayout = new HorizontalLayout(targetCatalogField, targetSchemaField);
        targetLayout.setSpacing(false);

        // Clearing the fields here makes them empty when apply() reads them, so the router gets
        // null targets.
        useSource = new Checkbox(controller.getMessage("Use Source Catalog/Schema"));
        useSource.addValueChangeListener(event -> {
            if (event.getValue()) {
                targetCatalogField.setValue("");
                targetSchemaField.setValue("");
                targetCatalogField.setEnabled(false);
                targetSchemaField.setEnabled(false);
            } else {
                targetCatalogField.setEnabled(true);
                targetSchemaField.setEnabled(true);
            }
        });

        // Initial state mirrors the router: either reuse the source catalog/schema, or show its
        // stored targets, with null shown as empty.
        if (currentRouter.isUseSourceCatalogSchema()) {
            useSource.setValue(true);
        } else {
            targetCatalogField.setValue(currentRouter.getTargetCatalogName() == null ? "" : currentRouter.getTargetCatalogName());
            targetSchemaField.setValue(currentRouter.getTargetSchemaName() == null ? "" : currentRouter.getTargetSchemaName());
        }

        VerticalLayout rightLayout = new VerticalLayout(targetLayout,  useSource, new Span(controller.getMessage("Selected Tables")));
        rightLayout.setWidth(null);
        rightLayout.setPadding(false);

        // The expanding spacer pushes the target options to the right edge.
        HorizontalLayout optionLayout = new HorizontalLayout(leftLayout);
        Span spacer = new Span();
        optionLayout.addAndExpand(spacer);
        optionLayout.add(rightLayout);
        this.add(optionLayout);

        // The selector is bound to the viewableTables set itself, and setItems is called again
        // after each selection change to redraw it.
        tableSelector.setItems(viewableTables);
        tableSelector.setWidthFull();
        tableSelector.setHeight("180px");
        tableSelector.getElement().getStyle().set("max-height", "384px");
        tableSelector.setItemLabelGenerator(item -> item.getName());
        // Keeps selectedTables equal to the right-hand column: added items join it and removed
        // items leave it.
        tableSelector.addSelectionListener(event -> {
            selectedTables.addAll(event.getAddedSelection());
            selectedTables.removeAll(event.getRemovedSelection());
            tableSelector.setItems(viewableTables);
        });
        this.addAndExpand(tableSelector);
        // First load reads table metadata; later filter edits use the cache.
        refreshTableOfTables(true);
    }

    /**
     * Rebuilds the selector items: the selected tables first, then cached tables that display()
     * allows, that pass the name filter and whose name matches no selected table. With
     * refreshCache the cache is reloaded, directly through the source engine when there is one,
     * otherwise through the controller. It also starts a fresh triggers list, so apply() and
     * updateTablesUsedInWizard must run after the last refresh.
     */
    protected void refreshTableOfTables(boolean refreshCache) {
        triggers = new ArrayList<Trigger>();
        String filter = filterField == null ? "" : filterField.getValue();
        String catalog = getSelectedCatalog();
        String schema = getSelectedSchema();

        // Repopulate items with current selection to preserve selected
        // items and their ordering.
        viewableTables.clear();
        viewableTables.addAll(selectedTables);

        if (refreshCache) {
            if (currentSourceNodeGroupId != null && currentSourceEngine != null) {
                tables = getTablesDirect(catalog, schema);
            } else {
                tables = getTables(catalog, schema);
            }
        }

        // Example with table prefix sym, an empty filter, selectedTables {orders} and cached
        // [customers, orders, sym_node]: sym_node fails display(), orders matches by name, so
        // viewable becomes {customers, orders}.
        for (Table table : tables) {
            if (display(table) && !CommonUiUtils.isFilteredOut(table.getName(), filter) &&
                    !selectedTables.stream().anyMatch(selected -> selected.equalsByName(table))) {
                viewableTables.add(table);
            }
        }

        // Pushing selectedTables as the value keeps the right column in step with the rebuilt
        // items.
        tableSelector.setValue(selectedTables);
        tableSelector.getListDataView().refreshAll();
        // The search runs backwards through the sorted set and stops at the first unselected
        // table, which is the last one in order.
        if (!viewableTables.isEmpty()) {
            // Select and deselect the last unselected table to refresh the selector.
            Set<Table> workaroundSet = new TreeSet<Table>();
            for (Iterator<Table> it = ((TreeSet<Table>) viewableTables).descendingIterator(); it.hasNext();) {
                Table t = it.next();
                if (!selectedTables.contains(t)) {
                    workaroundSet.add(t);
                    break;
                }
            }
            // The selection listener sees the add and then the removal, so selectedTables ends
            // unchanged; only the selector is redrawn.
            if (!workaroundSet.isEmpty()) {
                tableSelector.updateSelection(workaroundSet, new TreeSet<>());
                tableSelector.updateSelection( new TreeSet<>(), workaroundSet);
            }
        }
    }

    /**
     * Reloads schemas for the current catalog, keeping the previous choice when it is still listed
     * and otherwise picking the first; an empty list hides the select.
     */
    public void refreshSchemas() {
        String oldValue = sourceSchemaSelect.getValue();
        List<String> schemaList = getSchemas();
        Collections.sort(schemaList, String.CASE_INSENSITIVE_ORDER);
        sourceSchemaSelect.setItems(schemaList);
        if (schemaList.size() == 0) {
            sourceSchemaSelect.setVisible(false);
        } else {
            sourceSchemaSelect.setVisible(true);
            sourceSchemaSelect.setValue(schemaList.contains(oldValue) ? oldValue : schemaList.get(0));
        }
    }

    /**
     * Asks the controller first; when it returns nothing, reads schema names through the source
     * engine's DDL reader. A failure there is logged at debug level and yields an empty list.
     * Without a source engine the missing-metadata notice is shown instead. Null names are
     * removed; the result is never null.
     */
    public List<String> getSchemas() {
        String catalog = sourceCatalogSelect == null ? null : sourceCatalogSelect.getValue();
        List<String> schemas = controller.getSchemas(currentSourceNodeGroupId, catalog);
        if (schemas == null || schemas.size() == 0) {
            if (currentSourceEngine != null) {
                try {
                    schemas = currentSourceEngine.getTargetDialect().getPlatform().getDdlReader().getSchemaNames(catalog);
                } catch (Exception e1) {
                    log.debug("Unable to get schemas for catalog " + catalog, e1);
                }
            } else {
                notifyAboutMissingMetadata();
            }
        }

        if (schemas == null) {
            return new ArrayList<String>();
        } else {
            schemas.removeIf(Objects::isNull);
            return schemas;
        }
    }

    /**
     * Uses the DDL reader only when the controller returns null; an empty list is accepted as is,
     * unlike in getSchemas. Nulls are dropped and the result is never null.
     */
    public List<String> getCatalogs() {
        List<String> origCatalogs = controller.getCatalogs(currentSourceNodeGroupId);
        if (origCatalogs == null) {
            if (currentSourceEngine != null) {
                origCatalogs = currentSourceEngine.getTargetDialect().getPlatform().getDdlReader().getCatalogNames();
            } else {
                notifyAboutMissingMetadata();
            }
        }
        List<String> catalogs = new ArrayList<String>();
        if (origCatalogs != null) {
            for (String s : origCatalogs) {
                if (s != null) {
                    catalogs.add(s);
                }
            }
        }
        return catalogs;
    }

    /**
     * The lookup uses the raw select values, with the schema ignored when hidden, while the Table
     * objects are built from the normalised catalog and schema arguments, which are null for
     * defaults. This keeps listed tables in the same form as the names checked by display().
     */
    public List<Table> getTablesDirect(String catalog, String schema) {

        String selectedCatalog = sourceCatalogSelect == null ? null : sourceCatalogSelect.getValue();
        String selectedSchema = sourceSchemaSelect != null && sourceSchemaSelect.getValue() != null
                && sourceSchemaSelect.isVisible() ? sourceSchemaSelect.getValue() : null;
        List<Table> tables = new ArrayList<>();
        List<String> tableList = currentSourceEngine.getTargetDialect().getPlatform().getDdlReader()
                .getTableNames(selectedCatalog, selectedSchema, new String[] { "TABLE" });
        List<String> tableListFiltered = new ArrayList<String>();

        if (tableList == null) {
            tableList = new ArrayList<String>();
        }
        // Each lookup name is lower-cased, then dropped when it is one of the engine's own tables
        // for this prefix or starts with the prefix.
        String tablePrefix = currentSourceEngine.getTablePrefix();
        Set<String> symTables = null;
        if (tablePrefix != null) {
            symTables = new HashSet<>(TableConstants.getTables(tablePrefix));
        }
        for (String tableName : tableList) {
            if (symTables != null && tableName != null) {
                if (!symTables.contains(tableName.toLowerCase())
                        && !tableName.toLowerCase().startsWith(tablePrefix)) {
                    tableListFiltered.add(tableName);
                }
            }

        }

        for (String tableName : tableListFiltered) {
            tables.add(new Table(catalog, schema, tableName));
        }

        return tables;
    }

    /**
     * Same lookup through the controller, for a source group without a local engine; no prefix
     * filtering happens here, display() hides those tables later.
     */
    public List<Table> getTables(String catalog, String schema) {
        String selectedCatalog = sourceCatalogSelect == null ? null : sourceCatalogSelect.getValue();
        String selectedSchema = sourceSchemaSelect != null && sourceSchemaSelect.getValue() != null
                && sourceSchemaSelect.isVisible() ? sourceSchemaSelect.getValue() : null;
        List<String> tableNames = controller.getTables(currentSourceNodeGroupId, selectedCatalog, selectedSchema);

        if (tableNames == null) {
            tableNames = new ArrayList<String>();
        }

        List<Table> tables = new ArrayList<Table>();
        for (String tableName : tableNames) {
            tables.add(new Table(catalog, schema, tableName));
        }

        return tables;
    }

    /**
     * Returns null for a hidden or blank schema, and also for the default schema when the selected
     * catalog is the non-empty default catalog. Example with defaults app/public: app + public
     * gives null, app + sales gives "sales". Without a catalog select, catalogName is "", so the
     * default schema is kept.
     */
    protected String getSelectedSchema() {
        String schemaName = sourceSchemaSelect != null && sourceSchemaSelect.isVisible() ? sourceSchemaSelect.getValue()
                : null;
        String catalogName = sourceCatalogSelect == null ? null : sourceCatalogSelect.getValue();
        if (catalogName == null) {
            catalogName = "";
        }

        if (schemaName != null && schemaName.equals(getDefaultSchema())
                && catalogName != null && catalogName.equals(getDefaultCatalog()) && catalogName.length() > 0) {
            schemaName = null;
        }

        return StringUtils.isBlank(schemaName) ? null : schemaName;

    }

    /**
     * Returns null when the selected catalog is the default or blank, so tables in the default
     * catalog carry no catalog.
     */
    protected String getSelectedCatalog() {
        String catalogName = sourceCatalogSelect == null ? null : sourceCatalogSelect.getValue();
        if (catalogName != null && catalogName.equals(getDefaultCatalog())) {
            catalogName = null;
        }

        return StringUtils.isBlank(catalogName) ? null : catalogName;

    }

    /**
     * Controller value first, then the source platform's default; may return null, after showing
     * the notice once when no source engine exists.
     */
    protected String getDefaultCatalog() {
        String defaultCatalog = controller.getDefaultCatalog(currentSourceNodeGroupId);
        if (defaultCatalog == null) {
            if (currentSourceEngine != null) {
                defaultCatalog = currentSourceEngine.getTargetDialect().getPlatform().getDefaultCatalog();
            } else {
                notifyAboutMissingMetadata();
            }
        }
        return defaultCatalog;
    }

    /**
     * Same lookup order as getDefaultCatalog, for the schema.
     */
    protected String getDefaultSchema() {
        String defaultSchema = controller.getDefaultSchema(currentSourceNodeGroupId);
        if (defaultSchema == null) {
            if (currentSourceEngine != null) {
                defaultSchema = currentSourceEngine.getTargetDialect().getPlatform().getDefaultSchema();
            } else {
                notifyAboutMissingMetadata();
            }
        }
        return defaultSchema;
    }

    /**
     * Shown at most once per screen, however many lookups fail.
     */
    protected void notifyAboutMissingMetadata() {
        if (!notifiedAboutMissingMetadata) {
            String message = controller.getMessage(
                    "Remote metadata is unavailable for the '%s' node group. Try adding tables via the source node's web console instead.",
                    currentSourceNodeGroupId);
            CommonUiUtils.notify(message);
            log.warn(message);
            notifiedAboutMissingMetadata = true;
        }
    }

    /**
     * Re-arms the foreign-key scan each time the screen is attached, so going back and changing
     * the selection is checked again.
     */
    @Override
    protected void onAttach(AttachEvent attachEvent) {
        checkedForeignKeys = false;
    }

    /**
     * Splits the selection into tables that still need new triggers and tables whose trigger
     * already exists. Matching on the wizard-wide used set is by bare table name. Reused triggers
     * go into triggers; new names are recorded in the context so later screens reuse them instead
     * of building duplicates.
     */
    protected Set<Table> updateTablesUsedInWizard() {

        Set<Table> newTables = new TreeSet<Table>();
        for (Table table : selectedTables) {
            if (context.getTriggerTablesUsedInWizard().contains(table.getName()) || preSelectedTableMap.containsKey(table)) {
                Trigger previouslyCreatedTrigger = findCreatedTriggerByTable(table);
                if (previouslyCreatedTrigger != null) {
                    triggers.add(previouslyCreatedTrigger);
                }
            } else {
                newTables.add(table);
                context.getTriggerTablesUsedInWizard().add(table.getName());
            }
        }
        return newTables;
    }

    /**
     * Returns the first trigger with the same source table name found in any registered screen, in
     * map iteration order, and falls back to the pre-selected trigger or null. Every registered
     * screen is cast to this class, and this screen itself is registered by next() before apply()
     * runs.
     */
    protected Trigger findCreatedTriggerByTable(Table table) {
        for (Map.Entry<Router, IWizardScreen> entry : context.triggerRouterScreens.entrySet()) {
            for (Trigger trigger : ((TriggerRouterScreen) entry.getValue()).triggers) {
                if (trigger.getSourceTableName().equals(table.getName())) {
                    return trigger;
                }
            }
        }
        return preSelectedTableMap.get(table);
    }

    /**
     * Stores the triggers and trigger-routers built by apply(), using the source engine when
     * present. Existing trigger-routers are reused, and new triggers are inserted only when their
     * id is unknown. Triggers are also synced here only when automatic sync after config changes
     * is off.
     */
    protected void saveTriggersForRouter() {
        ISymmetricEngine symmetricEngine = currentSourceEngine != null ?
                currentSourceEngine : controller.getSymmetricEngine();
        ITriggerRouterService triggerRouterService = symmetricEngine.getTriggerRouterService();
        IParameterService parameterService = symmetricEngine.getParameterService();
        String groupId = parameterService.getNodeGroupId();
        Router router = currentRouter;

        List<Trigger> toSync = new ArrayList<Trigger>();
        Collection<Trigger> insertTriggers = new HashSet<Trigger>();
        Collection<TriggerRouter> insertTriggerRouters = new ArrayList<TriggerRouter>();
        // Manual sync is needed only when the engine will not sync on its own after a config
        // change.
        boolean syncTriggers = !parameterService.is("auto.sync.triggers.after.config.change");
        boolean refreshCache = true;
        boolean isTimeBased = parameterService.is("time.based.capture");

        // refreshCache is true only for the first lookup, so the service cache is reloaded once
        // per save rather than once per trigger.
        for (Trigger trigger : triggers) {
            TriggerRouter triggerRouter = triggerRouterService.findTriggerRouterById(trigger.getTriggerId(),
                    router.getRouterId(), refreshCache);
            if (triggerRouter == null) {
                triggerRouter = new TriggerRouter(trigger, router);
            }
            triggerRouter.setEnabled(true);

            // Only triggers whose id is not stored yet are queued; the HashSet keeps each trigger
            // object once.
            if (triggerRouterService.getTriggerById(triggerRouter.getTriggerId(), refreshCache) == null) {
                insertTriggers.add(triggerRouter.getTrigger());
            }

            // When time-based capture is on and the table has no capture column, the refresh type
            // is set to "auto".
            if (isTimeBased && StringUtils.isBlank(trigger.getTimeBasedCaptureColumn())) {
                triggerRouter.setDataRefreshType("auto");
            }

            insertTriggerRouters.add(triggerRouter);

            // Triggers are synced only when this engine's own group is the source, since triggers
            // are installed on the source side.
            if (syncTriggers && groupId.equals(currentSourceNodeGroupId)) {
                toSync.add(trigger);
            }
            refreshCache = false;
        }

        // Reverse-side triggers go to bidirectionalRouter, and the sync check compares the reverse
        // link's source group instead of currentSourceNodeGroupId.
        if (context.isBidirectional() && bidirectionalTriggers != null) {
            for (Trigger trigger : bidirectionalTriggers) {
                TriggerRouter triggerRouter = triggerRouterService.findTriggerRouterById(trigger.getTriggerId(),
                        bidirectionalRouter.getRouterId(), refreshCache);
                if (triggerRouter == null) {
                    triggerRouter = new TriggerRouter(trigger, bidirectionalRouter);
                }
                triggerRouter.setEnabled(true);
                triggerRouter.setEnabled(true);

                if (triggerRouterService.getTriggerById(triggerRouter.getTriggerId(), refreshCache) == null) {
                    insertTriggers.add(triggerRouter.getTrigger());
                }

                if (isTimeBased && StringUtils.isBlank(trigger.getTimeBasedCaptureColumn())) {
                    triggerRouter.setDataRefreshType("auto");
                }

                insertTriggerRouters.add(triggerRouter);

                if (syncTriggers && groupId.equals(triggerRouter.getRouter().getNodeGroupLink().getSourceNodeGroupId())) {
                    toSync.add(trigger);
                }
            }
        }

        // One combined insert for both directions.
        triggerRouterService.insertTriggersAndTriggerRouters(insertTriggers, insertTriggerRouters);

        if (syncTriggers && toSync.size() > 0) {
            triggerRouterService.syncTriggers(toSync, null, false, true);
        }
    }

    @Override
    public boolean isFinishVisible() {
        return false;
    }

    /**
     * The first call with a visible foreign-key box and a non-empty selection records whether the
     * scan is skipped. When it runs, the scan happens in a progress dialog and this call returns
     * null; the dialog's doUI later calls next() again, which passes the check because
     * checkedForeignKeys is set. Otherwise the screen is registered in the context and the
     * following screen is built.
     */
    @Override
    public IWizardScreen next() {
        if (!checkedForeignKeys
                && includeForeignKeyParentTables.isVisible() && !selectedTables.isEmpty()) {
            boolean skipForeignKeyCheck = !includeForeignKeyParentTables.getValue();
            // The context flag is raised only when the user unchecked the box and the engine is
            // not set to create tables without foreign keys.
            context.setSkippedForeignKeyCheck(skipForeignKeyCheck && !createTableWithoutForeignKeys);
            if (!skipForeignKeyCheck) {
                new InProgressDialog<Set<Table>>(controller.getMessage("Checking foreign keys..."),
                        new InProgressDialog.InProgressWorker<Set<Table>>() {
                            @Override
                            public Set<Table> doWork() {

                                // Walks the selection and every discovered parent. Each table is
                                // read from the database, and each foreign key's parent name is
                                // normalised by dropping the default catalog and schema.
                                IDdlReader ddlReader = currentSourceEngine.getTargetDialect().getPlatform().getDdlReader();

                                Set<Table> missingParentTableSet = new HashSet<Table>();

                                // Allow tables to be checked if they are added after the initial iteration.
                                ListIterator<Table> tablesToCheckIterator = new ArrayList<Table>(selectedTables)
                                        .listIterator();
                                // add() inserts before the cursor and previous() steps back onto
                                // it, so the new parent is read next, before the remaining
                                // selected tables. Example: selected [orders], orders → customers,
                                // customers → regions: orders adds customers, customers is read
                                // and adds regions. The result is {customers, regions}.
                                while (tablesToCheckIterator.hasNext()) {
                                    Table table = tablesToCheckIterator.next();
                                    Table dbTable = ddlReader.readTable(table.getCatalog(), table.getSchema(),
                                            table.getName());
                                    if (dbTable != null) {
                                        for (ForeignKey fk : dbTable.getForeignKeys()) {
                                            String foreignCatalog = fk.getForeignTableCatalog();
                                            if (StringUtils.isBlank(foreignCatalog) || StringUtils.equals(foreignCatalog, defaultCatalog)) {
                                                foreignCatalog = null;
                                            }
                                            String foreignSchema = fk.getForeignTableSchema();
                                            if (StringUtils.isBlank(foreignSchema) || StringUtils.equals(foreignSchema, defaultSchema)) {
                                                foreignSchema = null;
                                            }
                                            // Normalize the foreign table using default catalog/schema.
                                            Table foreignTable = new Table(foreignCatalog, foreignSchema,
                                                    fk.getForeignTableName());
                                            // A parent is queued only when it is not routed on
                                            // this link, not selected and not already found; the
                                            // last test stops cycles and repeated parents.
                                            if (!alreadyConfiguredTablesByGroupLink.contains(foreignTable.getFullyQualifiedTableName())
                                                    && !selectedTables.contains(foreignTable) && missingParentTableSet.add(foreignTable)) {
                                                // Prime the table to be checked next.
                                                tablesToCheckIterator.add(foreignTable);
                                                tablesToCheckIterator.previous();
                                            }
                                        }
                                    }
                                }

                                return missingParentTableSet;
                            }

                            @Override
                            public void doUI(Set<Table> missingParentTableSet) {
                                // With no missing parents the wizard moves on through the normal
                                // path of next(); otherwise a screen listing the missing parents
                                // comes next.
                                getWindow().nextScreen(missingParentTableSet.isEmpty()
                                        ? TriggerRouterScreen.this.next()
                                        : new ForeignKeyScreen(getWindow(), controller, context, missingParentTableSet));
                            }

                        }, controller.getBackgroundRefresherService(), null, false, false).show();
                // Marking the scan as started means a click while the dialog is open does not
                // start a second scan.
                checkedForeignKeys = true;
                // The next screen will be determined asynchronously.
                return null;
            }
        }
        // Both context maps are created on first use. This screen and its live selection are
        // stored by router, so a later findCreatedTriggerByTable can see this screen's triggers.
        if (context.getTriggerRouters() == null) {
            context.setTriggerRouters(new HashMap<Router, Set<Table>>());
        }

        if (context.getTriggerRouterScreens() == null) {
            context.setTriggerRouterScreens(new HashMap<Router, IWizardScreen>());
        }
        context.getTriggerRouterScreens().put(currentRouter, this);
        context.getTriggerRouters().put(currentRouter, selectedTables);

        // After the last router: a link whose source and target groups are the same skips the
        // bidirectional step and goes to the summary. A time.based.capture engine goes to the
        // time-based screen; any other goes to the bidirectional screen.
        if (last) {
            if (currentRouter != null && currentRouter.getNodeGroupLink() != null) {
                NodeGroupLink groupLink = currentRouter.getNodeGroupLink();
                if (StringUtils.equals(groupLink.getSourceNodeGroupId(), groupLink.getTargetNodeGroupId())) {
                    // skip bidirectional if source and target node groups are the same
                    context.setBidirectional(false);
                    return new SummaryScreen(this.getWindow(), controller, context, null, null);
                }
            }
            ISymmetricEngine engine = currentSourceEngine != null ?
                    currentSourceEngine : controller.getSymmetricEngine();
            if (engine.getParameterService().is("time.based.capture")) {
                return new TimeBasedScreen(getWindow(), controller, context, null, null);
            }
            else {
                return new BidirectionalScreen(this.getWindow(), controller, context, null, null);
            }
        } else {
            // The next router's screen inherits channel, prefix and suffix only when the advanced
            // options are shown here.
            boolean advanced = advancedOptionsLayout.isVisible();
            return new TriggerRouterScreen(this.getWindow(), controller, context, routers,
                currentRouter, null, null, advanced ? channelCombo.getValue() : null,
                advanced ? captureIdPrefixField.getValue() : null,
                advanced ? captureIdSuffixField.getValue() : null);
        }
    }

    /**
     * Builds the trigger id from the prefix, the non-blank catalog and schema each followed by a
     * dot, the table name and the suffix, all lower-cased. Example with advanced shown: prefix
     * "crm_", catalog null, schema "sales", table "Orders", suffix "_v2" give
     * "crm_sales.orders_v2".
     */
    protected String buildTriggerId(String catalog, String schema, String table) {
        String prefix = "";
        boolean advanced = advancedOptionsLayout.isVisible();
        if (advanced && StringUtils.isNotBlank(captureIdPrefixField.getValue())) {
            prefix = captureIdPrefixField.getValue();
        }
        if (StringUtils.isNotBlank(catalog)) {
            prefix = prefix + catalog + ".";
        }
        if (StringUtils.isNotBlank(schema)) {
            prefix = prefix + schema + ".";
        }
        String suffix = "";
        if (advanced && StringUtils.isNotBlank(captureIdSuffixField.getValue())) {
            suffix = captureIdSuffixField.getValue();
        }
        return (prefix + table + suffix).toLowerCase();
    }

    /**
     * Works on a copy so the listed Table keeps null for its default catalog/schema while the
     * check uses the filled-in form stored in alreadyConfiguredTablesByRouter. Tables whose
     * lower-case name starts with the engine's lower-case table prefix are also hidden.
     */
    protected boolean display(Table table) {
        Table copyTable = table.copy();

        if (copyTable.getCatalog() == null) {
            copyTable.setCatalog(defaultCatalog);
        }

        if (copyTable.getSchema() == null) {
            copyTable.setSchema(defaultSchema);
        }

        ISymmetricEngine engine = currentSourceEngine != null ?
                currentSourceEngine : controller.getSymmetricEngine();
        return !alreadyConfiguredTablesByRouter.contains(copyTable.getFullyQualifiedTableName())
                && !copyTable.getNameLowerCase().startsWith(engine.getTablePrefix().toLowerCase());
    }

    /**
     * Builds triggers for tables new to the wizard, using the table's own catalog/schema, which is
     * null for defaults. In bidirectional mode it also builds reverse triggers. Then it saves the
     * target settings on currentRouter and, when bidirectional, finds or creates the reverse link
     * and router. Returns true in every path shown.
     */
    protected boolean apply() {

        Set<Table> newTables = updateTablesUsedInWizard();
        for (Table t : newTables) {
            triggers.add(buildTriggerForTable(t.getCatalog(), t.getSchema(), t, false));
            if (context.isBidirectional()) {
                if (bidirectionalTriggers == null) {
                    bidirectionalTriggers = new ArrayList<Trigger>();
                }
                // With "use source" checked, the reverse triggers read the same catalog/schema
                // names; otherwise the tables are expected under the target names on the other
                // side.
                if (useSource.getValue()) {
                    bidirectionalTriggers.add(buildTriggerForTable(t.getCatalog(), t.getSchema(), t, true));
                } else {
                    // Use the target catalog and schema as the source on the bidirectional side
                    String sourceCatalog = targetCatalogField.isEmpty() ? null : targetCatalogField.getValue();
                    String sourceSchema = targetSchemaField.isEmpty() ? null : targetSchemaField.getValue();
                    bidirectionalTriggers.add(buildTriggerForTable(sourceCatalog, sourceSchema, t, true));
                }
            }
        }

        ITriggerRouterService configService = controller.getSymmetricEngine().getTriggerRouterService();
        // A router already used by other trigger-routers is not changed in place: when any target
        // setting differs, a copy with the new settings is saved and becomes currentRouter.
        // saveTriggersForRouter() then links the new triggers to the copy.
        if (configService.isRouterBeingUsed(currentRouter.getRouterId())) {
            String targetCatalog = targetCatalogField.isEmpty() ? null : targetCatalogField.getValue();
            String targetSchema = targetSchemaField.isEmpty() ? null : targetSchemaField.getValue();
            if (!StringUtils.equals(targetCatalog, currentRouter.getTargetCatalogName())
                    || !StringUtils.equals(targetSchema, currentRouter.getTargetSchemaName())
                    || useSource.getValue() != currentRouter.isUseSourceCatalogSchema()) {
                currentRouter.setTargetCatalogName(targetCatalog);
                currentRouter.setTargetSchemaName(targetSchema);
                currentRouter.setUseSourceCatalogSchema(useSource.getValue());
                currentRouter = configService.saveRouterAsCopy(currentRouter);
            }
        } else {
            // An unused router is updated in place; "use source" forces both targets to null.
            if (useSource.getValue()) {
                currentRouter.setUseSourceCatalogSchema(true);
                currentRouter.setTargetCatalogName(null);
                currentRouter.setTargetSchemaName(null);
            } else {
                currentRouter.setUseSourceCatalogSchema(false);
                currentRouter.setTargetCatalogName(targetCatalogField.isEmpty() ? null : targetCatalogField.getValue());
                currentRouter.setTargetSchemaName(targetSchemaField.isEmpty() ? null : targetSchemaField.getValue());
            }
            configService.saveRouter(currentRouter);
        }

        // The reverse link goes from the target group back to the source group. When missing it is
        // created with the action flipped: P becomes W, W becomes P, and any other action becomes
        // R.
        if (context.isBidirectional()) {
            IConfigurationService cfgService = controller.getSymmetricEngine().getConfigurationService();
            NodeGroupLink currentLink = currentRouter.getNodeGroupLink();
            NodeGroupLink bidirectionalLink = cfgService.getNodeGroupLinkFor(currentLink.getTargetNodeGroupId(),
                    currentLink.getSourceNodeGroupId(), false);
            if (bidirectionalLink == null) {
                NodeGroupLinkAction action = NodeGroupLinkAction.R;
                if (currentLink.getDataEventAction().equals(NodeGroupLinkAction.P)) {
                    action = NodeGroupLinkAction.W;
                } else if (currentLink.getDataEventAction().equals(NodeGroupLinkAction.W)) {
                    action = NodeGroupLinkAction.P;
                }
                bidirectionalLink = new NodeGroupLink(currentLink.getTargetNodeGroupId(),
                        currentLink.getSourceNodeGroupId(), action);
                cfgService.saveNodeGroupLink(bidirectionalLink);
            }

            // The first router on the reverse link is reused; without one, a new router is named
            // by its default-name rule.
            List<Router> routers = configService.getRoutersByGroupLink(bidirectionalLink);
            if (routers != null && !routers.isEmpty()) {
                bidirectionalRouter = routers.get(0);
            } else {
                bidirectionalRouter = new Router("", bidirectionalLink);
                bidirectionalRouter.setRouterId(bidirectionalRouter.createDefaultName());
            }
            // On the reverse side, the catalog/schema chosen here become the router's targets.
            // Values equal to the source group's defaults are stored as null.
            IMetaDataService metaDataService = controller.getMetaDataService();
            String targetDefaultCatalog = metaDataService.getDefaultCatalog(currentLink.getSourceNodeGroupId());
            String targetDefaultSchema = metaDataService.getDefaultSchema(currentLink.getSourceNodeGroupId());
            String targetCatalog = sourceCatalogSelect == null || sourceCatalogSelect.isEmpty() ? null
                    : sourceCatalogSelect.getValue();
            String targetSchema = sourceSchemaSelect.isEmpty() ? null
                    : sourceSchemaSelect.getValue();
            // As with currentRouter, a used reverse router is only changed through a copy. A
            // catalog differs when it changes, except for an unset target with the default
            // selected. Example: target null with the default selected is no change; target "x"
            // with the default selected becomes a copy with null.
            if (configService.isRouterBeingUsed(bidirectionalRouter.getRouterId())) {
                boolean saveAsCopy = false;
                boolean defaultCatalogSelected = StringUtils.equals(targetDefaultCatalog, targetCatalog);
                if (!StringUtils.equals(targetCatalog, bidirectionalRouter.getTargetCatalogName())
                        && (bidirectionalRouter.getTargetCatalogName() != null || !defaultCatalogSelected)) {
                    saveAsCopy = true;
                    if (defaultCatalogSelected) {
                        bidirectionalRouter.setTargetCatalogName(null);
                    } else {
                        bidirectionalRouter.setTargetCatalogName(targetCatalog);
                    }
                }
                boolean defaultSchemaSelected = StringUtils.equals(targetDefaultSchema, targetSchema);
                if (!StringUtils.equals(targetSchema, bidirectionalRouter.getTargetSchemaName())
                        && (bidirectionalRouter.getTargetSchemaName() != null || !defaultSchemaSelected)) {
                    saveAsCopy = true;
                    if (StringUtils.equals(targetDefaultSchema, targetSchema)) {
                        bidirectionalRouter.setTargetSchemaName(null);
                    } else {
                        bidirectionalRouter.setTargetSchemaName(targetSchema);
                    }
                }

                // Switching "use source" also counts as a change, and turning it on clears both
                // targets.
                if (useSource.getValue() != bidirectionalRouter.isUseSourceCatalogSchema()) {
                    saveAsCopy = true;
                    bidirectionalRouter.setUseSourceCatalogSchema(useSource.getValue());
                    if (useSource.getValue()) {
                        bidirectionalRouter.setTargetCatalogName(null);
                        bidirectionalRouter.setTargetSchemaName(null);
                    }
                }

                if (saveAsCopy) {
                    bidirectionalRouter = configService.saveRouterAsCopy(bidirectionalRouter);
                }
            } else {
                // An unused reverse router is updated in place with the same default-to-null rule
                // and then saved.
                if (useSource.getValue()) {
                    bidirectionalRouter.setUseSourceCatalogSchema(true);
                    bidirectionalRouter.setTargetCatalogName(null);
                    bidirectionalRouter.setTargetSchemaName(null);
                } else {
                    bidirectionalRouter.setUseSourceCatalogSchema(false);
                    if (StringUtils.equals(targetDefaultCatalog, targetCatalog)) {
                        bidirectionalRouter.setTargetCatalogName(null);
                    } else {
                        bidirectionalRouter.setTargetCatalogName(targetCatalog);
                    }

                    if (StringUtils.equals(targetDefaultSchema, targetSchema)) {
                        bidirectionalRouter.setTargetSchemaName(null);
                    } else {
                        bidirectionalRouter.setTargetSchemaName(targetSchema);
                    }
                }

                configService.saveRouter(bidirectionalRouter);
            }
        }

        return true;
    }

    /**
     * Creates an unsaved trigger for one table. The channel is "default" unless the advanced
     * options are shown. The id comes from buildTriggerId with the given catalog/schema. The
     * time-based column is looked up by the table's fully qualified name. Timestamps are set to
     * now and the update user to the console user.
     */
    private Trigger buildTriggerForTable(String sourceCatalog, String sourceSchema, Table table, boolean bidirectional) {

        Trigger trigger = new Trigger();
        trigger.setChannelId("default");
        if (advancedOptionsLayout.isVisible()) {
            trigger.setChannelId(channelCombo.getValue());
        }
        trigger.setSourceCatalogName(sourceCatalog);
        trigger.setSourceSchemaName(sourceSchema);
        trigger.setSourceTableName(table.getName());
        trigger.setTriggerId(buildTriggerId(sourceCatalog, sourceSchema, table.getName()));
        trigger.setLastUpdateBy(controller.getConsoleUser().getUserId());
        trigger.setLastUpdateTime(new Date());
        trigger.setCreateTime(new Date());
        trigger.setTimeBasedCaptureColumn(context.getTableTimeBasedColumnMap().get(table.getFullyQualifiedTableName()));
        // Platform options apply only to forward triggers with a source engine, since the source
        // platform describes only that side. Columns come from the platform's table cache, and
        // when the cache has no entry no options are added.
        if (!bidirectional && currentSourceEngine != null){
        	IDatabasePlatform platform = currentSourceEngine.getDatabasePlatform();
        	// When the platform name is "oracle" and oracle.auto.create.trigger.options is set:
        	// any LONG column turns on stream LOBs, and each column type ending in ROWID is added
        	// to the excluded names. Example: RID ROWID and R2 UROWID give "RID,R2".
        	boolean isAutoOptions = (platform.getName().equals("oracle")
                    || platform.getName().equals("oracle")) && currentSourceEngine.getParameterService()
                    .is("oracle.auto.create.trigger.options");
        	boolean isAutoOptionsSQLServer = platform instanceof MsSql2000DatabasePlatform && currentSourceEngine.getParameterService()
                    .is("mssql.auto.create.trigger.options");
            if (isAutoOptions) {
                Table cachedTable = platform.getTableFromCache(trigger.getSourceCatalogName(),
                        trigger.getSourceSchemaName(), trigger.getSourceTableName(), false);
                if (cachedTable != null) {
                    for (Column column : cachedTable.getColumns()) {
                        if (column.getJdbcTypeName().startsWith("LONG")) {
                            trigger.setUseStreamLobs(true);
                        } else if (column.getJdbcTypeName().endsWith("ROWID")) {
                            String excludedColumns = trigger.getExcludedColumnNames() == null ? "" : trigger
                                    .getExcludedColumnNames();
                            if (!StringUtils.isEmpty( excludedColumns)) {
                                excludedColumns  += ",";
                            }
                            trigger.setExcludedColumnNames(excludedColumns + column.getName());
                        }
                    }
                }
            }
            // For MsSql2000DatabasePlatform or its subclasses with
            // mssql.auto.create.trigger.options set, each TIMESTAMP column, compared ignoring
            // case, is appended to the comma-joined excluded names.
            if (isAutoOptionsSQLServer) {
                Table cachedTable = platform.getTableFromCache(trigger.getSourceCatalogName(),
                        trigger.getSourceSchemaName(), trigger.getSourceTableName(), false);
                if (cachedTable != null) {
                    for (Column column : cachedTable.getColumns()) {
                        if (column.getJdbcTypeName().equalsIgnoreCase("TIMESTAMP")) {
                            String excludedColumns = trigger.getExcludedColumnNames() == null ? "" : trigger
                                    .getExcludedColumnNames();
                            if (!StringUtils.isEmpty(excludedColumns)) {
                                excludedColumns += ",";
                            }
                            trigger.setExcludedColumnNames(excludedColumns + column.getName());
                        }
                    }
                }
            }
        }
        return trigger;
    }


    /**
     * Gives two name forms for the trigger's table. With specifyDefaults, an empty catalog/schema
     * is filled from the defaults. Without it, blank values or values equal to the defaults become
     * null. Example with defaults app/public, trigger catalog null and schema "public": true gives
     * app/public, false gives null/null.
     */
    public String getFullyQualifiedTableFromTrigger(Trigger trigger, boolean specifyDefaults) {
        String catalog = trigger.getSourceCatalogName();
        String schema = trigger.getSourceSchemaName();

        if (specifyDefaults) {
            catalog = StringUtils.defaultIfEmpty(catalog, defaultCatalog);
            schema = StringUtils.defaultIfEmpty(schema, defaultSchema);
        } else {
            catalog = StringUtils.isNotBlank(catalog) && !StringUtils.equals(catalog, defaultCatalog) ? catalog : null;
            schema = StringUtils.isNotBlank(schema) && !StringUtils.equals(schema, defaultSchema) ? schema : null;
        }

        return Table.getFullyQualifiedTableName(catalog, schema, trigger.getSourceTableName());
    }

    /**
     * Orders routers whose source group is the engine's own group first, then the rest by source
     * group id. Example for group "corp" with sources store, corp and branch: corp, branch, store.
     */
    public class RouterComparator implements Comparator<Router> {

        ISymmetricEngine engine;

        String group;

        public RouterComparator(ISymmetricEngine engine) {
            this.engine = engine;
            // The identity is read once, when the comparator is built.
            this.group = engine.getNodeService().findIdentity().getNodeGroupId();
        }

        @Override
        public int compare(Router o1, Router o2) {
            String s1 = o1.getNodeGroupLink().getSourceNodeGroupId();
            String s2 = o2.getNodeGroupLink().getSourceNodeGroupId();
            int result = Boolean.compare(s2.equals(group), s1.equals(group));
            return result != 0 ? result : s1.compareTo(s2);
        }

    }

}
