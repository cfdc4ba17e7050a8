/*
 * Builds a bcp command line and runs it as a child process to copy rows between a staged data file
 * and a database table. The constructor resolves the executable and asks the database for its
 * server name. The fluent setters then supply terminators, credentials and batch size, which
 * getCommand reads, so they must be set before copyIn or copyOut. runCommand assembles the
 * arguments, lets a subclass write the format file, starts bcp in the format file's directory and
 * logs its merged output line by line. A nonzero exit code or any exception ends in a
 * RuntimeException after the arguments are logged with the password masked.
 */
package com.norsator.symmetric.db.bulk;

import de.schlichtherle.util.ObfuscatedString;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.lang3.StringUtils;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BcpCommand {

    private final static Logger log = LoggerFactory.getLogger(new ObfuscatedString(new long[]{1787178502621614637L,
            -5500410744464375927L, 9221158593526906876L, 3194910588833098800L, -1225099033813211544L,
            5506894352403475242L, -7400618816327352831L}).toString());

    /**
     * Chooses the bcp mode word and whether the second argument is a table name or, for QUERY_OUT,
     * the query text; copyIn and copyOut only ever pass IN or OUT.
     */
    protected static enum Direction {
        IN, OUT, QUERY_OUT;
    }

    protected IDatabasePlatform platform;
    protected String rowTerminator;
    protected String fieldTerminator;
    protected String bcpPath;
    protected String dbUser;
    protected String dbPassword;
    protected String dbServer;
    protected String dbPort;
    /**
     * Zero or negative means no -b argument is added and every row-count line is logged during
     * OUT.
     */
    protected int batchSize;
    protected String collation;

    public BcpCommand(IDatabasePlatform platform, String bcpPath, String dbUrl) {
        this.platform = platform;
        // A blank result falls back to plain "bcp", leaving the operating system to locate the
        // executable.
        this.bcpPath = StringUtils.defaultIfBlank(findBcpPath(bcpPath), "bcp");
        // platform must already be assigned, because parseDbUrl queries the database through it.
        parseDbUrl(dbUrl);
    }

    /**
     * Subclass hook; here the configured path is returned unchanged, so blank input ends in the
     * "bcp" default.
     */
    protected String findBcpPath(String bcpPath) {
        return bcpPath;
    }

    public void copyIn(IStagedResource dataFile, IStagedResource formatFile, Table table, Table databaseTable) {
        // databaseTable is passed on only so that createFormatFile can describe the real column
        // layout.
        runCommand(dataFile, formatFile, table, databaseTable, Direction.IN, null);
    }

    public void copyOut(IStagedResource dataFile, IStagedResource formatFile, Table table) {
        runCommand(dataFile, formatFile, table, null, Direction.OUT, null);
    }

    /**
     * Example for IN on table dbo.t with data file 42.dat, terminators "|" and "\n", and user sa:
     * bcp dbo.t in 42.dat -c -t | -r \n -S server -U sa -P pw -m 1.
     */
    protected List<String> getCommand(IStagedResource dataFile, IStagedResource formatFile, Table table,
            Direction direction, String query) {

        List<String> cmd = new ArrayList<String>();

        cmd.add(bcpPath);

        if (direction == Direction.IN || direction == Direction.OUT) {
            cmd.add(table.getFullyQualifiedTableName());
        } else if (direction == Direction.QUERY_OUT) {
            cmd.add(query);
        }

        if (direction == Direction.IN) {
            cmd.add("in");
        } else if (direction == Direction.OUT) {
            cmd.add("out");
        } else if (direction == Direction.QUERY_OUT) {
            cmd.add("queryout");
        }

        // Only the bare file name is passed, so it resolves against the working directory that
        // runCommand sets to the format file's parent.
        cmd.add(dataFile.getFile().getName());

        addCommandFormat(cmd, formatFile);

        cmd.add("-S");
        cmd.add(getServer());

        // Both user and password must be non-empty; otherwise -T requests a trusted connection
        // with the process's own identity.
        if (!StringUtils.isEmpty(dbUser) && !StringUtils.isEmpty(dbPassword)) {
            cmd.add("-U");
            cmd.add(dbUser);
            cmd.add("-P");
            cmd.add(dbPassword);
        } else {
            cmd.add("-T");
        }

        if (batchSize > 0) {
            cmd.add("-b");
            cmd.add(String.valueOf(batchSize));
        }

        cmd.add("-m");
        cmd.add("1"); // Maximum errors per run

        return cmd;

    }

    /**
     * Character mode with explicit field and row terminators; formatFile is not read here, so an
     * override can switch to a format file instead.
     */
    protected void addCommandFormat(List<String> cmd, IStagedResource formatFile) {
        cmd.add("-c");
        cmd.add("-t");
        cmd.add(fieldTerminator);
        cmd.add("-r");
        cmd.add(rowTerminator);
    }

    protected void runCommand(IStagedResource dataFile, IStagedResource formatFile, Table table, Table databaseTable,
            Direction direction, String query) {
        // Starting with an empty list lets the catch block log something even when getCommand
        // itself throws.
        List<String> cmd = new ArrayList<String>();
        Process process = null;
        BufferedReader reader = null;
        try {

            cmd = getCommand(dataFile, formatFile, table, direction, query);

            // Runs before the process starts so bcp finds the file on disk; the base
            // implementation writes nothing.
            createFormatFile(formatFile, table, databaseTable);

            File parentDir = formatFile.getFile().getParentFile();
            if (log.isDebugEnabled()) {
                log.debug("Working dir: {} ", parentDir.getAbsolutePath());
                log.debug("Running: {} ", scrubCmd(cmd));
            }

            ProcessBuilder pb = new ProcessBuilder(cmd);
            pb.directory(parentDir);
            // Merging stderr into stdout lets one reader drain both streams, so the child cannot
            // block on a full, unread pipe.
            pb.redirectErrorStream(true);

            process = pb.start();

            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line = null;
            while ((line = reader.readLine()) != null) {
                if (!line.equals("")) {
                    // During OUT, progress lines are thinned: with batchSize 1000, "2000 rows
                    // successfully bulk-copied" is logged but "1500 rows ..." is not; a count of 0
                    // or no batch size always logs.
                    if (direction == Direction.OUT && isRowCountLine(line)) {
                        long rowCount = getRowCountFromLine(line);
                        if (rowCount == 0 || batchSize <= 0 || getRowCountFromLine(line) % batchSize == 0) {
                            log.info(line);
                        }
                    } else {
                        log.info(line);
                    }
                }
            }

            // Called only after the output stream reaches its end, so the exit code reflects the
            // finished run.
            int rc = process.waitFor();
            if (rc != 0) {
                throw new RuntimeException("Process builder returned " + rc);
            }

        } catch (Exception e) {
            log.info("Command args: {}", this.scrubCmd(cmd));
            // Runtime exceptions, including the nonzero exit code above, are rethrown as they are;
            // checked ones are wrapped.
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new RuntimeException(e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
            if (process != null) {
                // After a normal exit the child has already ended; after a failure this stops a
                // child that may still be running.
                process.destroy();
            }
        }
    }

    protected boolean isRowCountLine(String line) {
        return line.contains("rows successfully bulk-copied");
    }

    /**
     * Parses the first space-separated token: "2000 rows successfully bulk-copied" gives 2000, and
     * a non-numeric first token gives 0.
     */
    protected long getRowCountFromLine(String line) {
        long count = 0;
        String[] tokens = line.split(" ");
        if (tokens != null && tokens.length > 0) {
            try {
                count = Long.parseLong(tokens[0]);
            } catch (NumberFormatException e) {
                // do nothing
            }
        }
        return count;
    }

    protected void createFormatFile(IStagedResource formatFile, Table table, Table databaseTable) {
    }

    /**
     * Works on a copy, so the real command keeps the password; every value after a -P, in any
     * case, becomes "***", and a trailing -P with no value is left alone.
     */
    protected List<String> scrubCmd(List<String> cmd) {
        List<String> args = new ArrayList<String>(cmd);
        ListIterator<String> iter = args.listIterator();
        while (iter.hasNext()) {
            String arg = iter.next();
            if ("-P".equalsIgnoreCase(arg)) {
                if (iter.hasNext()) {
                    iter.next();
                    // Removing and then adding at the iterator puts "***" exactly where the
                    // password stood.
                    iter.remove();
                    iter.add("***");
                }
            }
        }

        return args;
    }

    protected String getServer() {
        return dbServer;
    }

    protected void parseDbUrl(String dbUrl) {
        // The url argument is not read; the server name always comes from the connected database.
        dbServer = platform.getSqlTemplate().queryForString("SELECT @@servername");
    }

    /**
     * Null or empty input keeps the previous value, which starts as null.
     */
    public BcpCommand rowTerminator(String rowTerminator) {
        if (rowTerminator != null && rowTerminator.length() > 0) {
            this.rowTerminator = rowTerminator;
        }
        return this;
    }

    public String getRowTerminator() {
        return rowTerminator;
    }

    /**
     * Like rowTerminator, null or empty input is ignored.
     */
    public BcpCommand fieldTerminator(String fieldTerminator) {
        if (fieldTerminator != null && fieldTerminator.length() > 0) {
            this.fieldTerminator = fieldTerminator;
        }
        return this;
    }

    public String getFieldTerminator() {
        return fieldTerminator;
    }

    public BcpCommand dbUser(String dbUser) {
        this.dbUser = dbUser;
        return this;
    }

    public BcpCommand dbPassword(String dbPassword) {
        this.dbPassword = dbPassword;
        return this;
    }

    public BcpCommand batchSize(int batchSize) {
        this.batchSize = batchSize;
        return this;
    }

    public BcpCommand collation(String collation) {
        this.collation = collation;
        return this;
    }

}
