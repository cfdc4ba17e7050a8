package org.norsator.datasource.oracle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.SQLException;

import org.apache.commons.cli.UnrecognizedOptionException;
import org.junit.jupiter.api.Test;

/**
 * The Oracle log-miner command (README). No Oracle database runs here: only what the command does
 * before and at its connection is tested.
 */
class LogMinerCommandTest {

    @Test
    void anUnknownOptionOrADatabaseItCantReachStopsTheCommandBeforeAnyOutput() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            assertThrows(UnrecognizedOptionException.class, () -> LogMinerCommand.main(new String[] { "-x", "-scn" }));
            // without the Oracle driver on the class path, or with it and no database at that address
            Exception e = assertThrows(Exception.class, () -> LogMinerCommand.main(new String[] {
                    "-c", "jdbc:oracle:thin:@localhost:1/none", "-u", "sym", "-p", "sym", "-scn" }));
            assertTrue(e instanceof ClassNotFoundException || e instanceof SQLException, e.toString());
        } finally {
            System.setOut(out);
        }
        assertEquals("", printed.toString());
    }
}
