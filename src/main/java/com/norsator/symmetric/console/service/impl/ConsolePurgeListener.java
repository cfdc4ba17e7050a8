/*
 * Lets the engine's purge runs also purge console data: each purge call returns the sum of rows
 * removed from table stats, console events and console users. The three services are looked up
 * from the extension service on first use and kept in fields, so setSymmetricEngine must be called
 * before any purge.
 */
package com.norsator.symmetric.console.service.impl;

import com.norsator.symmetric.console.service.IConsoleEventService;
import com.norsator.symmetric.console.service.IConsoleUserService;
import com.norsator.symmetric.console.service.IProConsoleService;

import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.IPurgeListener;
import org.norsator.symmetric.ext.ISymmetricEngineAware;

public class ConsolePurgeListener implements IBuiltInExtensionPoint, IPurgeListener, ISymmetricEngineAware{

    private ISymmetricEngine engine;
    
    private IConsoleEventService consoleEventService;
    
    private IConsoleUserService consoleUserService;
    
    private IProConsoleService proConsoleService;
    
    /**
     * Each field is looked up only while it is still null, so a service once found is reused by
     * later purges.
     */
    public long purgeOutgoing(boolean force) {
        if (consoleEventService == null) {
            consoleEventService = getConsoleEventService();
        }
        if (consoleUserService == null) {
            consoleUserService = getConsoleUserService();
        }
        if (proConsoleService == null) {
            proConsoleService = getProConsoleService();
        }
        // Table stats are purged first, then events, then users, and the sum is the total row
        // count reported back.
        return proConsoleService.purgeTableStats() + 
                consoleEventService.purgeEvents() + consoleUserService.purgeUsers();
    }
    
    public long purgeIncoming(boolean force) {
        if (consoleEventService == null) {
            consoleEventService = getConsoleEventService();
        }
        if (consoleUserService == null) {
            consoleUserService = getConsoleUserService();
        }
        if (proConsoleService == null) {
            proConsoleService = getProConsoleService();
        }
        // Does the same lookups and returns the same sum as purgeOutgoing.
        return proConsoleService.purgeTableStats() + 
                consoleEventService.purgeEvents() + consoleUserService.purgeUsers();
    }
    
    public void setSymmetricEngine(ISymmetricEngine engine) {
        this.engine = engine;
    }
    
    /**
     * Each getter queries the extension service again on every call; only the purge methods keep
     * the result.
     */
    public IConsoleEventService getConsoleEventService() {
        return engine.getExtensionService().getExtensionPoint(
                com.norsator.symmetric.console.service.IConsoleEventService.class);
    }
    
    public IConsoleUserService getConsoleUserService() {
        return engine.getExtensionService().getExtensionPoint(
                com.norsator.symmetric.console.service.IConsoleUserService.class);
    }
    
    public IProConsoleService getProConsoleService() {
        return engine.getExtensionService().getExtensionPoint(
                com.norsator.symmetric.console.service.IProConsoleService.class);
    }   
}
