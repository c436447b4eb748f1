/*
 * Stands in for Amazon S3 as the app's AWS SDK (AmazonS3Client + TransferUtility) uses it: path-style
 * PUT, GET and HEAD of objects (https://127.0.0.1:8766/<bucket>/<key>), kept in memory. The SDK reaches
 * it through the regions override file data/aws-regions.xml.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import javax.net.ssl.SSLContext;

/**
 * Objects are keyed "bucket/key". A PUT answers with the ETag S3 gives a single-part upload (the hex
 * MD5 of the stored bytes), which the SDK compares with its own digest. Reads need no credentials,
 * like the public URLs the app builds with getUrl; writes need a signed request.
 */
final class S3StandIn {

    /** One stored object. */
    private static final class StoredObject {
        final byte[] data;
        final String contentType;
        final String etag;
        final Date lastModified;

        StoredObject(byte[] data, String contentType, String etag) {
            this.data = data;
            this.contentType = contentType;
            this.etag = etag;
            this.lastModified = new Date();
        }
    }

    private final HttpsServer server;
    /** The buckets of the backend's data ("_s3_buckets") as they are at each request. */
    private final Supplier<Collection<String>> buckets;
    private final Map<String, StoredObject> objects = new ConcurrentHashMap<>();

    S3StandIn(InetSocketAddress address, SSLContext tls, Supplier<Collection<String>> buckets) throws IOException {
        this.buckets = buckets;
        server = HttpsServer.create(address, 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newFixedThreadPool(4, StandIns.daemons("s3")));
        server.createContext("/", this::handle);
    }

    void start() {
        server.start();
    }

    void clear() {
        objects.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = URLDecoder.decode(exchange.getRequestURI().getRawPath().replace("+", "%2B"), "UTF-8");
            int slash = path.indexOf('/', 1);
            String bucket = slash < 0 ? path.substring(1) : path.substring(1, slash);
            String key = slash < 0 ? "" : path.substring(slash + 1);
            String method = exchange.getRequestMethod();

            if(!buckets.get().contains(bucket)){
                error(exchange, 404, "NoSuchBucket", "The specified bucket does not exist");
            }else if(key.isEmpty()){
                // Any request without an object key, such as a GET of a bucket, gets 501 here,
                // unlike S3, which answers a GET of a bucket with a listing of its objects.
                error(exchange, 501, "NotImplemented", "Only object requests are served here");
            }else if(method.equals("PUT")){
                put(exchange, bucket + "/" + key);
            }else if(method.equals("GET") || method.equals("HEAD")){
                get(exchange, bucket + "/" + key, method.equals("HEAD"));
            }else if(method.equals("DELETE")){
                objects.remove(bucket + "/" + key);
                exchange.sendResponseHeaders(204, -1);
            }else{
                error(exchange, 405, "MethodNotAllowed", "The specified method is not allowed against this resource");
            }
        } finally {
            exchange.close();
        }
    }

    private void put(HttpExchange exchange, String name) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        // Only the presence of an Authorization header is checked here, and its signature is
        // ignored; S3 verifies the signature and refuses a wrong one with 403
        // SignatureDoesNotMatch.
        if(authorization==null || authorization.isEmpty()){
            error(exchange, 403, "AccessDenied", "Anonymous users cannot upload");
            return;
        }
        byte[] body = readAll(exchange.getRequestBody());
        String sha = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
        String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
        if((sha!=null && sha.startsWith("STREAMING-")) || (encoding!=null && encoding.contains("aws-chunked"))){
            // The chunk signatures are dropped unchecked here, whereas S3 verifies each chunk's
            // signature against the seed signature.
            body = decodeAwsChunked(body);
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String etag = md5Hex(body);
        String contentMd5 = exchange.getRequestHeaders().getFirst("Content-MD5");
        if(contentMd5!=null && !contentMd5.equals(Base64.getEncoder().encodeToString(hexBytes(etag)))){
            error(exchange, 400, "BadDigest", "The Content-MD5 you specified did not match what we received.");
            return;
        }
        objects.put(name, new StoredObject(body, contentType == null ? "binary/octet-stream" : contentType, etag));
        exchange.getResponseHeaders().set("ETag", "\"" + etag + "\"");
        exchange.sendResponseHeaders(200, -1);
    }

    private void get(HttpExchange exchange, String name, boolean headOnly) throws IOException {
        StoredObject object = objects.get(name);
        if(object==null){
            if(headOnly){
                exchange.sendResponseHeaders(404, -1);
            }else{
                error(exchange, 404, "NoSuchKey", "The specified key does not exist.");
            }
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", object.contentType);
        exchange.getResponseHeaders().set("ETag", "\"" + object.etag + "\"");
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        exchange.getResponseHeaders().set("Last-Modified", format.format(object.lastModified));
        if(headOnly){
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(object.data.length));
            exchange.sendResponseHeaders(200, -1);
        }else{
            // A Range header is ignored here and the whole object always comes back with 200,
            // unlike S3, which answers a satisfiable range with 206 Partial Content and only those
            // bytes.
            exchange.sendResponseHeaders(200, object.data.length == 0 ? -1 : object.data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(object.data);
            }
        }
    }

    /**
     * A streaming-signed body is a series of "<hex size>;chunk-signature=<sig>\r\n<data>\r\n" ending
     * with a chunk of size 0; the object is the concatenated data.
     */
    private static byte[] decodeAwsChunked(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < body.length) {
            int lineEnd = pos;
            while (lineEnd + 1 < body.length && !(body[lineEnd] == '\r' && body[lineEnd + 1] == '\n')) {
                lineEnd++;
            }
            String header = new String(body, pos, lineEnd - pos, StandardCharsets.US_ASCII);
            int semicolon = header.indexOf(';');
            int size = Integer.parseInt(semicolon < 0 ? header.trim() : header.substring(0, semicolon).trim(), 16);
            if(size==0){
                break;
            }
            out.write(body, lineEnd + 2, size);
            pos = lineEnd + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        byte[] xml = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
                + "</Message><Resource>" + exchange.getRequestURI().getRawPath() + "</Resource><RequestId>"
                + Long.toHexString(System.nanoTime()) + "</RequestId></Error>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        if(exchange.getRequestMethod().equals("HEAD")){
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, xml.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(xml);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static byte[] hexBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for(int i=0;i<bytes.length;i++){
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    private static String md5Hex(byte[] data) {
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("MD5").digest(data);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        StringBuilder sb = new StringBuilder();
        for(byte b : digest){
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
