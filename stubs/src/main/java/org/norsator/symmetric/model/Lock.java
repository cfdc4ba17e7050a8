// Stand-in for the host engine's data type: a cluster lock on a job or resource, as stored in the lock table
package org.norsator.symmetric.model;

import java.io.Serializable;
import java.util.Date;

public class Lock implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String lockAction;
    protected String lockType;
    protected String lockingServerId;
    protected Date lockTime;
    protected int sharedCount;
    protected boolean sharedEnable;
    protected String lastLockingServerId;
    protected Date lastLockTime;

    public static final String STOPPED = "STOPPED";

    public Lock() {
    }

    /** True when a job of this lock was stopped by an operator. */
    public boolean isStopped() {
        return STOPPED.equals(lockingServerId);
    }

    /** True when another server (not the one given) holds the lock now. */
    public boolean isLockedByOther(String serverId) {
        return lockTime != null && lockingServerId != null && !lockingServerId.equals(serverId) && !isStopped();
    }

    public String getLockAction() {
        return lockAction;
    }

    public void setLockAction(String lockAction) {
        this.lockAction = lockAction;
    }

    public String getLockType() {
        return lockType;
    }

    public void setLockType(String lockType) {
        this.lockType = lockType;
    }

    public String getLockingServerId() {
        return lockingServerId;
    }

    public void setLockingServerId(String lockingServerId) {
        this.lockingServerId = lockingServerId;
    }

    public Date getLockTime() {
        return lockTime;
    }

    public void setLockTime(Date lockTime) {
        this.lockTime = lockTime;
    }

    public int getSharedCount() {
        return sharedCount;
    }

    public void setSharedCount(int sharedCount) {
        this.sharedCount = sharedCount;
    }

    public boolean isSharedEnable() {
        return sharedEnable;
    }

    public void setSharedEnable(boolean sharedEnable) {
        this.sharedEnable = sharedEnable;
    }

    public String getLastLockingServerId() {
        return lastLockingServerId;
    }

    public void setLastLockingServerId(String lastLockingServerId) {
        this.lastLockingServerId = lastLockingServerId;
    }

    public Date getLastLockTime() {
        return lastLockTime;
    }

    public void setLastLockTime(Date lastLockTime) {
        this.lastLockTime = lastLockTime;
    }
}
