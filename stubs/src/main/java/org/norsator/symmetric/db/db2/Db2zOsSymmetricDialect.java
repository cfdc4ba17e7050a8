// Stand-in for the host engine's DB2 for z/OS dialect.
package org.norsator.symmetric.db.db2;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.db.JdbcSymmetricDialect;
import org.norsator.symmetric.service.IParameterService;

public class Db2zOsSymmetricDialect extends JdbcSymmetricDialect {

    public Db2zOsSymmetricDialect(IParameterService parameterService, IDatabasePlatform platform) {
        super(parameterService, platform);
    }

    @Override
    public String getDatabaseTimeSQL() {
        return "select current timestamp from sysibm.sysdummy1";
    }
}
