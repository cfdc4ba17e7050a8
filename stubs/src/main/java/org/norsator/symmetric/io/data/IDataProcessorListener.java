// Stand-in for the host engine's data pipeline: told of each batch a data processor moves.
package org.norsator.symmetric.io.data;

public interface IDataProcessorListener {

    /** @return false to skip the batch */
    boolean beforeBatchStarted(DataContext context);

    void afterBatchStarted(DataContext context);

    void beforeBatchEnd(DataContext context);

    void batchSuccessful(DataContext context);

    void batchInError(DataContext context, Throwable ex);

    void batchProgressUpdate(DataContext context);

    void dataRowProcessed();
}
