/*
 * Adapts the generic diagram to column mappings by reading everything from a detail object and
 * sending selection, new links and edits to the columns dialog. Two pseudo nodes stand in for "no
 * source column" and for removal. They are put in when edges are built, and a link or edit between
 * the two of them is filtered out. The detail also holds the selection, so select stores it,
 * notifies the dialog and then renders again.
 */
package com.norsator.symmetric.console.ui.canvas;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The diagram of a column mapping dialog: source columns on the left, starting with the node for
 * "no source column" (a constant), target columns on the right, ending with the node that removes
 * a column. A solid line is a column transform, labelled with its type unless it is a plain copy;
 * with the implied column policy a dashed line joins the columns of the same name that no
 * transform maps.
 */
public class TransformColumnsDiagram extends SourceTargetDiagram {

    private static final long serialVersionUID = 1L;

    /**
     * The names the dialog knows the two pseudo nodes by.
     */
    static final String EMPTY = "diagram | empty";

    static final String REMOVE = "diagram | remove";

    private TransformDataScreen.TransformColumnsDialog dialog;

    private TransformColumnsDiagramDetail detail;

    public TransformColumnsDiagram(TransformDataScreen.TransformColumnsDialog dialog,
            TransformColumnsDiagramDetail previousDetail) {
        this.dialog = dialog;
        // Reusing the previous detail keeps its columns and selection in the new diagram.
        this.detail = previousDetail != null ? previousDetail : new TransformColumnsDiagramDetail();
    }

    public TransformColumnsDiagramDetail getDetail() {
        return detail;
    }

    @Override
    protected List<DiagramNode> getSourceNodes() {
        List<DiagramNode> nodes = new ArrayList<>();
        // The constant node is always row 0 on the source side and is never marked as a key.
        nodes.add(createNode(EMPTY, "(no source column)", detail.getSelectedSourceColumn(), false));
        for (String column : detail.getSourceColumnSet()) {
            nodes.add(createNode(column, column, detail.getSelectedSourceColumn(), detail.getSourcePkSet().contains(column)));
        }
        return nodes;
    }

    @Override
    protected List<DiagramNode> getTargetNodes() {
        List<DiagramNode> nodes = new ArrayList<>();
        for (String column : detail.getTargetColumnSet()) {
            nodes.add(createNode(column, column, detail.getSelectedTargetColumn(), detail.getTargetPkSet().contains(column)));
        }
        // The remove node always comes last on the target side.
        nodes.add(createNode(REMOVE, "(remove column)", detail.getSelectedTargetColumn(), false));
        return nodes;
    }

    private DiagramNode createNode(String name, String label, String selectedName, boolean primaryKey) {
        DiagramNode node = new DiagramNode(name, label);
        // A null selection matches no node.
        node.selected = name.equals(selectedName);
        node.primaryKey = primaryKey;
        return node;
    }

    @Override
    protected List<DiagramEdge> getEdges() {
        List<DiagramEdge> edges = new ArrayList<>();
        List<String> mappedSources = new ArrayList<>();
        List<String> mappedTargets = new ArrayList<>();
        for (TransformColumnsDiagramDetail.DiagramTransformColumn column : detail.getTransformColumnSet()) {
            String label = column.getLabel();
            // A transform without a source column starts at the constant node; one labelled remove
            // ends at the remove node.
            String source = column.getSourceColumn() != null ? column.getSourceColumn() : EMPTY;
            String target = "remove".equals(label) ? REMOVE : column.getTargetColumn();
            edges.add(new DiagramEdge(source, target, false, label));
            mappedSources.add(source);
            // The real target column is recorded here, not REMOVE, so a column that a transform
            // removes is also kept out of the name matching.
            mappedTargets.add(column.getTargetColumn());
        }
        if (detail.isAutoMap()) {
            for (String source : detail.getSourceColumnSet()) {
                if (mappedSources.contains(source)) {
                    continue;
                }
                for (String target : detail.getTargetColumnSet()) {
                    // Each unmapped source gets at most one dashed edge, to the first target that
                    // has the same name ignoring case and that no transform uses. With sources A
                    // and B, targets a and b and a transform from B to b, only A to a is added.
                    // Targets already taken by earlier dashed edges are not excluded.
                    if (StringUtils.equalsIgnoreCase(source, target) && !mappedTargets.contains(target)) {
                        edges.add(new DiagramEdge(source, target, true, null));
                        break;
                    }
                }
            }
        }
        return edges;
    }

    @Override
    protected boolean isReadOnly() {
        return detail.isReadOnly();
    }

    @Override
    protected String getSelectedSource() {
        return detail.getSelectedSourceColumn();
    }

    @Override
    protected String getSelectedTarget() {
        return detail.getSelectedTargetColumn();
    }

    @Override
    protected void select(String source, String target) {
        detail.setSelectedSourceColumn(source);
        detail.setSelectedTargetColumn(target);
        dialog.selectionEvent(source, target);
        render();
    }

    @Override
    protected void createLink(String source, String target) {
        // Only the pair made of the two pseudo nodes is ignored; constant to a column and a column
        // to remove still reach the dialog.
        if (!EMPTY.equals(source) || !REMOVE.equals(target)) {
            dialog.linkCreatedEvent(source, target);
        }
    }

    @Override
    protected void edit(String source, String target) {
        // Uses the same filter as createLink.
        if (!EMPTY.equals(source) || !REMOVE.equals(target)) {
            dialog.editEvent(source, target);
        }
    }

}
