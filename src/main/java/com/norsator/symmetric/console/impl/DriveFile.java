/*
 * Represents a Google Drive item as a java.io.File whose size, modified time and file and
 * directory checks answer from Drive metadata captured at construction, not from the local disk. A
 * folder MIME type makes it a directory, and a spreadsheet MIME type sets isSpreadsheet. A name
 * may carry a range after "!", which getBaseName and getRange split apart.
 */
package com.norsator.symmetric.console.impl;

import java.io.File;

public class DriveFile extends File {

    private static final long serialVersionUID = 1L;

    public static final String folderMimeType =  "application/vnd.google-apps.folder";
    public static final String spreadsheetMimeType =  "application/vnd.google-apps.spreadsheet";
    public static final String rangeSeparator = "!";

    private long fileLength;

    private long modifiedTime;

    private boolean hidden;

    private boolean regularFile;
    
    private boolean folder;
    
    private boolean spreadsheet;

    /**
     * With a null Drive file, length and modified time stay 0 and the item counts as a regular
     * file; a missing size also becomes 0.
     */
    public DriveFile(String filePath, com.google.api.services.drive.model.File file) {
        super(filePath);
        if (file != null) {
            this.fileLength = file.getSize() == null ? 0 : file.getSize();
            this.modifiedTime = file.getModifiedTime().getValue();
            this.folder = folderMimeType.equals(file.getMimeType());
            this.spreadsheet = spreadsheetMimeType.equals(file.getMimeType());
        }
        this.hidden = false;
        this.regularFile = !folder;
    }

    @Override
    public String toString() {
    	return new StringBuilder("DriveFile[name=").
    			append(this.getName()).
    			append(", path=").append(this.getPath()).
    			append(", length=").append(this.fileLength).
    			append(", modified=").append(this.modifiedTime).
    			append("]").toString();
    }

    /**
     * Splits at the first "!" only when it is not the first character: Sheet1!A1:C10 gives base
     * Sheet1 and range A1:C10, while !A1 keeps its whole name and has no range.
     */
    public String getBaseName() {
    	String name = getName();
    	int index = name.indexOf(rangeSeparator);
    	if (index > 0) {
    		name = name.substring(0, index);
    	}
    	return name;
    }
    
    public String getRange() {
    	String range = null;
    	String name = getName();
    	int index = name.indexOf(rangeSeparator);
    	if (index > 0) {
    		range = name.substring(index + 1);
    	}
    	return range;
    }

    public boolean isMarkedHidden() {
        return hidden;
    }

    @Override
    public long lastModified() {
        return modifiedTime;
    }

    @Override
    public long length() {
        return fileLength;
    }

    @Override
    public boolean isFile() {
        return regularFile;
    }

    @Override
    public boolean isDirectory() {
        return folder;
    }
    
    public boolean isSpreadsheet() {
        return spreadsheet;
    }

    /**
     * Existence follows the folder flag: every non-folder reports true, including one built from a
     * null Drive file, and folders report false.
     */
    @Override
    public boolean exists() {
        return regularFile;
    }

}
