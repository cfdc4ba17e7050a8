// Stand-in for the host engine's per-node random start offset, seeded by the node's external id.
package org.norsator.util;

public class RandomTimeSlot {

    private final String externalId;

    private final int maxValue;

    public RandomTimeSlot(String externalId, int maxValue) {
        this.externalId = externalId;
        this.maxValue = maxValue;
    }
}
