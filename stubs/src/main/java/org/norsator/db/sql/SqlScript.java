// Stand-in for the host engine's database layer: runs a SQL script statement by statement and reports to a listener.
package org.norsator.db.sql;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class SqlScript {

    private final Reader script;
    private final ISqlTemplate sqlTemplate;
    private final boolean failOnError;
    private final String delimiter;
    private final Map<String, String> replacementTokens;
    private boolean failOnDrop = true;
    private ISqlResultsListener listener;

    public SqlScript(URL url, ISqlTemplate sqlTemplate) {
        this(open(url), sqlTemplate, true, ";", null);
    }

    public SqlScript(String sqlScript, ISqlTemplate sqlTemplate, boolean failOnError, Map<String, String> replacementTokens) {
        this(new BufferedReader(new StringReader(sqlScript)), sqlTemplate, failOnError, ";", replacementTokens);
    }

    public SqlScript(BufferedReader reader, ISqlTemplate sqlTemplate, boolean failOnError, String delimiter,
            Map<String, String> replacementTokens) {
        this.script = reader;
        this.sqlTemplate = sqlTemplate;
        this.failOnError = failOnError;
        this.delimiter = delimiter == null ? ";" : delimiter;
        this.replacementTokens = replacementTokens;
    }

    private static BufferedReader open(URL url) {
        try {
            return new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new SqlException("Could not read " + url, e);
        }
    }

    public void setListener(ISqlResultsListener listener) {
        this.listener = listener;
    }

    public void setFailOnDrop(boolean failOnDrop) {
        this.failOnDrop = failOnDrop;
    }

    public long execute() {
        return execute(false);
    }

    /**
     * Runs every statement and returns the rows updated. An error stops the script when it is set to
     * fail on errors (a failed drop only when it fails on drops too); otherwise the listener hears of it.
     */
    public long execute(boolean autoCommit) {
        long updated = 0;
        try (SqlScriptReader reader = new SqlScriptReader(script)) {
            reader.setDelimiter(delimiter);
            String sql;
            while ((sql = reader.readSqlStatement()) != null) {
                sql = replaceTokens(sql);
                int line = reader.getStatementLineNumber();
                if (listener != null) {
                    listener.sqlBefore(sql, line);
                }
                boolean drop = sql.trim().toLowerCase().startsWith("drop ");
                try {
                    int count = 0;
                    int retrieved = 0;
                    if (sql.trim().toLowerCase().startsWith("select")) {
                        retrieved = sqlTemplate.query(sql).size();
                    } else {
                        count = sqlTemplate.update(sql);
                    }
                    updated += count;
                    if (listener != null) {
                        listener.sqlApplied(sql, count, retrieved, line);
                    }
                } catch (RuntimeException e) {
                    SqlException ex = e instanceof SqlException ? (SqlException) e : new SqlException(e);
                    if (listener != null) {
                        listener.sqlErrored(sql, ex, line, drop, sql.toLowerCase().contains("create sequence"));
                    }
                    if (failOnError && (!drop || failOnDrop)) {
                        throw ex;
                    }
                }
            }
        } catch (IOException e) {
            throw new SqlException(e);
        }
        return updated;
    }

    private String replaceTokens(String sql) {
        if (replacementTokens != null) {
            for (Map.Entry<String, String> entry : replacementTokens.entrySet()) {
                sql = sql.replace(entry.getKey(), entry.getValue());
            }
        }
        return sql;
    }
}
