/*
 * Server side of the table diagram, handling the same browser callbacks as Diagram but reporting
 * to a TableOverviewPanel. After attach, the browser initializer gets only the element; this class
 * keeps no dark-mode or link-permission state. Handlers update the DiagramDetail model (selection,
 * group positions and each group's target ids) and then send typed events to the panel when one
 * was given. getCurState lets the browser read the model back as JSON.
 */
package com.norsator.symmetric.console.ui.screen.diagram;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norsator.symmetric.console.ui.screen.design.DiagramGroup;
import com.norsator.symmetric.console.ui.screen.design.GroupDoubleClickedEvent;
import com.norsator.symmetric.console.ui.screen.design.GroupMovedEvent;
import com.norsator.symmetric.console.ui.screen.design.GroupSelectedEvent;
import com.norsator.symmetric.console.ui.screen.design.LinkEvent;
import com.norsator.symmetric.console.ui.screen.design.LinkSelectedEvent;
import com.norsator.symmetric.console.ui.screen.design.table.TableOverviewPanel;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ClientCallable;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.dependency.CssImport;
import com.vaadin.flow.component.dependency.JsModule;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.page.Page;

import elemental.json.JsonArray;
import elemental.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

@JsModule.Container( {@JsModule("./table-diagram.js"), @JsModule("./html2canvas.js"), @JsModule("./canvg.js")})
@CssImport("./diagram.css")
public class TableDiagram extends Div {

    private static final long serialVersionUID = 1L;

    private DiagramDetail diagramDetail;

    private TableOverviewPanel tableOverviewPanel;
    
    // No theme class is set here. The element id is fixed to table-diagram and the detail starts
    // with no groups.
    public TableDiagram(boolean readOnly) {
        this.addClassName("diagram");
        setId("table-diagram");
        diagramDetail = new DiagramDetail();
    }

    public TableDiagram(boolean readOnly, TableOverviewPanel tableOverviewPanel) {
        this(readOnly);
        this.tableOverviewPanel = tableOverviewPanel;
    }

    // This runs on every attach, so the browser side is initialized again after a reattach.
    @Override
    protected void onAttach(final AttachEvent attachEvent) {
        super.onAttach(attachEvent);
        Page page = UI.getCurrent().getPage();
        page.executeJs(
                "window.com_norsator_symmetric_console_ui_screen_diagram_TableDiagram($0)",
                this.getElement());
    }

    // A new list replaces the old selection rather than clearing it, so lists handed out earlier
    // keep their ids. If "nodes" holds ids x and y, the selection becomes [x, y]. When the key is
    // absent, the previous selection is sent to the panel unchanged.
    @ClientCallable
    private void onNodeSelected(JsonObject json) {
        if (json.hasKey("nodes")) {
            List<String> blankList = new ArrayList<String>();
            diagramDetail.setSelectedDiagramGroupIds(blankList);
            JsonArray nodes = json.getArray("nodes");
            for (int i = 0; i < nodes.length(); i++) {
                diagramDetail.getSelectedDiagramGroupIds().add(nodes.getObject(i).getString("id"));
            }
        }
        if (tableOverviewPanel != null) {
            tableOverviewPanel.groupSelectedEvent(new GroupSelectedEvent(this, diagramDetail.getSelectedDiagramGroupIds()));
        }
    }

    @ClientCallable
    private void onLinkSelected(JsonObject json) {
        String sourceNodeId = json.getString("sourceNodeId");
        String targetNodeId = json.getString("targetNodeId");
        if (tableOverviewPanel != null) {
            tableOverviewPanel.linkSelectedEvent(new LinkSelectedEvent(this, sourceNodeId, targetNodeId));
        }
    }
    
    // The search stops at the first group with the clicked id. If no group matches, the panel is
    // not told.
    @ClientCallable
    private void onNodeDoubleClick(JsonObject json) {
        String id = json.getString("id");
        for (DiagramGroup group : diagramDetail.getDiagramGroups()) {
            if (group.getId().equals(id)) {
                if (tableOverviewPanel != null) {
                    tableOverviewPanel.groupDoubleClickedEvent(new GroupDoubleClickedEvent(this, group));
                }
                break;
            }
        }
    }

    // The casts drop the fractional part toward zero, so 45.9 is stored as 45. The group is
    // changed in place before the moved event is built from it.
    @ClientCallable
    private void onNodeMoved(JsonObject json) {
        String id = json.getString("id");
        double x = json.getNumber("x");
        double y = json.getNumber("y");
        for (DiagramGroup group : diagramDetail.getDiagramGroups()) {
            if (group.getId().equals(id)) {
                group.setX((int) x);
                group.setY((int) y);
                if (tableOverviewPanel != null) {
                    tableOverviewPanel.groupMovedEvent(new GroupMovedEvent(this, group));
                }
                break;
            }
        }        
    }

    // The contains check stops a link from being listed twice. A removal deletes one entry for the
    // target. The link event goes out whenever the source group is found, including when the add
    // was skipped because the link already existed.
    @ClientCallable
    private void onConnection(JsonObject json) {
        String sourceNodeId = json.getString("sourceNodeId");
        String targetNodeId = json.getString("targetNodeId");
        boolean removed = json.getBoolean("removed");
        for (DiagramGroup group : diagramDetail.getDiagramGroups()) {
            if (group.getId().equals(sourceNodeId)) {
                if (!removed && !group.getTargetGroupIds().contains(targetNodeId)) {
                    group.getTargetGroupIds().add(targetNodeId);
                }
                else if (removed) {
                    group.getTargetGroupIds().remove(targetNodeId);
                }
                if (tableOverviewPanel != null) {
                    tableOverviewPanel.linkEvent(new LinkEvent(this, sourceNodeId, targetNodeId, removed));
                }
                break;
            }
        }     
    }

    // The new link is recorded and announced first, then the old link is removed and announced. A
    // source id with no matching group skips that half only.
    @ClientCallable
    private void onConnectionMoved(JsonObject json) {
        String sourceNodeId = json.getString("sourceNodeId");
        String targetNodeId = json.getString("targetNodeId");
        String origSourceNodeId = json.getString("origSourceNodeId");
        String origTargetNodeId = json.getString("origTargetNodeId");
        // add new connection
        for (DiagramGroup group : diagramDetail.getDiagramGroups()) {
            if (group.getId().equals(sourceNodeId)) {
                if (!group.getTargetGroupIds().contains(targetNodeId)) {
                    group.getTargetGroupIds().add(targetNodeId);
                }
                if (tableOverviewPanel != null) {
                    tableOverviewPanel.linkEvent(new LinkEvent(this, sourceNodeId, targetNodeId, false));
                }
                break;
            }
        } 

        // remove old connection
        for (DiagramGroup group : diagramDetail.getDiagramGroups()) {
            if (group.getId().equals(origSourceNodeId)) {
                group.getTargetGroupIds().remove(origTargetNodeId);
                if (tableOverviewPanel != null) {
                    tableOverviewPanel.linkEvent(new LinkEvent(this, origSourceNodeId, origTargetNodeId, true));
                }
                break;
            }
        } 
    }

    // The model is serialized through its getters into a JSON string for the browser. If Jackson
    // fails, the trace is printed and null is returned.
    @ClientCallable
    public String getCurState() {
        ObjectMapper om = new ObjectMapper();
        try {
            return om.writeValueAsString(this.getDiagramDetail());
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            return null;
        }
    }

    public DiagramDetail getDiagramDetail() {
        return diagramDetail;
    }

    public void setDiagramDetail(DiagramDetail diagramDetail) {
        this.diagramDetail = diagramDetail;
    }
}
