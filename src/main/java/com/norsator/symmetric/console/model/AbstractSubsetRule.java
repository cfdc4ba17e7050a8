package com.norsator.symmetric.console.model;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import com.norsator.symmetric.console.ui.canvas.ConfigCanvasTable;

/**
 * A subset rule of the configuration canvas: a named router rule applied to a set of tables.
 * The original name is the router it was read from, if any; a rule whose tables were all removed
 * counts as removed.
 */
public abstract class AbstractSubsetRule {

    private String name;
    private String originalName;
    private Set<ConfigCanvasTable> tableSet = new LinkedHashSet<ConfigCanvasTable>();
    private boolean removed;

    public void removeTables(Collection<ConfigCanvasTable> tables) {
        tableSet.removeAll(tables);
        if (tableSet.isEmpty()) {
            removed = true;
        }
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getOriginalName() { return originalName; }
    public void setOriginalName(String originalName) { this.originalName = originalName; }
    public Set<ConfigCanvasTable> getTableSet() { return tableSet; }
    public boolean isRemoved() { return removed; }
    public void setRemoved(boolean removed) { this.removed = removed; }
}
