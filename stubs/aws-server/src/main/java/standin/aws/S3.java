// Stand-in for AWS S3 (REST-XML, path-style): buckets and objects kept in memory for the run.
package standin.aws;

import org.w3c.dom.Element;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import static standin.aws.Xml.el;

public class S3 implements Service {

    private static final String XMLNS = " xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"";
    private static final List<String> KEPT_HEADERS = List.of("content-type", "cache-control", "content-disposition",
            "content-encoding", "content-language", "expires", "x-amz-storage-class", "x-amz-server-side-encryption",
            "x-amz-website-redirect-location");

    record Obj(byte[] data, String etag, Map<String, String> headers, Map<String, String> tags, Instant modified) {
    }

    record Bucket(Instant created, NavigableMap<String, Obj> objects) {
    }

    record Upload(String bucket, String key, Map<String, String> headers, Map<String, String> tags,
                  Map<Integer, byte[]> parts) {
    }

    private final Map<String, Bucket> buckets = new ConcurrentHashMap<>();
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();

    @Override
    public Response handle(Request r) throws Exception {
        // No request signature or credentials are checked in this stub, so unsigned and wrongly
        // signed requests are served, unlike S3, which rejects them with 403.
        String[] path = r.path.substring(1).split("/", 2);
        String bucket = path[0];
        String key = path.length > 1 ? path[1] : "";
        try {
            switch (r.method + (bucket.isEmpty() ? "" : key.isEmpty() ? " bucket" : " object")) {
                case "GET":
                    return listBuckets();
                case "PUT bucket":
                    if (buckets.putIfAbsent(bucket, new Bucket(now(), new ConcurrentSkipListMap<>())) != null) {
                        throw new AwsException(409, "BucketAlreadyOwnedByYou", "The bucket " + bucket + " exists");
                    }
                    return new Response(200, null, null).header("Location", "/" + bucket);
                case "HEAD bucket":
                    bucket(bucket, false);
                    return new Response(200, null, null);
                case "GET bucket":
                    return listObjects(bucket(bucket, false), bucket, r.query);
                // Any POST on a bucket is read as a multi-object delete here, while S3 reads it as
                // one only with the delete query and otherwise as a browser form upload.
                case "POST bucket":
                    return deleteObjects(bucket(bucket, false), r);
                case "GET object":
                case "HEAD object":
                    return r.query.containsKey("tagging") ? tagging(object(bucket, key)) : get(object(bucket, key), r);
                case "PUT object":
                    return put(bucket, key, r);
                case "POST object":
                    return r.query.containsKey("uploads") ? createUpload(bucket, key, r) : completeUpload(bucket, key, r);
                case "DELETE object":
                    if (r.query.containsKey("uploadId")) {
                        upload(r);
                        uploads.remove(r.query.get("uploadId"));
                    } else {
                        bucket(bucket, false).objects().remove(key);
                    }
                    return new Response(204, null, null);
                // DELETE on a bucket and every other method and target not listed above end here
                // with 501 in this stub, whereas S3 deletes an empty bucket.
                default:
                    throw new AwsException(501, "NotImplemented", "The stand-in does not serve " + r.method + " " + r.path);
            }
        } catch (AwsException e) {
            return Response.xml(e.status, "<Error>" + el("Code", e.code) + el("Message", e.getMessage())
                    + el("RequestId", r.id) + "</Error>");
        }
    }

    private Bucket bucket(String name, boolean create) {
        Bucket bucket = create ? buckets.computeIfAbsent(name, n -> new Bucket(now(), new ConcurrentSkipListMap<>()))
                : buckets.get(name);
        if (bucket == null) {
            throw new AwsException(404, "NoSuchBucket", "The specified bucket does not exist");
        }
        return bucket;
    }

    Obj object(String bucket, String key) {
        Obj obj = bucket(bucket, false).objects().get(key);
        if (obj == null) {
            throw new AwsException(404, "NoSuchKey", "The specified key does not exist.");
        }
        return obj;
    }

    private Upload upload(Request r) {
        Upload upload = uploads.get(r.query.get("uploadId"));
        if (upload == null) {
            throw new AwsException(404, "NoSuchUpload", "The specified upload does not exist.");
        }
        return upload;
    }

    private Response listBuckets() {
        StringBuilder xml = new StringBuilder("<ListAllMyBucketsResult" + XMLNS + "><Buckets>");
        buckets.forEach((name, bucket) -> xml.append("<Bucket>").append(el("Name", name))
                .append(el("CreationDate", bucket.created())).append("</Bucket>"));
        return Response.xml(200, xml.append("</Buckets></ListAllMyBucketsResult>").toString());
    }

    private Response listObjects(Bucket bucket, String name, Map<String, String> q) {
        String prefix = q.getOrDefault("prefix", "");
        String delimiter = q.get("delimiter");
        // The reply always takes the ListObjectsV2 form, with the last key or common prefix
        // returned as the continuation token, while S3 answers a request without list-type=2 in
        // the older form with markers.
        int max = Integer.parseInt(q.getOrDefault("max-keys", "1000"));
        String after = q.getOrDefault("continuation-token", q.getOrDefault("start-after", ""));
        StringBuilder contents = new StringBuilder();
        String lastPrefix = null;
        String next = null;
        boolean truncated = false;
        int count = 0;
        for (Map.Entry<String, Obj> entry : bucket.objects().tailMap(after, false).entrySet()) {
            String key = entry.getKey();
            if (!key.startsWith(prefix) || lastPrefix != null && key.startsWith(lastPrefix)) {
                continue;
            }
            if (count == max) {
                next = lastPrefix != null && next.equals(lastPrefix) ? lastPrefix + Character.MAX_VALUE : next;
                truncated = true;
                break;
            }
            int cut = delimiter == null ? -1 : key.indexOf(delimiter, prefix.length());
            if (cut >= 0) {
                lastPrefix = key.substring(0, cut + delimiter.length());
                contents.append("<CommonPrefixes>").append(el("Prefix", lastPrefix)).append("</CommonPrefixes>");
                next = lastPrefix;
            } else {
                Obj obj = entry.getValue();
                contents.append("<Contents>").append(el("Key", key)).append(el("LastModified", obj.modified()))
                        .append(el("ETag", obj.etag())).append(el("Size", obj.data().length))
                        .append("<StorageClass>STANDARD</StorageClass></Contents>");
                next = key;
            }
            count++;
        }
        return Response.xml(200, "<ListBucketResult" + XMLNS + ">" + el("Name", name) + el("Prefix", prefix)
                + el("Delimiter", delimiter) + el("MaxKeys", max) + el("KeyCount", count) + el("IsTruncated", truncated)
                + el("ContinuationToken", q.get("continuation-token")) + el("StartAfter", q.get("start-after"))
                + (truncated ? el("NextContinuationToken", next) : "") + contents + "</ListBucketResult>");
    }

    private Response deleteObjects(Bucket bucket, Request r) throws Exception {
        StringBuilder deleted = new StringBuilder("<DeleteResult" + XMLNS + ">");
        // Every key named is reported under Deleted even when Quiet is set, whereas S3 then lists
        // only the errors.
        for (Element object : Xml.elements(r.body, "Object")) {
            bucket.objects().remove(Xml.text(object, "Key"));
            deleted.append("<Deleted>").append(el("Key", Xml.text(object, "Key"))).append("</Deleted>");
        }
        return Response.xml(200, deleted.append("</DeleteResult>").toString());
    }

    private Response get(Obj obj, Request r) {
        int from = 0;
        int to = obj.data().length - 1;
        String range = r.header("Range");
        if (range != null) {
            String[] bounds = range.substring("bytes=".length()).split("-", -1);
            if (bounds[0].isEmpty()) {
                from = Math.max(0, obj.data().length - Integer.parseInt(bounds[1]));
            } else {
                from = Integer.parseInt(bounds[0]);
                to = bounds[1].isEmpty() ? to : Math.min(to, Integer.parseInt(bounds[1]));
            }
            if (from > to) {
                throw new AwsException(416, "InvalidRange", "The requested range is not satisfiable");
            }
        }
        // If-Match, If-None-Match and the other conditional headers are ignored in this stub,
        // while S3 answers them with 412 or 304.
        boolean head = r.method.equals("HEAD");
        Response response = new Response(range != null ? 206 : 200, null,
                head ? null : Arrays.copyOfRange(obj.data(), from, to + 1));
        obj.headers().forEach(response::header);
        return response.header("ETag", obj.etag()).header("Accept-Ranges", "bytes")
                .header("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(obj.modified().atZone(ZoneOffset.UTC)))
                .header("Content-Range", range != null ? "bytes " + from + "-" + to + "/" + obj.data().length : null)
                .header("Content-Length", head ? to - from + 1 : null)
                .header("x-amz-tagging-count", obj.tags().isEmpty() ? null : obj.tags().size());
    }

    private Response tagging(Obj obj) {
        StringBuilder xml = new StringBuilder("<Tagging" + XMLNS + "><TagSet>");
        obj.tags().forEach((k, v) -> xml.append("<Tag>").append(el("Key", k)).append(el("Value", v)).append("</Tag>"));
        return Response.xml(200, xml.append("</TagSet></Tagging>").toString());
    }

    private Response put(String bucket, String key, Request r) throws Exception {
        String source = r.header("x-amz-copy-source");
        byte[] data = source == null ? payload(r) : copySource(source, r.header("x-amz-copy-source-range"));
        if (r.query.containsKey("partNumber")) {
            upload(r).parts().put(Integer.parseInt(r.query.get("partNumber")), data);
            String etag = etag(md5(data), "");
            return source == null ? new Response(200, null, null).header("ETag", etag)
                    : Response.xml(200, "<CopyPartResult" + XMLNS + ">" + el("ETag", etag)
                    + el("LastModified", now()) + "</CopyPartResult>");
        }
        Map<String, String> headers = kept(r);
        Map<String, String> tags = Request.parse(r.header("x-amz-tagging"));
        if (source != null) {
            Obj from = object(sourceBucket(source), sourceKey(source));
            headers = "REPLACE".equals(r.header("x-amz-metadata-directive")) ? headers : from.headers();
            tags = "REPLACE".equals(r.header("x-amz-tagging-directive")) ? tags : from.tags();
        }
        Obj obj = new Obj(data, etag(md5(data), ""), headers, tags, now());
        // A missing bucket is created on the spot here, and likewise for multipart uploads,
        // whereas S3 fails with NoSuchBucket.
        bucket(bucket, true).objects().put(key, obj);
        return source == null ? new Response(200, null, null).header("ETag", obj.etag())
                : Response.xml(200, "<CopyObjectResult" + XMLNS + ">" + el("ETag", obj.etag())
                + el("LastModified", obj.modified()) + "</CopyObjectResult>");
    }

    private Response createUpload(String bucket, String key, Request r) {
        bucket(bucket, true);
        String id = UUID.randomUUID().toString();
        uploads.put(id, new Upload(bucket, key, kept(r), Request.parse(r.header("x-amz-tagging")),
                new ConcurrentSkipListMap<>()));
        return Response.xml(200, "<InitiateMultipartUploadResult" + XMLNS + ">" + el("Bucket", bucket) + el("Key", key)
                + el("UploadId", id) + "</InitiateMultipartUploadResult>");
    }

    private Response completeUpload(String bucket, String key, Request r) throws Exception {
        Upload upload = upload(r);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ByteArrayOutputStream md5s = new ByteArrayOutputStream();
        List<Element> parts = Xml.elements(r.body, "Part");
        for (Element part : parts) {
            // This stub checks no part ETags from the request, no ascending part order and no
            // minimum part size, all of which S3 enforces.
            byte[] bytes = upload.parts().get(Integer.parseInt(Xml.text(part, "PartNumber")));
            if (bytes == null) {
                throw new AwsException(400, "InvalidPart", "One or more of the specified parts could not be found.");
            }
            data.write(bytes);
            md5s.write(md5(bytes));
        }
        uploads.remove(r.query.get("uploadId"));
        Obj obj = new Obj(data.toByteArray(), etag(md5(md5s.toByteArray()), "-" + parts.size()), upload.headers(),
                upload.tags(), now());
        bucket(bucket, true).objects().put(key, obj);
        return Response.xml(200, "<CompleteMultipartUploadResult" + XMLNS + ">" + el("Location", "/" + bucket + "/" + key)
                + el("Bucket", bucket) + el("Key", key) + el("ETag", obj.etag()) + "</CompleteMultipartUploadResult>");
    }

    private byte[] copySource(String source, String range) {
        byte[] data = object(sourceBucket(source), sourceKey(source)).data();
        if (range == null) {
            return data;
        }
        String[] bounds = range.substring("bytes=".length()).split("-");
        return Arrays.copyOfRange(data, Integer.parseInt(bounds[0]), Integer.parseInt(bounds[1]) + 1);
    }

    private static String sourceBucket(String source) {
        String path = Request.decode(source.replace("+", "%2B").replaceFirst("^/", "").replaceFirst("\\?.*", ""));
        return path.substring(0, path.indexOf('/'));
    }

    private static String sourceKey(String source) {
        String path = Request.decode(source.replace("+", "%2B").replaceFirst("^/", "").replaceFirst("\\?.*", ""));
        return path.substring(path.indexOf('/') + 1);
    }

    /** The object bytes, with an aws-chunked body (chunks signed or not, trailing checksums left out) decoded. */
    private static byte[] payload(Request r) {
        String sha = r.header("x-amz-content-sha256");
        String encoding = r.header("Content-Encoding");
        if (!(sha != null && sha.startsWith("STREAMING-") || encoding != null && encoding.contains("aws-chunked"))) {
            return r.body;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (true) {
            int eol = lineEnd(r.body, pos);
            // Chunk signatures after the semicolon are dropped without being verified, unlike S3,
            // which checks each one.
            int size = Integer.parseInt(new String(r.body, pos, eol - pos, StandardCharsets.ISO_8859_1).split(";")[0].trim(), 16);
            pos = eol + 2;
            if (size == 0) {
                break;
            }
            out.write(r.body, pos, size);
            pos += size + 2;
        }
        return out.toByteArray();
    }

    private static int lineEnd(byte[] data, int from) {
        for (int i = from; i + 1 < data.length; i++) {
            if (data[i] == '\r' && data[i + 1] == '\n') {
                return i;
            }
        }
        return data.length;
    }

    private static Map<String, String> kept(Request r) {
        Map<String, String> kept = new LinkedHashMap<>();
        r.headers().forEach((name, value) -> {
            if (name.startsWith("x-amz-meta-") || KEPT_HEADERS.contains(name)) {
                kept.put(name, name.equals("content-encoding") ? value.replaceAll("aws-chunked,?\\s*", "") : value);
            }
        });
        kept.remove("content-encoding", "");
        return kept;
    }

    private static byte[] md5(byte[] data) throws Exception {
        return MessageDigest.getInstance("MD5").digest(data);
    }

    private static String etag(byte[] md5, String suffix) {
        return "\"" + HexFormat.of().formatHex(md5) + suffix + "\"";
    }

    private static Instant now() {
        return Instant.now().truncatedTo(ChronoUnit.MILLIS);
    }
}
