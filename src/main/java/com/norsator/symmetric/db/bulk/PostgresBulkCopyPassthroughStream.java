package com.norsator.symmetric.db.bulk;

import de.schlichtherle.util.ObfuscatedString;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

import org.postgresql.copy.CopyIn;
import org.postgresql.util.ByteStreamWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Write wrapper for PG stream, for adding trace logging.
 */
public class PostgresBulkCopyPassthroughStream extends OutputStream implements CopyIn {

    private static final Logger log = LoggerFactory.getLogger(new ObfuscatedString(new long[]{1094300099248882732L, 4107357492689797612L, -713719728660036923L, 820194603747463665L, -6309955196458718305L, 5392732136221727614L, 6510496004239866344L, 3153110342222045583L, -8190401653363788550L}).toString()); // NOSONAR

    /**
     * Set to null by close, after which every write and flush fails with IOException.
     */
    private CopyIn pgCopyInStream;

    // Use byte array to avoid re-initialization for single byte write
    private final byte[] singleByteBuffer = new byte[1];

    public PostgresBulkCopyPassthroughStream(CopyIn pgCopyStream) throws IOException {
        if (pgCopyStream == null) {
            throw new IOException("CopyIn stream is required");
        }
        this.pgCopyInStream = pgCopyStream;
        log.trace("Initialized passthrough stream for PGCOPY");
    }

    /**
     * Write as PgCopyIn stream.
     *
     * @param iByte int 0 to 255
     * @throws IOException
     */
    @Override
    public void write(final int iByte) throws IOException {
        checkStreamOpenOrThrow();
        // OutputStream passes a byte as 0 to 255, and anything else is rejected.
        if (iByte < 0 || iByte > 255) {
            throw new IOException(String.format("Byte value %d is out of range", iByte));
        }
        // The buffer is shared between calls, so one instance must not be written from several
        // threads.
        singleByteBuffer[0] = (byte) iByte;

        write(singleByteBuffer, 0, 1);
    }

    /**
     * Write as PgCopyIn stream.
     *
     * @param bytes The bytes stream input buffer
     * @throws IOException
     */
    @Override
    public void write(final byte[] bytes) throws IOException {
        if (bytes == null) {
            throw new IOException("The bytes parameter is required");
        }
        write(bytes, 0, bytes.length);
    }

    /**
     * Write as PgCopyIn stream.
     *
     * @param bytes  The byte array to write.
     * @param offset The starting position in the array to read bytes from.
     * @param size   The number of bytes to write.
     * @throws IOException
     */
    @Override
    public void write(final byte[] bytes, final int offset, final int size) throws IOException {
        if (bytes == null) {
            throw new IOException("The bytes parameter is required");
        } else if (offset < 0 || size < 0 || size > bytes.length - offset) {
            throw new IOException(String.format("Invalid offest=%d and size=%d", offset, size));
        }
        checkStreamOpenOrThrow();
        try {
            writeToCopy(bytes, offset, size);
        } catch (SQLException se) {
            throw new IOException("Write to copy failed.", se);
        }
    }

    /**
     * Throws when the stream is already closed.
     *
     * @throws IOException
     */
    private void checkStreamOpenOrThrow() throws IOException {
        if (pgCopyInStream == null) {
            throw new IOException("The PGCOPY stream is closed out of sequence.");
        }
    }

    @Override
    public void close() throws IOException {
        // A second close returns without touching the copy.
        if (this.pgCopyInStream == null) {
            return;
        }
        // End the copy if it is still active.
        if (pgCopyInStream.isActive()) {
            try {
                this.endCopy();
            } catch (SQLException se) {
                throw new IOException("Ending write to copy failed.", se);
            }
        }
        this.pgCopyInStream = null;
    }

    @Override
    public void flush() throws IOException {
        checkStreamOpenOrThrow();
        try {
            this.pgCopyInStream.flushCopy();
        } catch (SQLException e) {
            throw new IOException("Unable to flush stream", e);
        }
    }

    @Override
    public void writeToCopy(final byte[] bytes, final int offset, final int size) throws SQLException {
        // The bytes are sent first; the dump is built only at trace level because it formats every
        // byte.
        pgCopyInStream.writeToCopy(bytes, offset, size);
        if (log.isTraceEnabled()) {
            PostgresBinaryDataUtils.logByteArray(bytes, offset, size);
        }
    }

    @Override
    public void writeToCopy(final ByteStreamWriter from) throws SQLException {
        pgCopyInStream.writeToCopy(from);
    }

    // Below methods are direct passthrough to the wrapped stream
    @Override
    public int getFormat() {
        return pgCopyInStream.getFormat();
    }

    @Override
    public int getFieldFormat(int field) {
        return pgCopyInStream.getFieldFormat(field);
    }

    @Override
    public void cancelCopy() throws SQLException {
        pgCopyInStream.cancelCopy();
    }

    @Override
    public int getFieldCount() {
        return pgCopyInStream.getFieldCount();
    }

    @Override
    public boolean isActive() {
        // Returns false after close instead of throwing.
        return pgCopyInStream != null && pgCopyInStream.isActive();
    }

    @Override
    public void flushCopy() throws SQLException {
        pgCopyInStream.flushCopy();
    }

    @Override
    public long endCopy() throws SQLException {
        // The count from the wrapped endCopy is discarded, and the handled row count is read back
        // instead.
        pgCopyInStream.endCopy();
        return getHandledRowCount();
    }

    @Override
    public long getHandledRowCount() {
        return pgCopyInStream.getHandledRowCount();
    }
}
