// Stand-in for the host engine's per-node random start offset, seeded by the node's external id.
package org.norsator.util;

import java.util.Random;

public class RandomTimeSlot {

    private final String externalId;

    private final int maxValue;

    public RandomTimeSlot(String externalId, int maxValue) {
        this.externalId = externalId;
        this.maxValue = maxValue;
    }

    /** A value from 0 up to (not including) the maximum, the same on every call for one external id. */
    public int getRandomValueSeededByExternalId() {
        if (maxValue <= 0) {
            return 0;
        }
        return new Random(externalId == null ? 0 : externalId.hashCode()).nextInt(maxValue);
    }
}
