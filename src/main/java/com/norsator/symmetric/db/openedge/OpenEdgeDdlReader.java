package com.norsator.symmetric.db.openedge;

import java.sql.Types;

import org.norsator.db.platform.AbstractJdbcDdlReader;

/**
 * Reads OpenEdge tables over JDBC metadata. OpenEdge reports its LVARCHAR and LVARBINARY types by
 * name; they are read as long text and long binary columns.
 */
public class OpenEdgeDdlReader extends AbstractJdbcDdlReader {

    public OpenEdgeDdlReader(OpenEdgeDatabasePlatform platform) {
        super(platform);
    }

    @Override
    protected int mapJdbcType(int jdbcType, String typeName) {
        String type = typeName == null ? "" : typeName.toUpperCase();
        if (type.equals("LVARCHAR") || type.equals("CLOB")) {
            return Types.LONGVARCHAR;
        } else if (type.equals("LVARBINARY") || type.equals("BLOB")) {
            return Types.LONGVARBINARY;
        } else if (type.startsWith("TIMESTAMP")) {
            return Types.TIMESTAMP;
        }
        return jdbcType;
    }
}
