/*
 * Stand-in for the app's backend server (Consts.host), which can't be had here: the JSON API the
 * netapi classes call, kept in memory, with an SMS-gateway stand-in, the image upload the app's
 * Uploader stand-in uses, and file hosting for uploads, placeholder avatars and the update APK.
 */
package stubserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class StubServer {
    public static void main(String[] args) throws Exception {
        System.out.println(start().url());
        Thread.currentThread().join();
    }

    public static StubServer start() throws IOException {
        return new StubServer();
    }

    interface Handler { Object on(Req r); }

    static class Fail extends RuntimeException {
        final int code;
        Fail(int code) { this(code, ""); }
        Fail(int code, String msg) { super(msg, null, false, false); this.code = code; }
    }

    static class Province { long pid; String pname; }
    static class College { int id; String name; long pid; String city; double lon, lat; String img; List<String> departments; }
    static class Topic { long tid; String tn, intro; long time; transient User creator;
        transient Set<User> fans = new HashSet<>(), reports = new HashSet<>(); }
    static class Seed { List<Province> provinces; List<College> colleges; List<Topic> topics; }

    static class Ident { int cid, state; String cName, campus, image, message; }
    static class User {
        int id, cid, did, sex = -1; String phone, pwd, pushPid, pushCid; boolean cm, pushOn = true; Ident ident;
        Set<Integer> near = new HashSet<>(), fCols = new LinkedHashSet<>(); Set<Long> fTops = new LinkedHashSet<>();
        Set<String> contacts = new HashSet<>(); List<Note> notes = new ArrayList<>();
    }
    static class Note { int type; boolean readed; long timestamp; String msg, content, resource; long nid; int floor; transient boolean sent; }
    static class Post {
        long nid, time, rt, tid; User author; String content, img, city, shareId; int ctype, bg, cid, did, sex, shares; boolean deleted;
        Set<User> likes = new LinkedHashSet<>(), reports = new HashSet<>(); List<Cmt> cmts = new ArrayList<>(); List<User> anon = new ArrayList<>();
    }
    static class Cmt { int floor, rFloor; User u; String content, position; long time; boolean removed; Set<User> reports = new HashSet<>(); }
    static class Msg { int alias; String content; long time; }
    static class Sess { String cid; long nid; int toFloor; User a, b; List<Msg> msgs = new ArrayList<>();
        Map<User, Integer> seen = new HashMap<>(); Set<User> blocked = new HashSet<>(), reports = new HashSet<>(); }

    class Req {
        final Map<String, String> p; final byte[] body; User u; String sid, cookie;
        Req(Map<String, String> p, byte[] body) { this.p = p; this.body = body; }
        String s(String k) { String v = p.get(k); if (v == null) throw new Fail(201); return v; }
        String o(String k) { String v = p.get(k); return v == null || v.trim().isEmpty() || v.equals("null") ? null : v.trim(); }
        long l(String k) { try { return Long.parseLong(s(k).trim()); } catch (NumberFormatException e) { throw new Fail(201); } }
        int i(String k) { return (int) l(k); }
    }

    private static final String[] CHANNELS = {"gw1", "gw2", "gw3"};
    private static final long DAY = 86400000L;
    private static final Set<String> OPEN = new HashSet<>(Arrays.asList("/user/code", "/user/lor", "/user/login",
            "/user/ral", "/tp/lor", "/cdn/upload", "/info/latest/status", "/info/latest"));

    private final Gson gson = new Gson();
    private final Random rnd = new Random();
    private final HttpServer http;
    private final String url;
    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String[]> policies = new HashMap<>();
    private final Map<String, byte[]> files = Collections.synchronizedMap(new HashMap<>());
    private final List<Province> provinces;
    private final Map<Integer, College> colleges = new LinkedHashMap<>();
    private final Map<Long, Topic> topics = new LinkedHashMap<>();
    private final List<Post> posts = new ArrayList<>();
    private final List<Sess> pms = new ArrayList<>();
    private final List<Note> broadcasts = new ArrayList<>();
    private final List<String> feedback = new ArrayList<>();
    private final List<Integer> nps = new ArrayList<>();
    private long nextId = 1;
    private int versionCode;
    private String versionName = "";

    private StubServer() throws IOException {
        Seed seed = gson.fromJson(new InputStreamReader(StubServer.class.getResourceAsStream("seed.json"),
                StandardCharsets.UTF_8), Seed.class);
        provinces = seed.provinces;
        for (College c : seed.colleges) colleges.put(c.id, c);
        for (Topic t : seed.topics) { topics.put(t.tid, t); t.time = System.currentTimeMillis(); nextId = Math.max(nextId, t.tid + 1); }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        url = "http://127.0.0.1:" + http.getAddress().getPort();
        for (College c : colleges.values()) if (c.img == null) c.img = url + "/img/c" + c.id + ".png";
        routes();
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; }));
        http.start();
    }

    // ---- API for tests ----

    public String url() { return url; }

    public void stop() { http.stop(0); }

    public synchronized String smsCode(String phone) { return codes.get(phone); }

    public synchronized List<String> feedback() { return new ArrayList<>(feedback); }

    public synchronized List<Integer> nps() { return new ArrayList<>(nps); }

    /** The phone numbers in the user's address book (the friends of the friend circle). */
    public synchronized void addContacts(String phone, String... phones) { users.get(phone).contacts.addAll(Arrays.asList(phones)); }

    /** The user's live posts, newest first: nid, content, img, city, ctype, tid. */
    public synchronized List<Map<String, Object>> posts(String phone) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Post p : posts) if (!p.deleted && p.author == users.get(phone))
            l.add(0, m("nid", p.nid, "content", p.content, "img", p.img, "city", p.city, "ctype", p.ctype, "tid", p.tid));
        return l;
    }

    /** The "city" the newest post was sent with, or null. */
    public synchronized String lastPostCity() { return posts.isEmpty() ? null : posts.get(posts.size() - 1).city; }

    /** "pid,channelId" bound through /push/bind (just the pid when only open/closePush has set it), or null. */
    public synchronized String pushBind(String phone) {
        User u = users.get(phone);
        return u == null || u.pushPid == null ? null : u.pushPid + (u.pushCid == null ? "" : "," + u.pushCid);
    }

    /** Whether the user holds a session (logged in through the app, not yet logged out). */
    public synchronized boolean loggedIn(String phone) { return sessions.containsValue(users.get(phone)); }

    /** The post's share id once /news/shareInfo gave one out (else null), and how often it was shared. */
    public synchronized String shareId(long nid) { for (Post p : posts) if (p.nid == nid) return p.shareId; return null; }

    public synchronized int shares(long nid) { for (Post p : posts) if (p.nid == nid) return p.shares; return 0; }

    public synchronized boolean pushOpen(String phone) { User u = users.get(phone); return u != null && u.pushOn; }

    public synchronized void setLatestVersion(int code, String name, byte[] apk) {
        versionCode = code;
        versionName = name;
        files.put("update-" + code + ".apk", apk);
    }

    /** status 1..5 as in UserUtil; collegeId is used for status 1, 2 and as the requested college for 3, 4. */
    public synchronized void createUser(String phone, String md5pwd, int status, int collegeId) {
        User u = newUser(phone, md5pwd);
        College c = colleges.get(collegeId);
        if (status <= 2) { u.cid = collegeId; u.near.add(collegeId); }
        if (status == 1) { u.did = collegeId * 1000 + 1; u.sex = 1; }
        if (status == 3 || status == 4) {
            u.ident = new Ident(); u.ident.cid = collegeId; u.ident.cName = c == null ? null : c.name;
            u.ident.state = status == 4 ? 0 : 2;
        }
    }

    public synchronized void setCanChangeCollege(String phone, boolean cm) { users.get(phone).cm = cm; }

    /** Approves the user's pending identity request: the requested college becomes theirs. */
    public synchronized void approveIdentity(String phone) {
        User u = users.get(phone);
        College c = u.ident.cid != 0 ? colleges.get(u.ident.cid) : byName(u.ident.cName);
        if (c == null) throw new IllegalStateException("no such college: " + u.ident.cName);
        u.ident.state = 1; u.ident.message = "已通过"; u.cid = c.id; u.did = 0; u.near.add(c.id);
        note(u, 1, "学校验证已通过", c.name, 0, 0);
    }

    public synchronized void refuseIdentity(String phone, String message) {
        User u = users.get(phone);
        u.ident.state = 2; u.ident.message = message;
        note(u, 1, "学校验证未通过", message, 0, 0);
    }

    /** A type 0 message-center broadcast, shown to every user. */
    public synchronized void broadcast(String msg, String content, String resource) {
        Note n = new Note(); n.msg = msg; n.content = content; n.resource = resource; n.timestamp = System.currentTimeMillis();
        broadcasts.add(n);
    }

    /** Whether that user has reported the private-message session cid. */
    public synchronized boolean pmReported(String cid, String phone) { return sess(cid, users.get(phone)).reports.contains(users.get(phone)); }

    /** Calls an endpoint as that (existing) user, params as key, value pairs; returns the reply JSON. */
    public synchronized String callAs(String phone, String path, String... kv) {
        Map<String, String> p = new HashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) p.put(kv[i], kv[i + 1]);
        Req r = new Req(p, new byte[0]);
        r.u = users.get(phone);
        if (r.u == null) throw new IllegalArgumentException("no user " + phone);
        return gson.toJson(run(routes.get(path), r));
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/") || path.startsWith("/img/")) { serveFile(ex, path); return; }
            Handler h = routes.get(path);
            if (h == null) { reply(ex, 404, "text/plain", new byte[0]); return; }
            Map<String, String> p = new HashMap<>();
            parse(ex.getRequestURI().getRawQuery(), p);
            byte[] body = ex.getRequestBody().readAllBytes();
            if (!path.equals("/cdn/upload")) parse(new String(body, StandardCharsets.UTF_8), p);
            Req r = new Req(p, body);
            Map<String, Object> env;
            synchronized (this) {
                env = OPEN.contains(path) ? run(h, r) : authed(ex, h, r);
            }
            if (r.cookie != null) ex.getResponseHeaders().add("Set-Cookie", r.cookie);
            reply(ex, 200, "application/json; charset=utf-8", gson.toJson(env).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private Map<String, Object> authed(HttpExchange ex, Handler h, Req r) {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        Matcher m = cookie == null ? null : Pattern.compile("(?:^|[;\\s])sid=([^;\\s]+)").matcher(cookie);
        if (m == null || !m.find()) return envelope(104, "", null);
        r.sid = m.group(1);
        r.u = sessions.get(r.sid);
        return r.u == null ? envelope(105, "", null) : run(h, r);
    }

    private Map<String, Object> run(Handler h, Req r) {
        try {
            return envelope(0, "", h.on(r));
        } catch (Fail f) {
            return envelope(f.code, f.getMessage(), null);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return envelope(301, String.valueOf(e), null);
        }
    }

    private static Map<String, Object> envelope(int code, String msg, Object data) {
        return m("code", code, "msg", msg, "data", data == null ? new HashMap<>() : data);
    }

    private static void parse(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int eq = kv.indexOf('=');
            if (eq <= 0) continue;
            into.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private void serveFile(HttpExchange ex, String path) throws IOException {
        String name = path.substring(path.indexOf('/', 1) + 1);
        byte[] b = path.startsWith("/img/") ? placeholder(name) : files.get(name);
        if (b == null) { reply(ex, 404, "text/plain", new byte[0]); return; }
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".apk")
                ? "application/vnd.android.package-archive" : "image/jpeg";
        reply(ex, 200, type, b);
    }

    private byte[] placeholder(String name) throws IOException {
        byte[] b = files.get("img/" + name);
        if (b == null) {
            BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = img.getGraphics();
            g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.45f, 0.85f));
            g.fillRect(0, 0, 96, 96);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            files.put("img/" + name, b = out.toByteArray());
        }
        return b;
    }

    // ---- helpers ----

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    private String hex(int bytes) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < bytes; i++) b.append(String.format("%02x", rnd.nextInt(256)));
        return b.toString();
    }

    private User newUser(String key, String pwd) {
        User u = new User();
        u.id = users.size() + 1; u.phone = key; u.pwd = pwd;
        users.put(key, u);
        return u;
    }

    private static int status(User u) {
        if (u.ident != null && u.ident.state == 0) return 4;
        if (u.ident != null && u.ident.state == 2) return 3;
        if (u.cid == 0) return 5;
        return u.did == 0 || u.sex < 0 ? 2 : 1;
    }

    private Map<String, Object> login(Req r, User u) {
        String token = hex(16);
        sessions.put(token, u);
        r.cookie = "sid=" + token + "; Path=/";
        return m("token", token, "status", status(u));
    }

    private String phone(Req r) {
        String ph = r.s("name").trim();
        if (!ph.matches("1\\d{10}")) throw new Fail(101);
        return ph;
    }

    private void checkCode(String phone, String code) {
        if (!code.equals(codes.get(phone))) throw new Fail(103);
        codes.remove(phone);
    }

    private College college(long id) {
        College c = colleges.get((int) id);
        if (c == null) throw new Fail(201);
        return c;
    }

    private College byName(String name) {
        for (College c : colleges.values()) if (c.name.equals(name)) return c;
        return null;
    }

    private static String deptName(College c, int did) {
        int i = c == null ? -1 : did - c.id * 1000 - 1;
        return i >= 0 && i < c.departments.size() ? c.departments.get(i) : null;
    }

    private List<Object> depts(College c) {
        List<Object> l = new ArrayList<>();
        for (int i = 0; i < c.departments.size(); i++)
            l.add(m("departmentId", c.id * 1000 + i + 1, "departmentName", c.departments.get(i)));
        return l;
    }

    private static Object col(College c) { return m("collegeId", c.id, "collegeName", c.name, "img", c.img); }

    private static List<Object> cols(Collection<College> cs) { return cs.stream().map(StubServer::col).collect(Collectors.toList()); }

    private static double[] poi(String s) {
        String[] a = s == null ? new String[0] : s.split(",");
        try { return a.length == 2 ? new double[]{Double.parseDouble(a[0].trim()), Double.parseDouble(a[1].trim())} : null; }
        catch (NumberFormatException e) { return null; }
    }

    private static double km(College c, double[] lonLat) {
        double la1 = Math.toRadians(c.lat), la2 = Math.toRadians(lonLat[1]);
        double h = Math.pow(Math.sin((la2 - la1) / 2), 2)
                + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(Math.toRadians(lonLat[0] - c.lon) / 2), 2);
        return 12742 * Math.asin(Math.sqrt(h));
    }

    private long postCount(Predicate<Post> f) { return posts.stream().filter(p -> !p.deleted).filter(f).count(); }

    private Post post(Req r) {
        long nid = r.l("nid");
        for (Post p : posts) if (p.nid == nid && !p.deleted) return p;
        throw new Fail(206);
    }

    private static Cmt cmt(Post p, int floor) {
        for (Cmt c : p.cmts) if (c.floor == floor && !c.removed) return c;
        throw new Fail(208);
    }

    private Topic topic(long tid) {
        Topic t = topics.get(tid);
        if (t == null) throw new Fail(209);
        return t;
    }

    private String avatar(Post p, User u) {
        if (!p.anon.contains(u)) p.anon.add(u);
        return url + "/img/a" + (p.nid + p.anon.indexOf(u)) % 12 + ".png";
    }

    private void note(User to, int type, String msg, String content, long nid, int floor) {
        Note n = new Note();
        n.type = type; n.msg = msg; n.content = content; n.nid = nid; n.floor = floor; n.timestamp = System.currentTimeMillis();
        to.notes.add(n);
    }

    private Object comment(Post p, Cmt c, User v) {
        boolean author = c.u == p.author;
        return m("nid", p.nid, "floor", c.floor, "rFloor", c.rFloor, "content", c.content, "avatar", avatar(p, c.u),
                "author", author, "isAuthor", author, "it", 0, "jt", c.u == v || p.author == v ? 1 : 0,
                "position", c.position, "time", c.time);
    }

    private Object news(Post p, User v) {
        College c = colleges.get(p.cid);
        List<Object> tags = new ArrayList<>();
        if (c != null) {
            List<Object> d = new ArrayList<>();
            d.add(m("name", p.sex == 0 ? "女生" : p.sex == 1 ? "男生" : "同学", "tagid", c.id, "other", String.valueOf(p.sex)));
            String dn = deptName(c, p.did);
            if (v.cid != c.id || dn == null) d.add(m("name", c.name, "tagid", c.id, "other", ""));
            if (dn != null) d.add(m("name", dn, "tagid", p.did, "other", ""));
            tags.add(m("type", 0, "data", d));
        }
        if (p.author.phone != null && v.contacts.contains(p.author.phone))
            tags.add(m("type", 1, "data", Collections.singletonList(m("name", "好友", "tagid", 0, "other", ""))));
        if (p.tid != 0)
            tags.add(m("type", 2, "data", Collections.singletonList(m("name", topics.get(p.tid).tn, "tagid", p.tid, "other", ""))));
        List<Cmt> live = p.cmts.stream().filter(x -> !x.removed).collect(Collectors.toList());
        List<Object> preview = live.stream().limit(10).map(x -> comment(p, x, v)).collect(Collectors.toList());
        String av = avatar(p, p.author);
        boolean like = p.likes.contains(v);
        return m("nid", p.nid, "ns", 2, "rt", p.rt, "time", p.time, "from", c == null ? "" : c.name, "content", p.content,
                "ctype", p.ctype, "img", p.img, "thumbnail", p.img, "newsAvatar", av, "avatar", av, "bg", p.bg,
                "top", false, "isTop", false, "it", 0, "jt", p.author == v ? 1 : 0, "commentCount", live.size(),
                "likeCount", p.likes.size(), "like", like, "isLike", like, "comments", preview, "tags", tags);
    }

    private Map<String, Object> feed(Req r, Predicate<Post> f, Comparator<Post> order, Predicate<Post> after, int offset) {
        int len = r.p.containsKey("len") ? r.i("len") : 20;
        List<Post> all = posts.stream().filter(p -> !p.deleted).filter(f).sorted(order).filter(after).collect(Collectors.toList());
        List<Object> news = all.stream().skip(offset).limit(len).map(p -> news(p, r.u)).collect(Collectors.toList());
        return m("news", news, "isEnd", offset + len >= all.size(), "st", 0);
    }

    private Map<String, Object> nidFeed(Req r, Predicate<Post> f) {
        long nid = r.l("nid");
        return feed(r, f, Comparator.comparingLong((Post p) -> p.nid).reversed(), p -> p.nid < nid, 0);
    }

    /** q = "scope:S;gender:G;time:T;" (QueryHelper; empty = -1): scope 0 my college, 1 my city, 2 all; gender 1 male, 2 female; time 1 day, 2 week, 3 month. */
    private Predicate<Post> query(Req r, int[] scopeOut) {
        Map<String, Integer> q = new HashMap<>();
        for (String s : r.p.getOrDefault("q", "").split(";")) {
            String[] kv = s.split(":");
            if (kv.length == 2) try { q.put(kv[0], Integer.valueOf(kv[1].trim())); } catch (NumberFormatException e) { throw new Fail(201); }
        }
        User v = r.u;
        int scope = q.getOrDefault("scope", -1), gender = q.getOrDefault("gender", -1), time = q.getOrDefault("time", -1);
        College mine = colleges.get(v.cid);
        if (scope == -1 || mine == null) scope = mine != null && status(v) <= 2 ? 0 : 2;
        long since = time == 1 ? DAY : time == 2 ? 7 * DAY : time == 3 ? 30 * DAY : 0;
        long now = System.currentTimeMillis();
        int sc = scope;
        scopeOut[0] = scope;
        return p -> (sc == 0 ? p.cid == v.cid : sc != 1 || colleges.containsKey(p.cid) && colleges.get(p.cid).city.equals(mine.city))
                && (gender != 1 && gender != 2 || p.sex == 2 - gender) && (since == 0 || now - p.time <= since);
    }

    private Map<String, Object> scoped(Req r, Map<String, Object> feed, int scope) {
        if (r.o("q") != null) feed.put("q", r.p.get("q"));
        @SuppressWarnings("unchecked") List<Object> news = (List<Object>) feed.get("news");
        if ((Boolean) feed.get("isEnd") && scope != 2 && !news.isEmpty()) {
            news.add(m("nid", 0, "ns", 6, "rt", 0, "time", 0, "scope", scope));
        }
        return feed;
    }

    private List<Topic> hotTopics() {
        List<Topic> l = new ArrayList<>(topics.values());
        l.sort(Comparator.comparingLong((Topic t) -> postCount(p -> p.tid == t.tid) * 10 + t.fans.size()).reversed());
        return l;
    }

    private Object tagInfo(Topic t) {
        return m("tid", t.tid, "tn", t.tn, "intro", t.intro, "avatar", url + "/img/t" + t.tid + ".png", "img", url + "/img/t" + t.tid + ".png",
                "fc", t.fans.size(), "type", 2, "other", "");
    }

    private Sess sess(String cid, User u) {
        for (Sess s : pms) if (s.cid.equals(cid)) { if (s.a != u && s.b != u) throw new Fail(106); return s; }
        throw new Fail(201);
    }

    private Object session(Sess s, User v, List<Msg> msgs) {
        Post p = null;
        for (Post x : posts) if (x.nid == s.nid) p = x;
        String a1 = p == null ? url + "/img/u" + s.a.id + ".png" : avatar(p, s.a);
        String a2 = p == null ? url + "/img/secretary.png" : avatar(p, s.b);
        int me = s.a == v ? 1 : 2;
        return m("cid", s.cid, "nid", s.nid, "toFloor", s.toFloor, "currentUser", me, "toAvatar", me == 1 ? a2 : a1,
                "fromAvatar", me == 1 ? a1 : a2, "avatars", m("1", a1, "2", a2),
                "pmList", msgs.stream().map(x -> message(s, x)).collect(Collectors.toList()));
    }

    private static Object message(Sess s, Msg x) { return m("cid", s.cid, "alias", x.alias, "content", x.content, "time", x.time); }

    private Set<Long> ids(String csv) {
        Set<Long> l = new LinkedHashSet<>();
        if (csv != null) for (String s : csv.split(",")) if (!s.trim().isEmpty()) {
            try { l.add(Long.parseLong(s.trim())); } catch (NumberFormatException e) { throw new Fail(201); }
        }
        return l;
    }

    // ---- endpoints ----

    private void on(String path, Handler h) { routes.put(path, h); }

    private void routes() {
        on("/user/code", r -> {
            String ph = phone(r), tried = r.p.getOrDefault("channel", ""), ch = CHANNELS[0];
            for (String c : CHANNELS) if (!tried.contains(c)) { ch = c; break; }
            String code = String.format("%06d", rnd.nextInt(1000000));
            codes.put(ph, code);
            System.out.println("SMS to " + ph + ": " + code);
            return m("channel", ch);
        });
        on("/user/lor", r -> {
            String ph = phone(r), pwd = r.s("pwd");
            if (!r.s("code").equals(codes.get(ph))) throw new Fail(103);
            User u = users.get(ph);
            if (u != null && !u.pwd.equals(pwd)) throw new Fail(102);
            checkCode(ph, r.s("code"));
            return login(r, u == null ? newUser(ph, pwd) : u);
        });
        on("/user/login", r -> {
            User u = users.get(phone(r));
            if (u == null) throw new Fail(109);
            if (!u.pwd.equals(r.s("pwd"))) throw new Fail(102);
            return login(r, u);
        });
        on("/user/ral", r -> {
            User u = users.get(phone(r));
            if (u == null) throw new Fail(109);
            checkCode(u.phone, r.s("code"));
            u.pwd = r.s("npwd");
            return login(r, u);
        });
        on("/tp/lor", r -> {
            String key = "tp:" + (r.o("type") == null ? "sign" : r.o("type")) + ":" + r.s("openId");
            User u = users.get(key);
            boolean fresh = u == null;
            if (fresh) u = newUser(key, hex(16));
            Map<String, Object> res = m("isRegister", fresh);
            res.putAll(login(r, u));
            return res;
        });
        on("/user/logout", r -> { sessions.remove(r.sid); return null; });
        on("/user/level", r -> m("cm", r.u.cm));
        on("/user/local", r -> {
            College c = colleges.get(r.u.cid);
            String pn = c == null ? null : provinces.stream().filter(x -> x.pid == c.pid).map(x -> x.pname).findFirst().orElse(null);
            return m("cid", r.u.cid, "cName", c == null ? null : c.name, "pid", c == null ? 0 : c.pid, "pName", pn, "pname", pn,
                    "did", r.u.did, "dName", c == null ? null : deptName(c, r.u.did), "sex", r.u.sex, "status", status(r.u));
        });
        on("/user/profile/detail", r -> {
            College c = colleges.get(r.u.cid);
            return m("cid", r.u.cid, "did", r.u.did, "sex", r.u.sex, "cName", c == null ? null : c.name,
                    "dName", c == null ? null : deptName(c, r.u.did), "canModify", status(r.u) != 4, "cs", status(r.u) == 1);
        });
        on("/user/profile", r -> {
            User u = r.u;
            College c = college(r.l("collegeId"));
            int did = r.i("did"), role = r.i("role");
            if (did != 0 && deptName(c, did) == null) throw new Fail(201);
            if (c.id != u.cid) {
                if (!u.cm && !u.near.contains(c.id)) throw new Fail(114);
                u.cid = c.id; u.did = 0;
                if (u.ident != null && u.ident.state != 1) u.ident = null;
            }
            if (did != 0) u.did = did;
            if (role == 0 || role == 1) u.sex = role;
            return m("status", status(u));
        });
        on("/user/verify/status", r -> {
            Ident i = r.u.ident;
            return m("status", status(r.u), "detail", i == null ? null
                    : m("cid", i.cid, "campus", i.campus, "image", i.image, "cName", i.cName, "message", i.message));
        });
        on("/user/changepwd", r -> {
            if (!r.u.pwd.equals(r.s("pwd"))) throw new Fail(111);
            r.u.pwd = r.s("npwd");
            return null;
        });
        on("/user/openPush", r -> { r.u.pushPid = r.s("pid"); r.u.pushOn = true; return null; });
        on("/user/closePush", r -> { r.u.pushPid = r.s("pid"); r.u.pushOn = false; return null; });
        on("/push/bind", r -> { r.u.pushPid = r.s("pid"); r.u.pushCid = r.s("cid"); return null; });

        on("/info/user/identity", r -> {
            Ident i = new Ident();
            i.image = r.o("image"); i.campus = r.o("campus"); i.cName = r.o("cName");
            if (r.o("cid") != null) { i.cid = college(r.l("cid")).id; i.cName = colleges.get(i.cid).name; }
            else if (i.cName != null && byName(i.cName) != null) i.cid = byName(i.cName).id;
            if (i.image == null && i.cName == null) throw new Fail(201);
            if (i.cName == null && r.u.ident != null) { i.cid = r.u.ident.cid; i.cName = r.u.ident.cName; i.campus = r.u.ident.campus; }
            if (i.cName == null && r.u.cid != 0) { i.cid = r.u.cid; i.cName = colleges.get(r.u.cid).name; }
            r.u.ident = i;
            return null;
        });
        on("/info/latest/status", r -> m("version_code", versionCode, "isForce", false));
        on("/info/latest", r -> m("url", versionCode == 0 ? "" : url + "/files/update-" + versionCode + ".apk",
                "version", versionName, "description", "新版本 " + versionName, "version_code", versionCode));
        on("/info/feedback", r -> {
            if (r.o("content") == null) throw new Fail(201);
            feedback.add(r.o("content"));
            return null;
        });
        on("/info/nps", r -> {
            int score = r.i("score");
            if (score < 0 || score > 10) throw new Fail(201);
            nps.add(score);
            return null;
        });

        on("/cdn/upt", r -> {
            String policy = Base64.getUrlEncoder().withoutPadding().encodeToString(("{\"bucket\":\"from" + r.i("from") + "\",\"expiration\":"
                    + (System.currentTimeMillis() / 1000 + 1800) + ",\"n\":\"" + hex(8) + "\"}").getBytes(StandardCharsets.UTF_8));
            // The signature is random hex and is not computed from the policy. /cdn/upload accepts
            // an upload only when its policy, bucket and signature match an entry stored here in
            // policies.
            String sig = hex(16), bucket = "from" + r.i("from"), it = r.o("it") == null ? "jpg" : r.o("it").replaceAll("\\W", "");
            policies.put(policy, new String[]{bucket, sig, it});
            return m("bucket", bucket, "policy", policy, "signature", sig);
        });
        on("/cdn/upload", r -> {
            String[] issued = policies.get(r.s("policy"));
            if (issued == null || !issued[0].equals(r.s("bucket")) || !issued[1].equals(r.s("signature"))) throw new Fail(401, "bad policy");
            if (r.body.length == 0) throw new Fail(201);
            String name = hex(12) + "." + issued[2];
            files.put(name, r.body);
            return m("url", url + "/files/" + name);
        });

        on("/college/match", r -> {
            College c = college(r.l("cid"));
            double[] at = poi(r.o("poi"));
            boolean near = at != null && km(c, at) <= 1.5;
            if (near) r.u.near.add(c.id);
            return m("status", near);
        });
        on("/college/nearby", r -> {
            double[] at = poi(r.p.get("poi"));
            List<College> l = at == null ? new ArrayList<>() : colleges.values().stream().filter(c -> km(c, at) <= 10)
                    .sorted(Comparator.comparingDouble(c -> km(c, at))).collect(Collectors.toList());
            for (College c : l) r.u.near.add(c.id);
            return cols(l);
        });
        on("/college/top/list", r -> cols(colleges.values().stream().sorted(Comparator.comparingLong((College c) ->
                users.values().stream().filter(u -> u.cid == c.id).count()).reversed()).limit(10).collect(Collectors.toList())));
        on("/college/hot/province", r -> {
            long pid = r.l("pid");
            return cols(colleges.values().stream().filter(c -> c.pid == pid).collect(Collectors.toList()));
        });
        on("/college/hot/local", r -> {
            College mine = colleges.get(r.u.cid);
            int len = r.i("len");
            return cols(colleges.values().stream().filter(c -> mine == null || c.pid == mine.pid)
                    .sorted(Comparator.comparingLong((College c) -> postCount(p -> p.cid == c.id)).reversed())
                    .skip(Math.max(0, r.i("start"))).limit(len < 0 ? Long.MAX_VALUE : len).collect(Collectors.toList()));
        });
        on("/college/department", r -> depts(college(r.l("collegeId"))));
        on("/search/suggest/v2", r -> {
            String kw = r.s("keyWord");
            return m("keyword", kw, "result", cols(colleges.values().stream()
                    .filter(c -> c.name.toLowerCase().contains(kw.trim().toLowerCase())).collect(Collectors.toList())));
        });
        on("/area/province/list", r -> provinces.stream().map(p -> m("pid", p.pid, "pname", p.pname, "pName", p.pname)).collect(Collectors.toList()));
        on("/search/search/v2", r -> {
            String kw = r.s("keyWord").trim().toLowerCase();
            return m("carr", cols(colleges.values().stream().filter(c -> c.name.toLowerCase().contains(kw)).collect(Collectors.toList())),
                    "tarr", topics.values().stream().filter(t -> t.tn.toLowerCase().contains(kw)).map(this::tagInfo).collect(Collectors.toList()));
        });

        on("/topic/hot", r -> hotTopics().stream().skip(Math.max(0, r.i("start"))).limit(Math.max(0, r.i("len"))).map(t -> m("topicId", t.tid,
                "content", t.tn, "newsAvatar", url + "/img/t" + t.tid + ".png", "time", t.time, "isSelected", r.u.fTops.contains(t.tid),
                "followCount", t.fans.size(), "index", (int) (t.tid % 12), "bg", 0)).collect(Collectors.toList()));
        on("/tag/hot/list", r -> hotTopics().stream().map(this::tagInfo).collect(Collectors.toList()));
        on("/tag/add", r -> {
            String tn = r.o("tn");
            if (tn == null || tn.length() > 30) throw new Fail(201);
            for (Topic t : topics.values()) if (t.tn.equalsIgnoreCase(tn)) return tagInfo(t);
            Topic t = new Topic();
            t.tid = nextId++; t.tn = tn; t.intro = r.o("intro") == null ? "" : r.o("intro"); t.time = System.currentTimeMillis(); t.creator = r.u;
            topics.put(t.tid, t);
            return tagInfo(t);
        });
        on("/tag/report", r -> {
            if (!topic(r.l("tagId")).reports.add(r.u)) throw new Fail(203);
            return null;
        });
        on("/tag/info", r -> {
            long id = r.l("tagId");
            int type = r.i("type");
            if (type == 2) return tagInfo(topic(id));
            if (type == 1) return m("tid", 0, "tn", "好友", "intro", "通讯录里的朋友", "avatar", url + "/img/friends.png", "type", 1, "other", "",
                    "fc", users.values().stream().filter(u -> u.phone != null && r.u.contacts.contains(u.phone)).count());
            College c = colleges.get((int) (id > 1000000 ? id / 1000 : id));
            if (type != 0 || c == null || id > 1000000 && deptName(c, (int) id) == null) throw new Fail(209);
            String other = r.o("other"), sub = "0".equals(other) ? "女生" : "1".equals(other) ? "男生" : null;
            long n = postCount(p -> p.cid == c.id);
            return m("tid", id, "tn", c.name, "intro", n + "条内容", "avatar", c.img, "img", c.img, "type", 0, "other", other == null ? "" : other,
                    "fc", users.values().stream().filter(u -> u.fCols.contains(c.id)).count(),
                    "subTn", sub == null ? null : c.name + sub, "subIntro", sub == null ? null : c.name + "的" + sub,
                    "subImg", sub == null ? null : url + "/img/c" + c.id + "s" + other + ".png");
        });
        on("/follow/selected", r -> {
            Set<Long> cs = ids(r.o("collegeId")), ts = ids(r.o("tagId"));
            for (long c : cs) college(c);
            for (long t : ts) topic(t);
            Set<Integer> all = new HashSet<>(r.u.fCols);
            for (long c : cs) all.add((int) c);
            if (all.size() > 10) throw new Fail(207);
            r.u.fCols.addAll(all);
            for (long t : ts) { r.u.fTops.add(t); topics.get(t).fans.add(r.u); }
            return null;
        });

        on("/feed/latest/list", r -> {
            int[] scope = new int[1];
            long nid = r.l("nid"), t = r.l("t");
            Map<String, Object> f = feed(r, query(r, scope), Comparator.comparingLong((Post p) -> p.rt).thenComparingLong(p -> p.nid).reversed(),
                    p -> p.rt < t || p.rt == t && p.nid < nid, 0);
            f.put("st", 1);
            return scoped(r, f, scope[0]);
        });
        on("/feed/latest/inc", r -> {
            long t = r.l("t");
            return m("inc", postCount(query(r, new int[1]).and(p -> p.rt > t && p.author != r.u)));
        });
        on("/feed/hottest/list", r -> {
            int[] scope = new int[1];
            Map<String, Object> f = feed(r, query(r, scope), Comparator.comparingLong((Post p) -> p.likes.size()
                    + p.cmts.stream().filter(c -> !c.removed).count()).thenComparingLong(p -> p.nid).reversed(), p -> true, r.i("page") * r.i("len"));
            return scoped(r, f, scope[0]);
        });
        on("/feed/friend", r -> nidFeed(r, p -> p.author.phone != null && r.u.contacts.contains(p.author.phone)));
        on("/feed/college/v2", r -> nidFeed(r, p -> p.cid == r.u.cid));
        on("/feed/follow", r -> nidFeed(r, p -> r.u.fCols.contains(p.cid) || r.u.fTops.contains(p.tid)));
        on("/tag/org/feed/list", r -> {
            long id = r.l("id");
            String other = r.o("other");
            return nidFeed(r, p -> (id > 1000000 ? p.did == id : p.cid == id) && (other == null || other.equals(String.valueOf(p.sex))));
        });
        on("/tag/friend/feed/list", routes.get("/feed/friend"));
        on("/tag/topic/feed/list", r -> { long tid = topic(r.l("tagId")).tid; return nidFeed(r, p -> p.tid == tid); });

        on("/news/add/v2", r -> {
            User u = r.u;
            if (status(u) == 2) throw new Fail(113);
            if (status(u) != 1) throw new Fail(114);
            Post p = new Post();
            p.content = r.o("content"); p.img = r.o("img"); p.city = r.o("city");
            if (p.content == null && p.img == null) throw new Fail(201);
            if (r.o("tagId") != null) p.tid = topic(r.l("tagId")).tid;
            p.ctype = r.i("ctype"); p.bg = r.i("bg");
            p.nid = nextId++; p.author = u; p.cid = u.cid; p.did = u.did; p.sex = u.sex;
            p.time = p.rt = System.currentTimeMillis();
            p.anon.add(u);
            posts.add(p);
            return m("nid", p.nid);
        });
        on("/news/view/v2", r -> news(post(r), r.u));
        on("/news/like", r -> {
            Post p = post(r);
            if (p.likes.add(r.u) && p.author != r.u) note(p.author, 4, "有人赞了你的帖子", p.content, p.nid, 0);
            return null;
        });
        on("/news/dislike", r -> { post(r).likes.remove(r.u); return null; });
        on("/news/report", r -> {
            if (!post(r).reports.add(r.u)) throw new Fail(203);
            return null;
        });
        on("/news/delete", r -> {
            Post p = post(r);
            if (p.author != r.u) throw new Fail(106);
            p.deleted = true;
            return null;
        });
        on("/news/shareInfo", r -> {
            Post p = post(r);
            if (p.shareId == null) p.shareId = hex(6);
            return m("shareId", p.shareId);
        });
        on("/news/share/count", r -> m("count", ++post(r).shares));

        on("/comment/add", r -> {
            Post p = post(r);
            String content = r.o("content");
            int reply = r.i("reply");
            if (content == null || content.length() > 300) throw new Fail(201);
            Cmt to = reply > 0 ? cmt(p, reply) : null;
            Cmt c = new Cmt();
            c.floor = p.cmts.size() + 1; c.rFloor = reply; c.u = r.u; c.content = content; c.position = r.o("position");
            c.time = p.rt = System.currentTimeMillis();
            p.cmts.add(c);
            avatar(p, r.u);
            if (p.author != r.u) note(p.author, 3, "有人评论了你的帖子", content, p.nid, c.floor);
            if (to != null && to.u != r.u && to.u != p.author) note(to.u, 2, "有人回复了你的评论", content, p.nid, c.floor);
            return m("floor", c.floor);
        });
        on("/comment/list/v2", r -> {
            Post p = post(r);
            int start = r.i("start"), len = r.i("len");
            List<Cmt> l = p.cmts.stream().filter(c -> !c.removed && c.floor > start).collect(Collectors.toList());
            return m("comments", l.stream().limit(len).map(c -> comment(p, c, r.u)).collect(Collectors.toList()), "isEnd", l.size() <= len);
        });
        on("/comment/remove", r -> {
            Post p = post(r);
            Cmt c = cmt(p, r.i("floor"));
            if (c.u != r.u && p.author != r.u) throw new Fail(106);
            c.removed = true;
            return null;
        });
        on("/comment/report", r -> {
            if (!cmt(post(r), r.i("floor")).reports.add(r.u)) throw new Fail(203);
            return null;
        });

        on("/msg/list", r -> {
            List<Note> l = new ArrayList<>(broadcasts);
            for (Note n : r.u.notes) if (!n.sent) { n.sent = true; l.add(n); }
            return l;
        });
        on("/msg/urSize", r -> m("size", r.u.notes.stream().filter(n -> !n.sent).count()));
        on("/msg/unread/size", r -> m("size", r.u.notes.stream().filter(n -> !n.sent).count() + pms.stream().mapToLong(s ->
                s.a == r.u || s.b == r.u ? s.msgs.stream().skip(s.seen.getOrDefault(r.u, 0)).filter(x -> x.alias != (s.a == r.u ? 1 : 2)).count() : 0).sum()));
        on("/msg/property/list/v2", r -> {
            List<Object> l = new ArrayList<>();
            for (long nid : ids(r.o("nids"))) for (Post p : posts) if (p.nid == nid) {
                Set<Integer> mine = p.cmts.stream().filter(c -> c.u == r.u).map(c -> c.floor).collect(Collectors.toSet());
                l.add(m("nid", nid, "delete", p.cmts.stream().filter(c -> c.removed).count(), "owner", p.author == r.u,
                        "replyCount", p.cmts.stream().filter(c -> !c.removed && mine.contains(c.rFloor)).count(), "likeCount", p.likes.size(),
                        "commentCount", p.cmts.stream().filter(c -> !c.removed).count(), "content", p.content));
            }
            return l;
        });

        on("/pm/list", r -> {
            List<Object> l = new ArrayList<>();
            for (Sess s : pms) if (s.a == r.u || s.b == r.u) {
                int me = s.a == r.u ? 1 : 2;
                List<Msg> fresh = s.msgs.stream().skip(s.seen.getOrDefault(r.u, 0)).filter(x -> x.alias != me).collect(Collectors.toList());
                s.seen.put(r.u, s.msgs.size());
                if (!fresh.isEmpty()) l.add(session(s, r.u, fresh));
            }
            return l;
        });
        on("/pm/init", r -> {
            int st = status(r.u);
            if (st == 3 || st == 4) throw new Fail(114);
            long nid = r.l("nid");
            int floor = r.i("toFloor");
            User to = null;
            if (nid != -1) {
                Post p = post(r);
                to = floor == 0 ? p.author : cmt(p, floor).u;
                if (to == r.u) throw new Fail(201);
            }
            for (Sess s : pms)
                if (s.nid == nid && (s.a == r.u && s.b == to || s.a == to && s.b == r.u)) return session(s, r.u, new ArrayList<>());
            Sess s = new Sess();
            s.cid = "pm" + nextId++; s.nid = nid; s.toFloor = floor; s.a = r.u; s.b = to;
            pms.add(s);
            return session(s, r.u, new ArrayList<>());
        });
        on("/pm/send", r -> {
            Sess s = sess(r.s("cid"), r.u);
            String content = r.o("content");
            if (content == null) throw new Fail(201);
            User other = s.a == r.u ? s.b : s.a;
            if (other != null && s.blocked.contains(other)) throw new Fail(210, "对方已拒收你的消息");
            Msg x = new Msg();
            x.alias = s.a == r.u ? 1 : 2; x.content = content; x.time = System.currentTimeMillis();
            s.msgs.add(x);
            return message(s, x);
        });
        on("/pm/report", r -> { sess(r.s("cid"), r.u).reports.add(r.u); return null; });
        on("/pm/block", r -> { sess(r.s("cid"), r.u).blocked.add(r.u); return null; });
        on("/pm/unblock", r -> { sess(r.s("cid"), r.u).blocked.remove(r.u); return null; });

        on("/share/invite/content", r -> {
            String link = versionCode == 0 ? url : url + "/files/update-" + versionCode + ".apk";
            if (r.o("tagId") != null && "2".equals(r.o("type")) && topics.containsKey(r.l("tagId")))
                return m("content", "我在话题#" + topics.get(r.l("tagId")).tn + "#等你来聊，下载：" + link);
            College c = colleges.get(r.u.cid);
            return m("content", (c == null ? "" : c.name + "的同学们都在这里，") + "匿名聊聊校园新鲜事，下载：" + link);
        });
    }
}
