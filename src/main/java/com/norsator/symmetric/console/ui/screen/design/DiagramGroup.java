/*
 * Mutable bean describing one node group as drawn on the design diagram: its position, size,
 * labels, link lists, status and database traits. DesignUtils.addDatabaseToDesgin reads x and y
 * from existing groups to place a new one and sets the new group's id, database type and diagram
 * id, and the two comparators sort groups by x or y. List fields start as empty ArrayLists, and
 * their getters return the list itself, so a caller adding to a returned list changes this group.
 * Setters replace the reference, null included.
 */
package com.norsator.symmetric.console.ui.screen.design;

import java.util.ArrayList;
import java.util.List;

public class DiagramGroup extends AbstractObject {

    private static final long serialVersionUID = 1L;
    
    /**
     * Diagram coordinates. addDatabaseToDesgin places a new group 450 to the right of the largest
     * x, and the comparators sort on these values.
     */
    int x;
    int y;
    int approximateOrder;
    String name;
    String text;
    /**
     * Default drawing size is 50 high by 75 wide until a setter changes it.
     */
    int height = 50;
    int width = 75;
    String outputLabel;
    String inputLabel;
    /**
     * Starts empty so callers can append at once; passing null to the setter removes that
     * guarantee.
     */
    List<String> targetGroupIds = new ArrayList<>();
    
    List<String> bidirectionalLinks = new ArrayList<>();
    List<String> bidirectionalLinkActions = new ArrayList<>();
    List<String> endpointLabel = new ArrayList<>();
    List<Integer> outgoingCount = new ArrayList<>();
    
    /**
     * New groups start enabled with status READY.
     */
    boolean enabled = true;
    String status = "READY";
    
    /**
     * addDatabaseToDesgin sets this to configuration for every group it creates.
     */
    String diagramId;
    
    List<String> targetLinkActions = new ArrayList<>();
    
    /**
     * Raw type string as passed to addDatabaseToDesgin, not the mapped icon name.
     */
    String databaseType;
    
    /**
     * Both flags default to false; DesignUtils.isLoadOnly and isLogBased derive such values from a
     * node group's first enabled node.
     */
    boolean loadOnly;
    boolean logBased;

    public void setX(int x) {
        this.x = x;
    }

    public int getX() {
        return x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getY() {
        return y;
    }

    /**
     * Returns the stored list, not a copy.
     */
    public List<String> getTargetGroupIds() {
        return targetGroupIds;
    }

    public void setTargetGroupIds(List<String> targetGroupIds) {
        this.targetGroupIds = targetGroupIds;
    }
    
    public void setApproximateOrder(int order) {
      approximateOrder = order;
    }
    
    public int getApproximateOrder() {
       return approximateOrder;
    }
    
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public String getOutputLabel() {
        return outputLabel;
    }

    public void setOutputLabel(String outputLabel) {
        this.outputLabel = outputLabel;
    }

    public String getInputLabel() {
        return inputLabel;
    }

    public void setInputLabel(String inputLabel) {
        this.inputLabel = inputLabel;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDiagramId() {
        return diagramId;
    }

    public void setDiagramId(String diagramId) {
        this.diagramId = diagramId;
    }

    public List<String> getTargetLinkActions() {
        return targetLinkActions;
    }

    public void setTargetLinkActions(List<String> targetLinkActions) {
        this.targetLinkActions = targetLinkActions;
    }

    public List<String> getBidirectionalLinks() {
        return bidirectionalLinks;
    }

    public void setBidirectionalLinks(List<String> bidirectionalLinks) {
        this.bidirectionalLinks = bidirectionalLinks;
    }

    public List<String> getBidirectionalLinkActions() {
        return bidirectionalLinkActions;
    }

    public void setBidirectionalLinkActions(List<String> bidirectionalLinkActions) {
        this.bidirectionalLinkActions = bidirectionalLinkActions;
    }

    public List<String> getEndpointLabel() {
        return endpointLabel;
    }

    public void setEndpointLabel(List<String> endpointLabel) {
        this.endpointLabel = endpointLabel;
    }

    public List<Integer> getOutgoingCount() {
        return outgoingCount;
    }

    public void setOutgoingCount(List<Integer> outgoingCount) {
        this.outgoingCount = outgoingCount;
    }

    public String getDatabaseType() {
        return databaseType;
    }

    public void setDatabaseType(String databaseType) {
        this.databaseType = databaseType;
    }

    /**
     * Whether this node group is load only.
     */
    public boolean isLoadOnly() {
        return loadOnly;
    }

    public void setLoadOnly(boolean loadOnly) {
        this.loadOnly = loadOnly;
    }

    public boolean isLogBased() {
        return logBased;
    }

    public void setLogBased(boolean logBased) {
        this.logBased = logBased;
    }

}
