/*
 * Holds a named table diagram: its diagram groups, the node group links between them, notes and a
 * row id. The query methods derive graph shape from the two lists: start groups are never a link
 * target, final groups are never a link source. Removal methods edit the lists in place and return
 * what they removed. Removing a group does not touch its links, so removeNodeGroupLinks must also
 * be called to drop them.
 */
package com.norsator.symmetric.console.ui.screen.design.table;

import com.norsator.symmetric.console.ui.screen.design.AbstractNamedObject;
import com.norsator.symmetric.console.ui.screen.design.DiagramGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.norsator.symmetric.model.NodeGroupLink;

public class TableDesignDiagram extends AbstractNamedObject {

    private static final long serialVersionUID = 1L;

    public static final String ID = "table-configuration";
    
    /**
     * Each instance gets a fresh random UUID unless setRowId overwrites it.
     */
    String rowId  = UUID.randomUUID().toString();
    
    String name;

    String notes;

    List<DiagramGroup> diagramGroups = new ArrayList<>();

    List<NodeGroupLink> diagramGroupLinks = new ArrayList<>();

    /**
     * Every diagram starts with the fixed ID; the one-argument constructor runs this first and
     * then overrides it.
     */
    public TableDesignDiagram() {
        super();
        this.setId(ID);
    }

    public TableDesignDiagram(String id) {
        this();
        this.setId(id);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean isSettingNameAllowed() {
        return true;
    }

    public void setDiagramGroups(List<DiagramGroup> diagramGroups) {
        this.diagramGroups = diagramGroups;
    }

    public List<DiagramGroup> getDiagramGroups() {
        return diagramGroups;
    }

    public List<NodeGroupLink> getDiagramGroupLinks() {
        return diagramGroupLinks;
    }

    public void setDiagramGroupLinks(List<NodeGroupLink> diagramGroupLinks) {
        this.diagramGroupLinks = diagramGroupLinks;
    }

    public void setRowId(String rowId) {
        this.rowId = rowId;
    }
    
    public String getRowId() {
        return rowId;
    }
    
    /**
     * A group counts as a start group when no link names it as target; the inner loop scans all
     * links even after a match.
     */
    public List<DiagramGroup> findStartGroups() {
        List<DiagramGroup> starterGroups = new ArrayList<>();
        for (DiagramGroup diagramGroup : diagramGroups) {
            boolean isTargetGroup = false;
            for (NodeGroupLink link : diagramGroupLinks) {
                if (diagramGroup.getId().equals(link.getTargetNodeGroupId())) {
                    isTargetGroup = true;
                }
            }
            if (!isTargetGroup) {
                starterGroups.add(diagramGroup);
            }
        }
        // Collections.sort is stable, so sorting by X and then by Y orders by Y with X breaking
        // ties: (5,0),(1,0),(0,3) becomes (1,0),(5,0),(0,3).
        Collections.sort(starterGroups, new XSorter());
        Collections.sort(starterGroups, new YSorter());
        return starterGroups;
    }

    /**
     * Groups with no outgoing link, returned in list order without sorting.
     */
    public List<DiagramGroup> findFinalGroups() {
        List<DiagramGroup> finalGroups = new ArrayList<>();
        for (DiagramGroup diagramGroup : diagramGroups) {
            boolean hasSourceLink = false;
            for (NodeGroupLink link : diagramGroupLinks) {
                if (diagramGroup.getId().equals(link.getSourceNodeGroupId())) {
                    hasSourceLink = true;
                }
            }
            if (!hasSourceLink) {
                finalGroups.add(diagramGroup);
            }
        }
        return finalGroups;
    }

    /**
     * Removes every link whose source or target is the id and returns them, or an empty list when
     * none match; link ids must be non-null, as equals is called on them.
     */
    public List<NodeGroupLink> removeNodeGroupLinks(String diagramGroupId) {
        List<NodeGroupLink> links = new ArrayList<>();
        Iterator<NodeGroupLink> i = diagramGroupLinks.iterator();
        while (i.hasNext()) {
            NodeGroupLink link = i.next();
            if (link.getSourceNodeGroupId().equals(diagramGroupId)
                    || link.getTargetNodeGroupId().equals(diagramGroupId)) {
                i.remove();
                links.add(link);
            }
        }
        return links;
    }

    /**
     * Removes only the first link matching both ids, so a duplicate link stays in the list;
     * returns null when none match.
     */
    public NodeGroupLink removeNodeGroupLink(String sourceGroupId, String targetGroupId) {
        NodeGroupLink link = null;
        Iterator<NodeGroupLink> i = diagramGroupLinks.iterator();
        while (i.hasNext()) {
            link = i.next();
            if (link.getSourceNodeGroupId().equals(sourceGroupId)
                    && link.getTargetNodeGroupId().equals(targetGroupId)) {
                i.remove();
                return link;
            }
        }
        return null;
    }

    /**
     * Removes the first group with this id and returns it, or null; its links stay in
     * diagramGroupLinks.
     */
    public DiagramGroup removeNodeGroup(String nodeGroupId) {
        DiagramGroup group = null;
        Iterator<DiagramGroup> i = this.getDiagramGroups().iterator();
        while (i.hasNext()) {
            group = i.next();
            if (group.getId().equals(nodeGroupId)) {
                i.remove();
                return group;
            }
        }
        return null;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String description) {
        this.notes = description;
    }

    public static class XSorter implements Comparator<DiagramGroup> {
        @Override
        public int compare(DiagramGroup o1, DiagramGroup o2) {
            // Integer.compare avoids the overflow that subtracting coordinates could cause.
            return Integer.compare(o1.getX(), o2.getX());
        }
    }

    public static class YSorter implements Comparator<DiagramGroup> {

        @Override
        public int compare(DiagramGroup o1, DiagramGroup o2) {
            return Integer.compare(o1.getY(), o2.getY());
        }

    }
    
    /**
     * Linear scan returning the first group with the id, or null when absent.
     */
    public DiagramGroup findDiagramGroupWithId(String id) {
        for (DiagramGroup diagramGroup : diagramGroups) {
            if (diagramGroup.getId().equals(id)) {
                return diagramGroup;
            }
        }
        return null;
    }
}
