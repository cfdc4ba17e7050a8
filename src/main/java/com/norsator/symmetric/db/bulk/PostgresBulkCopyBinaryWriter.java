package com.norsator.symmetric.db.bulk;

import de.schlichtherle.util.ObfuscatedString;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writer of binary data to data stream, column by column in the PostgreSQL binary COPY format.
 */
public class PostgresBulkCopyBinaryWriter implements AutoCloseable {
    /**
     * Default memory buffer size of the data stream.
     * 21845 * 3 = 65535 bytes
     */
    public static final int MAX_WRITE_LENGTH = 21845;


    private static final Logger log = LoggerFactory.getLogger(new ObfuscatedString(new long[]{-1780590567685712801L, 210756110344804807L, 3100963112018868811L, 1164221874607614372L, -537622323401499856L, 8778825929842231545L, 691536930990751270L, -7093461143701562656L, -203393629614809320L}).toString()); // NOSONAR
    /**
     * Buffered data stream towards the passthrough stream.
     */
    private final transient DataOutputStream dataStream;

    /**
     * Bytes written to stream before last started current row, for incomplete current row size calculation.
     */
    private long totalBytesWrittenBeforeCurrentRow;

    /**
     * Constructor to wrapper stream with default internal memory buffer.
     *
     * @param passthroughStream passthrough stream towards target DB.
     */
    public PostgresBulkCopyBinaryWriter(final OutputStream passthroughStream) {
        this(passthroughStream, MAX_WRITE_LENGTH);
    }

    /**
     * Constructor to wrapper stream with given internal memory buffer size.
     *
     * @param passthroughStream passthrough stream towards target DB.
     * @param memoryBufferSize size of the internal memory buffer
     */
    public PostgresBulkCopyBinaryWriter(final OutputStream passthroughStream, final int memoryBufferSize) {
        // Fields collect in the buffer and reach the passthrough stream only when the buffer fills
        // or on flush. size() counts buffered bytes too, and it saturates at Integer.MAX_VALUE.
        this.dataStream = new DataOutputStream(new BufferedOutputStream(passthroughStream, memoryBufferSize));
        this.totalBytesWrittenBeforeCurrentRow = 0;
        log.trace("Initialized PostgresBulkCopyBinaryWriter. MemoryBufferSize={}", memoryBufferSize);
    }

    /**
     * Gets current size before the last row started.
     * @return bytes written before the current row
     */
    public long getTotalBytesWrittenBeforeCurrentRow() {
        return totalBytesWrittenBeforeCurrentRow;
    }

    /**
     * Gets size written to data stream.
     * @return bytes written
     */
    public long getBytesWritten() {
        return dataStream.size();
    }

    /**
     * Write initialization data at start of COPY stream, based on the spec.
     * @return bytes written before the current row
     */
    public long writePgCopyHeader() {
        try {
            // The header is 11 + 4 + 4 = 19 bytes. The count is added to the running total rather
            // than assigned.
            long startSize = dataStream.size();
            // Signature, 11 bytes, byte array -> "PGCOPY\n\377\r\n\0"
            dataStream.writeBytes("PGCOPY\n\377\r\n\0");
            // Flags field as int32, no flags set
            dataStream.writeInt(0x00000000);

            // Write 4 byte int32 size and 0x00000000 to skip that portion -> "Header extension area length 0"
            dataStream.writeInt(0x00000000);
            totalBytesWrittenBeforeCurrentRow += dataStream.size() - startSize;
            return totalBytesWrittenBeforeCurrentRow;
        } catch (IOException e) {
            // When the IOException has a cause, that cause is rethrown instead. An example is the
            // SQLException the passthrough stream wraps.
            Throwable t = e.getCause();
            if (null != t) {
                throw new PostgresBulkCopyBinaryWriteException(t);
            }
            throw new PostgresBulkCopyBinaryWriteException(e);
        }
    }

    /**
     * Start a new row with specified column count.
     * @param columnCount number of columns in the row
     */
    public void startRow(int columnCount) {
        try {
            // The mark is taken before the column count, so cancelAndClose reports only the header
            // plus complete rows.
            totalBytesWrittenBeforeCurrentRow = dataStream.size();
            // Number of columns
            dataStream.writeShort(columnCount);
        } catch (IOException e) {
            Throwable t = e.getCause();
            if (null != t) {
                throw new PostgresBulkCopyBinaryWriteException(t);
            }
            throw new PostgresBulkCopyBinaryWriteException(e);
        }
    }

    /**
     * Complete write.
     */
    @Override
    public void close() {
        // Writes the int16 -1 trailer, so it must run once, after the last row. It only flushes
        // and does not close the underlying stream, so ending the COPY stays with that stream.
        try {
            // Write footer of -1 for int16
            dataStream.writeShort(-0x01);
            long totalBytesWritten = dataStream.size();
            if (totalBytesWritten > 0) {
                dataStream.flush();
            }
            log.trace("Closed data stream. Total length={}", totalBytesWritten);
        } catch (Exception e) {
            Throwable t = e.getCause();
            if (null != t) {
                throw new PostgresBulkCopyBinaryWriteException(t);
            }
            throw new PostgresBulkCopyBinaryWriteException(e);
        }
    }

    /**
     * Cancel processing.
     * @return bytes written before the current row
     */
    public long cancelAndClose() {
        // Writes no trailer and does not flush, so bytes of the unfinished row stay in the buffer.
        long totalBytesWritten = dataStream.size();
        log.trace("Cancelled processing. Total length={}", totalBytesWritten);
        return this.totalBytesWrittenBeforeCurrentRow;
    }

    public void writeNull() {
        try {
            // A null field is length -1 with no data bytes following.
            dataStream.writeInt(0xFFFFFFFF);
        } catch (IOException e) {
            Throwable t = e.getCause();
            if (null != t) {
                throw new PostgresBulkCopyBinaryWriteException(t);
            }
            throw new PostgresBulkCopyBinaryWriteException(e);
        }
    }

    public void writeBoolean(boolean value) {
        if (value) {
            writeByte(0x01);
        } else {
            writeByte(0x00);
        }
    }

    public void writeByte(int value) {
        try {
            // Every field is an int32 length followed by that many big-endian data bytes.
            dataStream.writeInt(0x00000001);
            dataStream.writeByte(value);
        } catch (IOException e) {
            Throwable t = e.getCause();
            if (null != t) {
                throw new PostgresBulkCopyBinaryWriteException(t);
            }
            throw new PostgresBulkCopyBinaryWriteException(e);
        }
    }

    public void writeShort(int value) {
        try {
            dataStream.writeInt(0x00000002);
            dataStream.writeShort(value);
        } catch (IOException e) {
            Throwable t = e.getCause();
            if (null != t) {
                throw new PostgresBulkCopyBinaryWriteException(t);
            }
            throw new PostgresBulkCopyBinaryWriteException(e);
        }
    }

    public void writeInt(int value) {
        try {
            dataStream.writeInt(0x00000004);
            dataStream.writeInt(value);
        } catch (IOException e) {
            Throwable t = e.getCause();
            if (null != t) {
                throw new PostgresBulkCopyBinaryWriteException(t);
            }
            throw new PostgresBulkCopyBinaryWriteException(e);
        }
    }

    public void writeLong(long value) {
        try {
            dataStream.writeInt(0x00000008);
            dataStream.writeLong(value);
        } catch (IOException e) {
            Throwable t = e.getCause();
            if (null != t) {
                throw new PostgresBulkCopyBinaryWriteException(t);
            }
            throw new PostgresBulkCopyBinaryWriteException(e);
        }
    }

    public void writeFloat(float value) {
        try {
            dataStream.writeInt(0x00000004);
            dataStream.writeFloat(value);
        } catch (IOException e) {
            Throwable t = e.getCause();
            if (null != t) {
                throw new PostgresBulkCopyBinaryWriteException(t);
            }
            throw new PostgresBulkCopyBinaryWriteException(e);
        }
    }

    public void writeDouble(double value) {
        try {
            dataStream.writeInt(0x00000008);
            dataStream.writeDouble(value);
        } catch (IOException e) {
            Throwable t = e.getCause();
            if (null != t) {
                throw new PostgresBulkCopyBinaryWriteException(t);
            }
            throw new PostgresBulkCopyBinaryWriteException(e);
        }
    }

    public void writeString(String value) {
        try {
            // Length prefix is the UTF-8 byte count, not the character count.
            byte[] utf8Bytes = PostgresBinaryDataUtils.getStringAsUtf8Bytes(value);
            dataStream.writeInt(utf8Bytes.length);
            dataStream.write(utf8Bytes);
        } catch (IOException e) {
            Throwable t = e.getCause();
            if (null != t) {
                throw new PostgresBulkCopyBinaryWriteException(t);
            }
            throw new PostgresBulkCopyBinaryWriteException(e);
        }
    }

    public void writeByteArray(byte[] value) {
        try {
            // A null array throws NullPointerException. An empty array writes length 0, which is
            // an empty value, distinct from writeNull.
            dataStream.writeInt(value.length);
            dataStream.write(value);
        } catch (IOException e) {
            Throwable t = e.getCause();
            if (null != t) {
                throw new PostgresBulkCopyBinaryWriteException(t);
            }
            throw new PostgresBulkCopyBinaryWriteException(e);
        }
    }

    public void writeDecimal(BigDecimal value) throws IOException {
        // The layout is ndigits, weight, sign, dscale, then the digits most significant first, so
        // the length is 8 + 2 * ndigits. For 12.345: digits [3450, 12], weight 2 - 1 - 1 = 0,
        // dscale 3, 12 bytes. Unlike the other writers, this one throws IOException directly.
        int valScale = value.scale();
        int fractionGroups = 0;
        if (valScale > 0) {
            // Rounds up to whole base-10000 groups: a scale of 1 to 4 gives 1 group and 5 to 8
            // gives 2.
            fractionGroups = (valScale + 3) / 4;
        }
        List<Integer> digits = PostgresBinaryDataUtils.getDecimalDigits(value);
        int num10kDigits = digits.size();

        // Calculate data bytes
        int bytesCount = 2 * Short.BYTES + num10kDigits * Short.BYTES + 2 * Short.BYTES; // NOSONAR four int16 header fields + one int16 per digit

        // Write 4 byte int32 for data length
        dataStream.writeInt(bytesCount);

        // Write data
        // number of base 10000 digits
        dataStream.writeShort(num10kDigits);

        // (int16) weight)
        dataStream.writeShort(num10kDigits - fractionGroups - 1);

        // sign as int16
        dataStream.writeShort((value.signum() == 1) ? 0x0000 : 0x4000);
        // Zero or negative scales are written as 0. For example, 1.2E+5 gives digits [0, 12],
        // weight 1 and dscale 0.
        int binaryScale = valScale;
        if (binaryScale < 1) {
            binaryScale = (valScale > 0) ? valScale : 0;
        }
        // scale
        dataStream.writeShort(binaryScale);

        // resolve base 10000 decimal places in reverse order so the first output is the most significant decimal
        for (int pos = num10kDigits - 1; pos >= 0; pos--) {
            int current10kDigit = digits.get(pos);
            dataStream.writeShort(current10kDigit);
        }
    }

    /**
     * Stream the data from current buffer directly for large data.
     * @param textDataToLoad byte array content of text data as UTF-8 (length measured in bytes)
     */
    public void streamByteArrayDirectly(byte[] textDataToLoad) {
        // Writes raw bytes with no length prefix, so an int32 length covering every chunk must
        // already have been written for the field.
        try {
            dataStream.write(textDataToLoad);
        } catch (IOException e) {
            Throwable t = e.getCause();
            if (null != t) {
                throw new PostgresBulkCopyBinaryWriteException(t);
            }
            throw new PostgresBulkCopyBinaryWriteException(e);
        }
    }
}
