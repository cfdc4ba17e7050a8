// Stand-in for the host engine's data type: one server running a node, as stored in the node_host table
package org.norsator.symmetric.model;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Objects;
import java.util.TimeZone;
import org.norsator.db.platform.IDatabasePlatform;

public class NodeHost implements Serializable {

    private static final long serialVersionUID = 1L;

    protected String nodeId;
    protected String hostName;
    protected String instanceId;
    protected String ipAddress;
    protected String osUser;
    protected String osName;
    protected String osArch;
    protected String osVersion;
    protected int availableProcessors;
    protected long freeMemoryBytes;
    protected long totalMemoryBytes;
    protected long maxMemoryBytes;
    protected String javaVersion;
    protected String javaVendor;
    protected String jdbcVersion;
    protected String symmetricVersion;
    protected String timezoneOffset;
    protected Date heartbeatTime;
    protected Date lastRestartTime;
    protected Date createTime;

    public NodeHost() {
    }

    public NodeHost(String nodeId, String instanceId) {
        this.nodeId = nodeId;
        this.instanceId = instanceId;
    }

    /** Reads the figures of the server and Java process this runs in. */
    public void refresh(IDatabasePlatform platform, String instanceId) {
        this.instanceId = instanceId;
        try {
            InetAddress address = InetAddress.getLocalHost();
            this.hostName = address.getHostName();
            this.ipAddress = address.getHostAddress();
        } catch (UnknownHostException e) {
            this.hostName = "localhost";
            this.ipAddress = "127.0.0.1";
        }
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        Runtime runtime = Runtime.getRuntime();
        this.osUser = System.getProperty("user.name");
        this.osName = os.getName();
        this.osArch = os.getArch();
        this.osVersion = os.getVersion();
        this.availableProcessors = runtime.availableProcessors();
        this.freeMemoryBytes = runtime.freeMemory();
        this.totalMemoryBytes = runtime.totalMemory();
        this.maxMemoryBytes = runtime.maxMemory();
        this.javaVersion = System.getProperty("java.version");
        this.javaVendor = System.getProperty("java.vendor");
        this.jdbcVersion = platform == null ? null : platform.getClass().getSimpleName();
        int offsetMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        this.timezoneOffset = String.format("%s%02d:%02d", offsetMinutes < 0 ? "-" : "+", Math.abs(offsetMinutes) / 60,
                Math.abs(offsetMinutes) % 60);
        this.heartbeatTime = new Date();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NodeHost && Objects.equals(nodeId, ((NodeHost) o).nodeId)
                && Objects.equals(hostName, ((NodeHost) o).hostName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(nodeId, hostName);
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getOsUser() {
        return osUser;
    }

    public void setOsUser(String osUser) {
        this.osUser = osUser;
    }

    public String getOsName() {
        return osName;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public String getOsArch() {
        return osArch;
    }

    public void setOsArch(String osArch) {
        this.osArch = osArch;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public int getAvailableProcessors() {
        return availableProcessors;
    }

    public void setAvailableProcessors(int availableProcessors) {
        this.availableProcessors = availableProcessors;
    }

    public long getFreeMemoryBytes() {
        return freeMemoryBytes;
    }

    public void setFreeMemoryBytes(long freeMemoryBytes) {
        this.freeMemoryBytes = freeMemoryBytes;
    }

    public long getTotalMemoryBytes() {
        return totalMemoryBytes;
    }

    public void setTotalMemoryBytes(long totalMemoryBytes) {
        this.totalMemoryBytes = totalMemoryBytes;
    }

    public long getMaxMemoryBytes() {
        return maxMemoryBytes;
    }

    public void setMaxMemoryBytes(long maxMemoryBytes) {
        this.maxMemoryBytes = maxMemoryBytes;
    }

    public String getJavaVersion() {
        return javaVersion;
    }

    public void setJavaVersion(String javaVersion) {
        this.javaVersion = javaVersion;
    }

    public String getJavaVendor() {
        return javaVendor;
    }

    public void setJavaVendor(String javaVendor) {
        this.javaVendor = javaVendor;
    }

    public String getJdbcVersion() {
        return jdbcVersion;
    }

    public void setJdbcVersion(String jdbcVersion) {
        this.jdbcVersion = jdbcVersion;
    }

    public String getSymmetricVersion() {
        return symmetricVersion;
    }

    public void setSymmetricVersion(String symmetricVersion) {
        this.symmetricVersion = symmetricVersion;
    }

    public String getTimezoneOffset() {
        return timezoneOffset;
    }

    public void setTimezoneOffset(String timezoneOffset) {
        this.timezoneOffset = timezoneOffset;
    }

    public Date getHeartbeatTime() {
        return heartbeatTime;
    }

    public void setHeartbeatTime(Date heartbeatTime) {
        this.heartbeatTime = heartbeatTime;
    }

    public Date getLastRestartTime() {
        return lastRestartTime;
    }

    public void setLastRestartTime(Date lastRestartTime) {
        this.lastRestartTime = lastRestartTime;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
