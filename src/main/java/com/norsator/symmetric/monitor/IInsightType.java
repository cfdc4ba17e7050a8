/*
 * Adds an approval step to monitor types, applying a chosen recommendation for an event.
 */
package com.norsator.symmetric.monitor;

import com.norsator.symmetric.console.model.MonitorEvent;

public interface IInsightType extends IMonitorType {
    public boolean approve(MonitorEvent event, Recommendation recommendation);
}
