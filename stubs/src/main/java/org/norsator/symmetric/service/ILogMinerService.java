// Stand-in for the host engine's log miner service: reads changes from the database's log.
package org.norsator.symmetric.service;

public interface ILogMinerService {

    long mineData(boolean force);
}
