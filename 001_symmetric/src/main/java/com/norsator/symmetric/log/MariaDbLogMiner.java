/*
 * Sets up a log miner for MariaDB. It passes the engine, platform and options to the shared base
 * class, sets the two parameter names that class reads, and raises LogMinerRuntimeException for
 * its errors.
 */
package com.norsator.symmetric.log;

import com.norsator.symmetric.console.impl.MinerOptions;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.ISymmetricEngine;

public class MariaDbLogMiner extends AbstractDatabaseLogMiner {
    public MariaDbLogMiner(ISymmetricEngine engine, IDatabasePlatform platform, MinerOptions options) {
        super(engine, platform, options);
        directoryParameter = "log.miner.mariadb.directory";
        indexParameter = "log.miner.mariadb.index";
    }

    @Override
    protected RuntimeException createException(String message, Throwable th) {
        // The constructor is chosen by which arguments are present: a null message keeps only the
        // cause, and a null cause keeps only the message.
        if (message != null) {
            if (th != null) {
                return new LogMinerRuntimeException(message, th);
            }
            return new LogMinerRuntimeException(message);
        }
        return new LogMinerRuntimeException(th);
    }
}
