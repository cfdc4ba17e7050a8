/*
 * Holds the groups shown in a diagram and the ids of the selected groups. Setters keep the
 * caller's list itself, so changes made through either reference are seen by both, and
 * addDiagramGroup adds to whichever list is current.
 */
package com.norsator.symmetric.console.ui.screen.diagram;

import com.norsator.symmetric.console.ui.screen.design.DiagramGroup;

import java.util.ArrayList;
import java.util.List;

public class DiagramDetail {

    protected List<DiagramGroup> diagramGroups = new ArrayList<DiagramGroup>();

    protected List<String> selectedGroupIds = new ArrayList<String>();

    public void setSelectedDiagramGroupIds(List<String> ids) {
        selectedGroupIds = ids;
    }

    public List<String> getSelectedDiagramGroupIds() {
        return selectedGroupIds;
    }

    public void setDiagramGroups(List<DiagramGroup> nodes) {
        diagramGroups = nodes;
    }

    public void addDiagramGroup(DiagramGroup node) {
        diagramGroups.add(node);
    }

    public List<DiagramGroup> getDiagramGroups() {
        return diagramGroups;
    }
}
