/*
 * Defines the URI scheme prefixes that mark storage base directories; the Azure tracker matches
 * and strips azurePrefix.
 */
package com.norsator.symmetric.console.impl;

public class UriSchemes {
	public static final String azurePrefix = "azure://";
	public static final String s3Prefix = "s3://";
	public static final String filePrefix = "file://";
	public static final String ftpPrefix = "ftp://";
	public static final String sftpPrefix = "sftp://";
	public static final String drivePrefix = "drive://";
}
