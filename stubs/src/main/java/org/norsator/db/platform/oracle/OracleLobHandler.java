// Stand-in for the host engine's database layer: reads Oracle large objects.
package org.norsator.db.platform.oracle;

import org.norsator.db.sql.SymmetricLobHandler;

public class OracleLobHandler extends SymmetricLobHandler {

    private final String jdbcLobHandling;

    public OracleLobHandler(String jdbcLobHandling) {
        this.jdbcLobHandling = jdbcLobHandling;
    }

    public String getJdbcLobHandling() {
        return jdbcLobHandling;
    }
}
