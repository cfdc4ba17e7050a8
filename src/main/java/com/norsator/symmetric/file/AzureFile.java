/*
 * Wraps one blob or virtual directory as a java.io.File, so file-sync code can read its name,
 * path, size, time and container without touching the disk. All values are taken once in the
 * constructor from the BlobClient. The overridden getters return those stored values and never
 * query storage again.
 */
package com.norsator.symmetric.file;

import com.azure.storage.blob.BlobClient;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public class AzureFile extends File {
    
    private static final long serialVersionUID = 1L;
    private long length;
    private String name;
    private String path;
    private long lastModified;
    private boolean modifiable;
    private boolean isFile;
    private boolean isDirectory;
    private boolean exists;
    private String container;
    
    public AzureFile(String pathname, BlobClient blobClient, boolean isFile) {
        super(pathname);
        this.path = pathname.replace("azure://", "");
        // A file keeps only the last segment of the blob name, so "docs/a.txt" gives "a.txt". A
        // directory keeps the whole prefix, such as "docs/".
        if (isFile) {
            this.name = FilenameUtils.getName(blobClient.getBlobName());
        }
        else {
            this.name = blobClient.getBlobName();
        }
        // Time, size and container are filled only when the blob exists. Otherwise they stay 0, 0
        // and null.
        boolean blobExists = blobClient.exists();
        if (blobExists) {
            this.lastModified = blobClient.getProperties().getLastModified().toInstant().toEpochMilli();
            this.length = blobClient.getProperties().getBlobSize();
            this.container = blobClient.getContainerName();
        }
        // Always false here; nothing in this class changes it.
        this.modifiable = false;
        this.isFile = isFile;
        this.isDirectory = !isFile;
        // A directory is a virtual prefix with no blob of its own, so it counts as existing
        // whatever exists() said. A file exists only if its blob does.
        this.exists = !isFile || blobExists;
    }
    
    @Override
    public String toString() {
        return new StringBuilder("AzureFile[name=").append(name)
                .append(", path=").append(path)
                .append(", length=").append(length)
                .append(", modified=").append(lastModified)
                .append(", container=").append(container)
                .append("]").toString();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getPath() {
        return path;
    }

    public boolean getModifiable() {
        return modifiable;
    }

    @Override
    public long lastModified() {
        return lastModified;
    }
    
    public long length() {
        return length;
    }
    
    public boolean isFile() {
        return isFile;
    }
    
    public boolean isDirectory() {
        return isDirectory;
    }
    
    public boolean exists() {
        return exists;
    }
    
    public String getContainer() {
        return container;
    }
}
