// Stand-in for the OSS storage server that UploadUtil uploads to (a server that can't be had here): a small HTTP
// server on 127.0.0.1 that stores the objects put into its buckets and refuses what a storage server refuses: an
// unknown bucket, an unknown access key or security token, and a request whose signature does not match.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OssStorageServer {
    private final String accessKeyId;
    private final String accessKeySecret;
    private final String securityToken;
    private final Map<String, Map<String, byte[]>> buckets = new ConcurrentHashMap<>();
    private HttpServer http;

    public OssStorageServer(String accessKeyId, String accessKeySecret, String securityToken, String... bucketNames) {
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        this.securityToken = securityToken;
        for (String name : bucketNames) buckets.put(name, new ConcurrentHashMap<>());
    }

    /** Starts on a free port of 127.0.0.1 and returns the endpoint to give the client. */
    public String start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The stored bytes of an object, or null. */
    public byte[] object(String bucket, String key) {
        Map<String, byte[]> objects = buckets.get(bucket);
        return objects == null ? null : objects.get(key);
    }

    private void handle(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().add("x-oss-request-id", UUID.randomUUID().toString().replace("-", ""));
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            // Path style (/bucket/key), which the client uses for an IP endpoint.
            String path = exchange.getRequestURI().getRawPath().substring(1);
            int slash = path.indexOf('/');
            String bucket = slash < 0 ? path : path.substring(0, slash);
            String key = slash < 0 ? "" : java.net.URLDecoder.decode(path.substring(slash + 1), "UTF-8");
            String authorization = header(exchange, "Authorization");
            if (!authorization.startsWith("OSS " + accessKeyId + ":")) {
                error(exchange, 403, "InvalidAccessKeyId", "The OSS Access Key Id you provided does not exist in our records.");
            } else if (!securityToken.equals(header(exchange, "x-oss-security-token"))) {
                error(exchange, 403, "InvalidSecurityToken", "The security token you provided is invalid.");
            } else if (!authorization.substring(authorization.indexOf(':') + 1).equals(signature(exchange, "/" + path))) {
                error(exchange, 403, "SignatureDoesNotMatch", "The request signature we calculated does not match the signature you provided.");
            } else if (!buckets.containsKey(bucket)) {
                error(exchange, 404, "NoSuchBucket", "The specified bucket does not exist.");
            } else if ("PUT".equals(exchange.getRequestMethod()) && !key.isEmpty()) {
                buckets.get(bucket).put(key, body);
                String md5 = hex(MessageDigest.getInstance("MD5").digest(body));
                exchange.getResponseHeaders().add("ETag", "\"" + md5.toUpperCase() + "\"");
                exchange.getResponseHeaders().add("x-oss-hash-crc64ecma", Long.toUnsignedString(crc64(body)));
                reply(exchange, 200, new byte[0]);
            } else if ("GET".equals(exchange.getRequestMethod()) && buckets.get(bucket).containsKey(key)) {
                reply(exchange, 200, buckets.get(bucket).get(key));
            } else {
                error(exchange, 404, "NoSuchKey", "The specified key does not exist.");
            }
        } catch (Exception e) {
            error(exchange, 500, "InternalError", String.valueOf(e.getMessage()));
        }
    }

    /** OSS header signature: HMAC-SHA1 over verb, Content-MD5, Content-Type, Date, x-oss-* headers and resource. */
    private String signature(HttpExchange exchange, String resource) throws Exception {
        StringBuilder toSign = new StringBuilder(exchange.getRequestMethod()).append('\n')
                .append(header(exchange, "Content-MD5")).append('\n')
                .append(header(exchange, "Content-Type")).append('\n')
                .append(header(exchange, "Date")).append('\n');
        TreeMap<String, String> ossHeaders = new TreeMap<>();
        for (Map.Entry<String, java.util.List<String>> entry : exchange.getRequestHeaders().entrySet()) {
            String name = entry.getKey().toLowerCase();
            if (name.startsWith("x-oss-")) ossHeaders.put(name, entry.getValue().get(0).trim());
        }
        ossHeaders.forEach((name, value) -> toSign.append(name).append(':').append(value).append('\n'));
        toSign.append(resource);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(accessKeySecret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(toSign.toString().getBytes(StandardCharsets.UTF_8)));
    }

    private static String header(HttpExchange exchange, String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null ? "" : value;
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error>\n  <Code>" + code + "</Code>\n  <Message>"
                + message + "</Message>\n  <RequestId>" + exchange.getResponseHeaders().getFirst("x-oss-request-id")
                + "</RequestId>\n  <HostId>" + header(exchange, "Host") + "</HostId>\n</Error>\n";
        exchange.getResponseHeaders().add("Content-Type", "application/xml");
        reply(exchange, status, xml.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /** CRC-64/XZ (ECMA-182 polynomial, reflected), the checksum OSS reports for an object. */
    private static long crc64(byte[] data) {
        long crc = -1L;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xC96C5795D7870F42L : crc >>> 1;
        }
        return ~crc;
    }
}
