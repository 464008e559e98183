/*
 * Stand-in for the app's two servers, which cannot be reached here: the remote song base
 * (DbHelper.DB_REMOTE: db.php, dbl.php, dbu.php) and the update server (Update.siteUrl: amnote.apk
 * with its Last-Modified header). One plain-HTTP server on 127.0.0.1 answers both, computing every
 * answer from songs.txt beside this file and from what dbu.php receives (kept in memory).
 *
 * Start: java stubs/AmNoteServer.java [port]   (port 0 or none: a free one; the URL is printed)
 * Point the app at it with -Damnote.remote=<url> -Damnote.site=<url>.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.regex.Pattern;

public class AmNoteServer {
    record Category(long id, String name) {}
    record Song(long id, long categoryId, String name, String content) {}

    private final List<Category> categories = new ArrayList<>();
    private final List<Song> songs = new ArrayList<>();
    private final HttpServer server;
    /** The time amnote.apk was last modified, sent as its Last-Modified header. */
    public volatile long apkModified = System.currentTimeMillis();

    public AmNoteServer(Path data, int port) throws IOException {
        Song song = null;
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (line.startsWith("#")) continue;
            if (line.startsWith("== ")) {
                category(line.substring(3));
            } else if (line.startsWith("-- ")) {
                song = addSong(categories.get(categories.size() - 1).id(), line.substring(3), "");
            } else if (song != null) {
                songs.remove(song);
                song = addSong(song.categoryId(), song.name(), song.content().isEmpty() ? line : song.content() + "\n" + line);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL both app settings point at. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/amnote/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<String> songNames(String categoryName) {
        List<String> names = new ArrayList<>();
        for (Song s : songs) if (categoryName(s).equals(categoryName)) names.add(s.name());
        return names;
    }

    private synchronized Category category(String name) {
        for (Category c : categories) if (c.name().equals(name)) return c;
        Category c = new Category(categories.size() + 1, name);
        categories.add(c);
        return c;
    }

    private synchronized Song addSong(long categoryId, String name, String content) {
        long id = songs.stream().mapToLong(Song::id).max().orElse(0) + 1;
        Song s = new Song(id, categoryId, name, content);
        songs.add(s);
        return s;
    }

    private String categoryName(Song s) {
        return categories.stream().filter(c -> c.id() == s.categoryId()).findFirst().map(Category::name).orElse("");
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        if ("POST".equals(ex.getRequestMethod())) {
            q.putAll(query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        if (path.endsWith("/amnote.apk")) {
            SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
            http.setTimeZone(TimeZone.getTimeZone("GMT"));
            ex.getResponseHeaders().set("Last-Modified", http.format(new Date(apkModified)));
            send(ex, 200, "application/vnd.android.package-archive", "stand-in apk".getBytes());
        } else if (path.endsWith("/dbu.php") && "POST".equals(ex.getRequestMethod())) {
            String name = q.getOrDefault("name", ""), category = q.getOrDefault("category", "");
            if (name.isEmpty() || category.isEmpty()) {
                send(ex, 400, "text/plain; charset=utf-8", "name and category are needed".getBytes(StandardCharsets.UTF_8));
                return;
            }
            addSong(category(category).id(), name, q.getOrDefault("content", ""));
            send(ex, 200, "text/plain; charset=utf-8", ("Сохранено: " + name).getBytes(StandardCharsets.UTF_8));
        } else if (path.endsWith("/dbl.php")) {
            TreeSet<String> letters = new TreeSet<>();
            for (Category c : categories) letters.add(c.name().substring(0, 1).toUpperCase());
            json(ex, "[" + String.join(",", letters.stream().map(AmNoteServer::str).toList()) + "]");
        } else if (path.endsWith("/db.php")) {
            json(ex, db(q));
        } else {
            send(ex, 404, "text/plain", "not found".getBytes());
        }
    }

    private String db(Map<String, String> q) {
        List<String> rows = new ArrayList<>();
        if (q.containsKey("nid")) {
            long id = Long.parseLong(q.get("nid"));
            for (Song s : songs) if (s.id() == id) rows.add(full(s));
        } else if (q.containsKey("cid")) {
            long id = Long.parseLong(q.get("cid"));
            for (Song s : songs) {
                if (s.categoryId() != id) continue;
                rows.add(q.containsKey("full") ? full(s) : row(3, s.id(), s.name()));
            }
        } else {
            String f = q.getOrDefault("f", "");
            if (f.isEmpty()) {
                for (int i = songs.size() - 1; i >= 0 && rows.size() < 20; i--) rows.add(row(3, songs.get(i).id(), songs.get(i).name()));
            } else {
                Pattern like = like(f + "%");
                for (Category c : categories) if (like.matcher(c.name()).matches()) rows.add(row(2, c.id(), c.name()));
                if (f.length() > 1) {
                    for (Song s : songs) if (like.matcher(s.name()).matches()) rows.add(row(3, s.id(), s.name()));
                }
            }
        }
        return "[" + String.join(",", rows) + "]";
    }

    /** SQL LIKE without case: % is any run of characters, _ one character. */
    private static Pattern like(String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char ch : pattern.toCharArray()) {
            regex.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL);
    }

    private String row(int type, long id, String name) {
        return "{\"type\":" + type + ",\"id\":" + id + ",\"name\":" + str(name) + "}";
    }

    private String full(Song s) {
        return "{\"id\":" + s.id() + ",\"name\":" + str(s.name()) + ",\"content\":" + str(s.content())
                + ",\"cname\":" + str(categoryName(s)) + "}";
    }

    private static String str(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') out.append('\\').append(ch);
            else if (ch < 0x20) out.append(String.format("\\u%04x", (int) ch));
            else out.append(ch);
        }
        return out.append('"').toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(decode(key), decode(value));
        }
        return q;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static void json(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        AmNoteServer server = new AmNoteServer(Path.of("stubs", "songs.txt"), args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("AmNote stand-in server: " + server.url());
    }
}
