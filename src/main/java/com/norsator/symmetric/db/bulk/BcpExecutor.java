/*
 * Runs the bcp bulk-copy utility as a child process to move a staged data file into or out of a
 * table. The constructor picks the executable and asks the database for its server name, and the
 * chained setters then supply terminators, credentials and batch size. copyIn and copyOut both go
 * through runBcp, which builds the argument list, calls the prepareFormat hook, starts bcp in the
 * format file's directory, logs its combined output and fails on a non-zero exit code. Subclasses
 * can change behaviour through resolveBcpPath, addFormatArgs, prepareFormat and initServerName.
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

public class BcpExecutor {
  private static final Logger log = LoggerFactory.getLogger(new ObfuscatedString(new long[] {1787178502621614637L,-5500410744464375927L,9221158593526906876L,3194910588833098800L,-1225099033813211544L,5506894352403475242L,-7400618816327352831L}).toString());
  protected IDatabasePlatform platform;

  protected String rowTerminator;

  protected String fieldTerminator;

  protected String bcpCommand;

  protected String dbUser;

  protected String dbPassword;

  protected String serverName;

  protected String dbUrl;

  protected int batchSize;

  protected String collation;

  protected enum Direction {
    IN,
    OUT,
    QUERY_OUT
  }

  public BcpExecutor(IDatabasePlatform platform, String bcpPath, String dbUrl) {
    this.platform = platform;
    // A null or blank resolved path falls back to plain "bcp", which the operating system then
    // looks up on its search path.
    this.bcpCommand = StringUtils.defaultIfBlank(resolveBcpPath(bcpPath), "bcp");
    // Server name lookup runs a query, so the platform must be able to reach the database when the
    // executor is built.
    initServerName(dbUrl);
  }

  protected String resolveBcpPath(String bcpPath) {
    return bcpPath;
  }

  public void copyIn(IStagedResource dataFile, IStagedResource formatFile,
      Table table, Table databaseTable) {
    runBcp(dataFile, formatFile, table, databaseTable, Direction.IN, null);
  }

  public void copyOut(IStagedResource dataFile, IStagedResource formatFile,
      Table table) {
    runBcp(dataFile, formatFile, table, null, Direction.OUT, null);
  }

  protected List<String> buildCommand(IStagedResource dataFile,
      IStagedResource formatFile, Table table, Direction direction, String query) {
    List<String> cmd = new ArrayList<String>();
    cmd.add(bcpCommand);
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
    // Only the file name is passed; it resolves against the working directory, which runBcp sets
    // to the format file's folder, so both files must share a directory.
    cmd.add(dataFile.getFile().getName());
    addFormatArgs(cmd, formatFile);
    cmd.add("-S");
    cmd.add(getServerName());
    // SQL login is used only when both user and password are non-empty; e.g. a user with a blank
    // password falls back to -T, a trusted connection.
    if (!StringUtils.isEmpty(dbUser) && !StringUtils.isEmpty(dbPassword)) {
      cmd.add("-U");
      cmd.add(dbUser);
      cmd.add("-P");
      cmd.add(dbPassword);
    } else {
      cmd.add("-T");
    }
    // A batch size of zero or less omits -b, leaving bcp's own batching.
    if (batchSize > 0) {
      cmd.add("-b");
      cmd.add(String.valueOf(batchSize));
    }
    // "-m 1" makes bcp stop after the first row error.
    cmd.add("-m");
    cmd.add("1");
    return cmd;
  }

  /**
   * Character mode with explicit terminators; the format file is not used here, but overrides may
   * use it.
   */
  protected void addFormatArgs(List<String> cmd, IStagedResource formatFile) {
    cmd.add("-c");
    cmd.add("-t");
    cmd.add(fieldTerminator);
    cmd.add("-r");
    cmd.add(rowTerminator);
  }

  protected void runBcp(IStagedResource dataFile, IStagedResource formatFile, Table table,
      Table databaseTable, Direction direction, String query) {
    // Starting from an empty list lets the failure log print something even when buildCommand
    // itself throws.
    List<String> cmd = new ArrayList<>();
    Process process = null;
    BufferedReader reader = null;
    try {
      cmd = buildCommand(dataFile, formatFile, table, direction, query);
      // The hook runs before the process starts, so a subclass can write the format file bcp will
      // read.
      prepareFormat(formatFile, table, databaseTable);
      File parentDir = formatFile.getFile().getParentFile();
      if (log.isDebugEnabled()) {
        log.debug("Working dir: {} ", parentDir.getAbsolutePath());
        log.debug("Running: {} ",  maskPassword(cmd));
      }
      ProcessBuilder pb = new ProcessBuilder(cmd);
      pb.directory(parentDir);
      // Merging stderr into stdout lets one reader drain all output, so the child cannot block on
      // a full error pipe.
      pb.redirectErrorStream(true);
      process = pb.start();
      reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
      String line = null;
      while ((line = reader.readLine()) != null) {
        if (!line.equals("")) {
          if (direction == Direction.OUT && isRowCountLine(line)) {
            // Only log progress lines that fall on a batch boundary
            long rowCount = parseRowCount(line);
            // With batchSize 1000, "2000 rows successfully bulk-copied" is logged and "2500 ..."
            // is skipped; a count that parses as 0 is always logged.
            if (rowCount == 0 || batchSize <= 0 || (parseRowCount(line) % batchSize == 0)) {
              log.info(line);
            }
          } else {
            log.info(line);
          }
        }
      }
      // The exit code is read only after output reaches end of stream.
      int rc = process.waitFor();
      if (rc != 0) {
        throw new RuntimeException("Process builder returned " + rc);
      }
    } catch (Exception e) {
      // Checked exceptions are wrapped, runtime ones rethrown unchanged, after the masked command
      // line is logged.
      log.info("Command args: {}", maskPassword(cmd));
      if (e instanceof RuntimeException) {
        throw (RuntimeException)e;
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
        // The process is destroyed in every case, including after a normal exit.
        process.destroy();
      }
    }
  }

  protected boolean isRowCountLine(String line) {
    return line.contains("rows successfully bulk-copied");
  }

  /**
   * The count is the first space-separated token; e.g. "2000 rows ..." gives 2000, and a
   * non-numeric token gives 0.
   */
  protected long parseRowCount(String line) {
    long count = 0;
    String[] tokens = line.split(" ");
    if (tokens != null && tokens.length > 0) {
      try {
        count = Long.parseLong(tokens[0]);
      } catch (NumberFormatException e) {
      }
    }
    return count;
  }

  protected void prepareFormat(IStagedResource formatFile,
      Table table, Table databaseTable) {
  }

  /**
   * Works on a copy, so the real argument list is unchanged; e.g. "-P","secret" becomes
   * "-P","***". The match ignores case, so "-p" is masked too.
   */
  protected List<String> maskPassword(List<String> cmd) {
    List<String> args = new ArrayList<String>(cmd);
    ListIterator<String> iter = args.listIterator();
    while (iter.hasNext()) {
      String arg = iter.next();
      if ("-P".equalsIgnoreCase(arg) && iter.hasNext()) {
        iter.next();
        iter.remove();
        iter.add("***");
      }
    }
    return args;
  }

  protected String getServerName() {
    return serverName;
  }

  protected void initServerName(String dbUrl) {
    serverName = platform.getSqlTemplate().queryForString("SELECT @@servername");
  }

  /**
   * A null or empty terminator is ignored and the previous value kept.
   */
  public BcpExecutor setRowTerminator(String rowTerminator) {
    if (rowTerminator != null && rowTerminator.length() > 0) {
      this.rowTerminator = rowTerminator;
    }
    return this;
  }

  public String getRowTerminator() {
    return rowTerminator;
  }

  /**
   * A null or empty terminator is ignored and the previous value kept.
   */
  public BcpExecutor setFieldTerminator(String fieldTerminator) {
    if (fieldTerminator != null && fieldTerminator.length() > 0) {
      this.fieldTerminator = fieldTerminator;
    }
    return this;
  }

  public String getFieldTerminator() {
    return fieldTerminator;
  }

  public BcpExecutor setDbUser(String dbUser) {
    this.dbUser = dbUser;
    return this;
  }

  public BcpExecutor setDbPassword(String dbPassword) {
    this.dbPassword = dbPassword;
    return this;
  }

  public BcpExecutor setBatchSize(int batchSize) {
    this.batchSize = batchSize;
    return this;
  }

  public BcpExecutor setCollation(String collation) {
    this.collation = collation;
    return this;
  }
}
