/*
 * Extension point for monitor checks that each produce a monitor event and declare whether they
 * need the cluster lock.
 */
package com.norsator.symmetric.monitor;

import com.norsator.symmetric.console.model.Monitor;
import com.norsator.symmetric.console.model.MonitorEvent;

import org.norsator.extension.IExtensionPoint;

public interface IMonitorType extends IExtensionPoint {
	public MonitorEvent check(Monitor monitor);
	
	public boolean requiresClusterLock();

	public String getName();
}
