/*
 * Turns form-key-limit messages from the engine's summarized logs into a recommendation, and
 * applies the approved one. Only log entries newer than the monitor's last approval time count.
 * check first looks for an error saying the limit cannot be reduced any further. If it finds one,
 * the event value is 2 and the advice names the groups this node pulls from. Otherwise it takes
 * the smallest limit named in reduction warnings and, when that is below transport.max.form.keys,
 * emits value 1 with three approvable options; if not, it emits value 0. approve saves the chosen
 * value and logs a console event; setSymmetricEngine must run first.
 */
package com.norsator.symmetric.monitor;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.Monitor;
import com.norsator.symmetric.console.model.MonitorEvent;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.console.service.IMonitorService;
import com.norsator.symmetric.console.ui.common.UiUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.model.NodeGroupLink;
import org.norsator.symmetric.model.NodeGroupLinkAction;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.symmetric.util.LogSummaryAppenderUtils;
import org.norsator.util.LogSummary;

public class InsightTypeFormKeys implements IInsightType, IBuiltInExtensionPoint, ISymmetricEngineAware {
    
    private ISymmetricEngine engine;
    
    private IParameterService parameterService;
    
    public MonitorEvent check(Monitor monitor) {
        MonitorEvent event = new MonitorEvent();
        
        // Stays true unless a recent "cannot be reduced any further" error is found; it selects
        // between the warning scan and the value-2 branch.
        boolean canReduceParameter = true;
        // Entries whose most recent time is not after this last approval time are ignored, so
        // messages seen before an earlier approval do not raise the insight again.
        Date notBefore = engine.getExtensionService().getExtensionPoint(IMonitorService.class)
                .getLastApprovalTime(monitor.getMonitorId(), this.getName());
        String engineName = engine.getEngineName();
        
        for (LogSummary logSummary : LogSummaryAppenderUtils.getLogSummaryErrors(engineName)) {
            String message = logSummary.getMessage();
            if (notBefore.before(new Date(logSummary.getMostRecentTime())) && message != null &&
                    message.contains("The form key limit of") && message.endsWith("cannot be reduced any further.")) {
                canReduceParameter = false;
                // One matching error is enough to take the value-2 branch.
                break;
            }
        }

        String groupId = parameterService.getNodeGroupId();
        // Zero means no matching warning was seen; otherwise it holds the smallest limit parsed so
        // far.
        int reducedFormKeyLimit = 0;
        if (canReduceParameter) {
            for (LogSummary logSummary : LogSummaryAppenderUtils.getLogSummaryWarnings(engineName)) {
                String message = logSummary.getMessage();
                if (notBefore.before(new Date(logSummary.getMostRecentTime())) && message != null &&
                        message.contains("form key limit") && message.endsWith(" during the next attempt.")) {
                    int formKeyLimitFromMessage;
                
                    if (message.contains("of 50000")) {
                        formKeyLimitFromMessage = 50000;
                    } else { 
                        // Takes the last word before the suffix, e.g. "... to 25000 during the
                        // next attempt." gives "25000"; a non-numeric last word makes parseInt
                        // throw out of check.
                        formKeyLimitFromMessage = Integer.parseInt(StringUtils.substringAfterLast(
                                StringUtils.removeEnd(message, " during the next attempt."), " "));
                    }
    
                    // Keeps the minimum, e.g. warnings naming 25000 then 12500 leave 12500.
                    if (reducedFormKeyLimit == 0 || formKeyLimitFromMessage < reducedFormKeyLimit) {
                        reducedFormKeyLimit = formKeyLimitFromMessage;
                    }
                }
            }
    
            int maxFormKeys = parameterService.getInt("transport.max.form.keys");
            // Example: reduced limit 12500 and parameter 50000 give value 1; a parameter already
            // at or below 12500 gives value 0.
            if (reducedFormKeyLimit > 0 && reducedFormKeyLimit < maxFormKeys) {
                event.setValue(1);
                String problemDescription = String.format("Batch acknowledgments were failing due to too many form keys. "
                        + "SymmetricDS resolved the issue by temporarily reducing the number of form keys to %d.", reducedFormKeyLimit);
                String actionDescription = String.format("Permanently resolve the issue by reducing the %s parameter.", 
                        "transport.max.form.keys");
                // The true flag marks the recommendation as approvable, which approve requires
                // before it changes anything.
                Recommendation recommendation = new Recommendation(problemDescription, actionDescription, true);
                List<Recommendation.Option> options = new ArrayList<Recommendation.Option>();
                // Option numbers 1, 2 and 3 match the node, group and global branches in approve,
                // and each carries the same reduced limit as its value.
                options.add(recommendation.new Option(1, String.format(
                        "Reduce the %s parameter to %d for the '%s' node.", "transport.max.form.keys", 
                        reducedFormKeyLimit, engineName), reducedFormKeyLimit));
                options.add(recommendation.new Option(2, String.format(
                        "Reduce the %s parameter to %d for the '%s' group.", "transport.max.form.keys",
                        reducedFormKeyLimit, groupId), reducedFormKeyLimit));
                options.add(recommendation.new Option(3, String.format(
                        "Reduce the %s parameter to %d for all nodes.", "transport.max.form.keys", 
                        reducedFormKeyLimit), reducedFormKeyLimit));
                recommendation.setOptions(options);
                event.setDetails(UiUtils.getMonitorEventGson().toJson(recommendation));
            } else {
                event.setValue(0);
            }
        } else {
            // Value 2 marks the case where reduction failed; its recommendation is not approvable.
            event.setValue(2);
            List<String> sourceGroupIdList = new ArrayList<String>();
            
            for (NodeGroupLink groupLink : engine.getConfigurationService().getNodeGroupLinks(false)) {                
                // Collects the source groups of links that target this node's group with a W data
                // event action.
                if (groupLink.getDataEventAction().equals(NodeGroupLinkAction.W) && 
                        groupLink.getTargetNodeGroupId().equals(groupId)) {
                    sourceGroupIdList.add(groupLink.getSourceNodeGroupId());
                }
            }
            
            String problemDescription = "Batch acknowledgments are failing due to too many form keys. "
                    + "SymmetricDS attempted to resolve the issue by reducing the number of form keys "
                    + "but was unsuccessful.";
            String actionDescription;
            
            // Names one group, lists several, or falls back to this engine's name when no such
            // link exists.
            if (!sourceGroupIdList.isEmpty()) {
                if (sourceGroupIdList.size() == 1) {
                    actionDescription = String.format("Increase the form key limit for incoming requests on the "
                            + "node(s) in the '%s' group.", sourceGroupIdList.get(0));
                } else {
                    actionDescription = "Increase the form key limit for incoming requests on the nodes in the following "
                            + "groups: " + sourceGroupIdList + ".";
                }
            } else {
                actionDescription = String.format("Increase the form key limit for incoming requests on the "
                        + "node(s) that the '%s' node pulls from.", engineName);
            }

            Recommendation recommendation = new Recommendation(problemDescription, actionDescription, false);
            event.setDetails(UiUtils.getMonitorEventGson().toJson(recommendation));
        }
        
        return event;
    }

    /**
     * Only approvable recommendations change a parameter. The event's approved option picks the
     * scope: option 1 saves for this node's external id and group, and option 2 saves for "ALL" in
     * this node's group. True is returned even when nothing was saved.
     */
    public boolean approve(MonitorEvent event, Recommendation recommendation) {
        if (recommendation.isCanApprove()) {
            int approvedOption = event.getApprovedOption();
            String userId = event.getApprovedBy();

            if (approvedOption == 1) {
                parameterService.saveParameter(parameterService.getExternalId(), 
                        parameterService.getNodeGroupId(), 
                        "transport.max.form.keys", 
                        recommendation.getOptionValue(1), userId);
            } else if (approvedOption == 2) {
                parameterService.saveParameter("ALL", parameterService.getNodeGroupId(), 
                        "transport.max.form.keys", 
                        recommendation.getOptionValue(2), userId);
            } else {
                // Any option other than 1 or 2 saves the parameter without external id or group,
                // using option 3's value.
                parameterService.saveParameter("transport.max.form.keys", 
                        recommendation.getOptionValue(3), userId);
            }
                
            IConsoleEventService consoleEventService = engine.getExtensionService().
                    getExtensionPoint(IConsoleEventService.class);
            String nodeId = engine.getNodeId();
            // Records the change with the approving user, using this node's id as both node ids.
            consoleEventService.addEvent(new ConsoleEvent(userId, "Edit Parameter", 
                    nodeId, nodeId, null, "transport.max.form.keys"));
            
        }
        
        return true;
    }

    public String getName() {
        return "formKeys";
    }

    public boolean requiresClusterLock() {
        return false;
    }

    /**
     * Caches the parameter service, so this must be called before check or approve.
     */
    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.engine = engine;
        parameterService = engine.getParameterService();
    }

}
