// Stand-in for the host engine's data type: a range of data ids not yet routed, as stored in the data_gap table
package org.norsator.symmetric.model;

import java.io.Serializable;
import java.util.Date;

public class DataGap implements Serializable {

    private static final long serialVersionUID = 1L;

    protected long startId;
    protected long endId;
    protected Date createTime;
    protected String lastUpdateHostName;
    protected Date lastUpdateTime;

    public DataGap() {
    }

    public DataGap(long startId, long endId) {
        this.startId = startId;
        this.endId = endId;
        this.createTime = new Date();
    }

    public boolean contains(long dataId) {
        return dataId >= startId && dataId <= endId;
    }

    public long getStartId() {
        return startId;
    }

    public void setStartId(long startId) {
        this.startId = startId;
    }

    public long getEndId() {
        return endId;
    }

    public void setEndId(long endId) {
        this.endId = endId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getLastUpdateHostName() {
        return lastUpdateHostName;
    }

    public void setLastUpdateHostName(String lastUpdateHostName) {
        this.lastUpdateHostName = lastUpdateHostName;
    }

    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Date lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }
}
