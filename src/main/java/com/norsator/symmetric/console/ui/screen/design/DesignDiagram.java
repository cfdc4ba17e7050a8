/*
 * Holds an in-memory diagram: a list of groups and a list of NodeGroupLinks that point at groups
 * through source and target id strings. It offers lookups by id, start and final groups, and
 * removal of groups or links. calculateApproximateOrder numbers the groups depth-first, beginning
 * at the groups that no link targets. Removals don't cascade: removeNodeGroup leaves links in
 * place, so callers pair it with removeNodeGroupLinks to keep the links consistent.
 */
package com.norsator.symmetric.console.ui.screen.design;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.norsator.symmetric.model.NodeGroupLink;

public class DesignDiagram extends AbstractNamedObject {

    private static final long serialVersionUID = 1L;

    /**
     * Default id given by the no-arg constructor.
     */
    public static final String ID = "configuration";

    /**
     * Each instance starts with a fresh random UUID unless setRowId replaces it.
     */
    String rowId = UUID.randomUUID().toString();

    String name;

    String notes;

    List<DiagramGroup> diagramGroups = new ArrayList<DiagramGroup>();

    List<NodeGroupLink> diagramGroupLinks = new ArrayList<NodeGroupLink>();

    public DesignDiagram() {
        setId(ID);
    }

    /**
     * this() first applies the default ID, and the given id then replaces it.
     */
    public DesignDiagram(String id) {
        this();
        setId(id);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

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
     * Sorts diagramGroups in place with the Y comparator, then walks from each start group in
     * turn, carrying the counter across walks. For example, with links A->B and A->C and an
     * unlinked D, and A above D, the orders are A=0, B and C get 1 and 2 in Y order, and D=3.
     * Groups on a cycle that no start group reaches are never visited and keep their previous
     * approximate order.
     */
    public void calculateApproximateOrder() {

        int order = 0;
        Collections.sort(diagramGroups, new DiagramGroupYComparator());
        List<DiagramGroup> starterGroups = findStartGroups();
        // The visited set is shared by every walk, so a group reachable from two starts or along
        // two paths keeps its first number, and cycles end.
        Set<DiagramGroup> visited = new HashSet<>(diagramGroups.size());
        for (DiagramGroup starterGroup : starterGroups) {
            order = calculateApproximateOrder(order, starterGroup, visited);
        }
    }

    protected int calculateApproximateOrder(int order, DiagramGroup starterGroup, Set<DiagramGroup> visited) {
        // Set.add returns false for a group already seen; the counter is returned unchanged so no
        // number is used up.
        if (!visited.add(starterGroup)) {
            return order;
        }
        // Post-increment: the group takes the current value and the counter moves one past it.
        starterGroup.setApproximateOrder(order++);
        List<DiagramGroup> children = new ArrayList<>();
        for (NodeGroupLink link : diagramGroupLinks) {
            if (starterGroup.getId().equals(link.getSourceNodeGroupId())) {
                DiagramGroup child = findDiagramGroupWithId(link.getTargetNodeGroupId());
                children.add(child);
            }
        }
        // Children are walked in Y order, so siblings are numbered in that order.
        Collections.sort(children, new DiagramGroupYComparator());
        for (DiagramGroup child : children) {
            order = calculateApproximateOrder(order, child, visited);
        }
        // The returned value is the next unused number, which the caller passes on to the next
        // start group or sibling.
        return order;
    }

    /**
     * A start group is one that no link targets, checked against every link for every group.
     */
    public List<DiagramGroup> findStartGroups() {
        List<DiagramGroup> starterGroups = new ArrayList<DiagramGroup>();
        boolean isTargetGroup = false;
        for (DiagramGroup diagramGroup : diagramGroups) {
            isTargetGroup = false;
            for (NodeGroupLink link : diagramGroupLinks) {
                if (diagramGroup.getId().equals(link.getTargetNodeGroupId())) {
                    isTargetGroup = true;
                }
            }
            if (isTargetGroup == false) {
                starterGroups.add(diagramGroup);
            }
        }
        // Collections.sort is stable, so after the second sort the Y comparator decides the order
        // and groups it ranks equal stay in X order.
        Collections.sort(starterGroups, new DiagramGroupXComparator());
        Collections.sort(starterGroups, new DiagramGroupYComparator());
        return starterGroups;
    }

    /**
     * A final group is one that no link uses as its source. The result keeps diagramGroups order
     * and is not sorted.
     */
    public List<DiagramGroup> findFinalGroups() {
        List<DiagramGroup> finalGroups = new ArrayList<DiagramGroup>();
        boolean hasSourceLink = false;
        for (DiagramGroup diagramGroup : diagramGroups) {
            hasSourceLink = false;
            for (NodeGroupLink link : diagramGroupLinks) {
                if (diagramGroup.getId().equals(link.getSourceNodeGroupId())) {
                    hasSourceLink = true;
                }
            }
            if (hasSourceLink == false) {
                finalGroups.add(diagramGroup);
            }
        }
        return finalGroups;
    }
    
    /**
     * Removes every link that has this group at either end and returns them in list order, or an
     * empty list if none match.
     */
    public List<NodeGroupLink> removeNodeGroupLinks(String diagramGroupId) {
        List<NodeGroupLink> links = new ArrayList<>();
        NodeGroupLink link = null;
        Iterator<NodeGroupLink> i = diagramGroupLinks.iterator();
        while (i.hasNext()) {
            link = i.next();
            if (link.getSourceNodeGroupId().equals(diagramGroupId)
                    || link.getTargetNodeGroupId().equals(diagramGroupId)) {
                i.remove();
                links.add(link);
            }
        }
        return links;
    }
    
    /**
     * Removes only the first link matching both ids and returns it, or returns null if none match.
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
     * Removes the first group with this id and returns it, or returns null if none match. Links
     * that refer to it stay in diagramGroupLinks.
     */
    public DiagramGroup removeNodeGroup(String nodeGroupId) {
        DiagramGroup group = null;
        Iterator<DiagramGroup> i = getDiagramGroups().iterator();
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

    /**
     * Linear search that returns the first group whose id equals the argument, or null if none
     * does.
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
