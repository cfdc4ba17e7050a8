// Stand-in for the host engine's data type: a captured change with the table, trigger router and channel it is routed for
package org.norsator.symmetric.model;

import org.norsator.db.model.Table;

public class DataMetaData {

    protected Data data;
    protected Table table;
    protected TriggerRouter triggerRouter;
    protected Channel channel;

    public DataMetaData(Data data, Table table, TriggerRouter triggerRouter, Channel channel) {
        this.data = data;
        this.table = table;
        this.triggerRouter = triggerRouter;
        this.channel = channel;
    }

    public TriggerHistory getTriggerHistory() {
        return data == null ? null : data.getTriggerHistory();
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public Table getTable() {
        return table;
    }

    public void setTable(Table table) {
        this.table = table;
    }

    public TriggerRouter getTriggerRouter() {
        return triggerRouter;
    }

    public void setTriggerRouter(TriggerRouter triggerRouter) {
        this.triggerRouter = triggerRouter;
    }

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }
}
