/*
 * Reports how full the disk holding the engine's temp directory is, as a whole percentage.
 * setSymmetricEngine stores that directory and must run before check, which reads the usable and
 * total space again on every call.
 */
package com.norsator.symmetric.monitor;

import com.norsator.symmetric.console.model.Monitor;
import com.norsator.symmetric.console.model.MonitorEvent;

import java.io.File;

import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.ext.ISymmetricEngineAware;

public class MonitorTypeDisk implements IMonitorType, ISymmetricEngineAware, IBuiltInExtensionPoint {

    protected File tempDirectory;

    @Override
    public String getName() {
        return "disk";
    }

    @Override
    public MonitorEvent check(Monitor monitor) {
        MonitorEvent event = new MonitorEvent();
        // Percent used is 100 times one minus usable over total, truncated toward zero: 25 GB
        // usable of 100 GB gives (1 - 0.25) * 100 = 75; if both sizes come back 0 the division
        // yields NaN, which the cast to long turns into 0.
        long currentValue = (long) ((1 - ((double) tempDirectory.getUsableSpace() / (double) tempDirectory
                .getTotalSpace())) * 100);
        event.setValue(currentValue);
        return event;
    }

    @Override
    public boolean requiresClusterLock() {
        return false;
    }

    public void setSymmetricEngine(ISymmetricEngine engine) {        
        tempDirectory = new File(engine.getParameterService().getTempDirectory());
    }

}
