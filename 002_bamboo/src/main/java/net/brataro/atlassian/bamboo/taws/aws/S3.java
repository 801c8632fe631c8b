/*
 * Static helpers for S3: validating bucket names, object keys and versions, and recognising
 * directory-like URIs and Hadoop folder markers. They also build object keys from local file
 * paths, list every object under a prefix and spot missing-bucket errors. The members share no
 * state beyond the pattern and limit constants the validators read. createFileNameForZipEntry
 * reuses createObjectKeyForFile with an empty prefix, so upload keys and zip entry names follow
 * the same path rules.
 */
package net.brataro.atlassian.bamboo.taws.aws;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.util.regexp.Jdk14RegexpRegexp;
import org.apache.tools.ant.util.regexp.Regexp;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3Uri;
import software.amazon.awssdk.services.s3.S3Utilities;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Response;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.s3.model.S3Object;
import software.amazon.awssdk.services.s3.paginators.ListObjectsV2Iterable;

public final class S3
{
    // Relaxed bucket name pattern: letters, digits, dots, underscores and hyphens, 3 to 255 characters.
    public static String BUCKET_NAME_PATTERN = "[a-zA-Z0-9._\\-]{3,255}";

    // Any non-empty key; the length limit is checked on the UTF-8 encoded bytes.
    public static String OBJECT_KEY_PATTERN = ".+";
    public static final int OBJECT_KEY_MAX_UTF_8_BYTE_LENGTH = 1024;

    public static final int OBJECT_VERSION_MAX_UTF_8_BYTE_LENGTH = 1024;

    // This pattern matches empty 'current dir' marker objects inserted by Hadoop S3 FileSystem.
    public static String HADOOP_DIRECTORY_MARKER_PATTERN = "^.+[^/]_\\$folder\\$$";

    private static final Object NO_SUCH_BUCKET_ERROR_CODE = "NoSuchBucket";

    /**
     * Private so the class cannot be instantiated.
     */
    private S3() { // force static util class usage
        // no-op
    }

    public static boolean isValidBucketName(String bucketName)
    {
        // String.matches requires the whole name to match; a null name throws
        // NullPointerException.
        return bucketName.matches(BUCKET_NAME_PATTERN);
    }

    public static boolean isValidObjectKey(String objectKey)
    {
        // Without DOTALL the dot matches no line terminator, so a key containing a newline is
        // rejected. The byte check also counts encoded bytes, not characters: 600 two-byte
        // characters make 1200 bytes and fail.
        boolean matchesPattern = objectKey.matches(OBJECT_KEY_PATTERN);
        boolean fitsLength = objectKey.getBytes(StandardCharsets.UTF_8).length <= OBJECT_KEY_MAX_UTF_8_BYTE_LENGTH;

        return matchesPattern && fitsLength;
    }

    public static boolean isValidObjectKeyZip(String objectKeyZip)
    {
        boolean isValidObjectKey = isValidObjectKey(objectKeyZip);
        // A zip key must name an object rather than a virtual directory, so a trailing slash is
        // rejected.
        boolean doesNotEndWithSlash = objectKeyZip.endsWith("/") == false;

        return isValidObjectKey && doesNotEndWithSlash;
    }

    public static boolean isValidObjectVersion(String objectVersion)
    {
        boolean fitsLength = objectVersion.getBytes(StandardCharsets.UTF_8).length <= OBJECT_VERSION_MAX_UTF_8_BYTE_LENGTH;

        return fitsLength;
    }

    public static boolean isS3VirtualDirectoryUri( String s3Url)
    {
        // The region only serves to build the S3Utilities parser; bucket and key come from the URI
        // itself.
        S3Uri s3Uri = S3Utilities.builder().region( Region.US_EAST_1).build().parseUri(URI.create( s3Url));

        return isS3VirtualDirectoryUri( s3Uri);
    }

    public static boolean isS3VirtualDirectoryUri( S3Uri s3Uri)
    {
        String objectKey = s3Uri.key().orElse(null);
        boolean isRootOrDirectory = (null == objectKey) || objectKey.endsWith("/");

        return isRootOrDirectory;
    }

    public static boolean isS3EmptyDirectoryMarker(String s3UrlPathOrKey)
    {
        // Example: "logs/run_$folder$" matches, while "/_$folder$" does not, because at least one
        // character followed by a non-slash must precede the suffix.
        return (null != s3UrlPathOrKey) && s3UrlPathOrKey.matches(HADOOP_DIRECTORY_MARKER_PATTERN);
    }

    public static String createObjectKeyForFile(String virtualDirectoryKeyPrefix, File directory, File file, boolean useRegexRename, String regexRenamePatternFrom, String regexRenamePatternTo) throws IOException
    {
        // The relative key is cut from the file's normalized absolute path, so the base directory must exist
        // and the file must lie beneath it.
        if ((directory == null) || !directory.exists() || !directory.isDirectory())
        {
            throw new IllegalArgumentException("Must provide a common base directory for uploaded files");
        }

        if ((virtualDirectoryKeyPrefix == null) || (virtualDirectoryKeyPrefix.length() == 0))
        {
            virtualDirectoryKeyPrefix = "";
        }
        else
        {
            // Guarantees exactly one slash between a non-empty prefix and the relative path.
            if (virtualDirectoryKeyPrefix.endsWith("/") == false)
                virtualDirectoryKeyPrefix = virtualDirectoryKeyPrefix + "/";
        }

        // Both paths are taken in absolute, normalized form without resolving symbolic links, so
        // dot segments cannot shift the cut position and linked entries keep their place.
        String directoryPath = directory.getAbsoluteFile().toPath().normalize().toString();
        int startingPosition = directoryPath.length();

        // skip the separator between the base directory and the relative path
        if (directoryPath.endsWith(File.separator) == false)
        {
            // Example: base /tmp/build has length 10, so the cut starts at 11, and
            // /tmp/build/out/a.txt yields out/a.txt; a root base such as / already ends with the
            // separator and needs no skip.
            startingPosition++;
        }

        // Backslashes become forward slashes, so Windows paths produce S3-style keys.
        String key = file.getAbsoluteFile().toPath().normalize().toString().substring(startingPosition).replaceAll("\\\\", "/");

        if (useRegexRename)
        {
            Regexp regexp = new Jdk14RegexpRegexp();
            regexp.setPattern(regexRenamePatternFrom);
            // The rename applies only to the relative path, before the prefix is added.
            key = regexp.substitute(key, regexRenamePatternTo, 0);
        }

        return virtualDirectoryKeyPrefix + key;
    }

    public static String createFileNameForZipEntry(File directory, File file, boolean useRegexRename, String regexRenamePatternFrom, String regexRenamePatternTo) throws IOException
    {
        return createObjectKeyForFile("", directory, file, useRegexRename, regexRenamePatternFrom, regexRenamePatternTo);
    }

    public static List<S3Object> getObjectSummaries(S3Client s3, String bucketName, String prefix)
    {
        ListObjectsV2Request.Builder listObjectsV2RequestBuilder = ListObjectsV2Request.builder()
                .bucket(bucketName);
        // A null or blank prefix is left unset, so the whole bucket is listed.
        if (StringUtils.isNotBlank( prefix))
            listObjectsV2RequestBuilder = listObjectsV2RequestBuilder.prefix(prefix);

        // The paginator sends further list requests as iteration proceeds, so the loop below
        // collects every page, not just the first.
        ListObjectsV2Iterable responses = s3.listObjectsV2Paginator( listObjectsV2RequestBuilder.build());

        List<S3Object> objectSummaries = new ArrayList<>();
        for (ListObjectsV2Response page : responses) {
            // Pages without a contents list are skipped.
            if (page.hasContents())
                objectSummaries.addAll(page.contents());
        }

        return objectSummaries;
    }

    public static boolean isNoSuchBucketException( S3Exception s3e)
    {
        // A null or blank error code short-circuits to false before the comparison.
        return StringUtils.isNotBlank( s3e.awsErrorDetails().errorCode()) && s3e.awsErrorDetails().errorCode().equals( NO_SUCH_BUCKET_ERROR_CODE);
    }
}
