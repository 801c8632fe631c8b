/*
 * Turns a JSON object of S3 header names and string values, plus an optional tags JSON, into
 * settings for either an S3 upload or an S3 copy, and writes them onto AWS SDK request builders.
 * createFromConfigurationJson parses the JSON into a map and consumes the known keys into fields,
 * common keys first and then keys for the chosen Action. It rejects any key left over, then checks
 * for combinations that cannot be honoured. After construction the fields are only read:
 * providePutObjectRequestMetadata and provideCopyObjectRequestMetadata copy each non-null field
 * onto the given builder, and copies send content headers and user metadata only when the metadata
 * directive is REPLACE. isValidMetadataConfigurationJson runs the same construction and turns any
 * failure into a ValidationResultWrapper message.
 */
package net.brataro.atlassian.bamboo.taws.aws;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.reflect.Type;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.brataro.atlassian.bamboo.taws.dry.ValidationResultWrapper;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.DateUtils;

import software.amazon.awssdk.services.s3.model.CopyObjectRequest;
import software.amazon.awssdk.services.s3.model.ObjectCannedACL;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.S3Object;
import software.amazon.awssdk.services.s3.model.Tag;
import software.amazon.awssdk.services.s3.model.Tagging;
import software.amazon.awssdk.services.s3.model.TaggingDirective;

public class S3ObjectMetadataHandler {
    
    /**
     * Chosen once per instance; it decides which action-specific keys extractValues consumes and
     * which action-specific checks validateValues runs.
     */
    public enum Action {
        COPY,
        UPLOAD
    }
    
    /**
     * Keys starting with this prefix go into userMetadata with the prefix cut off, so
     * "x-amz-meta-build" becomes the entry "build". The match is case-sensitive, unlike the
     * header-name matches.
     */
    private static final String USER_METADATA_PREFIX = "x-amz-meta-";

    /**
     * Compared with exact case in replaceMetadataOnCopy, so a directive of "replace" does not turn
     * on metadata replacement for copies.
     */
    private static final String METADATA_DIRECTIVE_REPLACE_VALUE = "REPLACE";

    /**
     * The KMS key id and encryption context pass validation, and are applied to requests, only
     * when the algorithm equals this string exactly.
     */
    public static final String AWS_KMS_SERVER_SIDE_ENCRYPTION = "aws:kms";

    /**
     * Filled only by extractCommonValues; the whole map is handed to the builder on every upload,
     * but on copies only when the directive is REPLACE.
     */
    private final Map<String, String> userMetadata = new HashMap<>();
    /**
     * A null action with non-blank configuration JSON makes the switch in extractValues throw
     * NullPointerException, which isValidMetadataConfigurationJson reports as an extraction error.
     */
    private Action targetAction = null;

    /**
     * Sent on uploads and on copies whatever the metadata directive is.
     */
    private String expectedBucketOwner = null; // PUT, COPY

    private String cacheControl = null;
    private String contentDisposition = null;
    private String contentEncoding = null;
    /**
     * Parsed with Long.parseLong, so "1024" works but "1024 " or "1k" fail; it is applied to
     * uploads only, never to copies.
     */
    private Long contentLength = null;
    private String contentLanguage = null;
    private String contentMD5 = null;
    private String contentType = null;
    /**
     * Parsed with the RFC 1123 pattern in parseRFC1123Date and sent to the builder as an Instant.
     */
    private Date httpExpiresDate = null; // Expires
    private String objectLockLegalHoldStatus; // PUT, COPY
    private String objectLockMode; // PUT, COPY
    /**
     * Parsed by Instant.parse from an ISO 8601 instant string, such as one ending in "Z".
     */
    private Date objectLockRetainUntilDate; // PUT, COPY
    /**
     * On uploads it is applied whenever set. On copies a value is applied only with REPLACE,
     * except "aws:kms", which addCopyObjectRequestMetadata applies whatever the directive is.
     */
    private String serverSideEncryptionAlgorithm = null;
    private String serverSideEncryptionContext = null;
    private String storageClass = null; // PUT, COPY
    private String redirectLocation = null; // PUT, COPY
    private String acl = null; // PUT, COPY
    private String awsKmsKeyId = null; // PUT, COPY
    /**
     * Stays null unless non-blank tags JSON is given; it is set after validation, so
     * validateValues never sees it.
     */
    private List<Tag> tags = null; // PUT, COPY

    
    /**
     * The expect and grant fields are captured only so validateCommonValues can reject them; no
     * builder method reads them.
     */
    private String expect = null;
    private String grantRead = null;
    private String grantWrite = null;
    private String grantReadAcp = null;
    private String grantWriteAcp = null;
    private String grantFullControl = null;

    
    // Copy source fields
    private String expectedSourceBucketOwner = null;

    // copy specific fields
    private String copySource = null;
    /**
     * Holds the raw x-amz-metadata-directive value; only the exact value "REPLACE" has any effect,
     * through replaceMetadataOnCopy.
     */
    private String metadataDirective = null;
    /**
     * The four copy conditions may each be used alone or in two pairs only: if-match with
     * if-unmodified-since, and if-none-match with if-modified-since, as validateCopyValues
     * enforces.
     */
    private String copySourceIfMatch = null;
    private String copySourceIfNoneMatch = null;
    private Date copySourceIfUnmodifiedSince = null;
    private Date copySourceIfModifiedSince = null;

    /**
     * Both constructors are private, so outside code gets instances only through
     * createFromConfigurationJson.
     */
    private S3ObjectMetadataHandler() {
        // prevent outside instantiation
    }

    private S3ObjectMetadataHandler(Action targetAction) {
        this.targetAction = targetAction;
    }
    
    /**
     * Configuration is applied before tags, and a blank or null string for either leaves the
     * matching fields at their defaults. With both blank, the handler sets nothing on a copy and
     * only an empty user metadata map on an upload. Parse, extraction and validation failures
     * propagate as runtime exceptions; callers that want a message instead use
     * isValidMetadataConfigurationJson.
     */
    public static S3ObjectMetadataHandler createFromConfigurationJson(String configurationJson, String tagsJson, Action targetAction) {
        S3ObjectMetadataHandler s3ObjectMetadataHandler = new S3ObjectMetadataHandler(targetAction);
        if (StringUtils.isNotBlank(configurationJson)) {
            s3ObjectMetadataHandler.initializeFromConfigurationJson(configurationJson);
        }
        if (StringUtils.isNotBlank(tagsJson)) {
            s3ObjectMetadataHandler.initializeFromTagsJson(tagsJson);
        }
        return s3ObjectMetadataHandler;
    }
    
    /**
     * The order matters: validateValues inspects all fields together, so it must run after
     * extractValues has consumed every key.
     */
    private void initializeFromConfigurationJson(String json) {
        Map<String, String> parsedJson = parseJsonAsMap(json);
        extractValues(parsedJson);
        validateValues();
    }
    
    /**
     * Tag parsing errors come from ResourceTag.parseTagsJson and are not caught here.
     */
    private void initializeFromTagsJson(String tagsJson) {
        this.tags = parseS3TagsJson(tagsJson);
    }

    /**
     * Header fields are written first, then the user metadata map, then upload-only fields such as
     * object lock, storage class, ACL, KMS settings and tags. Each field is written only when
     * non-null, so values already on the builder stay unless a configured field overrides them.
     */
    public void providePutObjectRequestMetadata(File file, PutObjectRequest.Builder putObjectRequestBuilder) {
        // two passes: individual header setters first, then the user metadata map
        addAWSMetadataPutObjectRequest(putObjectRequestBuilder);
        putObjectRequestBuilder = putObjectRequestBuilder.metadata(userMetadata);
        addPutObjectRequestMetadata(putObjectRequestBuilder);
    }

    /**
     * Without a REPLACE directive the content headers and user metadata are skipped entirely, and
     * only the fields handled by addCopyObjectRequestMetadata are set.
     */
    public void provideCopyObjectRequestMetadata(S3Object objectSummary, CopyObjectRequest.Builder copyObjectRequestBuilder) {
        if (replaceMetadataOnCopy()) {
            // two passes: individual header setters first, then the user metadata map
            addAWSMetadataCopyObjectRequest(copyObjectRequestBuilder);
            copyObjectRequestBuilder = copyObjectRequestBuilder.metadata(userMetadata);
        }
        addCopyObjectRequestMetadata(copyObjectRequestBuilder);
    }

    // Extraction + Validation
    
    public static ValidationResultWrapper isValidMetadataConfigurationJson(String json, Action targetAction) {
        // Empty or blank json counts as valid, because createFromConfigurationJson skips blank
        // input. JsonSyntaxException must be caught before JsonParseException, its superclass, and
        // both before RuntimeException, or Java rejects the unreachable handlers.
        try {
            parseJsonAsMap(json);
            createFromConfigurationJson(json, null, targetAction);
        } catch (JsonSyntaxException e) {
            return AWS.createJsonSyntaxErrorMessage(e);
        } catch (JsonParseException e) {
            return AWS.createJsonParseErrorMessage(e);
        } catch (RuntimeException e) {
            // When a cause exists, its message (or its class name if it has none) is used and the
            // wrapper's own text is dropped; otherwise the exception's message or class name is
            // used. So a bad retain-until date reports the date parser's message, while a bad
            // Content-Length of "abc" reports "Error extracting values - Content-Length can not be
            // parsed as long: abc".
            String message = "Error extracting values - ";
            if (null != e.getCause()) {
                Throwable cause = e.getCause();
                String messageDetail = cause.getClass().getCanonicalName();
                if (null != cause.getMessage()) {
                    messageDetail = cause.getMessage();
                }
                message = message.concat(messageDetail);
            }
            else {
                String messageDetail = e.getClass().getCanonicalName();
                if (null != e.getMessage()) {
                    messageDetail = e.getMessage();
                }
                message = message.concat(messageDetail);
            }
            return new ValidationResultWrapper(false).withMessage(message);
        }
        return new ValidationResultWrapper(true);
    }

    // S3 tags specific
    
    public static List<Tag> parseS3TagsJson(String tagsJson) {
        // Delegates parsing to ResourceTag.parseTagsJson and converts each result to an SDK Tag,
        // keeping the order.
        List<ResourceTag> resourceTags = ResourceTag.parseTagsJson(tagsJson);
        List<Tag> tags = convertToS3Tags(resourceTags);
        return tags;
    }

    // Utility methods
    
    private static Tag convertToS3Tag(ResourceTag resourceTag) {
        return Tag.builder().key(resourceTag.getKey()).value(resourceTag.getValue()).build();
    }
    
    private static List<Tag> convertToS3Tags(List<ResourceTag> resourceTags) {
        // Sized to the input so the list is filled without growing.
        List<Tag> tags = new ArrayList<>(resourceTags.size());
        for (ResourceTag resourceTag : resourceTags) {
            tags.add(convertToS3Tag(resourceTag));
        }
        return tags;
    }

    // Extraction
    
    private static Map<String, String> parseJsonAsMap(String json)
            throws JsonSyntaxException {
        // The anonymous TypeToken subclass keeps the Map<String, String> generic type, which a
        // plain Map.class would lose, so Gson builds a map of strings.
        Type type = new TypeToken<Map<String, String>>() {}.getType();
        Map<String, String> parsedJson = new Gson().fromJson(json, type);
        return parsedJson;
    }
    
    /**
     * Works by consuming: each extractor removes the keys it recognised from parsedJson, so the
     * caller's map is changed and whatever remains is unknown. For example, an UPLOAD
     * configuration containing "x-amz-metadata-directive" fails here, since only COPY consumes
     * that key.
     */
    private void extractValues(Map<String, String> parsedJson) throws NumberFormatException {
        // Common metadata
        extractCommonValues(parsedJson);
        // dispatch for target action specific keys
        switch (targetAction) {
            case COPY:
                extractCopyValues(parsedJson);
                break;
            case UPLOAD:
                extractUploadValues(parsedJson);
                break;
            default:
                break;
        }
        // check if parsed keys are empty to make sure we handled all known keys and error early on invalid ones
        if (!parsedJson.isEmpty()) {
            String unknownKeys = StringUtils.join(parsedJson.keySet(), ", ");
            throw new RuntimeException("Unknown metadata key(s): ".concat(unknownKeys));
        }
    }

    private void extractCommonValues(Map<String, String> parsedJson) {
        // NB we can not remove keys from the map as we iterate it - collect them and remove them after processing
        Set<String> keysToRemove = new HashSet<>();
        // Header names match case-insensitively, so "content-type" also sets contentType. If the
        // JSON holds two spellings of one header, whichever the loop visits last wins. An
        // unmatched key stays in the map for the next extractor or for the unknown-key error.
        for (String key : parsedJson.keySet()) {
            if (key.equalsIgnoreCase("Cache-Control")) {
                cacheControl = parsedJson.get(key);
                keysToRemove.add(key);
            }
            else if (key.equalsIgnoreCase("Content-Disposition")) {
                contentDisposition = parsedJson.get(key);
                keysToRemove.add(key);
            }
            else if (key.equalsIgnoreCase("Content-Encoding")) {
                contentEncoding = parsedJson.get(key);
                keysToRemove.add(key);
            }
            else if (key.equalsIgnoreCase("Content-Length")) {
                // Long.parseLong accepts a leading sign, so "-1" passes here.
                String lengthString = parsedJson.get(key);
                try {
                    contentLength = Long.parseLong(lengthString);
                }
                catch (NumberFormatException e) {
                    // Thrown without a cause, so isValidMetadataConfigurationJson shows this
                    // message itself.
                    throw new RuntimeException("Content-Length can not be parsed as long: ".concat(lengthString));
                }
                keysToRemove.add(key);
            }
            else if (key.equalsIgnoreCase("Content-Language")) {
                contentLanguage = parsedJson.get(key);
                keysToRemove.add(key);
            }
            else if (key.equalsIgnoreCase("Content-MD5")) {
                contentMD5 = parsedJson.get(key);
                keysToRemove.add(key);
            }
            else if (key.equalsIgnoreCase("Content-Type")) {
                contentType = parsedJson.get(key);
                keysToRemove.add(key);
            }
            else if (key.equalsIgnoreCase("Expect")) {
                expect = parsedJson.get(key);
                keysToRemove.add(key);
            }
            else if (key.equalsIgnoreCase("Expires")) {
                // A null result from parseRFC1123Date is the sign of a parse failure, hence the
                // explicit check instead of a catch.
                String dateString = parsedJson.get(key);
                httpExpiresDate = parseRFC1123Date(dateString);
                if (null == httpExpiresDate) {
                    throw new RuntimeException("Expires date can not be parsed as RFC 1123 date: ".concat(dateString));
                }
                keysToRemove.add(key);
            }
            else if (key.equalsIgnoreCase("x-amz-object-lock-legal-hold")) {
                objectLockLegalHoldStatus = parsedJson.get(key);
                keysToRemove.add(key);
            }
            else if (key.equalsIgnoreCase("x-amz-expected-bucket-owner")) {
                expectedBucketOwner = parsedJson.get(key);
                keysToRemove.add(key);
            }
            else if (key.equalsIgnoreCase("x-amz-object-lock-mode")) {
                objectLockMode = parsedJson.get(key);
                keysToRemove.add(key);
            }
            else if (key.equalsIgnoreCase("x-amz-object-lock-retain-until-date")) {
                String dateString = parsedJson.get(key);
                try {
                    // Instant.parse throws on bad text; the wrapper keeps it as the cause, which
                    // is what isValidMetadataConfigurationJson reports.
                    objectLockRetainUntilDate = parseISO8601Date(dateString);
                }
                catch (Exception e) {
                    throw new RuntimeException("Object lock return until date can not be parsed as ISO 8601 date: ".concat(dateString), e);
                }
                keysToRemove.add(key);
            }
            else if (key.equalsIgnoreCase("x-amz-server-side-encryption")) {
                serverSideEncryptionAlgorithm = parsedJson.get(key);
                keysToRemove.add(key);
            }
            else if (key.equalsIgnoreCase("x-amz-server-side-encryption-context")) {
                serverSideEncryptionContext = parsedJson.get(key);
                keysToRemove.add(key);
            }
            else if (key.equalsIgnoreCase("x-amz-server-side-encryption-aws-kms-key-id")) {
                awsKmsKeyId = parsedJson.get(key);
                keysToRemove.add(key);
            }
            else if (key.equalsIgnoreCase("x-amz-storage-class")) {
                storageClass = parsedJson.get(key);
                keysToRemove.add(key);
            }
            else if (key.equalsIgnoreCase("x-amz-website-redirect-location")) {
                redirectLocation = parsedJson.get(key);
                keysToRemove.add(key);
            }
            else if (key.equalsIgnoreCase("x-amz-acl")) {
                acl = parsedJson.get(key);
                keysToRemove.add(key);
            }
            else if (key.equalsIgnoreCase("x-amz-grant-read")) {
                grantRead = parsedJson.get(key);
                keysToRemove.add(key);
            }
            else if (key.equalsIgnoreCase("x-amz-grant-write")) {
                grantWrite = parsedJson.get(key);
                keysToRemove.add(key);
            }
            else if (key.equalsIgnoreCase("x-amz-grant-read-acp")) {
                grantReadAcp = parsedJson.get(key);
                keysToRemove.add(key);
            }
            else if (key.equalsIgnoreCase("x-amz-grant-write-acp")) {
                grantWriteAcp = parsedJson.get(key);
                keysToRemove.add(key);
            }
            else if (key.equalsIgnoreCase("x-amz-grant-full-control")) {
                grantFullControl = parsedJson.get(key);
                keysToRemove.add(key);
            }
            else if (key.startsWith(USER_METADATA_PREFIX)) {
                userMetadata.put(key.substring(USER_METADATA_PREFIX.length()), parsedJson.get(key));
                keysToRemove.add(key);
            }
        }
        // Removal waits until the loop ends, because removing from the map while iterating its
        // keySet would break the iteration.
        for (String keyToRemove : keysToRemove) {
            parsedJson.remove(keyToRemove);
        }
    }
    
    /**
     * Runs after extractCommonValues, so it sees only the keys the common pass left; the two dates
     * use the same RFC 1123 pattern as Expires.
     */
    private void extractCopyValues(Map<String, String> parsedJson) {
        // NB we can not remove keys from the map as we iterate it - collect them and remove them after processing
        Set<String> keysToRemove = new HashSet<>();
        for (String key : parsedJson.keySet()) {
            if (key.equalsIgnoreCase("x-amz-copy-source")) {
                copySource = parsedJson.get(key);
                keysToRemove.add(key);
            }
            else if (key.equalsIgnoreCase("x-amz-source-expected-bucket-owner")) {
                expectedSourceBucketOwner = parsedJson.get(key);
                keysToRemove.add(key);
            }
            else if (key.equalsIgnoreCase("x-amz-metadata-directive")) {
                metadataDirective = parsedJson.get(key);
                keysToRemove.add(key);
            }
            else if (key.equalsIgnoreCase("x-amz-copy-source-if-match")) {
                copySourceIfMatch = parsedJson.get(key);
                keysToRemove.add(key);
            }
            else if (key.equalsIgnoreCase("x-amz-copy-source-if-none-match")) {
                copySourceIfNoneMatch = parsedJson.get(key);
                keysToRemove.add(key);
            }
            else if (key.equalsIgnoreCase("x-amz-copy-source-if-unmodified-since")) {
                String dateString = parsedJson.get(key);
                copySourceIfUnmodifiedSince = parseRFC1123Date(dateString);
                if (null == copySourceIfUnmodifiedSince) {
                    throw new RuntimeException("x-amz-copy-source-if-unmodified-since date can not be parsed as RFC 1123 date: ".concat(dateString));
                }
                keysToRemove.add(key);
            }
            else if (key.equalsIgnoreCase("x-amz-copy-source-if-modified-since")) {
                String dateString = parsedJson.get(key);
                copySourceIfModifiedSince = parseRFC1123Date(dateString);
                if (null == copySourceIfModifiedSince) {
                    throw new RuntimeException("x-amz-copy-source-if-modified-since date can not be parsed as RFC 1123 date: ".concat(dateString));
                }
                keysToRemove.add(key);
            }
        }
        for (String keyToRemove : keysToRemove) {
            parsedJson.remove(keyToRemove);
        }
    }
    
    /**
     * Upload has no keys of its own, so every key that extractCommonValues does not consume is
     * reported as unknown.
     */
    private void extractUploadValues(Map<String, String> parsedJson) {
    }

    // Validation
    
    private void validateValues() {
        // Common validation
        validateCommonValues();
        // dispatch for target action specific values
        switch (targetAction) {
            // Common checks have already run for either action, so a common error is reported
            // before any copy-specific one.
            case COPY:
                validateCopyValues();
                break;
            case UPLOAD:
                validateUploadValues();
                break;
            default:
                break;
        }
    }
    
    /**
     * The encryption checks compare with exact case, so "AES256" with a KMS key id fails, as does
     * "AWS:KMS". A KMS key id or context given without any algorithm fails too.
     */
    private void validateCommonValues() {
        // unsupported metadata properties
        if (expect != null) {
            throw new RuntimeException("Expect metadata entry not supported yet");
        }
        
        // check incompatibilities
        if ((grantRead != null) ||
                (grantWrite != null) ||
                (grantReadAcp != null) ||
                (grantWriteAcp != null) ||
                (grantFullControl != null)) {
            throw new RuntimeException("Individual (non canned) ACL handling is not supported yet - you need to use 'x-amz-acl' only instead of individual 'grant*' ones");
        }
        
        if (awsKmsKeyId != null && !AWS_KMS_SERVER_SIDE_ENCRYPTION.equals(serverSideEncryptionAlgorithm)) {
            throw new RuntimeException("Found 'x-amz-server-side-encryption-aws-kms-key-id' entry, but 'x-amz-server-side-encryption' is not set to 'aws:kms'");
        }
        if (serverSideEncryptionContext != null && !AWS_KMS_SERVER_SIDE_ENCRYPTION.equals(serverSideEncryptionAlgorithm)) {
            throw new RuntimeException("Found 'x-amz-server-side-encryption-context' entry, but 'x-amz-server-side-encryption' is not set to 'aws:kms'");
        }
    }

    private void validateCopyValues() {
        if (copySource != null) {
            throw new RuntimeException("x-amz-copy-source is not accepted, as this is defined via separate source fields explicitly");
        }
        // no meta data without replacing it
        if (!replaceMetadataOnCopy()) {
            Map<String, String> userMetadata = new HashMap<>(1);
            userMetadata.put("pseudoKey", "pseudoValue");
            // The check builds a throwaway copy request and runs the real provision path on it.
            // With no REPLACE directive that path never calls metadata on the builder, so any
            // x-amz-meta- entry in userMetadata fails the check. Content headers such as
            // Content-Type pass and are then not sent on the copy. The trial run also resolves acl
            // through parseCannedAccessControlList, so an ACL name that no lookup accepts fails
            // here.
            CopyObjectRequest.Builder testRequestBuilder = CopyObjectRequest.builder();
            S3Object testObjectSummary = S3Object.builder().build();
            provideCopyObjectRequestMetadata(testObjectSummary, testRequestBuilder);
            if (testRequestBuilder.build().hasMetadata() || !this.userMetadata.isEmpty()) {
                throw new RuntimeException("Copy metadata given, but metadata directive not set to REPLACE");
            }
        }
        // one part of copy source conditions not compatible
        if (copySourceIfMatch != null && copySourceIfNoneMatch != null) {
            // Each check names a forbidden pair, and the first match throws. For example, if-match
            // with if-modified-since fails at the second check, while if-none-match with
            // if-modified-since passes them all.
            throw new RuntimeException("x-amz-copy-source-if-match can only be combined with x-amz-copy-source-if-unmodified-since copy condition");
        }
        if (copySourceIfMatch != null && copySourceIfModifiedSince != null) {
            throw new RuntimeException("x-amz-copy-source-if-match can only be combined with x-amz-copy-source-if-unmodified-since copy condition");
        }
        if (copySourceIfUnmodifiedSince != null && copySourceIfNoneMatch != null) {
            throw new RuntimeException("x-amz-copy-source-if-unmodified-since can only be combined with x-amz-copy-source-if-match copy condition");
        }
        if (copySourceIfUnmodifiedSince != null && copySourceIfModifiedSince != null) {
            throw new RuntimeException("x-amz-copy-source-if-unmodified-since can only be combined with x-amz-copy-source-if-match copy condition");
        }
        if (copySourceIfNoneMatch != null && copySourceIfMatch != null) {
            throw new RuntimeException("x-amz-copy-source-if-none-match can only be combined with x-amz-copy-source-if-modified-since copy condition");
        }
        if (copySourceIfNoneMatch != null && copySourceIfUnmodifiedSince != null) {
            throw new RuntimeException("x-amz-copy-source-if-none-match can only be combined with x-amz-copy-source-if-modified-since copy condition");
        }
        if (copySourceIfModifiedSince != null && copySourceIfMatch != null) {
            throw new RuntimeException("x-amz-copy-source-if-modified-since can only be combined with x-amz-copy-source-if-non-match copy condition");
        }
        if (copySourceIfModifiedSince != null && copySourceIfUnmodifiedSince != null) {
            throw new RuntimeException("x-amz-copy-source-if-modified-since can only be combined with x-amz-copy-source-if-non-match copy condition");
        }
    }

    /**
     * Uploads have no rule of their own; validateCommonValues alone checks them.
     */
    private void validateUploadValues() {
    }

    // Meta data provision

    private void addAWSMetadataPutObjectRequest(PutObjectRequest.Builder putObjectRequestBuilder) {
        // Only non-null fields are written, so an absent key never clears a value the caller set.
        // Expires goes from Date to Instant to suit the builder.
        if (null != cacheControl) {
            putObjectRequestBuilder.cacheControl(cacheControl);            
        }
        if (null != contentDisposition) {
            putObjectRequestBuilder.contentDisposition(contentDisposition);            
        }
        if (null != contentEncoding) {
            putObjectRequestBuilder.contentEncoding(contentEncoding);            
        }
        if (null != contentLanguage) {
            putObjectRequestBuilder.contentLanguage(contentLanguage);            
        }
        if (null != contentLength) {
            putObjectRequestBuilder.contentLength(contentLength);            
        }
        if (null != contentMD5) {
            putObjectRequestBuilder.contentMD5(contentMD5);
        }
        if (null != contentType) {
            putObjectRequestBuilder.contentType(contentType);            
        }
        if (null != httpExpiresDate) {
            putObjectRequestBuilder.expires(httpExpiresDate.toInstant());            
        }
        if (null != serverSideEncryptionAlgorithm) {
            putObjectRequestBuilder.serverSideEncryption(serverSideEncryptionAlgorithm);
        }
    }

    /**
     * Mirrors the upload header pass but leaves out Content-Length and Content-MD5, so those are
     * never applied to copies; it is called only when the directive is REPLACE.
     */
    private void addAWSMetadataCopyObjectRequest(CopyObjectRequest.Builder copyObjectRequestBuilder) {
        if (null != cacheControl) {
            copyObjectRequestBuilder.cacheControl(cacheControl);            
        }
        if (null != contentDisposition) {
            copyObjectRequestBuilder.contentDisposition(contentDisposition);            
        }
        if (null != contentEncoding) {
            copyObjectRequestBuilder.contentEncoding(contentEncoding);            
        }
        if (null != contentLanguage) {
            copyObjectRequestBuilder.contentLanguage(contentLanguage);            
        }
        if (null != contentType) {
            copyObjectRequestBuilder.contentType(contentType);            
        }
        if (null != httpExpiresDate) {
            copyObjectRequestBuilder.expires(httpExpiresDate.toInstant());            
        }
        if (null != serverSideEncryptionAlgorithm) {
            copyObjectRequestBuilder.serverSideEncryption(serverSideEncryptionAlgorithm);
        }
    }

    /**
     * The KMS key id and context are sent only with the "aws:kms" algorithm. Validation already
     * rejects them otherwise, so this check repeats that rule; the algorithm itself was set by the
     * header pass.
     */
    private void addPutObjectRequestMetadata(PutObjectRequest.Builder putObjectRequestBuilder) {
        if (null != expectedBucketOwner) {
            putObjectRequestBuilder.expectedBucketOwner(expectedBucketOwner);            
        }
        if (null != objectLockLegalHoldStatus) {
            putObjectRequestBuilder.objectLockLegalHoldStatus(objectLockLegalHoldStatus);
        }
        if (null != objectLockMode) {
            putObjectRequestBuilder.objectLockMode(objectLockMode);
        }
        if (null != objectLockRetainUntilDate) {
            putObjectRequestBuilder.objectLockRetainUntilDate(objectLockRetainUntilDate.toInstant());
        }
        if (null != storageClass) {
            putObjectRequestBuilder.storageClass(storageClass);            
        }
        if (null != redirectLocation) {
            putObjectRequestBuilder.websiteRedirectLocation(redirectLocation);            
        }
        if (null != acl) {
            putObjectRequestBuilder.acl(parseCannedAccessControlList(acl));            
        }
        if (AWS_KMS_SERVER_SIDE_ENCRYPTION.equals(serverSideEncryptionAlgorithm)) {
            if (null != awsKmsKeyId) {
                putObjectRequestBuilder.ssekmsKeyId(awsKmsKeyId);            
            }
            if (null != serverSideEncryptionContext) {
                putObjectRequestBuilder.ssekmsEncryptionContext(serverSideEncryptionContext);
            }
        }
        // add tags
        if (null != tags) {
            putObjectRequestBuilder.tagging(Tagging.builder().tagSet(tags).build());            
        }
    }

    /**
     * Unlike the header pass, this runs for every copy, so bucket-owner checks, object lock,
     * storage class, redirect, ACL, copy conditions and tags apply whatever the directive is.
     */
    private void addCopyObjectRequestMetadata(CopyObjectRequest.Builder copyObjectRequestBuilder) {
        if (null != expectedBucketOwner) {
            copyObjectRequestBuilder = copyObjectRequestBuilder.expectedBucketOwner(expectedBucketOwner);            
        }
        if (null != expectedSourceBucketOwner) {
            copyObjectRequestBuilder = copyObjectRequestBuilder.expectedSourceBucketOwner(expectedSourceBucketOwner);            
        }
        if (null != objectLockLegalHoldStatus) {
            copyObjectRequestBuilder = copyObjectRequestBuilder.objectLockLegalHoldStatus(objectLockLegalHoldStatus);
        }
        if (null != objectLockMode) {
            copyObjectRequestBuilder = copyObjectRequestBuilder.objectLockMode(objectLockMode);
        }
        if (null != objectLockRetainUntilDate) {
            copyObjectRequestBuilder = copyObjectRequestBuilder.objectLockRetainUntilDate(objectLockRetainUntilDate.toInstant());
        }
        if (null != storageClass) {
            copyObjectRequestBuilder = copyObjectRequestBuilder.storageClass(storageClass);            
        }
        if (null != redirectLocation) {
            copyObjectRequestBuilder = copyObjectRequestBuilder.websiteRedirectLocation(redirectLocation);            
        }
        if (replaceMetadataOnCopy()) {
            // Passes the stored string, which replaceMetadataOnCopy has just confirmed is exactly
            // "REPLACE".
            copyObjectRequestBuilder = copyObjectRequestBuilder.metadataDirective(metadataDirective);
        }
        if (null != copySourceIfMatch) {
            copyObjectRequestBuilder = copyObjectRequestBuilder.copySourceIfMatch(copySourceIfMatch);            
        }
        if (null != copySourceIfNoneMatch) {
            copyObjectRequestBuilder = copyObjectRequestBuilder.copySourceIfNoneMatch(copySourceIfNoneMatch);            
        }
        if (null != copySourceIfModifiedSince) {
            copyObjectRequestBuilder = copyObjectRequestBuilder.copySourceIfModifiedSince(copySourceIfModifiedSince.toInstant());            
        }
        if (null != copySourceIfUnmodifiedSince) {
            copyObjectRequestBuilder = copyObjectRequestBuilder.copySourceIfUnmodifiedSince(copySourceIfUnmodifiedSince.toInstant());            
        }
        if (null != acl) {
            copyObjectRequestBuilder = copyObjectRequestBuilder.acl(parseCannedAccessControlList(acl));            
        }
        if (AWS_KMS_SERVER_SIDE_ENCRYPTION.equals(serverSideEncryptionAlgorithm)) {
            // Set here as well as in the header pass, so KMS encryption applies even when metadata
            // is not replaced; other algorithms reach a copy only through the header pass, and so
            // only with REPLACE.
            copyObjectRequestBuilder.serverSideEncryption(serverSideEncryptionAlgorithm);
            if (null != awsKmsKeyId) {
                copyObjectRequestBuilder.ssekmsKeyId(awsKmsKeyId);            
            }
            if (null != serverSideEncryptionContext) {
                copyObjectRequestBuilder.ssekmsEncryptionContext(serverSideEncryptionContext);
            }
        }
        // add tags
        if (null != tags) {
            // TaggingDirective.REPLACE makes the copy carry the configured tags instead of the
            // source object's tags.
            copyObjectRequestBuilder = copyObjectRequestBuilder.tagging(Tagging.builder().tagSet(tags).build()).taggingDirective(TaggingDirective.REPLACE);            
        }
    }

    // DateTime and Type parsing

    private ObjectCannedACL parseCannedAccessControlList(String aclString) {
        // A lower-case first character marks a wire value such as "public-read", looked up with
        // fromValue. Otherwise the text is tried as a legacy enum name, whose toString() gives the
        // value for fromValue. If that lookup throws IllegalArgumentException, the text is tried
        // as an ObjectCannedACL constant name such as "PUBLIC_READ", which throws
        // IllegalArgumentException when nothing matches.
        if (Character.isLowerCase(aclString.codePointAt(0))) {
            return ObjectCannedACL.fromValue(aclString);
        }
        else {
            // either lower case given (then we use literal value direct) or conform with AWS parse enum logic
            try {
                SdkV1LegacyCannedAccessControlList legacyValue = SdkV1LegacyCannedAccessControlList.valueOf(aclString);
                return ObjectCannedACL.fromValue(legacyValue.toString());
            }
            catch (IllegalArgumentException e) {
                return ObjectCannedACL.valueOf(aclString);
            }
        }
    }

    private Date parseRFC1123Date(String dateString) {
        // Only this one pattern is tried: day name, comma, day, month name, four-digit year,
        // 24-hour time and zone.
        final String[] dateFormats = { "EEE, dd MMM yyyy HH:mm:ss zzz" }; //$NON-NLS-1$
        return DateUtils.parseDate(dateString, dateFormats);
    }

    private Date parseISO8601Date(String dateString) {
        // Instant.parse throws DateTimeParseException on bad text; extractCommonValues wraps it
        // and keeps it as the cause.
        Instant parsed = Instant.parse(dateString);
        return Date.from(parsed);
    }

    private boolean replaceMetadataOnCopy() {
        // Null-safe and case-sensitive; both provision and validation of copies branch on this
        // result.
        return (null != metadataDirective && metadataDirective.equals(METADATA_DIRECTIVE_REPLACE_VALUE));
    }

    public Map<String, String> getUserMetadata() {
        // Returns the live internal map, not a copy, so changes made through it alter what later
        // provide calls send.
        return userMetadata;
    }

}
