package com.norsator.symmetric.util;

import java.util.List;

/**
 * The outcome of a log search: whether the log could be read, the number of matching lines,
 * the lines themselves and the timestamp of the latest match.
 */
public class LogInspectorResult {

    private LogInspectorRequest request;
    private boolean successful;
    private int matches;
    private List<String> entries;
    private String latestMatch;

    public LogInspectorResult(LogInspectorRequest request, boolean successful, int matches, List<String> entries,
            String latestMatch) {
        this.request = request;
        this.successful = successful;
        this.matches = matches;
        this.entries = entries;
        this.latestMatch = latestMatch;
    }

    public LogInspectorRequest getRequest() { return request; }
    public boolean isSuccessful() { return successful; }
    public int getMatches() { return matches; }
    public List<String> getEntries() { return entries; }
    public String getLatestMatch() { return latestMatch; }
}
