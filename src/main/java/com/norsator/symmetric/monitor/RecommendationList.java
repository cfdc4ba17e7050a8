/*
 * Keeps recommendations unique under Recommendation.equals while tracking which nodes reported
 * each one and when. Adding merges node event times into an equal entry already present, and
 * removing a NodeRecommendation drops that node and deletes the entry once no node is left.
 */
package com.norsator.symmetric.monitor;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/*
 * A list that doesn't allow duplicates (of key elements) and can remove
 * recommendations automatically when they no longer have any events
 */
public class RecommendationList extends ArrayList<Recommendation> {

    private static final long serialVersionUID = 1L;

    @Override
    public boolean add(Recommendation recommendation) {
        // An equal entry absorbs the incoming node event times, overwriting the time for any node
        // present in both; the list does not grow, yet the call still returns true.
        if (contains(recommendation)) {
            Recommendation existingRecommendation = get(indexOf(recommendation));
            for (Map.Entry<String, Date> eventTimeByNodeIdEntry : recommendation.getEventTimeByNodeIdMap().entrySet()) {
                existingRecommendation.putEventTimeByNodeId(eventTimeByNodeIdEntry.getKey(), eventTimeByNodeIdEntry.getValue());
            }
            return true;
        } else {
            return super.add(recommendation);
        }
    }

    /**
     * Null is ignored. If an equal entry exists, only this node's time is recorded on it;
     * otherwise the NodeRecommendation's copy, whose map already holds this node, is appended.
     */
    public void add(NodeRecommendation nodeRecommendation) {
        if (nodeRecommendation != null) {
            Recommendation parentRecommendation = nodeRecommendation.getRecommendation();
            for (Recommendation existingRecommendationIterator : this) {
                if (existingRecommendationIterator.equals(parentRecommendation)) {
                    // Record this node's event time
                    existingRecommendationIterator.putEventTimeByNodeId(nodeRecommendation.getNodeId(), nodeRecommendation.getEventTime());
                    return;
                }
            }
            // Goes through the overriding add, which finds no equal entry at this point and
            // appends.
            add(parentRecommendation);
        }
    }

    /**
     * Null is ignored, and only the first equal entry is changed.
     */
    public void remove(NodeRecommendation nodeRecommendation) {
        if (nodeRecommendation != null) {
            // Recommendation is the property determining uniqueness
            Recommendation parentRecommendation = nodeRecommendation.getRecommendation();
            Recommendation recommendationToRemove = null;
            for (Recommendation existingRecommendationIterator : this) {
                if (existingRecommendationIterator.equals(parentRecommendation)) {
                    // Remove this node's event
                    existingRecommendationIterator.removeNodeId(nodeRecommendation.getNodeId());
                    // When the removed node was the last one, for example a map that held only
                    // node 001, the whole recommendation is marked for removal.
                    if (existingRecommendationIterator.getEventTimeByNodeIdMap().isEmpty()) {
                        recommendationToRemove = existingRecommendationIterator;
                    }
                    break;
                }
            }
            if (recommendationToRemove != null) {
                // The argument is a Recommendation, so this resolves to ArrayList.remove(Object)
                // and deletes the first equal element.
                remove(recommendationToRemove);
            }
        }
    }
}
