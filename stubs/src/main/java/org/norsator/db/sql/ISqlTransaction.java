// Stand-in for the host engine's database layer: one connection held in a transaction, with prepared and batched statements.
package org.norsator.db.sql;

public interface ISqlTransaction {

    boolean isInBatchMode();

    void setInBatchMode(boolean batchMode);

    int prepareAndExecute(String sql, Object... args);

    int prepareAndExecute(String sql, Object[] args, int[] types);

    void prepare(String sql);

    int addRow(Object marker, Object[] values, int[] types);

    int flush();

    void commit();

    void rollback();

    void close();
}
