// Stand-in for the host engine's choice of dialect for a database platform.
package org.norsator.symmetric.db;

import java.util.Iterator;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.platform.mariadb.MariaDBDatabasePlatform;
import org.norsator.db.platform.mysql.MySqlDatabasePlatform;
import org.norsator.db.platform.postgresql.PostgreSqlDatabasePlatform;
import org.norsator.symmetric.db.mariadb.MariaDBSymmetricDialect;
import org.norsator.symmetric.db.mysql.MySqlSymmetricDialect;
import org.norsator.symmetric.db.postgresql.PostgreSqlSymmetricDialect;
import org.norsator.symmetric.service.IParameterService;
import org.slf4j.LoggerFactory;

public class JdbcSymmetricDialectFactory {

    private static JdbcSymmetricDialectFactory instance;

    /** The factory a registered subclass (META-INF/services) provides, else this one. */
    public static synchronized JdbcSymmetricDialectFactory getInstance() {
        if (instance == null) {
            Iterator<JdbcSymmetricDialectFactory> factories = ServiceLoader.load(JdbcSymmetricDialectFactory.class)
                    .iterator();
            while (instance == null) {
                try {
                    if (!factories.hasNext()) {
                        break;
                    }
                    instance = factories.next();
                } catch (ServiceConfigurationError | LinkageError e) {
                    LoggerFactory.getLogger(JdbcSymmetricDialectFactory.class)
                            .warn("A registered dialect factory could not be loaded: {}", e.getMessage());
                }
            }
            if (instance == null) {
                instance = new JdbcSymmetricDialectFactory();
            }
        }
        return instance;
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
