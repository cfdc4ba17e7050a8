// Stand-in for the host engine's database layer: a catalog and schema pair, used as a map key.
package org.norsator.db.model;

import java.util.Objects;

public class CatalogSchema {

    private String catalog;
    private String schema;

    public CatalogSchema(String catalog, String schema) {
        this.catalog = catalog;
        this.schema = schema;
    }

    public String getCatalog() { return catalog; }
    public String getSchema() { return schema; }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CatalogSchema && Objects.equals(catalog, ((CatalogSchema) obj).catalog)
                && Objects.equals(schema, ((CatalogSchema) obj).schema);
    }

    @Override
    public int hashCode() {
        return Objects.hash(catalog, schema);
    }

    @Override
    public String toString() {
        return (catalog == null ? "" : catalog + ".") + (schema == null ? "" : schema);
    }
}
