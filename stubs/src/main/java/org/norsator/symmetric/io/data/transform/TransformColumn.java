// Stand-in for the host engine's transforms: how one target column of a transform gets its value (type, expression, source column).
package org.norsator.symmetric.io.data.transform;

import java.util.Date;

public class TransformColumn implements Comparable<TransformColumn>, Cloneable {

    public enum IncludeOnType {
        INSERT("I"), UPDATE("U"), DELETE("D"), ALL("*");

        private final String code;

        IncludeOnType(String code) {
            this.code = code;
        }

        public String toDbValue() {
            return code;
        }

        public static IncludeOnType decode(String code) {
            for (IncludeOnType type : values()) {
                if (type.code.equals(code)) {
                    return type;
                }
            }
            return ALL;
        }
    }

    protected String transformId;
    protected String sourceColumnName;
    protected String targetColumnName;
    protected boolean pk;
    protected String transformType = "copy";
    protected String transformExpression;
    protected int transformOrder;
    protected IncludeOnType includeOn = IncludeOnType.ALL;
    protected Date createTime;
    protected Date lastUpdateTime;
    protected String lastUpdateBy;

    public TransformColumn() {
    }

    public TransformColumn(String sourceColumnName, String targetColumnName, boolean pk, String transformType,
            String transformExpression) {
        this.sourceColumnName = sourceColumnName;
        this.targetColumnName = targetColumnName;
        this.pk = pk;
        this.transformType = transformType;
        this.transformExpression = transformExpression;
    }

    public String getTransformId() { return transformId; }
    public void setTransformId(String transformId) { this.transformId = transformId; }
    public String getSourceColumnName() { return sourceColumnName; }
    public void setSourceColumnName(String sourceColumnName) { this.sourceColumnName = sourceColumnName; }
    public String getTargetColumnName() { return targetColumnName; }
    public void setTargetColumnName(String targetColumnName) { this.targetColumnName = targetColumnName; }
    public boolean isPk() { return pk; }
    public void setPk(boolean pk) { this.pk = pk; }
    public String getTransformType() { return transformType; }
    public void setTransformType(String transformType) { this.transformType = transformType; }
    public String getTransformExpression() { return transformExpression; }
    public void setTransformExpression(String transformExpression) { this.transformExpression = transformExpression; }
    public int getTransformOrder() { return transformOrder; }
    public void setTransformOrder(int transformOrder) { this.transformOrder = transformOrder; }
    public IncludeOnType getIncludeOn() { return includeOn; }
    public void setIncludeOn(IncludeOnType includeOn) { this.includeOn = includeOn; }
    public Date getCreateTime() { return createTime; }
    public void setCreateTime(Date createTime) { this.createTime = createTime; }
    public Date getLastUpdateTime() { return lastUpdateTime; }
    public void setLastUpdateTime(Date lastUpdateTime) { this.lastUpdateTime = lastUpdateTime; }
    public String getLastUpdateBy() { return lastUpdateBy; }
    public void setLastUpdateBy(String lastUpdateBy) { this.lastUpdateBy = lastUpdateBy; }

    @Override
    public int compareTo(TransformColumn o) {
        return Integer.compare(transformOrder, o.transformOrder);
    }

    @Override
    public TransformColumn clone() {
        try {
            return (TransformColumn) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
