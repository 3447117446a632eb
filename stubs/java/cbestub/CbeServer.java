// Stand-in for the school's CBE exam server, written for the app's tests and tries, not the real server.
package cbestub;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;

/**
 * Answers the app's POST / requests (form fields State, Status, Session, Data) with the
 * AndroidDataProtocol envelope. Data comes from data.json; sessions and sittings live in memory.
 */
public class CbeServer {
    static final Gson G = new GsonBuilder().disableHtmlEscaping().create();
    static Db db;
    static int port;
    static final Map<String, Sess> sessions = new HashMap<>();
    private static HttpServer server;

    /** A logged-in client: the session text sent to it and its user. */
    static class Sess {
        String json;
        Db.User u;
        long ping;
        boolean siswa() { return "siswa".equalsIgnoreCase(u.type); }
    }

    /** A refusal: Status -1 with this message as Data. */
    static class No extends RuntimeException {
        No(String m) { super(m); }
    }

    public static void main(String[] args) throws Exception {
        start("127.0.0.1", 8104);
        System.out.println("CBE stand-in listening on 127.0.0.1:8104");
        Thread.currentThread().join();
    }

    /** Starts once per JVM: a copy of this class in another class loader (e.g. a Robolectric sandbox) sees the flag and does nothing. */
    public static synchronized void start(String host, int p) {
        if (server != null || System.getProperty("cbestub.port." + p) != null) return;
        try {
            System.setProperty("java.awt.headless", "true");
            db = Db.load();
            port = p;
            server = HttpServer.create(new InetSocketAddress(host, p), 50);
            server.createContext("/", CbeServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "cbestub");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            System.setProperty("cbestub.port." + p, host);
        } catch (IOException e) {
            server = null;
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        System.clearProperty("cbestub.port." + port);
        server = null;
        synchronized (CbeServer.class) { sessions.clear(); Exams.sittings.clear(); }
    }

    static void handle(HttpExchange x) throws IOException {
        Map<String, String> f = new HashMap<>();
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), status = "1", data;
        String[] sess = {""};
        synchronized (CbeServer.class) {
            try {
                for (String kv : body.split("&")) {
                    int i = kv.indexOf('=');
                    if (i > 0) f.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
                }
                sess[0] = f.getOrDefault("Session", "");
                Object r = dispatch(f.getOrDefault("State", ""), sess, f.getOrDefault("Data", ""));
                data = r instanceof String ? (String) r : G.toJson(r);
            } catch (No e) {
                status = "-1";
                data = e.getMessage();
            } catch (Throwable e) {
                status = "-1";
                data = "Permintaan tidak valid: " + e;
            }
        }
        Map<String, String> env = new LinkedHashMap<>();
        env.put("State", f.getOrDefault("State", ""));
        env.put("Session", sess[0]);
        env.put("Checksum", md5(data));
        env.put("Data", data);
        env.put("Status", status);
        byte[] b = G.toJson(env).getBytes(StandardCharsets.UTF_8);
        // A test sets cbestub.broken to a State: the next reply to it is a proxy's text page, not the envelope.
        if (env.get("State").equals(System.getProperty("cbestub.broken"))) {
            System.clearProperty("cbestub.broken");
            b = "502 Bad Gateway".getBytes(StandardCharsets.UTF_8);
        }
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(200, b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }

    /** sess[0] is the request's session text and becomes the reply's. */
    static Object dispatch(String state, String[] sess, String data) {
        int st;
        try { st = Integer.parseInt(state.trim()); } catch (NumberFormatException e) { throw new No("State tidak dikenal: " + state); }
        JsonObject s = obj(sess[0]);
        if (st == 100 || st == 519) {
            Db.User u = db.user(str(s, "UserId"));
            if (u == null || !u.password.equals(str(s, "UserPassword"))) throw new No("User atau password salah");
            if (st == 519) {
                int n = 0;
                for (Iterator<Sess> it = sessions.values().iterator(); it.hasNext(); )
                    if (it.next().u == u) { it.remove(); n++; }
                return n + " koneksi dihapus";
            }
            return connect(u, s, sess);
        }
        Sess ss = sessions.get(str(s, "SessionId"));
        if (st == 101) {
            sessions.remove(str(s, "SessionId"));
            return "Logout";
        }
        if (ss == null) throw new No("Sesi tidak dikenal, silakan login kembali");
        sess[0] = ss.json;
        switch (st) {
            case 102: return fmt(new Date());
            case 205: ss.ping = System.currentTimeMillis(); return fmt(new Date());
            case 503: return String.valueOf(db.testConnAllowed);
            case 502: return String.valueOf(data.length());
            default: return Exams.handle(st, ss, obj(data));
        }
    }

    static Object connect(Db.User u, JsonObject req, String[] sess) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("SessionId", UUID.randomUUID().toString().replace("-", ""));
        m.put("UserId", u.id.toUpperCase());
        m.put("UserPassword", u.password);
        m.put("UserName", u.name);
        m.put("UserType", u.type);
        m.put("UserDept", u.dept);
        m.put("LocalIp", str(req, "LocalIp"));
        m.put("ClientType", 2);
        m.put("AndroidVersion", str(req, "AndroidVersion"));
        m.put("AppCompVersion", str(req, "AppCompVersion"));
        m.put("LoginTime", fmt(new Date()));
        m.put("Mode", 1);
        m.put("Info", u.dbid);
        Sess ss = new Sess();
        ss.u = u;
        ss.json = sess[0] = G.toJson(m);
        ss.ping = System.currentTimeMillis();
        sessions.put((String) m.get("SessionId"), ss);
        return Exams.m("Welcome", db.announcement, "DataPort", String.valueOf(port), "UserPict", "");
    }

    static JsonObject obj(String t) {
        t = t == null ? "" : t.trim();
        return t.startsWith("{") ? JsonParser.parseString(t).getAsJsonObject() : new JsonObject();
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static int num(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    static String fmt(Date d) { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d); }

    static Date parse(String s) {
        try { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s); } catch (Exception e) { throw new No("Tanggal salah: " + s); }
    }

    static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** The app's DateUtil.DateToMinute, copied: the month's own days are included in the sum. */
    static long minute(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        int y = c.get(Calendar.YEAR), mo = c.get(Calendar.MONTH) + 1;
        long z = c.get(Calendar.MINUTE) + c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.DAY_OF_MONTH) * 1440;
        for (int k = 1; k <= mo; k++) z += (k == 2 ? (y % 4 == 0 ? 29 : 28) : k == 4 || k == 6 || k == 9 || k == 11 ? 30 : 31) * 1440;
        return z + ((y / 4) * 366L + (y - y / 4) * 365L) * 1440;
    }
}
