/*
 * Creates or drops a PostgreSQL logical replication slot after trigger sync, so that a slot is
 * kept while some active trigger history covers a table outside the engine's table prefix and
 * removed otherwise. The constructor reads the slot name and decoding plugin from the parameter
 * service once; syncTriggersEnded then checks pg_replication_slots and creates or drops the slot
 * to match.
 */
package com.norsator.symmetric.log;

import java.util.List;

import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.SqlException;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.config.TriggerCreationAdapter;
import org.norsator.symmetric.model.TriggerHistory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PostgresTriggerListener extends TriggerCreationAdapter {

    private final Logger log = LoggerFactory.getLogger(PostgresTriggerListener.class.getName());

    protected ISymmetricEngine engine;

    protected String slotName;

    protected String pluginName;

    public PostgresTriggerListener(ISymmetricEngine engine) {
        this.engine = engine;
        this.slotName = PostgresTransactionMiner.getSlotName(engine.getParameterService());
        // Falls back to the test_decoding plugin when the parameter is not set.
        this.pluginName = engine.getParameterService().getString("postgres.log.miner.plugin.name", "test_decoding");
    }

    @Override
    public void syncTriggersEnded() {
        // Stays false when there are no active trigger histories, which leads to the drop branch
        // below.
        boolean isConfiguredToCapture = false;
        List<TriggerHistory> histories = engine.getTriggerRouterService().getActiveTriggerHistories();
        String prefix = engine.getParameterService().getTablePrefix();
        for (TriggerHistory history : histories) {
            // A source table starting with the table prefix and its separator belongs to the engine
            // itself, so one table outside the prefix is enough to need capture.
            if (!history.getSourceTableNameLowerCase().startsWith(prefix.isEmpty() ? prefix : prefix + "_")) {
                isConfiguredToCapture = true;
                break;
            }
        }

        final String sql = "select count(*) from pg_replication_slots where slot_name = ?";
        ISqlTemplate sqlTemplate = engine.getSymmetricDialect().getTargetPlatform().getSqlTemplate();
        // A count above zero means a slot with this name already exists.
        boolean isCapturing = sqlTemplate.queryForInt(sql, slotName) > 0;

        if (isConfiguredToCapture) {
            if (!isCapturing) {
                log.info("Creating replication slot {}", slotName);
                // The slot function runs inside a count query so it can go through queryForInt;
                // the returned count is ignored.
                sqlTemplate.queryForInt("select count(*) from pg_create_logical_replication_slot(?, ?)", slotName, pluginName);
            }
        } else {
            if (isCapturing) {
                log.info("Dropping replication slot {}", slotName);
                // A failed drop is logged at info level and not rethrown, so the trigger sync
                // still ends normally.
                try {
                    sqlTemplate.queryForInt("select count(*) from pg_drop_replication_slot(?)", slotName);
                } catch (SqlException e) {
                    log.info("Did not drop replication slot: {}", e.getMessage());
                }
            }
        }
    }
}
