/*
 * Extension point for recording console events, reading them back through filter criteria, and
 * purging old ones. ConsoleEventService implements it, and ConsolePurgeListener adds the count
 * from purgeEvents to its total.
 */
package com.norsator.symmetric.console.service;

import com.norsator.symmetric.console.model.ConsoleEvent;

import java.util.List;

import org.norsator.extension.IExtensionPoint;
import org.norsator.symmetric.service.FilterCriterion;

public interface IConsoleEventService extends IExtensionPoint {

    public void addEvent(ConsoleEvent event);

    public List<ConsoleEvent> getEvents(List<FilterCriterion> filter);
    
    public long purgeEvents();
}
