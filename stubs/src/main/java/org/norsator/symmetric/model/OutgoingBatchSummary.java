// Stand-in for the host engine's data type: the totals of a node's outgoing batches on one channel and status
package org.norsator.symmetric.model;

public class OutgoingBatchSummary extends BatchSummary {

    private static final long serialVersionUID = 1L;

    public OutgoingBatchSummary() {
    }
}
