/*
 * Measures database throughput for five seconds against a scratch table and reports a rate and a
 * rating for each operation. runTest builds sym_perf_test from an XML model and primes it with
 * 1000 rows. It then repeats rounds of single-statement and batched insert, update and delete,
 * each phase in its own committed transaction, and adds each phase's count and elapsed time to a
 * map keyed by operation name. About once a second that map is turned into rated rows by
 * getResultsAsList and updateRating and passed to update with a progress fraction. The inherited
 * okayToProcess flag is checked after every statement and phase so a cancel stops the run, and the
 * table is dropped at the end.
 */
package com.norsator.symmetric.console.ui.screen.manage;

import com.norsator.symmetric.console.ui.common.IUIController;

import java.io.StringReader;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.norsator.db.io.DatabaseXmlUtil;
import org.norsator.db.model.Database;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.symmetric.io.stage.PerfResult;

public class DatabasePerformanceDialog extends PerformanceTestDialog {

    private static final long serialVersionUID = 1L;

    private IDatabasePlatform platform;
    /**
     * Rated results of the most recent run, replaced at the end of runTest and read by
     * getOverallRating and getResultsList.
     */
    private List<PerfResult> resultsList = new ArrayList<PerfResult>();
    /**
     * Failure of the most recent run, or null once the timed loop has run to its end; callers read
     * it through getException after runTest returns.
     */
    private Exception exception;
    /**
     * Created on first use by getRand and then reused for every random string.
     */
    private SecureRandom rand;
    
    public DatabasePerformanceDialog(IUIController controller, String engineName, IDatabasePlatform platform) {
        super(controller, engineName, "-db-perf-test", "Database Performance");
        this.platform = platform;
    }
    
    /**
     * Lets the caller choose the thread name and header given to the superclass, where the other
     * constructor passes fixed values.
     */
    public DatabasePerformanceDialog(IUIController controller, String engineName, 
            IDatabasePlatform platform, String threadName, String header) {
        super(controller, engineName, threadName, header);
        this.platform = platform;        
    }

    @Override
    protected List<PerfResult> runTest() {
        // Length of the timed phase in milliseconds; it is also the divisor of the progress
        // fraction passed to update.
        final long duration = 5000;
        ISqlTemplate template = platform.getSqlTemplate();
        // Insertion-ordered map from operation name to its running totals, shared by all rounds of
        // this run.
        Map<String, PerfResult> results = new LinkedHashMap<String, PerfResult>();
        // Empties the previous run's list so getResultsList returns nothing stale while this run
        // is in progress.
        resultsList.clear();
        long startTime = System.currentTimeMillis();
        // Starts equal to startTime, so the first progress update comes only after more than a
        // second has passed.
        long lastCallbackTime = startTime;
        // Set only after createDatabase returns, so the finally block drops the table only when
        // this run got that far.
        boolean tableExists = false;
        log.info("Starting database performance test, duration of " + (duration / 1000) + " seconds");
        try {
            String tableXml = "<database name=\"perf\">\n" + 
                    "    <table name=\"sym_perf_test\">\n" + 
                    "        <column name=\"id\" type=\"INTEGER\" required=\"true\" primaryKey=\"true\" />\n" + 
                    "        <column name=\"name\" type=\"VARCHAR\" size=\"50\" />\n" + 
                    "        <column name=\"description\" type=\"VARCHAR\" size=\"250\" />\n" + 
                    "        <column name=\"create_time\" type=\"TIMESTAMP\" />\n" + 
                    "    </table>\n" + 
                    "</database>\n";
            StringReader stringReader = new StringReader(tableXml);
            Database tableDatabase = DatabaseXmlUtil.read(stringReader);
            platform.alterCaseToMatchDatabaseDefaultCase(tableDatabase);
            platform.createDatabase(tableDatabase, false, false);
            tableExists = true;
            // Starts from an empty table so no leftover row can clash with the ids inserted below.
            template.update("delete from sym_perf_test");
            
            // Prime the database with an initial set of rows before the timed operations
            ISqlTransaction transaction = template.startSqlTransaction();
            try {
                long ts = System.currentTimeMillis();
                // Prime ids run from -1000 to -1, apart from the ids 0..99 that the timed phases
                // insert, update and delete, so the primed rows stay in place for the whole run.
                for (int i = -1000; i < 0; i++) {
                    transaction.prepareAndExecute("insert into sym_perf_test values (?, ?, ?, ?)", 
                            new Object[] { i, randomString(50), randomString(250), new Date() });
                    if (!okayToProcess) {
                        break;
                    } 
                }
                transaction.flush();
                transaction.commit();
                // Counts the prime as 1000 rows together with its elapsed milliseconds.
                increment(results, "Prime", 1000, System.currentTimeMillis()-ts);
            } catch (Exception ex) {
                if (transaction != null) {
                    transaction.rollback();
                }
                throw ex;
            } finally {
                if (transaction != null) {
                    transaction.close();
                }
            }
            
            // The timed phase runs only if the prime was not cancelled.
            if (okayToProcess) {
                while (true) {
                    // Elapsed time is checked only at the start of a round, so the last round may
                    // finish after the five seconds are up.
                    if (System.currentTimeMillis() - startTime < duration) {
                        long ts;
                        // Inserts ids 0..9 one prepared statement at a time; the bulk delete of
                        // the previous round has already removed these ids.
                        transaction = template.startSqlTransaction();
                        try {
                            ts = System.currentTimeMillis();
                            for (int i = 0; i < 10; i++) {
                                transaction.prepareAndExecute("insert into sym_perf_test values (?, ?, ?, ?)", 
                                        new Object[] { i, randomString(50), randomString(250), new Date() });
                                if (!okayToProcess) {
                                    break;
                                } 
                            }
                            transaction.flush();
                            transaction.commit();
                            increment(results, "Insert", 10, System.currentTimeMillis()-ts);
                        } catch (Exception ex) {
                            if (transaction != null) {
                                transaction.rollback();
                            }
                            throw ex;
                        } finally {
                            if (transaction != null) {
                                transaction.close();
                            }
                        }
                        // Checked after every phase so a cancel stops the round before the next
                        // phase starts.
                        if (!okayToProcess) {
                            break;
                        }                 
                        
                        transaction = template.startSqlTransaction();
                        try {
                            ts = System.currentTimeMillis();
                            // Updates the ten rows with ids 0..9 that the insert phase just added.
                            for (int i = 0; i < 10; i++) {
                                transaction.prepareAndExecute("update sym_perf_test set name=?, description=?, create_time=? where id=?", 
                                        new Object[] { randomString(50), randomString(250), new Date(), i });
                                if (!okayToProcess) {
                                    break;
                                } 
                            }
                            transaction.flush();
                            transaction.commit();
                            increment(results, "Update", 10, System.currentTimeMillis()-ts);
                        } catch (Exception ex) {
                            if (transaction != null) {
                                transaction.rollback();
                            }
                            throw ex;
                        } finally {
                            if (transaction != null) {
                                transaction.close();
                            }
                        }
                        if (!okayToProcess) {
                            break;
                        } 
                        
                        transaction = template.startSqlTransaction();
                        try {
                            ts = System.currentTimeMillis();
                            // Removes ids 0..9 again, leaving only the primed rows, so the bulk
                            // insert of ids 0..99 meets no existing keys.
                            for (int i = 0; i < 10; i++) {
                                transaction.prepareAndExecute("delete from sym_perf_test where id=?", 
                                        new Object[] { i });
                                if (!okayToProcess) {
                                    break;
                                } 
                            }
                            transaction.flush();
                            transaction.commit();
                            increment(results, "Delete", 10, System.currentTimeMillis()-ts);
                        } catch (Exception ex) {
                            if (transaction != null) {
                                transaction.rollback();
                            }
                            throw ex;
                        } finally {
                            if (transaction != null) {
                                transaction.close();
                            }
                        }
                        if (!okayToProcess) {
                            break;
                        } 

                        transaction = template.startSqlTransaction();
                        try {
                            ts = System.currentTimeMillis();
                            // Bulk phases prepare the statement once and add each row with addRow,
                            // passing one type code per bound value in the same order as the
                            // values; the rows are then flushed and committed together.
                            transaction.prepare("insert into sym_perf_test values (?, ?, ?, ?)");
                            for (int i = 0; i < 100; i++) {
                                transaction.addRow(null, new Object[] { i, randomString(50), randomString(250), new Date() },
                                        new int[] {4,12,12,93});
                                if (!okayToProcess) {
                                    break;
                                } 
                            }
                            transaction.flush();
                            transaction.commit();
                            increment(results, "Bulk Insert", 100, System.currentTimeMillis()-ts);
                        } catch (Exception ex) {
                            if (transaction != null) {
                                transaction.rollback();
                            }
                            throw ex;
                        } finally {
                            if (transaction != null) {
                                transaction.close();
                            }
                        }
                        if (!okayToProcess) {
                            break;
                        } 
                        
                        transaction = template.startSqlTransaction();
                        try {
                            ts = System.currentTimeMillis();
                            // Values follow the SQL's parameter order of name, description,
                            // create_time and then id, so the type codes are in that order too.
                            transaction.prepare("update sym_perf_test set name=?, description=?, create_time=? where id=?");
                            for (int i = 0; i < 100; i++) {
                                transaction.addRow(null, new Object[] { randomString(50), randomString(250), new Date(), i },
                                        new int[] { 12, 12, 93, 4});
                                if (!okayToProcess) {
                                    break;
                                } 
                            }
                            transaction.flush();
                            transaction.commit();
                            increment(results, "Bulk Update", 100, System.currentTimeMillis()-ts);
                        } catch (Exception ex) {
                            if (transaction != null) {
                                transaction.rollback();
                            }
                            throw ex;
                        } finally {
                            if (transaction != null) {
                                transaction.close();
                            }
                        }
                        if (!okayToProcess) {
                            break;
                        } 
                            
                        transaction = template.startSqlTransaction();
                        try {
                            ts = System.currentTimeMillis();
                            transaction.prepare("delete from sym_perf_test where id=?");
                            // Deletes all 100 bulk rows, ids 0..99, so the next round's inserts of
                            // 0..9 and 0..99 start clean.
                            for (int i = 0; i < 100; i++) {
                                transaction.addRow(null, new Object[] { i }, 
                                        new int[] { 4 });
                                if (!okayToProcess) {
                                    break;
                                } 
                            }
                            transaction.flush();
                            transaction.commit();
                            increment(results, "Bulk Delete", 100, System.currentTimeMillis()-ts);
                        } catch (Exception ex) {
                            if (transaction != null) {
                                transaction.rollback();
                            }
                            throw ex;
                        } finally {
                            if (transaction != null) {
                                transaction.close();
                            }
                        }
                        if (!okayToProcess) {
                            break;
                        } 
                        
                        ts = System.currentTimeMillis();
                        // Progress about once a second: at 2300 ms elapsed, totalSeconds is 2 and
                        // the fraction passed to update is 2 / 5 = 0.4.
                        if ((ts-lastCallbackTime) > 1000) {
                            // A local snapshot for the progress callback; the resultsList field is
                            // replaced only after the loop ends.
                            List<PerfResult> resultsList = getResultsAsList(results);
                            long totalSeconds = ((ts-startTime)/1000);
                            logResults(totalSeconds, resultsList);
                            update(resultsList, ((float)totalSeconds)/((float)(duration/1000)));
                            lastCallbackTime = ts;
                        }
                    } else {
                        // A normal finish clears any exception left from an earlier run.
                        exception = null;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            log.error("Failed to run test", e);
            exception = e;
        } finally {
            // Dropped in finally so the table is also removed after a failure or a cancel, as long
            // as it was created.
            if (tableExists) {
                template.update("drop table sym_perf_test");
            }
        }
        
        // The final rated list is kept in the field for getOverallRating and getResultsList.
        resultsList = getResultsAsList(results);
        logResults((System.currentTimeMillis()-startTime)/1000, resultsList);
        // A cancel leaves okayToProcess false; it is logged and set back to true so the next run
        // is not stopped at once.
        if (!okayToProcess) {
            log.warn("Test cancelled by user");
            okayToProcess = true;
        }
        return resultsList;
    }

    protected void logResults(long totalSeconds, List<PerfResult> resultsAsList) {
        log.info("Running for " + totalSeconds + " seconds");
        for (PerfResult result : resultsAsList) {
            log.info(result.toString());
        }
    }

    /**
     * Creates the entry the first time a name is seen, then adds to it; three Insert phases taking
     * 4, 5 and 6 ms leave a count of 30 and 15 ms.
     */
    private void increment(Map<String, PerfResult> results, String statName,
            int increment, long millis) {
        PerfResult result = results.get(statName);
        if (result == null) {
            result = new PerfResult(statName);
            results.put(statName, result);
        }
        result.incrementCount(increment);
        result.incrementMillis(millis);
    }

    /**
     * nextInt(maxLength) yields 0..maxLength-1 and 0 is raised to 1, so for 50 the string has 1 to
     * 49 letters and fits the VARCHAR(50) column.
     */
    private String randomString(int maxLength) {
        int length = getRand().nextInt(maxLength);
        if (length == 0) {
            length = 1;
        }
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(randomChar());
        }
        return builder.toString();
    }

    private Character randomChar() {
        // Values 0..25 map to 'A'..'Z' and 26..51 to 'a'..'z'; for example 27 gives base 'a' plus
        // 27 % 26 = 1, which is 'b'.
        int rnd = getRand().nextInt(52); // range of 52 for a-z and A-Z
        char base = rnd < 26 ? 'A' : 'a';
        return (char) (base + rnd % 26);
    }

    private SecureRandom getRand() {
        if (rand == null) {
            rand = new SecureRandom();
        }
        return rand;
    }

    /**
     * One unrated placeholder per operation, in the same order getResultsAsList uses, with names
     * taken from controller.getMessage.
     */
    protected List<PerfResult> getEmptyResults() {
        List<PerfResult> list = new ArrayList<PerfResult>();
        list.add(new PerfResult(controller.getMessage("Prime")));
        list.add(new PerfResult(controller.getMessage("Insert")));
        list.add(new PerfResult(controller.getMessage("Update")));
        list.add(new PerfResult(controller.getMessage("Delete")));
        list.add(new PerfResult(controller.getMessage("Bulk Insert")));
        list.add(new PerfResult(controller.getMessage("Bulk Update")));
        list.add(new PerfResult(controller.getMessage("Bulk Delete")));
        return list;
    }

    /**
     * Builds the rated list in a fixed operation order, each operation with its own low and high
     * thresholds; an operation with no entry in the map is left out of the list.
     */
    protected List<PerfResult> getResultsAsList(Map<String, PerfResult> results) {
        List<PerfResult> list = new ArrayList<PerfResult>();
        updateRating(controller.getMessage("Prime"), results, list, 100, 4000);
        updateRating(controller.getMessage("Insert"), results, list, 100, 3000);
        updateRating(controller.getMessage("Update"), results, list, 100, 2900);
        updateRating(controller.getMessage("Delete"), results, list, 150, 4000);
        updateRating(controller.getMessage("Bulk Insert"), results, list, 200, 6000);
        updateRating(controller.getMessage("Bulk Update"), results, list, 200, 5900);
        updateRating(controller.getMessage("Bulk Delete"), results, list, 300, 9000);
        return list;
    }
    
    /**
     * At or below lowCount the rating is 1.0, at or above highCount it is 9.9, and in between it
     * scales linearly; Insert at 1550 ops/s with 100 and 3000 gives 9.9 × 1450 / 2900 = 4.95. The
     * rating is set on the map's own PerfResult, which is then added to the list.
     */
    protected void updateRating(String statName, Map<String, PerfResult> results, List<PerfResult> list, 
            long lowCount, long highCount) {
        PerfResult result = results.get(statName);
        if (result != null) {
            long opSec = result.getOperationsPerSecond();
            if (opSec <= lowCount) {
                result.setRating(1.0f);
            } else if (opSec >= highCount) {
                result.setRating(9.9f);
            } else {
                float rating = 9.9f * (((float)(opSec - lowCount)) / ((float)(highCount - lowCount)));
                result.setRating(rating);
            }
            list.add(result);
        }
    }
    
    /**
     * Passes the last run's list to the inherited overload.
     */
    public float getOverallRating() {
        return getOverallRating(resultsList);
    }
    
    public List<PerfResult> getResultsList() {
        return resultsList;
    }
    
    public Exception getException() {
        return exception;
    }

}
