// Stand-in for the host engine's database layer: the SQL Server 2008 and later platform.
package org.norsator.db.platform.mssql;

import javax.sql.DataSource;

import org.norsator.db.sql.SqlTemplateSettings;

public class MsSql2008DatabasePlatform extends MsSql2005DatabasePlatform {

    public MsSql2008DatabasePlatform(DataSource dataSource, SqlTemplateSettings settings) {
        super(dataSource, settings);
    }

    @Override
    public String getName() {
        return "mssql2008";
    }
}
