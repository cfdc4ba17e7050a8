// Stand-in for the host engine's database layer: picks the DDL builder for a platform name.
package org.norsator.db.platform;

import org.norsator.db.platform.ase.AseDatabasePlatform;
import org.norsator.db.platform.db2.Db2DdlBuilder;
import org.norsator.db.platform.h2.H2DdlBuilder;
import org.norsator.db.platform.mssql.MsSql2000DatabasePlatform;
import org.norsator.db.platform.mysql.MySqlDdlBuilder;
import org.norsator.db.platform.oracle.OracleDatabasePlatform;
import org.norsator.db.platform.postgresql.PostgreSqlDdlBuilder;

public class DdlBuilderFactory {

    private static DdlBuilderFactory instance;

    /** The factory a registered subclass (META-INF/services) provides, else this one. */
    public static synchronized DdlBuilderFactory getInstance() {
        if (instance == null) {
            for (DdlBuilderFactory factory : java.util.ServiceLoader.load(DdlBuilderFactory.class)) {
                instance = factory;
                break;
            }
            if (instance == null) {
                instance = new DdlBuilderFactory();
            }
        }
        return instance;
    }

    public IDdlBuilder create(String databaseName) {
        String name = databaseName == null ? "" : databaseName.toLowerCase();
        if (name.startsWith("h2")) {
            return new H2DdlBuilder();
        } else if (name.startsWith("postgres") || name.startsWith("redshift")) {
            return new PostgreSqlDdlBuilder();
        } else if (name.startsWith("mysql") || name.startsWith("mariadb") || name.startsWith("singlestore")) {
            return new MySqlDdlBuilder(name);
        } else if (name.startsWith("db2")) {
            return new Db2DdlBuilder();
        } else if (name.startsWith("mssql")) {
            return MsSql2000DatabasePlatform.newDdlBuilder(name);
        } else if (name.startsWith("oracle")) {
            return OracleDatabasePlatform.newDdlBuilder(name);
        } else if (name.startsWith("ase")) {
            return AseDatabasePlatform.newDdlBuilder(name);
        }
        return new GenericDdlBuilder(databaseName);
    }

    /** The DDL builder of a database this layer has no builder of its own for: standard SQL. */
    public static class GenericDdlBuilder extends AbstractDdlBuilder {
        public GenericDdlBuilder(String databaseName) {
            super(databaseName);
        }
    }
}
