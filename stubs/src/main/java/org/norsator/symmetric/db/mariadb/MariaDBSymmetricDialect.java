// Stand-in for the host engine's MariaDB dialect.
package org.norsator.symmetric.db.mariadb;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.db.mysql.MySqlSymmetricDialect;
import org.norsator.symmetric.service.IParameterService;

public class MariaDBSymmetricDialect extends MySqlSymmetricDialect {

    public MariaDBSymmetricDialect(IParameterService parameterService, IDatabasePlatform platform) {
        super(parameterService, platform);
    }
}
