/*
 * Extracts a source table through bcp for ASE. Engine parameters configure an AseBcpCommand with
 * unescaped field and row terminators, and an inner cursor reads the resulting data file. The
 * cursor rewrites DATE and TIME fields from the text form read here into ISO-style date and time
 * strings before rows are passed on.
 */
package com.norsator.symmetric.db.bulk;

import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.text.StringEscapeUtils;
import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.extract.SelectFromTableEvent;
import org.norsator.symmetric.extract.SelectFromTableOptions;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.stage.IStagedResource;
import org.norsator.symmetric.model.OutgoingBatch;

public class AseBcpSelectFromSource extends BcpSelectFromSource {

    public AseBcpSelectFromSource(ISymmetricEngine engine, OutgoingBatch outgoingBatch,
            Batch batch, SelectFromTableEvent event, boolean isSingleLocalTarget) {
        super(engine, outgoingBatch, batch, event, isSingleLocalTarget);
    }

    @Override
    protected BcpCommand getBcpCommand(IDatabasePlatform platform, String dbUrl) {
        // Terminators are stored with Java escapes, so a parameter value such as \t becomes a real
        // tab character here. The bulk loader factory reads the same keys.
        AseBcpCommand bcpCommand = new AseBcpCommand(platform,
                parameterService.getString("ase.bulk.load.bcp.cmd"), dbUrl);
        bcpCommand.fieldTerminator(StringEscapeUtils
                .unescapeJava(parameterService.getString("ase.bulk.load.field.terminator")));
        bcpCommand.rowTerminator(StringEscapeUtils
                .unescapeJava(parameterService.getString("ase.bulk.load.row.terminator")));
        return bcpCommand;
    }

    @Override
    protected BcpDataReadCursor getBcpDataReadCursor(SelectFromTableOptions options,
            String fieldTerminator, String rowTerminator) {
        // An inner-class instance, so it shares the enclosing extractor's batch, source table and
        // data file fields.
        return new AseBcpDataReadCursor(batch, sourceTable, dataFile, options, fieldTerminator,
                rowTerminator);
    }

    public class AseBcpDataReadCursor extends BcpDataReadCursor {
        
        /**
         * Each cursor has its own parsers and formatters. Month names and the AM/PM marker are
         * read in the JVM default locale.
         */
        protected final SimpleDateFormat inDateFormat = new SimpleDateFormat("MMM dd yyyy");
        protected final SimpleDateFormat outDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        
        /**
         * hh with aa reads a 12-hour clock and HH writes a 24-hour one, so 12:04:20:070AM becomes
         * 00:04:20.070, and the colon before the milliseconds becomes a dot.
         */
        protected final SimpleDateFormat inTimeFormat = new SimpleDateFormat("hh:mm:ss:SSSaa");
        protected final SimpleDateFormat outTimeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
        
        public AseBcpDataReadCursor(Batch batch, Table table, IStagedResource dataFile,
                SelectFromTableOptions options,
                String fieldTerminator, String rowTerminator) {
            super(batch, table, dataFile, options, fieldTerminator, rowTerminator);

            Column[] columns = table.getColumns();
            for (int i = 0; i < columns.length; i++) {
                final int type = columns[i].getMappedTypeCode();
                if (type == Types.DATE || type == Types.TIME) {
                    // Only a DATE or TIME column sets the inherited flag, and the loop stops at
                    // the first one found.
                    dataNeedsReformatted = true;
                    break;
                }
            }
        }
        
        @Override
        protected void reformatData(String[] parsedData) {
            // Fields are matched to columns by position, so parsedData must follow table column
            // order with at least one entry per column.
            Column[] columns = table.getColumns();
            for (int i = 0; i < columns.length; i++) {
                final int type = columns[i].getMappedTypeCode();
                if (type == Types.DATE) { 
                    try {
                        // example input: Jan 20 2012
                        final Date date = inDateFormat.parse(parsedData[i]);
                        // Jan 20 2012 becomes 2012-01-20.
                        parsedData[i] = outDateFormat.format(date);
                    } catch (ParseException e) {
                        // A field that does not match the input pattern ends the read with an
                        // unchecked exception wrapping the ParseException.
                        throw new RuntimeException(e);
                    }
                } else if (type == Types.TIME) {  
                    try {
                        // example input: 12:04:20:070AM
                        final Date date = inTimeFormat.parse(parsedData[i]);
                        parsedData[i] = outTimeFormat.format(date); 
                    } catch (ParseException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }
}
