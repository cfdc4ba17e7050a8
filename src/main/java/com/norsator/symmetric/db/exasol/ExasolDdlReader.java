/*
 * Reads Exasol schema metadata through the generic JDBC DDL reader bound to the given platform,
 * with no overrides.
 */
package com.norsator.symmetric.db.exasol;

import org.norsator.db.platform.AbstractJdbcDdlReader;
import org.norsator.db.platform.IDatabasePlatform;

public class ExasolDdlReader extends AbstractJdbcDdlReader {

    public ExasolDdlReader(IDatabasePlatform platform) {
        super(platform);
    }


}
