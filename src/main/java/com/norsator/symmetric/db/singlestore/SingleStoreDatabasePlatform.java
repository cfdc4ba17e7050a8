/*
 * Adapts the MySQL platform to SingleStore. It names the platform "singlestore", reports no
 * default schema, and supplies SingleStore-specific SQL template, DDL builder and DDL reader
 * through the factory overrides. The default catalog is looked up from the live connection on
 * first use and cached. Two methods query the server directly: the log-mining permission check
 * reads audit log variables, and the transaction listing joins the process list with blocked
 * queries.
 */
package com.norsator.symmetric.db.singlestore;

import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Transaction;
import org.norsator.db.platform.PermissionResult;
import org.norsator.db.platform.PermissionType;
import org.norsator.db.platform.mysql.MySqlDatabasePlatform;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.Row;
import org.norsator.db.sql.SqlTemplateSettings;

public class SingleStoreDatabasePlatform extends MySqlDatabasePlatform {

    public SingleStoreDatabasePlatform(DataSource dataSource, SqlTemplateSettings settings) {
        super(dataSource, settings);
    }

    @Override
    public String getName() {
        return "singlestore";
    }

    @Override
    public String getDefaultSchema() {
        return null;
    }


    @Override
    public String getDefaultCatalog() {
        // defaultCatalog is the inherited field and blank means not yet resolved, so the query
        // runs again on each call for as long as database() returns blank or null; a non-blank
        // result is reused afterwards.
        if (StringUtils.isBlank(defaultCatalog)) {
            defaultCatalog = getSqlTemplate().queryForObject("select database()", String.class);
        }
        return defaultCatalog;
    }


    @Override
    protected SingleStoreJdbcSqlTemplate createSqlTemplate() {
        // The lob handler argument is null; the template gets this platform's data source,
        // settings and database info.
        return new SingleStoreJdbcSqlTemplate(dataSource, settings, null, getDatabaseInfo());
    }

    @Override
    protected SingleStoreDdlBuilder createDdlBuilder() {
        return new SingleStoreDdlBuilder();
    }

    @Override
    protected SingleStoreDdlReader createDdlReader() {
        return new SingleStoreDdlReader(this);
    }

    @Override
    public PermissionResult getLogMinePermission() {
        // Each failed check appends one configuration command to solution, and the result fails
        // when at least one command was appended.
        PermissionResult result = new PermissionResult(PermissionType.LOG_MINE, "Use LogMiner");
        StringBuilder solution = new StringBuilder();
        Row row = getSqlTemplate().queryForRow("show variables like 'auditlog_level'");
        // A missing variable row counts the same as a wrong value, and the comparison ignores
        // case.
        if (row == null || !StringUtils.equalsIgnoreCase(row.getString("Value"),
                "ALL-QUERIES-PLAINTEXT")) {
            solution.append("sdb-admin update-config --key auditlog_level --value ALL-QUERIES-PLAINTEXT --all");
        }
        row = getSqlTemplate().queryForRow("show variables like 'auditlog_disk_sync'");
        if (row == null || !StringUtils.equalsIgnoreCase(row.getString("Value"),
                "ON")) {
            // The newline goes only between commands, so two failures give two lines and a single
            // failure gives one line with no trailing break.
            if (solution.length() > 0) {
                solution.append("\n");
            }
            solution.append("sdb-admin update-config --key auditlog_disk_sync --value ON --all");
        }
        if (solution.length() > 0) {
            result.setStatus(PermissionResult.Status.FAIL);
            result.setSolution(solution.toString());
        } else {
            result.setStatus(PermissionResult.Status.PASS);
        }
        return result;
    }

    @Override
    public List<Transaction> getTransactions() {
        ISqlTemplate template = getSqlTemplate();
        String lockWaitsString = "information_schema.mv_blocked_queries";
        List<Transaction> transactions = new ArrayList<Transaction>();
        // The RIGHT JOIN keeps every row of mv_processlist, so processes that are not blocked come
        // back with a null blockingId. Rows are matched on node_id and process id.
        String sql = "SELECT " +
                " b.node_id, " +
                " b.id, " +
                " b.time, " +
                " b.state, " +
                " b.transaction_state, " +
                " w.blocking_id 'blockingId', " +
                " b.info" +
                " FROM " + lockWaitsString + " w RIGHT JOIN information_schema.mv_processlist b " +
                " ON b.node_id = w.node_id AND b.id = w.id;";
        // Each process row yields one Transaction keyed by process id; blockingId is null for a
        // process not waiting on a lock, and the state column becomes the status.
        for (Row row : template.query(sql)) {
            Transaction transaction = new Transaction(row.getString("id"), "",
                    row.getString("blockingId"), row.getDateTime("time"), row.getString("info"));
            transaction.setStatus(row.getString("state"));
            transactions.add(transaction);
        }
        return transactions;
    }
}
