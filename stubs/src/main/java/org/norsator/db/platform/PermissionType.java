// Stand-in for the host engine's database layer: the database rights the engine checks for.
package org.norsator.db.platform;

public enum PermissionType {
    CREATE_TABLE, DROP_TABLE, ALTER_TABLE, CREATE_TRIGGER, DROP_TRIGGER, LOG_MINE
}
