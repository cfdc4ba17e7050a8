/*
 * Holds the URI prefixes that mark a base directory as cloud storage rather than a local path.
 */
package com.norsator.symmetric.file;

public class FileConstants {
  /**
   * Prefix for Azure files
   */
  public static final String AZURE_URI_PREFIX = "azure://";

  public static final String S3_URI_PREFIX = "s3://";
}
