/*
 * Builds a side panel that starts as a narrow icon with a count badge and, when clicked, widens
 * into a cached list of insight cards ordered critical, warning, then info. Data arrives in two
 * steps: onBackgroundDataRefresh loads the active and dismissed recommendation lists, the
 * disabled-insight count and the last monitor-job finish time into fields, and
 * onBackgroundUIRefresh then pushes those fields into the collapsed badge and, once it exists, the
 * expanded layout. Approve, dismiss and disable actions first call the monitor service for each
 * node and event time, then write a console event for each change, and only then edit the
 * in-memory lists and redraw. A nested dialog lists dismissed entries per node, lets the user undo
 * each one, and merges the result back into the lists when it closes.
 */
package com.norsator.symmetric.console.ui.screen;

import com.norsator.symmetric.console.common.IBackgroundRefreshable;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.Monitor;
import com.norsator.symmetric.console.model.MonitorEvent;
import com.norsator.symmetric.console.service.IMonitorService;
import com.norsator.symmetric.console.ui.common.CircleIcon;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.NoPaddingDialog;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.monitor.NodeRecommendation;
import com.norsator.symmetric.monitor.Recommendation;
import com.norsator.symmetric.monitor.RecommendationList;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridVariant;
import com.vaadin.flow.component.html.H5;
import com.vaadin.flow.component.html.Hr;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.menubar.MenuBarVariant;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.Scroller;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;

/**
 * Displays recommendations and allows the user to approve, dismiss or disable them.
 */
public class InsightManager extends VerticalLayout implements IBackgroundRefreshable<Void> {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Supplies messages, the context path, the monitor, node and console-event services, and the
     * current user for every action, so it must be non-null before any method here runs.
     */
    private IUIController controller;
    
    /**
     * Active recommendations shown as cards; replaced wholesale by each background data refresh
     * and edited in place by approve, dismiss, disable and undo. The null checks elsewhere allow
     * for the monitor service returning null.
     */
    private RecommendationList recommendationList = new RecommendationList();
    /**
     * Recommendations dismissed in this session or reported as dismissed by the last refresh; its
     * size drives the clickable "Dismissed" header.
     */
    private RecommendationList dismissedRecommendationList = new RecommendationList();
    /**
     * Per-node flattening of the dismissed list, rebuilt just before the undo dialog opens and
     * then shrunk by that dialog as entries are undone.
     */
    private List<NodeRecommendation> dismissedNodeRecommendationList = new ArrayList<NodeRecommendation>();
    /**
     * Recomputed from the monitors on each data refresh and incremented locally by
     * disableRecommendation so the header changes before the next refresh.
     */
    private int disabledRecommendationCount;
    
    /**
     * Kept in a field so collapse can re-add the same icon and refreshCollapsedLayout can update
     * its badge.
     */
    private CircleIcon expandIcon;
    /**
     * Built once, on the first expand; stays null until then, and refreshExpandedLayout does
     * nothing while it is null because every component below is created along with it.
     */
    private VerticalLayout expandedLayout;
    private Span recommendationCountHeader;
    private Span dismissedRecommendationCountHeader;
    private Span disabledRecommendationCountHeader;
    private Icon errorIcon;
    private Span errorSpan;
    private Icon warningIcon;
    private Span warningSpan;
    private Icon infoIcon;
    private Span infoSpan;
    private Span recommendationBadge;
    private VerticalLayout recommendationPanelLayout;
    /**
     * Stays null until a data refresh finds the job manager started; while null the "last
     * analyzed" line is hidden.
     */
    private Date lastAnalyzedTime;
    private Span lastAnalyzedTimeSpan;
    
    /**
     * Starts in the collapsed state: a 54px column holding only the insight icon, whose badge
     * stays hidden until a refresh finds recommendations.
     */
    public InsightManager(IUIController controller) {
        this.controller = controller;
        
        // A zero height with a 100% minimum makes the panel take its height from the parent rather
        // than from its content.
        setHeight("0");
        setMinHeight("100%");
        setWidth("54px");
        setMargin(false);
        setPadding(false);
        setSpacing(false);
        getStyle().set("background-color", "var(--lumo-base-color)");
        setDefaultHorizontalComponentAlignment(Alignment.CENTER);
        expandIcon = new CircleIcon(controller.getContextPath(), "/icons/insight.svg", true);
        expandIcon.addClickListener(() -> expand());
        expandIcon.setBadgeVisible(false);
        add(expandIcon);
    }
    
    /**
     * Swaps the collapsed icon for the expanded layout and widens the panel to 460px. The layout
     * and all its field-held components are created only on the first call; later calls re-add the
     * cached instance, which background refreshes and user actions have kept current.
     */
    private void expand() {
        removeAll();
        setWidth("460px");
        
        if (expandedLayout == null) {
            H5 title = new H5(controller.getMessage("System Insights"));
            title.getStyle().set("margin-bottom", "0");
            recommendationBadge = new Span();
            recommendationBadge.getElement().getThemeList().add("badge primary pill small");
            recommendationBadge.setVisible(false);
            CircleIcon innerExpandIcon = new CircleIcon(controller.getContextPath(),
                    VaadinIcon.EXPAND);
            // The lambda reads the recommendationList field when clicked, so the dialog gets
            // whatever list the latest refresh or action left there.
            innerExpandIcon
                    .addClickListener(() -> new InsightsDialog(controller, this, recommendationList)
                            .open());
            CircleIcon collapseIcon = new CircleIcon(controller.getContextPath(),
                    VaadinIcon.ARROW_LEFT);
            collapseIcon.addClickListener(() -> collapse());
            HorizontalLayout titleLayout = new HorizontalLayout(title, recommendationBadge);
            titleLayout.addAndExpand(new Span());
            titleLayout.add(innerExpandIcon, collapseIcon);
            titleLayout.setDefaultVerticalComponentAlignment(Alignment.CENTER);
            titleLayout.setPadding(true);
            
            Hr topDivider = new Hr();
            topDivider.getStyle().set("margin-top", "0");
            
            Span descriptionSpan = new Span(controller.getMessage(
                    "System Insights are proactive algorithmic recommendations that can help you optimize and enhance your system."));
            descriptionSpan.getElement().getThemeList().add("font-size-s");
            VerticalLayout innerDescriptionLayout = new VerticalLayout(descriptionSpan);
            Icon closeIcon = new Icon(VaadinIcon.CLOSE);
            closeIcon.setSize("16px");
            closeIcon.setColor("var(--lumo-primary-color)");
            closeIcon.getStyle().set("cursor", "pointer").set("margin", "16px 16px 0 0");
            HorizontalLayout descriptionLayout = new HorizontalLayout(innerDescriptionLayout,
                    closeIcon);
            descriptionLayout.expand(innerDescriptionLayout);
            descriptionLayout.addClassName("blue-tinted-background");
            descriptionLayout.getStyle().set("margin-bottom", "16px");
            // Hiding is permanent for this panel because the cached layout is reused on every
            // later expand.
            closeIcon.addClickListener((event) -> {
                descriptionLayout.setVisible(false);
            });
            
            recommendationCountHeader = new Span();
            recommendationCountHeader.getStyle().set("font-weight", "600").set("margin-top", "4px");
            dismissedRecommendationCountHeader = new Span();
            dismissedRecommendationCountHeader.addClassName("less-contrast");
            dismissedRecommendationCountHeader.getStyle().set("font-weight", "600").set("margin-top",
                    "4px");
            // The click handler repeats the empty check so a "0 Dismissed" header opens nothing,
            // matching the missing pointer cursor set in refreshExpandedLayout.
            dismissedRecommendationCountHeader.addClickListener((event) -> {
                if (!dismissedRecommendationList.isEmpty()) {
                    // Clearing first keeps repeated clicks from stacking duplicate rows; each
                    // dismissed recommendation becomes one row per node it was raised on.
                    dismissedNodeRecommendationList.clear();
                    for (Recommendation recommendation : dismissedRecommendationList) {
                        dismissedNodeRecommendationList.addAll(getNodeRecommendations(recommendation));
                    }
                    
                    new UndoDismissalDialog().open();
                }
            });
            disabledRecommendationCountHeader = new Span();
            disabledRecommendationCountHeader.addClassName("less-contrast");
            disabledRecommendationCountHeader.getStyle().set("font-weight", "600").set("margin-top",
                    "4px");
            HorizontalLayout headerLayout = new HorizontalLayout(recommendationCountHeader,
                    dismissedRecommendationCountHeader, disabledRecommendationCountHeader);
            errorIcon = new Icon(VaadinIcon.EXCLAMATION_CIRCLE);
            errorIcon.setSize("16px");
            errorIcon.getStyle().set("margin-left", "8px");
            errorSpan = new Span();
            errorSpan.getStyle().set("margin-left", "8px");
            errorSpan.getElement().getThemeList().add("font-size-s");
            warningIcon = new Icon(VaadinIcon.WARNING);
            warningIcon.setSize("16px");
            warningIcon.getStyle().set("margin-left", "12px");
            warningSpan = new Span();
            warningSpan.getStyle().set("margin-left", "8px");
            warningSpan.getElement().getThemeList().add("font-size-s");
            infoIcon = new Icon(VaadinIcon.INFO_CIRCLE);
            infoIcon.setSize("16px");
            infoIcon.getStyle().set("margin-left", "12px");
            infoSpan = new Span();
            infoSpan.getStyle().set("margin-left", "8px");
            infoSpan.getElement().getThemeList().add("font-size-s");
            HorizontalLayout recommendationLevelCountLayout = new HorizontalLayout(errorIcon,
                    errorSpan, warningIcon, warningSpan, infoIcon, infoSpan);
            recommendationLevelCountLayout.setDefaultVerticalComponentAlignment(Alignment.CENTER);
            recommendationLevelCountLayout.setSpacing(false);
            recommendationLevelCountLayout.getStyle().set("margin-top", "0");
            VerticalLayout recommendationCountLayout = new VerticalLayout(headerLayout,
                    recommendationLevelCountLayout);
            recommendationCountLayout.setSpacing(false);
            recommendationCountLayout.getStyle().set("padding", "8px");
            
            recommendationPanelLayout = new VerticalLayout();
            recommendationPanelLayout.setMargin(false);
            recommendationPanelLayout.setPadding(false);
            recommendationPanelLayout.setSpacing(false);
            Scroller recommendationScroller = new Scroller(recommendationPanelLayout);
            recommendationScroller.setWidthFull();
            recommendationScroller.setScrollDirection(Scroller.ScrollDirection.VERTICAL);
            
            Hr bottomDivider = new Hr();
            bottomDivider.getStyle().set("margin", "0 0 8px 0");
            lastAnalyzedTimeSpan = new Span();
            lastAnalyzedTimeSpan.getElement().getThemeList().add("font-size-s");
            lastAnalyzedTimeSpan.addClassName("less-contrast");
            lastAnalyzedTimeSpan.getStyle().set("margin", "0 8px 8px 8px");
            
            // The scroller is added with addAndExpand so it takes the height left over between the
            // fixed header rows and the footer.
            expandedLayout = new VerticalLayout(titleLayout, topDivider, descriptionLayout,
                    recommendationCountLayout);
            expandedLayout.addAndExpand(recommendationScroller);
            expandedLayout.add(bottomDivider, lastAnalyzedTimeSpan);
            expandedLayout.setMargin(false);
            expandedLayout.setPadding(false);
            expandedLayout.setSpacing(false);
            
            // The first build fills the new components at once instead of waiting for the next
            // background refresh.
            refreshExpandedLayout();
        }
        add(expandedLayout);
    }
    
    /**
     * Redraws every part of the expanded panel from the current fields: title badge, count
     * headers, per-severity counts and the card list. Called after each background refresh and
     * each user action; it is a no-op before the first expand.
     */
    public void refreshExpandedLayout() {
        if (expandedLayout != null) {
            if (recommendationList != null) {
                // With 1 recommendation the header reads "1 Insight"; with 3 it reads "3 Insights"
                // and the title badge shows "3"; with 0 the badge is hidden.
                recommendationBadge.setVisible(recommendationList.size() > 0);
                recommendationBadge.setText(String.valueOf(recommendationList.size()));
                if (recommendationList.size() == 1) {
                    recommendationCountHeader.setText(controller.getMessage("1 Insight"));
                } else {
                    recommendationCountHeader
                            .setText(controller.getMessage("%d Insights", recommendationList.size()));
                }
            } else {
                recommendationBadge.setVisible(false);
                recommendationCountHeader.setText(controller.getMessage("%d Insights", 0));
            }
            // A null or empty dismissed list shows "0 Dismissed" without a pointer cursor, so the
            // header no longer looks clickable.
            if ((dismissedRecommendationList == null) || dismissedRecommendationList.isEmpty()) {
                dismissedRecommendationCountHeader
                        .setText(controller.getMessage("%d Dismissed", 0));
                dismissedRecommendationCountHeader.getStyle().remove("cursor");
            } else {
                dismissedRecommendationCountHeader.setText(
                        controller.getMessage("%d Dismissed", dismissedRecommendationList.size()));
                dismissedRecommendationCountHeader.getStyle().set("cursor", "pointer");
            }
            disabledRecommendationCountHeader
                    .setText(controller.getMessage("%d Disabled", disabledRecommendationCount));
            
            updateRecommendationCountComponents(errorIcon, errorSpan, recommendationList, Monitor.SEVERITY_CRITICAL);
            updateRecommendationCountComponents(warningIcon, warningSpan, recommendationList, Monitor.SEVERITY_WARNING);
            updateRecommendationCountComponents(infoIcon, infoSpan, recommendationList, Monitor.SEVERITY_INFO);
            
            // Cards are rebuilt from scratch on every refresh. Only the three known severity
            // levels get cards, in critical, warning, info order, while the title badge counts the
            // whole list.
            recommendationPanelLayout.removeAll();
            addRecommendationPanelsToLayout(getRecommendationsAtSeverityLevel(recommendationList, Monitor.SEVERITY_CRITICAL));
            addRecommendationPanelsToLayout(getRecommendationsAtSeverityLevel(recommendationList, Monitor.SEVERITY_WARNING));
            addRecommendationPanelsToLayout(getRecommendationsAtSeverityLevel(recommendationList, Monitor.SEVERITY_INFO));
            
            lastAnalyzedTimeSpan.setText(controller.getMessage(
                    "Last automatically analyzed on %s.", UiUtils.formatDate(controller, lastAnalyzedTime)));
            // The text is set even when the time is null, but the span is shown only once a finish
            // time has been read.
            lastAnalyzedTimeSpan.setVisible(lastAnalyzedTime != null);
        }
    }
    
    /**
     * Appends one card per recommendation in the given list to the card panel. The parameter
     * shadows the field, so the Details actions hand the dialog this severity-filtered list, while
     * approve, dismiss and disable work on the field through their own methods.
     */
    private void addRecommendationPanelsToLayout(RecommendationList recommendationList) {
        for (Recommendation recommendation : recommendationList) {
            VerticalLayout topLeftLayout = new VerticalLayout(
                    getRecommendationBadge(recommendation, true),
                    getRecommendationNodeIdLayout(recommendation));
            topLeftLayout.setWidth(null);
            topLeftLayout.setPadding(false);
            topLeftLayout.setSpacing(false);
            topLeftLayout.getStyle().set("margin", "0");
            // The most recent event time may not be set
            Date mostRecentEventTime = recommendation.getMostRecentEventTime();
            Span mostRecentEventTimeSpan = new Span((mostRecentEventTime != null)
                    ? UiUtils.formatDateAgo(recommendation.getMostRecentEventTime()) : "");
            mostRecentEventTimeSpan.getElement().getThemeList().add("font-size-xs");
            mostRecentEventTimeSpan.addClassName("less-contrast");
            mostRecentEventTimeSpan.getStyle().set("margin", "3px 0 0 0");
            CircleIcon closeIcon = new CircleIcon(controller.getContextPath(), VaadinIcon.CLOSE_SMALL);
            closeIcon.getStyle().set("margin-left", "8px");
            // The card's close icon snoozes for one day: 86400000 ms = 24 × 60 × 60 × 1000, the
            // same value as the "1 day" menu entry.
            closeIcon.addClickListener(() -> dismissRecommendation(recommendation, 86400000));
            HorizontalLayout topLayout = new HorizontalLayout(topLeftLayout);
            topLayout.addAndExpand(new Span());
            topLayout.add(mostRecentEventTimeSpan, closeIcon);
            
            MenuBar detailsBar = new MenuBar();
            detailsBar.addThemeVariants(MenuBarVariant.LUMO_TERTIARY_INLINE,
                    MenuBarVariant.LUMO_SMALL);
            detailsBar.addItem(controller.getMessage("Details"),
                    (event) -> new InsightsDialog(controller, this, recommendationList, recommendation).open());
            MenuItem detailsItem = detailsBar.addItem(UiUtils.getDropdownIcon());
            detailsItem
                    .getSubMenu()
                    .addItem(controller.getMessage("View details"),
                            (event) -> new InsightsDialog(controller, this, recommendationList,
                                    recommendation).open())
                    .getElement()
                    .getStyle()
                    .set("color", "var(--lumo-primary-text-color)");
            detailsItem
                    .getSubMenu()
                    .addItem(controller.getMessage("Dismiss"),
                            (event) -> dismissRecommendation(recommendation, 0))
                    .getElement().getStyle().set("color", "var(--warning-text-color)");
            // Disabled label for the reminder options below
            detailsItem.getSubMenu().addItem(controller.getMessage("Remind me in...")).setEnabled(
                    false);
            detailsItem.getSubMenu().addItem(controller.getMessage("1 day"),
                    (event) -> dismissRecommendation(recommendation, 86400000));
            // 604800000 ms = 7 × 86400000, one week.
            detailsItem.getSubMenu().addItem(controller.getMessage("1 week"),
                    (event) -> dismissRecommendation(recommendation, 604800000));
            // 2629746000 ms is one month averaged over the Gregorian year (365.2425 / 12 ≈ 30.44
            // days × 86400000). It needs the long suffix because it exceeds Integer.MAX_VALUE
            // (2147483647).
            detailsItem.getSubMenu().addItem(controller.getMessage("1 month"),
                    (event) -> dismissRecommendation(recommendation, 2629746000l));
            detailsItem.getSubMenu().addComponent(new Hr());
            detailsItem
                    .getSubMenu()
                    .addItem(controller.getMessage("Disable"),
                            (event) -> disableRecommendation(recommendation))
                    .getElement().getStyle().set("color", "var(--lumo-error-text-color)");
            
            HorizontalLayout bottomLayout = new HorizontalLayout(detailsBar);
            bottomLayout.addAndExpand(new Span());
            // Recommendations that can be approved get an Approve button, which always passes
            // option 1. The rest get an indefinite Dismiss button (duration 0) in warning colors
            // instead.
            if (recommendation.isCanApprove()) {
                Button approveButton = new Button(controller.getMessage("Approve"),
                        (event) -> approveRecommendation(recommendation, 1));
                approveButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY, ButtonVariant.LUMO_SMALL);
                bottomLayout.add(approveButton);
            } else {
                Button dismissButton = new Button(controller.getMessage("Dismiss"),
                        (event) -> dismissRecommendation(recommendation, 0));
                dismissButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY, ButtonVariant.LUMO_SMALL);
                dismissButton.getStyle().set("background-color", "var(--warning-color)").set(
                        "color", "#192739F0");
                bottomLayout.add(dismissButton);
            }
            bottomLayout.getStyle().set("margin-top", "8px");
            bottomLayout.setDefaultVerticalComponentAlignment(Alignment.CENTER);
            
            VerticalLayout recommendationPanel;
            // The action row appears only when an action description exists; the problem row is
            // always shown.
            if (recommendation.getActionDescription() != null) {
                recommendationPanel = new VerticalLayout(topLayout,
                        getRecommendationProblemDescriptionLayout(recommendation),
                        getRecommendationActionDescriptionLayout(recommendation), bottomLayout);
            } else {
                recommendationPanel = new VerticalLayout(topLayout,
                        getRecommendationProblemDescriptionLayout(recommendation), bottomLayout);
            }
            recommendationPanel.setSpacing(false);
            recommendationPanel.addClassName("subtle-border");
            recommendationPanel.getStyle().set("align-self", "stretch");
            recommendationPanel.setWidth(null);
            recommendationPanelLayout.add(recommendationPanel);
        }
    }
    
    /**
     * Sets one severity's count text and styling. For example, two warnings give "2 Warning" with
     * the icon in the warning color and neither component dimmed. A zero count clears the icon
     * color and adds less-contrast to both. A severity other than the three known ones leaves the
     * text unchanged.
     */
    public void updateRecommendationCountComponents(Icon icon, Span span,
            List<Recommendation> recommendationList, int severity) {
        List<Recommendation> filteredRecommendationList = getRecommendationsAtSeverityLevel(
                recommendationList, severity);
        
        if (severity == Monitor.SEVERITY_CRITICAL) {
            span.setText(String.format("%d Error", filteredRecommendationList.size()));
        } else if (severity == Monitor.SEVERITY_WARNING) {
            span.setText(String.format("%d Warning", filteredRecommendationList.size()));
        } else if (severity == Monitor.SEVERITY_INFO) {
            span.setText(String.format("%d Info", filteredRecommendationList.size()));
        }
        if (filteredRecommendationList.size() > 0) {
            if (severity == Monitor.SEVERITY_CRITICAL) {
                icon.setColor("var(--lumo-error-color)");
            } else if (severity == Monitor.SEVERITY_WARNING) {
                icon.setColor("var(--warning-color)");
            } else if (severity == Monitor.SEVERITY_INFO) {
                icon.setColor("var(--lumo-primary-color)");
            }
            icon.removeClassName("less-contrast");
            span.removeClassName("less-contrast");
        } else {
            icon.setColor(null);
            icon.addClassName("less-contrast");
            span.addClassName("less-contrast");
        }
    }
    
    /**
     * Returns a new list holding, in their original order, the recommendations whose severity
     * equals the given level. A null input gives an empty list, so callers never need their own
     * null check.
     */
    public RecommendationList getRecommendationsAtSeverityLevel(
            List<Recommendation> recommendationList, int severity) {
        RecommendationList filteredRecommendationList = new RecommendationList();
        if (recommendationList != null) {
            for (Recommendation recommendation : recommendationList) {
                if (severity == recommendation.getSeverityLevel()) {
                    filteredRecommendationList.add(recommendation);
                }
            }
        }
        
        return filteredRecommendationList;
    }
    
    /**
     * Builds a pill badge whose icon and theme follow the severity. Any level other than critical
     * or warning falls back to the info icon. The label is the monitor id when useMonitorId is
     * true, otherwise the severity word.
     */
    public Span getRecommendationBadge(Recommendation recommendation, boolean useMonitorId) {
        Icon icon;
        Span badge;
        if (recommendation.getSeverityLevel() == Monitor.SEVERITY_CRITICAL) {
            icon = new Icon(VaadinIcon.EXCLAMATION_CIRCLE);
            badge = new Span(icon,
                    new Span(useMonitorId ? recommendation.getMonitorId() : "Error"));
            badge.getElement().getThemeList().add("error");
        } else if (recommendation.getSeverityLevel() == Monitor.SEVERITY_WARNING) {
            icon = new Icon(VaadinIcon.WARNING);
            badge = new Span(icon,
                    new Span(useMonitorId ? recommendation.getMonitorId() : "Warning"));
            badge.addClassName("warning-badge");
        } else {
            icon = new Icon(VaadinIcon.INFO_CIRCLE);
            badge = new Span(icon, new Span(useMonitorId ? recommendation.getMonitorId() : "Info"));
        }
        icon.getStyle().set("min-height", "21px").set("min-width", "21px").set("padding",
                "var(--lumo-space-xs)").set("box-sizing", "border-box");
        badge.getElement().getThemeList().add("badge pill");
        badge.getStyle().set("height", "fit-content");
        
        return badge;
    }
    
    /**
     * Lists the recommendation's node ids in a line kept to about 25 characters, plus a "+n" badge
     * for the rest. For ids node-a, node-b, node-c, node-d the running text grows to 8, 16 and
     * then 24 characters; adding node-d would reach 32 > 25, so the loop stops, the trailing ", "
     * is cut, and the badge reads "+1".
     */
    public HorizontalLayout getRecommendationNodeIdLayout(Recommendation recommendation) {
        String nodeIds = "";
        Set<String> nodeIdSet = recommendation.getEventTimeByNodeIdMap().keySet();
        int nodeIdsRemaining = nodeIdSet.size();
        for (String nodeId : nodeIdSet) {
            // The isNotEmpty check always admits the first id, even one longer than 25 characters,
            // so the line is never blank when any node exists. The +2 counts the ", " separator.
            if (StringUtils.isNotEmpty(nodeIds)
                    && ((nodeIds.length() + nodeId.length() + 2) > 25)) {
                break;
            }
            
            nodeIds += nodeId + ", ";
            nodeIdsRemaining--;
        }
        // Removes the final ", " left by the loop; with no ids the string stays empty and nothing
        // is cut.
        if (nodeIds.length() > 1) {
            nodeIds = nodeIds.substring(0, nodeIds.length() - 2);
        }
        Span nodeIdSpan = new Span(nodeIds);
        nodeIdSpan.getElement().getThemeList().add("font-size-xs");
        nodeIdSpan.addClassName("less-contrast");
        nodeIdSpan.getStyle().set("margin-top", "8px");
        
        HorizontalLayout nodeIdLayout = new HorizontalLayout(nodeIdSpan);
        nodeIdLayout.getStyle().set("margin", "0");
        if (nodeIdsRemaining > 0) {
            Span nodeIdsRemainingBadge = new Span("+" + nodeIdsRemaining);
            nodeIdsRemainingBadge.getElement().getThemeList().add("badge pill small font-size-xs");
            nodeIdsRemainingBadge.addClassName("less-contrast-badge");
            nodeIdsRemainingBadge.getStyle().set("margin-top", "6px").set("padding-top", "4px").set(
                    "padding-bottom", "4px");
            nodeIdLayout.add(nodeIdsRemainingBadge);
        }
        
        return nodeIdLayout;
    }
    
    /**
     * Builds the question-icon row holding the problem text.
     */
    public HorizontalLayout getRecommendationProblemDescriptionLayout(Recommendation recommendation) {
        CircleIcon problemDescriptionIcon = new CircleIcon(controller.getContextPath(),
                VaadinIcon.QUESTION_CIRCLE_O);
        Span problemDescriptionSpan = new Span(recommendation.getProblemDescription());
        problemDescriptionSpan.getElement().getThemeList().add("font-size-s");
        problemDescriptionSpan.addClassName("less-contrast");
        // pre-line keeps line breaks inside the description while still wrapping long lines.
        problemDescriptionSpan.getStyle().set("margin-left", "8px").set("white-space", "pre-line");
        HorizontalLayout problemDescriptionLayout = new HorizontalLayout(problemDescriptionIcon,
                problemDescriptionSpan);
        problemDescriptionLayout.setSpacing(false);
        problemDescriptionLayout.getStyle().set("margin-top", "8px");
        problemDescriptionLayout.setVerticalComponentAlignment(Alignment.CENTER,
                problemDescriptionSpan);
        
        return problemDescriptionLayout;
    }
    
    /**
     * Builds the insight-icon row holding the suggested action; unlike the problem row, it does
     * not preserve line breaks.
     */
    public HorizontalLayout getRecommendationActionDescriptionLayout(Recommendation recommendation) {
        CircleIcon actionDescriptionIcon = new CircleIcon(controller.getContextPath(),
                "/icons/insight.svg", false, true);
        Span actionDescriptionSpan = new Span(recommendation.getActionDescription());
        actionDescriptionSpan.getElement().getThemeList().add("font-size-s");
        actionDescriptionSpan.addClassName("less-contrast");
        actionDescriptionSpan.getStyle().set("margin-left", "8px");
        HorizontalLayout actionDescriptionLayout = new HorizontalLayout(actionDescriptionIcon,
                actionDescriptionSpan);
        actionDescriptionLayout.setSpacing(false);
        actionDescriptionLayout.getStyle().set("margin-top", "8px");
        actionDescriptionLayout.setVerticalComponentAlignment(Alignment.CENTER,
                actionDescriptionSpan);
        
        return actionDescriptionLayout;
    }
    
    /**
     * Expands a recommendation into one entry per node in its event-time map, each carrying that
     * node's event time. The node group comes from a node-service lookup made once per node and
     * stays null when the node is not found.
     */
    public List<NodeRecommendation> getNodeRecommendations(Recommendation recommendation) {
        List<NodeRecommendation> nodeRecommendationList = new ArrayList<NodeRecommendation>();
        for (Map.Entry<String, Date> eventTimeByNodeIdEntry : recommendation.getEventTimeByNodeIdMap().entrySet()) {
            String nodeId = eventTimeByNodeIdEntry.getKey();
            String nodeGroupId = null;
            Node node = controller.getSymmetricEngine().getNodeService().findNode(nodeId);
            if (node != null) {
                nodeGroupId = node.getNodeGroupId();
            }
            nodeRecommendationList.add(new NodeRecommendation(recommendation, nodeId,
                    nodeGroupId, eventTimeByNodeIdEntry.getValue()));
        }
        
        return nodeRecommendationList;
    }
    
    /**
     * Approves every node occurrence of the recommendation with remove set to false, so the card
     * is removed and the panel redrawn only once at the end. If a service call throws, the later
     * nodes and the UI update are skipped.
     */
    public void approveRecommendation(Recommendation recommendation, int optionId) {
        // First, update the monitor service for each nodeId/eventTime pair.
        for (Map.Entry<String, Date> eventTimeByNodeIdEntry : recommendation
                .getEventTimeByNodeIdMap().entrySet()) {
            approveNodeRecommendation(new NodeRecommendation(recommendation,
                    eventTimeByNodeIdEntry.getKey(), eventTimeByNodeIdEntry.getValue()), optionId,
                    false);
        }
        
        // Now update the UI.
        recommendationList.remove(recommendation);
        refreshExpandedLayout();
    }
    
    /**
     * Approves a single node's event: the monitor service is updated first, and only then is the
     * console event written, keyed by monitor id, node id and formatted event time. Callers
     * handling several nodes pass remove=false and do the list edit themselves.
     */
    public void approveNodeRecommendation(NodeRecommendation nodeRecommendation, int optionId,
            boolean remove) {
        // First, update the monitor service.
        String monitorId = nodeRecommendation.getRecommendation().getMonitorId();
        String nodeId = nodeRecommendation.getNodeId();
        Date eventTime = nodeRecommendation.getEventTime();
        String userId = controller.getConsoleUser().getUserId();
        controller.getMonitorService().approveRecommendation(monitorId, nodeId, eventTime, optionId,
                userId);
        
        // Then, record the approval.
        String currentNodeId = controller.getSymmetricEngine().getNodeId();
        String eventPk = "monitor_id = " + monitorId + "; node_id = " + nodeId
                + "; event_time = " + UiUtils.formatDate(controller, eventTime);
        controller.getConsoleEventService().addEvent(new ConsoleEvent(userId, "Approve Insight",
                currentNodeId, currentNodeId, nodeId, eventPk));
        
        // Now update the UI if necessary.
        if (remove) {
            recommendationList.remove(nodeRecommendation);
            refreshExpandedLayout();
        }
    }
    
    /**
     * Dismisses every node occurrence with the same duration, then moves the whole recommendation
     * from the active list to the dismissed list and redraws once. A duration of 0 means
     * indefinite, as the "Dismiss" actions and the audit text show.
     */
    public void dismissRecommendation(Recommendation recommendation, long duration) {
        // First, update the monitor service for each nodeId/eventTime pair.
        for (Map.Entry<String, Date> eventTimeByNodeIdEntry : recommendation
                .getEventTimeByNodeIdMap().entrySet()) {
            dismissNodeRecommendation(new NodeRecommendation(recommendation,
                    eventTimeByNodeIdEntry.getKey(), eventTimeByNodeIdEntry.getValue()), duration,
                    false);
        }
        
        // Now update the UI.
        recommendationList.remove(recommendation);
        dismissedRecommendationList.add(recommendation);
        refreshExpandedLayout();
    }
    
    public void dismissNodeRecommendation(NodeRecommendation nodeRecommendation, long duration,
            boolean remove) {
        // First, update the monitor service.
        String monitorId = nodeRecommendation.getRecommendation().getMonitorId();
        String nodeId = nodeRecommendation.getNodeId();
        Date eventTime = nodeRecommendation.getEventTime();
        controller.getMonitorService().dismissRecommendation(monitorId, nodeId, eventTime, duration);
        
        // Then, record the dismissal.
        String currentNodeId = controller.getSymmetricEngine().getNodeId();
        String details = "monitor_id = " + monitorId + "; node_id = " + nodeId + "; event_time = "
                + UiUtils.formatDate(controller, eventTime);
        // Only the four durations offered by the menu get a description; any other value is logged
        // with no duration suffix.
        if (duration == 0) {
            details += "; Dismissed indefinitely";
        } else if (duration == 86400000) {
            details += "; Dismissed for 1 day";
        } else if (duration == 604800000) {
            details += "; Dismissed for 1 week";
        } else if (duration == 2629746000l) {
            details += "; Dismissed for 1 month";
        }
        controller.getConsoleEventService().addEvent(new ConsoleEvent(
                controller.getConsoleUser().getUserId(), "Dismiss Insight", currentNodeId,
                currentNodeId, nodeId, details));
        
        // Now update the UI if necessary.
        if (remove) {
            recommendationList.remove(nodeRecommendation);
            dismissedRecommendationList.add(nodeRecommendation);
            refreshExpandedLayout();
        }
    }
    
    /**
     * Disables the whole monitor behind a recommendation instead of one occurrence, then marks
     * each of that monitor's unresolved events as resolved. Each change gets its own console
     * event, logged against this engine's node id.
     */
    public void disableRecommendation(Recommendation recommendation) {
        // First, disable the monitor and set all its unresolved events to resolved.
        IMonitorService monitorService = controller.getMonitorService();
        String monitorId = recommendation.getMonitorId();
        String nodeId = controller.getSymmetricEngine().getNodeId();
        // Stops at the first monitor whose id matches. If none matches, nothing is saved or logged
        // here, but the events below are still resolved.
        for (Monitor monitor : monitorService.getMonitors()) {
            if (monitor.getMonitorId().equals(monitorId)) {
                monitor.setEnabled(false);
                monitorService.saveMonitor(monitor);
                controller.getConsoleEventService().addEvent(new ConsoleEvent(
                        controller.getConsoleUser().getUserId(), "Monitor Modified", nodeId, nodeId,
                        null, monitorId));
                break;
            }
        }
        
        for (MonitorEvent event : monitorService.getMonitorEventsByMonitorId(monitorId)) {
            if (!event.isResolved()) {
                monitorService.updateMonitorEventAsResolved(event);
                // The event's own node goes into the logged key, while the console event's node
                // fields carry the local engine node.
                String eventPk = "monitor_id = " + monitorId + "; node_id = " + event.getNodeId()
                        + "; event_time = " + UiUtils.formatDate(controller, event.getEventTime());
                controller.getConsoleEventService().addEvent(new ConsoleEvent(
                        controller.getConsoleUser().getUserId(), "Resolve Monitor Event", nodeId,
                        nodeId, null, eventPk));
            }
        }
        
        // Now update the UI.
        recommendationList.remove(recommendation);
        // Bumped locally so the header changes now; the next data refresh replaces it with the
        // count of insight monitors that are disabled.
        disabledRecommendationCount++;
        refreshExpandedLayout();
    }
    
    /**
     * Drops the expanded layout from the panel but keeps it cached, restores the 54px width and
     * updates the badge before re-adding the icon.
     */
    private void collapse() {
        removeAll();
        setWidth("54px");
        
        refreshCollapsedLayout();
        
        add(expandIcon);
    }
    
    @Override
    public Void onBackgroundDataRefresh(ISymmetricEngine engine) {
        // Only read the last analysis time if the job manager is started.
        if (engine.getJobManager().isStarted()) {
            // When the job manager is not started the previous value is kept, so a stopped manager
            // hides nothing already shown.
            lastAnalyzedTime = engine.getJobManager().getJob("Monitor").getLastFinishTime();
        }
        
        // Get active and dismissed recommendations.
        IMonitorService monitorService = controller.getMonitorService();
        // The boolean selects active (false) or dismissed (true) recommendations. These
        // assignments replace the lists that earlier actions edited in place.
        recommendationList = monitorService.getRecommendations(false);
        dismissedRecommendationList = monitorService.getRecommendations(true);
        
        // Get a count of disabled recommendations.
        disabledRecommendationCount = 0;
        for (Monitor monitor : monitorService.getMonitors()) {
            if (monitor.isInsight() && !monitor.isEnabled()) {
                disabledRecommendationCount++;
            }
        }
        
        // Fetched data is left in fields rather than returned, so the UI step reads those fields.
        return null;
    }
    
    @Override
    public void onBackgroundUIRefresh(Void noData) {
        // Refresh the collapsed and expanded layouts with the pulled data, if necessary.
        refreshCollapsedLayout();
        refreshExpandedLayout();
    }
    
    /**
     * Shows the active count on the collapsed icon, capped as "9+" above nine: 7 shows "7", 12
     * shows "9+". A null or empty list hides the badge.
     */
    private void refreshCollapsedLayout() {
        if ((recommendationList != null) && (recommendationList.size() > 0)) {
            if (recommendationList.size() <= 9) {
                expandIcon.setBadgeText(String.valueOf(recommendationList.size()));
            } else {
                expandIcon.setBadgeText("9+");
            }
            expandIcon.setBadgeVisible(true);
        } else {
            expandIcon.setBadgeVisible(false);
        }
    }
    
    @Override
    public void onUIError(Throwable t) {
    }
    
    /**
     * Non-static inner dialog that works directly on the enclosing panel's lists. It expects
     * dismissedNodeRecommendationList to have been filled by the dismissed-header click just
     * before it is constructed.
     */
    class UndoDismissalDialog extends NoPaddingDialog {
        
        private static final long serialVersionUID = 1L;
        
        public UndoDismissalDialog() {
            super(controller.getMessage("Undo Dismissal"), controller.getContextPath());
            
            // Set of all NodeRecommendations undismissed, so that dismissedRecommendationList and
            // recommendationList can be updated appropriately on dialog close.
            Set<NodeRecommendation> undismissedNodeRecommendationSet = new HashSet<NodeRecommendation>();
            
            setHeight("600px");
            setWidth("900px");
            setResizable(true);
            
            Grid<NodeRecommendation> dismissedRecommendationGrid = new Grid<NodeRecommendation>();
            dismissedRecommendationGrid.setSizeFull();
            dismissedRecommendationGrid.getStyle().set("margin", "0");
            dismissedRecommendationGrid.addThemeVariants(GridVariant.LUMO_WRAP_CELL_CONTENT);
            dismissedRecommendationGrid.setSelectionMode(Grid.SelectionMode.NONE);
            
            // Add node id and recommendation description columns, then a button to undo the
            // dismissal.
            dismissedRecommendationGrid
                    .addColumn(item -> item.getNodeId())
                    .setHeader(controller.getMessage("Node Id")).setSortable(true).setFlexGrow(0)
                    .setWidth("150px");
            dismissedRecommendationGrid
                    .addColumn(item -> item.getRecommendation().getProblemDescription())
                    .setHeader(controller.getMessage("What's happening")).setSortable(true);
            // Each row's button undoes the dismissal in the monitor service, logs it, then records
            // the entry. Once the last row is undone the dialog closes itself.
            dismissedRecommendationGrid.addComponentColumn(item -> {
                Button undoDismissalButton = new Button(controller.getMessage("Undo Dismissal"),
                        (event) -> {
                            // First, remove the dismissal from the monitor service.
                            String monitorId = item.getRecommendation().getMonitorId();
                            String nodeId = item.getNodeId();
                            Date eventTime = item.getEventTime();
                            controller.getMonitorService().undoDismissalForRecommendation(
                                    monitorId, nodeId, eventTime);
                            
                            // Then, record the undismissal.
                            String currentNodeId = controller.getSymmetricEngine().getNodeId();
                            String details = "monitor_id = " + monitorId + "; node_id = " + nodeId
                                    + "; event_time = "
                                    + UiUtils.formatDate(controller, eventTime);
                            controller.getConsoleEventService().addEvent(
                                    new ConsoleEvent(controller.getConsoleUser().getUserId(),
                                            "Undo Dismissal for Insight", currentNodeId,
                                            currentNodeId, nodeId, details));
                            
                            // Now remove the item from the undo dismissal list, and the dismissed
                            // recommendation list. Will be added to the other if dialog closed.
                            undismissedNodeRecommendationSet.add(item);
                            // The grid shows this shared list, so after removal the items are set
                            // again to make the grid re-read it. When the list empties, closing
                            // runs the merge in the opened-change listener instead.
                            dismissedNodeRecommendationList.remove(item);
                            if (dismissedNodeRecommendationList.isEmpty()) {
                                close();
                            } else {
                                dismissedRecommendationGrid
                                        .setItems(dismissedNodeRecommendationList);
                            }
                        });
                undoDismissalButton.addThemeVariants(ButtonVariant.LUMO_SMALL);
                return undoDismissalButton;
            }).setFlexGrow(0).setWidth("160px");
            dismissedRecommendationGrid.setItems(dismissedNodeRecommendationList);
            
            mainLayout.setPadding(false);
            mainLayout.getStyle().set("margin", "0").remove("border-top");
            mainLayout.add(dismissedRecommendationGrid);
            
            // Runs on any close, whether from the last undo or from the user. Undone entries are
            // written back to the active and dismissed lists once, and the panel is redrawn once.
            // Nothing changes if no row was undone.
            addOpenedChangeListener((event) -> {
                if (!event.isOpened() && !undismissedNodeRecommendationSet.isEmpty()) {
                    // If the undismissed set is not empty, we know that the contents of the
                    // recommendation list need to be changed.
                    for (NodeRecommendation nodeRecommendation : undismissedNodeRecommendationSet) {
                        recommendationList.add(nodeRecommendation);
                        dismissedRecommendationList.remove(nodeRecommendation);
                    }
                    refreshExpandedLayout();
                }
            });
        }
    }
}
