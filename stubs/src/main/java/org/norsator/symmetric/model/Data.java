// Stand-in for the host engine's data type: one captured change (a row of the data table): its table, event type and the row, key and old values as CSV text
package org.norsator.symmetric.model;

import java.io.Serializable;
import java.util.Date;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataEventType;

public class Data extends CsvData implements Serializable {

    private static final long serialVersionUID = 1L;

    protected long dataId;
    protected String tableName;
    protected TriggerHistory triggerHistory;
    protected String channelId;
    protected String transactionId;
    protected String sourceNodeId;
    protected String externalData;
    protected String nodeList;
    protected boolean preRouted;
    protected Date createTime;

    public Data() {
    }

    public Data(String tableName, DataEventType dataEventType, String rowData, String pkData,
            TriggerHistory triggerHistory, String channelId, String transactionId, String sourceNodeId) {
        this.tableName = tableName;
        setDataEventType(dataEventType);
        setRowData(rowData);
        setPkData(pkData);
        this.triggerHistory = triggerHistory;
        this.channelId = channelId;
        this.transactionId = transactionId;
        this.sourceNodeId = sourceNodeId;
        this.createTime = new Date();
    }

    public Data(long dataId, String pkData, String rowData, DataEventType dataEventType, String tableName,
            Date createTime, TriggerHistory triggerHistory, String channelId, String transactionId, String sourceNodeId) {
        this(tableName, dataEventType, rowData, pkData, triggerHistory, channelId, transactionId, sourceNodeId);
        this.dataId = dataId;
        this.createTime = createTime;
    }

    public String getRowData() {
        return getCsvData(ROW_DATA);
    }

    public void setRowData(String rowData) {
        putCsvData(ROW_DATA, rowData);
    }

    public String getPkData() {
        return getCsvData(PK_DATA);
    }

    public void setPkData(String pkData) {
        putCsvData(PK_DATA, pkData);
    }

    public String getOldData() {
        return getCsvData(OLD_DATA);
    }

    public void setOldData(String oldData) {
        putCsvData(OLD_DATA, oldData);
    }

    public String[] toParsedRowData() {
        return getParsedData(ROW_DATA);
    }

    public String[] toParsedPkData() {
        return getParsedData(PK_DATA);
    }

    public String[] toParsedOldData() {
        return getParsedData(OLD_DATA);
    }

    /** The value of one key column, found by its name in the trigger history's key columns. */
    public String getPkDataFor(String columnName) {
        if (triggerHistory != null) {
            String[] names = triggerHistory.getParsedPkColumnNames();
            String[] values = toParsedPkData();
            if (values == null) {
                values = toParsedRowData();
                names = triggerHistory.getParsedColumnNames();
            }
            if (values != null) {
                for (int i = 0; i < names.length && i < values.length; i++) {
                    if (names[i].equalsIgnoreCase(columnName)) {
                        return values[i];
                    }
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return dataId + ":" + tableName + ":" + getDataEventType();
    }

    public long getDataId() {
        return dataId;
    }

    public void setDataId(long dataId) {
        this.dataId = dataId;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public TriggerHistory getTriggerHistory() {
        return triggerHistory;
    }

    public void setTriggerHistory(TriggerHistory triggerHistory) {
        this.triggerHistory = triggerHistory;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getSourceNodeId() {
        return sourceNodeId;
    }

    public void setSourceNodeId(String sourceNodeId) {
        this.sourceNodeId = sourceNodeId;
    }

    public String getExternalData() {
        return externalData;
    }

    public void setExternalData(String externalData) {
        this.externalData = externalData;
    }

    public String getNodeList() {
        return nodeList;
    }

    public void setNodeList(String nodeList) {
        this.nodeList = nodeList;
    }

    public boolean isPreRouted() {
        return preRouted;
    }

    public void setPreRouted(boolean preRouted) {
        this.preRouted = preRouted;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
