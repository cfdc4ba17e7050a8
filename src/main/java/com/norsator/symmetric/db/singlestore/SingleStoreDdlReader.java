/*
 * Reads SingleStore schema metadata with the MySQL reader, except that foreign keys are never
 * read.
 */
package com.norsator.symmetric.db.singlestore;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import org.norsator.db.model.ForeignKey;
import org.norsator.db.platform.DatabaseMetaDataWrapper;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.platform.mysql.MySqlDdlReader;

public class SingleStoreDdlReader extends MySqlDdlReader {

    public SingleStoreDdlReader(IDatabasePlatform platform) {
        super(platform);
    }

    /**
     * Always returns a new empty list without touching the connection, so every table read through
     * this reader has no foreign keys.
     */
    protected Collection<ForeignKey> readForeignKeys(Connection connection,
            DatabaseMetaDataWrapper metaData, String tableName) throws SQLException {
        return new ArrayList<ForeignKey>();
    }

}
