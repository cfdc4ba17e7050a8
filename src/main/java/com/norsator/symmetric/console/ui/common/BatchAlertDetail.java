/*
 * Holds the outgoing and incoming sides of a batch together, each with its own log summary, as a
 * plain mutable value object. No field is set at construction, so every getter returns null until
 * its setter has been called.
 */
package com.norsator.symmetric.console.ui.common;

import org.norsator.symmetric.model.IncomingBatch;
import org.norsator.symmetric.model.OutgoingBatch;
import org.norsator.util.LogSummary;

public class BatchAlertDetail {
    /**
     * The fields are package-private, so classes in this package can also read and write them
     * without the accessors.
     */
    OutgoingBatch outgoingBatch;
    IncomingBatch incomingBatch;
    LogSummary outgoingLogSummary;
    LogSummary incomingLogSummary;
    
    public OutgoingBatch getOutgoingBatch() {
        return outgoingBatch;
    }
    public void setOutgoingBatch(OutgoingBatch outgoingBatch) {
        this.outgoingBatch = outgoingBatch;
    }
    public IncomingBatch getIncomingBatch() {
        return incomingBatch;
    }
    public void setIncomingBatch(IncomingBatch incomingBatch) {
        this.incomingBatch = incomingBatch;
    }
    public LogSummary getOutgoingLogSummary() {
        return outgoingLogSummary;
    }
    public void setOutgoingLogSummary(LogSummary outgoingLogSummary) {
        this.outgoingLogSummary = outgoingLogSummary;
    }
    public LogSummary getIncomingLogSummary() {
        return incomingLogSummary;
    }
    public void setIncomingLogSummary(LogSummary incomingLogSummary) {
        this.incomingLogSummary = incomingLogSummary;
    }
    
}
