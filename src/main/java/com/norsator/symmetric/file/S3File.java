/*
 * Presents an S3 object as a java.io.File so file sync filters and snapshots can read its name,
 * size, time and bucket. The overridden accessors answer from fields copied once at construction,
 * so later changes in the bucket are not seen. Without an object, only the name (taken from the
 * path) is set, and exists() reports false.
 */
package com.norsator.symmetric.file;

import com.amazonaws.services.s3.model.S3Object;

import java.io.File;

import org.h2.store.fs.FileUtils;

/**
 * S3File represents a file object stored in Amazon S3.
 */

public class S3File extends File {

    private static final long serialVersionUID = 1L;
    private String name;
    private long length;
    private String path;
    private long lastModified;
    private boolean isFile;
    private boolean modifiable;
    private String bucket;

    public S3File(String pathName, S3Object object, boolean isFile) {
        super(pathName);
        if (object == null) {
            // With no object, the name is the last part of the path, and length and time stay 0.
            this.name = FileUtils.getName(pathName);
        } else {
            this.name = object.getKey();
            this.length = object.getObjectMetadata().getContentLength();
            // Converts the metadata Date to epoch milliseconds, the unit File.lastModified uses.
            this.lastModified = object.getObjectMetadata().getLastModified().toInstant().toEpochMilli();
            this.bucket = object.getBucketName();
        }
        this.path = pathName;
        // Whether the instance is a file comes from the caller, not from the object.
        this.isFile = isFile;
        this.modifiable = false;
    }

    public String toString() {
        return "S3File[" + "name=" + this.name + ", path=" + this.path + ", length=" + this.length + ", modified=" + this.lastModified
                + ", bucket=" + this.bucket + "]";
    }

    /**
     * With an object, this is the full object key including any slashes, not only the last path
     * part.
     */
    public String getName() {
        return this.name;
    }

    public String getPath() {
        return this.path;
    }

    public boolean getModifiable() {
        return this.modifiable;
    }

    public long lastModified() {
        return this.lastModified;
    }

    public long length() {
        return this.length;
    }

    public boolean isFile() {
        return this.isFile;
    }

    /**
     * False for instances built without an object, such as a deleted file's; no storage lookup is
     * made.
     */
    public boolean exists() {
        return this.bucket != null;
    }

    public String getBucketName() {
        return this.bucket;
    }
}
