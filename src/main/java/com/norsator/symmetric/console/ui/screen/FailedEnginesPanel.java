/*
 * Shows the engines that failed to start in a grid, with a line counting how many started out of
 * the holder's total, and lets a user open a dialog with the full failure message for any row. The
 * constructor builds the scrolling layout and then calls onRefresh, which rebuilds the count line
 * and reloads the grid from the holder's failed-engine map. When a failure message reports that
 * exclusive ownership could not be claimed, the inner dialog lists the known node hosts and offers
 * to take ownership. On confirmation it restarts the matching engine and calls onRefresh with that
 * node id, so the row is dropped now and on later refreshes.
 */
package com.norsator.symmetric.console.ui.screen;

import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.IView;
import com.norsator.symmetric.console.ui.common.UIVerticalLayout;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.confirmdialog.ConfirmDialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.Scroller;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextArea;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.NodeHost;
import org.norsator.symmetric.web.FailedEngineInfo;
import org.norsator.symmetric.web.SymmetricEngineHolder;
import org.norsator.util.AppUtils;
import org.norsator.vaadin.ui.common.ResizableDialog;

public class FailedEnginesPanel extends UIVerticalLayout implements ITitled, IView {
    private static final long serialVersionUID = 1L;

    private VerticalLayout layout;
    private Grid<FailedEngineInfo> enginesGrid;
    private Span count;
    private Collection<FailedEngineInfo> failedData;
    /**
     * Node ids whose failure rows are hidden. The set is created on the first onRefresh call that
     * passes a node id and is kept across later refreshes, so every later refresh drops those rows
     * again.
     */
    private Set<String> removedNodeIds;
    private SymmetricEngineHolder holder;

    public Button continueButton;

    public FailedEnginesPanel(IUIController controller, SymmetricEngineHolder holder) {
        super(controller, null, "The following engine(s) failed to start.");
        this.holder = holder;

        Scroller panel = new Scroller();
        panel.setClassName("form");
        panel.setHeight("100%");
        panel.setWidth("100%");

        layout = new VerticalLayout();
        layout.add(new Span("Failed Engines"));
        // Placeholder for the count line. onRefresh replaces this Span at the same position each
        // time it runs.
        count = new Span();
        count.setWidth("100%");
        layout.add(count);

        Span message = new Span(
                "The following engines failed to start. Please make the appropriate changes and restart SymmetricDS.");
        message.setWidth("100%");
        layout.add(message, new Span());

        enginesGrid = new Grid<FailedEngineInfo>(FailedEngineInfo.class);
        // The generated columns are cleared and re-added with explicit keys so the flex-grow
        // settings below can look them up by key.
        enginesGrid.removeAllColumns();
        enginesGrid.addColumn(item -> item.getPropertyFileName()).setKey("propertyFileName").setHeader("File");
        enginesGrid.addColumn(item -> item.getEngineName()).setKey("engineName").setHeader("Engine Name");
        enginesGrid.addColumn(item -> item.getErrorMessage()).setKey("errorMessage").setHeader("Failure Message");
        // Each row gets a small button that opens the full error text in a resizable, read-only
        // FailureMessageDialog.
        enginesGrid.addComponentColumn(item -> {
            Button button = new Button(controller.getMessage("More Information"), event -> {
                new FailureMessageDialog(item.getErrorMessage()).open();
            });
            button.addThemeVariants(ButtonVariant.LUMO_SMALL);
            return button;
        });
        // Among these three columns, free width is shared in the ratio 2:1:5, so the failure
        // message column gets five eighths of that share.
        enginesGrid.getColumnByKey("propertyFileName").setFlexGrow(2);
        enginesGrid.getColumnByKey("engineName").setFlexGrow(1);
        enginesGrid.getColumnByKey("errorMessage").setFlexGrow(5);
        enginesGrid.setWidth("100%");
        enginesGrid.setHeight("100%");
        for (Grid.Column<FailedEngineInfo> column : enginesGrid.getColumns()) {
            column.setResizable(true);
        }
        layout.add(enginesGrid);
        layout.setFlexGrow(7, enginesGrid);

        continueButton = new Button("Continue");
        // addAndExpand lets the button take leftover vertical space, while the END alignment keeps
        // it at the right edge.
        layout.addAndExpand(continueButton);
        layout.setHorizontalComponentAlignment(FlexComponent.Alignment.END, continueButton);

        panel.setContent(layout);

        content.add(panel);

        // This must run after layout and count exist, because onRefresh looks up count's index
        // inside layout.
        onRefresh();
    }

    @Override
    public void init() {
    }

    @Override
    public String getTitleKey() {
        return "Failed Engines";
    }

    @Override
    public void onRefresh(Object... params) {
        // The old count Span's position is read before it is removed, so the new one lands in the
        // same slot between the title and the message.
        int index = layout.indexOf(count);
        layout.remove(count);

        Map<String, FailedEngineInfo> failedEngines = holder.getEnginesFailed();
        // A node id passed as the first parameter is remembered from then on, and any extra
        // parameters are ignored. A non-String first parameter fails the cast.
        if (params.length > 0) {
            if (removedNodeIds == null) {
                removedNodeIds = new HashSet<>();
            }
            String nodeId = (String) params[0];
            removedNodeIds.add(nodeId);
        }
        if (removedNodeIds != null) {
            List<String> keysToRemove = new ArrayList<>();
            for (String nodeId : removedNodeIds) {
                // A failed engine is matched by the node id embedded in its error message, taken
                // from between the node_id = ' marker and the closing restart marker. A message
                // lacking either marker yields null and never matches.
                for (String key : failedEngines.keySet()) {
                    if (nodeId.equals(StringUtils.substringBetween(failedEngines.get(key).getErrorMessage(), "node_id = '",
                            "' and restart SymmetricDS.]"))) {
                        keysToRemove.add(key);
                    }
                }
            }
            // Matches are collected first and removed after the loops, so the key set is not
            // changed while it is being iterated.
            for (String key : keysToRemove) {
                failedEngines.remove(key);
            }
        }
        // For example, with 4 engines in the holder and 1 failed entry left after filtering, the
        // line reads "3 of 4 engines were successfully started."
        int successfulEnginesCount = holder.getEngineCount() - failedEngines.size();
        count = new Span(successfulEnginesCount + " of " + holder.getEngineCount() + " engines were successfully started.");
        layout.addComponentAtIndex(index, count);

        failedData = failedEngines.values();
        enginesGrid.setItems(failedData);
    }

    @Override
    public boolean onExit(final Runnable exitClosure) {
        // Leaving this view is always allowed.
        return true;
    }

    @Override
    public String getDocAnchor() {
        return null;
    }
    
    /**
     * The class is non-static so it can use the panel's controller and call the panel's onRefresh
     * after ownership is taken.
     */
    class FailureMessageDialog extends ResizableDialog {
        private static final long serialVersionUID = 1L;

        public FailureMessageDialog(String message) {
            super(controller.getMessage("More Information"));
            setCloseOnEsc(true);
            setCloseOnOutsideClick(true);
            setModal(true);
            setResizable(true);
            innerContent.getStyle().set("margin", "0");

            VerticalLayout layout = new VerticalLayout();
            layout.getStyle().set("padding", "0");
            TextArea messageArea = new TextArea("Failure Message");
            messageArea.setSizeFull();
            messageArea.setValue(message);
            messageArea.setReadOnly(true);
            layout.addAndExpand(messageArea);

            // The host table and the Take Ownership button appear only for ownership-claim
            // failures. A null message skips them but is still set into the text area.
            if (message != null && message.contains("failed to claim exclusive ownership")) {
                Grid<NodeHost> nodeHostGrid = new Grid<NodeHost>();
                nodeHostGrid.setSelectionMode(Grid.SelectionMode.NONE);
                nodeHostGrid.setSizeFull();
                nodeHostGrid.addColumn(e -> e.getInstanceId()).setHeader(controller.getMessage("Instance Id"));
                nodeHostGrid.addColumn(e -> e.getHostName()).setHeader(controller.getMessage("Hostname"));
                nodeHostGrid.addColumn(e -> e.getIpAddress()).setHeader(controller.getMessage("IP Address"));
                nodeHostGrid.addColumn(e -> UiUtils.formatDate(controller, e.getHeartbeatTime()))
                        .setHeader(controller.getMessage("Last Heartbeat Time"));
                for (Grid.Column<NodeHost> column : nodeHostGrid.getColumns()) {
                    column.setResizable(true);
                }

                // The node id is extracted with the same markers that onRefresh uses, so the id
                // removed later matches the one filtered from the grid.
                String nodeId = StringUtils.substringBetween(message, "node_id = '", "' and restart SymmetricDS.]");
                String instanceId = controller.getSymmetricEngine().getClusterService().getInstanceId();
                List<NodeHost> nodeHosts = controller.getSymmetricEngine().getNodeService().findNodeHosts(nodeId);
                // A row for this instance is put at the top, above the hosts already recorded for
                // the node. It uses the local host name cut to 60 characters, the local IP address
                // and the current time truncated to whole seconds.
                NodeHost currentHost = new NodeHost(nodeId, instanceId);
                currentHost.setHostName(StringUtils.left(AppUtils.getHostName(), 60));
                currentHost.setIpAddress(AppUtils.getIpAddress());
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.MILLISECOND, 0);
                currentHost.setHeartbeatTime(cal.getTime());
                nodeHosts.add(0, currentHost);
                nodeHostGrid.setItems(nodeHosts);
                layout.addAndExpand(nodeHostGrid);

                Button takeOwnershipButton = new Button(controller.getMessage("Take Ownership"), e -> {
                    // Escape is turned off while the confirmation is open. Only the No choice
                    // turns it back on; Yes closes this dialog after a match instead.
                    enableEscapeShortcut(false);
                    new ConfirmDialog(controller.getMessage("Confirm Take Ownership"), controller
                            .getMessage("This will give exclusive ownership of the SymmetricDS database to instance ID '%s'.  Are you sure?", instanceId), controller
                                    .getMessage("Yes"),
                            event -> {
                                // Only the first engine whose node id equals the extracted id is
                                // handled. Its node host record is deleted, the engine is stopped
                                // and started, the panel refreshes with that id to hide its row,
                                // and the dialog closes. If no engine matches, nothing changes and
                                // the dialog stays open.
                                for (ISymmetricEngine engine : controller.getSymmetricEngineHolder().getEngines().values()) {
                                    if (nodeId.equals(engine.getNodeId())) {
                                        engine.getNodeService().deleteNodeHost(nodeId);
                                        engine.stop();
                                        engine.start();

                                        onRefresh(nodeId);

                                        close();
                                        break;
                                    }
                                }
                            }, controller.getMessage("No"), event -> {
                                enableEscapeShortcut(true);
                            }).open();
                });
                getFooter().add(takeOwnershipButton);
            }

            getFooter().add(buildCloseButton());

            add(layout);

            // The size is set once the browser reports its window, leaving 300 px of height and
            // 600 px of width free. For example, a 1600 by 900 window gives a 1000 by 600 px
            // dialog.
            UI.getCurrent().getPage().retrieveExtendedClientDetails(details -> {
                setHeight(details.getWindowInnerHeight() - 300 + "px");
                setWidth(details.getWindowInnerWidth() - 600 + "px");
            });
        }
    }
}
