/*
 * Turns the choice of report level or repair into compare requests, saves them and records what
 * was asked for. The constructor builds a radio group of four actions with level 1 preselected.
 * When the wizard finishes, finish() reads the source nodes, target nodes and table choice from
 * the shared wizard context that earlier screens filled in. It calls createNewRequest once for
 * each source and target pair, or once for each pair and selected table, and inserts each request
 * through the compare service. It then logs one console event per pair, closes the wizard and
 * switches to the comparison view.
 */
package com.norsator.symmetric.console.ui.wizard.compare;

import com.norsator.symmetric.console.model.CompareRequest;
import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.TableSelect;
import com.norsator.symmetric.console.service.ICompareService;
import com.norsator.symmetric.console.ui.common.IUIController;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;

import java.util.Date;

import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.model.TriggerRouter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportOrRepairScreen extends AbstractCompareScreen {

    private static final long serialVersionUID = 1L;
    final Logger logger = LoggerFactory.getLogger(getClass());

    private RadioButtonGroup<String> actionOptions;

    /**
     * These four strings are both the labels the user sees and the keys that createNewRequest
     * compares against, so editing a label also changes which branch it selects.
     */
    public static final String OPTION_LEV1 = "Level 1 report whether tables match or not";
    public static final String OPTION_LEV2 = "Level 2 report row counts that match, differ, missing, or extras";
    public static final String OPTION_LEV3 = "Level 3 report differences with insert, update, and delete";
    public static final String OPTION_REP = "Repair data with detailed report";

    /**
     * Field initializers run after the superclass constructor returns, so this reads the compare
     * service from wizardContext as the superclass left it.
     */
    private ICompareService cs = wizardContext.getCompareService();
    
    public ReportOrRepairScreen(final CompareWizard loadDataWizard, final IUIController controller, CompareWizardContext properties) {
        super(loadDataWizard, controller, "Comparison - Report or Repair", null, properties);

        Span actionOptionsSpan = new Span(controller.getMessage("Action to take:"));
        actionOptions = new RadioButtonGroup<>();
        actionOptions.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);
        actionOptions.setItems(OPTION_LEV1, OPTION_LEV2, OPTION_LEV3, OPTION_REP);
        // Level 1 is preselected, so createNewRequest has a chosen action even when the user
        // changes nothing.
        actionOptions.setValue(OPTION_LEV1);

        VerticalLayout vLayout = new VerticalLayout();
        vLayout.setSizeFull();
        vLayout.getStyle().set("padding-bottom", "0");
        vLayout.add(actionOptionsSpan, actionOptions);
        addAndExpand(vLayout);
        setHorizontalComponentAlignment(FlexComponent.Alignment.CENTER, vLayout);
    }

    /**
     * Copies the scales, checksum algorithm, surrogate and chunking settings and the start time
     * from the wizard context. It stamps the current console user and the caller's time as the
     * last update. It then maps the chosen action onto the row-level, repair and script flags.
     */
    private CompareRequest createNewRequest(String sourceNodeId, String targetNodeId, 
            String triggerId, String routerId, Date createTime) {
        CompareRequest newRequest = new CompareRequest();
        newRequest.setSourceNodeId(sourceNodeId);
        newRequest.setTargetNodeId(targetNodeId);
        newRequest.setChecksumAlgorithm(wizardContext.getChecksumAlgorithm());
        newRequest.setCreateTime(createTime);
        newRequest.setDecimalScale(wizardContext.getDecimalScale());
        newRequest.setTimestampScale(wizardContext.getTimestampScale());
        newRequest.setRealScale(wizardContext.getRealScale());
        newRequest.setExcludeSurrogate(wizardContext.isExcludeSurrogate());
        newRequest.setLastUpdateBy(controller.getConsoleUser().getUserId());
        newRequest.setLastUpdateTime(createTime);
        newRequest.setNotBefore(wizardContext.getScheduleTime());
        newRequest.setTriggerId(triggerId);
        newRequest.setRouterId(routerId);
        
        // Level 1 turns off both row-level and repair. Level 2 turns on row-level only. Level 3
        // only sets the script flag and leaves row-level and repair as the new request holds them.
        // Any other value, including the repair option, turns on both row-level and repair.
        if (actionOptions.getValue().equals(OPTION_LEV1)) {
            newRequest.setUseRowLevel(false);
            newRequest.setUseRepair(false);
        } else if (actionOptions.getValue().equals(OPTION_LEV2)){
            newRequest.setUseRowLevel(true);
            newRequest.setUseRepair(false);
        } else if (actionOptions.getValue().equals(OPTION_LEV3)){
            newRequest.setUseScript(true);
        } else {
            newRequest.setUseRowLevel(true);
            newRequest.setUseRepair(true);
        }
        newRequest.setUseInflight(wizardContext.isIgnoreInFlight());
        newRequest.setUseChunking(wizardContext.isUseChunking());
        // Table checksums are used exactly when the context's row-counts level is off.
        newRequest.setUseTableChecksum(!wizardContext.isLevelIsRowCounts());
        return newRequest;
    }
    
    @Override
    public void finish() {
        // One timestamp is shared by every request in this batch, so all of them carry the same
        // create and last-update time.
        Date createTime = new Date();
        String nodeId = controller.getSymmetricEngine().getNodeId();
        // One pass per target and source pair. For example, 2 targets, 1 source and 3 selected
        // tables give 6 inserted requests and 2 console events.
        for (Node target : wizardContext.getTargetNodes()) {
            String eventDetail = null;
            for (Node source : wizardContext.getSourceNodes()) {
                CompareRequest newRequest = null;
                String tableList = "";
                if (wizardContext.isCompareAllTables()) {
                    newRequest = createNewRequest(source.getNodeId(), target.getNodeId(), "ALL", "ALL", createTime);
                    cs.insertCompareRequest(newRequest);
                    eventDetail = "ALL tables";
                } else {
                    eventDetail = wizardContext.getTablesSelected().size() + " tables";
                    for (TableSelect select : wizardContext.getTablesSelected()) {
                        TriggerRouter triggerRouter = select.getTriggerRouter();
                        newRequest = createNewRequest(source.getNodeId(), target.getNodeId(), triggerRouter.getTriggerId(), triggerRouter.getRouterId(), createTime);
                        cs.insertCompareRequest(newRequest);
                        // Builds the table suffix for the event text. For trigger ids a and b it
                        // gives ", tables=a, b". It stays empty in the all-tables case.
                        tableList += (tableList.length() == 0 ? ", tables=" : ", ") + triggerRouter.getTriggerId();
                    }
                }
                // The settings come from the last request built for this pair. All requests for a
                // pair are built from the same context values and differ only in trigger and
                // router ids.
                eventDetail += 
                        ", notBefore=" + newRequest.getNotBefore() +
                        ", decimalScale=" + newRequest.getDecimalScale() +
                        ", timestampScale=" + newRequest.getTimestampScale() +
                        ", realScale=" + newRequest.getRealScale() +
                        ", checksumAlgo=" + newRequest.getChecksumAlgorithm() +
                        ", useInflight=" + newRequest.isUseInflight() +
                        ", useRowLevel=" + newRequest.isUseRowLevel() +
                        ", useChunking=" + newRequest.isUseChunking() +
                        ", useScript=" + newRequest.isUseScript() +
                        ", useRepair=" + newRequest.isUseRepair() +
                        tableList;
                controller.getConsoleEventService().addEvent(new ConsoleEvent(
                        controller.getConsoleUser().getUserId(), "Compare Requested",
                        nodeId, nodeId, target.getNodeId(), eventDetail));
            }
        }
        // The wizard is closed before navigation, so the comparison view opens without the dialog
        // on top of it.
        getCompareWizard().close();
        controller.goToView(controller.getMessage("Manage"), 
                controller.getMessage("Comparison"), "compareWizard");
    }

    @Override
    public boolean isFinishVisible() {
        return true;
    }

    @Override
    public boolean isFinishEnabled() {
        return true;
    }

    @Override
    public boolean isLastVisible() {
        return true;
    }

    @Override
    public boolean isLastEnabled() {
        return true;
    }

    @Override
    public boolean last() {
        return true;
    }
}
