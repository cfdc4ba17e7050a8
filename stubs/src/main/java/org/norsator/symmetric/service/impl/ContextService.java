// Stand-in for the host engine's context service: named values in the context table.
package org.norsator.symmetric.service.impl;

import java.sql.Timestamp;
import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.symmetric.db.ISymmetricDialect;
import org.norsator.symmetric.service.IContextService;
import org.norsator.symmetric.service.IParameterService;

public class ContextService implements IContextService {

    private final IParameterService parameterService;

    private final ISymmetricDialect dialect;

    public ContextService(IParameterService parameterService, ISymmetricDialect dialect) {
        this.parameterService = parameterService;
        this.dialect = dialect;
    }

    private ISqlTemplate sql() {
        return dialect.getPlatform().getSqlTemplate();
    }

    private String table() {
        return EngineTables.CONTEXT.tableName(parameterService.getTablePrefix());
    }

    @Override
    public String getString(String name) {
        List<String> values = sql().query("select context_value from " + table() + " where name = ?",
                row -> row.getString("context_value"), name);
        return values.isEmpty() ? null : values.get(0);
    }

    @Override
    public int getInt(String name, int defaultValue) {
        return NumberUtils.toInt(getString(name), defaultValue);
    }

    @Override
    public long getLong(String name) {
        return NumberUtils.toLong(getString(name), 0);
    }

    @Override
    public void save(String name, String value) {
        Timestamp now = new Timestamp(System.currentTimeMillis());
        if (sql().update("update " + table() + " set context_value = ?, last_update_time = ? where name = ?", value,
                now, name) == 0) {
            sql().update("insert into " + table() + " (name, context_value, create_time, last_update_time) values (?, ?, ?, ?)",
                    name, value, now, now);
        }
    }

    @Override
    public void save(ISqlTransaction transaction, String name, String value) {
        Timestamp now = new Timestamp(System.currentTimeMillis());
        if (transaction.prepareAndExecute("update " + table() + " set context_value = ?, last_update_time = ? where name = ?",
                value, now, name) == 0) {
            transaction.prepareAndExecute(
                    "insert into " + table() + " (name, context_value, create_time, last_update_time) values (?, ?, ?, ?)",
                    name, value, now, now);
        }
    }

    @Override
    public void delete(String name) {
        sql().update("delete from " + table() + " where name = ?", name);
    }
}
