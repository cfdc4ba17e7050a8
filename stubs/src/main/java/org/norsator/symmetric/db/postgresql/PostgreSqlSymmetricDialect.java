// Stand-in for the host engine's PostgreSQL dialect: the server's major version and its open transactions.
package org.norsator.symmetric.db.postgresql;

import java.util.Date;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.symmetric.db.JdbcSymmetricDialect;
import org.norsator.symmetric.service.IParameterService;

public class PostgreSqlSymmetricDialect extends JdbcSymmetricDialect {

    public PostgreSqlSymmetricDialect(IParameterService parameterService, IDatabasePlatform platform) {
        super(parameterService, platform);
    }

    public int getMajorVersion() {
        String version = platform.getSqlTemplate().queryForString("show server_version_num");
        return version == null ? 0 : Integer.parseInt(version.trim()) / 10000;
    }

    @Override
    public boolean areDatabaseTransactionsPendingSince(long time) {
        return platform.getSqlTemplate().queryForInt(
                "select count(*) from pg_stat_activity where xact_start is not null and xact_start < ?",
                new java.sql.Timestamp(time)) > 0;
    }

    @Override
    public Date getEarliestTransactionStartTime() {
        Date date = platform.getSqlTemplate().queryForObject(
                "select min(xact_start) from pg_stat_activity where xact_start is not null", Date.class);
        return date != null ? date : new Date(getDatabaseTime());
    }

    @Override
    public String getTransactionId(ISqlTransaction transaction) {
        return platform.getSqlTemplate().queryForString("select txid_current()::text");
    }
}
