/*
 * Configures the shared load panel for incoming initial loads. It supplies incoming reload
 * statuses and the reload requests whose target is the local node, removes the target node column,
 * relabels the source node column, and fixes the column order. Details open an IncomingLoadDetail,
 * and the batch link opens the Incoming Batches view filtered by load and source node. It supplies
 * no info layout, and isFromOutgoing returns false.
 */
package com.norsator.symmetric.console.ui.screen.manage;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import java.util.Arrays;
import java.util.List;

import org.norsator.symmetric.model.TableReloadRequest;
import org.norsator.symmetric.model.TableReloadStatus;

public class IncomingLoadPanel extends AbstractLoadPanel {

    private static final long serialVersionUID = 1L;

    public IncomingLoadPanel(IUIController appUserController) {
        super(appUserController,
                "The following table shows incoming initial load activity for nodes.  Select a load and press the cancel button if you need to cancel it.");
    }

    @Override
    protected HorizontalLayout getInfoLayout() {
        return null;
    }

    @Override
    protected boolean isFromOutgoing() {
        return false;
    }

    @Override
    protected void configureNodeColumns() {
        // Requests are fetched with the local node as target, so only the source node column is
        // kept, under a new header.
        grid.removeColumnByKey("targetNodeId");
        grid.getColumnByKey("sourceNodeId").setHeader("Source Node");
    }

    @Override
    protected void orderColumns() {
        // The order leaves out targetNodeId, which configureNodeColumns removes.
        grid.setColumnOrder(Arrays.asList(grid.getColumnByKey("details"),
                grid.getColumnByKey("load"), grid.getColumnByKey("sourceNodeId"),
                grid.getColumnByKey("tables"), grid.getColumnByKey("rows"),
                grid.getColumnByKey("progress"), grid.getColumnByKey("batches"),
                grid.getColumnByKey("startTime"), grid.getColumnByKey("duration"),
                grid.getColumnByKey("fullLoad"), grid.getColumnByKey("percentBatch")));
    }

    @Override
    protected void goToBatchScreen(int loadId, String sourceNodeId) {
        // Filters are passed as key=value strings; load 7 from node corp gives "loadId=7" and
        // "nodeId=corp".
        controller.goToView(controller.getMessage("Manage"),
                controller.getMessage("Incoming Batches"), "loadId=" + loadId,
                "nodeId=" + sourceNodeId);
    }

    @Override
    protected List<TableReloadStatus> getTableReloadStatus() {
        return controller.getSymmetricEngine().getDataService().getIncomingTableReloadStatus();
    }

    @Override
    protected List<TableReloadStatus> getActiveTableReloadStatus() {
        return controller.getSymmetricEngine().getDataService().getActiveIncomingTableReloadStatus();
    }

    @Override
    protected List<TableReloadRequest> getTableReloadRequestToProcess() {
        // Only requests whose target is this engine's node are returned.
        return controller.getSymmetricEngine().getDataService()
                .getTableReloadRequestToProcessByTarget(
                        controller.getSymmetricEngine().getNodeId());
    }

    @Override
    protected LoadDetail getLoadDetail(TableReloadStatus status) {
        return new IncomingLoadDetail(controller, status);
    }

    @Override
    protected String getCancelPrivilege() {
        return "Cancel Incoming Load";
    }
    
    @Override
    public String getTitleKey() {
        return "Incoming Loads";
    }
    
    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_incoming_loads";
    }

}
