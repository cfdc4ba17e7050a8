// Stand-in for the host engine's database layer: makes the connection pool from the engine's db.* properties.
package org.norsator.db.util;

import org.norsator.db.sql.SqlException;
import org.norsator.properties.TypedProperties;

public class BasicDataSourceFactory {

    private BasicDataSourceFactory() {
    }

    public static void prepareDriver(String driverClassName) {
        try {
            Class.forName(driverClassName);
        } catch (ClassNotFoundException e) {
            throw new SqlException("The JDBC driver " + driverClassName + " is not on the class path", e);
        }
    }

    /** A property's value; one saved with the "enc:" prefix is decrypted by the security service. */
    static String decrypted(TypedProperties properties, String key) {
        String value = properties.get(key, null);
        if (value != null && value.startsWith("enc:")) {
            value = org.norsator.security.SecurityServiceFactory.create(
                    org.norsator.security.SecurityServiceFactory.SecurityServiceType.CLIENT, properties)
                    .decrypt(value.substring("enc:".length()));
        }
        return value;
    }

    public static ResettableBasicDataSource create(TypedProperties properties) {
        ResettableBasicDataSource dataSource = new ResettableBasicDataSource();
        String driver = properties.get("db.driver", null);
        if (driver != null && driver.trim().length() > 0) {
            prepareDriver(driver.trim());
            dataSource.setDriverClassName(driver.trim());
        }
        dataSource.setUrl(properties.get("db.url", null));
        dataSource.setUsername(decrypted(properties, "db.user"));
        dataSource.setPassword(decrypted(properties, "db.password"));
        dataSource.setInitialSize(properties.getInt("db.pool.initial.size", 2));
        dataSource.setMaxTotal(properties.getInt("db.pool.max.active", 10));
        dataSource.setMaxIdle(properties.getInt("db.pool.max.idle", 10));
        String validationQuery = properties.get("db.validation.query", null);
        if (validationQuery != null && validationQuery.trim().length() > 0) {
            dataSource.setValidationQuery(validationQuery);
            dataSource.setTestOnBorrow(true);
        }
        String connectionProperties = properties.get("db.connection.properties", null);
        if (connectionProperties != null && connectionProperties.trim().length() > 0) {
            dataSource.setConnectionProperties(connectionProperties);
        }
        String initSql = properties.get("db.init.sql", null);
        if (initSql != null && initSql.trim().length() > 0) {
            dataSource.setConnectionInitSqls(java.util.Arrays.asList(initSql.split(";")));
        }
        return dataSource;
    }
}
