// Stand-in for the host engine's database layer: an open database transaction, as listed by a platform.
package org.norsator.db.model;

import java.util.Date;

public class Transaction {

    private String id;
    private String username;
    private String blockingId;
    private Date startTime;
    private String text;
    private String remoteIp;
    private String remoteHost;
    private String status;
    private int reads;
    private int writes;
    private String dbName;
    private double duration;

    public Transaction(String id, String username, String blockingId, Date startTime, String text) {
        this.id = id;
        this.username = username;
        this.blockingId = blockingId;
        this.startTime = startTime;
        this.text = text;
    }

    public String getId() { return id; }
    public String getUsername() { return username; }
    public String getBlockingId() { return blockingId; }
    public Date getStartTime() { return startTime; }
    public String getText() { return text; }
    public String getRemoteIp() { return remoteIp; }
    public void setRemoteIp(String remoteIp) { this.remoteIp = remoteIp; }
    public String getRemoteHost() { return remoteHost; }
    public void setRemoteHost(String remoteHost) { this.remoteHost = remoteHost; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public int getReads() { return reads; }
    public void setReads(int reads) { this.reads = reads; }
    public int getWrites() { return writes; }
    public void setWrites(int writes) { this.writes = writes; }
    public String getDbName() { return dbName; }
    public void setDbName(String dbName) { this.dbName = dbName; }
    public double getDuration() { return duration; }
    public void setDuration(double duration) { this.duration = duration; }
}
