package com.norsator.symmetric.monitor;

import com.google.gson.Gson;
import com.norsator.symmetric.console.model.Monitor;
import com.norsator.symmetric.console.model.MonitorEvent;

import java.util.List;

import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.model.IncomingBatch;
import org.norsator.symmetric.model.OutgoingBatch;

/**
 * Counts the batches in error, incoming and outgoing. The event's value is the count and its
 * details are a BatchErrorWrapper with up to a hundred batches of each direction.
 */
public class MonitorTypeBatchError extends AbstractMonitorType implements IBuiltInExtensionPoint {

    protected static final int MAX_BATCHES = 100;

    @Override
    public String getName() {
        return "batchError";
    }

    @Override
    public MonitorEvent check(Monitor monitor) {
        MonitorEvent event = new MonitorEvent();
        List<IncomingBatch> incomingErrors = engine.getIncomingBatchService().findIncomingBatchErrors(MAX_BATCHES);
        List<OutgoingBatch> outgoingErrors = engine.getOutgoingBatchService().getOutgoingBatchErrors(MAX_BATCHES).getBatches();
        int count = incomingErrors.size() + outgoingErrors.size();
        event.setValue(count);
        if (count > 0) {
            event.setDetails(new Gson().toJson(new BatchErrorWrapper(incomingErrors, outgoingErrors)));
        }
        return event;
    }

    @Override
    public boolean requiresClusterLock() {
        return true;
    }
}
