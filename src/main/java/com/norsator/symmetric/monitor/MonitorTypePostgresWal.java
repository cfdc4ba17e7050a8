/*
 * Reports, in whole megabytes, how far the log miner's PostgreSQL replication slot lags behind the
 * server's current WAL position. The query runs only when the start.log.miner.job parameter is on
 * and the target dialect is PostgreSQL; otherwise the value stays 0. It relies on the engine field
 * inherited from AbstractMonitorType being set before check.
 */
package com.norsator.symmetric.monitor;

import com.norsator.symmetric.console.model.Monitor;
import com.norsator.symmetric.console.model.MonitorEvent;
import com.norsator.symmetric.log.PostgresTransactionMiner;

import org.norsator.extension.IBuiltInExtensionPoint;
import org.norsator.symmetric.db.postgresql.PostgreSqlSymmetricDialect;
import org.norsator.symmetric.service.IParameterService;

public class MonitorTypePostgresWal extends AbstractMonitorType implements IBuiltInExtensionPoint {
    @Override
    public MonitorEvent check(Monitor monitor) {
        MonitorEvent event = new MonitorEvent();
        IParameterService parameterService = engine.getParameterService();
        long walBacklogMb = 0;
        if (parameterService.is("start.log.miner.job")) {
            if (engine.getTargetDialect() instanceof PostgreSqlSymmetricDialect) {
                PostgreSqlSymmetricDialect dialect = (PostgreSqlSymmetricDialect) engine.getTargetDialect();
               
                // PostgreSQL 10 renamed the xlog functions to wal
                String sql = "select ";
                // A server reporting major version 9 takes the else branch with the xlog function
                // names; 10 and above use the wal names.
                if (dialect.getMajorVersion() >= 10) {
                    sql += "pg_wal_lsn_diff(pg_current_wal_lsn(), restart_lsn) as wal_backlog_bytes";
                } else {
                    sql += "pg_xlog_location_diff(pg_current_xlog_location(), restart_lsn) as wal_backlog_bytes";
                }
                // The slot name is bound to the placeholder as a query parameter rather than
                // concatenated into the SQL.
                sql += " from pg_replication_slots where slot_name=?";
                String slotName = PostgresTransactionMiner.getSlotName(parameterService);
                // Integer division by 1048576 (1024 * 1024) truncates, so a 3,000,000 byte backlog
                // reports 2 and anything under one megabyte reports 0.
                walBacklogMb = dialect.getPlatform().getSqlTemplate().queryForLong(sql, slotName) / 1048576; 
            }
        }
        event.setValue(walBacklogMb);
        return event;
    }

    @Override
    public String getName() {        
        return "postgresWal";
    }
}
