// Stand-in for the host engine's database layer: works out which database a data source reaches and makes its platform.
package org.norsator.db.platform;

import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

import javax.sql.DataSource;

import org.norsator.db.platform.ase.AseDatabasePlatform;
import org.norsator.db.platform.h2.H2DatabasePlatform;
import org.norsator.db.platform.mariadb.MariaDBDatabasePlatform;
import org.norsator.db.platform.mssql.MsSql2000DatabasePlatform;
import org.norsator.db.platform.mssql.MsSql2005DatabasePlatform;
import org.norsator.db.platform.mssql.MsSql2008DatabasePlatform;
import org.norsator.db.platform.mysql.MySqlDatabasePlatform;
import org.norsator.db.platform.oracle.OracleDatabasePlatform;
import org.norsator.db.platform.postgresql.PostgreSqlDatabasePlatform;
import org.norsator.db.platform.redshift.RedshiftDatabasePlatform;
import org.norsator.db.sql.SqlException;
import org.norsator.db.sql.SqlTemplateSettings;
import org.slf4j.LoggerFactory;

public class JdbcDatabasePlatformFactory implements IDatabasePlatformFactory {

    private static JdbcDatabasePlatformFactory instance;

    protected Map<String, Class<? extends IDatabasePlatform>> platforms = new HashMap<String, Class<? extends IDatabasePlatform>>();
    protected Map<String, Class<? extends IDatabasePlatform>> jdbcSubProtocolToPlatform = new HashMap<String, Class<? extends IDatabasePlatform>>();

    public JdbcDatabasePlatformFactory() {
        addPlatform(platforms, "h2", H2DatabasePlatform.class);
        addPlatform(platforms, "postgres", PostgreSqlDatabasePlatform.class);
        addPlatform(platforms, "redshift", RedshiftDatabasePlatform.class);
        addPlatform(platforms, "mysql", MySqlDatabasePlatform.class);
        addPlatform(platforms, "mariadb", MariaDBDatabasePlatform.class);
        addPlatform(platforms, "oracle", OracleDatabasePlatform.class);
        addPlatform(platforms, "mssql2000", MsSql2000DatabasePlatform.class);
        addPlatform(platforms, "mssql2005", MsSql2005DatabasePlatform.class);
        addPlatform(platforms, "mssql2008", MsSql2008DatabasePlatform.class);
        addPlatform(platforms, "ase", AseDatabasePlatform.class);
        jdbcSubProtocolToPlatform.put("h2", H2DatabasePlatform.class);
        jdbcSubProtocolToPlatform.put("postgresql", PostgreSqlDatabasePlatform.class);
        jdbcSubProtocolToPlatform.put("redshift", RedshiftDatabasePlatform.class);
        jdbcSubProtocolToPlatform.put("mysql", MySqlDatabasePlatform.class);
        jdbcSubProtocolToPlatform.put("mariadb", MariaDBDatabasePlatform.class);
        jdbcSubProtocolToPlatform.put("oracle", OracleDatabasePlatform.class);
        jdbcSubProtocolToPlatform.put("sqlserver", MsSql2008DatabasePlatform.class);
        jdbcSubProtocolToPlatform.put("sybase", AseDatabasePlatform.class);
    }

    /** The factory a registered subclass (META-INF/services) provides, else this one. */
    public static synchronized JdbcDatabasePlatformFactory getInstance() {
        if (instance == null) {
            Iterator<IDatabasePlatformFactory> factories = ServiceLoader.load(IDatabasePlatformFactory.class).iterator();
            while (instance == null) {
                try {
                    if (!factories.hasNext()) {
                        break;
                    }
                    IDatabasePlatformFactory factory = factories.next();
                    if (factory instanceof JdbcDatabasePlatformFactory) {
                        instance = (JdbcDatabasePlatformFactory) factory;
                    }
                } catch (ServiceConfigurationError | LinkageError e) {
                    LoggerFactory.getLogger(JdbcDatabasePlatformFactory.class)
                            .warn("A registered platform factory could not be loaded: {}", e.getMessage());
                }
            }
            if (instance == null) {
                instance = new JdbcDatabasePlatformFactory();
            }
        }
        return instance;
    }

    protected void addPlatform(Map<String, Class<? extends IDatabasePlatform>> map, String name,
            Class<? extends IDatabasePlatform> platformClass) {
        map.put(name.toLowerCase(), platformClass);
    }

    public static boolean isJdbcUrl(String url) {
        return url != null && url.trim().toLowerCase().startsWith("jdbc:");
    }

    public IDatabasePlatform create(DataSource dataSource, SqlTemplateSettings settings, boolean delimitedIdentifierMode,
            boolean caseSensitive) {
        return create(dataSource, settings, delimitedIdentifierMode, caseSensitive, false, false);
    }

    public IDatabasePlatform create(DataSource dataSource, SqlTemplateSettings settings, boolean delimitedIdentifierMode,
            boolean caseSensitive, boolean isLoadOnly, boolean isLogBased) throws DdlException {
        DatabaseVersion nameVersion;
        try (Connection connection = dataSource.getConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();
            nameVersion = new DatabaseVersion(metaData.getDatabaseProductName(), metaData.getDatabaseProductVersion(),
                    subprotocol(metaData.getURL()));
            determineDatabaseNameVersionSubprotocol(dataSource, connection, metaData, nameVersion);
        } catch (SQLException e) {
            throw new SqlException(e);
        }
        Class<? extends IDatabasePlatform> platformClass = platforms.get(nameVersion.getName().toLowerCase());
        if (platformClass == null) {
            platformClass = jdbcSubProtocolToPlatform.get(nameVersion.getProtocol());
        }
        if (platformClass == null) {
            throw new DdlException("Could not find a platform for " + nameVersion);
        }
        try {
            Constructor<? extends IDatabasePlatform> constructor = platformClass.getConstructor(DataSource.class,
                    SqlTemplateSettings.class);
            IDatabasePlatform platform = constructor.newInstance(dataSource, settings);
            platform.getDdlBuilder().setDelimitedIdentifierModeOn(delimitedIdentifierMode);
            if (platform.getDdlBuilder() instanceof AbstractDdlBuilder) {
                ((AbstractDdlBuilder) platform.getDdlBuilder()).setCaseSensitive(caseSensitive);
            }
            return platform;
        } catch (ReflectiveOperationException e) {
            throw new DdlException("Could not create the platform " + platformClass.getName(),
                    e.getCause() != null ? e.getCause() : e);
        }
    }

    private static String subprotocol(String url) {
        if (url == null || !url.startsWith("jdbc:")) {
            return "";
        }
        int end = url.indexOf(':', 5);
        return end < 0 ? url.substring(5) : url.substring(5, end).toLowerCase();
    }

    /** Sets the name the platforms are registered under from the product name and subprotocol. */
    protected void determineDatabaseNameVersionSubprotocol(DataSource dataSource, Connection connection,
            DatabaseMetaData metaData, DatabaseVersion nameVersion) throws SQLException {
        String product = nameVersion.getName() == null ? "" : nameVersion.getName().toLowerCase();
        String protocol = nameVersion.getProtocol();
        if (platforms.containsKey(product)) {
            return;
        } else if (product.equals("h2")) {
            nameVersion.setName("h2");
        } else if (product.contains("postgres")) {
            nameVersion.setName(protocol.equals("redshift") ? "redshift" : "postgres");
        } else if (product.contains("redshift")) {
            nameVersion.setName("redshift");
        } else if (product.contains("mariadb")) {
            nameVersion.setName("mariadb");
        } else if (product.contains("mysql")) {
            nameVersion.setName(protocol.equals("mariadb") ? "mariadb" : "mysql");
        } else if (product.contains("oracle")) {
            nameVersion.setName("oracle");
        } else if (product.contains("microsoft sql server")) {
            int major = metaData.getDatabaseMajorVersion();
            nameVersion.setName(major <= 8 ? "mssql2000" : major == 9 ? "mssql2005" : "mssql2008");
        } else if (product.contains("adaptive server") || product.startsWith("ase") || product.contains("sybase")) {
            nameVersion.setName("ase");
        } else if (product.startsWith("db2")) {
            nameVersion.setName("db2");
        }
    }
}
