/*
 * Provides an editing panel for trigger routers, which link captured tables to routers. The grid
 * can be narrowed by two drop-downs, one for node group link and one for router ID, and by a
 * free-text search. onRefresh rebuilds both drop-downs from the current trigger routers, and
 * fillGrid reads their values and the search text each time it runs. Any change to either
 * drop-down calls refreshUI. An inner dialog walks through a two-step auto-create flow: first pick
 * table captures or routers, then let a chooser screen pair them and save through this panel.
 */
package com.norsator.symmetric.console.ui.screen.configure;

import com.norsator.symmetric.console.ui.common.AbstractEditPanel;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.form.AbstractForm;
import com.norsator.symmetric.console.ui.form.TableRoutingForm;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridMultiSelectionModel;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.data.selection.MultiSelectionListener;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.shared.Registration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.ResizableDialog;

/**
 * The type parameter makes TriggerRouter the row type shared by the grid, the form and the
 * filters.
 */
public class TableRoutingEditPanel extends AbstractEditPanel<TriggerRouter> {

    private static final long serialVersionUID = 1L;

    /**
     * Filter drop-downs placed to the right of the button bar; their first entry is a localized
     * "show all" label, not a real value.
     */
    private Select<String> groupLinkSelect;
    private Select<String> routerIdSelect;

    /**
     * Listeners are held in fields so onRefresh can detach them and attach the same instances
     * again.
     */
    private HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<String>, String>> groupLinkSelectListener;
    private HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<String>, String>> routerIdSelectListener;

    /**
     * Handles from the last addValueChangeListener call; onRefresh removes them before
     * repopulating and then replaces them.
     */
    private Registration groupLinkSelectListenerRegistration;
    private Registration routerIdSelectListenerRegistration;

    public TableRoutingEditPanel(IUIController controller) {
        super("Table routing will link table capture and routers.", controller);
    }

    @Override
    public void init() {
        super.init();
        // The null check keeps a repeated init from building new selects and listeners and
        // dropping the ones already placed in the layout.
        if (groupLinkSelect == null) {
            groupLinkSelect = new Select<>();
            groupLinkSelect.setEmptySelectionAllowed(false);
            groupLinkSelect.setWidth("13em");
            groupLinkSelect.getStyle().set("margin", "0");
            // Any change of group link makes refreshUI run, which is how the grid picks up the new
            // filter.
            groupLinkSelectListener = new HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<String>, String>>() {
                @Override
                public void valueChanged(AbstractField.ComponentValueChangeEvent<Select<String>, String> event) {
                    refreshUI();
                }
            };

            routerIdSelect = new Select<>();
            routerIdSelect.setEmptySelectionAllowed(false);
            routerIdSelect.setWidth("13em");
            routerIdSelect.getStyle().set("margin", "0 16px");
            routerIdSelectListener = new HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<String>, String>>() {
                @Override
                public void valueChanged(AbstractField.ComponentValueChangeEvent<Select<String>, String> event) {
                    refreshUI();
                }
            };
        }
    }

    @Override
    public String getNewTitle() {
        return "New Table Router";
    }

    @Override
    public String getEditTitle() {
        return "Edit '%s' Table Routing";
    }

    @Override
    public String getTitleKey() {
        return "Table Routing";
    }

    @Override
    protected String getId(TriggerRouter item) {
        return item.toString();
    }

    @Override
    protected void addButtonsRight(FlexLayout buttonLayout) {
        buttonLayout.add(groupLinkSelect, routerIdSelect);
    }

    /**
     * With nothing selected it returns false and adds no tooltip; a tooltip is added only when
     * rows are selected but the user lacks write privilege.
     */
    @Override
    protected boolean isDeleteEnabled(StringBuilder tooltip) {
        if (!grid.getSelectedItems().isEmpty()) {
            if (controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Tables")) {
                return true;
            } else {
                // Falls back to "unknown" so the tooltip never shows a null role.
                String consoleRoleId = "unknown";
                if (controller.getConsoleUser().getRole() != null) {
                    consoleRoleId =  controller.getConsoleUser().getRole();
                }
                tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.",
                        consoleRoleId));
                return false;
            }
        }
        return false;
    }

    /**
     * Gives the same privilege check and tooltip as edit, without needing a selection.
     */
    @Override
    protected boolean isNewEnabled(StringBuilder tooltip) {
        if (controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Tables")) {
            return true;
        }
        String consoleRoleId = "unknown";
        if (controller.getConsoleUser().getRole() != null) {
            consoleRoleId =  controller.getConsoleUser().getRole();
        }
        tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
        return false;
    }

    @Override
    protected boolean isEditEnabled(StringBuilder tooltip) {
        if (controller.getConsoleUser().hasPrivilegeWrite("Create/Edit/Delete Tables")) {
            return true;
        }
        String consoleRoleId = "unknown";
        if (controller.getConsoleUser().getRole() != null) {
            consoleRoleId =  controller.getConsoleUser().getRole();
        }
        tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
        return false;
    }

    /**
     * Read privilege on either the table or the auto-create area is enough here; the write checks
     * are left to the separate button methods.
     */
    @Override
    protected boolean gridCanBeModified() {
        if (controller.getConsoleUser().hasPrivilegeRead("Create/Edit/Delete Tables")
        ||  controller.getConsoleUser().hasPrivilegeRead("Auto Create Tables")) {
            return true;
        }
        return false;
    }

    /**
     * Rebuilds both filter drop-downs from the current trigger routers, keeping each current
     * choice, or the "show all" label when nothing is chosen yet.
     */
    @Override
    public void onRefresh(Object...params) {
        super.onRefresh(params);
        List<TriggerRouter> triggerRouterList = controller.getSymmetricEngine().getTriggerRouterService().getTriggerRouters(false);

        String selectedGroupLink = groupLinkSelect.getValue();
        selectedGroupLink = selectedGroupLink == null ? controller.getMessage("Show All Group Links") : selectedGroupLink;
        // Detaching the listener first stops setItems and setValue below from calling refreshUI
        // while the list is being refilled.
        if (groupLinkSelectListenerRegistration != null) {
            groupLinkSelectListenerRegistration.remove();
        }
        List<String> groupLinkList = new ArrayList<>();
        // A null trigger router list leaves only the "show all" entry in the drop-down.
        if (triggerRouterList != null) {
            List<NodeGroupLink> groupLinks = controller.getSymmetricEngine().getConfigurationService().getNodeGroupLinks(false);
            Iterator<NodeGroupLink> i = groupLinks.iterator();
            while (i.hasNext()) {
                NodeGroupLink groupLink = i.next();
                // A link is offered only if at least one trigger router's router uses it, so links
                // with no routing are left out.
                if (triggerRouterList.stream().anyMatch(triggerRouter -> triggerRouter.getRouter().getNodeGroupLink().equals(groupLink))) {
                    groupLinkList.add(groupLink.toString());
                }
            }
            // Sorts the link strings by natural order, before the "show all" label is put in front
            // so that label stays first.
            groupLinkList.sort(null);
        }
        groupLinkList.add(0, controller.getMessage("Show All Group Links"));
        groupLinkSelect.setItems(groupLinkList);
        groupLinkSelect.setValue(selectedGroupLink);
        // The listener is attached again only after the value is restored, so only later user
        // changes trigger a refresh.
        groupLinkSelectListenerRegistration = groupLinkSelect.addValueChangeListener(groupLinkSelectListener);

        String selectedRouterId = routerIdSelect.getValue();
        selectedRouterId = selectedRouterId == null ? controller.getMessage("Show All Router IDs") : selectedRouterId;
        if (routerIdSelectListenerRegistration != null) {
            routerIdSelectListenerRegistration.remove();
        }
        List<String> routerIdList = new ArrayList<>();
        if (triggerRouterList != null) {
            for (TriggerRouter triggerRouter : triggerRouterList) {
                // Removes duplicates while building the list: router IDs [b, a, b] give [b, a],
                // sorted to [a, b], and then "Show All Router IDs" goes first.
                if (!routerIdList.contains(triggerRouter.getRouterId())) {
                    routerIdList.add(triggerRouter.getRouterId());
                }
            }
            routerIdList.sort(null);
        }
        routerIdList.add(0, controller.getMessage("Show All Router IDs"));
        routerIdSelect.setItems(routerIdList);
        routerIdSelect.setValue(selectedRouterId);
        routerIdSelectListenerRegistration = routerIdSelect.addValueChangeListener(routerIdSelectListener);
    }

    @Override
    protected AbstractForm<TriggerRouter> createForm(boolean newItemFlag, boolean deleteFlag) {
        // Gives the form the grid's current selection along with the new and delete flags.
        return new TableRoutingForm(controller, grid.getSelectedItems(), newItemFlag, deleteFlag);
    }

    @Override
    protected void initGrid() {
        grid = new Grid<>(TriggerRouter.class);
    }

    /**
     * Applies the group link filter, then the router ID filter, then the search text, to a freshly
     * loaded list, and hands the result to updateItems.
     */
    @Override
    protected void fillGrid(Grid<TriggerRouter> grid) {
        ITriggerRouterService triggerRouterService = controller.getSymmetricEngine().getTriggerRouterService();
        // The null check lets the first run go on when no list exists yet.
        if (itemList != null) {
            itemList.clear();
        }

        List<TriggerRouter> triggerRouterList = triggerRouterService.getTriggerRouters(true);

        String selectedGroupLink = groupLinkSelect.getValue();
        // Both the "show all" label and a null value mean no filtering; the value is checked
        // against the localized label, not a fixed string.
        if (!controller.getMessage("Show All Group Links").equals(selectedGroupLink) && selectedGroupLink != null) {
            List<TriggerRouter> filtered = new ArrayList<>();
            for (TriggerRouter triggerRouter : triggerRouterList) {
                // Matches on the link's toString form, the same form onRefresh put into the
                // drop-down.
                if (triggerRouter.getRouter().getNodeGroupLink().toString().equals(selectedGroupLink)) {
                    filtered.add(triggerRouter);
                }
            }
            triggerRouterList = filtered;
        }

        String selectedRouterId = routerIdSelect.getValue();
        // Runs on the output of the group link filter, so both filters together keep only rows
        // that match both choices.
        if (!controller.getMessage("Show All Router IDs").equals(selectedRouterId) && selectedRouterId != null) {
            List<TriggerRouter> filtered = new ArrayList<>();
            for (TriggerRouter triggerRouter : triggerRouterList) {
                if (triggerRouter.getRouterId().equals(selectedRouterId)) {
                    filtered.add(triggerRouter);
                }
            }
            triggerRouterList = filtered;
        }

        String searchValue = searchField.getValue();
        if (!StringUtils.isBlank(searchValue)) {
            for (TriggerRouter triggerRouter : triggerRouterList) {
                Trigger trigger = triggerRouter.getTrigger();
                Router router = triggerRouter.getRouter();
                NodeGroupLink link = router.getNodeGroupLink();
                // A row stays if any one of the five fields passes isFilteredOut; for example, a
                // search that matches only the target group still keeps the row.
                if (!CommonUiUtils.isFilteredOut(trigger.getSourceTableName(), searchValue) ||
                        !CommonUiUtils.isFilteredOut(link.getSourceNodeGroupId(), searchValue) ||
                        !CommonUiUtils.isFilteredOut(link.getTargetNodeGroupId(), searchValue) ||
                        !CommonUiUtils.isFilteredOut(trigger.getTriggerId(), searchValue) ||
                        !CommonUiUtils.isFilteredOut(router.getRouterId(), searchValue)) {
                    itemList.add(triggerRouter);
                }
            }
        } else {
            // With blank search text the filtered list itself becomes itemList instead of being
            // copied into it.
            itemList = triggerRouterList;
        }
        updateItems(itemList);
    }


    @Override
    protected Map<String, String> getVisibleGridColumns() {
        // LinkedHashMap keeps insertion order, so going through it yields the property paths in
        // the order listed here.
        Map<String, String> visible = new LinkedHashMap<>();
        visible.put("trigger.triggerId", "CaptureID");
        visible.put("router.routerId", "RouterID");
        visible.put("trigger.sourceTableName", "Source Table");
        visible.put("router.nodeGroupLink.sourceNodeGroupId", "Source Group");
        visible.put("router.nodeGroupLink.targetNodeGroupId", "Target Group");
        visible.put("enabled", "Enabled");
        visible.put("initialLoadOrder", "Initial Load Order");
        visible.put("initialLoadSelect", "Initial Load Select");
        visible.put("initialLoadDeleteStmt", "Initial Load Delete");
        visible.put("dataRefreshType", "Data Refresh Type");
        return visible;
    }

    /**
     * The auto-create button is added only for users with read privilege on auto-create, and is
     * enabled only with write privilege.
     */
    @Override
    protected void addButtonsLeft(FlexLayout buttonLayout) {
        Button autoCreateButton = new Button(controller.getMessage("Auto Create..."));
        autoCreateButton.getStyle().set("margin", "4px");
        autoCreateButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            // The dialog opens only when checkLicenseViolations returns false.
            if (!controller.checkLicenseViolations(0, 1, null)) {
                TableRoutingAutoCreateWindow autoCreateWindow = new TableRoutingAutoCreateWindow();
                autoCreateWindow.showAtSize(.6);
            }
        });

        if (controller.getConsoleUser().hasPrivilegeWrite("Auto Create Tables")) {
            autoCreateButton.setEnabled(true);
        } else {
            // Unlike the other tooltips, this one prints the role directly with no "unknown"
            // fallback.
            autoCreateButton.getElement().setAttribute("title",
                    String.format("Your role '%s' does not have the privileges needed for this action.", controller.getConsoleUser().getRole()));
            autoCreateButton.setEnabled(false);
        }

        if (controller.getConsoleUser().hasPrivilegeRead("Auto Create Tables")) {
            buttonLayout.add(autoCreateButton);
        }
    }

    @Override
    protected String getKeyColumn() {
        return "identifier";
    }

    @Override
    protected String[] getFilterColumns() {
        return new String[] { "trigger.sourceTableName",
                              "router.nodeGroupLink.sourceNodeGroupId",
                              "router.nodeGroupLink.targetNodeGroupId",
                              "trigger.triggerId",
                              "router.routerId" };
    }

    @Override
    protected void hideColumns() {
        // Each key must name a column the bean grid created; getColumnByKey gives null for an
        // unknown key, and setVisible on that would throw.
        grid.getColumnByKey("enabled").setVisible(false);
        grid.getColumnByKey("initialLoadOrder").setVisible(false);
        grid.getColumnByKey("initialLoadSelect").setVisible(false);
        grid.getColumnByKey("initialLoadDeleteStmt").setVisible(false);
        grid.getColumnByKey("dataRefreshType").setVisible(false);
        grid.getColumnByKey("lastUpdateTime").setVisible(false);
        grid.getColumnByKey("lastUpdateBy").setVisible(false);
        grid.getColumnByKey("createTime").setVisible(false);
    }

    /**
     * A two-step dialog. Step one shows a multi-select grid of either table captures or routers.
     * Step two replaces it with a chooser screen built from the chosen items, and Save hands the
     * pairing to that screen.
     */
    class TableRoutingAutoCreateWindow extends ResizableDialog {

        private static final long serialVersionUID = 1L;

        Grid<Object> autoCreateGrid;

        /**
         * Remembers what the user picked in step one, including items the search has hidden, so
         * they can be selected again when the grid is refilled.
         */
        Set<Object> selectedItemSet = new HashSet<>();

        TextField searchField;

        /**
         * Handles for the Select All and Select None links, kept so each step can swap in handlers
         * for its own content.
         */
        Registration selectAllRegistration;
        Registration selectNoneRegistration;

        RadioButtonGroup<String> entryOptions;
        VerticalLayout autoCreateContentLayout;

        Button selectAllLink;
        Button selectNoneLink;

        Button nextButton = new Button("Next");
        Button previousButton = new Button("Previous");
        Button saveButton = new Button("Save");

        /**
         * These constants are both the radio labels and the values compared against entryOptions
         * in the search, Next and rebuild code.
         */
        public final static String OPTION_TABLE_CAPTURE = "Table Capture";
        public final static String OPTION_ROUTERS = "Routers";

        Span instructions = new Span();
        ComponentEventListener<ClickEvent<Button>> selectNoneListener;
        ComponentEventListener<ClickEvent<Button>> selectAllListener;

        public TableRoutingAutoCreateWindow() {
            super("Auto Create Table Routing");
            autoCreateContentLayout = new VerticalLayout();
            autoCreateContentLayout.setSizeFull();
            autoCreateContentLayout.getStyle().set("padding", "16px 0");
            innerContent.getStyle().set("margin", "16px 0 0 0");
            innerContent.add(instructions);

            entryOptions = new RadioButtonGroup<>();
            entryOptions.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
            entryOptions.setItems(OPTION_TABLE_CAPTURE, OPTION_ROUTERS);
            // A value must be set before rebuildGrid runs below, since rebuildGrid calls equals on
            // entryOptions.getValue().
            entryOptions.setValue(OPTION_TABLE_CAPTURE);
            entryOptions.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<RadioButtonGroup<String>, String>> & Serializable) event -> {
                rebuildGrid();
            });

            searchField = UiUtils.createSearchField();
            // Builds a fresh list for the current mode and search text, then selects in the new
            // items any remembered item still present.
            searchField.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<TextField, String>> & Serializable) event -> {
                ITriggerRouterService triggerRouterService = controller.getSymmetricEngine().getTriggerRouterService();
                List<Object> itemList = new ArrayList<>();
                String searchValue = searchField.getValue();
                if (entryOptions.getValue().equals(OPTION_TABLE_CAPTURE)) {
                    List<Trigger> allTriggers = triggerRouterService.getTriggers();
                    if (StringUtils.isNotBlank(searchValue)) {
                        for (Trigger trigger : allTriggers) {
                            if (!CommonUiUtils.isFilteredOut(trigger.getTriggerId(), searchValue)) {
                                itemList.add(trigger);
                            }
                        }
                    } else {
                        itemList.addAll(allTriggers);
                    }
                } else {
                    List<Router> allRouters = triggerRouterService.getRouters();
                    if (StringUtils.isNotBlank(searchValue)) {
                        for (Router router : allRouters) {
                            if (!CommonUiUtils.isFilteredOut(router.getRouterId(), searchValue)) {
                                itemList.add(router);
                            }
                        }
                    } else {
                        itemList.addAll(allRouters);
                    }
                }
                // Refers to the autoCreateGrid field, so it always acts on the grid that the
                // latest rebuildGrid created.
                autoCreateGrid.setItems(itemList);
                // These select calls come from the server, so the selection listener does not
                // change selectedItemSet; hidden picks stay remembered.
                for (Object item : selectedItemSet) {
                    if (itemList.contains(item)) {
                        autoCreateGrid.select(item);
                    }
                }
                // Focus goes back to the search box after the grid refresh so typing can go on.
                searchField.focus();
            });

            selectAllLink = UiUtils.createLinkButton(controller.getMessage("Select All"));
            selectAllListener = (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                // Fetches every item the data provider holds and both records and selects each
                // one, so the remembered set and the grid match.
                List<Object> allItems = autoCreateGrid.getDataProvider().fetch(new Query<>()).collect(Collectors.toList());
                for (Object item : allItems) {
                    selectedItemSet.add(item);
                    autoCreateGrid.select(item);
                }
            };
            selectAllRegistration = selectAllLink.addClickListener(selectAllListener);

            List<Component> leftComponentList = new ArrayList<>();
            leftComponentList.add(selectAllLink);
            selectNoneLink = UiUtils.createLinkButton(controller.getMessage("Select None"));
            // Clears the remembered set as well as the grid, then updates Next, which goes
            // disabled because the set is now empty.
            selectNoneListener = (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                selectedItemSet.clear();
                autoCreateGrid.deselectAll();
                enableNextButton();
            };
            selectNoneRegistration = selectNoneLink.addClickListener(selectNoneListener);
            leftComponentList.add(selectNoneLink);
            // Step one starts with Previous disabled and Save hidden; the Next, Previous and Save
            // handlers toggle these between the two steps.
            previousButton.setEnabled(false);
            saveButton.setVisible(false);
            nextButton.getElement().setAttribute("theme", "primary");
            saveButton.getElement().setAttribute("theme", "primary");

            // Called only after entryOptions and autoCreateContentLayout exist, since it reads the
            // first and fills the second.
            rebuildGrid();

            // Moves to step two: hides the step-one controls, builds a chooser screen from the
            // remembered items and rebinds Select All and Select None to that screen.
            nextButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                String entryOption = entryOptions.getValue();
                previousButton.setEnabled(true);
                nextButton.setVisible(false);
                saveButton.setVisible(true);
                entryOptions.setVisible(false);
                searchField.setVisible(false);
                if (entryOption.equals(OPTION_TABLE_CAPTURE)) {
                    List<Trigger> triggers = new ArrayList<>();
                    // Takes only Trigger instances from the remembered set, so any object of
                    // another type is ignored.
                    for (Object item : selectedItemSet) {
                        if (item instanceof Trigger) {
                            triggers.add((Trigger) item);
                        }
                    }
                    instructions.setText("Now, choose the Routers you would like to link your Table Capture to.");
                    autoCreateContentLayout.removeAll();
                    // The screen is added as the layout's only child, which Save relies on when it
                    // reads index 0.
                    ChooseRoutersByCaptureScreen screen = new ChooseRoutersByCaptureScreen(controller, this, triggers);
                    autoCreateContentLayout.add(screen);

                    // The old handler is removed before the new one is added, so one click never
                    // runs both the grid and the screen handlers.
                    selectAllRegistration.remove();
                    selectAllListener = (ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
                        screen.selectAll();
                        // Next is hidden again after each call so step two keeps only Previous and
                        // Save in view.
                        nextButton.setVisible(false);
                    };
                    selectAllRegistration = selectAllLink.addClickListener(selectAllListener);
                    selectNoneRegistration.remove();
                    selectNoneListener = (ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
                        screen.selectNone();
                        nextButton.setVisible(false);
                    };
                    selectNoneRegistration = selectNoneLink.addClickListener(selectNoneListener);
                } else {
                    List<Router> routers = new ArrayList<>();
                    for (Object item : selectedItemSet) {
                        if (item instanceof Router) {
                            routers.add((Router) item);
                        }
                    }
                    instructions.setText("Now, choose the Table Capture you would like to link your Routers to.");
                    autoCreateContentLayout.removeAll();
                    // The same pattern as the capture branch, with the roles reversed: chosen
                    // routers go to a screen that picks captures.
                    ChooseCaptureByRouterScreen screen = new ChooseCaptureByRouterScreen(controller, this, routers);
                    autoCreateContentLayout.add(screen);

                    selectAllRegistration.remove();
                    selectAllListener = (ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
                        screen.selectAll();
                        nextButton.setVisible(false);
                    };
                    selectAllRegistration = selectAllLink.addClickListener(selectAllListener);
                    selectNoneRegistration.remove();
                    selectNoneListener = (ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
                        screen.selectNone();
                        nextButton.setVisible(false);
                    };
                    selectNoneRegistration = selectNoneLink.addClickListener(selectNoneListener);
                }
            });

            previousButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                // Going back restores handlers that act on the first grid. Like the ones built
                // in the constructor, these keep the remembered set in step with the grid.
                selectNoneRegistration.remove();
                selectAllRegistration.remove();
                selectAllListener = (ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
                    List<Object> allItems = autoCreateGrid.getDataProvider().fetch(new Query<>()).collect(Collectors.toList());
                    for (Object item : allItems) {
                        selectedItemSet.add(item);
                        autoCreateGrid.select(item);
                    }
                };
                selectAllRegistration = selectAllLink.addClickListener(selectAllListener);
                selectNoneListener = (ComponentEventListener<ClickEvent<Button>> & Serializable) e -> {
                    selectedItemSet.clear();
                    autoCreateGrid.deselectAll();
                    enableNextButton();
                };
                selectNoneRegistration = selectNoneLink.addClickListener(selectNoneListener);
                // Puts the step-one controls back; rebuildGrid then clears the remembered set and
                // builds a new grid for the current mode.
                previousButton.setEnabled(false);
                nextButton.setVisible(true);
                saveButton.setVisible(false);
                entryOptions.setVisible(true);
                searchField.setVisible(true);
                rebuildGrid();
            });

            // Only visible on step two, where the layout's first child is the chooser screen; it
            // saves through the outer panel and then closes the dialog.
            saveButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                IChooseTriggerRouterScreen screen = (IChooseTriggerRouterScreen) autoCreateContentLayout.getComponentAt(0);
                screen.save(TableRoutingEditPanel.this);
                close();
            });

            Button cancelButton = new Button("Cancel");
            cancelButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                close();
            });

            // The empty Span expands to push the search field to the right end of the row, away
            // from the radio buttons.
            HorizontalLayout upperLayout = new HorizontalLayout(entryOptions);
            upperLayout.addAndExpand(new Span());
            upperLayout.add(searchField);
            upperLayout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.END);

            innerContent.add(upperLayout, autoCreateContentLayout);
            innerContent.expand(autoCreateContentLayout);

            buildButtonFooter(leftComponentList, cancelButton, previousButton, nextButton, saveButton);
        }

        /**
         * Also makes Next visible, so calling it on step two would show Next again.
         */
        protected void enableNextButton() {
            nextButton.setEnabled(!selectedItemSet.isEmpty());
            nextButton.setVisible(true);
        }

        /**
         * Public so that a chooser screen can turn Save on or off.
         */
        public void setSaveButtonEnabled(boolean enabled) {
            saveButton.setEnabled(enabled);
        }

        @SuppressWarnings("unchecked")
        protected void rebuildGrid() {
            // Clearing first means each rebuild, including a mode switch, starts with no
            // remembered picks.
            selectedItemSet.clear();
            autoCreateGrid = new Grid<>();
            autoCreateGrid.setHeight("91px");
            autoCreateGrid.setWidthFull();
            autoCreateGrid.setSelectionMode(Grid.SelectionMode.MULTI);
            // A click on a data cell makes that row the only selection, while a click that carries
            // no column only updates Next.
            autoCreateGrid.addItemClickListener((ComponentEventListener<ItemClickEvent<Object>> & Serializable) event -> {
                if (event.getColumn() != null) {
                    // Removes only the items selected in the grid now; remembered items hidden by
                    // the search stay in the set.
                    selectedItemSet.removeAll(autoCreateGrid.getSelectedItems());
                    autoCreateGrid.deselectAll();
                    autoCreateGrid.select(event.getItem());
                    selectedItemSet.add(event.getItem());
                }
                enableNextButton();
            });

            ((GridMultiSelectionModel<Object>) autoCreateGrid.getSelectionModel()).addMultiSelectionListener((MultiSelectionListener<Grid<Object>, Object> & Serializable) event -> {
                // Only client-side checkbox changes update the remembered set; select and deselect
                // calls made by the server code are ignored here.
                if (event.isFromClient()) {
                    selectedItemSet.addAll(event.getAddedSelection());
                    selectedItemSet.removeAll(event.getRemovedSelection());
                }
                enableNextButton();
            });

            ISymmetricEngine symmetricEngine = controller.getSymmetricEngine();
            ITriggerRouterService triggerRouterService = symmetricEngine.getTriggerRouterService();
            // The grid is Grid<Object>, so each column provider casts to the type matching the
            // current mode.
            if (entryOptions.getValue().equals(OPTION_TABLE_CAPTURE)) {
                instructions.setText("Please choose the Table Capture for which you would like to link Routers.");
                autoCreateGrid.addColumn((ValueProvider<Object, String> & Serializable) trigger -> {
                    return ((Trigger) trigger).getTriggerId();
                }).setHeader(controller.getMessage("Identifier"));
                List<Trigger> allTriggers = triggerRouterService.getTriggers();
                // Items are passed as an array of the loaded objects; the selections and the
                // remembered set use these same instances.
                autoCreateGrid.setItems(allTriggers.toArray());

                for (Trigger trigger : allTriggers) {
                    for (Object item : selectedItemSet) {
                        if (item instanceof Trigger
                                && ((Trigger) item).getTriggerId().equals(trigger.getTriggerId())) {
                            autoCreateGrid.select(trigger);
                        }
                    }
                }
            } else {
                instructions.setText("Please choose the Routers for which you would like to link Table Capture.");
                autoCreateGrid.addColumn((ValueProvider<Object, String> & Serializable) router -> {
                    return ((Router) router).getRouterId();
                }).setHeader(controller.getMessage("Router Id"));
                List<Router> allRouters = triggerRouterService.getRouters();
                autoCreateGrid.setItems(allRouters.toArray());

                for (Router router : allRouters) {
                    if (!selectedItemSet.isEmpty()) {
                        for (Object item : selectedItemSet) {
                            if (item instanceof Router
                                    && ((Router) item).getRouterId().equals(router.getRouterId())) {
                                autoCreateGrid.select(router);
                            }
                        }
                    }
                }
            }
            // Replaces whatever the layout held, a previous grid or a chooser screen, with the new
            // grid.
            autoCreateContentLayout.removeAll();
            autoCreateContentLayout.add(autoCreateGrid);
            enableNextButton();
        }

        /**
         * Any checkbox built here refreshes Next on each value change.
         */
        protected Checkbox buildCheckbox() {
            Checkbox selected = new Checkbox();
            selected.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Checkbox, Boolean>> & Serializable) event -> {
                enableNextButton();
            });
            return selected;
        }
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_table_routing";
    }

}
