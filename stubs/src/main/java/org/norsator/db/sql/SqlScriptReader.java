// Stand-in for the host engine's database layer: reads one SQL statement at a time from a script.
package org.norsator.db.sql;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;

public class SqlScriptReader extends LineNumberReader {

    private String delimiter = ";";
    private int statementLineNumber;

    public SqlScriptReader(Reader in) {
        super(in);
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    public String getDelimiter() {
        return delimiter;
    }

    /** The line the last statement read began on. */
    public int getStatementLineNumber() {
        return statementLineNumber;
    }

    /**
     * The next statement without its delimiter, or null at the end. A statement ends where the
     * delimiter stands outside quotes; lines that start with -- or # are comments.
     */
    public String readSqlStatement() {
        try {
            StringBuilder sql = new StringBuilder();
            String line;
            boolean inQuote = false;
            while ((line = readLine()) != null) {
                String trimmed = line.trim();
                if (!inQuote && sql.length() == 0 && (trimmed.isEmpty() || trimmed.startsWith("--") || trimmed.startsWith("#"))) {
                    continue;
                }
                if (!inQuote && (trimmed.startsWith("--") || trimmed.startsWith("#"))) {
                    continue;
                }
                if (sql.length() == 0) {
                    statementLineNumber = getLineNumber();
                }
                int i = 0;
                while (i < line.length()) {
                    char c = line.charAt(i);
                    if (c == '\'') {
                        inQuote = !inQuote;
                    } else if (!inQuote && line.startsWith(delimiter, i)) {
                        String statement = (sql + line.substring(0, i)).trim();
                        String rest = line.substring(i + delimiter.length()).trim();
                        if (!rest.isEmpty() && !rest.startsWith("--")) {
                            throw new SqlException("Text after the delimiter on line " + getLineNumber() + ": " + rest);
                        }
                        if (!statement.isEmpty()) {
                            return statement;
                        }
                        sql.setLength(0);
                        line = "";
                        break;
                    } else if (!inQuote && line.startsWith("--", i)) {
                        line = line.substring(0, i);
                        break;
                    }
                    i++;
                }
                sql.append(line).append("\n");
            }
            String statement = sql.toString().trim();
            return statement.isEmpty() ? null : statement;
        } catch (IOException e) {
            throw new SqlException(e);
        }
    }
}
