/*
 * Provides the configuration screen for node groups. It shows a grid of groups with new, edit and
 * delete actions gated by privilege, plus a two-step wizard that creates a group together with a
 * pair of links and routers. The base edit panel calls the overridden hooks to build and fill the
 * grid, pick visible columns and decide which buttons are enabled, passing a StringBuilder that
 * collects tooltip text when an action is refused. fillGrid caches the full group list in
 * allNodeGroups, which checkViolations reads to enforce the license group limit before the wizard
 * opens. The wizard's first screen collects and validates a new group id, the second picks a
 * registration server group and a link direction, and Finish saves everything and refreshes the
 * grid.
 */
package com.norsator.symmetric.console.ui.screen.configure;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.console.ui.common.AbstractEditPanel;
import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.form.AbstractForm;
import com.norsator.symmetric.console.ui.form.GroupForm;
import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.Html;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.FlexLayout;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.Setter;
import com.vaadin.flow.data.renderer.ComponentRenderer;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.SerializablePredicate;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.service.IConfigurationService;
import org.norsator.symmetric.service.ITriggerRouterService;
import org.norsator.vaadin.ui.common.CommonUiUtils;
import org.norsator.vaadin.ui.common.ResizableDialog;

public class GroupEditPanel extends AbstractEditPanel<NodeGroup> implements ITitled {

    private static final long serialVersionUID = 1L;
    /**
     * Last full list of groups loaded by fillGrid, whether or not a filter is active. It stays
     * null until the first fill, and while it is null checkViolations skips the license limit.
     */
    private List<NodeGroup> allNodeGroups;

    public GroupEditPanel(IUIController controller) {
        super("Nodes are assigned to a group.  Groups are used to designate which tables that data will be captured for and which tables the "
                + "captured data will be targeted for.", controller);
    }

    @Override
    protected AbstractForm<NodeGroup> createForm(boolean newItemFlag, boolean deleteFlag) {
        // The delete flag handed to the form is recomputed from the current selection. Only the
        // boolean is used here, so the tooltip text written into the throwaway builder is dropped.
        return new GroupForm(controller, grid.getSelectedItems(), newItemFlag, deleteFlag,
                isDeleteEnabled(new StringBuilder()));
    }

    @Override
    public String getTitleKey() {
        return "Groups";
    }

    @Override
    public String getEditTitle() {
        // The title contains a %s placeholder, so whoever formats it must supply exactly one
        // argument.
        return "Edit '%s' Group";
    }
    
    @Override
    public String getNewTitle() {
        return "New Group";
    }

    @Override
    protected String getId(NodeGroup item) {
        // The group id is the item key, matching the nodeGroupId property named in getKeyColumn.
        return item.getNodeGroupId();
    }

    @Override
    protected void initGrid() {
        // Building the grid from the bean class makes Vaadin generate a column for each NodeGroup
        // property. The keys used in getVisibleGridColumns and hideColumns must match those
        // property names.
        grid = new Grid<NodeGroup>(NodeGroup.class);
    }

    @Override
    protected void fillGrid(Grid<NodeGroup> grid) {
        IConfigurationService configService = controller.getSymmetricEngine().getConfigurationService();
        // Clearing the list, rather than replacing it, keeps the same list instance for a filtered
        // fill that follows.
        if (itemList != null) {
            itemList.clear();
        }
        
        // If a filter value was entered, use this to filter the items that are shown
        String searchValue = searchField.getValue();
        // With a filter, allNodeGroups still receives every group, so the license check counts all
        // groups and not only the visible ones. itemList receives only the groups for which
        // CommonUiUtils.isFilteredOut returns false.
        if (!StringUtils.isBlank(searchValue)) {
            allNodeGroups = configService.getNodeGroups();
            for (NodeGroup nodeGroup : allNodeGroups) {
                if (!CommonUiUtils.isFilteredOut(nodeGroup.getNodeGroupId(), searchValue)) {
                    itemList.add(nodeGroup);
                }
            }
        } else {// Otherwise, don't do any filtering
            // Without a filter, both fields refer to the same list returned by the service.
            itemList = allNodeGroups = configService.getNodeGroups();
        }
        // The collected list is handed to the base panel, which shows it in the grid.
        updateItems(itemList);
    }

    @Override
    protected void addButtonsLeft(FlexLayout buttonLayout) {
        Button autoCreateButton = new Button(controller.getMessage("Auto Create..."));
        autoCreateButton.getStyle().set("margin", "4px");
        // The intersection cast makes the lambda Serializable, so the listener can be serialized
        // with the Vaadin session. The same pattern is used for every listener, validator and
        // renderer below.
        autoCreateButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            // checkViolations both shows the notification and returns true when the license limit
            // is reached, so in that case the wizard never opens.
            if (!checkViolations()) {
                // Group ids are reloaded from the service instead of being taken from
                // allNodeGroups, so the wizard's duplicate check sees the current groups even when
                // the grid is filtered.
                Set<String> groupIdSet = controller.getSymmetricEngine().getConfigurationService().getNodeGroups()
                                            .stream().map(group -> group.getNodeGroupId())
                                            .collect(Collectors.toSet());
                // The wizard needs at least one existing group. Its constructor falls back to the
                // first of these ids as the default registration server, and the second screen
                // offers only these ids.
                if (groupIdSet.isEmpty()) {
                    CommonUiUtils.notify(controller.getMessage("At least one group must exist before you can auto create a group."));
                } else {
                    new GroupAutoCreateDialog(groupIdSet).open();
                }
            }
        });
        // With write privilege the button is enabled. With read privilege alone it is shown
        // disabled, with a tooltip naming the role. Without read privilege it is never added to
        // the layout.
        if (controller.getConsoleUser().hasPrivilegeWrite("Auto Create Tables")) {
            autoCreateButton.setEnabled(true);
        } else {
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
        return "nodeGroupId";
    }

    @Override
    protected String[] getFilterColumns() {
        String[] columns = {"nodeGroupId"};
        return columns;
    }

    @Override
    protected Map<String, String> getVisibleGridColumns() {
        // LinkedHashMap keeps the property-to-caption pairs in insertion order.
        Map<String, String> columns = new LinkedHashMap<>();
        columns.put("nodeGroupId", controller.getMessage("Group Id"));
        columns.put("description", controller.getMessage("Description"));
        columns.put("lastUpdateTime", controller.getMessage("Last Updated"));
        columns.put("lastUpdateBy", controller.getMessage("Last Updated By"));
        columns.put("createTime", controller.getMessage("Created"));
        return columns;
    }

    @Override
    protected boolean isDeleteEnabled(StringBuilder tooltip) {
        // An empty selection disables delete without a tooltip. Otherwise delete is refused to a
        // role without write privilege, then at the first selected group that is the source or
        // target of any link, and only that message is appended.
        if (!grid.getSelectedItems().isEmpty()) {
            if (!controller.getConsoleUser().hasPrivilegeWrite("Groups/Group Links Screen")) {
                tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.",
                        controller.getConsoleUser().getRole()));
                return false;
            }
            IConfigurationService configurationService = controller.getSymmetricEngine().getConfigurationService();
            // Links are loaded once, and then each link is compared with every selected group.
            List<NodeGroupLink> links = configurationService.getNodeGroupLinks(false);
            for (NodeGroupLink nodeGroupLink : links) {
                for (NodeGroup nodeGroup : grid.getSelectedItems()) {
                    // A group at either end of a link blocks deletion. For example, selecting
                    // "store" while the link (store, corp) exists appends "The node 'store' is
                    // referenced by the node group link (store, corp)." and returns false.
                    if (nodeGroupLink.getSourceNodeGroupId().equals(nodeGroup.getNodeGroupId()) ||
                        nodeGroupLink.getTargetNodeGroupId().equals(nodeGroup.getNodeGroupId())) {
                        tooltip.append(String.format("The node '%s' is referenced by the node group link (%s, %s).",
                                nodeGroup.getNodeGroupId(),
                                nodeGroupLink.getSourceNodeGroupId(), nodeGroupLink.getTargetNodeGroupId()));
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    @Override
    protected boolean isNewEnabled(StringBuilder tooltip) {
        // New and edit share the same write-privilege rule. A null role is shown as "unknown" in
        // the tooltip, while isDeleteEnabled formats the role as it is.
        if (controller.getConsoleUser().hasPrivilegeWrite("Groups/Group Links Screen")) {
            return true;
        } else {
            String consoleRoleId = "unknown";
            if (controller.getConsoleUser().getRole() != null) {
                consoleRoleId = controller.getConsoleUser().getRole();
            }
            tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
            return false;
        }
    }

    @Override
    protected boolean isEditEnabled(StringBuilder tooltip) {
        if (controller.getConsoleUser().hasPrivilegeWrite("Groups/Group Links Screen")) {
            return true;
        } else {
            String consoleRoleId = "unknown";
            if (controller.getConsoleUser().getRole() != null) {
                consoleRoleId = controller.getConsoleUser().getRole();
            }
            tooltip.append(String.format("Your role '%s' does not have the privileges needed for this action.", consoleRoleId));
            return false;
        }
    }

    @Override
    protected boolean gridCanBeModified() {
        // Read privilege alone makes the grid modifiable. Write privilege is checked separately by
        // each action hook.
        if (controller.getConsoleUser().hasPrivilegeRead("Groups/Group Links Screen")) {
            return true;
        }
        return false;
    }

    @Override
    protected void hideColumns() {
        // The three audit columns are generated from the bean but hidden at start. Their keys are
        // the same ones captioned in getVisibleGridColumns.
        grid.getColumnByKey("lastUpdateTime").setVisible(false);
        grid.getColumnByKey("lastUpdateBy").setVisible(false);
        grid.getColumnByKey("createTime").setVisible(false);
    }

    @Override
    protected boolean checkViolations() {
        // A maximum of zero or less means no limit. For example, a maximum of 5 with 5 groups
        // already loaded notifies the user and returns true.
        int maxGroups = controller.getLicenseService().getMaxGroups();
        if (maxGroups > 0 && allNodeGroups != null && allNodeGroups.size() >= maxGroups) {
            CommonUiUtils.notify(String.format("You have already configured the maximum number of node groups this license allows, %s.", maxGroups));
            return true;
        }
        return false;
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_groups";
    }

    /**
     * An inner class, so it uses the panel's controller and calls its onRefresh. Each screen
     * rebuilds its controls from scratch, and groupId carries the entered id from the first screen
     * to the second and back.
     */
    class GroupAutoCreateDialog extends ResizableDialog {

        private static final long serialVersionUID = 1L;
        private VerticalLayout autoCreateContentLayout;
        /**
         * Ids of existing groups. They serve both as the duplicate check for the new id and as the
         * registration server choices.
         */
        private Set<String> groupIdSet;
        /**
         * Group ids of the engines in this console that act as registration servers. Choosing a
         * server outside this set shows the tiered replication warning.
         */
        private Set<String> registrationServerGroupIdSet;
        private String defaultRegistrationServer;
        private TextField groupIdField;
        /**
         * Holds the validated id once Next succeeds. Finish reads this value rather than the
         * field.
         */
        private String groupId;
        /**
         * The binder is used only to run the field validators when Next is pressed. It has no real
         * bean to write into.
         */
        private Binder<String> binder = new Binder<>();
        private Select<String> registrationServerSelect;
        /**
         * Options 0, 1 and 2 choose the direction of the two links created on Finish.
         */
        private RadioButtonGroup<Integer> linkSelect;
        private Button nextButton = new Button(controller.getMessage("Next"));
        private Button previousButton = new Button(controller.getMessage("Previous"));
        private Button finishButton = new Button(controller.getMessage("Finish"));
        private Span header = UiUtils.createSubHeader(controller, controller.getMessage("New Node Group"));

        public GroupAutoCreateDialog(Set<String> groupIdSet) {
            super(GroupEditPanel.this.controller.getMessage("Auto Create Group"));
            this.groupIdSet = groupIdSet;
            setHeight("560px");
            setWidth("720px");
            autoCreateContentLayout = new VerticalLayout();
            autoCreateContentLayout.setSizeFull();
            previousButton.setEnabled(false);
            finishButton.setVisible(false);
            nextButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
            finishButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
            // The wizard moves on only when both validators pass. The id is copied out first,
            // because the second screen replaces the content and Previous creates a new field.
            nextButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                if (binder.validate().isOk()) {
                    groupId = groupIdField.getValue();
                    buildSecondScreen();
                    nextButton.setVisible(false);
                    previousButton.setEnabled(true);
                    finishButton.setVisible(true);
                }
            });
            // Rebuilding the first screen creates a new field and refills it from groupId, so the
            // earlier entry comes back.
            previousButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                buildFirstScreen();
                nextButton.setVisible(true);
                previousButton.setEnabled(false);
                finishButton.setVisible(false);
            });
            // Saves in dependency order: the group, then the two links that name it, then the
            // routers built on those links. Each save records a console event.
            finishButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                // Save the group
                IConfigurationService configService = controller.getSymmetricEngine().getConfigurationService();
                IConsoleEventService consoleEventService = controller.getConsoleEventService();
                String nodeId = controller.getSymmetricEngine().getNodeId();
                NodeGroup group = new NodeGroup(groupId);
                group.setLastUpdateBy(controller.getConsoleUser().getUserId());
                configService.saveNodeGroup(group);
                consoleEventService.addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "Group Created",
                        nodeId, nodeId, null, groupId));

                // Save the group links
                String selectedRegistrationServer = registrationServerSelect.getValue();
                // linkSelect is set to 0 whenever the second screen is built, so it holds a value
                // here.
                int selectedLink = linkSelect.getValue();
                NodeGroupLink firstLink;
                NodeGroupLink secondLink;
                // Example with group "store" and server "corp": option 0 gives (store, corp, P)
                // and (corp, store, W), option 1 gives P in both directions, and option 2 gives
                // (corp, store, P) and (store, corp, W).
                if (selectedLink == 0) { // group will pull and push to registration server
                    firstLink = new NodeGroupLink(groupId, selectedRegistrationServer, NodeGroupLinkAction.P);
                    secondLink = new NodeGroupLink(selectedRegistrationServer, groupId, NodeGroupLinkAction.W);
                }else if(selectedLink == 1) { // group registration server will push to each other
                    firstLink = new NodeGroupLink(groupId, selectedRegistrationServer, NodeGroupLinkAction.P);
                    secondLink = new NodeGroupLink(selectedRegistrationServer, groupId, NodeGroupLinkAction.P);
                }else { // registration server will pull and push to group
                    firstLink = new NodeGroupLink(selectedRegistrationServer, groupId, NodeGroupLinkAction.P);
                    secondLink = new NodeGroupLink(groupId, selectedRegistrationServer, NodeGroupLinkAction.W);
                }
                // Both links, and below both routers, record the current console user as the last
                // updater.
                firstLink.setLastUpdateBy(controller.getConsoleUser().getUserId());
                secondLink.setLastUpdateBy(controller.getConsoleUser().getUserId());
                configService.saveNodeGroupLink(firstLink);
                configService.saveNodeGroupLink(secondLink);
                consoleEventService.addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "Group Link Created",
                        nodeId, nodeId, null, firstLink + ", " + secondLink));

                // Create and save the router
                ITriggerRouterService triggerRouterService = controller.getSymmetricEngine().getTriggerRouterService();             
                Router firstRouter = new Router();
                Router secondRouter = new Router();
                firstRouter.setNodeGroupLink(firstLink);
                secondRouter.setNodeGroupLink(secondLink);
                // Each router gets its default name after its link has been set.
                firstRouter.setRouterId(firstRouter.createDefaultName());
                secondRouter.setRouterId(secondRouter.createDefaultName());
                firstRouter.setLastUpdateBy(controller.getConsoleUser().getUserId());
                secondRouter.setLastUpdateBy(controller.getConsoleUser().getUserId());
                triggerRouterService.saveRouter(firstRouter);
                triggerRouterService.saveRouter(secondRouter);
                consoleEventService.addEvent(new ConsoleEvent(controller.getConsoleUser().getUserId(), "Router Created",
                        nodeId, nodeId, null, firstRouter.getRouterId() + ", " + secondRouter.getRouterId()));

                // If the triggers aren't set to auto sync, then sync the triggers
                if (!controller.getSymmetricEngine().getParameterService()
                        .is("auto.sync.triggers.after.config.change")) {
                    triggerRouterService.syncTriggers();
                }

                // The panel grid is reloaded so the new group appears, and then the dialog closes.
                onRefresh();
                close();
            });
            Button cancelButton = new Button(controller.getMessage("Cancel"));
            cancelButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
                close();
            });
            innerContent.add(header, autoCreateContentLayout);
            innerContent.expand(autoCreateContentLayout);
            buildButtonFooter(cancelButton, previousButton, nextButton, finishButton);
            // Registration server groups are gathered from every engine in the console, using the
            // group of each engine's cached identity.
            registrationServerGroupIdSet = controller.getSymmetricEngines().stream()
                                                .filter(engine -> engine.getParameterService().isRegistrationServer())
                                                .map(engine -> engine.getNodeService().getCachedIdentity().getNodeGroupId())
                                                .collect(Collectors.toSet());
            // The default server is a registration server group when there is one, otherwise the
            // first existing group. Both sets come from Collectors.toSet, so which element comes
            // first is unspecified.
            if (!registrationServerGroupIdSet.isEmpty()) {
                defaultRegistrationServer = registrationServerGroupIdSet.iterator().next();
            } else {
                defaultRegistrationServer = groupIdSet.iterator().next();
            }
            buildFirstScreen();
        }

        private void buildFirstScreen() {
            // The content is cleared and a new field is created on every visit, so nothing from
            // the second screen remains.
            autoCreateContentLayout.removeAll();
            header.setText(controller.getMessage("New Node Group"));
            groupIdField = new TextField(controller.getMessage("Node Group"));
            groupIdField.setWidth("20em");
            // Each visit binds the new field to the same binder. The first validator rejects an
            // empty value and the second rejects an existing id. For example, entering "corp" when
            // corp exists shows "The specified group already exists."
            binder.forField(groupIdField).withValidator((SerializablePredicate<String> & Serializable) value -> !value.equals(groupIdField.getEmptyValue()),
                    controller.getMessage("%s is required.", "Node Group"))
                    .withValidator((SerializablePredicate<String> & Serializable) value -> !groupIdSet.contains(value),
                            controller.getMessage("The specified group already exists."))
                    .bind((ValueProvider<String, String> & Serializable) value -> value,
                            (Setter<String, String> & Serializable) (value, newValue) -> {
                                value = newValue;
                            });
            // groupId is set only after a successful Next, so on the first visit the field starts
            // empty.
            if (groupId != null) {
                groupIdField.setValue(groupId);
            }
            autoCreateContentLayout.add(new Span(controller.getMessage("Each node belongs to a node group.  Configuration is done at the level of node group, and all "
                    + "the nodes in the group will have the same synchronization behavior.")), groupIdField);
        }

        private void buildSecondScreen() {
            autoCreateContentLayout.removeAll();
            header.setText(controller.getMessage("Setup Group Links"));
            Span registrationServerSpan = new Span(controller.getMessage("Registration Server:"));
            // The select is rebuilt on each visit. It offers all existing group ids, not only
            // registration servers.
            registrationServerSelect = new Select<String>();
            registrationServerSelect.setItems(groupIdSet);
            registrationServerSelect.setWidth("20em");
            HorizontalLayout registrationServerLayout = new HorizontalLayout(registrationServerSpan, registrationServerSelect);
            registrationServerLayout.setDefaultVerticalComponentAlignment(FlexComponent.Alignment.CENTER);
            linkSelect = new RadioButtonGroup<>();
            linkSelect.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
            linkSelect.setItems(0, 1, 2);
            Html warningHtml = new Html("<span></span>");
            warningHtml.setVisible(false);
            // The option labels embed the chosen server name, so the renderer is replaced on every
            // selection. The listener is registered before the select's value is set, so that
            // setting the value fills in the labels and the warning.
            registrationServerSelect.addValueChangeListener((HasValue.ValueChangeListener<AbstractField.ComponentValueChangeEvent<Select<String>, String>> & Serializable) event -> {
                linkSelect.setRenderer(new ComponentRenderer<>((SerializableFunction<Integer, Component> & Serializable) option -> {
                    // Options 0 and 2 use the same sentence with the two group names swapped.
                    if (option == 0) {
                        return new Span(controller.getMessage("Group \"%s\" will initiate push and pull to \"%s\"",
                                groupIdField.getValue(), registrationServerSelect.getValue()));
                    } else if (option == 1) {
                        return new Span(controller.getMessage("Groups \"%s\" and \"%s\" will push to each other",
                                groupIdField.getValue(), registrationServerSelect.getValue()));
                    } else {
                        return new Span(controller.getMessage("Group \"%s\" will initiate push and pull to \"%s\"",
                                registrationServerSelect.getValue(), groupIdField.getValue()));
                    }
                }));
                // The warning appears only when the chosen group is not the group of a
                // registration server engine in this console.
                if (!registrationServerGroupIdSet.contains(event.getValue())) {
                    String url = controller.getUrlPath();
                    // The documentation base is the URL path up to "/app", and the tiered
                    // replication anchor of the user guide is appended to it.
                    String docUrl = url.toString().substring(0, url.toString().indexOf("/app"));
                    warningHtml.getElement().setProperty("innerHTML",
                            controller.getMessage("Registering to %s will create another tier. Make sure you want <a href=\"%s\" target=\"_blank\">tiered replication.</a>",
                                    event.getValue(), docUrl + "/doc/html/user-guide.html#_multi_tiered_synchronization"));
                    warningHtml.setVisible(true);
                } else {
                    warningHtml.setVisible(false);
                }
            });
            // Setting the value fires the listener above, which renders the option labels and
            // shows or hides the warning for the default server.
            registrationServerSelect.setValue(defaultRegistrationServer);
            linkSelect.setValue(0);
            autoCreateContentLayout.add(registrationServerLayout, linkSelect, warningHtml);
        }
    }
}
