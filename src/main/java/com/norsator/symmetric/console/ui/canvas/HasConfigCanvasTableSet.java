package com.norsator.symmetric.console.ui.canvas;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Something on the canvas that holds a set of tables, such as a link's table group.
 */
public abstract class HasConfigCanvasTableSet {

    protected Set<ConfigCanvasTable> tableSet = new HashSet<ConfigCanvasTable>();

    public Set<ConfigCanvasTable> getTableSet() {
        return tableSet;
    }

    /**
     * True when a table of that name is in the set. A blank catalog or schema, on either side,
     * stands for the given default.
     */
    public boolean containsByName(String catalog, String schema, String name, String defaultCatalog, String defaultSchema) {
        String wantedCatalog = StringUtils.defaultIfBlank(catalog, defaultCatalog);
        String wantedSchema = StringUtils.defaultIfBlank(schema, defaultSchema);
        for (ConfigCanvasTable table : tableSet) {
            if (StringUtils.equals(StringUtils.defaultIfBlank(table.getCatalog(), defaultCatalog), wantedCatalog)
                    && StringUtils.equals(StringUtils.defaultIfBlank(table.getSchema(), defaultSchema), wantedSchema)
                    && StringUtils.equals(table.getName(), name)) {
                return true;
            }
        }
        return false;
    }

}
