// Stand-in for the host engine's database layer: makes the platform for a data source.
package org.norsator.db.platform;

import javax.sql.DataSource;

import org.norsator.db.sql.SqlTemplateSettings;

public interface IDatabasePlatformFactory {

    IDatabasePlatform create(DataSource dataSource, SqlTemplateSettings settings, boolean delimitedIdentifierMode,
            boolean caseSensitive, boolean isLoadOnly, boolean isLogBased) throws DdlException;
}
