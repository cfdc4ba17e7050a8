// Stand-in for the host engine's database layer: writes the DDL that creates, alters and drops tables.
package org.norsator.db.platform;

import org.norsator.db.model.Database;
import org.norsator.db.model.Table;

public interface IDdlBuilder {

    String createTables(Database database, boolean dropTables);

    String createTable(Table table);

    String dropTables(Database database);

    String dropTable(Table table);

    String alterDatabase(Database currentModel, Database desiredModel, IAlterDatabaseInterceptor... interceptors);

    String alterTable(Table currentTable, Table desiredTable, IAlterDatabaseInterceptor... interceptors);

    DatabaseInfo getDatabaseInfo();

    boolean isDelimitedIdentifierModeOn();

    void setDelimitedIdentifierModeOn(boolean delimitedIdentifierModeOn);

    String getDatabaseName();
}
