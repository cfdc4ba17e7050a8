/*
 * Reuses the MySQL log miner for MariaDB. It changes only the parameter names read for the log
 * directory and the index file, sets the MariaDB flag, and raises MariaDBLogMinerException
 * instead.
 */
package com.norsator.symmetric.log;

import org.norsator.datasource.common.LogMinerOptions;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.ISymmetricEngine;

public class MariaDBLogMiner extends MySqlLogMiner {

    public MariaDBLogMiner(ISymmetricEngine engine, IDatabasePlatform platform, LogMinerOptions options) {
        super(engine, platform, options);
        this.directoryParameter = "log.miner.mariadb.directory";
        this.indexFileParameter = "log.miner.mariadb.index";
        this.isMariaDB = true;
    }

    @Override
    protected RuntimeException getException(String message, Throwable cause) {
        // A null message selects the cause-only constructor.
        return (message != null) ? 
                (cause != null ? new MariaDBLogMinerException(message, cause) : new MariaDBLogMinerException(message)) : 
                new MariaDBLogMinerException(cause);
    }
}
