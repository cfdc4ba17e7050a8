package com.norsator.symmetric.util;

import java.util.Date;

/**
 * A search of a log file: which log, the time range (either end may be open), the text to look
 * for and how many matches to stop at (0 or less for all).
 */
public class LogInspectorRequest {

    public enum LogType {
        WRAPPER
    }

    private LogType logType;
    private Date startDate;
    private Date endDate;
    private String searchString;
    private long limitMatches;

    public LogInspectorRequest(LogType logType, Date startDate, Date endDate, String searchString, long limitMatches) {
        this.logType = logType;
        this.startDate = startDate;
        this.endDate = endDate;
        this.searchString = searchString;
        this.limitMatches = limitMatches;
    }

    public LogType getLogType() { return logType; }
    public Date getStartDate() { return startDate; }
    public Date getEndDate() { return endDate; }
    public String getSearchString() { return searchString; }
    public long getLimitMatches() { return limitMatches; }
}
