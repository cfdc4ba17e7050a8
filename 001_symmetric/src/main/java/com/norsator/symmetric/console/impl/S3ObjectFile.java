/*
 * Presents an Amazon S3 object as a java.io.File, so code that works with File objects can read an
 * object's key, size, timestamp and bucket without touching the local file system. The constructor
 * copies the S3 metadata into fields, and each overridden getter returns those fields instead of
 * asking the disk.
 */
package com.norsator.symmetric.console.impl;

import com.amazonaws.services.s3.model.S3Object;

import java.io.File;

import org.h2.store.fs.FileUtils;

public class S3ObjectFile extends File {

    private static final long serialVersionUID = 1L;
    private String name;
    private long contentLength;
    private String path;
    private long lastModifiedTime;
    private boolean regularFile;
    private boolean hidden;
    private String bucketName;

    public S3ObjectFile(String pathName, S3Object object, boolean isFile) {
        super(pathName);
        // With no S3 object, only the name is derived, taken from the last part of the path by
        // H2's FileUtils; length and modified time stay 0 and the bucket stays null. With an
        // object, the name is the full object key, not just its last segment.
        if (object == null) {
            name = FileUtils.getName(pathName);
        } else {
            this.name = object.getKey();
            this.contentLength = object.getObjectMetadata().getContentLength();
            this.lastModifiedTime = object.getObjectMetadata().getLastModified().toInstant().toEpochMilli();
            this.bucketName = object.getBucketName();
        }
        this.path = pathName;
        this.regularFile = isFile;
        this.hidden = false;
    }
    
    public String toString() {
        return new StringBuilder("S3File[name=").append(name)
                .append(", path=").append(path)
                .append(", length=").append(contentLength)
                .append(", modified=").append(lastModifiedTime)
                .append(", bucket=").append(bucketName)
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

    public boolean isHiddenObject() {
        return hidden;
    }

    @Override
    public long lastModified() {
        return lastModifiedTime;
    }

    @Override
    public long length() {
        return contentLength;
    }

    @Override
    public boolean isFile() {
        return regularFile;
    }

    @Override
    public boolean exists() {
        // Always reports true, because instances stand for listed objects rather than paths
        // checked on disk.
        return true;
    }

    public String getBucketName() {
        return bucketName;
    }
    
}
