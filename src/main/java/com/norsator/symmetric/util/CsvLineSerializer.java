/*
 * Adapts CSV text to the bigsorter Serializer interface, so that String[] records can be written
 * to a stream and read back from one, with each array as one CSV line. createReader and
 * createWriter each wrap the given stream in a new anonymous object. Both use the platform default
 * charset, so written data reads back correctly only under the same charset.
 */
package com.norsator.symmetric.util;

import com.github.davidmoten.bigsorter.Reader;
import com.github.davidmoten.bigsorter.Serializer;
import com.github.davidmoten.bigsorter.Writer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.norsator.symmetric.csv.CsvReader;
import org.norsator.symmetric.csv.CsvWriter;
import org.norsator.symmetric.io.data.CsvUtils;

/*
 * CSV serializer for lines that are String[].
 */
public class CsvLineSerializer implements Serializer<String[]> {

    @Override
    public Reader<String[]> createReader(final InputStream in) {
        return new Reader<String[]>() {

            CsvReader reader = CsvUtils
                    .getCsvReaderDquote(new InputStreamReader(in, Charset.defaultCharset()));

            @Override
            public String[] read() throws IOException {
                // Each call consumes one record and returns null once readRecord reports that no
                // records remain, which marks the end of input for this Reader.
                if (reader.readRecord()) {
                    return reader.getValues();
                } else {
                    return null;
                }
            }

            @Override
            public void close() throws IOException {
                reader.close();
            }
        };
    }

    @Override
    public Writer<String[]> createWriter(final OutputStream out) {
        return new Writer<String[]>() {

            // Fields are separated by commas, matching the reader obtained from CsvUtils above.
            CsvWriter writer = new CsvWriter(out, ',', Charset.defaultCharset());

            @Override
            public void write(String[] value) throws IOException {
                writer.writeRecord(value);
            }

            @Override
            public void close() throws IOException {
                writer.close();
            }

            @Override
            public void flush() throws IOException {
                writer.flush();
            }

        };
    }

}
