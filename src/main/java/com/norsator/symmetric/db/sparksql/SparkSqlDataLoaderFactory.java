package com.norsator.symmetric.db.sparksql;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.load.DefaultDataLoaderFactory;
import org.norsator.symmetric.load.IDataLoaderFactory;

/**
 * Data loader factory for SparkSql targets. Both the default and the bulk load paths come here, and
 * the writer applies rows through the target platform's SparkSqlDmlStatement.
 */
public class SparkSqlDataLoaderFactory extends DefaultDataLoaderFactory implements IDataLoaderFactory {

    public SparkSqlDataLoaderFactory() {
        super();
    }

    @Override
    public String getTypeName() {
        return "sparksql";
    }

    @Override
    public boolean isPlatformSupported(IDatabasePlatform platform) {
        return platform instanceof SparkSqlDatabasePlatform;
    }
}
