/*
 * Mutable holder that collects per-link statistics: transform tables, trigger routers, file
 * directories and counters, most kept in a default and a subset variant. Fields have no
 * initializers, so collections start null and counters start at zero until a caller sets them.
 * Setters store the given reference and getters return it, so callers share and may mutate the
 * same collections. Counters are built up either through setters or through the increment methods.
 */
package com.norsator.symmetric.console.ui.screen.design;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.norsator.symmetric.io.data.transform.TransformPoint;
import org.norsator.symmetric.model.Router;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.impl.TransformService.TransformTableNodeGroupLink;

public class NodeGroupLinkSummary {

    /**
     * Nested map: the outer key is a string, the inner key a TransformPoint, and the value a list
     * of TransformTableNodeGroupLink entries for that pair.
     */
    Map<String, Map<TransformPoint, List<TransformTableNodeGroupLink>>> transformTables;

    /**
     * Links kept in a flat list rather than grouped by key as in transformTables.
     */
    List<TransformTableNodeGroupLink> unboundTransformTables;

    /**
     * Sets, so a TriggerRouter equal to one already present under its equals is not added twice.
     */
    Set<TriggerRouter> defaultTables;

    Set<TriggerRouter> subsetTables;

    Set<String> fileDirectories;

    /**
     * Counters are plain ints starting at zero; the increment methods add without bounds checks,
     * so past Integer.MAX_VALUE they wrap negative.
     */
    int defaultTableTransformCount;

    int subsetTableTransformCount;

    int defaultUnboundTableTransformCount;

    int subsetUnboundTableTransformCount;

    int defaultSyncOnIncomingCount;

    int subsetSyncOnIncomingCount;

    /**
     * Integer values, so a missing Router key reads as null from get, not zero.
     */
    Map<Router, Integer> defaultCatSchemaCounts;

    Map<Router, Integer> subsetCatSchemaCounts;

    public Map<String, Map<TransformPoint, List<TransformTableNodeGroupLink>>> getTransformTables() {
        return transformTables;
    }

    public void setTransformTables(
            Map<String, Map<TransformPoint, List<TransformTableNodeGroupLink>>> transformTables) {
        this.transformTables = transformTables;
    }

    public List<TransformTableNodeGroupLink> getUnboundTransformTables() {
        return unboundTransformTables;
    }

    public void setUnboundTransformTables(
            List<TransformTableNodeGroupLink> unboundTransformTables) {
        this.unboundTransformTables = unboundTransformTables;
    }

    public Set<TriggerRouter> getDefaultTables() {
        return defaultTables;
    }

    public void setDefaultTables(Set<TriggerRouter> defaultTables) {
        this.defaultTables = defaultTables;
    }

    public Set<TriggerRouter> getSubsetTables() {
        return subsetTables;
    }

    public void setSubsetTables(Set<TriggerRouter> subsetTables) {
        this.subsetTables = subsetTables;
    }

    public Map<Router, Integer> getDefaultCatSchemaCounts() {
        return defaultCatSchemaCounts;
    }

    public void setDefaultCatSchemaCounts(Map<Router, Integer> defaultCatSchemaCounts) {
        this.defaultCatSchemaCounts = defaultCatSchemaCounts;
    }

    public Map<Router, Integer> getSubsetCatSchemaCounts() {
        return subsetCatSchemaCounts;
    }

    public void setSubsetCatSchemaCounts(Map<Router, Integer> subsetCatSchemaCounts) {
        this.subsetCatSchemaCounts = subsetCatSchemaCounts;
    }

    public Set<String> getFileDirectories() {
        return fileDirectories;
    }

    public void setFileDirectories(Set<String> fileDirectories) {
        this.fileDirectories = fileDirectories;
    }

    public int getDefaultTableTransformCount() {
        return defaultTableTransformCount;
    }

    public void setDefaultTableTransformCount(int defaultTableTransformCount) {
        this.defaultTableTransformCount = defaultTableTransformCount;
    }

    public int getSubsetTableTransformCount() {
        return subsetTableTransformCount;
    }

    public void setSubsetTableTransformCount(int subsetTableTransformCount) {
        this.subsetTableTransformCount = subsetTableTransformCount;
    }

    public int getDefaultUnboundTableTransformCount() {
        return defaultUnboundTableTransformCount;
    }

    public void setDefaultUnboundTableTransformCount(int defaultUnboundTableTransformCount) {
        this.defaultUnboundTableTransformCount = defaultUnboundTableTransformCount;
    }

    public int getSubsetUnboundTableTransformCount() {
        return subsetUnboundTableTransformCount;
    }

    public void setSubsetUnboundTableTransformCount(int subsetUnboundTableTransformCount) {
        this.subsetUnboundTableTransformCount = subsetUnboundTableTransformCount;
    }

    /**
     * Adds one; the int overload below adds an arbitrary amount, which may be negative and so can
     * also lower the count.
     */
    public void incrementDefaultTableTransformCount() {
        defaultTableTransformCount++;
    }

    public void incrementDefaultTableTransformCount(int val) {
        defaultTableTransformCount += val;
    }

    /**
     * Only the default unbound counter has an increment method; the subset unbound counter changes
     * only through its setter.
     */
    public void incrementDefaultUnboundTableTransformCount() {
        defaultUnboundTableTransformCount++;
    }

    public void incrementSubsetTableTransformCount() {
        subsetTableTransformCount++;
    }

    /**
     * Adds val in one step, the same as calling the no-argument increment val times when val is
     * positive.
     */
    public void incrementSubsetTableTransformCount(int val) {
        subsetTableTransformCount += val;
    }

    public int getDefaultSyncOnIncomingCount() {
        return defaultSyncOnIncomingCount;
    }

    public void setDefaultSyncOnIncomingCount(int syncOnIncomingCount) {
        this.defaultSyncOnIncomingCount = syncOnIncomingCount;
    }

    /**
     * Sync-on-incoming counters have only single-step increments, unlike the table transform
     * counters.
     */
    public void incrementDefaultSyncOnIncomingCount() {
        this.defaultSyncOnIncomingCount++;
    }

    public int getSubsetSyncOnIncomingCount() {
        return subsetSyncOnIncomingCount;
    }

    public void setSubsetSyncOnIncomingCount(int subsetSyncOnIncomingCount) {
        this.subsetSyncOnIncomingCount = subsetSyncOnIncomingCount;
    }

    public void incrementSubsetSyncOnIncomingCount() {
        this.subsetSyncOnIncomingCount++;
    }

}
