/*
 * Scheduled job named "Data Refresh" that runs the data refresh service from the engine's
 * extension points. By default it is disabled and scheduled once a day.
 */
package com.norsator.symmetric.job;

import com.norsator.symmetric.console.service.IProDataRefreshService;

import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.job.AbstractJob;
import org.norsator.symmetric.job.JobDefaults;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

public class DataRefreshJob extends AbstractJob implements IBuiltInExtensionPoint {
	
    /**
     * Names of the refresh kinds: comparing differences, a full refresh, or automatic choice.
     */
    public final static String DATA_REFRESH_TYPE_COMPARE = "differences";
    public final static String DATA_REFRESH_TYPE_FULL = "full";
    public final static String DATA_REFRESH_TYPE_AUTO = "auto";
   
    public DataRefreshJob(ISymmetricEngine engine) {
        this.engine = engine;
        this.jobName = "Data Refresh";
        this.parameterService = engine.getParameterService();
    }
    
    public DataRefreshJob(ISymmetricEngine engine, ThreadPoolTaskScheduler taskScheduler) {
    	super("Data Refresh", engine, taskScheduler);
    }

	public JobDefaults getDefaults() {
		// The six-field cron expression fires at midnight every day once the job is enabled.
		return new JobDefaults().enabled(false).schedule("0 0 0 * * *").description("Sends a data refresh for any table routing configurations that specify it.");
	}
	
	@Override
    protected void doJob(boolean force) throws Exception {
        // Without an engine the run does nothing; the service is fetched on every run.
        if (engine != null) {
        	IProDataRefreshService dataRefreshService = engine.getExtensionService().getExtensionPoint(IProDataRefreshService.class);
        	dataRefreshService.process();
        }
    }
}
