/*
 * Pairs a recommendation with the node, optional node group and event time it was raised for. The
 * constructor works on its own copy of the recommendation whose node-to-event-time map holds only
 * this node's entry, and RecommendationList later merges these per-node copies.
 */
package com.norsator.symmetric.monitor;

import com.google.gson.Gson;

import java.util.Date;

public class NodeRecommendation {
    private Recommendation recommendation;
    private String nodeId;
    private String nodeGroupId;
    private Date eventTime;

    public NodeRecommendation(Recommendation recommendation, String nodeId, Date eventTime) {
        // Leaves the node group null.
        this(recommendation, nodeId, null, eventTime);
    }

    public NodeRecommendation(Recommendation recommendation, String nodeId, String nodeGroupId, Date eventTime) {
        // Serialising to JSON and back builds a separate object, so clearing and refilling its map
        // leaves the caller's recommendation untouched.
        this.recommendation = new Gson().fromJson(new Gson().toJson(recommendation), Recommendation.class);
        this.recommendation.clearEventTimeByNodeIdMap();
        this.recommendation.putEventTimeByNodeId(nodeId, eventTime);
        this.nodeId = nodeId;
        this.nodeGroupId = nodeGroupId;
        this.eventTime = eventTime;
    }

    public Recommendation getRecommendation() {
        return this.recommendation;
    }

    public String getNodeId() {
        return this.nodeId;
    }

    public String getNodeGroupId() {
        return this.nodeGroupId;
    }

    public Date getEventTime() {
        return this.eventTime;
    }
}
