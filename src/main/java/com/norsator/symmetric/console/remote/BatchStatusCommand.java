/*
 * Shared helpers for batch status commands built on a RemoteStatusCommand. They turn a
 * comma-separated id argument into numbers, render a list of BatchStatus as JSON or as a
 * pipe-separated text table, and measure how long a ProcessInfo has run. JSON output is serialized
 * with the command's Gson and stamped with the command engine's node id. The local pretty Gson
 * only feeds debug logging.
 */
package com.norsator.symmetric.console.remote;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.norsator.symmetric.model.ProcessInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchStatusCommand {

    private final Logger log = LoggerFactory.getLogger(getClass());
    
    protected RemoteStatusCommand command;
    protected Gson gson = new GsonBuilder().setPrettyPrinting().create();
    
    public BatchStatusCommand(RemoteStatusCommand remoteStatusCommand) {
        this.command = remoteStatusCommand;
    }

    /**
     * Returns null, not an empty array, for a null or empty argument. Each piece is trimmed and
     * parsed, so " 12, 15" gives [12, 15]. String.split drops trailing empty pieces, so "12,"
     * gives [12], but "12,,15" or a non-number throws NumberFormatException.
     */
    protected long[] parseBatchIds(String batchId) {
        if (StringUtils.isEmpty(batchId)) {
            return null;
        }
        String[] batchIdStrings = batchId.split(",");
        long[] batchIds = new long[batchIdStrings.length];
        int i = 0;
        for (String batchIdString : batchIdStrings) {
            batchIds[i++] = Long.parseLong(batchIdString.trim());
        }
        return batchIds;
    }

    protected String formatBatchStatuses(List<BatchStatus> batchStatuses, boolean jsonFormat) {
        if (jsonFormat) {
            JsonObject json = new JsonObject();

            // An empty list yields an object with only a message property and no batches array.
            if (batchStatuses.isEmpty()) {
                json.addProperty("message", "No batches processing.");
            } else {
                JsonArray batchesArray = new JsonArray();

                for (BatchStatus batchStatus : batchStatuses) {

                    JsonObject jsonBatch = new JsonObject();

                    // The node id comes from the command's engine, not from
                    // batchStatus.getNodeId(), so every entry carries the same id.
                    jsonBatch.addProperty("nodeId", command.getEngine().getNodeId());
                    jsonBatch.addProperty("batchId", batchStatus.getBatchId());
                    jsonBatch.addProperty("status", batchStatus.getStatus());
                    jsonBatch.addProperty("processedRowCount", batchStatus.getProcessedRowCount());
                    jsonBatch.addProperty("processedMillis",batchStatus.getProcessedMillis());
                    // sqlMessage is left out when null or empty rather than written as null or an
                    // empty string.
                    if (!StringUtils.isEmpty(batchStatus.getSqlMessage())) {
                        jsonBatch.addProperty("sqlMessage", batchStatus.getSqlMessage());
                    }        
                    batchesArray.add(jsonBatch);

                    if (log.isDebugEnabled()) {
                        log.debug("Add batch {}", gson.toJson(jsonBatch));
                    }
                }
                json.add("batches",batchesArray);
            }
            return command.getGson().toJson(json);             
        }
        else {
            StringBuilder buff = new StringBuilder();
            if (batchStatuses.isEmpty()) {
                buff.append("No batches processing.");
            } else {
                // The text table does not print processedMillis, and the SQL message column
                // appears only on rows that have one, e.g. "42 | OK | 100".
                buff.append("Batch Id | Status | Rows Processed | SQL Message\n");
                for (BatchStatus batchStatus : batchStatuses) {
                    buff.append(batchStatus.getBatchId()).append(" | ");
                    buff.append(batchStatus.getStatus()).append(" | ");
                    buff.append(batchStatus.getProcessedRowCount());
                    if (!StringUtils.isEmpty(batchStatus.getSqlMessage())) {
                        buff.append(" | ").append(batchStatus.getSqlMessage());
                    }
                    buff.append("\n");
                }
            }
            return buff.toString();
        }
    }

    /**
     * A process with no end time is measured up to the current moment.
     */
    protected long getElapsedMillis(ProcessInfo info) {
        Date startDate = info.getStartTime();
        Date endDate = info.getEndTime();
        if (endDate == null) {
            endDate = new Date();
        }
        return  endDate.getTime() - startDate.getTime();
    }
}
