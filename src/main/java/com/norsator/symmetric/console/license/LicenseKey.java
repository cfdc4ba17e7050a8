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
    public String getInfo() { return info; }
    public String getInstanceId() { return instanceId; }
    public Date getNotBefore() { return notBefore; }
    public Date getNotAfter() { return notAfter; }
    public long getMaxBuildTime() { return maxBuildTime; }
    public int getMaxNodes() { return maxNodes; }
    public int getMaxTables() { return maxTables; }
    public int getMaxRows() { return maxRows; }
    public int getMaxGroups() { return maxGroups; }
    public int getMobileMultiplier() { return mobileMultiplier; }
    public boolean isValidSubject() { return validSubject; }
    public boolean isCommerce() { return commerce; }
    public boolean isCompareRepair() { return compareRepair; }
    public boolean isFileSync() { return fileSync; }
}
