/*
 * Builds and runs SQL Server bcp command lines for bulk copying table data, extending the shared
 * BcpCommand flow. The constructor reads the server collation. parseDbUrl derives the server and
 * port from a JDBC URL, and getServer assembles them into bcp's server argument. getCommand
 * appends the SQL Server options stored by the fluent setters, so those setters must be called
 * before a command is built. createFormatFile writes a non-XML format file that maps each staged
 * column to its position in the target table, and the row-count hooks read the loaded count from
 * bcp's output.
 */
package com.norsator.symmetric.db.bulk;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MsSqlBcpCommand extends BcpCommand {

    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Applied only to loads into a table (Direction.IN).
     */
    protected boolean fireTriggers;

    protected boolean useInstance;

    /**
     * Filled only by useInstance(true), and read by getServer only while useInstance is true.
     */
    protected String instance;

    protected boolean keepNullValues;

    protected boolean trustServerCert;

    protected boolean useQuotedIdentifiers;

    protected String codePage;

    public MsSqlBcpCommand(final IDatabasePlatform platform, final String bcpPath, final String dbUrl) {
        super(platform, bcpPath, dbUrl);
        // The server collation is queried once here and appended later to CHAR and VARCHAR entries
        // in the format file.
        collation = platform.getSqlTemplate().queryForString("SELECT CONVERT (varchar(256), SERVERPROPERTY('collation'));");
    }

    @Override
    protected String findBcpPath(String bcpPath) {
        // When no path is configured, this falls back to a bundled tool under tools/mssql,
        // relative to the working directory. If that file is not executable, the blank value is
        // returned unchanged.
        if (StringUtils.isBlank(bcpPath)) {
            File cmdFile = new File("tools/mssql/" + (SystemUtils.IS_OS_WINDOWS ? "bcp.exe" : "bin/bcp"));
            if (cmdFile.canExecute()) {
                bcpPath = cmdFile.getAbsolutePath();
            }
        }
        return bcpPath;
    }

    public void copyQueryOut(IStagedResource dataFile, IStagedResource formatFile, Table table, String query) {
        runCommand(dataFile, formatFile, table, null, Direction.QUERY_OUT, query);
    }

    @Override
    protected List<String> getCommand(IStagedResource dataFile, IStagedResource formatFile, Table table, Direction direction, String query) {
        List<String> cmd = super.getCommand(dataFile, formatFile, table, direction, query);

        // Adds -T (trusted connection) when either the user or the password is missing.
        if (StringUtils.isEmpty(dbUser) || StringUtils.isEmpty(dbPassword)) {
            cmd.add("-T");
        }

        // -E keeps the identity values from the data file instead of letting the server generate
        // them.
        cmd.add("-E");

        if (keepNullValues) {
            cmd.add("-k");

        }

        // -u trusts the server certificate; it is never added on Windows.
        if (trustServerCert && (!SystemUtils.IS_OS_WINDOWS)) {
            cmd.add("-u");

        }

        if (useQuotedIdentifiers) {
            cmd.add("-q");

        }

        // An explicit code page takes priority. Otherwise, on Windows with a UTF-8 JVM
        // file.encoding, code page 65001 is passed; in all other cases no -C is added.
        if (StringUtils.isNotBlank(codePage)) {
            cmd.add("-C");
            cmd.add(codePage);
        } else if (SystemUtils.IS_OS_WINDOWS && StandardCharsets.UTF_8.name().equalsIgnoreCase(System.getProperty("file.encoding"))) {
            cmd.add("-C");
            cmd.add("65001");
        }

        // The FIRE_TRIGGERS hint makes the load fire insert triggers on the target table.
        if (fireTriggers && direction == Direction.IN) {
            cmd.add("-h");
            cmd.add("FIRE_TRIGGERS");
        }

        return cmd;
    }

    @Override
    protected void addCommandFormat(List<String> cmd, IStagedResource formatFile) {
        // Only the file name is passed, not its path, so bcp must run in the directory that holds
        // the format file.
        cmd.add("-f");
        cmd.add(formatFile.getFile().getName());
    }

    @Override
    protected boolean isRowCountLine(String line) {
        // Marks the output line that carries the number of rows bcp received.
        return line.contains("Total received");
    }

    @Override
    protected long getRowCountFromLine(String line) {
        // Example: "Total received: 1500" splits on ": " into two tokens and yields 1500. A line
        // without that separator, or with a non-numeric value, yields 0.
        long count = 0;
        String[] tokens = line.split(": ");
        if (tokens != null && tokens.length > 1) {
            try {
                count = Long.parseLong(tokens[1]);
            } catch (NumberFormatException e) {
            }
        }
        return count;
    }

    @Override
    protected void createFormatFile(IStagedResource formatFile, Table table, Table databaseTable) {
        try {
            OutputStream out = formatFile.getOutputStream();
            out.write("8.0\n".getBytes(Charset.defaultCharset()));
            // Layout: a version line, the column count, then one line per staged column.
            int columnCount = table.getColumnCount();
            out.write((columnCount + "\n").getBytes(Charset.defaultCharset()));
            Column[] columns = table.getColumns();
            Map<String, Integer> targetColumnMap = new HashMap<>();

            // Maps each target column name to its 1-based position, so staged columns can be in
            // any order. Without databaseTable, staged position i maps to target column i.
            if (databaseTable != null) {
                String[] targetColumnNames = databaseTable.getColumnNames();
                for (int i = 0; i < targetColumnNames.length; i++) {
                    targetColumnMap.put(targetColumnNames[i], (i + 1));
                }
            }

            StringBuilder columnBuilder = new StringBuilder();
            // Example line for column 2 of 3, a numeric column named id: 2 SQLCHAR 0 0 "<field
            // terminator>" 2 id "". Every column is read as character data with no length prefix,
            // and each ends at the field terminator except the last, which ends at the row
            // terminator.
            for (int i = 1; i <= columnCount; i++) {
                Column column = columns[i - 1];
                columnBuilder.append(i + " SQLCHAR 0 0 ");
                if (i < columnCount) {
                    // escapeJava turns control characters such as a tab into backslash escapes
                    // like \t, written inside the quotes.
                    columnBuilder.append("\"" + StringEscapeUtils.escapeJava(fieldTerminator) + "\" ");
                } else {
                    columnBuilder.append("\"" + StringEscapeUtils.escapeJava(rowTerminator) + "\" ");
                }
                int targetColumnIndex = i;
                if (databaseTable != null) {
                    // Names are compared case-sensitively. A staged column missing from
                    // databaseTable makes get return null, and unboxing that null throws; the
                    // catch below rethrows it wrapped.
                    targetColumnIndex = targetColumnMap.get(column.getName());
                }
                columnBuilder.append(targetColumnIndex + " " + column.getName() + " ");
                // Character columns get the server collation, or nothing if none was read. Every
                // other type gets an empty "" collation.
                if (column.getJdbcTypeCode() == Types.CHAR || column.getJdbcTypeCode() == Types.VARCHAR) {
                    if (collation != null) {
                        columnBuilder.append(collation);
                    }
                } else {
                    columnBuilder.append("\"\"");
                }
                if (i < columnCount) {
                    columnBuilder.append("\n");
                } else {
                    // The last column line ends with CRLF instead of a bare newline.
                    columnBuilder.append("\r\n");
                }
            }

            out.write(columnBuilder.toString().getBytes(Charset.defaultCharset()));
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            // The staged resource is closed even when writing fails.
            formatFile.close();
        }
    }

    @Override
    protected String getServer() {
        // Example: server db1, port 1433, and instance SQL1 with useInstance set gives
        // db1,1433\SQL1.
        String server = super.getServer();
        if (dbPort != null) {
            server += "," + dbPort;
        }
        if (instance != null && useInstance) {
            server += "\\" + instance;
        }
        return server;
    }

    @Override
    protected void parseDbUrl(String dbUrl) {
        // jdbc:sqlserver://host:1433;databaseName=abc...
        int index = dbUrl.indexOf(";");
        // Properties after the first semicolon take priority: server or serverName, and port or
        // portNumber, matched case-insensitively. Any backslash instance suffix is stripped from
        // the server. If both values are found, parsing stops; otherwise only the text before the
        // semicolon is parsed below to fill whichever value is still null.
        if (index != -1) {
            String connectionProperties = dbUrl.substring(index);
            dbServer = getPropertyValue(connectionProperties, "server");
            if (dbServer == null) {
                dbServer = getPropertyValue(connectionProperties, "serverName");
            }
            if (dbServer != null) {
                int instanceNameIndex = dbServer.indexOf("\\");
                if (instanceNameIndex != -1) {
                    dbServer = dbServer.substring(0, instanceNameIndex);
                }
            }
            dbPort = getPropertyValue(connectionProperties, "port");
            if (dbPort == null) {
                dbPort = getPropertyValue(connectionProperties, "portNumber");
            }
            if (dbServer != null && dbPort != null) {
                return;
            } else {
                dbUrl = dbUrl.substring(0, index);
            }
        }
        index = dbUrl.indexOf("://");
        if (index != -1) {
            dbUrl = dbUrl.substring(index + 3);
        }
        index = dbUrl.indexOf("/");
        if (index != -1) {
            dbUrl = dbUrl.substring(0, index);
        }
        index = dbUrl.indexOf("\\");
        if (index != -1) {
            dbUrl = dbUrl.substring(0, index);
        }
        index = dbUrl.indexOf(":");
        if (index != -1) {
            if (dbServer == null) {
                dbServer = dbUrl.substring(0, index);
            }
            if (dbPort == null) {
                dbPort = dbUrl.substring(index + 1);
            }
        } else if (dbServer == null) {
            dbServer = dbUrl;
        }
    }

    protected String getPropertyValue(String connectionProperties, String propertyName) {
        // connectionProperties starts with the semicolon kept by parseDbUrl, so the first property
        // can match too. The leading semicolon in the pattern also stops a name ending in
        // propertyName from matching. Adding the name length plus 2 skips the ; and = characters.
        // Example: ;databaseName=abc;port=1433 with port yields 1433.
        int index = StringUtils.indexOfIgnoreCase(connectionProperties, ";" + propertyName + "=");
        if (index != -1) {
            index = index + propertyName.length() + 2;
            String propertyValue = connectionProperties.substring(index);
            index = propertyValue.indexOf(";");
            if (index != -1) {
                propertyValue = propertyValue.substring(0, index);
            }
            return propertyValue;
        } else {
            return null;
        }
    }

    public MsSqlBcpCommand useInstance(boolean useInstance) {
        this.useInstance = useInstance;
        if (useInstance) {
            // The instance is the text after the last backslash of @@SERVERNAME. A name with no
            // backslash yields an empty string, which trimToNull turns into null.
            String serverName = platform.getSqlTemplate().queryForString("SELECT @@SERVERNAME;");
            log.debug("MSSQL SELECT @@SERVERNAME value: {}", serverName);
            instance = StringUtils.trimToNull(StringUtils.substringAfterLast(serverName, "\\"));
            log.debug("instance value: {}", instance);
        }
        return this;
    }

    /**
     * Like the other fluent setters, this only stores the value and returns this for chaining;
     * getCommand reads the value when the command is built.
     */
    public MsSqlBcpCommand fireTriggers(boolean fireTriggers) {
        this.fireTriggers = fireTriggers;
        return this;
    }

    public MsSqlBcpCommand keepNullValues(boolean keepNullValues) {
        this.keepNullValues = keepNullValues;
        return this;
    }

    public MsSqlBcpCommand trustServerCert(boolean trustServerCert) {
        this.trustServerCert = trustServerCert;
        return this;
    }

    public MsSqlBcpCommand useQuotedIdentifiers(boolean useQuotedIdentifiers) {
        this.useQuotedIdentifiers = useQuotedIdentifiers;
        return this;
    }

    public MsSqlBcpCommand codePage(String codePage) {
        this.codePage = codePage;
        return this;
    }
}
