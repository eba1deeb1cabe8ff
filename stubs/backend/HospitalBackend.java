/*
 * Answers the app's API host, its papi host and two Weixin OAuth endpoints from users, doctors and
 * feeds seeded in memory, on a loopback port. The Weixin part checks less than the public Weixin
 * service does.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's backend: a small HTTP server on loopback that answers the endpoints of
 * AppCBSApi and the two Weixin sign-in endpoints from the data it holds, checking sign and token.
 * DownloadHelper sends every request here when the system property huanzhe.backend is set, with
 * the Host header naming the host that was meant. The images it names are on its own address,
 * where it serves each as a small plain PNG.
 */
public final class HospitalBackend {

    private static final String API_HOST = "dapi.hospital.example";
    private static final String PAPI_HOST = "m.hospital.example";
    private static final String WEIXIN_HOST = "api.weixin.qq.com";

    private static final String VERSION_CODE = "10001";
    private static final String VERSION_NAME = "1.0.1";
    private static final int DOWNLOAD_SIZE = 96 * 1024;

    /** App endpoints on the API host: "METHOD path". */
    private static final Set<String> APP_ROUTES = new HashSet<>(Arrays.asList(
            "POST /huanzhe/getToken",
            "POST /huanzhe/v2/getattentiondetaillist",
            "POST /huanzhe/v2/getpatientattentionlist",
            "POST /huanzhe/index",
            "GET /interface/patient_app_index.json",
            "POST /huanzhe/getmyinfo",
            "POST /huanzhe/getmydoctornewsnum",
            "POST /huanzhe/infoUrl",
            "POST /huanzhe/addlogoutapplication",
            "POST /huanzhe/getmyinfourl",
            "POST /huanzhe/getappversion",
            "POST /v1/contact",
            "POST /huanzhe/faceReturn"
    ));

    /** App endpoints that need the token of a known, not banned user. */
    private static final Set<String> LOGIN_PATHS = new HashSet<>(Arrays.asList(
            "/huanzhe/getToken",
            "/huanzhe/getmyinfo",
            "/huanzhe/getmydoctornewsnum",
            "/huanzhe/addlogoutapplication",
            "/huanzhe/faceReturn",
            "/huanzhe/v2/getattentiondetaillist",
            "/huanzhe/v2/getpatientattentionlist"
    ));

    private final String signKey;
    private final Map<String, User> users = new LinkedHashMap<>(); // token -> user
    private final Map<String, Doctor> doctors = new LinkedHashMap<>(); // id -> doctor
    private final List<Feed> feeds = new ArrayList<>();
    private final Map<String, String> pushTargets = new HashMap<>(); // fromUserId -> page path
    private final Map<String, String> wxTokens = new HashMap<>(); // access_token -> openid

    private HttpServer server;
    private String imageBase; // the images this stand-in names are on its own address
    private ExecutorService executor;

    public HospitalBackend(String signKey) {
        this.signKey = signKey;
        // Seed data
        addUser(new User("token-zhang", "1001", "张三", "openid-bound-code", null, 3, 1, "2001", "2002"));
        addUser(new User("token-li", "1002", "李四", null, null, 0, 0));
        addUser(new User("token-wang", "1003", "王五", null, "您的账号因违反用户协议已被封禁", 0, 0));
        doctors.put("2001", new Doctor("2001", "王医生", "主任医师", "示例医院"));
        doctors.put("2002", new Doctor("2002", "赵医生", "副主任医师", "示例医院"));
        feeds.add(new Feed("3001", "4", "2001", "春季过敏怎么预防", "", "花粉季节出门戴口罩，回家后洗脸漱口。"));
        feeds.add(new Feed("3002", "2", "2002", "高血压患者的日常饮食", "03:20", "少盐少油，多吃蔬菜。"));
        feeds.add(new Feed("3003", "3", "2001", "儿童发热的家庭护理", "01:15", "体温超过38.5度时按医嘱用药。"));
        pushTargets.put("youlaiwenzhen_1001", "consult/detail?id=1001");
        pushTargets.put("youlaiwenzhen_1002", "consult/detail?id=1002");
    }

    /** Binds 127.0.0.1 on a free port and returns the base URL, e.g. "http://127.0.0.1:8089". */
    public String start() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "hospital-backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        imageBase = base + "/static/";
        return base;
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
        server = null;
        executor = null;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String host = host(ex);
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            if ("GET".equals(method) && path.startsWith("/static/")) {
                send(ex, 200, png(path), "image/png");
                return;
            }
            if (API_HOST.equals(host) && "GET".equals(method) && path.startsWith("/download/")) {
                download(ex, path.substring("/download/".length()));
                return;
            }
            Map<String, String> params = parse("POST".equals(method)
                    ? new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)
                    : ex.getRequestURI().getRawQuery());
            String token = ex.getRequestHeaders().getFirst("token");
            JsonObject answer;
            synchronized (this) {
                answer = answer(host, method, path, params, token);
            }
            if (answer == null) {
                sendJson(ex, 404, status(404, "未找到"));
            } else {
                sendJson(ex, 200, answer);
            }
        } finally {
            ex.close();
        }
    }

    /** Null means no such endpoint on that host (HTTP 404). */
    private JsonObject answer(String host, String method, String path, Map<String, String> params, String token) {
        if (WEIXIN_HOST.equals(host)) {
            if (!"GET".equals(method)) return null;
            if ("/sns/oauth2/access_token".equals(path)) return wxAccessToken(params);
            if ("/sns/userinfo".equals(path)) return wxUserInfo(params);
            return null;
        }
        if (isPapiHost(host)) {
            if (!"POST".equals(method) || !"/customer/weixin".equals(path)) return null;
            if (!signOk(params)) return status(400, "签名错误");
            return wxLogin(host, params);
        }
        if (!API_HOST.equals(host) || !APP_ROUTES.contains(method + " " + path)) return null;
        if (!signOk(params)) return status(400, "签名错误");
        User user = null;
        if (LOGIN_PATHS.contains(path)) {
            // The token header; getToken also sends it as a field.
            if (isEmpty(token)) token = params.get("token");
            user = isEmpty(token) ? null : users.get(token);
            if (user == null) return status(401, "未登录");
            if (user.banTitle != null) return status(403, user.banTitle);
        }
        String papi = papiBase(host);
        JsonObject result = status(200, "ok");
        switch (path) {
            case "/huanzhe/index":
            case "/interface/patient_app_index.json":
                result.add("data", homeLinks(papi));
                break;
            case "/huanzhe/getmyinfourl":
                result.add("data", userLinks(papi));
                break;
            case "/huanzhe/getmyinfo": {
                JsonObject data = userLinks(papi);
                data.addProperty("attention_num", user.follows.size());
                JsonObject info = new JsonObject();
                info.addProperty("cuid", user.cuid);
                info.addProperty("username", user.username);
                info.addProperty("head_image", user.headImage(imageBase));
                data.add("user_info", info);
                result.add("data", data);
                break;
            }
            case "/huanzhe/getmydoctornewsnum": {
                JsonObject data = new JsonObject();
                data.addProperty("has_news", user.hasNews);
                data.addProperty("doc_num", user.docNum);
                result.add("data", data);
                break;
            }
            case "/huanzhe/getToken": {
                JsonObject data = new JsonObject();
                data.addProperty("token", "imtoken:" + user.cuid);
                data.addProperty("user_id", user.cuid);
                result.add("data", data);
                break;
            }
            case "/huanzhe/v2/getattentiondetaillist":
                result.add("data", feedList(user, papi));
                break;
            case "/huanzhe/v2/getpatientattentionlist":
                result.add("data", flagList(user, papi));
                break;
            case "/huanzhe/infoUrl": {
                String target = pushTargets.get(params.get("fromUserId"));
                if (target == null) return status(404, "no such target");
                result.addProperty("data", target);
                break;
            }
            case "/huanzhe/addlogoutapplication":
                // The account is gone: its token and Weixin binding no longer work.
                users.remove(user.token);
                break;
            case "/huanzhe/faceReturn":
                if (isEmpty(params.get("order_no"))) return status(400, "order_no missing");
                break;
            case "/huanzhe/getappversion":
                result.add("data", versionList());
                break;
            case "/v1/contact":
            default:
                break;
        }
        return result;
    }

    private JsonObject wxLogin(String host, Map<String, String> params) {
        String openid = params.get("openid");
        if (isEmpty(openid)) return status(400, "openid missing");
        User bound = null;
        for (User u : users.values()) {
            if (openid.equals(u.openid)) bound = u;
        }
        if (bound != null && bound.banTitle != null) return status(403, bound.banTitle);
        JsonObject result = status(200, "ok");
        if (bound != null) {
            result.addProperty("is_login", true);
            result.addProperty("token", bound.token);
            result.addProperty("cookie_name", "customersalt");
        } else {
            result.addProperty("is_login", false);
            result.addProperty("url", "https://" + host + "/customer/bindphone?openid=" + urlEncode(openid));
        }
        return result;
    }

    /**
     * Only a non-empty code is required, and appid, secret and grant_type are never read. The
     * public Weixin endpoint checks appid and secret, and rejects a code that has already been
     * used or has expired. Here the same code can be sent again and gives the same access token
     * and openid each time.
     */
    private JsonObject wxAccessToken(Map<String, String> params) {
        String code = params.get("code");
        if (isEmpty(code)) return wxError(40029, "invalid code");
        String accessToken = "wxat-" + md5(code);
        String openid = "openid-" + code;
        // The token stays valid for as long as the server runs, although expires_in says 7200. The
        // public service stops accepting an access token once that time has passed.
        wxTokens.put(accessToken, openid);
        JsonObject result = new JsonObject();
        result.addProperty("access_token", accessToken);
        result.addProperty("expires_in", 7200);
        result.addProperty("openid", openid);
        result.addProperty("scope", "snsapi_userinfo");
        return result;
    }

    /**
     * Only the openid and access token pair is checked; lang is ignored. Unlike the public
     * endpoint, the answer carries no sex, province, city, country or privilege fields.
     */
    private JsonObject wxUserInfo(Map<String, String> params) {
        String openid = params.get("openid");
        String accessToken = params.get("access_token");
        if (isEmpty(openid) || accessToken == null || !openid.equals(wxTokens.get(accessToken))) {
            return wxError(40001, "invalid credential, access_token is invalid or not latest");
        }
        User bound = null;
        for (User u : users.values()) {
            if (openid.equals(u.openid)) bound = u;
        }
        JsonObject result = new JsonObject();
        result.addProperty("openid", openid);
        // A unionid is always returned here. The public service returns one only when the app is
        // bound to a Weixin Open Platform account.
        result.addProperty("unionid", "union-" + openid);
        result.addProperty("nickname", bound != null ? bound.username : "wx_" + openid);
        result.addProperty("headimgurl", bound != null ? bound.headImage(imageBase) : "");
        return result;
    }

    private JsonObject homeLinks(String papi) {
        JsonObject data = new JsonObject();
        data.addProperty("mypres", papi + "customer/prescription");
        data.addProperty("myorder", papi + "customer/order");
        data.addProperty("inquiry", papi + "customer/inquiry");
        data.addProperty("mydoctor", papi + "customer/doctor");
        data.addProperty("hospital_introductionn", papi + "hospital/introduction");
        data.addProperty("banner", imageBase + "banner.png");
        return data;
    }

    private JsonObject userLinks(String papi) {
        JsonObject data = new JsonObject();
        data.addProperty("share_url", papi + "customer/share");
        data.addProperty("read_url", papi + "customer/read");
        data.addProperty("comment_url", papi + "customer/comment");
        data.addProperty("follow_url", papi + "customer/attention");
        data.addProperty("prescription", papi + "customer/prescription");
        data.addProperty("go_user_info_url", papi + "customer/info");
        data.addProperty("go_order_info_url", papi + "customer/order");
        data.addProperty("my_news_url", papi + "customer/news");
        data.addProperty("qrcode_url", papi + "customer/qrcode");
        return data;
    }

    /** Feeds of the followed doctors (type "1"), or every feed as the hot list (type "0"). */
    private JsonObject feedList(User user, String papi) {
        boolean hot = user.follows.isEmpty();
        JsonArray list = new JsonArray();
        for (Feed feed : feeds) {
            if (!hot && !user.follows.contains(feed.doctorId)) continue;
            Doctor doctor = doctors.get(feed.doctorId);
            JsonObject doc = new JsonObject();
            doc.addProperty("head_image", imageBase + "doctor/" + doctor.id + ".png");
            doc.addProperty("hospital_name", doctor.hospital);
            doc.addProperty("doctor_name", doctor.name);
            doc.addProperty("medical_title", doctor.title);
            JsonObject item = new JsonObject();
            item.addProperty("a_id", feed.id);
            item.addProperty("a_type", feed.type);
            item.addProperty("litpic", imageBase + "feed/" + feed.id + ".png");
            item.addProperty("title", feed.title);
            item.addProperty("duration", feed.duration);
            item.add("doctor_info", doc);
            item.addProperty("url", papi + "article/detail?id=" + feed.id);
            if (!"4".equals(feed.type)) {
                item.addProperty("media_url", papi + "media/" + feed.id + ("2".equals(feed.type) ? ".mp4" : ".mp3"));
            }
            item.addProperty("content", feed.content);
            item.addProperty("has_app_header", "0");
            list.add(item);
        }
        JsonObject data = new JsonObject();
        data.addProperty("total", list.size());
        data.addProperty("type", hot ? "0" : "1");
        data.add("list", list);
        return data;
    }

    /** One flag per followed doctor. */
    private JsonObject flagList(User user, String papi) {
        JsonArray list = new JsonArray();
        for (String id : user.follows) {
            JsonObject flag = new JsonObject();
            flag.addProperty("id", id);
            flag.addProperty("keyword", doctors.get(id).name);
            list.add(flag);
        }
        JsonObject data = new JsonObject();
        data.addProperty("attention_url", papi + "customer/attention");
        data.add("list", list);
        return data;
    }

    private JsonArray versionList() {
        String apk = "https://" + API_HOST + "/download/huanzhe-" + VERSION_NAME + ".apk";
        JsonArray description = new JsonArray();
        description.add("修复已知问题");
        description.add("提升稳定性");
        JsonObject update = new JsonObject();
        update.addProperty("id", 1);
        update.addProperty("name", "app_update");
        update.addProperty("version_code", VERSION_CODE);
        update.addProperty("version_name", VERSION_NAME);
        update.addProperty("url", apk);
        update.addProperty("androidurl", apk);
        update.addProperty("remark", "");
        update.add("description", description);
        update.addProperty("update", 1);
        JsonArray data = new JsonArray();
        data.add(update);
        return data;
    }

    /** Serves the newest version's file: bytes derived from its name, with Content-Length. */
    private void download(HttpExchange ex, String file) throws IOException {
        if (!("huanzhe-" + VERSION_NAME + ".apk").equals(file)) {
            sendJson(ex, 404, status(404, "未找到"));
            return;
        }
        byte[] seed = md5(file).getBytes(StandardCharsets.UTF_8);
        byte[] body = new byte[DOWNLOAD_SIZE];
        for (int i = 0; i < body.length; i++) body[i] = seed[i % seed.length];
        send(ex, 200, body, "application/vnd.android.package-archive");
    }

    /**
     * c, b and sign present, and sign = md5 of the caller's own params sorted by key as
     * "k=v" joined with "&", then "&b=<b>&key=<signKey>".
     */
    private boolean signOk(Map<String, String> params) {
        String c = params.get("c");
        String b = params.get("b");
        String sign = params.get("sign");
        if (isEmpty(c) || isEmpty(b) || isEmpty(sign)) return false;
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            String key = e.getKey();
            if ("c".equals(key) || "b".equals(key) || "sign".equals(key)) continue;
            sb.append(key).append('=').append(e.getValue()).append('&');
        }
        sb.append("b=").append(b).append("&key=").append(signKey);
        return md5(sb.toString()).equals(sign);
    }

    private static String host(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) return "";
        int colon = host.indexOf(':');
        return (colon >= 0 ? host.substring(0, colon) : host).toLowerCase();
    }

    private static boolean isPapiHost(String host) {
        return PAPI_HOST.equals(host) || host.endsWith("." + PAPI_HOST);
    }

    /** The papi host that was meant, or the release papi base for requests on other hosts. */
    private static String papiBase(String host) {
        return "https://" + (isPapiHost(host) ? host : PAPI_HOST) + "/";
    }

    private static JsonObject status(int status, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("msg", msg);
        return o;
    }

    private static JsonObject wxError(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("errcode", code);
        o.addProperty("errmsg", msg);
        return o;
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (isEmpty(encoded)) return params;
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            params.put(urlDecode(key), urlDecode(value));
        }
        return params;
    }

    private static void sendJson(HttpExchange ex, int code, JsonObject body) throws IOException {
        send(ex, code, body.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static void send(HttpExchange ex, int code, byte[] body, String contentType) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** A small plain PNG in one colour taken from its path, so that each image can be told apart. */
    private static byte[] png(String path) throws IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        int rgb = Integer.parseInt(md5(path).substring(0, 6), 16);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte d : digest) sb.append(String.format("%02x", d & 0xff));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private void addUser(User user) {
        users.put(user.token, user);
    }

    private static final class User {
        final String token;
        final String cuid;
        final String username;
        final String openid; // Weixin binding, or null
        final String banTitle; // non-null when banned
        final int docNum;
        final int hasNews;
        final List<String> follows; // followed doctor ids

        User(String token, String cuid, String username, String openid, String banTitle,
             int docNum, int hasNews, String... follows) {
            this.token = token;
            this.cuid = cuid;
            this.username = username;
            this.openid = openid;
            this.banTitle = banTitle;
            this.docNum = docNum;
            this.hasNews = hasNews;
            this.follows = Arrays.asList(follows);
        }

        String headImage(String imageBase) {
            return imageBase + "avatar/" + cuid + ".png";
        }
    }

    private static final class Doctor {
        final String id;
        final String name;
        final String title;
        final String hospital;

        Doctor(String id, String name, String title, String hospital) {
            this.id = id;
            this.name = name;
            this.title = title;
            this.hospital = hospital;
        }
    }

    private static final class Feed {
        final String id;
        final String type; // 2 video, 3 voice, 4 article
        final String doctorId;
        final String title;
        final String duration;
        final String content;

        Feed(String id, String type, String doctorId, String title, String duration, String content) {
            this.id = id;
            this.type = type;
            this.doctorId = doctorId;
            this.title = title;
            this.duration = duration;
            this.content = content;
        }
    }
}
