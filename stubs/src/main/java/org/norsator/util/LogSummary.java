// Stand-in for the host engine's summary of repeated log messages (level, message, stack trace, count, first and last time).
package org.norsator.util;

import org.slf4j.event.Level;

public class LogSummary implements Comparable<LogSummary> {

    private Level level;

    private String message;

    private String stackTrace;

    private transient Throwable throwable;

    private long firstOccurranceTime;

    private long mostRecentTime;

    private int count;

    public LogSummary() {
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }

    public long getFirstOccurranceTime() {
        return firstOccurranceTime;
    }

    public void setFirstOccurranceTime(long firstOccurranceTime) {
        this.firstOccurranceTime = firstOccurranceTime;
    }

    public long getMostRecentTime() {
        return mostRecentTime;
    }

    public void setMostRecentTime(long mostRecentTime) {
        this.mostRecentTime = mostRecentTime;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /** The most recent first. */
    @Override
    public int compareTo(LogSummary other) {
        return Long.compare(other.mostRecentTime, mostRecentTime);
    }
}
