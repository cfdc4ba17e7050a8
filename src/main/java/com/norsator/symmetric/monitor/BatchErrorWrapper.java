package com.norsator.symmetric.monitor;

import java.util.ArrayList;
import java.util.List;

import org.norsator.symmetric.model.IncomingBatch;
import org.norsator.symmetric.model.OutgoingBatch;

/**
 * The details of a batch error monitor event: the incoming and outgoing batches in error when the
 * monitor checked. It travels as JSON in the event's details.
 */
public class BatchErrorWrapper {

    private List<IncomingBatch> incomingErrors = new ArrayList<IncomingBatch>();

    private List<OutgoingBatch> outgoingErrors = new ArrayList<OutgoingBatch>();

    public BatchErrorWrapper() {
    }

    public BatchErrorWrapper(List<IncomingBatch> incomingErrors, List<OutgoingBatch> outgoingErrors) {
        this.incomingErrors = incomingErrors;
        this.outgoingErrors = outgoingErrors;
    }

    public List<IncomingBatch> getIncomingErrors() {
        return incomingErrors;
    }

    public List<OutgoingBatch> getOutgoingErrors() {
        return outgoingErrors;
    }
}
