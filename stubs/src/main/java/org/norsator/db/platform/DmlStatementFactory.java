// Stand-in for the host engine's database layer: picks the DML statement for a platform name.
package org.norsator.db.platform;

import org.norsator.db.sql.DmlStatement;
import org.norsator.db.sql.DmlStatementOptions;

public class DmlStatementFactory {

    private static DmlStatementFactory instance;

    /** The factory a registered subclass (META-INF/services) provides, else this one. */
    public static synchronized DmlStatementFactory getInstance() {
        if (instance == null) {
            for (DmlStatementFactory factory : java.util.ServiceLoader.load(DmlStatementFactory.class)) {
                instance = factory;
                break;
            }
            if (instance == null) {
                instance = new DmlStatementFactory();
            }
        }
        return instance;
    }

    public DmlStatement create(String databaseName, DmlStatementOptions options) {
        if (options.getDatabaseInfo() == null) {
            options.databaseInfo(DdlBuilderFactory.getInstance().create(databaseName).getDatabaseInfo());
        }
        return new DmlStatement(options);
    }
}
