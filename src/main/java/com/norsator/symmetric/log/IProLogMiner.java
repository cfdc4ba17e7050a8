/*
 * Adds to ILogMiner the setter for the per-table log-trigger map that a miner filters entries
 * against.
 */
package com.norsator.symmetric.log;

import java.util.Map;

import org.norsator.datasource.common.ILogMiner;

public interface IProLogMiner extends ILogMiner {

    public void setLogTriggerMap(Map<String, LogTrigger> logTriggerMap);
}
