package com.norsator.symmetric.console.ui.canvas;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The diagram of a transform dialog: source tables on the left, target tables on the right, a
 * solid line for each table transform and a dashed one for a table that maps to the target table
 * of the same name. Selecting, mapping and editing go back to the dialog.
 */
public class TransformDiagram extends SourceTargetDiagram {

    private static final long serialVersionUID = 1L;

    private TransformDataScreen.TransformDialog dialog;

    private TransformDiagramDetail detail;

    /**
     * The detail of the diagram this one replaces is reused; the dialog fills it before the
     * diagram is shown.
     */
    public TransformDiagram(TransformDataScreen.TransformDialog dialog, TransformDiagramDetail previousDetail) {
        this.dialog = dialog;
        this.detail = previousDetail != null ? previousDetail : new TransformDiagramDetail();
    }

    public TransformDiagramDetail getDetail() {
        return detail;
    }

    @Override
    protected List<DiagramNode> getSourceNodes() {
        return toNodes(detail.getSourceTableSet(), detail.getSelectedSourceTableName());
    }

    @Override
    protected List<DiagramNode> getTargetNodes() {
        return toNodes(detail.getTargetTableSet(), detail.getSelectedTargetTableName());
    }

    private List<DiagramNode> toNodes(Set<TransformDiagramDetail.TransformDiagramTable> tables, String selectedName) {
        List<DiagramNode> nodes = new ArrayList<>();
        for (TransformDiagramDetail.TransformDiagramTable table : tables) {
            DiagramNode node = new DiagramNode(table.getName(), table.getName());
            node.missing = !table.isExists();
            node.selected = table.getName().equals(selectedName);
            if (table.getMappedColumnCount() > 0) {
                node.note = table.getMappedColumnCount() + " mapped";
            }
            nodes.add(node);
        }
        return nodes;
    }

    @Override
    protected List<DiagramEdge> getEdges() {
        List<DiagramEdge> edges = new ArrayList<>();
        for (Map.Entry<String, Set<String>> entry : detail.getLinkMap().entrySet()) {
            for (String target : entry.getValue()) {
                edges.add(new DiagramEdge(entry.getKey(), target, false, null));
            }
        }
        for (Map.Entry<String, String> entry : detail.getAutoLinkMap().entrySet()) {
            edges.add(new DiagramEdge(entry.getKey(), entry.getValue(), true, null));
        }
        return edges;
    }

    @Override
    protected boolean isReadOnly() {
        return detail.isReadOnly();
    }

    @Override
    protected String getSelectedSource() {
        return detail.getSelectedSourceTableName();
    }

    @Override
    protected String getSelectedTarget() {
        return detail.getSelectedTargetTableName();
    }

    @Override
    protected void select(String source, String target) {
        detail.setSelectedSourceTableName(source);
        detail.setSelectedTargetTableName(target);
        dialog.selectionEvent(source, target);
        render();
    }

    @Override
    protected void createLink(String source, String target) {
        dialog.linkCreatedEvent(source, target);
    }

    @Override
    protected void edit(String source, String target) {
        dialog.editEvent(source, target);
    }

}
