// Stand-in for the host engine's data type: a node's password and registration state, as stored in the node_security table
package org.norsator.symmetric.model;

import java.io.Serializable;
import java.util.Date;

public class NodeSecurity implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String nodeId;
    protected String nodePassword;
    protected boolean registrationEnabled;
    protected Date registrationTime;
    protected Date registrationNotBefore;
    protected Date registrationNotAfter;
    protected boolean initialLoadEnabled;
    protected Date initialLoadTime;
    protected long initialLoadId;
    protected String initialLoadCreateBy;
    protected Date initialLoadEndTime;
    protected boolean revInitialLoadEnabled;
    protected Date revInitialLoadTime;
    protected long revInitialLoadId;
    protected String revInitialLoadCreateBy;
    protected int failedLogins;
    protected String createdAtNodeId;

    public NodeSecurity() {
    }

    public NodeSecurity(String nodeId) {
        this.nodeId = nodeId;
    }

    /** True once the node has registered and its registration is not open again. */
    public boolean hasRegistered() {
        return registrationTime != null && !registrationEnabled;
    }

    public boolean hasInitialLoaded() {
        return initialLoadTime != null;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getNodePassword() {
        return nodePassword;
    }

    public void setNodePassword(String nodePassword) {
        this.nodePassword = nodePassword;
    }

    public boolean isRegistrationEnabled() {
        return registrationEnabled;
    }

    public void setRegistrationEnabled(boolean registrationEnabled) {
        this.registrationEnabled = registrationEnabled;
    }

    public Date getRegistrationTime() {
        return registrationTime;
    }

    public void setRegistrationTime(Date registrationTime) {
        this.registrationTime = registrationTime;
    }

    public Date getRegistrationNotBefore() {
        return registrationNotBefore;
    }

    public void setRegistrationNotBefore(Date registrationNotBefore) {
        this.registrationNotBefore = registrationNotBefore;
    }

    public Date getRegistrationNotAfter() {
        return registrationNotAfter;
    }

    public void setRegistrationNotAfter(Date registrationNotAfter) {
        this.registrationNotAfter = registrationNotAfter;
    }

    public boolean isInitialLoadEnabled() {
        return initialLoadEnabled;
    }

    public void setInitialLoadEnabled(boolean initialLoadEnabled) {
        this.initialLoadEnabled = initialLoadEnabled;
    }

    public Date getInitialLoadTime() {
        return initialLoadTime;
    }

    public void setInitialLoadTime(Date initialLoadTime) {
        this.initialLoadTime = initialLoadTime;
    }

    public long getInitialLoadId() {
        return initialLoadId;
    }

    public void setInitialLoadId(long initialLoadId) {
        this.initialLoadId = initialLoadId;
    }

    public String getInitialLoadCreateBy() {
        return initialLoadCreateBy;
    }

    public void setInitialLoadCreateBy(String initialLoadCreateBy) {
        this.initialLoadCreateBy = initialLoadCreateBy;
    }

    public Date getInitialLoadEndTime() {
        return initialLoadEndTime;
    }

    public void setInitialLoadEndTime(Date initialLoadEndTime) {
        this.initialLoadEndTime = initialLoadEndTime;
    }

    public boolean isRevInitialLoadEnabled() {
        return revInitialLoadEnabled;
    }

    public void setRevInitialLoadEnabled(boolean revInitialLoadEnabled) {
        this.revInitialLoadEnabled = revInitialLoadEnabled;
    }

    public Date getRevInitialLoadTime() {
        return revInitialLoadTime;
    }

    public void setRevInitialLoadTime(Date revInitialLoadTime) {
        this.revInitialLoadTime = revInitialLoadTime;
    }

    public long getRevInitialLoadId() {
        return revInitialLoadId;
    }

    public void setRevInitialLoadId(long revInitialLoadId) {
        this.revInitialLoadId = revInitialLoadId;
    }

    public String getRevInitialLoadCreateBy() {
        return revInitialLoadCreateBy;
    }

    public void setRevInitialLoadCreateBy(String revInitialLoadCreateBy) {
        this.revInitialLoadCreateBy = revInitialLoadCreateBy;
    }

    public int getFailedLogins() {
        return failedLogins;
    }

    public void setFailedLogins(int failedLogins) {
        this.failedLogins = failedLogins;
    }

    public String getCreatedAtNodeId() {
        return createdAtNodeId;
    }

    public void setCreatedAtNodeId(String createdAtNodeId) {
        this.createdAtNodeId = createdAtNodeId;
    }
}
