/*
 * Counts java.lang.OutOfMemoryError matches in the wrapper log over the past day and reports that
 * count as the monitor value. Each check builds a fresh log inspection request starting at the
 * current time minus one day and hands it to LogInspectorHelper, so no state is kept between
 * checks.
 */
package com.norsator.symmetric.monitor;

import com.norsator.symmetric.console.model.Monitor;
import com.norsator.symmetric.console.model.MonitorEvent;
import com.norsator.symmetric.util.LogInspectorHelper;
import com.norsator.symmetric.util.LogInspectorRequest;
import com.norsator.symmetric.util.LogInspectorResult;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.norsator.extension.IBuiltInExtensionPoint;

public class MonitorTypeJvmOutOfMemory extends AbstractMonitorType implements IBuiltInExtensionPoint {

    /**
     * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000, small enough for the int
     * arithmetic not to overflow before widening to long.
     */
    protected static final long LAST_24_HOURS = 1000 * 60 * 60 * 24;

    protected final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    public MonitorEvent check(Monitor monitor) {
        MonitorEvent event = new MonitorEvent();        
        LogInspectorResult result = LogInspectorHelper.inspect(new LogInspectorRequest(LogInspectorRequest.LogType.WRAPPER, new Date(System.currentTimeMillis()-LAST_24_HOURS), null, 
                "java.lang.OutOfMemoryError", 0l));
        // An unsuccessful inspection reports 0, the same value as a successful one that found no
        // errors.
        event.setValue(result.isSuccessful() ? result.getMatches() : 0);   
        return event;
    }

    @Override
    public String getName() {
        return "jvmOutOfMemoryMonitor";
    }
    
    @Override
    public boolean requiresClusterLock() {
        return false;
    }

}
