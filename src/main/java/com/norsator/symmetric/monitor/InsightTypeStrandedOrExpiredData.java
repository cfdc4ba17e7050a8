/*
 * Reports rows purged as stranded or expired on this node over the last four hours and offers to
 * raise routing.stale.dataid.gap.time.ms. check sums the host statistics into the event value and,
 * when that sum is above zero, attaches a JSON recommendation with one option. approve applies
 * that option by adding 1200000 ms (the 20 minutes named in the option) to the current value and
 * logs a console event. The engine field is set through setSymmetricEngine and must be set before
 * check or approve runs.
 */
package com.norsator.symmetric.monitor;

import com.norsator.symmetric.console.model.ConsoleEvent;
import com.norsator.symmetric.console.model.Monitor;
import com.norsator.symmetric.console.model.MonitorEvent;
import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.console.ui.common.UiUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.DateUtils;
import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.model.Node;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.symmetric.statistic.HostStats;

public class InsightTypeStrandedOrExpiredData implements IInsightType, IBuiltInExtensionPoint, ISymmetricEngineAware {

    private ISymmetricEngine engine;

    @Override
    public MonitorEvent check(Monitor monitor) {
        MonitorEvent event = new MonitorEvent();

        // The two counts are kept apart so the description can name each kind, and they are summed
        // only afterwards for the event value.
        int strandedDataCount = 0;
        int expiredDataCount = 0;
        // The window runs from four hours before now until now, for this engine's node only, and
        // each HostStats row in it adds its purged counts.
        for (HostStats stats : engine.getStatisticService().getHostStatsForPeriod(
                new Date(System.currentTimeMillis() - (4 * DateUtils.MILLIS_PER_HOUR)), new Date(),
                engine.getNodeId())) {
            // count rows purged over the last 4 hours
            strandedDataCount += stats.getPurgedStrandedDataRows();
            expiredDataCount += stats.getPurgedExpiredDataRows();
        }

        int totalCount = strandedDataCount + expiredDataCount;
        event.setValue(totalCount);
        // A zero total leaves the details unset, so the event carries only the value.
        if (totalCount > 0) {
            // The sentence is built in pieces so that a zero count is left out: 3 stranded and 0
            // expired gives "The Purge Outgoing job detected 3 rows of stranded data.", while 1
            // and 2 gives "...1 row of stranded data and 2 rows of expired data."
            String problemDescription = "The Purge Outgoing job detected ";
            if (strandedDataCount == 1) {
                problemDescription += "1 row of stranded data ";
            } else if (strandedDataCount > 1) {
                problemDescription += strandedDataCount + " rows of stranded data ";
            }
            if (strandedDataCount > 0 && expiredDataCount > 0) {
                problemDescription += "and ";
            }
            if (expiredDataCount == 1) {
                problemDescription += "1 row of expired data";
            } else if (expiredDataCount > 1) {
                problemDescription += expiredDataCount + " rows of expired data";
            }
            // trim drops the trailing space left when only stranded data was counted, before the
            // period is added.
            problemDescription = problemDescription.trim() + ".";
            String actionDescription = "Increase the routing.stale.dataid.gap.time.ms parameter.";
            Recommendation recommendation = new Recommendation(problemDescription, actionDescription, true);
            List<Recommendation.Option> options = new ArrayList<Recommendation.Option>();
            options.add(recommendation.new Option(1,
                    "Increase the routing.stale.dataid.gap.time.ms parameter by 20 minutes"));
            recommendation.setOptions(options);
            event.setDetails(UiUtils.getMonitorEventGson().toJson(recommendation));
        }

        return event;
    }

    @Override
    public boolean approve(MonitorEvent event, Recommendation recommendation) {
        IParameterService parameterService = engine.getParameterService();
        Node identity = engine.getNodeService().findIdentity();
        // Falls back to 1200000 when the parameter has no value, so a first approval with no
        // setting saves 2400000.
        int currentValue = parameterService.getInt("routing.stale.dataid.gap.time.ms", 1200000);
        String userId = event.getApprovedBy();
        // The new value is saved under this node's external ID and node group, with the approving
        // user recorded.
        parameterService.saveParameter(identity.getExternalId(), identity.getNodeGroupId(),
                "routing.stale.dataid.gap.time.ms", currentValue + 1200000, userId);
        IConsoleEventService consoleEventService = engine.getExtensionService().getExtensionPoint(
                IConsoleEventService.class);
        String nodeId = engine.getNodeId();
        consoleEventService.addEvent(new ConsoleEvent(userId, "Edit Parameter", nodeId, nodeId, null,
                "routing.stale.dataid.gap.time.ms"));
        return true;
    }

    @Override
    public String getName() {
        return "strandedOrExpiredData";
    }

    @Override
    public boolean requiresClusterLock() {
        return true;
    }

    @Override
    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.engine = engine;
    }

}
