/*
 * Presents an Apache Commons VFS file object as a java.io.File, so code that expects a File can
 * read its name, size, timestamp and access flags. Every value is read once in the constructor and
 * cached, so later changes to the underlying file are not seen. The path passed to File is kept
 * apart from the VFS base name, which is what getName returns.
 */
package com.norsator.symmetric.console.impl;

import java.io.File;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;

public class VfsFile extends File {
    private static final long serialVersionUID = 1L;
    protected FileObject fileObject;
    private String baseName;
    private long size;
    private long lastModifiedTime;
    private boolean file;
    private boolean readable;
    private boolean writable;

    public VfsFile(String path, FileObject fileObject) throws FileSystemException {
        super(path);
        this.fileObject = fileObject;
        this.baseName = fileObject.getName().getBaseName();
        // Size is read only for regular files; folders keep a length of 0.
        if (fileObject.isFile()) {
            this.size = fileObject.getContent().getSize();
        }
        this.lastModifiedTime = fileObject.getContent().getLastModifiedTime();

        this.readable = fileObject.isReadable();
        this.writable = fileObject.isWriteable();
        this.file = fileObject.isFile();
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("VfsFile[");
        builder.append("name=").append(this.baseName);
        builder.append(", path=").append(this.getPath());
        builder.append(", length=").append(this.size);
        builder.append(", modified=").append(this.lastModifiedTime);
        builder.append("]");
        return builder.toString();
    }

    public FileObject getFileObject() {
        return fileObject;
    }

    @Override
    public String getName() {
        return baseName;
    }

    @Override
    public long lastModified() {
        return this.lastModifiedTime;
    }

    @Override
    public long length() {
        return this.size;
    }

    @Override
    public boolean isFile() {
        return this.file;
    }

    @Override
    public boolean isDirectory() {
        // Anything that is not a regular file counts as a directory, including an object that does
        // not exist.
        return !this.file;
    }

    @Override
    public boolean canRead() {
        return this.readable;
    }

    @Override
    public boolean canWrite() {
        return this.writable;
    }

    @Override
    public boolean exists() {
        // exists returns the cached isFile flag, so a folder reports false here.
        return this.file;
    }

}
