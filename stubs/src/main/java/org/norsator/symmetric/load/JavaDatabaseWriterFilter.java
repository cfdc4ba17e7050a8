// Stand-in for the host engine's load filters: a load filter whose steps are Java code a user wrote, each step
// compiled as the body of a JavaLoadFilter's execute method behind the header CODE_START.
package org.norsator.symmetric.load;

import org.norsator.db.model.Table;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataContext;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterFilter;

public class JavaDatabaseWriterFilter implements IDatabaseWriterFilter {

    /** One step of a load filter written in Java: the user's code is the body of execute. */
    public interface JavaLoadFilter {

        boolean execute(DataContext context, Table table, CsvData data, Exception error);
    }

    /** What comes before the user's code in the source a step is compiled from. */
    public static final String CODE_START = "import org.norsator.symmetric.load.*;\n"
            + "import org.norsator.symmetric.io.data.*;\n"
            + "import org.norsator.db.model.*;\n"
            + "import java.util.*;\n"
            + "public class JavaDatabaseWriterFilterExt implements JavaDatabaseWriterFilter.JavaLoadFilter { \n"
            + "    public boolean execute(DataContext context, Table table, CsvData data, Exception error) {\n\n";

    /** The lines of CODE_START, the blank ones at its end left out. */
    public static int countHeaderLines() {
        return CODE_START.split("\n").length;
    }

    protected JavaLoadFilter beforeWrite;
    protected JavaLoadFilter afterWrite;
    protected JavaLoadFilter batchComplete;
    protected JavaLoadFilter batchCommitted;
    protected JavaLoadFilter batchRolledback;

    /** The steps a load filter has code for; the others may be null. */
    public JavaDatabaseWriterFilter(JavaLoadFilter beforeWrite, JavaLoadFilter afterWrite,
            JavaLoadFilter batchComplete, JavaLoadFilter batchCommitted, JavaLoadFilter batchRolledback) {
        this.beforeWrite = beforeWrite;
        this.afterWrite = afterWrite;
        this.batchComplete = batchComplete;
        this.batchCommitted = batchCommitted;
        this.batchRolledback = batchRolledback;
    }

    protected boolean run(JavaLoadFilter step, DataContext context, Table table, CsvData data) {
        return step == null || step.execute(context, table, data, null);
    }

    public boolean beforeWrite(DataContext context, Table table, CsvData data) {
        return run(beforeWrite, context, table, data);
    }

    public void afterWrite(DataContext context, Table table, CsvData data) {
        run(afterWrite, context, table, data);
    }

    public boolean handlesMissingTable(DataContext context, Table table) {
        return false;
    }

    public void earlyCommit(DataContext context) {
    }

    public void batchComplete(DataContext context) {
        run(batchComplete, context, context.getTable(), null);
    }

    public void batchCommitted(DataContext context) {
        run(batchCommitted, context, context.getTable(), null);
    }

    public void batchRolledback(DataContext context) {
        run(batchRolledback, context, context.getTable(), null);
    }
}
