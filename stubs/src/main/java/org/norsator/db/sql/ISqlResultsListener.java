// Stand-in for the host engine's database layer: hears how each statement of a script went.
package org.norsator.db.sql;

public interface ISqlResultsListener {

    void sqlBefore(String sql, int lineNumber);

    void sqlApplied(String sql, int rowsUpdated, int rowsRetrieved, int lineNumber);

    void sqlErrored(String sql, SqlException ex, int lineNumber, boolean dropStatement, boolean sequenceCreate);
}
