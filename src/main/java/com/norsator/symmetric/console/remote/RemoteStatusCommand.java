/*
 * Parses a command line received from another node and dispatches on its first word. "meta" goes
 * to RemoteMetaDataCommand; "batchstatus" and "batchps" share one listing built from the engine's
 * process infos; "batchstop" interrupts the thread of the process working on a given batch. The
 * helper commands receive this object and read the engine, remote node id, command and Gson
 * through its getters.
 */
package com.norsator.symmetric.console.remote;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.model.ProcessInfo;

/**
 * A command another node sent over the remote-status channel, run on this node:
 * "batchstatus [-f json] [-b id,id]" and "batchps [-f json]" list the batches being processed,
 * "batchstop id" interrupts the process working on a batch, "meta ..." lists catalogs, schemas
 * and tables, and "help" lists the commands.
 */
public class RemoteStatusCommand {

    private final ISymmetricEngine engine;

    private final String remoteNodeId;

    private final String command;

    private final Gson gson = new GsonBuilder().create();

    public RemoteStatusCommand(ISymmetricEngine engine, String remoteNodeId, String command) {
        this.engine = engine;
        this.remoteNodeId = remoteNodeId;
        // Trimming matters: " batchps" would split into ["", "batchps"], and the empty first word
        // would bring back the help text. Null becomes empty, so execute always has at least one
        // word.
        this.command = command == null ? "" : command.trim();
    }

    public String execute() throws Exception {
        // Splitting on runs of whitespace turns "batchstatus  -f json" into [batchstatus, -f,
        // json], and an empty command into [""].
        String[] words = command.split("\\s+");
        String name = words[0];
        if ("meta".equals(name)) {
            return new RemoteMetaDataCommand(this).execute();
        } else if ("batchstatus".equals(name) || "batchps".equals(name)) {
            return batchStatus(words);
        } else if ("batchstop".equals(name)) {
            return batchStop(words);
        } else if ("help".equals(name) || name.isEmpty()) {
            return "Commands: batchstatus [-f json] [-b batchId,...], batchps [-f json], batchstop <batchId>, "
                    + "meta [-l | -c catalog | -s schema], help";
        }
        // Names are matched case-sensitively, so "Help" ends up here.
        return "Unknown command: " + name;
    }

    protected String batchStatus(String[] words) {
        BatchStatusCommand helper = new BatchStatusCommand(this);
        List<String> args = Arrays.asList(words);
        // json is true only when the first -f is followed by exactly "json"; a -f that is the last
        // word leaves text output.
        boolean json = args.indexOf("-f") >= 0 && args.indexOf("-f") + 1 < args.size()
                && "json".equals(args.get(args.indexOf("-f") + 1));
        // Reads only the word after the first -b, so "-b 12,15" passes "12,15" to parseBatchIds.
        // Without -b, batchIds stays null and every batch qualifies.
        long[] batchIds = args.indexOf("-b") >= 0 && args.indexOf("-b") + 1 < args.size()
                ? helper.parseBatchIds(args.get(args.indexOf("-b") + 1)) : null;
        List<BatchStatus> statuses = new ArrayList<BatchStatus>();
        for (ProcessInfo info : engine.getStatisticManager().getProcessInfos()) {
            long batchId = info.getCurrentBatchId();
            // Keeps processes that have a current batch (id above 0) and a status other than OK,
            // and, when -b was given, only those whose batch is in the list.
            if (batchId > 0 && info.getStatus() != ProcessInfo.ProcessStatus.OK
                    && (batchIds == null || ArrayUtils.contains(batchIds, batchId))) {
                BatchStatus status = new BatchStatus(batchId, info.getStatus().name(), info.getCurrentDataCount(),
                        helper.getElapsedMillis(info));
                // Sets this engine's node id, since the process runs here, not on the remote node
                // that asked.
                status.setNodeId(engine.getNodeId());
                statuses.add(status);
            }
        }
        return helper.formatBatchStatuses(statuses, json);
    }

    protected String batchStop(String[] words) {
        if (words.length < 2) {
            return "Usage: batchstop <batchId>";
        }
        // Long.parseLong throws NumberFormatException for an id that is not a number; nothing here
        // catches it, so it leaves execute.
        long batchId = Long.parseLong(words[1].trim());
        for (ProcessInfo info : engine.getStatisticManager().getProcessInfos()) {
            if (info.getCurrentBatchId() == batchId && info.getThread() != null
                    && info.getStatus() != ProcessInfo.ProcessStatus.OK) {
                // Interrupts the thread of the first matching process and returns, so any further
                // process on the same batch id is not reached.
                info.getThread().interrupt();
                return "Interrupted the process of batch " + batchId;
            }
        }
        // Also returned when the only process on that batch has status OK or no thread.
        return "No process is working on batch " + batchId;
    }

    public ISymmetricEngine getEngine() {
        return engine;
    }

    public String getRemoteNodeId() {
        return remoteNodeId;
    }

    public String getCommand() {
        return command;
    }

    public Gson getGson() {
        return gson;
    }
}
