/*
 * Fills in the outgoing side of AbstractLoadPanel. It fetches reload statuses and pending reload
 * requests for this engine's node from the data service. It drops the source node column and puts
 * the remaining columns in a fixed order. It adds an info line showing active loads against the
 * allowed maximum, with a link button that opens the parameter editor. Opening a load's batches
 * navigates to the outgoing batches view filtered by load id.
 */
package com.norsator.symmetric.console.ui.screen.manage;

import com.norsator.symmetric.console.ui.common.IUIController;
import com.norsator.symmetric.console.ui.common.UiUtils;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.norsator.symmetric.model.TableReloadRequest;
import org.norsator.symmetric.model.TableReloadStatus;

public class OutgoingLoadPanel extends AbstractLoadPanel {

    private static final long serialVersionUID = 1L;
    
    protected Span infoSpan;
    protected Button linkButton;

    public OutgoingLoadPanel(IUIController controller) {
        super(controller, "The following table shows outgoing initial load activity for nodes."
                + "  Select a load and press the cancel button if you need to cancel it.");    
    }
    
    @Override
    protected boolean isFromOutgoing() {
        // Always true here, marking this panel as the outgoing direction.
        return true;
    }

    @Override
    protected void refresh(BackgroundData data) {
        // With null data the info line keeps its previous text, but the base refresh still runs.
        if (data != null) {
            // infoSpan and linkButton are created in getInfoLayout, which must have run before
            // refresh gets non-null data.
            infoSpan.setText("There are " + data.getActiveLoadCount() + " outgoing loads active out of a maximum of: ");
            linkButton.setText(String.valueOf(data.getMaxLoadCount()));
            // The successGreen class is added once active loads reach the maximum: 4 of 4 adds it,
            // 3 of 4 removes it.
            if (data.getActiveLoadCount() >= data.getMaxLoadCount()) {
                infoSpan.addClassName("successGreen");
            } else {
                infoSpan.removeClassName("successGreen");            
            }
        }
        super.refresh(data);
    }
    
    @Override
    protected HorizontalLayout getInfoLayout() {
        HorizontalLayout infoLayout = new HorizontalLayout();
        infoLayout.setSpacing(false);
        infoSpan = new Span();
        infoSpan.getStyle().set("margin-right", "8px");
        infoLayout.add(infoSpan);
        infoLayout.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, infoSpan);
        // The button starts with empty text; refresh later sets it to the maximum load count.
        linkButton = UiUtils.createLinkButton("");
        linkButton.getStyle().set("margin-bottom", "-2px");
        linkButton.addThemeVariants(ButtonVariant.LUMO_SMALL);
        // The Serializable intersection cast lets the listener be serialized with the component.
        linkButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            // Clicking the count opens the editor for the number-of-loads parameter.
            editNumberOfLoadsParameter();
        });
        infoLayout.add(linkButton);
        return infoLayout;
    }

    @Override
    protected void configureNodeColumns() {
        // The source node column is removed, so the column order below must not refer to the
        // sourceNodeId key.
        grid.removeColumnByKey("sourceNodeId");
        grid.getColumnByKey("targetNodeId").setHeader("Target Node");
    }

    @Override
    protected void orderColumns() {
        // Every key listed must still exist, since getColumnByKey gives null for a missing key.
        grid.setColumnOrder(
                Arrays.asList(
                        grid.getColumnByKey("details"),
                        grid.getColumnByKey("load"),
                        grid.getColumnByKey("targetNodeId"),
                        grid.getColumnByKey("tables"),
                        grid.getColumnByKey("rows"),
                        grid.getColumnByKey("progress"),
                        grid.getColumnByKey("batches"),
                        grid.getColumnByKey("startTime"),
                        grid.getColumnByKey("duration"),
                        grid.getColumnByKey("fullLoad"),
                        grid.getColumnByKey("percentBatch")
                )
        );
    }
    
    @Override
    protected void goToBatchScreen(int loadId, String sourceNodeId) {
        // sourceNodeId is unused; load 7, for example, opens the outgoing batches view with
        // "loadId=7".
        controller.goToView(controller.getMessage("Manage"), controller.getMessage("Outgoing Batches"), "loadId=" + loadId);   
    }
    
    @Override
    protected List<TableReloadStatus> getTableReloadStatus() {
        return controller.getSymmetricEngine().getDataService().getOutgoingTableReloadStatus();
    }

    @Override
    protected List<TableReloadStatus> getActiveTableReloadStatus() {
        return controller.getSymmetricEngine().getDataService().getActiveOutgoingTableReloadStatus();
    }

    @Override
    protected List<TableReloadRequest> getTableReloadRequestToProcess() {
        // Only requests to be processed by this engine's own node id are returned.
        return controller.getSymmetricEngine().getDataService().getTableReloadRequestToProcess(
                controller.getSymmetricEngine().getNodeId());
    }

    @Override
    protected LoadDetail getLoadDetail(TableReloadStatus status) {
        return new LoadDetail(controller, status);
    }

    @Override
    protected String getCancelPrivilege() {
        // The privilege name this panel uses for cancelling a load.
        return "Cancel Outgoing Load";
    }

    @Override
    public String getTitleKey() {
        return "Outgoing Loads";
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_outgoing_loads";
    }
    
}
