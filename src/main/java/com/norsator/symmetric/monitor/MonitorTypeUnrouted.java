/*
 * Reports the router service's count of unrouted data as the monitor value. The router service is
 * captured when the engine is injected, so setSymmetricEngine must run before check.
 */
package com.norsator.symmetric.monitor;

import com.norsator.symmetric.console.model.Monitor;
import com.norsator.symmetric.console.model.MonitorEvent;

import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.service.IRouterService;

public class MonitorTypeUnrouted implements IMonitorType, ISymmetricEngineAware, IBuiltInExtensionPoint {

    protected IRouterService routerService;

    @Override
    public String getName() {
        return "dataUnrouted";
    }

    @Override
    public MonitorEvent check(Monitor monitor) {
        MonitorEvent event = new MonitorEvent();
        event.setValue(routerService.getUnroutedDataCount());
        return event;
    }

    @Override
    public boolean requiresClusterLock() {
        // Unlike the disk monitor, this check asks for the cluster lock, so a caller that honours
        // the flag takes the lock before counting.
        return true;
    }

    public void setSymmetricEngine(ISymmetricEngine engine) {        
        routerService = engine.getRouterService();
    }
}
