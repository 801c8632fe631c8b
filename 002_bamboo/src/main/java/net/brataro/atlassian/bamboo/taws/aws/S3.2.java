/*
 * Static helpers for Amazon S3. They check bucket names, object keys and version ids against
 * patterns and UTF-8 byte limits, and they recognise directory-like URIs and Hadoop-style
 * directory markers. They also build object keys or zip entry names from file paths relative to a
 * base directory, with an optional regex rename. Two helpers call S3: one gathers a full object
 * listing across truncated pages, the other recognises a missing-bucket error by its error code.
 * No state is shared; createFileNameForZipEntry just delegates to createObjectKeyForFile with an
 * empty prefix.
 */
package net.brataro.atlassian.bamboo.taws.aws;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3URI;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.google.common.base.Charsets;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.tools.ant.util.regexp.Jdk14RegexpRegexp;
import org.apache.tools.ant.util.regexp.Regexp;

/**
 * Utility class for Amazon S3.
 */
public final class S3
{
  // Don't allow instance creation
  private S3() {}
  
  /**
   * Accepts 3 to 255 characters from letters, digits, dot, underscore and hyphen; for example
   * "my-bucket.v2" matches and "ab" is too short.
   */
  public static String BUCKET_NAME_PATTERN = "[a-zA-Z0-9._\\-]{3,255}";
  /**
   * Requires at least one character. Since "." does not match line terminators by default, a key
   * containing a newline fails.
   */
  public static String OBJECT_KEY_PATTERN = ".+";
  // maximum length of an object key, in UTF-8 bytes
  public static final int OBJECT_KEY_MAX_UTF_8_BYTE_LENGTH = 1024;
  // maximum length of an object version id, in UTF-8 bytes
  public static final int OBJECT_VERSION_MAX_UTF_8_BYTE_LENGTH = 1024;
  // Hadoop directory markers: a path not ending in "/" with _$folder$ appended
  public static String HADOOP_DIRECTORY_MARKER_PATTERN = "^.+[^/]_\\$folder\\$$";
  /**
   * Compared against AmazonS3Exception.getErrorCode() in isNoSuchBucketException.
   */
  private static final Object NO_SUCH_BUCKET_ERROR_CODE = "NoSuchBucket";
  
  public static boolean isValidBucketName(final String bucketName)
  {
    return bucketName.matches(BUCKET_NAME_PATTERN);
  }
  
  public static boolean isValidObjectKey(final String objectKey)
  {
    final boolean matchesPattern = objectKey.matches(OBJECT_KEY_PATTERN);
    // The limit counts encoded bytes, not characters: a key of 1024 copies of "é" is 2048 bytes in
    // UTF-8 and fails.
    final boolean fitsLength = objectKey.getBytes(Charsets.UTF_8).length <= OBJECT_KEY_MAX_UTF_8_BYTE_LENGTH;
    return matchesPattern && fitsLength;
  }
  
  public static boolean isValidObjectKeyZip(final String objectKeyZip)
  {
    final boolean isValidObjectKey = isValidObjectKey(objectKeyZip);
    // A key ending in "/", such as "builds/", names a virtual directory rather than a file, so it
    // is rejected here.
    final boolean doesNotEndWithSlash = !objectKeyZip.endsWith("/");
    return isValidObjectKey && doesNotEndWithSlash;
  }
  
  public static boolean isValidObjectVersion(final String objectVersion)
  {
    final boolean fitsLength = objectVersion.getBytes(Charsets.UTF_8).length <= OBJECT_VERSION_MAX_UTF_8_BYTE_LENGTH;
    return fitsLength;
  }
  
  /**
   * Checks whether the key is empty or ends with a delimiter
   *
   * @param s3Url url to examine
   * @return True if the key is missing or ends with "/".
   */
  public static boolean isS3VirtualDirectoryUri(final String s3Url)
  {
    final AmazonS3URI s3Uri = new AmazonS3URI(s3Url);
    return isS3VirtualDirectoryUri(s3Uri);
  }
  
  /**
   * Checks whether the URI has no object key or a key with slash-ending.
   *
   * @param s3Uri A URI to examine
   * @return True if the object key is missing or ends with "/".
   */
  public static boolean isS3VirtualDirectoryUri(final AmazonS3URI s3Uri)
  {
    final String objectKey = s3Uri.getKey();
    final boolean isRootOrDirectory = (null == objectKey) || objectKey.endsWith("/");
    return isRootOrDirectory;
  }
  
  /**
   * Some clients create empty "directory markers" by appending a string to the S3 key.
   * This method recognizes directory markers like the ones created by Apache Hadoop.
   *
   * @param s3UrlPathOrKey URL path or S3 key to examine
   * @return True if the input matches the pattern.
   */
  public static boolean isS3EmptyDirectoryMarker(final String s3UrlPathOrKey)
  {
    // Null yields false instead of throwing. "logs/data_$folder$" matches, but "logs/_$folder$"
    // does not, because the character before the suffix must not be "/".
    return (null != s3UrlPathOrKey) && s3UrlPathOrKey.matches(HADOOP_DIRECTORY_MARKER_PATTERN);
  }
  
  /**
   * Creates an object key for a file in a virtual directory and optionally applies a RegEx transformation to it.
   * NOTE: Uses symbolic separator '/' internally on all platforms.
   *
   * @param virtualDirectoryKeyPrefix a prefix that will prepended to the object key of each file
   * @param directory the root directory based on which files are inserted into the virtual directory
   * @param file the file to process
   * @param useRegexRename whether or not to execute a RegEx replacement on the result
   * @param regexRenamePatternFrom a RegEx pattern as in {@link String#replaceAll(java.lang.String, java.lang.String) }
   * @param regexRenamePatternTo a RegEx replacement as in {@link String#replaceAll(java.lang.String, java.lang.String) }
   * @return the transformed file name
   * @throws IOException if a canonical path cannot be resolved
   */
  public static String createObjectKeyForFile(
      final String virtualDirectoryKeyPrefix,
      final File directory,
      final File file,
      final boolean useRegexRename,
      final String regexRenamePatternFrom,
      final String regexRenamePatternTo
  ) throws IOException
  {
    // Keys are derived from the file's path relative to this directory, so it must exist and be a
    // directory; otherwise the exception at the end is thrown.
    if ((((directory != null)) && directory.exists()) && directory.isDirectory()) {
      String ret;
      // Normalises the prefix to end in "/": null or empty gives "", and both "logs" and "logs/"
      // give "logs/".
      if ((virtualDirectoryKeyPrefix == null) || (virtualDirectoryKeyPrefix.length() == 0)) {
        ret = "";
      } else if (virtualDirectoryKeyPrefix.endsWith("/")) {
        ret = virtualDirectoryKeyPrefix;
      } else {
        ret = virtualDirectoryKeyPrefix + "/";
      }
      // Skips the base path plus its trailing separator. For a base of "/tmp/build" (10 chars, no
      // trailing separator) the start is 11, so "/tmp/build/a/b.txt" yields "a/b.txt". The file
      // must lie under the base directory for this offset to be meaningful.
      int startingPosition = directory.getCanonicalPath().length();
      if (!directory.getCanonicalPath().endsWith(File.separator)) {
        startingPosition++;
      }
      // for portability
      String key = file.getCanonicalPath().substring(startingPosition).replaceAll("\\\\", "/");
      // The rename is applied to the relative key only, before the prefix is added, so the prefix
      // is never changed by it.
      if (useRegexRename) {
        Regexp regexp = new Jdk14RegexpRegexp();
        regexp.setPattern(regexRenamePatternFrom);
        key = regexp.substitute(key, regexRenamePatternTo, 0);
      }
      return ret + key;
    }
    throw new IllegalArgumentException("Must provide a common base directory for uploaded files");
  }
  
  /**
   * Creates a file name for a file in a zip file and optionally applies a RegEx transformation to it.
   * NOTE: Uses symbolic separator '/' internally on all platforms.
   *
   * @param directory the root directory based on which files are inserted into the virtual directory
   * @param file the file to process
   * @param useRegexRename whether or not to execute a RegEx replacement on the result
   * @param regexRenamePatternFrom a RegEx pattern as in {@link String#replaceAll(java.lang.String, java.lang.String) }
   * @param regexRenamePatternTo a RegEx replacement as in {@link String#replaceAll(java.lang.String, java.lang.String) }
   * @return the transformed file name
   * @throws IOException if a canonical path cannot be resolved
   */
  public static String createFileNameForZipEntry(
      final File directory,
      final File file,
      final boolean useRegexRename,
      final String regexRenamePatternFrom,
      final String regexRenamePatternTo
  ) throws IOException
  {
    // An empty prefix leaves the entry name as the plain relative path, with "/" separators.
    return createObjectKeyForFile("", directory, file, useRegexRename, regexRenamePatternFrom, regexRenamePatternTo);
  }
  
  public static List<S3ObjectSummary> getObjectSummaries(final AmazonS3 s3, final String bucketName, final String prefix)
  {
    ListObjectsRequest listObjectsRequest = new ListObjectsRequest()
        .withBucketName(bucketName);
    // A blank prefix is not sent, so the whole bucket is listed.
    if (StringUtils.isNotBlank(prefix))
    {
      listObjectsRequest.setPrefix(prefix);
    }
    
    ObjectListing objectListing = s3.listObjects(listObjectsRequest);
    final List<S3ObjectSummary> objectSummaries = objectListing.getObjectSummaries();
    // collect the remaining pages of a truncated listing
    while (objectListing.isTruncated())
    {
      objectListing = s3.listNextBatchOfObjects(objectListing);
      objectSummaries.addAll(objectListing.getObjectSummaries());
    }
    return objectSummaries;
  }
  
  public static boolean isNoSuchBucketException(final AmazonS3Exception s3e)
  {
    // A blank or absent error code yields false; otherwise the code must equal "NoSuchBucket"
    // exactly, including case.
    return StringUtils.isNotBlank(s3e.getErrorCode())
        && s3e.getErrorCode().equals(NO_SUCH_BUCKET_ERROR_CODE);
  }
}
