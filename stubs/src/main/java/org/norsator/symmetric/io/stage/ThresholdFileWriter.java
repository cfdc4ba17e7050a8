// Stand-in for the host engine's staging: a writer that keeps text in memory up to a threshold and moves it to a file beyond.
package org.norsator.symmetric.io.stage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class ThresholdFileWriter extends Writer {

    protected File file;

    protected BufferedWriter fileWriter;

    protected StringBuilder buffer;

    protected long threshold;

    public ThresholdFileWriter(long threshold, StringBuilder buffer, File file) {
        this.threshold = threshold;
        this.buffer = buffer;
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        if (fileWriter != null) {
            fileWriter.write(cbuf, off, len);
        } else if (buffer != null && buffer.length() + len <= threshold) {
            buffer.append(cbuf, off, len);
        } else {
            file.getParentFile().mkdirs();
            fileWriter = getWriter();
            if (buffer != null && buffer.length() > 0) {
                fileWriter.write(buffer.toString());
                buffer.setLength(0);
            }
            fileWriter.write(cbuf, off, len);
        }
    }

    protected BufferedWriter getWriter() throws IOException {
        return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
    }

    public BufferedReader getReader() throws IOException {
        if (file != null && file.exists()) {
            return new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
        }
        return new BufferedReader(new StringReader(buffer == null ? "" : buffer.toString()));
    }

    @Override
    public void flush() throws IOException {
        if (fileWriter != null) {
            fileWriter.flush();
        }
    }

    @Override
    public void close() throws IOException {
        if (fileWriter != null) {
            fileWriter.close();
            fileWriter = null;
        }
    }
}
