package com.norsator.symmetric.console.service;

import org.norsator.extension.IExtensionPoint;

/**
 * Run by the data refresh job: sends a data refresh for the table routings that ask for one.
 */
public interface IProDataRefreshService extends IExtensionPoint {

    public void process();
}
