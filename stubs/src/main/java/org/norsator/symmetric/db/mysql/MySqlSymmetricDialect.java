// Stand-in for the host engine's MySQL dialect.
package org.norsator.symmetric.db.mysql;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.symmetric.db.JdbcSymmetricDialect;
import org.norsator.symmetric.service.IParameterService;

public class MySqlSymmetricDialect extends JdbcSymmetricDialect {

    public MySqlSymmetricDialect(IParameterService parameterService, IDatabasePlatform platform) {
        super(parameterService, platform);
    }

    @Override
    protected String getDropTriggerSql(StringBuilder sqlBuffer, String catalogName, String schemaName,
            String triggerName, String tableName) {
        return "drop trigger " + (catalogName != null ? catalogName + "." : "") + triggerName;
    }

    @Override
    public String getTransactionId(ISqlTransaction transaction) {
        return platform.getSqlTemplate().queryForString(
                "select trx_id from information_schema.innodb_trx where trx_mysql_thread_id = connection_id()");
    }
}
