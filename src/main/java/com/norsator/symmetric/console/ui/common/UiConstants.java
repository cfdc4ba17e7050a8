/*
 * Holds shared constants for the console UI: the width of a selected-table column and fixed string
 * lists of script commands, substitution variables, built-in script variables and data variable
 * names.
 */
package com.norsator.symmetric.console.ui.common;

final public class UiConstants {
    
    public static final int TABLE_SELECTED_COLUMN_WIDTH = 36;
    
    private UiConstants() {
        // Prevent instantiation.
    }
    
    public static final String[] COMMANDS = new String[] {
            "delimiter /;", "delimiter ~;", "delimiter go", "comment ##", "comment --",
            "comment //", "comment begin", "comment end"
    };
    
    public static final String[] VARIABLES = new String[] {
            "$(nodeId)", "$(catalogName)", "$(schemaName)", "$(tableName)",
            "$(fullTableName)", "$(sourceNodeId)", "$(sourceNodeExternalId)", "$(sourceNodeGroupId)",
            "$(targetNodeId)", "$(targetNodeExternalId)", "$(targetNodeGroupId)"
    };
    
    /**
     * Each entry pairs a variable name with its type, split by " - ", e.g. engine with Engine.
     */
    public static final String[] BUILT_IN_VARIABLES = new String[] {
            "context - DataContext", "currentBatch - IncomingBatch", "engine - Engine",
            "log - Logger", "sourceNode - Node", "targetNode - Node"
    };

    /**
     * Bare names, without the $( ) wrapper used in VARIABLES.
     */
    public static final String[] DATA_VARIABLES = new String[] { "sourceNodeExternalId",
            "sourceNodeGroupId", "sourceNodeId", "targetNodeGroupId", "targetNodeExternalId",
            "targetNodeId" };
}
