// Stand-in for the host engine's database layer: the MariaDB platform (a MySQL dialect).
package org.norsator.db.platform.mariadb;

import javax.sql.DataSource;

import org.norsator.db.platform.mysql.MySqlDatabasePlatform;
import org.norsator.db.sql.SqlTemplateSettings;

public class MariaDBDatabasePlatform extends MySqlDatabasePlatform {

    public MariaDBDatabasePlatform(DataSource dataSource, SqlTemplateSettings settings) {
        super(dataSource, settings);
    }

    @Override
    public String getName() {
        return "mariadb";
    }
}
