// Stand-in for the host engine's database layer: reads MySQL and MariaDB tables (the database is the catalog).
package org.norsator.db.platform.mysql;

import java.sql.Types;

import org.norsator.db.platform.AbstractJdbcDdlReader;
import org.norsator.db.platform.IDatabasePlatform;

public class MySqlDdlReader extends AbstractJdbcDdlReader {

    public MySqlDdlReader(IDatabasePlatform platform) {
        super(platform);
    }

    @Override
    protected int mapJdbcType(int jdbcType, String typeName) {
        String type = typeName == null ? "" : typeName.toUpperCase();
        if (type.startsWith("LONGTEXT") || type.startsWith("MEDIUMTEXT") || type.equals("TEXT")) {
            return Types.LONGVARCHAR;
        } else if (type.startsWith("LONGBLOB") || type.startsWith("MEDIUMBLOB") || type.equals("BLOB")) {
            return Types.LONGVARBINARY;
        } else if (type.equals("DATETIME")) {
            return Types.TIMESTAMP;
        }
        return jdbcType;
    }
}
