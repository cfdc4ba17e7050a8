/*
 * Builds a resizable Vaadin dialog that lists monitor recommendations ("insights") on the left,
 * with a total count, per-severity counts, a search filter and a grid, and shows the selected
 * recommendation on the right with its description, options, impacted nodes and action buttons.
 * The constructor builds both panels and ends with refreshRecommendationGrid, which fills the grid
 * and picks a selection. The grid's selection listener then drives refreshRecommendationDetails,
 * which swaps fresh components into the detail panel. Every action calls InsightManager and then
 * removes the handled item from recommendationList or nodeRecommendationList. It then either
 * closes the dialog when nothing is left or refreshes the counts and the grid.
 */
package com.norsator.symmetric.console.ui.screen;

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
import com.vaadin.flow.component.grid.GridSingleSelectionModel;
import com.vaadin.flow.component.grid.GridVariant;
import com.vaadin.flow.component.html.H4;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.menubar.MenuBar;
import com.vaadin.flow.component.menubar.MenuBarVariant;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.renderer.ComponentRenderer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Transaction;
import org.norsator.vaadin.ui.common.CommonUiUtils;

import com.google.gson.reflect.TypeToken;

/**
 * Dialog showing the recommendations held in one RecommendationList, with actions that remove
 * entries from that same list object as the user handles them.
 */
public class InsightsDialog extends NoPaddingDialog {
    private static final long serialVersionUID = 1L;

    private IUIController controller;
    private InsightManager insightManager;
    private RecommendationList recommendationList;
    private Span recommendationCountSpan;
    private Span recommendationDescriptionSpan;
    private Icon errorIcon;
    private Span errorSpan;
    private Icon warningIcon;
    private Span warningSpan;
    private Icon infoIcon;
    private Span infoSpan;
    private TextField searchField;
    private Grid<Recommendation> recommendationGrid;
    /**
     * Recommendation whose details are shown and that the top-level action buttons act on; it may
     * be null until the grid's first selection reaches refreshRecommendationDetails.
     */
    private Recommendation selectedRecommendation;
    private HorizontalLayout recommendationHeaderLayout;
    private H4 monitorIdHeader;
    /**
     * Currently attached badge, header layout, info layout and description layouts are rebuilt per
     * selection and swapped in with replace(), so these fields must always point at the instance
     * that is actually in the layout.
     */
    private Span recommendationBadge;
    private VerticalLayout recommendationInfoLayout;
    private Span lastGeneratedTimeSpan;
    private HorizontalLayout problemDescriptionLayout;
    private HorizontalLayout actionDescriptionLayout;
    private RadioButtonGroup<Recommendation.Option> optionGroup;
    private Span optionSpan;
    private Button approveButton;
    /**
     * Node entries of the selected recommendation; the impacted-nodes grid is re-fed from this
     * list whenever an entry is removed.
     */
    private List<NodeRecommendation> nodeRecommendationList;
    private Grid<NodeRecommendation> impactedNodesGrid;
    /**
     * Kept so the Details column can be shown or hidden per selected recommendation type.
     */
    private Grid.Column<NodeRecommendation> detailsColumn;

    /**
     * Opens with no preselected recommendation, so the first row of the grid ends up selected.
     */
    public InsightsDialog(IUIController controller, InsightManager insightManager,
            RecommendationList recommendationList) {
        this(controller, insightManager, recommendationList, null);
    }

    /**
     * Builds the overview panel and, only when the list is non-empty, the detail panel, then
     * populates the grid; a preselected recommendation is selected only if it is present in the
     * list.
     */
    public InsightsDialog(IUIController controller, InsightManager insightManager,
            RecommendationList recommendationList, Recommendation selectedRecommendation) {
        super(controller.getMessage("Insights"), controller.getContextPath());

        this.controller = controller;
        this.insightManager = insightManager;
        this.recommendationList = recommendationList;
        this.selectedRecommendation = selectedRecommendation;

        setHeight("90%");
        setWidth("90%");
        setResizable(true);

        // The large total is the raw list size, e.g. 3 recommendations show "3" followed by the
        // plural "insights." text below.
        recommendationCountSpan = new Span(String.valueOf(this.recommendationList.size()));
        recommendationCountSpan.getStyle().set("font-size", "2rem");
        recommendationDescriptionSpan = new Span();
        // Singular wording only for exactly one; zero and two or more both use the plural message,
        // the same rule refreshRecommendationCounts applies later.
        if (this.recommendationList.size() == 1) {
            recommendationDescriptionSpan.setText(controller.getMessage("insight."));
        } else {
            recommendationDescriptionSpan.setText(controller.getMessage("insights."));
        }
        recommendationDescriptionSpan.getElement().getThemeList().add("font-size-s");
        recommendationDescriptionSpan.addClassName("less-contrast");
        recommendationDescriptionSpan.getStyle().set("margin", "0");

        VerticalLayout recommendationCountLayout = new VerticalLayout(recommendationCountSpan,
                recommendationDescriptionSpan);
        // Clearing the width lets the count column shrink to its content instead of taking the
        // full row.
        recommendationCountLayout.setWidth(null);
        recommendationCountLayout.setPadding(false);
        recommendationCountLayout.setSpacing(false);

        errorIcon = new Icon(VaadinIcon.EXCLAMATION_CIRCLE);
        errorIcon.setSize("16px");
        errorSpan = new Span();
        errorSpan.getStyle().set("margin-left", "8px");
        errorSpan.getElement().getThemeList().add("font-size-s");
        // The manager fills each icon/span pair from the whole list using a distinct value (300
        // for the error pair, 200 for warning, 100 for info); refreshRecommendationCounts repeats
        // these exact pairings, so they must be changed together.
        this.insightManager.updateRecommendationCountComponents(errorIcon, errorSpan,
                this.recommendationList, 300);
        Span outerErrorSpan = new Span(errorIcon, errorSpan);
        outerErrorSpan.getStyle().set("margin", "0");

        warningIcon = new Icon(VaadinIcon.WARNING);
        warningIcon.setSize("16px");
        warningSpan = new Span();
        warningSpan.getStyle().set("margin-left", "8px");
        warningSpan.getElement().getThemeList().add("font-size-s");
        this.insightManager.updateRecommendationCountComponents(warningIcon, warningSpan,
                this.recommendationList, 200);
        Span outerWarningSpan = new Span(warningIcon, warningSpan);
        outerWarningSpan.getStyle().set("margin", "0");

        infoIcon = new Icon(VaadinIcon.INFO_CIRCLE);
        infoIcon.setSize("16px");
        infoSpan = new Span();
        infoSpan.getStyle().set("margin-left", "8px");
        infoSpan.getElement().getThemeList().add("font-size-s");
        this.insightManager.updateRecommendationCountComponents(infoIcon, infoSpan,
                this.recommendationList, 100);
        Span outerInfoSpan = new Span(infoIcon, infoSpan);
        outerInfoSpan.getStyle().set("margin", "0");

        VerticalLayout recommendationSeverityLayout = new VerticalLayout(outerErrorSpan,
                outerWarningSpan, outerInfoSpan);
        recommendationSeverityLayout.setWidth(null);
        recommendationSeverityLayout.setPadding(false);
        recommendationSeverityLayout.setSpacing(false);

        HorizontalLayout totalRecommendationsLayout = new HorizontalLayout(recommendationCountLayout);
        // The expanding empty span pushes the severity column to the far right of the summary box.
        totalRecommendationsLayout.addAndExpand(new Span());
        totalRecommendationsLayout.add(recommendationSeverityLayout);
        totalRecommendationsLayout.setWidth(null);
        totalRecommendationsLayout.setSpacing(false);
        totalRecommendationsLayout.addClassName("subtle-border");
        totalRecommendationsLayout.getStyle().set("align-self", "stretch");
        
        searchField = UiUtils.createSearchField();
        searchField.setWidthFull();
        searchField.addClassName("large-text-field-subtle-border");
        searchField.getStyle().set("margin", "0");
        searchField.setLabel(controller.getMessage("Search insights"));
        searchField.setPlaceholder(controller.getMessage("Find an insight"));
        // Every edit of the search text re-filters the grid, which may also move the selection.
        searchField.addValueChangeListener(event -> refreshRecommendationGrid());
        
        // Deselection is disabled on the single-selection model, so clicking the selected row
        // cannot clear the details panel while matching rows exist.
        recommendationGrid = new Grid<>();
        recommendationGrid.addClassName("less-contrast");
        ((GridSingleSelectionModel<Recommendation>) recommendationGrid.getSelectionModel())
                .setDeselectAllowed(false);
        // Each row renders the badge, node ids and a relative "ago" time of the latest event; rows
        // whose event-time map is null or empty render as an empty span. Sorting this column
        // compares severity levels rather than the rendered components.
        recommendationGrid
                .addComponentColumn(
                        recommendation -> {
                            if (recommendation.getEventTimeByNodeIdMap() != null &&
                                    !recommendation.getEventTimeByNodeIdMap().isEmpty()) {
                                Span badge = insightManager.getRecommendationBadge(recommendation, true);
                                HorizontalLayout nodeIdLayout =
                                        insightManager.getRecommendationNodeIdLayout(recommendation);
                                VerticalLayout leftRecommendationLayout =
                                        new VerticalLayout(badge, nodeIdLayout);
                                leftRecommendationLayout.setSpacing(false);
                                leftRecommendationLayout.getStyle().set("padding", "8px 0");

                                Span mostRecentEventTimeSpan = new Span(
                                        UiUtils.formatDateAgo(recommendation.getMostRecentEventTime()));
                                mostRecentEventTimeSpan.getElement().getThemeList().add("font-size-xs");

                                HorizontalLayout recommendationLayout =
                                        new HorizontalLayout(leftRecommendationLayout,
                                                mostRecentEventTimeSpan);
                                recommendationLayout.setDefaultVerticalComponentAlignment(
                                        FlexComponent.Alignment.CENTER);
                                recommendationLayout.setSpacing(false);

                                return recommendationLayout;
                            } else {
                                return new Span();
                            }
                        })
                .setHeader(controller.getMessage("Severity"))
                .setComparator(recommendation -> recommendation.getSeverityLevel());
        // An empty selection passes null, which refreshRecommendationDetails ignores, so the
        // details panel keeps its last content.
        recommendationGrid.addSelectionListener(event -> {
            refreshRecommendationDetails(event.getFirstSelectedItem().orElse(null));
        });

        // The footer uses the last finish time of the job registered as "Monitor" in the engine's
        // job manager.
        Date lastAnalyzedTime = controller.getSymmetricEngine().getJobManager()
                .getJob("Monitor").getLastFinishTime();
        Span lastAnalyzedTimeSpan = new Span(controller.getMessage("Last automatically analyzed on %s.",
                UiUtils.formatDate(controller, lastAnalyzedTime)));
        lastAnalyzedTimeSpan.getElement().getThemeList().add("font-size-s");
        lastAnalyzedTimeSpan.addClassName("less-contrast");
        lastAnalyzedTimeSpan.getStyle().set("margin", "0 8px 8px 8px");

        VerticalLayout recommendationOverviewLayout = new VerticalLayout(totalRecommendationsLayout,
                searchField, recommendationGrid, lastAnalyzedTimeSpan);
        // The grid takes the vertical space left over after the summary, search field and footer.
        recommendationOverviewLayout.expand(recommendationGrid);
        recommendationOverviewLayout.setWidth("460px");
        recommendationOverviewLayout.setPadding(false);
        recommendationOverviewLayout.setSpacing(false);
        recommendationOverviewLayout.getStyle().set("padding-top", "24px").set("border-right",
                "1px solid var(--lumo-contrast-20pct)");

        VerticalLayout recommendationDetailsLayout;
        // Detail components exist only when the list starts non-empty; with an empty list these
        // fields stay null, and refreshRecommendationDetails never reaches them because no row can
        // be selected.
        if (this.recommendationList.size() > 0) {
            monitorIdHeader = new H4();
            monitorIdHeader.getStyle().set("padding", "16px 0 16px 16px");
            monitorIdHeader.addClassName("less-contrast");
            recommendationBadge = new Span();
            recommendationHeaderLayout = new HorizontalLayout(monitorIdHeader, recommendationBadge);

            Span lastGeneratedSpan = new Span(controller.getMessage("Last Generated"));
            lastGeneratedSpan.getStyle().set("font-weight", "600");
            lastGeneratedSpan.addClassName("less-contrast");
            lastGeneratedTimeSpan = new Span();
            lastGeneratedTimeSpan.getStyle().set("margin", "0 0 16px 0");
            lastGeneratedTimeSpan.addClassName("less-contrast");

            Span recommendationSpan = new Span(controller.getMessage("Recommendation"));
            recommendationSpan.getStyle().set("font-weight", "600");
            recommendationSpan.addClassName("less-contrast");
            problemDescriptionLayout = new HorizontalLayout();
            actionDescriptionLayout = new HorizontalLayout();
            optionGroup = new RadioButtonGroup<>();
            optionGroup.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
            optionGroup.setRenderer(new ComponentRenderer<>(option -> {
                return new Span(option.getDescription());
            }));
            optionSpan = new Span();
            // The option id comes from optionGroup's value, which refreshRecommendationDetails
            // sets to the first option even when the group is hidden; the button is visible only
            // when at least one option exists and the recommendation can be approved.
            approveButton = new Button(controller.getMessage("Approve"), event -> {
                insightManager.approveRecommendation(selectedRecommendation,
                        optionGroup.getValue().getOptionId());
                removeSelectedRecommendation();
            });
            approveButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY, ButtonVariant.LUMO_SMALL);
            approveButton.getStyle().set("margin-right", "12px");
            MenuBar remindMeBar = new MenuBar();
            remindMeBar.addThemeVariants(MenuBarVariant.LUMO_TERTIARY_INLINE,
                    MenuBarVariant.LUMO_SMALL);
            MenuItem remindMeItem = remindMeBar.addItem(controller.getMessage("Remind me"));
            remindMeItem.add(UiUtils.getDropdownIcon());
            // Snooze durations are milliseconds: 86400000 = 24 × 60 × 60 × 1000 (one day),
            // 604800000 = 7 days, and 2629746000 is 365.2425 / 12 days, an average Gregorian
            // month.
            remindMeItem.getSubMenu()
                    .addItem(controller.getMessage("1 day"), event -> {
                        insightManager.dismissRecommendation(selectedRecommendation, 86400000L);
                        removeSelectedRecommendation();
                    });
            remindMeItem.getSubMenu()
                    .addItem(controller.getMessage("1 week"), event -> {
                        insightManager.dismissRecommendation(selectedRecommendation, 604800000L);
                        removeSelectedRecommendation();
                    });
            remindMeItem.getSubMenu()
                    .addItem(controller.getMessage("1 month"), event -> {
                        insightManager.dismissRecommendation(selectedRecommendation, 2629746000L);
                        removeSelectedRecommendation();
                    });
            // Dismiss passes a duration of 0 where the remind-me items pass a positive number of
            // milliseconds; like every action here, it then drops the recommendation from the
            // dialog.
            Button dismissButton = new Button(controller.getMessage("Dismiss"), event -> {
                insightManager.dismissRecommendation(selectedRecommendation, 0L);
                removeSelectedRecommendation();
            });
            dismissButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY, ButtonVariant.LUMO_SMALL);
            dismissButton.getStyle().set("background-color", "var(--warning-color)").set("color",
                    "#192739F0");
            Button disableButton = new Button(controller.getMessage("Disable"), event -> {
                insightManager.disableRecommendation(selectedRecommendation);
                removeSelectedRecommendation();
            });
            disableButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY, ButtonVariant.LUMO_ERROR,
                    ButtonVariant.LUMO_SMALL);
            HorizontalLayout buttonLayout =
                    new HorizontalLayout(approveButton, remindMeBar);
            // Spacer separates approve/remind on the left from dismiss/disable on the right.
            buttonLayout.addAndExpand(new Span());
            buttonLayout.add(dismissButton, disableButton);
            buttonLayout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
            buttonLayout.getStyle().set("margin-top", "16px");

            recommendationInfoLayout = new VerticalLayout(lastGeneratedSpan, lastGeneratedTimeSpan,
                    recommendationSpan, problemDescriptionLayout, actionDescriptionLayout,
                    optionGroup, optionSpan, buttonLayout);
            recommendationInfoLayout.setWidth(null);
            recommendationInfoLayout.setSpacing(false);
            recommendationInfoLayout.getStyle().set("margin", "8px 16px").set("align-self", "stretch");
            recommendationInfoLayout.addClassName("subtle-border");

            Span impactedNodesSpan = new Span(controller.getMessage("Impacted Nodes"));
            impactedNodesSpan.getStyle().set("margin", "16px 0 16px 16px").set("font-weight", "600");
            impactedNodesSpan.addClassName("less-contrast");
            impactedNodesGrid = new Grid<>();
            impactedNodesGrid.addClassName("less-contrast");
            impactedNodesGrid.addThemeVariants(GridVariant.LUMO_WRAP_CELL_CONTENT);
            // Node rows are not selectable; every action is reached through the per-row buttons.
            impactedNodesGrid.setSelectionMode(Grid.SelectionMode.NONE);
            impactedNodesGrid
                    .addColumn(nodeRecommendation -> nodeRecommendation.getNodeId())
                    .setHeader(controller.getMessage("Node Id"))
                    .setSortable(true);
            impactedNodesGrid
                    .addColumn(nodeRecommendation -> nodeRecommendation.getNodeGroupId())
                    .setHeader(controller.getMessage("Group"))
                    .setSortable(true);
            // The column shows relative text but sorts on the underlying event time, so "2 days
            // ago" orders correctly against "5 hours ago".
            impactedNodesGrid
                    .addColumn(nodeRecommendation -> UiUtils.formatDateAgo(nodeRecommendation.getEventTime()))
                    .setHeader(controller.getMessage("Last Generated"))
                    .setComparator(nodeRecommendation -> nodeRecommendation.getEventTime());
            // Per-node Details button; the column's visibility is switched by
            // refreshRecommendationDetails, so it only appears for recommendations whose type is
            // "block".
            detailsColumn = impactedNodesGrid.addComponentColumn(nodeRecommendation -> {
                Button detailsButton = new Button(controller.getMessage("Details"), event -> {
                    // Details are looked up by the recommendation's monitor id, the node id and
                    // that node's event time; a null result shows a notification instead of
                    // opening a dialog.
                    Map<String, Object> details = controller.getMonitorService()
                            .getRecommendationDetails(nodeRecommendation.getRecommendation().getMonitorId(),
                                    nodeRecommendation.getNodeId(), nodeRecommendation.getEventTime());
                    if (details != null) {
                        // The "transactionList" entry is a JSON string that MonitorDetailsDialog
                        // parses into Transaction objects using the Gson TypeToken for
                        // Collection<Transaction>, with blockColumnOrder fixing the order of the
                        // grid columns.
                        String detailsJson = (String) details.get("transactionList");
                        Type transactionCollectionType = new TypeToken<Collection<Transaction>>() {}.getType();
                        String[] blockColumnOrder = new String[] { "id", "username", "remoteIp",
                                "remoteHost", "status", "reads", "writes", "blockingId",
                                "startTime", "text" };
                        new MonitorDetailsDialog<Transaction>(controller, detailsJson,
                                Transaction.class, transactionCollectionType, blockColumnOrder).open();
                    } else {
                        CommonUiUtils.notify(controller.getMessage("Failed to retrieve details"));
                    }
                });
                detailsButton.addThemeVariants(ButtonVariant.LUMO_SMALL);
                return detailsButton;
            }).setFlexGrow(0).setWidth("110px");
            impactedNodesGrid.addComponentColumn(nodeRecommendation -> {
                // Per-node approval follows the parent recommendation's approvability; rows that
                // cannot be approved get an empty span so the column keeps its width.
                if (nodeRecommendation.getRecommendation().isCanApprove()) {
                    Button gridApproveButton =
                            new Button(controller.getMessage("Approve"), event -> {
                                insightManager.approveNodeRecommendation(nodeRecommendation, 1, true);
                                removeNodeRecommendation(nodeRecommendation);
                            });
                    gridApproveButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY,
                            ButtonVariant.LUMO_SMALL);

                    return gridApproveButton;
                } else {
                    return new Span();
                }
            }).setFlexGrow(0).setWidth("110px");
            // Per-node snooze uses the same millisecond durations as the top-level menu, but only
            // removes that one node entry.
            impactedNodesGrid.addComponentColumn(nodeRecommendation -> {
                MenuBar gridRemindMeBar = new MenuBar();
                gridRemindMeBar.addThemeVariants(MenuBarVariant.LUMO_TERTIARY_INLINE,
                        MenuBarVariant.LUMO_SMALL);
                MenuItem gridRemindMeItem =
                        gridRemindMeBar.addItem(controller.getMessage("Remind me"));
                gridRemindMeItem.add(UiUtils.getDropdownIcon());
                gridRemindMeItem.getSubMenu().addItem(controller.getMessage("1 day"), event -> {
                    insightManager.dismissNodeRecommendation(nodeRecommendation, 86400000L, true);
                    removeNodeRecommendation(nodeRecommendation);
                });
                gridRemindMeItem.getSubMenu().addItem(controller.getMessage("1 week"), event -> {
                    insightManager.dismissNodeRecommendation(nodeRecommendation, 604800000L, true);
                    removeNodeRecommendation(nodeRecommendation);
                });
                gridRemindMeItem.getSubMenu().addItem(controller.getMessage("1 month"), event -> {
                    insightManager.dismissNodeRecommendation(nodeRecommendation, 2629746000L, true);
                    removeNodeRecommendation(nodeRecommendation);
                });

                return gridRemindMeBar;
            }).setFlexGrow(0).setWidth("150px");

            recommendationDetailsLayout = new VerticalLayout(recommendationHeaderLayout,
                    recommendationInfoLayout, impactedNodesSpan, impactedNodesGrid);
            recommendationDetailsLayout.setPadding(false);
            recommendationDetailsLayout.setSpacing(false);
            recommendationDetailsLayout.getStyle().set("margin", "0");
        } else {
            recommendationDetailsLayout = new VerticalLayout();
        }

        // mainLayout is provided by NoPaddingDialog; the two panels sit side by side in one
        // full-size row inside it.
        mainLayout.setPadding(false);
        mainLayout.getStyle().set("margin", "0");
        HorizontalLayout horizontalLayout =
                new HorizontalLayout(recommendationOverviewLayout, recommendationDetailsLayout);
        horizontalLayout.setSizeFull();
        horizontalLayout.setSpacing(false);
        horizontalLayout.getStyle().set("margin", "0");
        mainLayout.add(horizontalLayout);

        // Must run after the detail components exist, because selecting a row fires the selection
        // listener that fills them.
        refreshRecommendationGrid();
    }

    /**
     * Recomputes the summary after removals, using the same singular/plural rule and the same
     * value per icon pair as the constructor.
     */
    private void refreshRecommendationCounts() {
        int recommendationCount = recommendationList.size();
        recommendationCountSpan.setText(String.valueOf(recommendationCount));
        if (recommendationCount == 1) {
            recommendationDescriptionSpan.setText(controller.getMessage("insight."));
        } else {
            recommendationDescriptionSpan.setText(controller.getMessage("insights."));
        }
        insightManager.updateRecommendationCountComponents(errorIcon, errorSpan,
                recommendationList, 300);
        insightManager.updateRecommendationCountComponents(warningIcon, warningSpan,
                recommendationList, 200);
        insightManager.updateRecommendationCountComponents(infoIcon, infoSpan, recommendationList,
                100);
    }

    /**
     * Blank or whitespace-only search text shows the list itself; otherwise only recommendations
     * whose monitor id is not filtered out by CommonUiUtils.isFilteredOut are kept. The previous
     * selection is kept if still visible, else the first visible row is selected, else the
     * selection is cleared. Example: after the selected item is removed, contains() fails and row
     * 0 becomes selected.
     */
    private void refreshRecommendationGrid() {
        List<Recommendation> filteredRecommendationList = new ArrayList<>();
        String searchValue = searchField.getValue();
        if (!StringUtils.isBlank(searchValue)) {
            for (Recommendation recommendation : recommendationList) {
                if (!CommonUiUtils.isFilteredOut(recommendation.getMonitorId(), searchValue)) {
                    filteredRecommendationList.add(recommendation);
                }
            }
        } else {
            filteredRecommendationList = recommendationList;
        }
        recommendationGrid.setItems(filteredRecommendationList);
        if (filteredRecommendationList.contains(selectedRecommendation)) {
            recommendationGrid.select(selectedRecommendation);
        } else if (!filteredRecommendationList.isEmpty()) {
            recommendationGrid.select(filteredRecommendationList.get(0));
        } else {
            recommendationGrid.deselectAll();
        }
    }

    /**
     * Null input is ignored, so an emptied grid leaves the last details in place instead of
     * touching components that may be null.
     */
    private void refreshRecommendationDetails(Recommendation recommendation) {
        if (recommendation != null) {
            selectedRecommendation = recommendation;
    
            monitorIdHeader.setText(recommendation.getMonitorId());
            Span newRecommendationBadge =
                    insightManager.getRecommendationBadge(recommendation, false);
            newRecommendationBadge.getStyle().set("margin-top", "17px");
            // replace() keeps the new badge in the same position inside the header; the field is
            // updated so the next replace finds the component actually attached.
            recommendationHeaderLayout.replace(recommendationBadge, newRecommendationBadge);
            recommendationBadge = newRecommendationBadge;
    
            lastGeneratedTimeSpan.setText(
                    UiUtils.formatDateAgo(recommendation.getMostRecentEventTime()) + " | "
                            + UiUtils.formatDate(controller, recommendation.getMostRecentEventTime()));
    
            // Same swap pattern as the badge: the problem and action layouts are rebuilt each time
            // and replaced in place within recommendationInfoLayout.
            HorizontalLayout newProblemDescriptionLayout =
                    insightManager.getRecommendationProblemDescriptionLayout(recommendation);
            recommendationInfoLayout.replace(problemDescriptionLayout, newProblemDescriptionLayout);
            problemDescriptionLayout = newProblemDescriptionLayout;
    
            HorizontalLayout newActionDescriptionLayout;
            // A recommendation without an action description still gets a hidden placeholder, so
            // there is always an attached component for the next replace() to target.
            if (recommendation.getActionDescription() != null) {
                newActionDescriptionLayout =
                        insightManager.getRecommendationActionDescriptionLayout(recommendation);
            } else {
                newActionDescriptionLayout = new HorizontalLayout();
                newActionDescriptionLayout.setVisible(false);
            }
            newActionDescriptionLayout.getStyle().set("margin", "8px 0 16px 0");
            recommendationInfoLayout.replace(actionDescriptionLayout, newActionDescriptionLayout);
            actionDescriptionLayout = newActionDescriptionLayout;
    
            List<Recommendation.Option> optionList = recommendation.getOptions();
            // Three cases: not approvable or no options hides the radio group, the single-option
            // text and the Approve button; exactly one option shows it as plain text; two or more
            // show the vertical radio group. Example: options [A, B] show the group with A
            // preselected.
            if (recommendation.isCanApprove() && optionList != null && !optionList.isEmpty()) {
                optionGroup.setItems(optionList);
                optionGroup.setValue(optionList.get(0));
                if (optionList.size() > 1) {
                    optionGroup.setVisible(true);
                    optionSpan.setVisible(false);
                } else {
                    optionGroup.setVisible(false);
                    optionSpan.setText(optionList.get(0).getDescription());
                    optionSpan.setVisible(true);
                }
                approveButton.setVisible(true);
            } else {
                optionGroup.setVisible(false);
                optionSpan.setVisible(false);
                approveButton.setVisible(false);
            }
    
            // Node entries are fetched fresh from the manager on every selection, replacing any
            // list left from the previous recommendation.
            nodeRecommendationList = insightManager.getNodeRecommendations(recommendation);
            impactedNodesGrid.setItems(nodeRecommendationList);
    
            // Only the exact type string "block" shows the Details column; a null type hides it.
            detailsColumn.setVisible("block".equals(recommendation.getType()));
        }
    }

    /**
     * Drops the acted-on recommendation; when none are left the dialog closes, otherwise the
     * counts refresh and refreshRecommendationGrid selects the first visible row, since the
     * removed item is no longer in the list.
     */
    private void removeSelectedRecommendation() {
        recommendationList.remove(selectedRecommendation);
        if (recommendationList.isEmpty()) {
            close();
        } else {
            refreshRecommendationCounts();
            refreshRecommendationGrid();
        }
    }

    /**
     * Drops one node entry and re-feeds the impacted grid; once the last node is gone, the whole
     * selected recommendation is removed too. The dialog then closes if no recommendations remain,
     * or the counts and grid refresh.
     */
    private void removeNodeRecommendation(NodeRecommendation nodeRecommendation) {
        nodeRecommendationList.remove(nodeRecommendation);
        impactedNodesGrid.setItems(nodeRecommendationList);
        if (nodeRecommendationList.isEmpty()) {
            recommendationList.remove(selectedRecommendation);
        }
        if (recommendationList.isEmpty()) {
            close();
        } else {
            refreshRecommendationCounts();
            refreshRecommendationGrid();
        }
    }
}
