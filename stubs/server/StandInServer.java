package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;

/**
 * Stands in for the app's servers (every ServerType of servers.xml, at http://127.0.0.1:8080/<ServerType>/)
 * and for the GoPro camera's web server (the camera's Wi-Fi gateway, this machine, port 8080). It serves a
 * folder of data files (stubs/server/data): a GET of a path gives the file there; a GET with ?prefix= gives
 * the S3 ListBucketResult of the files under that prefix, below the path's folder; a GET with ?p= (the
 * camera's gpMediaMetadata) gives the file at the path followed by p. What a PUT or POST sends is kept at
 * its path for the user the request carries (its token, or its form's user; in memory, the folder stays as it
 * is) and a later GET of that user reads it back, where the user has none the file; a DELETE drops the user's
 * records at and under its path. The folder's LiveDbServer files are the records of one user, its sample rider
 * (SAMPLE_RIDER): another user with none of their own reads a new account's, the user record with the address only
 * and no other records. TrailDbServer's copy_trip.php keeps the trip_id it is given for the user, a line
 * of that user's wishlist there. The sign-in service's User/SignUp and User/ResetPassword answer as done for a
 * well-formed address (and a password); a sign-up makes the new user's LiveDb record (LiveDbServer/user) from
 * its form's fields. Each request is logged as a line on standard error.
 * On https (startHttps) it also stands in for the hosts the code fixes as https literals (the ad banners'
 * host, Twitter's and Instagram's APIs), with the key of the JVM's key store (javax.net.ssl.keyStore):
 * their sign-in services, plain (a login page grants at once), and what the app posts there (see social).
 * The camera's commands (see camera) keep whether it records.
 */
public final class StandInServer {
    private static final String NS = "http://s3.amazonaws.com/doc/2006-03-01/";
    private static final String ADDRESS = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";
    /** The address of the folder's LiveDbServer/user, whose records the folder's LiveDbServer files are. */
    private static final String SAMPLE_RIDER = "rider@example.com";
    private final Path mRoot;
    private final Map<String, byte[]> mKept = new ConcurrentHashMap<>();
    private final PrintStream mLog = System.err;

    private StandInServer(Path root) {
        mRoot = root.toAbsolutePath().normalize();
    }

    /** Starts the server on 127.0.0.1 at the port (0: any free one) over the data folder. */
    public static HttpServer start(int port, File folder) throws IOException {
        StandInServer handler = new StandInServer(folder.toPath());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                handler.answer(exchange, 500, new byte[0]);
            }
        });
        server.start();
        return server;
    }

    /** Arguments: the data folder, the port (8080 when none is given) and the https port (none when none is given). */
    public static void main(String[] args) throws Exception {
        start(args.length > 1 ? Integer.parseInt(args[1]) : 8080, new File(args[0]));
        if (args.length > 2) {
            startHttps(Integer.parseInt(args[2]), new File(args[0]));
        }
    }

    /** Starts the server over https on 127.0.0.1 at the port over the data folder, with the JVM's key store. */
    public static HttpServer startHttps(int port, File folder) throws Exception {
        StandInServer handler = new StandInServer(folder.toPath());
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                handler.answer(exchange, 500, new byte[0]);
            }
        });
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        byte[] sent = read(exchange.getRequestBody());
        // what is kept is the user's: the token the request carries, or the form's user
        String user = query.getOrDefault("token", field(new String(sent, "UTF-8"), "user")) + " ";
        if (social(exchange, path, query, sent) || camera(exchange, path, query)) {
            return;
        } else if (path.endsWith("/User/SignUp")) {
            String form = new String(sent, "UTF-8");
            boolean done = field(form, "user").matches(ADDRESS) && !field(form, "password").isEmpty();
            if (done) {
                mKept.put(user + "/LiveDbServer/user", record(form, "name", "real_name", "city", "state", "club"));
            }
            done(exchange, done, "An address and a password are needed");
        } else if (path.endsWith("/User/ResetPassword")) {
            done(exchange, query.getOrDefault("email", "").matches(ADDRESS), "That is no address");
        } else if (path.endsWith("/copy_trip.php") && query.containsKey("trip_id")) {
            // the trip copied to the user's wish list: a trip_id a line, read back at the folder's wishlist
            mKept.merge(user + path.replace("copy_trip.php", "wishlist"), (query.get("trip_id") + "\n").getBytes("UTF-8"),
                    (kept, added) -> (new String(kept) + new String(added)).getBytes());
            answer(exchange, 200, Files.readAllBytes(file(path)));
        } else if (method.equals("PUT") || method.equals("POST")) {
            mKept.put(user + path, sent);
            answer(exchange, 200, new byte[0]);
        } else if (method.equals("DELETE")) {
            mKept.keySet().removeIf(key -> key.startsWith(user + path));
            answer(exchange, 200, new byte[0]);
        } else if (query.containsKey("prefix")) {
            answer(exchange, 200, listing(file(path), query.get("prefix")));
        } else {
            byte[] kept = mKept.get(user + path);
            Path file = file(path + query.getOrDefault("p", ""));
            if (kept == null && path.startsWith("/LiveDbServer/") && !user.equals(SAMPLE_RIDER + " ")) {
                // the folder's LiveDb records are its sample rider's: another user with none has a new account's, an address only
                kept = path.equals("/LiveDbServer/user") ? ("{\"email\":" + quoted(user.trim()) + "}").getBytes("UTF-8") : null;
            } else if (kept == null && file != null && Files.isRegularFile(file)) {
                kept = Files.readAllBytes(file);
            }
            answer(exchange, kept == null ? 404 : 200, kept);
        }
    }

    /** The new user's record (LiveDb's user) from the sign-up form's fields: its address and the named ones. */
    private static byte[] record(String form, String... names) throws IOException {
        StringBuilder json = new StringBuilder("{\"email\":").append(quoted(field(form, "user")));
        for (String name : names) {
            json.append(",\"").append(name).append("\":").append(quoted(field(form, name)));
        }
        return json.append("}").toString().getBytes("UTF-8");
    }

    private static String quoted(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** The file at the path in the folder; null for a path that leads out of it. */
    private Path file(String path) {
        Path file = mRoot.resolve(path.replaceFirst("^/+", "")).normalize();
        return file.startsWith(mRoot) ? file : null;
    }

    /** The value of a multipart/form-data field; "" when the form has none. */
    private static String field(String form, String name) {
        int at = form.indexOf("name=\"" + name + "\"");
        int start = at < 0 ? -1 : form.indexOf("\r\n\r\n", at) + 4;
        return start < 4 ? "" : form.substring(start, form.indexOf("\r\n", start));
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new TreeMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private void done(HttpExchange exchange, boolean success, String message) throws IOException {
        answer(exchange, 200, ("{\"success\":" + success + (success ? "" : ",\"message\":\"" + message + "\"") + "}").getBytes("UTF-8"));
    }

    /** The S3 listing of the files below the folder whose keys (paths from the folder) start with the prefix. */
    private static byte[] listing(Path folder, String prefix) throws Exception {
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder xml = new StringBuilder("<ListBucketResult xmlns=\"" + NS + "\"><Prefix>" + prefix
                + "</Prefix><MaxKeys>1000</MaxKeys><IsTruncated>false</IsTruncated>");
        TreeMap<String, Path> files = new TreeMap<>();
        if (folder != null && Files.isDirectory(folder)) {
            try (Stream<Path> walk = Files.walk(folder)) {
                walk.filter(Files::isRegularFile).forEach(file -> files.put(folder.relativize(file).toString().replace(File.separatorChar, '/'), file));
            }
        }
        for (Map.Entry<String, Path> entry : files.entrySet()) {
            if (entry.getKey().startsWith(prefix)) {
                byte[] data = Files.readAllBytes(entry.getValue());
                StringBuilder md5 = new StringBuilder();
                for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                    md5.append(String.format("%02x", b));
                }
                xml.append("<Contents><Key>").append(entry.getKey()).append("</Key><LastModified>")
                        .append(time.format(new Date(Files.getLastModifiedTime(entry.getValue()).toMillis())))
                        .append("</LastModified><ETag>\"").append(md5).append("\"</ETag><Size>").append(data.length)
                        .append("</Size><StorageClass>STANDARD</StorageClass></Contents>");
            }
        }
        return xml.append("</ListBucketResult>").toString().getBytes("UTF-8");
    }

    private void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        mLog.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + status);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, body == null || head ? -1 : body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null && !head) {
                out.write(body);
            }
        }
    }

    // The social networks' sign-in services and the camera's commands.

    /** Request token to callback, login page's verifier and access token secret granted (Twitter). */
    private final Map<String, String> mCallbacks = new ConcurrentHashMap<>();
    private final Map<String, String> mVerifiers = new ConcurrentHashMap<>();
    private final Map<String, String> mGranted = new ConcurrentHashMap<>();
    /** Login page's code to redirect address, and access token to user id (Instagram). */
    private final Map<String, String> mCodes = new ConcurrentHashMap<>();
    private final Map<String, String> mUsers = new ConcurrentHashMap<>();
    private final List<String> mStatuses = new ArrayList<>();
    private volatile boolean mRecording;

    /**
     * Twitter (OAuth 1: request token, login page that redirects to the token's callback with a
     * verifier, access token for the verifier; a status posted with an access token is kept and
     * logged) and Instagram (login page that redirects with a code, access token for the code, the
     * user's recent media: the photos of the folder's instagram/, taken evenly over the time asked).
     * Whether the request was one of theirs.
     */
    private boolean social(HttpExchange exchange, String path, Map<String, String> query, byte[] sent) throws Exception {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        Map<String, String> form = query(new String(sent, "UTF-8"));
        // OAuth values come in the Authorization header or as form fields
        Map<String, String> oauth = oauth(exchange.getRequestHeaders().getFirst("Authorization"));
        form.forEach(oauth::putIfAbsent);
        String token = oauth.getOrDefault("oauth_token", "");
        if (host.equals("api.twitter.com") && path.equals("/oauth/request_token")) {
            String requestToken = UUID.randomUUID().toString();
            mCallbacks.put(requestToken, oauth.getOrDefault("oauth_callback", "oob"));
            answer(exchange, 200, ("oauth_token=" + requestToken + "&oauth_token_secret=" + UUID.randomUUID()
                    + "&oauth_callback_confirmed=true").getBytes("UTF-8"));
        } else if (host.equals("api.twitter.com") && path.startsWith("/oauth/authenticate")) {
            String requestToken = query.getOrDefault("oauth_token", "");
            String verifier = UUID.randomUUID().toString();
            boolean known = mCallbacks.containsKey(requestToken);
            if (known) {
                mVerifiers.put(requestToken, verifier);
            }
            redirect(exchange, known ? mCallbacks.get(requestToken) + "?oauth_token=" + requestToken + "&oauth_verifier=" + verifier : null);
        } else if (host.equals("api.twitter.com") && path.equals("/oauth/access_token")) {
            boolean verified = oauth.getOrDefault("oauth_verifier", "").equals(mVerifiers.remove(token));
            String accessToken = UUID.randomUUID().toString();
            if (verified) {
                mCallbacks.remove(token);
                mGranted.put(accessToken, UUID.randomUUID().toString());
            }
            answer(exchange, verified ? 200 : 401, !verified ? new byte[0] : ("oauth_token=" + accessToken + "&oauth_token_secret="
                    + mGranted.get(accessToken) + "&user_id=1&screen_name=rider").getBytes("UTF-8"));
        } else if (host.equals("api.twitter.com") && path.equals("/1.1/statuses/update.json")) {
            String status = form.getOrDefault("status", "");
            boolean granted = mGranted.containsKey(token) && !status.isEmpty();
            int id = 0;
            synchronized (mStatuses) {
                if (granted) {
                    mStatuses.add(status);
                    id = mStatuses.size();
                    mLog.println("status " + id + ": " + status);
                }
            }
            answer(exchange, granted ? 200 : 401, !granted ? new byte[0] : ("{\"id\":" + id + ",\"text\":\""
                    + status.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}").getBytes("UTF-8"));
        } else if (host.equals("api.instagram.com") && path.startsWith("/oauth/authorize")) {
            String code = UUID.randomUUID().toString();
            String back = query.get("redirect_uri");
            if (back != null) {
                mCodes.put(code, back);
            }
            redirect(exchange, back == null ? null : back + "?code=" + code);
        } else if (host.equals("api.instagram.com") && path.equals("/oauth/access_token")) {
            String back = mCodes.remove(form.getOrDefault("code", ""));
            boolean granted = back != null && back.equals(form.get("redirect_uri"));
            String accessToken = UUID.randomUUID().toString();
            if (granted) {
                mUsers.put(accessToken, "1");
            }
            answer(exchange, granted ? 200 : 400, !granted ? new byte[0] : ("{\"access_token\":\"" + accessToken
                    + "\",\"user\":{\"id\":\"1\",\"username\":\"rider\"}}").getBytes("UTF-8"));
        } else if (host.equals("api.instagram.com") && path.startsWith("/instagram/") && file(path) != null && Files.isRegularFile(file(path))) {
            // a photo, with its type, as image hosts give it
            exchange.getResponseHeaders().set("Content-Type", URLConnection.guessContentTypeFromName(path));
            answer(exchange, 200, Files.readAllBytes(file(path)));
        } else if (host.equals("api.instagram.com") && path.matches("/v1/users/[^/]+/media/recent/?")) {
            boolean granted = path.split("/")[3].equals(mUsers.get(query.getOrDefault("access_token", "")));
            answer(exchange, granted ? 200 : 400, granted ? media(query) : new byte[0]);
        } else {
            return false;
        }
        return true;
    }

    /** The user's recent media: the photos of the folder's instagram/, taken one after another over the time asked. */
    private byte[] media(Map<String, String> query) throws Exception {
        List<Path> photos = new ArrayList<>();
        Path folder = file("/instagram");
        if (folder != null && Files.isDirectory(folder)) {
            try (Stream<Path> list = Files.list(folder)) {
                list.filter(Files::isRegularFile).sorted().forEach(photos::add);
            }
        }
        long from = Long.parseLong(query.getOrDefault("min_timestamp", "0"));
        long to = Long.parseLong(query.getOrDefault("max_timestamp", String.valueOf(from)));
        StringBuilder json = new StringBuilder("{\"data\":[");
        for (int i = 0; i < photos.size(); i++) {
            String name = photos.get(i).getFileName().toString();
            json.append(i == 0 ? "" : ",").append("{\"id\":\"").append(name).append("\",\"type\":\"image\",\"created_time\":\"")
                    .append(from + (to - from) * (i + 1) / (photos.size() + 1)).append("\",\"caption\":{\"text\":\"").append(name)
                    .append("\"},\"location\":null,\"images\":{\"standard_resolution\":{\"url\":\"https://api.instagram.com/instagram/")
                    .append(name).append("\"}}}");
        }
        return json.append("],\"pagination\":{}}").toString().getBytes("UTF-8");
    }

    /**
     * The camera's commands: /gp/record?on=1 (0) starts (stops) its recording; /gp/status is the
     * folder's gp/status (battery, minutes of video left) with whether it records; /gp/preview?on=
     * starts or stops its live stream, the file at /gp/live. Whether the request was one of these.
     */
    private boolean camera(HttpExchange exchange, String path, Map<String, String> query) throws Exception {
        if (path.equals("/gp/record") || path.equals("/gp/preview")) {
            if (path.equals("/gp/record")) {
                mRecording = "1".equals(query.get("on"));
            }
            answer(exchange, 200, new byte[0]);
        } else if (path.equals("/gp/status")) {
            answer(exchange, 200, ("recording=" + (mRecording ? 1 : 0) + "\n" + new String(Files.readAllBytes(file(path)), "UTF-8"))
                    .getBytes("UTF-8"));
        } else {
            return false;
        }
        return true;
    }

    /** The values of an OAuth Authorization header. */
    private static Map<String, String> oauth(String header) throws IOException {
        Map<String, String> values = new TreeMap<>();
        for (String pair : header == null ? new String[0] : header.replaceFirst("^OAuth\\s*", "").split(",\\s*")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(pair.substring(0, eq).trim(), URLDecoder.decode(pair.substring(eq + 1).replace("\"", ""), "UTF-8"));
            }
        }
        return values;
    }

    /** A login page that sends the browser on to the address (none: the request was refused). */
    private void redirect(HttpExchange exchange, String address) throws IOException {
        if (address != null) {
            exchange.getResponseHeaders().set("Location", address);
        }
        answer(exchange, address == null ? 403 : 302, new byte[0]);
    }
}
