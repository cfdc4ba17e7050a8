/*
 * Server side of a browser diagram of node groups and the links between them, kept in step with a
 * DiagramDetail model. After attach, the browser initializer receives the element, the link
 * permission and the dark-mode flag. The browser then calls the client-callable handlers with JSON
 * for selection, link clicks, double clicks, moves and connection changes. Each handler updates
 * the groups or selection held in the DiagramDetail and then, if a DesignOverviewPanel was given,
 * forwards a typed event to it. Groups must be in the DiagramDetail before browser events arrive,
 * because handlers act only on groups they find there by id.
 */
package com.norsator.symmetric.console.ui.screen.diagram;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.norsator.symmetric.console.ui.screen.design.DesignOverviewPanel;
import com.norsator.symmetric.console.ui.screen.design.DiagramGroup;
import com.norsator.symmetric.console.ui.screen.design.GroupDoubleClickedEvent;
import com.norsator.symmetric.console.ui.screen.design.GroupMovedEvent;
import com.norsator.symmetric.console.ui.screen.design.GroupSelectedEvent;
import com.norsator.symmetric.console.ui.screen.design.LinkEvent;
import com.norsator.symmetric.console.ui.screen.design.LinkSelectedEvent;
import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ClientCallable;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.dependency.CssImport;
import com.vaadin.flow.component.dependency.JavaScript;
import com.vaadin.flow.component.dependency.JsModule;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.page.Page;

import elemental.json.JsonArray;
import elemental.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

@JsModule.Container( {@JsModule("./html2canvas.js"), @JsModule("./canvg.js"), 
    @JsModule("./diagram.js"), @JsModule("jquery"), @JsModule("jsplumb")})
@CssImport("./diagram.css")
@JavaScript("./diagram.js")
public class Diagram extends Div {

    private static final long serialVersionUID = 1L;

    private DiagramDetail diagramDetail;

    private DesignOverviewPanel designOverviewPanel;

    private boolean linkPermission;
    
    private boolean isDarkMode;

    // Dark styling here follows whether the current UI's theme list contains "dark", not the
    // isDarkMode flag. The detail starts with no groups.
    public Diagram(boolean readOnly) {
        this.addClassName("diagram");
        if (UI.getCurrent().getElement().getThemeList().contains("dark")) {
            this.addClassName("dark");
        }
        else if(this.hasClassName("dark")) {
            this.removeClassName("dark");
        }
        setId("diagram");
        diagramDetail = new DiagramDetail();
    }

    public Diagram(boolean readOnly, DesignOverviewPanel designOverviewPanel, boolean linkPermission, boolean isDarkMode) {
        this(readOnly);
        this.designOverviewPanel = designOverviewPanel;
        this.linkPermission = linkPermission;
        this.isDarkMode = isDarkMode;
    }

    // This runs on each attach, so a diagram that is reattached is initialized again in the
    // browser with the current flags.
    @Override
    protected void onAttach(final AttachEvent attachEvent) {
        super.onAttach(attachEvent);
        Page page = UI.getCurrent().getPage();
        page.executeJs(
                "window.com_norsator_symmetric_console_ui_screen_diagram_Diagram($0,$1,$2)",
                this.getElement(), linkPermission, isDarkMode);
    }

    // Sends the stored isDarkMode flag to the browser's setDarkMode function, so the links are
    // restyled to match the flag given at construction.
    public void setLinkStyle() {
        Page page = UI.getCurrent().getPage();
        page.executeJs(
                "window.com_norsator_symmetric_console_ui_screen_diagram_Diagram_setDarkMode($0)", isDarkMode);
    }

    // Replaces the selection with a fresh list built from the ids in the "nodes" array, so a list
    // fetched earlier through the getter keeps the old ids. For nodes [{id:"a"},{id:"b"}] the
    // selection becomes ["a","b"]. Without a "nodes" key the old selection stays and is still sent
    // to the panel.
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
        if (designOverviewPanel != null) {
            designOverviewPanel.groupSelectedEvent(new GroupSelectedEvent(this, diagramDetail.getSelectedDiagramGroupIds()));
        }
    }

    @ClientCallable
    private void onLinkSelected(JsonObject json) {
        String sourceNodeId = json.getString("sourceNodeId");
        String targetNodeId = json.getString("targetNodeId");
        if (designOverviewPanel != null) {
            designOverviewPanel.linkSelectedEvent(new LinkSelectedEvent(this, sourceNodeId, targetNodeId));
        }
    }
    
    // Only the first group whose id matches is reported. An unknown id sends no event.
    @ClientCallable
    private void onNodeDoubleClick(JsonObject json) {
        String id = json.getString("id");
        for (DiagramGroup group : diagramDetail.getDiagramGroups()) {
            if (group.getId().equals(id)) {
                if (designOverviewPanel != null) {
                    designOverviewPanel.groupDoubleClickedEvent(new GroupDoubleClickedEvent(this, group));
                }
                break;
            }
        }
    }

    // Coordinates arrive as doubles and are truncated toward zero, so 120.7 becomes 120 and -3.5
    // becomes -3. The group is updated before the panel hears of the move.
    @ClientCallable
    private void onNodeMoved(JsonObject json) {
        String id = json.getString("id");
        double x = json.getNumber("x");
        double y = json.getNumber("y");
        for (DiagramGroup group : diagramDetail.getDiagramGroups()) {
            if (group.getId().equals(id)) {
                group.setX((int) x);
                group.setY((int) y);
                if (designOverviewPanel != null) {
                    designOverviewPanel.groupMovedEvent(new GroupMovedEvent(this, group));
                }
                break;
            }
        }        
    }

    // The target is added only when it is not already listed, which keeps each link once. On
    // removal, List.remove drops the first matching entry. The panel gets the event whenever the
    // source group exists, even if the add was skipped. Nothing happens if no group has the source
    // id.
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
                if (designOverviewPanel != null) {
                    designOverviewPanel.linkEvent(new LinkEvent(this, sourceNodeId, targetNodeId, removed));
                }
                break;
            }
        }     
    }

    // Handled as an add of the new link followed by a removal of the old one, each in its own
    // search. The panel therefore sees the add event before the removal event, and a missing
    // source group skips only its own half.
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
                if (designOverviewPanel != null) {
                    designOverviewPanel.linkEvent(new LinkEvent(this, sourceNodeId, targetNodeId, false));
                }
                break;
            }
        } 

        // remove old connection
        for (DiagramGroup group : diagramDetail.getDiagramGroups()) {
            if (group.getId().equals(origSourceNodeId)) {
                group.getTargetGroupIds().remove(origTargetNodeId);
                if (designOverviewPanel != null) {
                    designOverviewPanel.linkEvent(new LinkEvent(this, origSourceNodeId, origTargetNodeId, true));
                }
                break;
            }
        } 
    }

    // Jackson writes the DiagramDetail through its getters, giving the keys diagramGroups and
    // selectedDiagramGroupIds. On a serialization error the stack trace is printed and the browser
    // receives null.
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
