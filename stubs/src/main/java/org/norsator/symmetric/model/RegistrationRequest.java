// Stand-in for the host engine's data type: a node's request to register, as stored in the registration_request table
package org.norsator.symmetric.model;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public class RegistrationRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String nodeGroupId;
    protected String externalId;
    protected String hostName;
    protected String ipAddress;
    protected RegistrationStatus status = RegistrationStatus.RQ;
    protected long attemptCount;
    protected String registeredNodeId;
    protected String errorMessage;
    protected Date createTime;
    protected String lastUpdateBy;
    protected Date lastUpdateTime;

    /** RQ requested, OK registered, RR re-requested, RJ rejected, ER failed. */
    public enum RegistrationStatus {
        RQ, OK, RR, RJ, ER
    }

    public RegistrationRequest() {
    }

    public RegistrationRequest(Node node, RegistrationStatus status, String hostName, String ipAddress) {
        this.nodeGroupId = node.getNodeGroupId();
        this.externalId = node.getExternalId();
        this.status = status;
        this.hostName = hostName;
        this.ipAddress = ipAddress;
        this.createTime = new Date();
        this.lastUpdateTime = this.createTime;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RegistrationRequest)) {
            return false;
        }
        RegistrationRequest other = (RegistrationRequest) o;
        return Objects.equals(nodeGroupId, other.nodeGroupId) && Objects.equals(externalId, other.externalId)
                && Objects.equals(ipAddress, other.ipAddress) && Objects.equals(hostName, other.hostName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(nodeGroupId, externalId, ipAddress, hostName);
    }

    public String getNodeGroupId() {
        return nodeGroupId;
    }

    public void setNodeGroupId(String nodeGroupId) {
        this.nodeGroupId = nodeGroupId;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public RegistrationStatus getStatus() {
        return status;
    }

    public void setStatus(RegistrationStatus status) {
        this.status = status;
    }

    public long getAttemptCount() {
        return attemptCount;
    }

    public void setAttemptCount(long attemptCount) {
        this.attemptCount = attemptCount;
    }

    public String getRegisteredNodeId() {
        return registeredNodeId;
    }

    public void setRegisteredNodeId(String registeredNodeId) {
        this.registeredNodeId = registeredNodeId;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getLastUpdateBy() {
        return lastUpdateBy;
    }

    public void setLastUpdateBy(String lastUpdateBy) {
        this.lastUpdateBy = lastUpdateBy;
    }

    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Date lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }
}
