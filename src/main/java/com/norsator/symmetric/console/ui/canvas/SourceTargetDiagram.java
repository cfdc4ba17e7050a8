/*
 * Lays out two columns of absolutely positioned boxes and joins them with lines in one SVG layer,
 * rebuilding everything from the subclass's lists on each render. Subclasses supply the nodes,
 * edges, selection and read-only flag, and they receive the select, createLink and edit calls.
 * render runs on attach and must be called again after any change, as the subclass select methods
 * do. The only state kept here is the pending link source. A source's arrow handle sets it, it
 * survives renders, and the next click on a target box uses it up; a click on a source box clears
 * it.
 */
package com.norsator.symmetric.console.ui.canvas;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.Html;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;

import java.util.List;
import java.util.Objects;

import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

/**
 * Draws sources in a column on the left, targets in a column on the right, and the mappings
 * between them as lines: solid for a mapping that was defined, dashed for one made by name. A
 * click on a box selects it and a click on a line's label selects the mapping (a double click
 * edits it). Unless read only, the arrow beside a source starts a new mapping that a click on a
 * target finishes.
 */
abstract class SourceTargetDiagram extends Div {

    private static final long serialVersionUID = 1L;

    /**
     * Vertical pitch of a row: box N starts at TOP + N * 40, which leaves 10 px between boxes that
     * are 30 px high.
     */
    static final int ROW_HEIGHT = 40;

    static final int BOX_WIDTH = 260;

    static final int BOX_HEIGHT = 30;

    /**
     * Horizontal space between the two columns where the lines run; target boxes start at x =
     * BOX_WIDTH + GAP = 480.
     */
    static final int GAP = 220;

    /**
     * Top margin; render doubles it so the same space is left below the last row.
     */
    static final int TOP = 10;

    /**
     * A box: its name (what is sent back), its label (may hold simple markup), and how it shows.
     */
    static class DiagramNode {
        /**
         * The key that edges, the selection and the pending link are matched against; indexOf
         * takes the first node with an equal name.
         */
        String name;
        String label;
        /**
         * Gives the box a 2 px primary-colour border.
         */
        boolean selected;
        /**
         * Draws the box dashed and greyed and, on the source side, leaves out its link handle.
         */
        boolean missing;
        /**
         * Adds a key icon before the label.
         */
        boolean primaryKey;
        /**
         * Plain text shown small after the label; null shows nothing.
         */
        String note;

        DiagramNode(String name, String label) {
            this.name = name;
            this.label = label;
        }
    }

    /**
     * One line between the source and target nodes with these names; an edge whose names match no
     * node is not drawn. auto makes the line dashed, and a null label shows a bullet on its chip.
     */
    static class DiagramEdge {
        String source;
        String target;
        boolean auto;
        String label;

        DiagramEdge(String source, String target, boolean auto, String label) {
            this.source = source;
            this.target = target;
            this.auto = auto;
            this.label = label;
        }
    }

    /**
     * The source whose link handle was clicked and whose mapping still waits for a target, or null
     * when there is none. It is kept across renders so that the handle and box stay highlighted.
     */
    private String linkSourceName;

    SourceTargetDiagram() {
        addClassName("transform-diagram");
        getStyle().set("position", "relative");
    }

    protected abstract List<DiagramNode> getSourceNodes();

    protected abstract List<DiagramNode> getTargetNodes();

    protected abstract List<DiagramEdge> getEdges();

    protected abstract boolean isReadOnly();

    protected abstract String getSelectedSource();

    protected abstract String getSelectedTarget();

    /**
     * Selects the source, the target or the mapping between them (null for none) and tells the
     * dialog.
     */
    protected abstract void select(String source, String target);

    protected abstract void createLink(String source, String target);

    protected abstract void edit(String source, String target);

    /**
     * Draws on each attach, so a diagram that is removed and added again is rebuilt from current
     * data.
     */
    @Override
    protected void onAttach(AttachEvent attachEvent) {
        super.onAttach(attachEvent);
        render();
    }

    /**
     * Throws away all children and rebuilds them; to show any change in the subclass's data, call
     * this again.
     */
    protected void render() {
        removeAll();
        List<DiagramNode> sourceNodes = getSourceNodes();
        List<DiagramNode> targetNodes = getTargetNodes();
        // At least one row, so an empty diagram still has height. With 3 sources and 5 targets,
        // rows = 5 and height = 20 + 200 = 220 px; the width is always 260 * 2 + 220 + 2 = 742 px.
        int rows = Math.max(1, Math.max(sourceNodes.size(), targetNodes.size()));
        int width = BOX_WIDTH * 2 + GAP + 2;
        int height = TOP * 2 + rows * ROW_HEIGHT;
        setWidth(width + "px");
        setHeight(height + "px");

        StringBuilder svg = new StringBuilder();
        // The SVG covers the whole diagram but ignores pointer events, so clicks pass through it
        // to the boxes and labels.
        svg.append("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"").append(width).append("\" height=\"")
                .append(height).append("\" style=\"position:absolute;left:0;top:0;pointer-events:none;\">");
        for (DiagramEdge edge : getEdges()) {
            int sourceIndex = indexOf(sourceNodes, edge.source);
            int targetIndex = indexOf(targetNodes, edge.target);
            // Edges whose names match no node are skipped, so every drawn edge has both ends set.
            if (sourceIndex < 0 || targetIndex < 0) {
                continue;
            }
            // A line runs from the right edge of the source box (x 260) to the left edge of the
            // target box (x 480), at the centre of each row: row 0 gives y 25 and row 2 gives y
            // 105.
            int x1 = BOX_WIDTH, y1 = centerY(sourceIndex);
            int x2 = BOX_WIDTH + GAP, y2 = centerY(targetIndex);
            // An edge counts as selected only when both ends equal the selection. Selecting a
            // single box passes null for the other end, which no drawn edge has, so it highlights
            // no line.
            boolean selected = Objects.equals(edge.source, getSelectedSource())
                    && Objects.equals(edge.target, getSelectedTarget());
            svg.append("<line x1=\"").append(x1).append("\" y1=\"").append(y1).append("\" x2=\"").append(x2)
                    .append("\" y2=\"").append(y2).append("\" stroke=\"")
                    .append(selected ? "var(--lumo-primary-color)" : "var(--lumo-contrast-50pct)")
                    .append("\" stroke-width=\"").append(selected ? 3 : 2).append('"')
                    .append(edge.auto ? " stroke-dasharray=\"6 4\"" : "").append("/>");

            Span label = new Span(edge.label != null ? edge.label : "\u2022");
            label.addClassName("transform-diagram-link");
            // The chip is centred on the line's midpoint by moving half its 80 px maximum width
            // left and 10 px up. With both ends in row 0, the midpoint (370, 25) puts it at left
            // 330, top 15.
            label.getStyle().set("position", "absolute").set("left", ((x1 + x2) / 2 - 40) + "px")
                    .set("top", ((y1 + y2) / 2 - 10) + "px").set("max-width", "80px").set("overflow", "hidden")
                    .set("white-space", "nowrap").set("text-overflow", "ellipsis").set("cursor", "pointer")
                    .set("font-size", "var(--lumo-font-size-xxs)").set("padding", "0 4px")
                    .set("background", "var(--lumo-base-color)").set("border-radius", "4px")
                    .set("border", selected ? "1px solid var(--lumo-primary-color)" : "1px solid var(--lumo-contrast-20pct)");
            // The chip cuts long labels with an ellipsis, so the full label goes in the tooltip.
            label.getElement().setAttribute("title", edge.label != null ? edge.label : "");
            String source = edge.source, target = edge.target;
            label.addClickListener(event -> {
                // A double click edits, but only when not read only; a single click selects the
                // mapping.
                if (event.getClickCount() > 1) {
                    if (!isReadOnly()) {
                        edit(source, target);
                    }
                } else {
                    select(source, target);
                }
            });
            add(label);
        }
        svg.append("</svg>");
        // Added as the first child after the labels were already added, so in document order the
        // labels and the boxes added later come after the lines.
        addComponentAsFirst(new Html(svg.toString()));

        for (int i = 0; i < sourceNodes.size(); i++) {
            DiagramNode node = sourceNodes.get(i);
            // The box is highlighted while it is the pending link source.
            Div box = createBox(node, 0, i, node.name.equals(linkSourceName));
            box.addClickListener(event -> {
                // Clicking a source box cancels any pending link before selecting just that
                // source.
                linkSourceName = null;
                select(node.name, null);
            });
            add(box);
            // There is no handle in read-only mode or for a missing node, so neither can start a
            // mapping.
            if (!isReadOnly() && !node.missing) {
                Icon linkHandle = new Icon(VaadinIcon.ARROW_CIRCLE_RIGHT_O);
                linkHandle.setSize("16px");
                linkHandle.addClassName("transform-diagram-link-handle");
                // Placed 4 px right of the box and centred on the row: the icon is 16 px, so it
                // starts 8 px above the centre.
                linkHandle.getStyle().set("position", "absolute").set("left", (BOX_WIDTH + 4) + "px")
                        .set("top", (centerY(i) - 8) + "px").set("cursor", "crosshair")
                        .set("color", node.name.equals(linkSourceName) ? "var(--lumo-primary-color)" : "var(--lumo-contrast-50pct)");
                linkHandle.getElement().setAttribute("title", "Map to a target: click here, then on the target");
                linkHandle.addClickListener(event -> {
                    // Clicking the pending source's handle again cancels the link; clicking
                    // another handle moves the pending link there. The render recolours the handle
                    // and the box.
                    linkSourceName = node.name.equals(linkSourceName) ? null : node.name;
                    render();
                });
                add(linkHandle);
            }
        }
        for (int i = 0; i < targetNodes.size(); i++) {
            DiagramNode node = targetNodes.get(i);
            // Target boxes are never shown as linking.
            Div box = createBox(node, BOX_WIDTH + GAP, i, false);
            box.addClickListener(event -> {
                if (linkSourceName != null) {
                    String source = linkSourceName;
                    // Cleared before createLink, so the pending link is gone whatever that call
                    // does, including rendering again.
                    linkSourceName = null;
                    createLink(source, node.name);
                } else {
                    select(null, node.name);
                }
            });
            add(box);
        }
    }

    /**
     * Builds one box at the given x and row; linking adds the same highlight as selection.
     */
    private Div createBox(DiagramNode node, int left, int index, boolean linking) {
        Div box = new Div();
        box.addClassName("transform-diagram-node");
        if (node.primaryKey) {
            Icon keyIcon = new Icon(VaadinIcon.KEY);
            keyIcon.setSize("12px");
            keyIcon.getStyle().set("margin-right", "4px");
            box.add(keyIcon);
        }
        Span label = new Span();
        // The label is inserted as HTML after Jsoup.clean keeps only the basic safelist's tags
        // plus a style attribute on span; any other markup is dropped.
        label.getElement().setProperty("innerHTML",
                Jsoup.clean(node.label, Safelist.basic().addAttributes("span", "style")));
        box.add(label);
        if (node.note != null) {
            Span note = new Span(node.note);
            note.addClassName("less-contrast");
            note.getStyle().set("margin-left", "6px").set("font-size", "var(--lumo-font-size-xxs)");
            box.add(note);
        }
        boolean highlighted = node.selected || linking;
        // border-box keeps a 2 px highlighted border inside the 260 by 30 box. border-style is set
        // after the border shorthand, so a missing node's border is dashed at either width.
        box.getStyle().set("position", "absolute").set("left", left + "px").set("top", (TOP + index * ROW_HEIGHT) + "px")
                .set("width", BOX_WIDTH + "px").set("height", BOX_HEIGHT + "px").set("box-sizing", "border-box")
                .set("padding", "4px 8px").set("overflow", "hidden").set("white-space", "nowrap")
                .set("text-overflow", "ellipsis").set("cursor", "pointer").set("font-size", "var(--lumo-font-size-s)")
                .set("background", "var(--lumo-base-color)").set("border-radius", "var(--lumo-border-radius-m)")
                .set("border", (highlighted ? "2px solid var(--lumo-primary-color)" : "1px solid var(--lumo-contrast-30pct)"))
                .set("border-style", node.missing ? "dashed" : "solid");
        if (node.missing) {
            box.addClassName("missing");
            box.getStyle().set("color", "var(--lumo-contrast-50pct)");
        }
        // The tooltip is the label's text with its markup stripped, since long labels are cut with
        // an ellipsis.
        box.getElement().setAttribute("title", Jsoup.parse(node.label).text());
        return box;
    }

    /**
     * Vertical centre of a row: 10 + index * 40 + 15, so 25 for row 0.
     */
    private static int centerY(int index) {
        return TOP + index * ROW_HEIGHT + BOX_HEIGHT / 2;
    }

    /**
     * Linear search for the first node with this name; returns -1 if there is none.
     */
    private static int indexOf(List<DiagramNode> nodes, String name) {
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i).name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

}
