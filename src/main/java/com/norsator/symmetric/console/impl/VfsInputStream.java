/*
 * Wraps the content stream of a VFS file object as an InputStream, forwarding reads, skipNBytes,
 * available, mark/reset and transferTo to it. The content stream is opened in the constructor, so
 * construction throws FileSystemException if it cannot be opened. Closing releases both the
 * content stream and the file object.
 */
package com.norsator.symmetric.console.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;

public class VfsInputStream extends InputStream {
    protected FileObject fileObject;
    protected InputStream inputStream;

    public VfsInputStream(FileObject fileObject) throws FileSystemException {
        this.fileObject = fileObject;
        this.inputStream = fileObject.getContent().getInputStream();
    }

    @Override
    public int read() throws IOException {
        return inputStream.read();
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return inputStream.read(buffer);
    }

    @Override
    public int read(byte[] buffer, int off, int len) throws IOException {
        return inputStream.read(buffer, off, len);
    }

    @Override
    public byte[] readAllBytes() throws IOException {
        return inputStream.readAllBytes();
    }

    @Override
    public byte[] readNBytes(int len) throws IOException {
        return inputStream.readNBytes(len);
    }

    @Override
    public int readNBytes(byte[] buffer, int off, int len) throws IOException {
        return inputStream.readNBytes(buffer, off, len);
    }

    /**
     * Only skipNBytes is forwarded; plain skip is not overridden and uses InputStream's default,
     * which reads through read.
     */
    @Override
    public void skipNBytes(long n) throws IOException {
        inputStream.skipNBytes(n);
    }

    @Override
    public int available() throws IOException {
        return inputStream.available();
    }

    @Override
    public void close() throws IOException {
        // Closes the content stream first, then the file object that supplied it.
        inputStream.close();
        fileObject.close();
    }

    @Override
    public synchronized void mark(int readlimit) {
        inputStream.mark(readlimit);
    }

    @Override
    public synchronized void reset() throws IOException {
        inputStream.reset();
    }

    @Override
    public boolean markSupported() {
        return inputStream.markSupported();
    }

    @Override
    public long transferTo(OutputStream out) throws IOException {
        return inputStream.transferTo(out);
    }
}
