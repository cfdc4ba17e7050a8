// Stand-in for the host engine's choice of dialect for a database platform.
package org.norsator.symmetric.db;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.platform.mariadb.MariaDBDatabasePlatform;
import org.norsator.db.platform.mysql.MySqlDatabasePlatform;
import org.norsator.db.platform.postgresql.PostgreSqlDatabasePlatform;
import org.norsator.symmetric.db.mariadb.MariaDBSymmetricDialect;
import org.norsator.symmetric.db.mysql.MySqlSymmetricDialect;
import org.norsator.symmetric.db.postgresql.PostgreSqlSymmetricDialect;
import org.norsator.symmetric.service.IParameterService;

public class JdbcSymmetricDialectFactory {

    private static JdbcSymmetricDialectFactory instance = new JdbcSymmetricDialectFactory();

    public static JdbcSymmetricDialectFactory getInstance() {
        return instance;
    }

    /** Lets an add-on put its own factory (one that knows more platforms) in place of this one. */
    public static void setInstance(JdbcSymmetricDialectFactory factory) {
        instance = factory;
    }

    public ISymmetricDialect create(IParameterService parameterService, IDatabasePlatform platform) {
        if (platform instanceof MariaDBDatabasePlatform) {
            return new MariaDBSymmetricDialect(parameterService, platform);
        } else if (platform instanceof MySqlDatabasePlatform) {
            return new MySqlSymmetricDialect(parameterService, platform);
        } else if (platform instanceof PostgreSqlDatabasePlatform) {
            return new PostgreSqlSymmetricDialect(parameterService, platform);
        }
        return new JdbcSymmetricDialect(parameterService, platform);
    }
}
