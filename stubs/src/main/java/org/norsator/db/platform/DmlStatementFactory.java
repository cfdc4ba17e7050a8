// Stand-in for the host engine's database layer: picks the DML statement for a platform name.
package org.norsator.db.platform;

import org.norsator.db.sql.DmlStatement;
import org.norsator.db.sql.DmlStatementOptions;

public class DmlStatementFactory {

    private static DmlStatementFactory instance = new DmlStatementFactory();

    public static DmlStatementFactory getInstance() {
        return instance;
    }

    public static void setInstance(DmlStatementFactory factory) {
        instance = factory;
    }

    public DmlStatement create(String databaseName, DmlStatementOptions options) {
        if (options.getDatabaseInfo() == null) {
            options.databaseInfo(DdlBuilderFactory.getInstance().create(databaseName).getDatabaseInfo());
        }
        return new DmlStatement(options);
    }
}
