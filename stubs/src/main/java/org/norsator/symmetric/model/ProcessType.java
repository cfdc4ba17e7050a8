// Stand-in for the host engine's data type: the kinds of process the statistic manager keeps track of.
package org.norsator.symmetric.model;

public enum ProcessType {

    ANY("<Any>"), PUSH_JOB_EXTRACT("Database Push Extract"), PUSH_JOB_TRANSFER("Database Push Transfer"),
    PULL_JOB_TRANSFER("Database Pull Transfer"), PULL_JOB_LOAD("Database Pull Load"),
    PUSH_HANDLER_TRANSFER("Service Database Push Transfer"), PUSH_HANDLER_LOAD("Service Database Push Load"),
    PULL_HANDLER_EXTRACT("Service Database Pull Extract"), PULL_HANDLER_TRANSFER("Service Database Pull Transfer"),
    ROUTER_JOB("Routing"), ROUTER_READER("Routing Reader"), GAP_DETECT("Gap Detection"),
    INSERT_LOAD_EVENTS("Inserting Load Events"), INITIAL_LOAD_EXTRACT_JOB("Initial Load Extractor"),
    FILE_SYNC_TRACKER("File Sync Tracker"), FILE_SYNC_PULL_JOB("File Sync Pull"),
    FILE_SYNC_PUSH_JOB("File Sync Push"), PURGE_JOB_OUTGOING("Purge Outgoing"),
    PURGE_JOB_INCOMING("Purge Incoming"), PURGE_JOB_STATS("Purge Statistics"), SYNC_TRIGGERS("Sync Triggers"),
    LOG_MINER_JOB("Log Miner"), COMPARE("Compare"), MONITOR("Monitor");

    private final String description;

    ProcessType(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }
}
