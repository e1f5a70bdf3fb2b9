/*
 * Stands in for the framework's file side: the upload service (/game/upload, multipart part "file"),
 * the file host that serves kept files back (/files/<id>/<name>, with Range support), the log report
 * (/game/log) and the channel version check (/app/channel/version) with the APK it offers.
 */
package stubs;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FileServices {

    /**
     * The parameters name= and filename= are matched case-sensitively here, while MIME parameter
     * names are case-insensitive. A disposition written as Name= leaves the part's name null, so
     * upload finds no "file" part.
     */
    private static final Pattern NAME = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile(";\\s*filename=\"([^\"]*)\"");

    private final StubServer server;
    // uri -> kept file
    private final Map<String, StoredFile> files = new HashMap<String, StoredFile>();
    private final Set<String> uploaded = new HashSet<String>();
    private final List<String> logReports = new ArrayList<String>();
    private JSONObject version;

    FileServices(StubServer stub) {
        this.server = stub;
        server.route("POST", "/game/upload", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Recorded request) throws Exception {
                return StubServer.Reply.json(upload(request));
            }
        });
        server.routePrefix("GET", "/files/", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Recorded request) throws Exception {
                StoredFile file;
                synchronized (FileServices.this) {
                    file = files.get(request.path);
                }
                if (file == null) {
                    return StubServer.Reply.json(404, new JSONObject().put("result", 0).put("error_msg", "no such file"));
                }
                if (!file.sized) {
                    // a host that does not know the length: the whole body, chunked, no ranges
                    return new StubServer.Reply(200, file.contentType, file.bytes).chunked();
                }
                return serveBytes(request, file.bytes, file.contentType);
            }
        });
        server.route("POST", "/game/log", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Recorded request) throws Exception {
                String path = request.json().optString("log_file_path");
                synchronized (FileServices.this) {
                    logReports.add(path);
                    if (uploaded.contains(path)) {
                        return StubServer.Reply.json(new JSONObject().put("result", 1));
                    }
                }
                return StubServer.Reply.json(new JSONObject().put("result", 0).put("error_msg", "log_file_path names no uploaded file: " + path));
            }
        });
        server.route("GET", "/app/channel/version", new StubServer.Handler() {
            @Override
            public StubServer.Reply handle(StubServer.Recorded request) throws Exception {
                synchronized (FileServices.this) {
                    if (version != null) {
                        return StubServer.Reply.json(new JSONObject(version.toString()));
                    }
                }
                // nothing published: UpdateManager reads version 0 as nothing newer (onNoUpdate)
                return StubServer.Reply.json(new JSONObject().put("result", 1).put("latest_version_code", 0));
            }
        });
    }

    private synchronized JSONObject upload(StubServer.Recorded request) throws Exception {
        for (Part part : parseMultipart(request.body, request.header("content-type"))) {
            if ("file".equals(part.name) && part.filename != null) {
                // the SDK sends the name with a leading "/" ("/log.zip")
                String name = part.filename.substring(part.filename.lastIndexOf('/') + 1);
                String uri = keep(name.isEmpty() ? "file" : name, part.contentType, part.body);
                uploaded.add(uri);
                return new JSONObject().put("result", 1).put("cdnDomain", server.url()).put("uri", uri);
            }
        }
        return new JSONObject().put("result", 0).put("error_msg", "no file part");
    }

    private String keep(String name, String contentType, byte[] bytes) {
        String uri = "/files/" + (files.size() + 1) + "/" + name;
        files.put(uri, new StoredFile(contentType == null ? "application/octet-stream" : contentType, bytes));
        return uri;
    }

    /**
     * Offers this version at /app/channel/version and serves the APK bytes at the returned
     * download_url. pkg must be the app's package name (or empty) for the SDK to take it.
     */
    public synchronized String publishVersion(String pkg, int versionCode, String versionName, String description,
                                              boolean force, byte[] apk) {
        return publishVersion(pkg, versionCode, versionName, description, force, apk, true);
    }

    /** As above; with sized false the offer has no file_size and the APK is sent without a length. */
    public synchronized String publishVersion(String pkg, int versionCode, String versionName, String description,
                                              boolean force, byte[] apk, boolean sized) {
        String uri = keep(pkg + "_" + versionCode + ".apk", "application/vnd.android.package-archive", apk);
        files.get(uri).sized = sized;
        try {
            version = new JSONObject().put("result", 1).put("package", pkg).put("latest_version_code", versionCode)
                    .put("latest_version_name", versionName).put("description", description).put("force_update", force)
                    .put("download_url", server.url() + uri).put("file_size", sized ? (Object) apk.length : null)
                    .put("checksum", StubServer.hex("MD5", apk));
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return server.url() + uri;
    }

    /** The bytes kept at uri (as returned by the upload, e.g. "/files/1/log.zip"), or null. */
    public synchronized byte[] file(String uri) {
        StoredFile file = files.get(uri);
        return file == null ? null : file.bytes.clone();
    }

    /** Every log_file_path reported to /game/log, oldest first. */
    public synchronized List<String> logReports() {
        return new ArrayList<String>(logReports);
    }

    /** 200 with the whole body, or 206 for one "bytes=a-b" / "bytes=a-" / "bytes=-n" range. */
    private static StubServer.Reply serveBytes(StubServer.Recorded request, byte[] data, String contentType) {
        String range = request.header("range");
        int len = data.length;
        String etag = "\"" + StubServer.hex("MD5", data) + "\"";
        // Only the Range header is read here; If-Range is never checked. An HTTP server following
        // RFC 7233 sends the whole body with 200 when If-Range does not match, but here any single
        // readable range gets 206. A list of ranges gets the whole body with 200.
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] ends = range.substring("bytes=".length()).trim().split("-", 2);
            try {
                long start;
                long end;
                if (ends[0].isEmpty()) {
                    start = Math.max(0, len - Long.parseLong(ends[1]));
                    end = len - 1;
                } else {
                    start = Long.parseLong(ends[0]);
                    end = ends[1].isEmpty() ? len - 1 : Math.min(Long.parseLong(ends[1]), len - 1);
                }
                if (start >= len || start > end) {
                    return new StubServer.Reply(416, contentType, new byte[0]).header("Content-Range", "bytes */" + len);
                }
                return new StubServer.Reply(206, contentType, Arrays.copyOfRange(data, (int) start, (int) end + 1))
                        .header("Content-Range", "bytes " + start + "-" + end + "/" + len)
                        .header("Accept-Ranges", "bytes").header("ETag", etag);
            } catch (NumberFormatException e) {
                // an unreadable range is ignored: the whole body follows
            }
        }
        return new StubServer.Reply(200, contentType, data).header("Accept-Ranges", "bytes").header("ETag", etag);
    }

    private static List<Part> parseMultipart(byte[] body, String contentType) {
        List<Part> parts = new ArrayList<Part>();
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            return parts;
        }
        String boundary = contentType.substring(b + "boundary=".length()).split(";")[0].trim().replace("\"", "");
        byte[] delimiter = ("--" + boundary).getBytes(StubServer.UTF8);
        byte[] next = ("\r\n--" + boundary).getBytes(StubServer.UTF8);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            pos += delimiter.length;
            if (pos + 2 > body.length || (body[pos] == '-' && body[pos + 1] == '-')) {
                break;
            }
            // Exactly two bytes are skipped after the delimiter. RFC 2046 allows whitespace
            // between a delimiter and its CRLF, and any such padding would be read here as the
            // start of the part's header lines.
            pos += 2; // CRLF after the delimiter
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StubServer.UTF8), pos);
            int end = headerEnd < 0 ? -1 : indexOf(body, next, headerEnd + 4);
            if (end < 0) {
                break;
            }
            Part part = new Part();
            for (String line : new String(body, pos, headerEnd - pos, StubServer.UTF8).split("\r\n")) {
                int colon = line.indexOf(':');
                String name = colon < 0 ? "" : line.substring(0, colon).trim().toLowerCase();
                String value = colon < 0 ? "" : line.substring(colon + 1).trim();
                if (name.equals("content-disposition")) {
                    Matcher m = NAME.matcher(value);
                    part.name = m.find() ? m.group(1) : null;
                    m = FILENAME.matcher(value);
                    part.filename = m.find() ? m.group(1) : null;
                } else if (name.equals("content-type")) {
                    part.contentType = value;
                }
            }
            part.body = Arrays.copyOfRange(body, headerEnd + 4, end);
            parts.add(part);
            pos = end + 2; // at the next delimiter
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static final class Part {
        String name;
        String filename;
        String contentType;
        byte[] body;
    }

    private static final class StoredFile {
        final String contentType;
        final byte[] bytes;
        boolean sized = true;

        StoredFile(String contentType, byte[] bytes) {
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }
}
