/*
 * Builds a scrollable side panel showing details for what is selected in the design overview:
 * either one node group or a pair of group links. For a node group it scans every trigger router
 * into a NodeGroupSummary, then renders an outbound card and an inbound card. Each card lists
 * table counts per peer group and, when a matching link exists, a push or pull schedule with two
 * sliders. For a link pair it asks DesignUtils for one NodeGroupLinkSummary per direction and
 * renders one card for each. setSource fills the panel and records the split layout and overview
 * panel that the card buttons act on.
 */
package com.norsator.symmetric.console.ui.screen.design;

import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.IView;
import com.norsator.symmetric.console.ui.common.Slider;
import com.norsator.symmetric.console.ui.common.UIVerticalLayout;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.screen.dashboard.AbstractDashboardPanel;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.html.Label;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.Scroller;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.vaadin.ui.common.CustomSplitLayout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertySheet extends UIVerticalLayout implements ITitled, IView {
    
    private static final long serialVersionUID = 1L;
    
    protected final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * The object last passed to setSource; it is stored even when its type produces no new
     * content.
     */
    Object value;
    
    /**
     * Scroll container whose content setSource replaces; it is the only child added to this
     * layout.
     */
    Scroller panel;
    
    IUIController controller;
    
    ISymmetricEngine engine;
    
    IParameterService parameterService;
    
    /**
     * Label formats for the schedule sliders; %s receives whole seconds, so 60 gives "Pushes every
     * 60s".
     */
    String pushEvery = "Pushes every %ss";
    
    String pullEvery = "Pulls every %ss";
    
    /**
     * Set by setSource and read by the Hide and View Dependents listeners at click time, so
     * buttons use whatever was passed most recently.
     */
    CustomSplitLayout splitPanel;
    
    DesignOverviewPanel designPanel;
    
    /**
     * The engine and its parameter service are fetched once here and reused by every builder
     * method below.
     */
    public PropertySheet(IUIController controller) {
        setSizeFull();
        this.controller = controller;
        this.engine = controller.getSymmetricEngine();
        this.parameterService = engine.getParameterService();
        panel = new Scroller();
        panel.setSizeFull();
        panel.addClassName("noborder");
        add(panel);
    }
    
    public Object getValue() {
        return value;
    }
    
    /**
     * Only a NodeGroup or a NodeGroupLink array changes the panel; any other object is stored in
     * value but leaves the previous content showing.
     */
    public void setSource(Object obj, CustomSplitLayout splitPanel, DesignOverviewPanel designPanel) {
        this.value = obj;
        this.splitPanel = splitPanel;
        this.designPanel = designPanel;
        if (obj instanceof NodeGroup) {
            NodeGroup nodeGrp = (NodeGroup) obj;
            panel.setContent(buildNodeGroupDetail(nodeGrp));
        }
        else if (obj instanceof NodeGroupLink[]) {
            NodeGroupLink[] groupLinks = (NodeGroupLink[]) obj;
            panel.setContent(buildNodeGroupLinkDetail(groupLinks));
        }
    }
    
    /**
     * Outbound card goes first and inbound second, and both read one shared summary, so the
     * trigger routers are scanned only once.
     */
    public HorizontalLayout buildNodeGroupDetail(NodeGroup nodeGrp) {
        HorizontalLayout groupLayout = new HorizontalLayout();
        groupLayout.setWidthFull();
        
        NodeGroupSummary summary = buildNodeGroupSummary(nodeGrp.getNodeGroupId());
        groupLayout.add(buildNodeGroupPanel(false, summary, nodeGrp));
        groupLayout.add(buildNodeGroupPanel(true, summary, nodeGrp));
        return groupLayout;
    }
    
    /**
     * Reads elements 0 and 1, so the array needs at least two entries; the cards appear in that
     * order, with no extra header and with spacing on.
     */
    public HorizontalLayout buildNodeGroupLinkDetail(NodeGroupLink[] groupLinksWithDirection) {
        HorizontalLayout linksLayout = new HorizontalLayout();
        linksLayout.setWidthFull();
            NodeGroupLinkSummary[] groupLinkSummary = getNodeGroupLinkSummary(groupLinksWithDirection[0], groupLinksWithDirection[1]);
            VerticalLayout groupLink1Layout = buildNodeGroupLinkPanel(groupLinksWithDirection[0], buildTableSummaryByGroupLink(groupLinkSummary[0]), null, true);
            linksLayout.add(groupLink1Layout);
            VerticalLayout groupLink2Layout = buildNodeGroupLinkPanel(groupLinksWithDirection[1], buildTableSummaryByGroupLink(groupLinkSummary[1]), null, true);
            linksLayout.add(groupLink2Layout);
        return linksLayout;
    }
    
    /**
     * Builds one card for a node group; the inbound flag selects which half of the summary, which
     * icon and which schedule link are shown.
     */
    public VerticalLayout buildNodeGroupPanel(boolean inbound, NodeGroupSummary summary, NodeGroup nodeGrp) {
        VerticalLayout layout = new VerticalLayout();
        layout.setSizeFull();
        layout.addClassName("dashboard_vertical_layout");
        layout.setSpacing(false);
        layout.setPadding(false);
        layout.getStyle().set("margin", "10px 5px 10px 20px");
        // Reassigns the shared content field on every call, so after buildNodeGroupDetail it
        // refers to the inbound card built last.
        content = new VerticalLayout();
        content.setMargin(false);
        content.setSizeFull();
        content.addClassNames("dashboard_panel", "dashboard_panel_content");
        layout.add(content);

        HorizontalLayout headerLayout = new HorizontalLayout();
        // Moves the split layout's splitter to position 100 when clicked.
        Button hideLabel = UiUtils.createLinkButton("Hide", null, (Serializable & ComponentEventListener<ClickEvent<Button>>) e -> {
            splitPanel.setSplitterPosition(100);
        });
        hideLabel.setIconAfterText(true);
        
        // Makes this group the viewing node of the overview panel and redraws it.
        Button viewOnlyLabel = UiUtils.createLinkButton("View Dependents", null, (Serializable & ComponentEventListener<ClickEvent<Button>>) e -> {
            designPanel.setViewingNode(nodeGrp);
            designPanel.refresh();
        });
        viewOnlyLabel.setIconAfterText(true);
        headerLayout.addAndExpand(new Span());
        headerLayout.add(viewOnlyLabel, hideLabel);
        
        // Down arrow marks the inbound card, up arrow the outbound card.
        Icon icon = inbound ? new Icon(VaadinIcon.ARROW_LONG_DOWN) : new Icon(VaadinIcon.ARROWS_LONG_UP);
        
        HorizontalLayout header = AbstractDashboardPanel.buildHeader(nodeGrp.getNodeGroupId(), new Span(inbound ? "Inbound" : "Outbound"), icon, headerLayout);
        content.add(header);
      
        HorizontalLayout body = new HorizontalLayout();
        body.setSizeFull();
        // The count passed is the number of distinct table names, while the map holds per-group
        // counts of trigger routers.
        body.add(buildTableSummaryByGroup(inbound ? summary.getInboundTables().size() : summary.getOutboundTables().size(), inbound ? summary.getInboundTablesByGroup() : summary.getOutboundTablesByGroup(), inbound, nodeGrp.getNodeGroupId()));
        
        // Takes the first link the set yields; with several links, which one depends on HashSet
        // iteration order, and with none no schedule is shown.
        if (inbound && summary.getInboundLinks().size() > 0) {
            body.add(buildSchedule(summary.getInboundLinks().iterator().next()));
        } else if (!inbound && summary.getOutboundLinks().size() > 0) {
            body.add(buildSchedule(summary.getOutboundLinks().iterator().next()));
        }
        content.add(body);
        return layout;
    }
    
    /**
     * Builds a header row with the total table count, then one link button per peer group;
     * clicking one opens the Design view for that group link.
     */
    public VerticalLayout buildTableSummaryByGroup(int size, Map<String, Integer> tablesByGroup, boolean inbound, String viewingNodeGroupId) {
        Icon tableIcon = new Icon(VaadinIcon.TABLE);
        tableIcon.setSize("48px");
        tableIcon.addClassName("property-icon");
        // No catalog map and a transform count of 0 are passed, since this row shows only the
        // table total.
        HorizontalLayout summaryLayout = buildGroupLinkSummaryRow(tableIcon, size, null, (inbound ? " target tables" : " source tables"), 0);
        VerticalLayout tableSummaryLayout = new VerticalLayout();
        HorizontalLayout header = new HorizontalLayout(tableIcon, summaryLayout);
        header.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, tableIcon, summaryLayout);
        tableSummaryLayout.add(header);
        for (Map.Entry<String, Integer> entry : tablesByGroup.entrySet()) {
            // Button text is count then group id, e.g. 3 routed tables from group corp reads "3
            // corp".
            Button detailsLabel = UiUtils.createLinkButton(entry.getValue() + " " + entry.getKey(), VaadinIcon.TABLE, (Serializable & ComponentEventListener<ClickEvent<Button>>) (e -> {
                // Direction follows the card: inbound while viewing store with key corp gives
                // "corp to store", outbound gives "store to corp".
                String groupLink = inbound ? entry.getKey() + " to " + viewingNodeGroupId : viewingNodeGroupId + " to " + entry.getKey();
                controller.goToView(controller.getMessage("Design"), groupLink);
            }));
            detailsLabel.addClassNames("property-icon-sm", "property-description-sm");
            tableSummaryLayout.add(detailsLabel);
        }        
        return tableSummaryLayout;
    }
    
    /**
     * Walks every trigger router, sorting each into inbound or outbound by its link's target and
     * source. Example: two routers from corp to store for tables A and A, viewed from store, give
     * inbound tables {A} but inboundTablesByGroup corp=2.
     */
    public NodeGroupSummary buildNodeGroupSummary(String nodeGroupId) {
        NodeGroupSummary summary = new NodeGroupSummary();
        for (TriggerRouter triggerRouter : engine.getTriggerRouterService().getTriggerRouters(true)) {
            // This is an else-if, so a link whose source and target are both this group is counted
            // only as inbound.
            if (triggerRouter.getRouter().getNodeGroupLink().getTargetNodeGroupId().equals(nodeGroupId)) {
                summary.getInboundTables().add(triggerRouter.getTrigger().getFullyQualifiedSourceTableName());
                String sourceGroupId = triggerRouter.getRouter().getNodeGroupLink().getSourceNodeGroupId();
                // First router from a group stores 1; later ones add 1 to the stored count.
                if (summary.getInboundTablesByGroup().get(sourceGroupId) == null) {
                    summary.getInboundTablesByGroup().put(sourceGroupId, 1);
                } else {
                    summary.getInboundTablesByGroup().put(sourceGroupId, summary.getInboundTablesByGroup().get(sourceGroupId) + 1);
                }
                // Only links with action W are kept as inbound schedule links.
                if (triggerRouter.getRouter().getNodeGroupLink().getDataEventAction().equals(NodeGroupLinkAction.W)) {
                    summary.getInboundLinks().add(triggerRouter.getRouter().getNodeGroupLink());
                } 
            } else if (triggerRouter.getRouter().getNodeGroupLink().getSourceNodeGroupId().equals(nodeGroupId)) {
                summary.getOutboundTables().add(triggerRouter.getTrigger().getFullyQualifiedSourceTableName());
                String targetGroupId = triggerRouter.getRouter().getNodeGroupLink().getTargetNodeGroupId();
                if (summary.getOutboundTablesByGroup().get(targetGroupId) == null) {
                    summary.getOutboundTablesByGroup().put(targetGroupId, 1);
                } else {
                    summary.getOutboundTablesByGroup().put(targetGroupId, summary.getOutboundTablesByGroup().get(targetGroupId) + 1);
                }
                // Only links with action P are kept as outbound schedule links.
                if (triggerRouter.getRouter().getNodeGroupLink().getDataEventAction().equals(NodeGroupLinkAction.P)) {
                    summary.getOutboundLinks().add(triggerRouter.getRouter().getNodeGroupLink());
                } 
            }
        }
        return summary;
    }
    
    /**
     * Lays out full-table and subset-table counts on a top row and file-directory counts on a
     * bottom row, each behind a 48px icon.
     */
    public VerticalLayout buildTableSummaryByGroupLink(NodeGroupLinkSummary groupLinkSummary) {
        Icon tableIcon = new Icon(VaadinIcon.TABLE);
        Icon subsetIcon = new Icon(VaadinIcon.PIE_CHART);
        Icon transformIcon = new Icon(VaadinIcon.RANDOM);
        Icon fileIcon = new Icon(VaadinIcon.FILE);
        tableIcon.setSize("48px");
        subsetIcon.setSize("48px");
        transformIcon.setSize("48px");
        fileIcon.setSize("48px");
        
        tableIcon.addClassName("property-icon");
        subsetIcon.addClassName("property-icon");
        transformIcon.addClassName("property-icon");
        fileIcon.addClassName("property-icon");
        // Full-table row also gets a right margin so it stands apart from the subset icon next to
        // it.
        HorizontalLayout defaultSummaryLayout = buildGroupLinkSummaryRow(tableIcon, groupLinkSummary.getDefaultTables().size(), groupLinkSummary.getDefaultCatSchemaCounts(), 
                " Full Tables", groupLinkSummary.getDefaultTableTransformCount());
        defaultSummaryLayout.getStyle().set("margin-right", "20px");

        HorizontalLayout subsetSummaryLayout = buildGroupLinkSummaryRow(subsetIcon, groupLinkSummary.getSubsetTables().size(), groupLinkSummary.getSubsetCatSchemaCounts(), 
                " Subset Tables", groupLinkSummary.getSubsetTableTransformCount());
        HorizontalLayout fileSummaryLayout = buildGroupLinkSummaryRow(fileIcon, groupLinkSummary.getFileDirectories().size(), null, 
                " File Directories", 0);
        VerticalLayout tableSummaryLayout = new VerticalLayout();
        HorizontalLayout topLayout = new HorizontalLayout(tableIcon, defaultSummaryLayout, subsetIcon, subsetSummaryLayout);
        topLayout.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, tableIcon, defaultSummaryLayout, subsetIcon, subsetSummaryLayout);
        tableSummaryLayout.add(topLayout);
        
        HorizontalLayout bottomLayout = new HorizontalLayout(fileIcon, fileSummaryLayout);
        bottomLayout.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, fileIcon, fileSummaryLayout);
        tableSummaryLayout.add(bottomLayout);
        
        return tableSummaryLayout;
    }
    
    /**
     * Builds a count span and description span; when count is above zero the icon passed in, the
     * count and the description all get the enabled class, otherwise they render without it.
     */
    public HorizontalLayout buildGroupLinkSummaryRow(Icon icon, int count, Map<Router, Integer> catalogSchemaMap, String description, int transformCount) {
        HorizontalLayout summaryLayout = new HorizontalLayout();
        summaryLayout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
        Span countSpan = new Span(Integer.toString(count));
        countSpan.addClassName("property-count");
        Span descriptionSpan = new Span(description);
        descriptionSpan.addClassName("property-description");
        
        if (count > 0) {
            icon.addClassName("enabled");
            countSpan.addClassName("enabled");
            descriptionSpan.addClassName("enabled");
            summaryLayout.add(countSpan);
            summaryLayout.add(descriptionSpan);
        } else {
            summaryLayout.add(countSpan);
            summaryLayout.add(descriptionSpan);
        }
        return summaryLayout;
    }
    
    /**
     * Builds a card for one link direction; a null link yields a "Not Configured" card with its
     * Show Tables button hidden.
     */
    public VerticalLayout buildNodeGroupLinkPanel(NodeGroupLink link, Component component, HorizontalLayout headerLayout, boolean useMargin) {
        VerticalLayout layout = new VerticalLayout();
        layout.setSizeFull();
        layout.addClassName("dashboard_vertical_layout");
        layout.setSpacing(false);
        layout.setPadding(false);
        layout.getStyle().set("margin", "10px 5px 10px 20px");
        content = new VerticalLayout();
        content.setMargin(false);
        content.setSpacing(useMargin);
        content.setSizeFull();
        content.addClassNames("dashboard_panel", "dashboard_panel_content");
        layout.add(content);
        // Defaults used when link is null.
        String name = "Not Configured";
        String description = "A group link has not been configured in this direction";
        VaadinIcon icon = VaadinIcon.MINUS;
        if (link != null) {
            name = link.getSourceNodeGroupId();
            description = link.toString();
            // Push links show a right arrow; any other action shows the rotate-left icon.
            icon = link.getDataEventAction().equals(NodeGroupLinkAction.P) ? VaadinIcon.ARROWS_LONG_RIGHT : VaadinIcon.ROTATE_LEFT;
        } 
        
        // The headerLayout argument is replaced here by a new layout, so the card always gets its
        // own Show Tables and Hide buttons.
        headerLayout = new HorizontalLayout();
        // link is read only when clicked, and the button is hidden for a null link.
        Button detailsLabel = UiUtils.createLinkButton("Show Tables", null, (Serializable & ComponentEventListener<ClickEvent<Button>>) (e -> {
            controller.goToView(controller.getMessage("Design"), link.getSourceNodeGroupId() + " to " + link.getTargetNodeGroupId());
        }));
        detailsLabel.setIconAfterText(true);
        detailsLabel.setVisible(link != null);
        
        Button hideLabel = UiUtils.createLinkButton("Hide", null, (Serializable & ComponentEventListener<ClickEvent<Button>>) e -> {
            splitPanel.setSplitterPosition(100);
        });
        hideLabel.setIconAfterText(true);
        
        Span spacer = new Span();
        // Expanding the empty spacer pushes both buttons to the right end of the header.
        headerLayout.add(spacer, hideLabel, detailsLabel);
        headerLayout.expand(spacer);
        
        HorizontalLayout header = AbstractDashboardPanel.buildHeader(name, new Span(description), new Icon(icon), headerLayout);
        content.add(header);
      
        HorizontalLayout body = new HorizontalLayout();
        body.add(component);
        content.add(body);
        
        return layout;
    }
    
    /**
     * Builds two checkbox-and-slider pairs for the link's period, one for the global setting and
     * one for the source group, with exactly one pair active.
     */
    public VerticalLayout buildSchedule(NodeGroupLink link) {
        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);
        layout.setPadding(false);
        layout.getStyle().set("margin", "0");
        int rangeMin = 5;
        int rangeMax = 300;
        Checkbox globalCheckbox = new Checkbox("Use Global Setting");
        Checkbox groupCheckbox = new Checkbox("For " + link.getSourceNodeGroupId() + " group only");

        // Checkboxes are locked for users without write privilege on the property sheet.
        if (!controller.getConsoleUser().hasPrivilegeWrite("Edit Property Sheet")) {
            globalCheckbox.setEnabled(false);
            groupCheckbox.setEnabled(false);
        }
        
        // Push links use the push period key; every other action uses the pull period key.
        String paramKey = link.getDataEventAction().equals(NodeGroupLinkAction.P) ? "job.push.period.time.ms" : "job.pull.period.time.ms";
        int globalValue = getTimeInSecondsWithRange(parameterService.getInt(paramKey), rangeMin, rangeMax);
        // Group value is read from database parameters looked up with "ALL" and the link's source
        // group id.
        int groupParamValue = parameterService.getDatabaseParameters("ALL", link.getSourceNodeGroupId()).getInt(paramKey);
        // The raw milliseconds stay in groupParamValue so the override test below can see a zero,
        // which the conversion would turn into 5.
        int groupValue = getTimeInSecondsWithRange(groupParamValue, rangeMin, rangeMax);

        // global slider
        VerticalLayout globalSliderLayout = new VerticalLayout();
        globalSliderLayout.setWidth(null);
        Slider globalSlider = new Slider(rangeMin, rangeMax);
        globalSlider.setPin(true);
        // The id carries the action's short name; the slider listeners read it back to choose the
        // push or pull label.
        globalSlider.setId(link.getDataEventAction().getShortName());
        Label globalSliderLabel = new Label(link.getDataEventAction().equals(NodeGroupLinkAction.P) ? String.format(pushEvery, globalValue) : String.format(pullEvery, globalValue));
        globalSliderLabel.setFor(globalSlider);
        globalSliderLayout.add(globalSliderLabel, globalSlider);
        globalSliderLayout.setSpacing(false);
        globalSliderLayout.setPadding(false);
        
        // group slider
        VerticalLayout groupSliderLayout = new VerticalLayout();
        groupSliderLayout.setWidth(null);
        Slider groupSlider = new Slider(rangeMin, rangeMax);
        groupSlider.setPin(true);
        groupSlider.setId(link.getDataEventAction().getShortName());
        Label groupSliderLabel = new Label(link.getDataEventAction().equals(NodeGroupLinkAction.P) ? String.format(pushEvery, groupValue) : String.format(pullEvery, groupValue));
        groupSliderLabel.setFor(groupSlider);
        groupSliderLayout.add(groupSliderLabel, groupSlider);
        groupSliderLayout.setSpacing(false);
        groupSliderLayout.setPadding(false);
        // Group slider starts disabled while the global checkbox starts checked, so the global
        // pair is active by default.
        groupSlider.setEnabled(false);
        groupSlider.setValue(groupValue);
        
        // Values are set before any listener is added, so setup does not fire the handlers below.
        globalCheckbox.setValue(true);
        globalSlider.setValue(globalValue);
        
        // A positive group value means the group has its own period, so the group pair becomes
        // active instead.
        if (groupParamValue > 0) {
            toggle(groupSlider, groupCheckbox, globalSlider, globalCheckbox);
        }
        
        // Checked again because toggle above may have enabled the group slider.
        if (!controller.getConsoleUser().hasPrivilegeWrite("Edit Property Sheet")) {
            groupSlider.setEnabled(false);
            globalSlider.setEnabled(false);
        }
        
        // Each checkbox change activates one pair. toggle then sets the other checkbox, which
        // fires its listener once more, but that repeat call sets the same values, so no further
        // events follow.
        globalCheckbox.addValueChangeListener((Serializable & HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Checkbox, Boolean>>) event -> {
            if (event.getValue()) {
                toggle(globalSlider, globalCheckbox, groupSlider, groupCheckbox);
            } else {
                toggle(groupSlider, groupCheckbox, globalSlider, globalCheckbox);
            }
        });
        
        groupCheckbox.addValueChangeListener((Serializable & HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Checkbox, Boolean>>) event -> {
            if (event.getValue()) {
                toggle(groupSlider, groupCheckbox, globalSlider, globalCheckbox);
            } else {
                toggle(globalSlider, globalCheckbox, groupSlider, groupCheckbox);
            }
        });
         
        // Updates the label as the slider moves; P ids get the push text and W ids the pull text.
        globalSlider.addValueChangeListener((Serializable & HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Slider, ?>>) event -> {
            String id = event.getSource().getId().orElse("");
            if (id.equals(NodeGroupLinkAction.P.getShortName())) {
                globalSliderLabel.setText(String.format(pushEvery, event.getValue()));
                
            } else if (id.equals(NodeGroupLinkAction.W.getShortName())) {
                globalSliderLabel.setText(String.format(pullEvery, event.getValue())); 
            }
        });
        
        groupSlider.addValueChangeListener((Serializable & HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Slider, ?>>) event -> {
            String id = event.getSource().getId().orElse("");
            if (id.equals(NodeGroupLinkAction.P.getShortName())) {
                groupSliderLabel.setText(String.format(pushEvery, event.getValue()));
                
            } else if (id.equals(NodeGroupLinkAction.W.getShortName())) {
                groupSliderLabel.setText(String.format(pullEvery, event.getValue())); 
            }
        });
            
        
        // Order on screen: global checkbox, global slider, group checkbox, group slider, with both
        // sliders centered.
        layout.add(globalCheckbox);
        layout.add(globalSliderLayout);
        layout.setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, globalSliderLayout);
        layout.add(groupCheckbox);
        layout.add(groupSliderLayout);
        layout.setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, groupSliderLayout);
      
        return layout;
    }
    
    /**
     * Disables the other pair first, then enables and checks the chosen pair.
     */
    public void toggle(Slider enabledSlider, Checkbox enabledCheckbox, Slider disabledSlider, Checkbox disabledCheckbox) {
        disabledSlider.setEnabled(false);
        disabledCheckbox.setValue(false);
        enabledSlider.setEnabled(true);
        enabledCheckbox.setValue(true);
    }
    
    /**
     * Converts milliseconds to whole seconds clamped to min and max. With 5 and 300: 60000 gives
     * 60, 1500 rounds up to 2 and is raised to 5, 1000000 gives 1000 and is capped at 300.
     */
    public int getTimeInSecondsWithRange(int ms, int min, int max) {
        // Zero is treated as unset and shown as the minimum.
        if (ms == 0) { return min; }
        BigDecimal bdMillis = new BigDecimal(ms);
        // The dividend has scale 0, so the quotient is a whole number rounded toward positive
        // infinity.
        BigDecimal result = bdMillis.divide(new BigDecimal(1000), RoundingMode.CEILING);
        return result.intValue() > max ? max : result.intValue() < min ? min : result.intValue();
    }
    
    /**
     * Collects distinct table names, across all channels returned for the group, whose router link
     * starts at that group.
     */
    public Set<String> getSourceTablesByGroup(String nodeGroupId) {
        Map<String, List<TriggerRouter>> triggerRoutersByChannel = controller.getSymmetricEngine().getTriggerRouterService().getTriggerRoutersByChannel(nodeGroupId);
        Set<String> sourceTables = new HashSet<String>();
        
        for (Map.Entry<String, List<TriggerRouter>> entry : triggerRoutersByChannel.entrySet()) {
            for (TriggerRouter tr : entry.getValue()) {
                if (tr.getRouter().getNodeGroupLink().getSourceNodeGroupId().equals(nodeGroupId)) {
                    sourceTables.add(tr.getTrigger().getFullyQualifiedSourceTableName());
                }
            }
        }
        return sourceTables;
    }

    /**
     * Returns one summary per direction in argument order; the engine is fetched again from the
     * controller.
     */
    public NodeGroupLinkSummary[] getNodeGroupLinkSummary(NodeGroupLink link1, NodeGroupLink link2) {
        ISymmetricEngine engine = controller.getSymmetricEngine();
        return new NodeGroupLinkSummary[] {DesignUtils.buildTableCountsByGroupLink(engine, link1), DesignUtils.buildTableCountsByGroupLink(engine, link2)};
    }
    /**
     * No title key is supplied.
     */
    @Override
    public String getTitleKey() {
        return null;
    }

    @Override
    public void init() {
    }

    @Override
    public void onRefresh(Object... args) {
        
    }

    @Override
    public boolean onExit(Runnable runnable) {
        return false;
    }

    @Override
    public String getDocAnchor() {
        return null;
    }
    
    /**
     * Mutable holder filled by buildNodeGroupSummary; being an inner class, each instance is tied
     * to a PropertySheet.
     */
    public class NodeGroupSummary {
        /**
         * The table sets remove duplicate names, the by-group maps count trigger routers per peer
         * group, and the link sets hold only links whose action matched.
         */
        Set<String> inboundTables = new HashSet<String>();
        Set<String> outboundTables = new HashSet<String>();
        Map<String, Integer> inboundTablesByGroup = new HashMap<String, Integer>();
        Map<String, Integer> outboundTablesByGroup = new HashMap<String, Integer>();
        Set<NodeGroupLink> inboundLinks = new HashSet<NodeGroupLink>();
        Set<NodeGroupLink> outboundLinks = new HashSet<NodeGroupLink>();
        
        public NodeGroupSummary() {}

        public Set<String> getInboundTables() {
            return inboundTables;
        }

        public void setInboundTables(Set<String> inboundTables) {
            this.inboundTables = inboundTables;
        }

        public Set<String> getOutboundTables() {
            return outboundTables;
        }

        public void setOutboundTables(Set<String> outboundTables) {
            this.outboundTables = outboundTables;
        }

        public Set<NodeGroupLink> getInboundLinks() {
            return inboundLinks;
        }

        public void setInboundLinks(Set<NodeGroupLink> inboundLinks) {
            this.inboundLinks = inboundLinks;
        }

        public Set<NodeGroupLink> getOutboundLinks() {
            return outboundLinks;
        }

        public void setOutboundLinks(Set<NodeGroupLink> outboundLinks) {
            this.outboundLinks = outboundLinks;
        }

        public Map<String, Integer> getInboundTablesByGroup() {
            return inboundTablesByGroup;
        }

        public void setInboundTablesByGroup(Map<String, Integer> inboundTablesByGroup) {
            this.inboundTablesByGroup = inboundTablesByGroup;
        }

        public Map<String, Integer> getOutboundTablesByGroup() {
            return outboundTablesByGroup;
        }

        public void setOutboundTablesByGroup(Map<String, Integer> outboundTablesByGroup) {
            this.outboundTablesByGroup = outboundTablesByGroup;
        }
        
    }
    
}
