// Stand-in for the host engine's cluster service: named locks held in the engine's lock table.
package org.norsator.symmetric.service;

import java.util.Map;

import org.norsator.symmetric.model.Lock;

public interface IClusterService {

    String getServerId();

    String getInstanceId();

    boolean isClusteringEnabled();

    boolean lock(String action);

    void unlock(String action);

    boolean isLocked(String action);

    void refreshLock(String action);

    void refreshLockEntries();

    void clearInfiniteLock(String action);

    Map<String, Lock> findLocks();
}
