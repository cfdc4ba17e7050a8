/*
 * Command-line entry point that parses options with Commons CLI, opens two JDBC connections and
 * drives an OracleLogMiner. It first settles the start and end SCN, then prints the first or
 * current SCN if asked, and with -t streams rows for the listed tables as JSON through Gson,
 * either raw or converted for DML rows. Help is printed when none of those actions was chosen.
 */
package org.norsator.datasource.oracle;

import com.google.gson.Gson;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.norsator.datasource.common.DataObject;
import org.norsator.datasource.common.LogMinerOptions;

public class LogMinerCommand {

    /**
     * One Gson instance serializes every row and data object printed.
     */
    private Gson gson = new Gson();

    /**
     * Short option keys; scn and firstScn use the same text for the short and long forms.
     */
    private static final String startScnOption = "s";
    private static final String endScnOption = "e";
    private static final String scnOption = "scn";
    private static final String firstScnOption = "firstScn";
    private static final String tablesOption = "t";
    private static final String userOption = "u";
    private static final String passwordOption = "p";
    private static final String connectionUrlOption = "c";
    private static final String rawOption = "r";

    public static void main(String[] args) throws Exception {
        LogMinerCommand command = new LogMinerCommand();
        command.run(args);
    }

    public void run(String[] args) throws Exception {

        Options options = new Options();
        options.addOption(startScnOption, "startScn", true, "Starting SCN to mine.");
        options.addOption(endScnOption, "endScn", true, "Ending SCN to mine.");
        options.addOption(scnOption, "scn", false, "Output the current SCN that the Oracle instance is at.");
        options.addOption(tablesOption, "tables", true, "Filter results for given comma-seperated list of operations");
        options.addOption(userOption, "user", true, "Database username");
        options.addOption(passwordOption, "password", true, "Database password");
        options.addOption(connectionUrlOption, "connectionUrl", true, "Database JDBC Connection URL");
        options.addOption(firstScnOption, "firstScn", false, "Query first known SCN.");
        options.addOption(rawOption, "raw", false,
                "Outputs raw oracle log rows. Useful when DDL is needed or your user doesn't have visibility to the tables mined.");

        // create the parser
        CommandLineParser parser = new DefaultParser();
        // parse the command line arguments
        CommandLine cmd = parser.parse(options, args);

        String user = cmd.getOptionValue(userOption);
        String password = cmd.getOptionValue(passwordOption);
        String url = cmd.getOptionValue(connectionUrlOption);

        // load the Oracle JDBC driver
        Class.forName("oracle.jdbc.driver.OracleDriver");
        // Two separate connections are opened and both are handed to LogMinerOptions.
        Connection connection = DriverManager.getConnection(url, user, password);
        Connection logMinerConnection = DriverManager.getConnection(url, user, password);
        LogMinerOptions logMinerOptions = new LogMinerOptions(connection, logMinerConnection);
        OracleLogMiner miner = new OracleLogMiner(logMinerOptions);

        // start calculating defaults for options
        long startScn = -1;
        if (cmd.hasOption(startScnOption)) {
            // Long.valueOf throws NumberFormatException for non-numeric input, which ends the run.
            startScn = Long.valueOf(cmd.getOptionValue(startScnOption));
        } else {
            // Without -s, mining starts at the first SCN the miner reports; these defaults are
            // queried even when only -scn or -firstScn is requested.
            startScn = miner.getFirstScn();
        }
        long endScn = -1;
        if (cmd.hasOption(endScnOption)) {
            endScn = Long.valueOf(cmd.getOptionValue(endScnOption));
        } else {
            // Without -e, the end defaults to miner.getCurrentScn(), the same value that -scn
            // prints as CurrentSCN.
            endScn = miner.getCurrentScn();
        }
        logMinerOptions.setStartScn(startScn);
        // The end is stored one lower than given, so -e 1000 sets 999 on the options.
        logMinerOptions.setEndScn(endScn - 1);
        // Hands the options, now holding the SCN range, to the miner before any action runs.
        miner.setOptions(logMinerOptions);
        // done calculating defaults for options

        boolean didSomething = false;
        if (cmd.hasOption(firstScnOption)) {
            printMessage("FirstKnownSCN: " + miner.getFirstScn());
            didSomething = true;
        }
        if (cmd.hasOption(scnOption)) {
            printMessage("CurrentSCN: " + miner.getCurrentScn());
            didSomething = true;
        }
        if (cmd.hasOption(tablesOption)) {
            didSomething = true;
            // Names are split on commas without trimming; the LinkedHashSet drops repeats and
            // keeps order, so A,B,A gives A and B.
            String[] tablesSplit = cmd.getOptionValue(tablesOption).split(",");
            Set<String> hashSet = new LinkedHashSet<String>(Arrays.asList(tablesSplit));
            logMinerOptions.setTableNames(hashSet);
            // Table names must be set before open; rows are then read until nextRow returns null,
            // and the miner is closed afterwards.
            miner.open();
            OracleLogRow row = null;
            while ((row = miner.nextRow()) != null) {
                // With -r every row is printed as is; otherwise only INSERT, UPDATE and DELETE
                // rows are converted and printed, and the rest are skipped.
                if (cmd.hasOption(rawOption)) {
                    printRow(row);
                } else {
                    if (row.isDml()) {
                        DataObject dataObject = miner.convertRow(row);
                        printDataObject(dataObject);
                    }
                }
            }
            miner.close();
        }
        // Reached only when none of -firstScn, -scn or -t was given; the connections were still
        // opened above.
        if (!didSomething) {
            printMessage("No tables to mine specified. Use the -t option.");
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("OracleLogMiner", options);
        }
        connection.close();
        logMinerConnection.close();
    }

    protected void printDataObject(DataObject dataObject) {
        printMessage(gson.toJson(dataObject));
    }

    protected void printRow(OracleLogRow row) {
        printMessage(gson.toJson(row));
    }

    /**
     * All output, help excepted, goes to standard output, one line per message.
     */
    protected void printMessage(String msg) {
        System.out.println(msg);
    }
}
