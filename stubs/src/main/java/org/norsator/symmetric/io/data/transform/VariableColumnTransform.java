// Stand-in for the host engine's transforms: the "variable" column transform, which sets a column to a value of the moment.
package org.norsator.symmetric.io.data.transform;

public class VariableColumnTransform {

    public static final String NAME = "variable";

    protected static final String[] OPTIONS = { "system_timestamp", "system_date", "source_node_id",
            "target_node_id", "null", "old_column_value", "source_table_name", "source_catalog_name",
            "source_schema_name", "source_dml_type", "batch_id", "batch_start_time", "delete_indicator_flag" };

    public static String[] getOptions() {
        return OPTIONS.clone();
    }
}
