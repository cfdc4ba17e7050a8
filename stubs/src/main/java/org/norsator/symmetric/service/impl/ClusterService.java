// Stand-in for the host engine's cluster service: named locks in the lock table, taken by this server's id, and the
// id of this installation kept in a file under the home folder.
package org.norsator.symmetric.service.impl;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.common.ParameterConstants;
import org.norsator.symmetric.model.Lock;
import org.norsator.symmetric.service.IClusterInstanceGenerator;
import org.norsator.symmetric.service.IClusterService;
import org.norsator.symmetric.util.PropertiesUtil;

public class ClusterService extends AbstractService implements IClusterService {

    private static String instanceId;

    private final String serverId;

    public ClusterService(ISymmetricEngine engine) {
        super(engine);
        String id = parameterService.getString(ParameterConstants.CLUSTER_SERVER_ID);
        if (StringUtils.isBlank(id)) {
            try {
                id = InetAddress.getLocalHost().getHostName();
            } catch (IOException e) {
                id = "localhost";
            }
            id = id + "-" + ManagementFactory.getRuntimeMXBean().getName();
        }
        serverId = id;
    }

    /** The id of this installation: read from the home folder, or made by the generator and kept there. */
    public static synchronized String initInstanceId(IClusterInstanceGenerator generator) {
        if (instanceId == null) {
            File file = new File(PropertiesUtil.getHomeDir(), "instance.id");
            String id = null;
            try {
                if (file.exists()) {
                    id = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
                }
                if (StringUtils.isBlank(id) || (generator != null && !generator.isValid(id))) {
                    id = generator != null ? generator.generateInstanceId() : java.util.UUID.randomUUID().toString();
                    Files.write(file.toPath(), id.getBytes(StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                if (id == null) {
                    id = generator != null ? generator.generateInstanceId() : java.util.UUID.randomUUID().toString();
                }
            }
            instanceId = id;
        }
        return instanceId;
    }

    @Override
    public String getServerId() {
        return serverId;
    }

    @Override
    public String getInstanceId() {
        return initInstanceId(null);
    }

    @Override
    public boolean isClusteringEnabled() {
        return parameterService.is(ParameterConstants.CLUSTER_LOCKING_ENABLED, false);
    }

    private String lockTable() {
        return EngineTables.LOCK.tableName(prefix());
    }

    private void ensureLock(String action) {
        if (sql().queryForInt("select count(*) from " + lockTable() + " where lock_action = ?", action) == 0) {
            Lock lock = new Lock();
            lock.setLockAction(action);
            lock.setLockType("CLUSTER");
            try {
                EngineTables.LOCK.insert(sql(), prefix(), lock);
            } catch (RuntimeException e) {
                log.debug("The lock row {} was added by another server", action);
            }
        }
    }

    /** Takes the lock when it is free, held by this server, or held longer than the lock timeout. */
    @Override
    public boolean lock(String action) {
        ensureLock(action);
        long timeout = parameterService.getLong(ParameterConstants.CLUSTER_LOCK_TIMEOUT_MS, 1800000);
        Timestamp now = new Timestamp(System.currentTimeMillis());
        return sql().update("update " + lockTable()
                + " set locking_server_id = ?, lock_time = ?, last_locking_server_id = ?, last_lock_time = ?"
                + " where lock_action = ? and (locking_server_id is null or locking_server_id = ? or lock_time < ?)"
                + " and (locking_server_id is null or locking_server_id <> ?)",
                serverId, now, serverId, now, action, serverId, new Timestamp(now.getTime() - timeout),
                Lock.STOPPED) == 1;
    }

    @Override
    public void unlock(String action) {
        sql().update("update " + lockTable()
                + " set locking_server_id = null, lock_time = null where lock_action = ? and locking_server_id = ?",
                action, serverId);
    }

    @Override
    public boolean isLocked(String action) {
        Lock lock = EngineTables.LOCK.selectOne(sql(), prefix(), "where lock_action = ?", action);
        return lock != null && lock.getLockTime() != null && lock.getLockingServerId() != null;
    }

    @Override
    public void refreshLock(String action) {
        sql().update("update " + lockTable() + " set lock_time = ? where lock_action = ? and locking_server_id = ?",
                new Timestamp(System.currentTimeMillis()), action, serverId);
    }

    @Override
    public void refreshLockEntries() {
        for (Lock lock : findLocks().values()) {
            if (serverId.equals(lock.getLockingServerId())) {
                refreshLock(lock.getLockAction());
            }
        }
    }

    /** Frees a lock that was stopped (held "infinitely") so that its job may run again. */
    @Override
    public void clearInfiniteLock(String action) {
        sql().update("update " + lockTable()
                + " set locking_server_id = null, lock_time = null where lock_action = ? and locking_server_id = ?",
                action, Lock.STOPPED);
    }

    @Override
    public Map<String, Lock> findLocks() {
        Map<String, Lock> map = new LinkedHashMap<String, Lock>();
        for (Lock lock : EngineTables.LOCK.select(sql(), prefix(), "order by lock_action")) {
            map.put(lock.getLockAction(), lock);
        }
        return map;
    }
}
