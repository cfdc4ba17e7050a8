/*
 * Lets the user pick a node group link and then one router on that link, and passes that router to
 * a TriggerRouterScreen. The constructor gathers routers from the wizard context or an engine,
 * reduces them to distinct links and shows the links in a list box or a dropdown. Choosing a link
 * calls buildRouterSelector, which fills routerContainer with routers fetched for that link from
 * routerEngine. nextScreen then reads whichever router widget is currently attached.
 */
package com.norsator.symmetric.console.impl;

import com.norsator.symmetric.console.ui.common.ConsoleController;
import com.vaadin.flow.component.html.Label;
import com.vaadin.flow.component.listbox.ListBox;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.select.Select;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.Router;

public class SelectGroupLinkScreen extends AbstractWizardPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Size cutoff between the two widget styles, for both links and routers: up to 10 entries are
     * shown in a ListBox, and 11 or more in a Select dropdown.
     */
    private final int MAX_LIST_BOX_ITEMS = 10;

    ListBox<Router> routerListBox;

    Select<Router> routerSelect;

    VerticalLayout routerContainer;

    /**
     * Starts as the controller's engine and is switched to a registration-server engine when the
     * fallback below finds routers there.
     */
    private ISymmetricEngine routerEngine;

    public SelectGroupLinkScreen(QuickConfigWizard window, ConsoleController controller,
            WizardContext context) {
        super(controller, context, controller.getMessage("Select the group link and router to configure."), null);
        setWindow(window);

        // Routers already stored in the wizard context take priority, such as the single subset
        // router that SubsetScreen places there. The engine is only queried when that list is null
        // or empty.
        List<Router> routers = this.context.getRouters();
        routerEngine = controller.getSymmetricEngine();

        if (routers == null || routers.size() == 0) {
            routers = new ArrayList<Router>();

            if (controller.getSymmetricEngine() != null) {
                routers = controller.getSymmetricEngine().getTriggerRouterService().getRouters();
                Collections.sort(routers, new RouterLinkComparator());
            }

            // if we are not on the root node or we are but we have
            // routers, we will see them here
            // but if it is the root node and it has no routers then we
            // have to
            // display all the routes that the root manages
            if (routers.size() == 0) {
                // Every registration-server engine is queried and the loop never stops early, so
                // the last such engine supplies both the routers and routerEngine. If there is no
                // such engine, routers stays empty and no link is shown.
                for (ISymmetricEngine engine : controller.getSymmetricEngines()) {
                    if (engine.getNodeService().isRegistrationServer()) {
                        routers = engine.getTriggerRouterService().getRouters();
                        routerEngine = engine;
                        Collections.sort(routers, new RouterLinkComparator());
                    }
                }
            }
        }

        // Distinct links in first-seen order, found by contains and so by equals. When the routers
        // came from an engine they were sorted by link text, so the links follow that order.
        List<NodeGroupLink> links = new ArrayList<>();

        for (Router router : routers) {
            NodeGroupLink link = router.getNodeGroupLink();

            if (!links.contains(link)) {
                links.add(link);
            }
        }

        VerticalLayout groupLinkLayout = new VerticalLayout();
        routerContainer = new VerticalLayout();

        if (links.size() <= MAX_LIST_BOX_ITEMS) {
            ListBox<NodeGroupLink> groupLinkListBox = new ListBox<NodeGroupLink>();
            groupLinkListBox.setId("groupLinkListBox");
            groupLinkListBox.setItems(links);

            groupLinkListBox.addValueChangeListener(event -> {
                // Routers for the chosen link come from the same engine that supplied the link
                // list.
                List<Router> routersForLink = routerEngine.getTriggerRouterService().getRoutersByGroupLink(
                        groupLinkListBox.getValue());
                buildRouterSelector(routersForLink);
            });
            // The listener is registered before this setValue, so the initial selection already
            // builds the router widget for the first link. An empty link list leaves the router
            // area blank.
            if (!links.isEmpty()) {
                groupLinkListBox.setValue(links.get(0));
            }

            Label groupLinkLabel = new Label(controller.getMessage("Group Link"));
            groupLinkLabel.setFor(groupLinkListBox);
            groupLinkLayout.add(groupLinkLabel, groupLinkListBox);
        } else {
            Select<NodeGroupLink> groupLinkSelect = new Select<>(links
                    .toArray(new NodeGroupLink[links.size()]));
            groupLinkSelect.setWidth("300px");
            groupLinkSelect.setLabel(controller.getMessage("Group Link"));

            groupLinkSelect
                    .addValueChangeListener(event -> {
                        List<Router> routersForLink = routerEngine
                                .getTriggerRouterService()
                                .getRoutersByGroupLink(groupLinkSelect.getValue());
                        buildRouterSelector(routersForLink);
                    });
            // Only more than 10 links reach this branch, so links.get(0) always exists.
            groupLinkSelect.setValue(links.get(0));

            groupLinkLayout.add(groupLinkSelect);
        }

        HorizontalLayout layout = new HorizontalLayout();
        layout.getStyle().set("width", "100%");
        layout.add(groupLinkLayout, routerContainer);
        addAndExpand(layout);
    }

    /**
     * Sorts the given list in place by each router's string form, then replaces the router widget
     * in routerContainer and preselects the first router. The list must be non-empty because
     * get(0) is read.
     */
    private void buildRouterSelector(List<Router> routers) {
        routers.sort(Comparator.comparing(Router::toString));

        if (routers.size() <= MAX_LIST_BOX_ITEMS) {
            routerListBox = new ListBox<Router>();
            routerListBox.setId("routerListBox");
            routerListBox.setItems(routers);
            routerListBox.setValue(routers.get(0));

            routerContainer.removeAll();

            Label routerLabel = new Label(controller.getMessage("Router"));
            routerLabel.setFor(routerListBox);
            routerContainer.add(routerLabel, routerListBox);
        } else {
            routerSelect = new Select<>();
            routerSelect.setWidth("300px");
            routerSelect.setLabel(controller.getMessage("Router"));
            routerSelect.setEmptySelectionAllowed(false);
            routerSelect.setItems(routers);
            routerSelect.setValue(routers.get(0));

            routerContainer.removeAll();
            routerContainer.add(routerSelect);
        }
    }

    @Override
    public WizardScreen nextScreen() {
        List<Router> routersForLink = new ArrayList<>();
        // isAttached picks out the live widget. If one link built a ListBox and a later link built
        // a Select, routerListBox is still set but removeAll has detached it, so the Select value
        // is used.
        if (routerListBox != null && routerListBox.isAttached()) {
            routersForLink.add(routerListBox.getValue());
        } else {
            routersForLink.add(routerSelect.getValue());
        }
        return new TriggerRouterScreen(getWindow(), controller, context, routersForLink, null, null,
                null, null, null, null);
    }

    @Override
    public boolean isValid() {
        return false;
    }

    /**
     * Orders routers by the string form of their node group link. Because Collections.sort is
     * stable, routers that share a link keep their relative order. It implements the raw
     * Comparator, so compare casts both arguments.
     */
    public class RouterLinkComparator implements java.util.Comparator {
        public int compareRouters(Router router0, Router router1) {
            return router0.getNodeGroupLink().toString()
                    .compareTo(router1.getNodeGroupLink().toString());
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareRouters((Router) o1, (Router) o2);
        }
    }

}
