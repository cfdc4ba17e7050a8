// Stand-in for the host engine's database layer: the SQL Server 2005 platform.
package org.norsator.db.platform.mssql;

import javax.sql.DataSource;

import org.norsator.db.sql.SqlTemplateSettings;

public class MsSql2005DatabasePlatform extends MsSql2000DatabasePlatform {

    public MsSql2005DatabasePlatform(DataSource dataSource, SqlTemplateSettings settings) {
        super(dataSource, settings);
    }

    @Override
    public String getName() {
        return "mssql2005";
    }
}
