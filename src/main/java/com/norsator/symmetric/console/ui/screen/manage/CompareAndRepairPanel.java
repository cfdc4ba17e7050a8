/*
 * Compare-and-repair version of AbstractComparePanel, supplying its description, title,
 * documentation anchor, cancel privilege, grid column setup and the status lists it shows.
 * Statuses come from the ICompareService extension point of the engine. getAllCompareStatuses
 * merges stored compare statuses with pending ones built from unprocessed, uncancelled compare
 * requests.
 */
package com.norsator.symmetric.console.ui.screen.manage;

import com.norsator.symmetric.console.model.CompareRequest;
import com.norsator.symmetric.console.model.CompareStatus;
import com.norsator.symmetric.console.model.CompareTableStatus;
import com.norsator.symmetric.console.service.ICompareService;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CompareAndRepairPanel extends AbstractComparePanel {

    private static final long serialVersionUID = 1L;

    protected Span infoSpan;
    protected Button linkButton;

    public CompareAndRepairPanel(IUIController controller) {
        super(controller, "Compare, report, and repair data between one or more nodes.");
    }

    /**
     * Stores the empty span in infoSpan so it can be filled after creation; the right margin
     * separates it from what follows in the row.
     */
    @Override
    protected HorizontalLayout getInfoLayout() {

        HorizontalLayout infoLayout = new HorizontalLayout();
        infoLayout.setSpacing(false);

        infoSpan = new Span();
        infoSpan.getStyle().set("margin-right", "8px");
        infoLayout.add(infoSpan);
        infoLayout.setVerticalComponentAlignment(FlexComponent.Alignment.CENTER, infoSpan);

        return infoLayout;
    }

    /**
     * Tells the base class this panel works on the outgoing side.
     */
    @Override
    protected boolean isFromOutgoing() {
        return true;
    }

    /**
     * Drops the source node id, compare id and request columns and relabels two others.
     */
    @Override
    protected void configureNodeColumns() {
        grid.removeColumnByKey("sourceNodeId");
        grid.removeColumnByKey("compareId");
        grid.removeColumnByKey("compareRequest");
        grid.getColumnByKey("targetNodeId").setHeader("Target Node");
        grid.getColumnByKey("createTime").setHeader("Created");
    }

    @Override
    protected void orderColumns() {
        grid.setColumnOrder(Arrays.asList(grid.getColumnByKey("details"), grid.getColumnByKey("id"),
                grid.getColumnByKey("sourceNode"), grid.getColumnByKey("targetNodeId"), grid.getColumnByKey("tables"),
                grid.getColumnByKey("progress"), grid.getColumnByKey("startTime"),
                grid.getColumnByKey("createTime"), grid.getColumnByKey("duration")));
    }

    @Override
    protected String getCancelPrivilege() {
        return "Cancel Outgoing Load";
    }

    @Override
    public String getTitleKey() {
        return "Compare and Repair";
    }

    @Override
    public String getDocAnchor() {
        return "/doc/html/user-guide.html#_outgoing_loads";
    }

    /**
     * Appends to the list returned by the service, so that list must be modifiable. Requests are
     * grouped by "source|target"; the first uncancelled request of a pair creates a pending status
     * copying its times, user and request. Example: three requests A to B with trigger ids ALL, t1
     * and t2 give one status whose tablesRequested grows by 2.
     */
    @Override
    protected List<CompareStatus> getAllCompareStatuses() {
        ICompareService service = controller.getSymmetricEngine().getExtensionService()
                .getExtensionPoint(ICompareService.class);     
        List<CompareStatus> compareStatuses = service.findAllCompareStatuses();
        
        List<CompareRequest> cr = service.findUnprocessedCompareRequests();

        // Add one pending status per source/target node pair of unprocessed requests
        Map<String, CompareStatus> uniqRequests = new HashMap<String, CompareStatus>();
        for (CompareRequest c : cr) {
            if (!c.isCancelled()) {
                String key = c.getSourceNodeId() + "|" + c.getTargetNodeId();
                CompareStatus cs = uniqRequests.get(key);
                if (cs == null) {
                    cs = new CompareStatus();
                    cs.setCreateTime(c.getCreateTime());
                    cs.setLastUpdateBy(c.getLastUpdateBy());
                    cs.setLastUpdateTime(c.getLastUpdateTime());
                    cs.setSourceNodeId(c.getSourceNodeId());
                    cs.setTargetNodeId(c.getTargetNodeId());
                    cs.setCompareRequest(c);
                    uniqRequests.put(key, cs);
                    compareStatuses.add(cs);
                }

                // An "ALL" request adds no table count, so a pair with only that request keeps the
                // default tablesRequested.
                if (!c.getTriggerId().equals("ALL")) {
                    cs.setTablesRequested(cs.getTablesRequested() + 1);
                }
            }
        }

        return compareStatuses;
    }

    /**
     * Unlike the full list, no pending statuses from unprocessed requests are added here.
     */
    @Override
    protected List<CompareStatus> getActiveCompareStatuses() {
        ICompareService service = controller.getSymmetricEngine().getExtensionService()
                .getExtensionPoint(ICompareService.class);
        return service.findActiveCompareStatuses();
    }

    @Override
    protected TableStatusDetail getTableStatusDetail(List<CompareTableStatus> statuses, CompareStatus compareStatus,
            ICompareService cs) {
        return new TableStatusDetail(controller, compareStatus, statuses, cs);
    }
}
