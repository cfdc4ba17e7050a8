package org.norsator.datasource.oracle;

import org.norsator.datasource.common.*;

import java.sql.SQLException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Folds the LOB write and trim records that follow a row in the log into that row's blob and clob
 * maps.
 */
public class LobAssembler {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private DmlParser statementParser;

    public void setStatementParser(DmlParser statementParser) {
        this.statementParser = statementParser;
    }

    /*
     * Oracle logs a separate record in the input stream for LOBWRITE
     * statements (inserts of single a lob column). To collapse those into a
     * single entry we assume that any LOBWRITE log records immediately
     * following the insert are in fact for the same row.
     *
     * The insert record is identified in the logs as EMPTY_BLOB() or EMPTY_CLOB().
     *
     * The trick is to push those into the LOB Map so they get handed off together.
     */
    public boolean collectLobs(LogRowReader logResultSet, OracleLogRow oracleLogRow) throws SQLException {

        boolean hasLobsFlag = false;

        // only pop records off the set if they belong to us
        if (oracleLogRow.isLobWrite() || oracleLogRow.isLobTrim() || oracleLogRow.isEmptyLob()) {
            OracleLogRow potentialBlobRow = null;

            int internalCommitCount = 0;

            // initial LOB, add and continue processing subsequent records
            if (oracleLogRow.isLobWrite()) {
                // The first LOB write supplies the column and where clause for the rewritten
                // statement, and its data is the first chunk appended.
                LobWrite lobWrite = appendLobData(oracleLogRow, oracleLogRow);

                String emptyType = null;

                // Hex data marks a blob column; anything else is treated as a clob.
                if (lobWrite.isHex()) {
                    emptyType = "EMPTY_BLOB()";
                } else {
                    emptyType = "EMPTY_CLOB()";
                }

                // transform this into an update
                oracleLogRow.setOperation("UPDATE");
                // The SQL now sets the column to an empty LOB marker. LogRowConverter turns that
                // marker into an empty value and then fills the column from the LOB maps.
                oracleLogRow.setSql("update " + oracleLogRow.getOwner() + "."
                        + oracleLogRow.getTableName() + " set " + lobWrite.getColumnName() + " = "
                        + emptyType + " where " + lobWrite.getWhere());

                hasLobsFlag = true;
            }

            // read ahead to see if the next record is a LOB call
            while ((potentialBlobRow = logResultSet.peekRow()) != null) {
                // skip up to the first two commit records
                if (potentialBlobRow.isCommit() && internalCommitCount++ < 2) {
                    logger.debug("Skipping internal LOB commit for SCN " + potentialBlobRow.getScn());
                    continue;
                }

                if (potentialBlobRow.isLobWrite()) {
                    // Pop off pending result set and collect any additional
                    // LOBWRITE tokens that may follow this one.
                    potentialBlobRow.addToResultSet();
                    appendLobData(oracleLogRow, potentialBlobRow);

                    hasLobsFlag = true;
                } else if (potentialBlobRow.isLobTrim()) {
                    // LOB trim records are consumed without further processing
                    potentialBlobRow.addToResultSet();

                    hasLobsFlag = true;
                } else {
                    // Some other record, finished with this internal entry
                    break;
                }
            }
        }
        // True when the row itself was a LOB write or a following write or trim was consumed. An
        // empty-LOB row with nothing after it gives false.
        return hasLobsFlag;
    }

    /**
     * Parses a LOBWRITE record and appends its data to the matching blob or
     * clob value of the current log row.
     */
    protected LobWrite appendLobData(OracleLogRow oracleLogRow, OracleLogRow potentialBlobRow) {

        LobWrite lobWrite = statementParser.parseLobWrite(potentialBlobRow, null);

        // Sanity check to ensure we are matching the same owner/table
        if (oracleLogRow.getOwner().equals(lobWrite.getOwner()) 
                && oracleLogRow.getTableName().equals(lobWrite.getTableName()))  {
            Map<String, StringBuilder> lobValues = null;
            if (lobWrite.isHex()) {
                lobValues = oracleLogRow.getBlobValues();
            } else {
                lobValues = oracleLogRow.getClobValues();
            }

            // Chunks for one column are appended in log order, so the assembled value depends on
            // read order.
            StringBuilder lob = lobValues.get(lobWrite.getColumnName());
            if (lob == null) {
                lob = new StringBuilder();
                lobValues.put(lobWrite.getColumnName(), lob);
            }

            lob.append(lobWrite.getData());

            return lobWrite;
        } else {
            throw new LogMinerRuntimeException("Unexpected lobData, unable to match with current OWNER/TABLE.  current log row: " + oracleLogRow + " lobWrite: " + lobWrite);
        }
    }

}
