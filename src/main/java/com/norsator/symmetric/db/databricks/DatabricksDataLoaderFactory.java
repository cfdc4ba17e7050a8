package com.norsator.symmetric.db.databricks;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.load.DefaultDataLoaderFactory;
import org.norsator.symmetric.load.IDataLoaderFactory;

/**
 * Data loader factory for Databricks targets. Both the default and the bulk load paths come here, and
 * the writer applies rows through the target platform's DatabricksDmlStatement.
 */
public class DatabricksDataLoaderFactory extends DefaultDataLoaderFactory implements IDataLoaderFactory {

    public DatabricksDataLoaderFactory() {
        super();
    }

    @Override
    public String getTypeName() {
        return "databricks";
    }

    @Override
    public boolean isPlatformSupported(IDatabasePlatform platform) {
        return platform instanceof DatabricksDatabasePlatform;
    }
}
