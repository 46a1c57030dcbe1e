/*
 * A stand-in for the app's backend (the JSON layer under /ab1/, the map tiles archive and the old
 * layer's multipart/plain-text endpoints), because the real servers are not reachable here. It is
 * a small JDK HTTP server on loopback that keeps all its state in memory and answers each endpoint
 * the way the app's callers send and read it. Written from the callers in src/main/java.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class StandInServer {

    /** One received call: its path, its fields (query, form and multipart text parts) and files. */
    public static class Call {
        public final String method;
        public final String path;
        public final Map<String, String> fields;
        public final Map<String, byte[]> files;

        Call(String method, String path, Map<String, String> fields, Map<String, byte[]> files) {
            this.method = method;
            this.path = path;
            this.fields = Collections.unmodifiableMap(fields);
            this.files = Collections.unmodifiableMap(files);
        }

        @Override
        public String toString() {
            return method + " " + path + " " + fields + (files.isEmpty() ? "" : " files=" + files.keySet());
        }
    }

    private static class User {
        String phone, name, token, gender = "", city = "", email = "", expertise = "";
        String photo = "null";
        String latlong;
    }

    private static class Relation {
        String from, to;
        boolean accepted;
        boolean isNew = true;
    }

    private static class Post {
        String id, creator, title, text, latlong, photo = "null";
        Long date;
        boolean top;
    }

    private static class News {
        String id, title, text, photo = "null";
    }

    private static class Person {
        String pid, name, family, extra, mapPoint, location;
        byte[] photo;
    }

    /** What the default update url (/update.apk) serves: the bytes of the "new version". */
    public static final byte[] UPDATE_APK = "stand-in update package".getBytes(StandardCharsets.UTF_8);
    private static final String PROPERTY = "arbaeen.server";
    private static final String HASH_SALT = "com.google.android.gms:play-services-basement:15.0.1";
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static StandInServer running;

    private final HttpServer server;
    private final ExecutorService executor;
    private final String url;
    private final Random random = new Random();
    private int nextId = 1;

    private final List<Call> calls = new ArrayList<>();
    private final Map<String, User> users = new LinkedHashMap<>();        // by phone
    private final Map<String, String> codes = new LinkedHashMap<>();      // phone -> last code
    private final List<Relation> relations = new ArrayList<>();
    private final Set<String> sharing = new LinkedHashSet<>();            // "from|to": from shares with to
    private final Map<String, byte[]> photos = new LinkedHashMap<>();
    private final List<Post> posts = new ArrayList<>();
    private final List<News> news = new ArrayList<>();
    private final Map<String, Person> persons = new LinkedHashMap<>();    // old layer, by pid
    private final List<Relation> oldRelations = new ArrayList<>();
    private final Map<String, String> oldLocations = new LinkedHashMap<>();
    private int updateVersion = 1;
    private String updateUrl;
    private final byte[] tilesZip;

    /**
     * Starts a fresh server (empty state) and sets System property "arbaeen.server" to its URL. A
     * server started earlier in this JVM is stopped first and its port is taken again, so URLs the
     * app already read from that property keep working.
     */
    public static synchronized StandInServer start() throws IOException {
        int port = 0;
        String previous = System.getProperty(PROPERTY);
        if (previous != null && previous.startsWith("http://127.0.0.1:"))
            port = Integer.parseInt(previous.substring("http://127.0.0.1:".length()));
        if (running != null) {
            running.stop();
        }
        HttpServer http;
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        }
        running = new StandInServer(http);
        System.setProperty(PROPERTY, running.url);
        return running;
    }

    private StandInServer(HttpServer http) throws IOException {
        server = http;
        url = "http://127.0.0.1:" + http.getAddress().getPort();
        updateUrl = url + "/update.apk";
        tilesZip = makeTilesZip();
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "stand-in-server");
                thread.setDaemon(true);
                return thread;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } catch (Exception e) {
                    e.printStackTrace();
                    send(exchange, 500, "text/plain; charset=utf-8", new byte[0]);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    public String url() {
        return url;
    }

    public synchronized void stop() {
        server.stop(0);
        executor.shutdownNow();
        if (running == this) running = null;
    }

    // ---------------------------------------------------------------- test input and inspection

    /** A registered user whose pid is the phone; returns the user's token. */
    public String addUser(String phone, String name) {
        return addUser(phone, name, null);
    }

    /** As addUser(phone, name), with a profile photo (null: none). */
    public synchronized String addUser(String phone, String name, byte[] photo) {
        User user = userOrNew(phone);
        user.name = name;
        if (photo != null) user.photo = storePhoto(photo);
        return user.token;
    }

    /** The token of a registered phone, or null. */
    public synchronized String tokenFor(String phone) {
        User user = users.get(phone);
        return user == null ? null : user.token;
    }

    /** The last verification code made for the phone (register without code), or null. */
    public synchronized String codeFor(String phone) {
        return codes.get(phone);
    }

    /** The verification SMS text the backend would send for the phone's last code. */
    public String verificationSms(String phone) {
        return "کد تایید عضویت شما: " + codeFor(phone);
    }

    /** a asked b and b accepted. */
    public synchronized void makeFriends(String a, String b) {
        userOrNew(a);
        userOrNew(b);
        Relation relation = relation(relations, a, b);
        if (relation == null) {
            relation = new Relation();
            relation.from = a;
            relation.to = b;
            relations.add(relation);
        }
        relation.accepted = true;
    }

    /** Whether a and b are friends (an accepted request either way). */
    public synchronized boolean areFriends(String a, String b) {
        Relation relation = relation(relations, a, b);
        return relation != null && relation.accepted;
    }

    /** from shares (or stops sharing) its location with to. */
    public synchronized void setSharing(String from, String to, boolean share) {
        if (share) sharing.add(from + "|" + to);
        else sharing.remove(from + "|" + to);
    }

    public synchronized boolean isSharing(String from, String to) {
        return sharing.contains(from + "|" + to);
    }

    /** The user's last location "lat,lng" (as gps stores it). */
    public synchronized void setLocation(String phone, String latlong) {
        userOrNew(phone).latlong = latlong;
    }

    /** A memory by the user; top puts it in the top list (post t=6). Returns its id. */
    public synchronized String addPost(String creatorPhone, String title, String text, byte[] photo, boolean top) {
        Post post = new Post();
        post.id = "m" + (nextId++);
        post.creator = userOrNew(creatorPhone).phone;
        post.title = title;
        post.text = text;
        post.latlong = "32.616,44.033";
        post.date = System.currentTimeMillis();
        if (photo != null) post.photo = storePhoto(photo);
        post.top = top;
        posts.add(post);
        return post.id;
    }

    /** A news item; returns its id. */
    public synchronized String addNews(String title, String text, byte[] photo) {
        News item = new News();
        item.id = "n" + (nextId++);
        item.title = title;
        item.text = text;
        if (photo != null) item.photo = storePhoto(photo);
        news.add(item);
        return item.id;
    }

    /** What update answers: {ver, url}. */
    public synchronized void setUpdate(int ver, String url) {
        updateVersion = ver;
        updateUrl = url;
    }

    /** An old-layer person (pid as the app stores it); photo is what face search matches. */
    public synchronized void addPerson(String pid, String name, String family, byte[] photo) {
        Person person = person(pid);
        person.name = name;
        person.family = family;
        person.photo = photo;
    }

    /** The plain text person_extra answers for pid. */
    public synchronized void setPersonExtra(String pid, String text) {
        person(pid).extra = text;
    }

    /** The "lat,lng" map_point answers for pid. */
    public synchronized void setMapPoint(String pid, String latlong) {
        person(pid).mapPoint = latlong;
    }

    /** Old layer: from asked to follow to; accepted when to allowed it. */
    public synchronized void addOldRequest(String from, String to, boolean accepted) {
        Relation relation = new Relation();
        relation.from = from;
        relation.to = to;
        relation.accepted = accepted;
        oldRelations.add(relation);
    }

    /** Old layer: pid's last posted location "lat,lng". */
    public synchronized void setOldLocation(String pid, String latlong) {
        oldLocations.put(pid, latlong);
    }

    public synchronized List<Call> calls() {
        return new ArrayList<>(calls);
    }

    /** The last call to path (for example "/ab1/request" or "/old/search"), or null. */
    public synchronized Call lastCall(String path) {
        for (int i = calls.size() - 1; i >= 0; i--)
            if (calls.get(i).path.equals(path)) return calls.get(i);
        return null;
    }

    /** A small PNG of one colour, for photos in tests. */
    public static byte[] png(int rgb) {
        return image(8, 8, rgb);
    }

    /** MD5Hash.GET_PUBLIC_HASH(pid): what the old layer sends as hash. */
    public static String publicHash(String pid) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            String hex = new BigInteger(1, md5.digest((pid + HASH_SALT).getBytes(StandardCharsets.UTF_8))).toString(16);
            while (hex.length() < 32) hex = "0" + hex;
            return hex.substring(10, 16).toLowerCase();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- dispatch

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> fields = new LinkedHashMap<>();
        Map<String, byte[]> files = new LinkedHashMap<>();
        parseUrlEncoded(exchange.getRequestURI().getRawQuery(), fields);
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/")) {
            parseMultipart(body, boundaryOf(type), fields, files);
        } else if (body.length > 0) {
            parseUrlEncoded(new String(body, StandardCharsets.ISO_8859_1), fields);
        }
        synchronized (this) {
            calls.add(new Call(exchange.getRequestMethod(), path, fields, files));
        }

        if (path.equals("/tiles.zip")) {
            send(exchange, 200, "application/zip", tilesZip);
        } else if (path.equals("/update.apk")) {
            send(exchange, 200, "application/vnd.android.package-archive", UPDATE_APK);
        } else if (path.equals("/ab1/photo")) {
            byte[] photo;
            synchronized (this) {
                photo = photos.get(fields.get("id"));
            }
            if (photo == null) send(exchange, 404, "text/plain; charset=utf-8", new byte[0]);
            else send(exchange, 200, imageType(photo), photo);
        } else if (path.startsWith("/ab1/")) {
            JsonObject answer;
            synchronized (this) {
                answer = json(path.substring("/ab1/".length()), fields, files);
            }
            if (answer == null) send(exchange, 404, "text/plain; charset=utf-8", new byte[0]);
            else send(exchange, 200, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/old/") || path.equals("/poll")) {
            Object answer;
            synchronized (this) {
                // the Variable's API_POLL is the old layer's poll of new requests
                answer = old(path.equals("/poll") ? "new_request" : path.substring("/old/".length()), fields, files);
            }
            if (answer == null) send(exchange, 404, "text/plain; charset=utf-8", new byte[0]);
            else if (answer instanceof Integer) send(exchange, (Integer) answer, "text/plain; charset=utf-8", new byte[0]);
            else if (answer instanceof byte[]) send(exchange, 200, imageType((byte[]) answer), (byte[]) answer);
            else send(exchange, 200, "text/plain; charset=utf-8", ((String) answer).getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, "text/plain; charset=utf-8", new byte[0]);
        }
    }

    // ---------------------------------------------------------------- new layer (JSON)

    private JsonObject json(String name, Map<String, String> f, Map<String, byte[]> files) {
        if (name.equals("register")) return register(f);
        if (name.equals("update")) {
            JsonObject message = new JsonObject();
            message.addProperty("ver", updateVersion);
            message.addProperty("url", updateUrl);
            return answer(0, message);
        }
        User me = null;
        for (User user : users.values())
            if (user.token.equals(f.get("token"))) me = user;
        boolean known = name.equals("profile") || name.equals("edit_profile") || name.equals("post")
                || name.equals("new_post") || name.equals("is_editable") || name.equals("news")
                || name.equals("get_friends") || name.equals("get_all_request") || name.equals("request")
                || name.equals("friend_location") || name.equals("gps") || name.equals("phone")
                || name.equals("call");
        if (!known) return null;
        if (me == null) return answer(3, new com.google.gson.JsonPrimitive("unknown token"));

        if (name.equals("profile")) {
            JsonObject message = new JsonObject();
            message.addProperty("name", me.name);
            message.addProperty("gender", me.gender);
            message.addProperty("city", me.city);
            message.addProperty("email", me.email);
            message.addProperty("expertise", me.expertise);
            message.addProperty("pid", me.phone);
            message.addProperty("photo", me.photo);
            return answer(0, message);
        }
        if (name.equals("edit_profile")) {
            if (f.containsKey("name")) me.name = f.get("name");
            if (f.containsKey("gender")) me.gender = f.get("gender");
            if (f.containsKey("city")) me.city = f.get("city");
            if (f.containsKey("email")) me.email = f.get("email");
            if (f.containsKey("expertise")) me.expertise = f.get("expertise");
            if (files.containsKey("photo")) me.photo = storePhoto(files.get("photo"));
            return ok("saved");
        }
        if (name.equals("gps")) {
            me.latlong = f.get("latlong");
            return ok("saved");
        }
        if (name.equals("news")) {
            JsonArray array = new JsonArray();
            for (News item : news) {
                JsonObject o = new JsonObject();
                o.addProperty("_id", item.id);
                o.addProperty("title", item.title);
                o.addProperty("text", item.text);
                o.addProperty("photo", item.photo);
                array.add(o);
            }
            return answer(0, array);
        }
        if (name.equals("new_post")) {
            Post post = new Post();
            post.id = "m" + (nextId++);
            post.creator = me.phone;
            post.title = value(f, "title", "");
            post.text = value(f, "text", "");
            post.latlong = value(f, "latlong", "null");
            post.date = positiveLong(f.get("date"));
            if (files.containsKey("photo")) post.photo = storePhoto(files.get("photo"));
            posts.add(post);
            return ok(post.id);
        }
        if (name.equals("is_editable")) {
            Post post = post(f.get("id"));
            return answer(0, new com.google.gson.JsonPrimitive(post != null && post.creator.equals(me.phone)));
        }
        if (name.equals("post")) return post(me, f, files);
        if (name.equals("get_friends")) {
            JsonArray array = new JsonArray();
            for (Relation r : relations) {
                if (!r.from.equals(me.phone) && !r.to.equals(me.phone)) continue;
                User other = users.get(r.from.equals(me.phone) ? r.to : r.from);
                boolean shares = r.accepted && isSharing(other.phone, me.phone);
                JsonObject o = userJson(other);
                o.addProperty("inRel", r.accepted);
                o.addProperty("access_location", shares);
                o.addProperty("latlong", shares && other.latlong != null ? other.latlong : "null");
                array.add(o);
            }
            return answer(0, array);
        }
        if (name.equals("get_all_request")) {
            JsonArray array = new JsonArray();
            for (Relation r : relations) {
                if (!r.to.equals(me.phone)) continue;
                JsonObject o = userJson(users.get(r.from));
                o.addProperty("inRel", r.accepted);
                o.addProperty("access_location", isSharing(me.phone, r.from));
                array.add(o);
            }
            return answer(0, array);
        }
        if (name.equals("friend_location")) {
            JsonArray array = new JsonArray();
            for (Relation r : relations) {
                if (!r.accepted || (!r.from.equals(me.phone) && !r.to.equals(me.phone))) continue;
                User other = users.get(r.from.equals(me.phone) ? r.to : r.from);
                if (!isSharing(other.phone, me.phone) || other.latlong == null) continue;
                JsonObject o = new JsonObject();
                o.addProperty("pid", other.phone);
                o.addProperty("name", other.name);
                o.addProperty("latlong", other.latlong);
                array.add(o);
            }
            return answer(0, array);
        }
        if (name.equals("request")) return request(me, f);
        if (name.equals("phone")) {
            JsonArray array = new JsonArray();
            Set<String> wanted = new LinkedHashSet<>();
            for (String number : list(f.get("phones"))) wanted.add(digits(number));
            for (User user : users.values()) {
                if (user == me || !wanted.contains(digits(user.phone))) continue;
                array.add(userJson(user));
            }
            return answer(0, array);
        }
        // call: status "call" or "hang" to a friend
        String target = f.get("target");
        String status = f.get("status");
        if (target == null || !areFriends(me.phone, target) || !("call".equals(status) || "hang".equals(status)))
            return answer(1, new com.google.gson.JsonPrimitive("not sent"));
        return ok("sent");
    }

    private JsonObject register(Map<String, String> f) {
        String phone = f.get("phone");
        if (phone == null || phone.isEmpty()) return answer(1, new com.google.gson.JsonPrimitive("شماره تلفن لازم است"));
        String code = f.get("code");
        if (code == null || code.isEmpty()) {
            codes.put(phone, Integer.toString(10000 + random.nextInt(90000)));
            return ok("code sent");
        }
        if (!code.equals(codes.get(phone))) return answer(1, new com.google.gson.JsonPrimitive("کد تایید اشتباه است"));
        codes.remove(phone);
        return ok(userOrNew(phone).token);
    }

    private JsonObject post(User me, Map<String, String> f, Map<String, byte[]> files) {
        int t;
        try {
            t = Integer.parseInt(value(f, "t", "0"));
        } catch (NumberFormatException e) {
            return answer(1, new com.google.gson.JsonPrimitive("bad t"));
        }
        if (t == 5 || t == 7) {
            Post post = post(f.get("id"));
            if (post == null || !post.creator.equals(me.phone))
                return answer(1, new com.google.gson.JsonPrimitive("not yours"));
            if (t == 5) {
                posts.remove(post);
                return ok("removed");
            }
            if (f.containsKey("title")) post.title = f.get("title");
            if (f.containsKey("text")) post.text = f.get("text");
            Long date = positiveLong(f.get("date"));
            if (date != null) post.date = date;
            if (files.containsKey("photo")) post.photo = storePhoto(files.get("photo"));
            return ok("updated");
        }
        JsonArray array = new JsonArray();
        for (Post post : posts) {
            boolean show;
            if (t == 0) show = true;
            else if (t == 1) show = areFriends(me.phone, post.creator);
            else if (t == 3) show = post.creator.equals(me.phone);
            else if (t == 4) show = post.id.equals(f.get("id"));
            else if (t == 6) show = post.top;
            else return answer(1, new com.google.gson.JsonPrimitive("bad t"));
            if (!show) continue;
            User creator = users.get(post.creator);
            JsonObject o = new JsonObject();
            o.addProperty("_id", post.id);
            o.addProperty("creator_name", creator.name);
            o.addProperty("creator_photo", creator.photo);
            o.addProperty("latlong", post.latlong);
            o.addProperty("title", post.title);
            o.addProperty("text", post.text);
            o.addProperty("date", post.date);
            o.addProperty("photo", post.photo);
            array.add(o);
        }
        return answer(0, array);
    }

    private JsonObject request(User me, Map<String, String> f) {
        User other = users.get(f.get("rel"));
        if (other == null || other == me) return answer(1, new com.google.gson.JsonPrimitive("no such user"));
        Relation r = relation(relations, me.phone, other.phone);
        String t = value(f, "t", "");
        if (t.equals("1")) {
            if (r == null) {
                r = new Relation();
                r.from = me.phone;
                r.to = other.phone;
                relations.add(r);
            }
            return ok("sent");
        }
        if (t.equals("2")) {
            if (r == null || !r.to.equals(me.phone)) return answer(1, new com.google.gson.JsonPrimitive("no request"));
            r.accepted = true;
            return ok("accepted");
        }
        if (t.equals("3")) {
            if (r == null) return answer(1, new com.google.gson.JsonPrimitive("no request"));
            r.accepted = false;
            setSharing(me.phone, other.phone, false);
            setSharing(other.phone, me.phone, false);
            return ok("declined");
        }
        if (t.equals("4")) {
            if (r == null || !r.accepted) return answer(1, new com.google.gson.JsonPrimitive("not friends"));
            setSharing(me.phone, other.phone, true);
            return ok("sharing");
        }
        if (t.equals("5")) {
            setSharing(me.phone, other.phone, false);
            return ok("not sharing");
        }
        return answer(1, new com.google.gson.JsonPrimitive("bad t"));
    }

    // ---------------------------------------------------------------- old layer (plain text)

    /** A String, image bytes, an Integer HTTP status (bad hash), or null for an unknown path. */
    private Object old(String name, Map<String, String> f, Map<String, byte[]> files) {
        List<String> known = Arrays.asList("request", "all_request", "new_request", "photo", "person_extra",
                "map_point", "search", "location", "friend_location");
        if (!known.contains(name)) return null;
        String pid = f.get("pid");
        if (pid == null || !publicHash(pid).equals(f.get("hash"))) return 403;

        if (name.equals("request")) {
            if ("isOld".equals(f.get("type"))) {
                for (String from : oldList(f.get("oldList"))) {
                    Relation r = oldRelation(from, pid);
                    if (r != null) r.isNew = false;
                }
                return "1";
            }
            String rel = f.get("rel");
            String d = value(f, "do", "");
            if (d.equals("0")) {
                if (oldRelation(pid, rel) == null) addOldRequest(pid, rel, false);
                return "1";
            }
            Relation r = oldRelation(rel, pid);
            if (r == null) return "0";
            if (d.equals("1")) r.accepted = true;
            else if (d.equals("2")) oldRelations.remove(r);
            else if (d.equals("3")) r.accepted = false;
            else return "0";
            return "1";
        }
        if (name.equals("all_request")) {
            JsonArray array = new JsonArray();
            for (Relation r : oldRelations) {
                if (!r.to.equals(pid)) continue;
                JsonObject o = new JsonObject();
                o.addProperty("pid", r.from);
                o.addProperty("inRel", r.accepted);
                array.add(o);
            }
            return array.size() == 0 ? "-1" : GSON.toJson(array);
        }
        if (name.equals("new_request")) {
            StringBuilder list = new StringBuilder();
            for (Relation r : oldRelations) {
                if (!r.to.equals(pid) || !r.isNew) continue;
                if (list.length() > 0) list.append(',');
                list.append(r.from);
            }
            return list.length() == 0 ? "-1" : list.toString();
        }
        if (name.equals("photo")) {
            String id = f.containsKey("id") ? f.get("id") : f.containsKey("rel") ? f.get("rel") : pid;
            Person person = persons.get(id);
            return person == null || person.photo == null ? (Object) 404 : person.photo;
        }
        if (name.equals("person_extra")) {
            Person person = persons.get(pid);
            return person == null || person.extra == null ? "-1" : person.extra;
        }
        if (name.equals("map_point")) {
            Person person = persons.get(pid);
            return person == null || person.mapPoint == null ? "-1" : person.mapPoint;
        }
        if (name.equals("search")) {
            byte[] photo = files.get("p");
            JsonArray array = new JsonArray();
            for (Person person : persons.values()) {
                if (photo == null || person.photo == null || !Arrays.equals(photo, person.photo)) continue;
                JsonObject o = new JsonObject();
                o.addProperty("pid", person.pid);
                o.addProperty("name", person.name);
                o.addProperty("family", person.family);
                array.add(o);
            }
            return array.size() == 0 ? "-1" : GSON.toJson(array);
        }
        if (name.equals("location")) {
            if (f.get("latlong") == null) return "0";
            oldLocations.put(pid, f.get("latlong"));
            return "1";
        }
        // friend_location: the people who let pid follow them, with their last location
        JsonArray array = new JsonArray();
        for (Relation r : oldRelations) {
            if (!r.from.equals(pid) || !r.accepted || oldLocations.get(r.to) == null) continue;
            JsonObject o = new JsonObject();
            o.addProperty("pid", r.to);
            o.addProperty("latlong", oldLocations.get(r.to));
            array.add(o);
        }
        return GSON.toJson(array);
    }

    private List<String> oldList(String text) {
        List<String> pids = new ArrayList<>();
        if (text == null || text.isEmpty() || text.equals("-1")) return pids;
        if (text.trim().startsWith("[")) {
            for (JsonElement e : JsonParser.parseString(text).getAsJsonArray())
                pids.add(e.isJsonObject() ? e.getAsJsonObject().get("pid").getAsString() : e.getAsString());
            return pids;
        }
        for (String pid : text.split(",")) pids.add(pid.trim());
        return pids;
    }

    private Relation oldRelation(String from, String to) {
        for (Relation r : oldRelations)
            if (r.from.equals(from) && r.to.equals(to)) return r;
        return null;
    }

    // ---------------------------------------------------------------- state helpers

    private User userOrNew(String phone) {
        User user = users.get(phone);
        if (user == null) {
            user = new User();
            user.phone = phone;
            user.name = "";
            user.token = "tk" + (nextId++) + "x" + Integer.toHexString(random.nextInt());
            users.put(phone, user);
        }
        return user;
    }

    private Person person(String pid) {
        Person person = persons.get(pid);
        if (person == null) {
            person = new Person();
            person.pid = pid;
            persons.put(pid, person);
        }
        return person;
    }

    private Post post(String id) {
        for (Post post : posts)
            if (post.id.equals(id)) return post;
        return null;
    }

    private static Relation relation(List<Relation> list, String a, String b) {
        for (Relation r : list)
            if ((r.from.equals(a) && r.to.equals(b)) || (r.from.equals(b) && r.to.equals(a))) return r;
        return null;
    }

    private String storePhoto(byte[] bytes) {
        String id = "p" + (nextId++);
        photos.put(id, bytes);
        return id;
    }

    private static JsonObject userJson(User user) {
        JsonObject o = new JsonObject();
        o.addProperty("pid", user.phone);
        o.addProperty("name", user.name);
        o.addProperty("photo", user.photo);
        return o;
    }

    private static JsonObject answer(int status, JsonElement message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.add("message", message == null ? JsonNull.INSTANCE : message);
        return o;
    }

    private static JsonObject ok(String message) {
        return answer(0, new com.google.gson.JsonPrimitive(message));
    }

    private static String value(Map<String, String> f, String key, String otherwise) {
        String v = f.get(key);
        return v == null ? otherwise : v;
    }

    private static Long positiveLong(String text) {
        try {
            long v = Long.parseLong(text);
            return v > 0 ? v : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** A JSON array text or a comma/newline separated list. */
    private static List<String> list(String text) {
        List<String> items = new ArrayList<>();
        if (text == null) return items;
        if (text.trim().startsWith("[")) {
            for (JsonElement e : JsonParser.parseString(text).getAsJsonArray()) items.add(e.getAsString());
        } else {
            for (String item : text.split("[,\\n;]")) if (!item.trim().isEmpty()) items.add(item.trim());
        }
        return items;
    }

    /** The last ten digits of a number, so 0912..., +98912... and 0098912... match. */
    private static String digits(String number) {
        String d = number.replaceAll("[^0-9]", "");
        return d.length() > 10 ? d.substring(d.length() - 10) : d;
    }

    // ---------------------------------------------------------------- HTTP helpers

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void parseUrlEncoded(String text, Map<String, String> fields) throws IOException {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static String boundaryOf(String contentType) {
        for (String part : contentType.split(";")) {
            part = part.trim();
            if (part.toLowerCase().startsWith("boundary=")) {
                String b = part.substring("boundary=".length());
                if (b.startsWith("\"") && b.endsWith("\"") && b.length() > 1) b = b.substring(1, b.length() - 1);
                return b;
            }
        }
        return null;
    }

    /** Text parts go to fields (UTF-8), parts with a filename to files. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> fields, Map<String, byte[]> files) {
        if (boundary == null) return;
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            pos += delimiter.length;
            if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') break;
            if (pos + 1 < body.length && body[pos] == '\r' && body[pos + 1] == '\n') pos += 2;
            int headersEnd = indexOf(body, headerEnd, pos);
            if (headersEnd < 0) break;
            String headers = new String(body, pos, headersEnd - pos, StandardCharsets.UTF_8);
            int start = headersEnd + 4;
            int end = indexOf(body, next, start);
            int contentEnd = end < 0 ? body.length : end;
            if (end < 0 && contentEnd >= start + 2 && body[contentEnd - 2] == '\r' && body[contentEnd - 1] == '\n')
                contentEnd -= 2;
            byte[] content = Arrays.copyOfRange(body, start, Math.max(start, contentEnd));
            String name = null, filename = null;
            for (String line : headers.split("\r\n")) {
                if (!line.toLowerCase().startsWith("content-disposition:")) continue;
                name = param(line, "name");
                filename = param(line, "filename");
            }
            if (name != null) {
                if (filename != null) files.put(name, content);
                else fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            if (end < 0) break;
            pos = end + 2;
        }
    }

    private static String param(String header, String key) {
        for (String part : header.split(";")) {
            part = part.trim();
            if (part.startsWith(key + "=")) {
                String v = part.substring(key.length() + 1);
                if (v.startsWith("\"") && v.endsWith("\"") && v.length() > 1) v = v.substring(1, v.length() - 1);
                return v;
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String imageType(byte[] bytes) {
        if (bytes.length > 3 && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P') return "image/png";
        if (bytes.length > 2 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8) return "image/jpeg";
        return "application/octet-stream";
    }

    // ---------------------------------------------------------------- images and tiles

    private static byte[] image(int width, int height, int rgb) {
        try {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(rgb));
            g.fillRect(0, 0, width, height);
            if (width >= 64) {
                g.setColor(Color.GRAY);
                g.drawRect(0, 0, width - 1, height - 1);
            }
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The offline tiles archive: entries "zoom/x/y.png" (Activity_downloadMaps unpacks it into
     * "offlineTiles", where CustomMapTileProvider reads offlineTiles/zoom/x/y.png), 256x256 tiles
     * at zooms 5 to 12 over Karbala and the point Fragment_map.setUpMap centres on.
     */
    private static byte[] makeTilesZip() throws IOException {
        double[][] points = {{32.599618, 44.013367}, {32.376386, 44.280000}};
        Set<String> names = new LinkedHashSet<>();
        for (int zoom = 5; zoom <= 12; zoom++) {
            for (double[] p : points) {
                int n = 1 << zoom;
                int x = (int) Math.floor((p[1] + 180) / 360 * n);
                double lat = Math.toRadians(p[0]);
                int y = (int) Math.floor((1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * n);
                names.add(zoom + "/" + x + "/" + y + ".png");
            }
        }
        byte[] tile = image(256, 256, 0xE8E0C8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        for (String name : names) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(tile);
            zip.closeEntry();
        }
        zip.close();
        return out.toByteArray();
    }
}
