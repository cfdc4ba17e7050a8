// Stand-in for the host engine's id sequences: the next value of a named counter in the sequence table.
package org.norsator.symmetric.service.impl;

import java.sql.Timestamp;

import org.norsator.db.sql.ISqlTemplate;

final class SequenceService {

    private SequenceService() {
    }

    static synchronized long nextVal(ISqlTemplate sql, String prefix, String name) {
        String table = EngineTables.SEQUENCE.tableName(prefix);
        Timestamp now = new Timestamp(System.currentTimeMillis());
        if (sql.update("update " + table + " set current_value = current_value + 1, last_update_time = ? where sequence_name = ?",
                now, name) == 0) {
            sql.update("insert into " + table + " (sequence_name, current_value, last_update_time) values (?, ?, ?)",
                    name, 1L, now);
        }
        return sql.queryForLong("select current_value from " + table + " where sequence_name = ?", name);
    }
}
