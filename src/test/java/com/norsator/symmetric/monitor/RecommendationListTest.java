/*
 * Checks that RecommendationList merges node entries of the same recommendation into one item,
 * keeping each node's event time. Each remove call takes away one node, and the item is dropped
 * when its last node is gone.
 */
package com.norsator.symmetric.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * The insights list keeps one recommendation per monitor problem, with the event time of each node
 * that raised it, and drops it once no node is left.
 */
public class RecommendationListTest {

    @Test
    void mergesNodesOfTheSameRecommendationAndDropsItWhenNoneIsLeft() {
        Recommendation recommendation = new Recommendation("Too many form keys", "Reduce the limit", true);
        recommendation.setOptions(java.util.List.of(recommendation.new Option(1, "This node", 100)));
        RecommendationList list = new RecommendationList();
        // Two nodes share one recommendation and a third entry is a different problem, which makes
        // two items.
        list.add(new NodeRecommendation(recommendation, "001", new Date(1000)));
        list.add(new NodeRecommendation(recommendation, "002", new Date(5000)));
        list.add(new NodeRecommendation(new Recommendation("Other problem", "Other action", false), "001", new Date(2000)));

        assertEquals(2, list.size());
        Recommendation merged = list.get(0);
        assertEquals(2, merged.getEventTimeByNodeIdMap().size());
        // The later of 1000 and 5000 ms.
        assertEquals(new Date(5000), merged.getMostRecentEventTime());
        assertEquals(100, merged.getOptionValue(1));

        // Removing 001 leaves 002 on the item. Removing 002 then drops it, leaving only the other
        // problem.
        list.remove(new NodeRecommendation(recommendation, "001", new Date(1000)));
        assertEquals(2, list.size());
        list.remove(new NodeRecommendation(recommendation, "002", new Date(5000)));
        assertEquals(1, list.size());
        assertTrue(list.get(0).getProblemDescription().startsWith("Other"));
    }
}
