// Stand-in for the host engine's data pipeline: a conflict setting (how a conflict is detected and resolved) for a group link, channel or table.
package org.norsator.symmetric.io.data.writer;

import java.util.Date;

import org.norsator.symmetric.model.IModelObject;

public class Conflict implements Comparable<Conflict>, IModelObject {

    public enum DetectConflict {
        USE_PK_DATA, USE_CHANGED_DATA, USE_OLD_DATA, USE_TIMESTAMP, USE_VERSION
    }

    public enum ResolveConflict {
        NEWER_WINS, MANUAL, IGNORE, FALLBACK
    }

    public enum PingBack {
        OFF, SINGLE_ROW, REMAINING_ROWS
    }

    private String conflictId;
    private String targetChannelId;
    private String targetCatalogName;
    private String targetSchemaName;
    private String targetTableName;
    private DetectConflict detectType = DetectConflict.USE_PK_DATA;
    private ResolveConflict resolveType = ResolveConflict.FALLBACK;
    private PingBack pingBack = PingBack.OFF;
    private boolean resolveChangesOnly = false;
    private boolean resolveRowOnly = false;
    private String detectExpression;
    private Date createTime = new Date();
    private String lastUpdateBy;
    private Date lastUpdateTime = new Date();

    public Conflict() {
    }

    public Conflict(String conflictId, DetectConflict detectType, ResolveConflict resolveType, PingBack pingBack) {
        this.conflictId = conflictId;
        this.detectType = detectType;
        this.resolveType = resolveType;
        this.pingBack = pingBack;
    }

    public String toQualifiedTableName() {
        StringBuilder name = new StringBuilder();
        if (targetCatalogName != null) {
            name.append(targetCatalogName).append('.');
        }
        if (targetSchemaName != null) {
            name.append(targetSchemaName).append('.');
        }
        return targetTableName == null ? null : name.append(targetTableName).toString();
    }

    /** Table-level settings before channel-level ones, which come before the link-wide default. */
    @Override
    public int compareTo(Conflict o) {
        return Integer.compare(rank(), o.rank());
    }

    private int rank() {
        return targetTableName != null ? 0 : targetChannelId != null ? 1 : 2;
    }

    public String getConflictId() { return conflictId; }
    public void setConflictId(String conflictId) { this.conflictId = conflictId; }
    public String getTargetChannelId() { return targetChannelId; }
    public void setTargetChannelId(String targetChannelId) { this.targetChannelId = targetChannelId; }
    public String getTargetCatalogName() { return targetCatalogName; }
    public void setTargetCatalogName(String targetCatalogName) { this.targetCatalogName = targetCatalogName; }
    public String getTargetSchemaName() { return targetSchemaName; }
    public void setTargetSchemaName(String targetSchemaName) { this.targetSchemaName = targetSchemaName; }
    public String getTargetTableName() { return targetTableName; }
    public void setTargetTableName(String targetTableName) { this.targetTableName = targetTableName; }
    public DetectConflict getDetectType() { return detectType; }
    public void setDetectType(DetectConflict detectType) { this.detectType = detectType; }
    public ResolveConflict getResolveType() { return resolveType; }
    public void setResolveType(ResolveConflict resolveType) { this.resolveType = resolveType; }
    public PingBack getPingBack() { return pingBack; }
    public void setPingBack(PingBack pingBack) { this.pingBack = pingBack; }
    public boolean isResolveChangesOnly() { return resolveChangesOnly; }
    public void setResolveChangesOnly(boolean resolveChangesOnly) { this.resolveChangesOnly = resolveChangesOnly; }
    public boolean isResolveRowOnly() { return resolveRowOnly; }
    public void setResolveRowOnly(boolean resolveRowOnly) { this.resolveRowOnly = resolveRowOnly; }
    public String getDetectExpression() { return detectExpression; }
    public void setDetectExpression(String detectExpression) { this.detectExpression = detectExpression; }
    public Date getCreateTime() { return createTime; }
    public void setCreateTime(Date createTime) { this.createTime = createTime; }
    public String getLastUpdateBy() { return lastUpdateBy; }
    public void setLastUpdateBy(String lastUpdateBy) { this.lastUpdateBy = lastUpdateBy; }
    public Date getLastUpdateTime() { return lastUpdateTime; }
    public void setLastUpdateTime(Date lastUpdateTime) { this.lastUpdateTime = lastUpdateTime; }
}
