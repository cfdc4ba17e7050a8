// Stand-in for the host engine's load filters: a load filter whose steps are Java code a user wrote (a JavaLoadFilter), each step handed on to that code.
package org.norsator.symmetric.load;

import org.norsator.db.model.Table;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataContext;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterFilter;

public class JavaDatabaseWriterFilter implements IDatabaseWriterFilter {

    /** The steps of a load filter written in Java. */
    public interface JavaLoadFilter {

        boolean beforeWrite(DataContext context, Table table, CsvData data);

        void afterWrite(DataContext context, Table table, CsvData data);

        void batchComplete(DataContext context);

        void batchCommitted(DataContext context);

        void batchRolledback(DataContext context);
    }

    protected JavaLoadFilter loadFilter;

    public JavaDatabaseWriterFilter(JavaLoadFilter loadFilter) {
        this.loadFilter = loadFilter;
    }

    public boolean beforeWrite(DataContext context, Table table, CsvData data) {
        return loadFilter.beforeWrite(context, table, data);
    }

    public void afterWrite(DataContext context, Table table, CsvData data) {
        loadFilter.afterWrite(context, table, data);
    }

    public boolean handlesMissingTable(DataContext context, Table table) {
        return false;
    }

    public void earlyCommit(DataContext context) {
    }

    public void batchComplete(DataContext context) {
        loadFilter.batchComplete(context);
    }

    public void batchCommitted(DataContext context) {
        loadFilter.batchCommitted(context);
    }

    public void batchRolledback(DataContext context) {
        loadFilter.batchRolledback(context);
    }
}
