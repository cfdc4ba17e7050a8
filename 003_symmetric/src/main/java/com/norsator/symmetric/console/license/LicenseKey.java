package com.norsator.symmetric.console.license;

import java.util.Date;

/**
 * The contents of a decoded licence key: who holds it, when it is valid, the newest build it
 * covers, its limits (0 or less means unlimited) and the features it grants. The licence library
 * fills it; the console's licence service checks it.
 */
public class LicenseKey {

    private String holder;
    private String info;
    private String instanceId;
    private Date notBefore;
    private Date notAfter;
    private long maxBuildTime;
    private int maxNodes;
    private int maxTables;
    private int maxRows;
    private int maxGroups;
    private int mobileMultiplier;
    private boolean validSubject;
    private boolean commerce;
    private boolean compareRepair;
    private boolean fileSync;

    /**
     * True once the key's end date has passed.
     */
    public boolean isExpired() {
        return notAfter != null && notAfter.before(new Date());
    }

    /**
     * The newest build date the key's maintenance covers.
     */
    public Date getMaxBuildDate() {
        return maxBuildTime > 0 ? new Date(maxBuildTime) : null;
    }

    public String getHolder() { return holder; }
    public void setHolder(String holder) { this.holder = holder; }
    public String getInfo() { return info; }
    public void setInfo(String info) { this.info = info; }
    public String getInstanceId() { return instanceId; }
    public void setInstanceId(String instanceId) { this.instanceId = instanceId; }
    public Date getNotBefore() { return notBefore; }
    public void setNotBefore(Date notBefore) { this.notBefore = notBefore; }
    public Date getNotAfter() { return notAfter; }
    public void setNotAfter(Date notAfter) { this.notAfter = notAfter; }
    public long getMaxBuildTime() { return maxBuildTime; }
    public void setMaxBuildTime(long maxBuildTime) { this.maxBuildTime = maxBuildTime; }
    public int getMaxNodes() { return maxNodes; }
    public void setMaxNodes(int maxNodes) { this.maxNodes = maxNodes; }
    public int getMaxTables() { return maxTables; }
    public void setMaxTables(int maxTables) { this.maxTables = maxTables; }
    public int getMaxRows() { return maxRows; }
    public void setMaxRows(int maxRows) { this.maxRows = maxRows; }
    public int getMaxGroups() { return maxGroups; }
    public void setMaxGroups(int maxGroups) { this.maxGroups = maxGroups; }
    public int getMobileMultiplier() { return mobileMultiplier; }
    public void setMobileMultiplier(int mobileMultiplier) { this.mobileMultiplier = mobileMultiplier; }
    public boolean isValidSubject() { return validSubject; }
    public void setValidSubject(boolean validSubject) { this.validSubject = validSubject; }
    public boolean isCommerce() { return commerce; }
    public void setCommerce(boolean commerce) { this.commerce = commerce; }
    public boolean isCompareRepair() { return compareRepair; }
    public void setCompareRepair(boolean compareRepair) { this.compareRepair = compareRepair; }
    public boolean isFileSync() { return fileSync; }
    public void setFileSync(boolean fileSync) { this.fileSync = fileSync; }
}
