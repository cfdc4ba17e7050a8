// Stand-in for the host engine's DB2 for i dialect.
package org.norsator.symmetric.db.db2;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.db.JdbcSymmetricDialect;
import org.norsator.symmetric.service.IParameterService;

public class Db2As400SymmetricDialect extends JdbcSymmetricDialect {

    public Db2As400SymmetricDialect(IParameterService parameterService, IDatabasePlatform platform) {
        super(parameterService, platform);
    }

    @Override
    public String getDatabaseTimeSQL() {
        return "select current timestamp from sysibm.sysdummy1";
    }
}
