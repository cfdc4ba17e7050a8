// Stand-in for the host engine's data type: a list of outgoing batches with the counts screens ask of it
package org.norsator.symmetric.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class OutgoingBatches implements Serializable {

    private static final long serialVersionUID = 1L;

    protected List<OutgoingBatch> batches = new ArrayList<>();

    public OutgoingBatches() {
    }

    public OutgoingBatches(List<OutgoingBatch> batches) {
        this.batches = batches;
    }

    /** The number of batches, or of those in error alone. */
    public int countBatches(boolean includeOnlyErrors) {
        int count = 0;
        for (OutgoingBatch batch : batches) {
            if (!includeOnlyErrors || batch.isErrorFlag() || batch.getStatus() == AbstractBatch.Status.ER) {
                count++;
            }
        }
        return count;
    }

    /** The batches of the given channels. */
    public List<OutgoingBatch> filterBatchesForChannels(Set<String> channelIds) {
        List<OutgoingBatch> filtered = new ArrayList<>();
        for (OutgoingBatch batch : batches) {
            if (channelIds.contains(batch.getChannelId())) {
                filtered.add(batch);
            }
        }
        return filtered;
    }

    public boolean containsBatches() {
        return !batches.isEmpty();
    }

    public List<OutgoingBatch> getBatches() {
        return batches;
    }

    public void setBatches(List<OutgoingBatch> batches) {
        this.batches = batches;
    }
}
