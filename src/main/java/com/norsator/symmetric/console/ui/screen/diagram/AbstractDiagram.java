/*
 * Keeps a list of diagram groups and the ids of selected groups on a Vaadin Div. It lets callers
 * register listeners for component events, and asks the browser to export the diagram at a size
 * worked out from the group positions.
 */
package com.norsator.symmetric.console.ui.screen.diagram;

import com.norsator.symmetric.console.ui.screen.design.DiagramGroup;
import com.vaadin.flow.component.ComponentEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.html.Div;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractDiagram extends Div {
    private static final long serialVersionUID = 1L;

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
    
    /**
     * The export size is the largest x and the largest y among the groups, each plus a 200-pixel
     * margin. With groups at (100,50) and (300,20) the call is exportDiagram(500,250). An empty
     * list gives 200 by 200, because both maxima start at zero.
     */
    public void export() {
        int maxHeight = 0;
        int maxWidth = 0;
        for (DiagramGroup group : diagramGroups) {
            if (group.getX() > maxWidth) {
                maxWidth = group.getX();
            }
            if (group.getY() > maxHeight) {
                maxHeight = group.getY();
            }
        }
        maxWidth += 200;
        maxHeight += 200;
        UI.getCurrent().getPage().executeJs("exportDiagram(" + maxWidth + "," + maxHeight + ");");
    }

    /**
     * The raw cast is needed because Java has no class literal for
     * ComponentEvent<AbstractDiagram>.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void addDiagramChangedListener(ComponentEventListener<ComponentEvent<AbstractDiagram>> listener) {
        addListener((Class) ComponentEvent.class, listener);
    }
}
