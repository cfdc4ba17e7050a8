/*
 * Replays a SQL repair script against the target platform one statement at a time. A failing
 * statement does not stop the run: it is counted as rejected and its code, state and message go on
 * the status. While attempts remain, it is appended to the next resource, so that resource holds
 * only the failed statements.
 */
package com.norsator.symmetric.compare;

import com.norsator.symmetric.console.model.CompareTableStatus;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.sql.SQLException;

import org.apache.commons.io.IOUtils;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.SqlException;
import org.norsator.db.sql.SqlScriptReader;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.model.ProcessInfo;
import org.norsator.util.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RepairSqlLoader implements IRepairLoader {

    final protected Logger log = LoggerFactory.getLogger(RepairSqlLoader.class);
    
    protected int appliedCount;
    protected int rejectedCount;
    
    @Override
    public void load(ISymmetricEngine engine, CompareTableStatus status, ProcessInfo processInfo,
            IStagedResource resource, IStagedResource nextResource, int attemptCount) throws IOException {
        BufferedWriter writer = null;
        // Cleared first, so the flag and message describe only this attempt.
        status.setErrorFlag(false);
        status.setErrorMessage(null);
        try (SqlScriptReader sqlReader = new SqlScriptReader(new InputStreamReader(resource.getInputStream()))) {
            ISqlTemplate sqlTemplate = engine.getTargetDialect().getTargetPlatform().getSqlTemplate();
            String sql = null;
            // A failure other than SqlException ends the loop and propagates after the finally
            // block closes the writer and both resources.
            while ((sql = sqlReader.readSqlStatement()) != null) {
                try {
                    sqlTemplate.update(sql);
                    appliedCount++;
                } catch (SqlException e) {
                    status.setErrorFlag(true);
                    SQLException se = ExceptionUtils.unwrapSqlException(e);
                    // Each failure overwrites the message, so only the last failure's details
                    // remain on the status.
                    status.setErrorMessage(String.format("[SQLCODE=%d SQLSTATE=%s] %s", se.getErrorCode(), se.getSQLState(),
                            se.getMessage()));
                    log.warn("SQL exception during repair request {} for table {} [SQLCODE={} SQLSTATE={}] {}",
                            status.getNodeCompareIdStep(),
                            status.getTargetTableName(),
                            se.getErrorCode(), se.getSQLState(), se.getMessage());
                    // Below attempt 10, the failed statement is kept for retry, terminated with a
                    // semicolon; from attempt 10 on, it is only logged and counted.
                    if (attemptCount < 10) {
                        // The writer is opened on the first failure only, so an attempt without
                        // failures writes nothing to the next resource.
                        if (writer == null) {
                            writer = new BufferedWriter(new OutputStreamWriter(nextResource.getOutputStream()));
                        }
                        writer.write(sql + ";");
                        writer.newLine();
                    }
                    rejectedCount++;
                }
            }
        } finally {
            // closeQuietly skips a null writer and ignores close errors, flushing any retained
            // statements before the resources are closed.
            IOUtils.closeQuietly(writer);
            resource.close();
            nextResource.close();
        }
    }

    @Override
    public int getAppliedCount() {
        return appliedCount;
    }

    @Override
    public int getRejectedCount() {
        return rejectedCount;
    }
}
