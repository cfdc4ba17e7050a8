/*
 * Creates or drops the logical replication slot after triggers are synced. It creates the slot
 * when any active trigger history covers a table whose name lacks the engine's table prefix, and
 * drops it when none does. The slot name comes from PostgresLogMiner.getSlotName, so both classes
 * use the same slot.
 */
package com.norsator.symmetric.console.impl;

import java.util.List;

import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.SqlException;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.config.TriggerCreationAdapter;
import org.norsator.symmetric.model.TriggerHistory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReplicationSlotManager extends TriggerCreationAdapter {
    private final Logger log = LoggerFactory.getLogger(ReplicationSlotManager.class.getName());

    protected ISymmetricEngine engine;
    protected String slotName;
    protected String pluginName;
    
    public ReplicationSlotManager(ISymmetricEngine engine) {
        this.engine = engine;
        this.slotName = PostgresLogMiner.getSlotName(engine.getParameterService());
        this.pluginName = engine.getParameterService().getString("postgres.log.miner.plugin.name", "test_decoding");
    }

    @Override
    public void syncTriggersEnded() {
        boolean isConfiguredToCapture = false;
        List<TriggerHistory> histories = engine.getTriggerRouterService().getActiveTriggerHistories();
        String prefix = engine.getParameterService().getTablePrefix();
        for (TriggerHistory history : histories) {
            // Tables starting with the prefix are left out; a single other table is enough to need
            // capture, so the loop stops there.
            if (! history.getSourceTableNameLowerCase().startsWith(prefix)) {
                isConfiguredToCapture = true;
                break;
            }
        }
        ISqlTemplate sqlTemplate = engine.getSymmetricDialect().getTargetPlatform().getSqlTemplate();
        boolean isCapturing = sqlTemplate.queryForInt("select count(*) from pg_replication_slots where slot_name = ?", slotName) > 0;
        if (isConfiguredToCapture) {
            if (! isCapturing) {
                log.info("Creating replication slot {}", slotName);
                // The slot uses the configured plugin, and PostgresLogMiner only parses
                // test_decoding. Wrapping the call in count(*) lets it run through queryForInt.
                sqlTemplate.queryForInt("select count(*) from pg_create_logical_replication_slot(?, ?)", slotName, pluginName);
            }
        } else {
            if (isCapturing) {
                log.info("Dropping replication slot {}", slotName);
                // A failed drop is only logged, so the slot stays and is checked again at the next
                // sync.
                try {
                    sqlTemplate.queryForInt("select count(*) from pg_drop_replication_slot(?)", slotName);
                } catch (SqlException e) {
                    log.info("Did not drop replication slot: {}", e.getMessage());
                }
            }
        }
    }
}
