/*
 * Lets the user pick a node group link, which sets the sync direction, and a router when more than
 * one router uses that link. The choice is then passed to TriggerRouterScreen. Routers come from
 * the context's new routers, or else the engine's configured routers, or else a
 * registration-server engine's routers. Links are collected from these routers without duplicates,
 * and registration-group links are listed first. A group counts as write-only when its enabled
 * nodes include a load-only node but no extract-only node. Such links are tagged and cannot be
 * selected. Choosing a link rebuilds the router component and the header, and next() reads the
 * router from whichever component is showing.
 */
package com.norsator.symmetric.console.ui.wizard.table;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.norsator.symmetric.console.ui.wizard.IWizardScreen;
import com.vaadin.flow.component.HtmlContainer;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.NativeLabel;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.listbox.ListBox;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;
import com.vaadin.flow.data.renderer.ComponentRenderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeGroup;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.service.INodeService;

public class SelectGroupLinkScreen extends AbstractAddTablesWizardScreen {

    private static final long serialVersionUID = 1L;

    /**
     * At most this many items are shown in a ListBox; longer lists use a Select dropdown. The same
     * limit applies to links and to routers.
     */
    private final int LIST_BOX_ITEM_LIMIT = 10;

    /**
     * Both router components are recreated each time a link is chosen, so the fields may still
     * hold a component from an earlier choice. oneRouterForLink records whether the last chosen
     * link had exactly one router.
     */
    ListBox<Router> routerListBox;
    Select<Router> routerSelect;
    VerticalLayout routerLayout;
    boolean oneRouterForLink;

    public SelectGroupLinkScreen(AddTablesWizard window, IUIController controller, AddTablesWizardContext context) {
        super(controller, context,
                controller.getMessage("Choose the direction the data will sync by selecting the group link below."),
                null);
        setWindow(window);

        List<Router> routers = this.context.getNewRouters();
        // A null or empty list of new routers means NodeGroupScreen did not run, so the configured
        // routers are used instead.
        if (routers == null || routers.size() == 0) {
            routers = new ArrayList<>();
            if (controller.getSymmetricEngine() != null) {
                routers = controller.getSymmetricEngine().getTriggerRouterService().getRouters();
                Collections.sort(routers, new RouterComparator());
            }
            if (routers.size() == 0) {
                // Each registration-server engine overwrites routers, so when there are several,
                // the routers of the last one in the loop are kept.
                for (ISymmetricEngine engine : controller.getSymmetricEngines()) {
                    if (engine.getNodeService().isRegistrationServer()) {
                        routers = engine.getTriggerRouterService().getRouters();
                        Collections.sort(routers, new RouterComparator());
                    }
                }
            }
        }

        Set<String> registrationGroups = new HashSet<String>();
        for (ISymmetricEngine engine : controller.getSymmetricEngines()) {
            INodeService nodeService = engine.getNodeService();
            if (nodeService.isRegistrationServer()) {
                Node node = nodeService.getCachedIdentity();
                if (node != null) {
                    registrationGroups.add(node.getNodeGroupId());
                }
            }
        }

        Set<String> writeOnlyGroups = new HashSet<String>();
        for (NodeGroup group : controller.getSymmetricEngine().getConfigurationService().getNodeGroups()) {
            String groupId = group.getNodeGroupId();

            boolean writeOnly = false;
            boolean extractOnly = false;
            // Example: a group whose nodes are load-only plus one with a null subtype is
            // write-only. A group that has both a load-only and an extract-only node is not.
            for (Node node : controller.getSymmetricEngine().getNodeService().findEnabledNodesFromNodeGroup(groupId)) {
                String deploymentSubType = node.getDeploymentSubType();
                if (deploymentSubType != null) {
                    if (deploymentSubType.equals("load-only")) {
                        writeOnly = true;
                    } else if (deploymentSubType.equals("extract-only")) {
                        extractOnly = true;
                    }
                }
            }

            if (writeOnly && !extractOnly) {
                writeOnlyGroups.add(groupId);
            }
        }

        final List<Router> allRouters = routers;
        Node currentNode = controller.getSymmetricEngine().getNodeService().getCachedIdentity();
        NodeGroupLink defaultLink = null;

        List<NodeGroupLink> links = new ArrayList<>();
        List<NodeGroupLink> registrationLinks = new ArrayList<>();

        for (Router router : routers) {
            NodeGroupLink link = router.getNodeGroupLink();
            String sourceNodeGroupId = link.getSourceNodeGroupId();

            // The default is the first router, in sorted order, whose source group is the local
            // node's group and is not write-only.
            if (currentNode != null && defaultLink == null &&
                    sourceNodeGroupId.equals(currentNode.getNodeGroupId()) &&
                    !writeOnlyGroups.contains(sourceNodeGroupId)) {

                defaultLink = link;
            }

            // contains relies on NodeGroupLink.equals, so a link shared by several routers is
            // listed once.
            if (registrationGroups.contains(sourceNodeGroupId)) {
                if (!registrationLinks.contains(link)) {
                    registrationLinks.add(link);
                }
            } else {
                if (!links.contains(link)) {
                    links.add(link);
                }
            }
        }

        // Both lists are sorted by their toString text, ignoring case.
        links.sort((NodeGroupLink l0, NodeGroupLink l1) -> {
            return String.CASE_INSENSITIVE_ORDER.compare(l0.toString(), l1.toString());
        });

        registrationLinks.sort((NodeGroupLink l0, NodeGroupLink l1) -> {
            return String.CASE_INSENSITIVE_ORDER.compare(l0.toString(), l1.toString());
        });

        // Links from registration server groups are listed first
        links.addAll(0, registrationLinks);

        // This renderer is shared by both link components. A write-only link is shown as its name
        // plus an orange tag inside a Div, and every other link as a plain span.
        ComponentRenderer<HtmlContainer, NodeGroupLink> groupLinkRenderer = new ComponentRenderer<>((NodeGroupLink link) -> {
            String sourceNodeGroupId = link.getSourceNodeGroupId();
            Span nameSpan = new Span(sourceNodeGroupId + " to " + link.getTargetNodeGroupId());
            if (writeOnlyGroups.contains(sourceNodeGroupId)) {
                Span writeOnlySpan = new Span("(write-only)");
                writeOnlySpan.getStyle().set("margin-left", "8px").set("color", "orange");
                return new Div(nameSpan, writeOnlySpan);
            } else {
                return nameSpan;
            }
        });

        VerticalLayout groupLinkLayout = new VerticalLayout();

        routerLayout = new VerticalLayout();

        // For example, 10 links give a ListBox and 11 give a Select.
        if (links.size() <= LIST_BOX_ITEM_LIMIT) {
            ListBox<NodeGroupLink> groupLinkListBox = new ListBox<>();
            groupLinkListBox.setId("groupLinkListBox");
            groupLinkListBox.setItems(links);
            groupLinkListBox.setRenderer(groupLinkRenderer);
            groupLinkListBox.setItemEnabledProvider((NodeGroupLink link) -> {
                return !writeOnlyGroups.contains(link.getSourceNodeGroupId());
            });
            // The listener is registered before the initial setValue below, and a programmatic
            // setValue also fires value-change events. That is how the router component is first
            // built.
            groupLinkListBox.addValueChangeListener(event -> {
                List<Router> routersForLink = getRoutersForLink(allRouters, groupLinkListBox.getValue());
                configureRouterComponent(routersForLink);
            });
            // If there is no default link, the first link whose source group is not write-only is
            // chosen. If every link is write-only, nothing is selected and the router area stays
            // empty.
            if (defaultLink == null || !links.contains(defaultLink)) {
                for (NodeGroupLink link : links) {
                    if (!writeOnlyGroups.contains(link.getSourceNodeGroupId())) {
                        groupLinkListBox.setValue(link);
                        break;
                    }
                }
            } else {
                groupLinkListBox.setValue(defaultLink);
            }
            NativeLabel groupLinkLabel = new NativeLabel(controller.getMessage("Group Link"));
            groupLinkLabel.setFor(groupLinkListBox);

            groupLinkLayout.add(groupLinkLabel, groupLinkListBox);
        } else {
            Select<NodeGroupLink> groupLinkSelect = new Select<>();
            groupLinkSelect.setItems(links);
            groupLinkSelect.setWidth("300px");
            groupLinkSelect.setLabel(controller.getMessage("Group Link"));
            // Select uses this label generator for the text of the chosen value, while the
            // renderer draws the items in the dropdown.
            groupLinkSelect.setItemLabelGenerator((NodeGroupLink link) -> {
               return link.getSourceNodeGroupId() + " to " + link.getTargetNodeGroupId();
            });
            groupLinkSelect.setRenderer(groupLinkRenderer);
            groupLinkSelect.setItemEnabledProvider((NodeGroupLink link) -> {
                return !writeOnlyGroups.contains(link.getSourceNodeGroupId());
            });
            groupLinkSelect.addValueChangeListener(event -> {
                List<Router> routersForLink = getRoutersForLink(allRouters, groupLinkSelect.getValue());
                configureRouterComponent(routersForLink);
            });
            if (defaultLink == null || !links.contains(defaultLink)) {
                for (NodeGroupLink link : links) {
                    if (!writeOnlyGroups.contains(link.getSourceNodeGroupId())) {
                        groupLinkSelect.setValue(link);
                        break;
                    }
                }
            } else {
                groupLinkSelect.setValue(defaultLink);
            }
            groupLinkLayout.add(groupLinkSelect);
        }
        
        HorizontalLayout layout = new HorizontalLayout();
        layout.getStyle().set("width", "100%");
        layout.add(groupLinkLayout, routerLayout);

        addAndExpand(layout);
    }

    /**
     * Matches by NodeGroupLink.equals, keeping the routers in their original order.
     */
    private List<Router> getRoutersForLink(List<Router> routers, NodeGroupLink link) {
        List<Router> routersForLink = new ArrayList<>();
        for (Router router : routers) {
            if (router.getNodeGroupLink().equals(link)) {
                routersForLink.add(router);
            }
        }
        return routersForLink;
    }

    private void configureRouterComponent(List<Router> routers) {
        // The list is sorted in place by its toString text, so the first entry selected below is
        // the lowest one alphabetically.
        routers.sort(Comparator.comparing(Object::toString));
        if (routers.size() <= LIST_BOX_ITEM_LIMIT) {
            routerListBox = new ListBox<>();
            routerListBox.setId("routerListBox");
            routerListBox.setItems(routers);
            routerListBox.setValue(routers.get(0));
            // The old router component is removed before the new one is added, so only one is ever
            // shown.
            routerLayout.removeAll();
            NativeLabel routerLabel = new NativeLabel(controller.getMessage("Router"));
            routerLabel.setFor(routerListBox);
            routerLayout.add(routerLabel, routerListBox);
        } else {
            routerSelect = new Select<>();
            routerSelect.setWidth("300px");
            routerSelect.setLabel(controller.getMessage("Router"));
            routerSelect.setEmptySelectionAllowed(false);
            routerSelect.setItems(routers);
            routerSelect.setValue(routers.get(0));
            routerLayout.removeAll();
            routerLayout.add(routerSelect);
        }

        // When the link has a single router, the router area is hidden and the header leaves out
        // the router.
        routerLayout.setVisible(routers.size() != 1);
        
        oneRouterForLink = routers.size() == 1;
        
        Span newHeader;
        if (oneRouterForLink) {
            newHeader = UiUtils.createSubHeader(controller, controller.getMessage("Choose the direction the data will sync by selecting the group link below."));
        } else {
            newHeader = UiUtils.createSubHeader(controller, controller.getMessage("Choose the direction the data will sync by selecting the group link and router below."));
        }
        // header must point to the component now attached, so the next replace call finds it.
        this.replace(header, newHeader);
        header = newHeader;
    }
    
    @Override
    public IWizardScreen next() {
        List<Router> routersForLink = new ArrayList<>();
        // A router ListBox that is attached means the list-box branch ran last. A single router
        // always takes that branch, because 1 is within the limit. Otherwise the Select holds the
        // choice.
        if ((routerListBox != null && routerListBox.isAttached()) || oneRouterForLink) {
            routersForLink.add(routerListBox.getValue());
        } else {
            routersForLink.add(routerSelect.getValue());
        }
        // The chosen router is passed as a one-element list, together with the shared context.
        return new TriggerRouterScreen(getWindow(), controller, context, routersForLink, null, null, null, null, null, null);
    }

    @Override
    public boolean isFinishVisible() {
        return false;
    }

    /**
     * Orders routers by the text of their link, case-sensitive, so routers with the same link sit
     * next to each other.
     */
    public class RouterComparator implements Comparator<Router> {
        @Override
        public int compare(Router router0, Router router1) {
            return router0.getNodeGroupLink().toString().compareTo(router1.getNodeGroupLink().toString());
        }
    }
}
