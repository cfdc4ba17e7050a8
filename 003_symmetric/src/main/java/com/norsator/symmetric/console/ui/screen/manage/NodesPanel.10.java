package com.norsator.symmetric.console.ui.screen.manage;
import com.norsator.symmetric.console.ui.common.ITitled;
import com.norsator.symmetric.console.ui.common.IView;
import com.norsator.symmetric.console.ui.common.UIVerticalLayout;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.data.selection.SelectionListener;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.NodeHost;
import org.norsator.symmetric.model.RegistrationRequest;
import org.norsator.symmetric.service.INodeService;

public class NodesPanel extends UIVerticalLayout implements IView, ITitled,
        ComponentEventListener<ClickEvent<MenuItem>>,
        SelectionListener<Grid<Object>, Object> {

    /**
     * Modal dialog listing the host records of one node, with a Clear action that deletes them.
     */
    class NodeHostDialog extends Dialog {
        private static final long serialVersionUID = 1L;
        private final Grid<NodeHost> grid;

        public NodeHostDialog(final Node node) {
            setModal(true);
            setCloseOnEsc(false);
            setCloseOnOutsideClick(false);
            setResizable(false);
            setWidth("700px");
            setHeaderTitle(message("Node Host Information"));

            VerticalLayout dialogContent = new VerticalLayout();
            dialogContent.setSpacing(true);
            dialogContent.setMargin(false);
            add(dialogContent);

            // Columns are generated from NodeHost bean properties, so the keys used below are
            // property names.
            grid = new Grid<NodeHost>(NodeHost.class);
            grid.setColumnReorderingAllowed(true);
            grid.setWidthFull();

            // Date columns are replaced by formatted ones that still sort by the raw date
            grid.removeColumnByKey("heartbeatTime");
            // The replacement keeps the original key so setColumnOrder below can find it. Sorting
            // uses the raw date, not the formatted text.
            grid.addColumn(nodeHost -> {
                        return UiUtils.formatDate(controller, nodeHost.getHeartbeatTime());

                    }).setComparator(nodeHost -> nodeHost.getHeartbeatTime())
                    .setHeader(controller.getMessage("Last Heartbeat"))
                    .setKey("heartbeatTime");

            grid.removeColumnByKey("lastRestartTime");
            grid.addColumn(nodeHost -> {
                        return UiUtils.formatDate(controller, nodeHost.getLastRestartTime());

                    }).setComparator(nodeHost -> nodeHost.getLastRestartTime())
                    .setHeader(controller.getMessage("Last Restart Time"))
                    .setKey("lastRestartTime");

            grid.removeColumnByKey("createTime");
            grid.addColumn(nodeHost -> {
                        return UiUtils.formatDate(controller, nodeHost.getCreateTime());

                    }).setComparator(nodeHost -> nodeHost.getCreateTime()).setHeader(controller.getMessage("Created"))
                    .setKey("createTime");

            grid.removeColumnByKey("instanceId");

            // Vaadin expects every remaining column in this list, and each key must match an
            // existing column; instanceId is removed above so it is left out.
            grid.setColumnOrder(Arrays.asList(
                    grid.getColumnByKey("nodeId"),
                    grid.getColumnByKey("hostName"),
                    grid.getColumnByKey("ipAddress"),
                    grid.getColumnByKey("symmetricVersion"),
                    grid.getColumnByKey("heartbeatTime"),
                    grid.getColumnByKey("timezoneOffset"),
                    grid.getColumnByKey("osUser"),
                    grid.getColumnByKey("osName"),
                    grid.getColumnByKey("osArch"),
                    grid.getColumnByKey("osVersion"),
                    grid.getColumnByKey("availableProcessors"),
                    grid.getColumnByKey("freeMemoryBytes"),
                    grid.getColumnByKey("totalMemoryBytes"),
                    grid.getColumnByKey("maxMemoryBytes"),
                    grid.getColumnByKey("javaVersion"),
                    grid.getColumnByKey("javaVendor"),
                    grid.getColumnByKey("jdbcVersion"),
                    grid.getColumnByKey("lastRestartTime"),
                    grid.getColumnByKey("createTime")));

            // These headers replace the ones derived from the property names. Unlike the other
            // headers, they are not passed through message lookup.
            grid.getColumnByKey("ipAddress").setHeader("IP Address");
            grid.getColumnByKey("osUser").setHeader("OS User");
            grid.getColumnByKey("osName").setHeader("OS Name");
            grid.getColumnByKey("osArch").setHeader("OS Arch");
            grid.getColumnByKey("osVersion").setHeader("OS Version");
            grid.getColumnByKey("jdbcVersion").setHeader("JDBC Version");

            // Runs after the date columns are re-added, so the replacement columns are resizable
            // too.
            for (Grid.Column<NodeHost> column : grid.getColumns()) {
                column.setResizable(true);
            }

            dialogContent.add(grid);

            ISymmetricEngine symmetricEngine = controller.getSymmetricEngine();
            INodeService nodeService = symmetricEngine.getNodeService();

            // Loaded once when the dialog opens; the grid does not refresh while it stays open.
            grid.setItems(nodeService.findNodeHosts(node.getNodeId()));

            Button clearButton = new Button(controller.getMessage("Clear"));

            // Deletes every stored host row for this node, then empties the grid directly instead
            // of reloading it.
            clearButton.addClickListener(event -> {
                controller.getSymmetricEngine().getNodeService().deleteNodeHost(node.getNodeId());
                grid.setItems();
            });

            Button closeButton = UiUtils.createPrimaryButton(controller.getMessage("Close"));
            closeButton.addClickListener(event -> {
                close();
            });

            getFooter().add(clearButton, closeButton);
        }
    }

    /**
     * Modal, read-only name/value view of a single registration request.
     */
    class RegistrationRequestDialog extends Dialog {
        private static final long serialVersionUID = 1L;

        public RegistrationRequestDialog(RegistrationRequest request) {
            setModal(true);
            setCloseOnEsc(false);
            setCloseOnOutsideClick(false);
            setResizable(true);
            setWidth("900px");
            setHeight("630px");
            setHeaderTitle(message("Registration Request Information"));

            // LinkedHashMap keeps insertion order, so rows appear in the order put below. Keys are
            // translated labels, so two labels that translate to the same text would collapse into
            // one row.
            Map<String, String> detailsMap = new LinkedHashMap<>();
            detailsMap.put(message("Group Id"), request.getNodeGroupId());
            detailsMap.put(message("External Id"), request.getExternalId());
            // The request's status must be non-null here; the other values may be null and show as
            // empty cells.
            detailsMap.put(message("Status"), request.getStatus().toString());
            detailsMap.put(message("Host Name"), request.getHostName());
            detailsMap.put(message("IP Address"), request.getIpAddress());
            detailsMap.put(message("Attempt Count"), String.valueOf(request.getAttemptCount()));
            detailsMap.put(message("Registered Node Id"), request.getRegisteredNodeId());
            detailsMap.put(message("Error Message"), request.getErrorMessage());
            detailsMap.put(message("Created"), UiUtils.formatDate(controller, request.getCreateTime()));
            detailsMap.put(message("Last Updated By"), request.getLastUpdateBy());
            detailsMap.put(message("Last Updated"), UiUtils.formatDate(controller, request.getLastUpdateTime()));

            final Grid<String> grid = new Grid<>();
            grid.setSizeFull();
            // Selection is off because rows are only for display.
            grid.setSelectionMode(Grid.SelectionMode.NONE);

            // Sorting this column orders rows by the translated label text.
            grid.addColumn(key -> key).setHeader(message("Name"))
                    .setSortable(true).setResizable(true).setAutoWidth(true).setFlexGrow(0);

            grid.addColumn(key -> detailsMap.get(key)).setHeader(message("Value"))
                    .setResizable(true);

            grid.setItems(detailsMap.keySet());

            add(grid);

            NodesPanel.this.expand(grid);

            Button closeButton = UiUtils.createPrimaryButton(controller.getMessage("Close"));
            closeButton.addClickListener(event -> {
                RegistrationRequestDialog.this.close();
            });

            getFooter().add(closeButton);
        }
    }
}
