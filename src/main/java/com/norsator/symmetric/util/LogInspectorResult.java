package com.norsator.symmetric.util;

import java.util.List;

/**
 * The outcome of a log search: whether the log could be read and the number of matching lines.
 */
public class LogInspectorResult {

    private boolean successful;
    private int matches;

    public LogInspectorResult(LogInspectorRequest request, boolean successful, int matches, List<String> entries,
            String latestMatch) {
        this.successful = successful;
        this.matches = matches;
    }

    public boolean isSuccessful() { return successful; }
    public int getMatches() { return matches; }
}
