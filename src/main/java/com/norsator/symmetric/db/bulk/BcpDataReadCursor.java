/*
 * Reads a bcp character-mode data file back as a cursor of INSERT Data events. The constructor
 * opens a Scanner that splits the file on the row terminator. Each next call splits one record on
 * the field terminator, lets a subclass adjust the fields, and re-encodes them as a CSV row
 * attached to the batch's channel and the options' trigger history. next returns null once the
 * file is exhausted, and close releases the file.
 */
package com.norsator.symmetric.db.bulk;

import java.io.FileNotFoundException;
import java.nio.charset.Charset;
import java.util.Scanner;
import java.util.regex.Pattern;

import org.norsator.db.model.Table;
import org.norsator.db.sql.ISqlReadCursor;
import org.norsator.exception.IoException;
import org.norsator.symmetric.extract.SelectFromTableOptions;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.CsvUtils;
import org.norsator.symmetric.io.data.DataEventType;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.model.Data;

public class BcpDataReadCursor implements ISqlReadCursor<Data> {

    protected Batch batch;
    protected Table table;
    protected IStagedResource dataFile;
    protected SelectFromTableOptions options;
    protected String fieldTerminator;
    protected Scanner scanner;

    protected boolean dataNeedsReformatted;

    public BcpDataReadCursor(Batch batch, Table table, IStagedResource dataFile, SelectFromTableOptions options,
            String fieldTerminator, String rowTerminator) {
        this.batch = batch;
        this.table = table;
        this.dataFile = dataFile;
        this.options = options;
        // Quoting makes terminators such as "|" match literally in split instead of acting as
        // regex operators.
        this.fieldTerminator = Pattern.quote(fieldTerminator);
        try {
            // The file is read in the JVM default charset, and a missing file surfaces as the
            // project's IoException.
            scanner = new Scanner(dataFile.getFile(), Charset.defaultCharset().name());
            scanner.useDelimiter(Pattern.quote(rowTerminator));
        } catch (FileNotFoundException e) {
            throw new IoException(e);
        }
    }

    public Data next() {
        Data data = null;
        if (scanner.hasNext()) {
            String line = scanner.next();
            // A negative limit keeps trailing empty strings, so a record whose last fields are empty
            // still yields one token per column.
            String[] tokens = line.split(fieldTerminator, -1);
            // The flag starts false and nothing here sets it, so reformatData runs only when a
            // subclass turns it on.
            if (dataNeedsReformatted) {
                reformatData(tokens);
            }
            String csvRow = CsvUtils.escapeCsvData(tokens);
            // Every record becomes an INSERT with id 0, named after the trigger history's source
            // table.
            data = new Data(0, null, csvRow, DataEventType.INSERT, options.getTriggerHistory()
                    .getSourceTableName(), null, options.getTriggerHistory(), batch.getChannelId(),
                    null, null);
        }
        return data;
    }

    /**
     * Hook that edits the token array in place before CSV encoding; the base version changes
     * nothing.
     */
    protected void reformatData(String[] parsedData) {

    }

    public boolean dataNeedsReformatted() {
        return dataNeedsReformatted;
    }

    public void close() {
        scanner.close();
    }

}
