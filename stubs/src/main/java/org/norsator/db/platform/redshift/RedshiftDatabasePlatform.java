// Stand-in for the host engine's database layer: the Redshift platform (a PostgreSQL dialect).
package org.norsator.db.platform.redshift;

import javax.sql.DataSource;

import org.norsator.db.platform.postgresql.PostgreSqlDatabasePlatform;
import org.norsator.db.sql.SqlTemplateSettings;

public class RedshiftDatabasePlatform extends PostgreSqlDatabasePlatform {

    public RedshiftDatabasePlatform(DataSource dataSource, SqlTemplateSettings settings) {
        super(dataSource, settings);
    }

    @Override
    public String getName() {
        return "redshift";
    }
}
