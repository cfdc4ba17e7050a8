/*
 * Holds the settings the compare wizard gathers across its screens: source and target node lists,
 * selected tables, table scope, row counts versus checksums, three rounding scales, the in-flight,
 * chunking and surrogate-key flags, a schedule time, a checksum algorithm name and a compare
 * service. Screens share one instance, and OptionsScreen reads the node lists when built and
 * writes its options through the setters in save. Setters store what they are given without checks
 * or copies, and getters return the stored references.
 */
package com.norsator.symmetric.console.ui.wizard.compare;

import com.norsator.symmetric.console.model.TableSelect;
import com.norsator.symmetric.console.service.ICompareService;

import java.sql.Timestamp;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.norsator.symmetric.model.Node;

public class CompareWizardContext {

    /**
     * Both lists must be set before getSourceNodeGroupId, getTargetNodeGroupId or OptionsScreen
     * use them, because a null list makes their for-each loops or copies throw
     * NullPointerException.
     */
    protected List<Node> sourceNodes;
    protected List<Node> targetNodes;
    /**
     * Left null until set; this and the fields below are package-private, so classes in this
     * package can read them without the accessors.
     */
    Set<TableSelect> tablesSelected;
    /**
     * Defaults to true; every other boolean here starts false, the ints start at 0 and the object
     * fields start null.
     */
    boolean fromOutgoing = true;
    boolean compareAllTables;
    boolean levelIsRowCounts; // as opposed to checksums
    int decimalScale;
    int timestampScale;
    int realScale;
    boolean ignoreInFlight;
    Timestamp scheduleTime;
    String checksumAlgorithm;
    ICompareService cs;
    boolean useChunking;
    boolean excludeSurrogate;

    public ICompareService getCompareService() {
        return cs;
    }

    public void setCompareService(ICompareService s) {
        cs = s;
    }

    public String getChecksumAlgorithm() {
        return this.checksumAlgorithm;
    }

    public void setChecksumAlgorithm(String algorithm) {
        checksumAlgorithm = algorithm;
    }

    public Timestamp getScheduleTime() {
        return scheduleTime;
    }

    public void setScheduleTime(Timestamp scheduleTime) {
        this.scheduleTime = scheduleTime;
    }

    public boolean isIgnoreInFlight() {
        return ignoreInFlight;
    }

    public void setIgnoreInFlight(boolean ignoreInFlight) {
        this.ignoreInFlight = ignoreInFlight;
    }

    public boolean isUseChunking() {
        return useChunking;
    }

    public void setUseChunking(boolean useChunking) {
        this.useChunking = useChunking;
    }

    public int getDecimalScale() {
        return decimalScale;
    }

    public void setDecimalScale(int decimalScale) {
        this.decimalScale = decimalScale;
    }

    public boolean isCompareAllTables() {
        return compareAllTables;
    }

    public void setCompareAllTables(boolean compareAllTables) {
        this.compareAllTables = compareAllTables;
    }

    public boolean isLevelIsRowCounts() {
        return levelIsRowCounts;
    }

    public void setLevelIsRowCounts(boolean levelIsRowCounts) {
        this.levelIsRowCounts = levelIsRowCounts;
    }

    public List<Node> getSourceNodes() {
        return sourceNodes;
    }

    public void setSourceNodes(List<Node> sourceNodes) {
        this.sourceNodes = sourceNodes;
    }

    public List<Node> getTargetNodes() {
        return targetNodes;
    }

    public void setTargetNodes(List<Node> targetNodes) {
        this.targetNodes = targetNodes;
    }

    /**
     * Overwrites on each pass, so it returns the group of the last node: nodes in groups A then B
     * give B, and an empty list gives the empty string.
     */
    public String getTargetNodeGroupId() {
        String targetNodeGroupId = "";
        for (Node n : getTargetNodes()) {
            targetNodeGroupId = n.getNodeGroupId();
        }
        return targetNodeGroupId;
    }

    /**
     * Same last-node rule as getTargetNodeGroupId, applied to the source list.
     */
    public String getSourceNodeGroupId() {
        String sourceNodeGroupId = "";
        for (Node n : getSourceNodes()) {
            sourceNodeGroupId = n.getNodeGroupId();
        }
        return sourceNodeGroupId;
    }

    public Set<TableSelect> getTablesSelected() {
        // A null field yields a new empty set on each call that is not stored, so items added to
        // it are lost; use setTablesSelected to keep a selection.
        if (tablesSelected == null) {
            return new HashSet<TableSelect>();
        }
        return tablesSelected;
    }

    public void setTablesSelected(Set<TableSelect> tablesSelected) {
        this.tablesSelected = tablesSelected;
    }

    public boolean isFromOutgoing() {
        return fromOutgoing;
    }

    public void setFromOutgoing(boolean fromOutgoing) {
        this.fromOutgoing = fromOutgoing;
    }

    public int getTimestampScale() {
        return timestampScale;
    }

    public void setTimestampScale(int timestampScale) {
        this.timestampScale = timestampScale;
    }

    public int getRealScale() {
        return realScale;
    }

    public void setRealScale(int realScale) {
        this.realScale = realScale;
    }

	public boolean isExcludeSurrogate() {
		return excludeSurrogate;
	}

	public void setExcludeSurrogate(boolean excludeSurrogate) {
		this.excludeSurrogate = excludeSurrogate;
	}
}
