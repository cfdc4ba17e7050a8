/*
 * Scheduled job named "Compare" that hands each run to the compare service found among the
 * engine's extension points; its default description is processing compare and repair requests.
 */
package com.norsator.symmetric.job;

import com.norsator.symmetric.console.service.ICompareService;

import de.schlichtherle.util.ObfuscatedString;

import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.job.AbstractJob;
import org.norsator.symmetric.job.JobDefaults;
import org.norsator.util.RandomTimeSlot;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

public class CompareJob extends AbstractJob implements IBuiltInExtensionPoint {
	
	/**
	 * Computed once at class load from the constant array and shared by both constructors.
	 */
	private static final String LOGGER_NAME = new ObfuscatedString(
			new long[] { -9069305574497684794L, 5951051376182127758L,
					-581519527187446145L, -8853556592476929306L, -5691068824508493376L,
					-9219259800889827436L }).toString();	
	
	/**
	 * Sets the base-class fields directly; the random start slot is derived from the node's
	 * external id and the job.random.max.start.time.ms parameter.
	 */
	public CompareJob(ISymmetricEngine engine) {
		this.engine = engine;
		this.jobName = "Compare";
		this.parameterService = engine.getParameterService();
		this.randomTimeSlot = new RandomTimeSlot(parameterService
				.getExternalId(), parameterService
				.getInt("job.random.max.start.time.ms"));
        this.log = LoggerFactory.getLogger(LOGGER_NAME);
	}
	
	public CompareJob(ISymmetricEngine engine, ThreadPoolTaskScheduler taskScheduler) {
		super("Compare", engine, taskScheduler);
        this.log = LoggerFactory.getLogger(LOGGER_NAME);
	}

	public JobDefaults getDefaults() {
		return new JobDefaults().schedule("10000").description("Process compare and repair requests");
	}
	
	@Override
    public void doJob(boolean force) throws Exception {
		// With no engine nothing runs; otherwise the service is looked up again on every run.
		if (engine != null) {
			ICompareService compareService = engine.getExtensionService().getExtensionPoint(ICompareService.class);
			compareService.process();
		}
	}
}
