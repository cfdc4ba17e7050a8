/*
 * Sink for comparison differences: open, then any mix of diff, missing and extra token rows, then
 * close. setInError marks failure, and getMillis reports the time spent.
 */
package com.norsator.symmetric.compare;

import java.io.IOException;

public interface IRepairWriter {
    public void open() throws IOException;

    public void writeDiff(String[] tokens) throws IOException;
    
    public void writeMissing(String[] tokens) throws IOException;
    
    public void writeExtra(String[] tokens) throws IOException;
    
    public void setInError(boolean isInError);

    public long getMillis();

    public void close() throws IOException;
}
