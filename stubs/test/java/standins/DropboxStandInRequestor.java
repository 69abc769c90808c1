// Stand-in for Dropbox's API server (unreachable here), test classpath only: a
// com.dropbox.core.http.HttpRequestor that answers the SDK's requests itself instead of sending
// them. A test sets it as DropboxClientFactory.httpRequestor, so the app's own client reaches it.
// Only files/upload is served: the bytes are stored under their Dropbox path in a local folder and
// the answer is the new file's metadata. The upload mode (add/overwrite/update) is not checked:
// every upload writes the file. Any other call is answered 400 (the SDK's BadRequestException).
package standins;

import com.dropbox.core.http.HttpRequestor;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class DropboxStandInRequestor extends HttpRequestor {

    private static final JsonFactory JSON = new JsonFactory();
    private static final int BLOCK_SIZE = 4 * 1024 * 1024;

    private final File root;
    private long revCounter = 0x1000000000L;

    /** Uploaded files are kept under root, at their Dropbox path ("/a/b.wav" is root/a/b.wav). */
    public DropboxStandInRequestor(File root) {
        this.root = root;
    }

    /** The local copy of the file stored at a Dropbox path such as "/Rec_20240101_120000.wav". */
    public File fileAt(String dropboxPath) {
        return new File(root, dropboxPath.substring(1));
    }

    @Override
    public Response doGet(String url, Iterable<Header> headers) {
        return badRequest(url);
    }

    @Override
    public Uploader startPut(String url, Iterable<Header> headers) {
        return answering(badRequest(url));
    }

    @Override
    public Uploader startPost(final String url, final Iterable<Header> headers) {
        if (!"/2/files/upload".equals(URI.create(url).getPath())) {
            return answering(badRequest(url));
        }
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        return new Uploader() {
            @Override
            public OutputStream getBody() {
                return body;
            }

            @Override
            public void close() {
            }

            @Override
            public void abort() {
            }

            @Override
            public Response finish() throws IOException {
                return store(headers, body.toByteArray());
            }
        };
    }

    private synchronized Response store(Iterable<Header> headers, byte[] content) throws IOException {
        String authorization = header(headers, "Authorization");
        // Any non-empty bearer token is accepted and its value is never checked, unlike Dropbox's
        // server, which answers 401 for a token it did not issue or that has expired or been
        // revoked.
        if (authorization == null || !authorization.startsWith("Bearer ")
                || authorization.substring(7).trim().isEmpty()) {
            return json(401, "{\"error_summary\": \"invalid_access_token/..\", "
                    + "\"error\": {\".tag\": \"invalid_access_token\"}}");
        }
        String arg = header(headers, "Dropbox-API-Arg");
        String path = arg == null ? null : stringField(arg, "path");
        if (path == null || !path.startsWith("/") || path.endsWith("/") || path.contains("/../")
                || path.endsWith("/..")) {
            return text(400, "Error in call to API function \"files/upload\": bad path " + path);
        }
        String clientModified = stringField(arg, "client_modified");

        // Paths are stored case-sensitively here, so "/A.wav" and "/a.wav" become two local files;
        // on Dropbox, paths are case-insensitive, so both name the same file.
        File target = fileAt(path);
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), content);

        String now = timestamp(new Date());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (JsonGenerator g = JSON.createGenerator(out)) {
            g.writeStartObject();
            g.writeStringField(".tag", "file");
            g.writeStringField("name", path.substring(path.lastIndexOf('/') + 1));
            g.writeStringField("id", "id:" + hex(digest("SHA-1", path.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8))).substring(0, 22));
            g.writeStringField("client_modified", clientModified != null ? clientModified : now);
            g.writeStringField("server_modified", now);
            g.writeStringField("rev", Long.toHexString(revCounter++));
            g.writeNumberField("size", content.length);
            g.writeStringField("path_lower", path.toLowerCase(Locale.ROOT));
            g.writeStringField("path_display", path);
            g.writeStringField("content_hash", contentHash(content));
            g.writeEndObject();
        }
        return json(200, out.toString("UTF-8"));
    }

    /** Dropbox's content hash: SHA-256 over the SHA-256 digests of each 4 MiB block. */
    private static String contentHash(byte[] content) {
        ByteArrayOutputStream blockDigests = new ByteArrayOutputStream();
        for (int start = 0; start < content.length; start += BLOCK_SIZE) {
            int end = Math.min(content.length, start + BLOCK_SIZE);
            byte[] block = new byte[end - start];
            System.arraycopy(content, start, block, 0, block.length);
            blockDigests.write(digest("SHA-256", block), 0, 32);
        }
        return hex(digest("SHA-256", blockDigests.toByteArray()));
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static String timestamp(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static String header(Iterable<Header> headers, String name) {
        for (Header header : headers) {
            if (header.getKey().equalsIgnoreCase(name)) {
                return header.getValue();
            }
        }
        return null;
    }

    /** A top-level string field of a JSON object, or null. */
    private static String stringField(String json, String name) throws IOException {
        try (JsonParser p = JSON.createParser(json)) {
            if (p.nextToken() != JsonToken.START_OBJECT) {
                return null;
            }
            while (p.nextToken() == JsonToken.FIELD_NAME) {
                String field = p.getCurrentName();
                JsonToken value = p.nextToken();
                if (field.equals(name) && value == JsonToken.VALUE_STRING) {
                    return p.getText();
                }
                p.skipChildren();
            }
        }
        return null;
    }

    private static Response badRequest(String url) {
        return text(400, "Unknown API function: \"" + URI.create(url).getPath() + "\"");
    }

    private static Response json(int status, String body) {
        return response(status, "application/json", body);
    }

    private static Response text(int status, String body) {
        return response(status, "text/plain; charset=utf-8", body);
    }

    private static Response response(int status, String contentType, String body) {
        Map<String, List<String>> headers = new HashMap<>();
        headers.put("Content-Type", Collections.singletonList(contentType));
        return new Response(status, new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)), headers);
    }

    /** An uploader for a call that is refused whatever its body. */
    private static Uploader answering(final Response response) {
        final ByteArrayOutputStream ignored = new ByteArrayOutputStream();
        return new Uploader() {
            @Override
            public OutputStream getBody() {
                return ignored;
            }

            @Override
            public void close() {
            }

            @Override
            public void abort() {
            }

            @Override
            public Response finish() {
                return response;
            }
        };
    }
}
