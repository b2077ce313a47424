/*
 * Stand-in for the app's backend, which can't be had here: accounts, SMS codes, avatars, update info and the APK
 * download, log and statistics uploads, cached-file uploads, the public Wi-Fi list and the splash info. It does the
 * real work (keeps accounts with salted password hashes, issues and checks SMS codes and prints them, keeps session
 * cookies, stores avatars and uploads, serves the release records and APKs it is given and the Wi-Fi networks
 * published to it) and listens on loopback only.
 * Start it alone with: java -cp target/test-classes com.soldetra.stubs.Stubs
 */
package com.soldetra.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BackendStub extends StubServer {

    public static final int OK = 0, BAD_PHONE = 1000, PHONE_TAKEN = 1010, NO_USER = 1020, WRONG_PASSWORD = 1021,
            NOT_LOGGED_IN = 1030, NOT_VERIFIED = 1031, WRONG_CODE = 1032, TOO_SOON = 1033, BAD_NICK = 1034;

    static class Account {
        int id;
        String phone, salt, hash, nick;
        int gender;
        byte[] head;
        String headToken = "";
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, Long> smsSent = new HashMap<>();
    private final Map<String, Long> verified = new HashMap<>();
    private final Map<String, Integer> guests = new HashMap<>();
    private final Map<Integer, Integer> permissions = new HashMap<>();
    /** Every SMS "sent", as "mobile code": a tester reads the codes here or on standard output. */
    public final List<String> outbox = new ArrayList<>();
    /** A release on a channel ("wifi_release" or "wifi_release_test"); its APK is served under its apk name. */
    public static class Release {
        public int versionCode, pageCode;
        public String versionName, apk, readme, date;
        public byte[] apkBytes;
    }

    /** A published public Wi-Fi network, as the list download returns it. */
    public static class PublicWifi {
        public long timestamp;
        public String ssid, remark = "", password = "", address = "";
        public int encryptionType;
        public double latitude, longitude;
    }

    private final Map<String, Release> releases = new HashMap<>();
    private final List<PublicWifi> publicWifi = new ArrayList<>();
    /** Every request received, as "METHOD /path cmd" (cmd when the request names one). */
    private final List<String> received = new ArrayList<>();
    /** The current splash (id -1: none), its image and its time window. */
    public int splashId = -1;
    public byte[] splashImage;
    public String splashBgColor = "#ffffff";
    public long splashStart, splashEnd;
    public final File uploadDir;
    private int nextId = 1000;

    public BackendStub(File uploadDir) {
        this.uploadDir = uploadDir;
        route("/netapp/user/head", this::head);
        route("/netapp/user", this::user);
        route("/api/sms", this::sms);
        route("/app/update/permission", this::permission);
        route("/download/", this::download);
        route("/app/log", this::upload);
        route("/app/anchor", this::upload);
        route("/app/cache", this::upload);
        route("/app/splash", this::splash);
        route("/api/wifi", this::wifi);
    }

    /** Creates an account as REGISTER would (the password in plain text, hashed as the app does); an email in place of
     * the phone makes an account that logs in by email. */
    public synchronized int addAccount(String phone, String password, String nick) {
        Account a = new Account();
        a.id = nextId++;
        a.phone = phone;
        a.nick = nick;
        setPassword(a, hash("", password));
        accounts.put(phone, a);
        return a.id;
    }

    /** Stores an avatar for the account, as an upload from another device would. */
    public synchronized void setHead(String phone, byte[] image) {
        Account a = accounts.get(phone);
        a.head = image;
        a.headToken = hash("", new String(image, StandardCharsets.ISO_8859_1)).substring(0, 16);
    }

    public synchronized byte[] head(String phone) {
        return accounts.get(phone).head;
    }

    public synchronized String nick(String phone) {
        return accounts.get(phone).nick;
    }

    public synchronized void setRelease(String channel, Release release) {
        releases.put(channel, release);
    }

    public synchronized void publish(PublicWifi wifi) {
        publicWifi.add(wifi);
    }

    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    /** Lets a tester's uid see the test channel (flag 0x2). */
    public synchronized void setPermission(int uid, int flags) {
        permissions.put(uid, flags);
    }

    public synchronized String lastCode(String mobile) {
        return smsCodes.get(mobile);
    }

    private synchronized void user(HttpExchange ex) throws IOException {
        Map<String, String> p = log(ex);
        String cmd = p.getOrDefault("cmd", "");
        Account me = current(ex);
        switch (cmd) {
            case "CHECK_REGISTER": {
                String phone = p.getOrDefault("phone", "");
                json(ex, "{\"result\":" + (!validPhone(phone) ? BAD_PHONE : accounts.containsKey(phone) ? PHONE_TAKEN : OK) + "}");
                return;
            }
            case "REGISTER": {
                String phone = p.getOrDefault("phone", "");
                if (!validPhone(phone)) {
                    json(ex, "{\"result\":" + BAD_PHONE + "}");
                } else if (accounts.containsKey(phone)) {
                    json(ex, "{\"result\":" + PHONE_TAKEN + "}");
                } else if (!recentlyVerified(phone)) {
                    json(ex, "{\"result\":" + NOT_VERIFIED + "}");
                } else {
                    Account a = new Account();
                    a.id = nextId++;
                    a.phone = phone;
                    a.nick = p.getOrDefault("nick", phone);
                    a.gender = parseInt(p.get("gender"));
                    setPassword(a, p.getOrDefault("password", ""));
                    accounts.put(phone, a);
                    startSession(ex, a.id);
                    json(ex, "{\"result\":0,\"id\":" + a.id + "}");
                }
                return;
            }
            case "LOGIN": {
                String email = p.getOrDefault("email", "");
                Account a = accounts.get(email.isEmpty() ? p.getOrDefault("phone", "") : email);
                if (a == null) {
                    json(ex, "{\"result\":" + NO_USER + "}");
                } else if (!a.hash.equals(hash(a.salt, p.getOrDefault("password", "")))) {
                    json(ex, "{\"result\":" + WRONG_PASSWORD + "}");
                } else {
                    startSession(ex, a.id);
                    json(ex, "{\"result\":0,\"id\":" + a.id + ",\"nick\":" + quote(a.nick) + ",\"gender\":" + a.gender + "}");
                }
                return;
            }
            case "LOGOUT":
                sessions.remove(cookie(ex, "SID"));
                ex.getResponseHeaders().add("Set-Cookie", "SID=; Path=/; Max-Age=0");
                json(ex, "{\"result\":0}");
                return;
            case "REQUEST_GUEST": {
                String tag = p.getOrDefault("versionName", "") + "|" + p.getOrDefault("mac", "");
                Integer guestId = guests.get(tag);
                if (guestId == null) {
                    guestId = nextId++;
                    guests.put(tag, guestId);
                }
                json(ex, "{\"result\":0,\"guestId\":" + guestId + "}");
                return;
            }
            case "CHANGE_NICK": {
                String nick = p.getOrDefault("newNick", "").trim();
                if (me == null) {
                    json(ex, "{\"result\":" + NOT_LOGGED_IN + "}");
                } else if (nick.isEmpty()) {
                    json(ex, "{\"result\":" + BAD_NICK + "}");
                } else {
                    me.nick = nick;
                    json(ex, "{\"result\":0}");
                }
                return;
            }
            case "CHANGE_PASSWORD":
                if (me == null) {
                    json(ex, "{\"result\":" + NOT_LOGGED_IN + "}");
                } else if (!me.hash.equals(hash(me.salt, p.getOrDefault("oldPassword", "")))) {
                    json(ex, "{\"result\":" + WRONG_PASSWORD + "}");
                } else {
                    setPassword(me, p.getOrDefault("newPassword", ""));
                    json(ex, "{\"result\":0}");
                }
                return;
            case "RESET_PASSWORD": {
                Account a = accounts.get(p.getOrDefault("phone", ""));
                if (a == null) {
                    json(ex, "{\"result\":" + NO_USER + "}");
                } else if (!recentlyVerified(a.phone)) {
                    json(ex, "{\"result\":" + NOT_VERIFIED + "}");
                } else {
                    setPassword(a, p.getOrDefault("newPassword", ""));
                    verified.remove(a.phone);
                    json(ex, "{\"result\":0}");
                }
                return;
            }
            default:
                send(ex, 400, "text/plain", "unknown cmd");
        }
    }

    private synchronized void head(HttpExchange ex) throws IOException {
        if ("POST".equals(ex.getRequestMethod())) {
            log(ex);
            Account me = current(ex);
            byte[] file = multipartFile(ex);
            if (me == null || file == null) {
                json(ex, "{\"result\":" + NOT_LOGGED_IN + "}");
                return;
            }
            me.head = file;
            me.headToken = hash("", new String(file, StandardCharsets.ISO_8859_1)).substring(0, 16);
            json(ex, "{\"result\":0}");
            return;
        }
        Map<String, String> p = log(ex);
        Account owner = null;
        for (Account a : accounts.values()) {
            if (String.valueOf(a.id).equals(p.get("u9uid"))) {
                owner = a;
            }
        }
        if ("get".equals(p.get("cmd")) && owner != null && owner.head != null) {
            send(ex, 200, "image/png", owner.head);
        } else if (owner == null || owner.head == null || owner.headToken.equals(p.get("u9headurl"))) {
            json(ex, "{\"result\":0}");
        } else {
            json(ex, "{\"result\":1,\"u9headurl\":" + quote(owner.headToken) + "}");
        }
    }

    private synchronized void sms(HttpExchange ex) throws IOException {
        Map<String, String> p = log(ex);
        String mobile = p.getOrDefault("mobile", "");
        if ("request".equals(p.get("cmd"))) {
            Long last = smsSent.get(mobile);
            if (!validPhone(mobile)) {
                json(ex, "{\"result\":" + BAD_PHONE + "}");
            } else if (last != null && System.currentTimeMillis() - last < 60_000) {
                json(ex, "{\"result\":" + TOO_SOON + "}");
            } else {
                String code = String.valueOf(100000 + random.nextInt(900000));
                smsCodes.put(mobile, code);
                smsSent.put(mobile, System.currentTimeMillis());
                outbox.add(mobile + " " + code);
                System.out.println("[backend stub] SMS to " + mobile + ": " + code);
                json(ex, "{\"result\":0}");
            }
        } else {
            String code = smsCodes.get(mobile);
            if (code != null && code.equals(p.get("code"))) {
                smsCodes.remove(mobile);
                verified.put(mobile, System.currentTimeMillis());
                json(ex, "{\"result\":0}");
            } else {
                json(ex, "{\"result\":" + WRONG_CODE + "}");
            }
        }
    }

    private synchronized void permission(HttpExchange ex) throws IOException {
        json(ex, "{\"result\":" + permissions.getOrDefault(parseInt(log(ex).get("uid")), 0) + "}");
    }

    private synchronized void download(HttpExchange ex) throws IOException {
        log(ex);
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/download/check/")) {
            Release r = releases.get(path.substring("/download/check/".length()));
            if (r == null) {
                send(ex, 404, "text/plain", "no release on this channel");
                return;
            }
            String body = "versionCode=" + r.versionCode + "\nVERSION_CODE=" + r.pageCode + "\nversionName=" + r.versionName
                    + "\napk=" + r.apk + "\nreadme=" + r.readme + "\ndate=" + r.date + "\n";
            send(ex, 200, "text/plain; charset=utf-8", body);
            return;
        }
        // the app asks for <apk name>_<bt>.apk
        for (Release r : releases.values()) {
            if (path.endsWith(".apk") && path.startsWith("/download/" + r.apk.replace(".apk", "_"))) {
                send(ex, 200, "application/vnd.android.package-archive", r.apkBytes);
                return;
            }
        }
        send(ex, 404, "text/plain", "not found");
    }

    /** Log, statistics ("anchor") and cached-file uploads: the file and its decoded headers go to uploadDir. */
    private synchronized void upload(HttpExchange ex) throws IOException {
        log(ex);
        byte[] file = multipartFile(ex);
        if (file == null) {
            json(ex, "{\"result\":1}");
            return;
        }
        com.sun.net.httpserver.Headers h = ex.getRequestHeaders();
        String uid = h.getFirst("u9Uid");
        String who = uid == null ? "unknown" : !"0".equals(uid) ? uid : "guest-" + h.getFirst("u9GuestId");
        File dir = new File(uploadDir, who);
        dir.mkdirs();
        String path = ex.getRequestURI().getPath();
        String name = System.nanoTime() + "-" + path.substring(path.lastIndexOf('/') + 1);
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".txt"))) {
            out.write(file);
        }
        StringBuilder meta = new StringBuilder();
        for (String key : new String[]{"u9Uid", "u9GuestId", "u9Mac", "u9VersionCode", "versionCode", "u9Nick",
                "versionName", "u9LocalTime", "u9Product"}) {
            String value = h.getFirst(key);
            if (value != null && (key.equals("u9Nick") || key.equals("versionName"))) {
                value = new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
            }
            meta.append(key).append('=').append(value).append('\n');
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".headers"))) {
            out.write(meta.toString().getBytes(StandardCharsets.UTF_8));
        }
        json(ex, "{\"result\":0}");
    }

    /** The splash info, and its image under /app/splash/<id>. */
    private synchronized void splash(HttpExchange ex) throws IOException {
        log(ex);
        String path = ex.getRequestURI().getPath();
        if (path.equals("/app/splash")) {
            json(ex, "{\"id\":" + splashId + ",\"url\":" + quote(baseUrl() + "app/splash/" + splashId) + ",\"bgColor\":"
                    + quote(splashBgColor) + ",\"startTime\":" + splashStart + ",\"endTime\":" + splashEnd + "}");
        } else if (splashImage != null && path.equals("/app/splash/" + splashId)) {
            send(ex, 200, "image/png", splashImage);
        } else {
            send(ex, 404, "text/plain", "not found");
        }
    }

    /** The public Wi-Fi list: "download" lists the networks published after "time"; "uploadStatus" tells a known
     * account or guest that it may upload. */
    private synchronized void wifi(HttpExchange ex) throws IOException {
        Map<String, String> p = log(ex);
        if ("download".equals(p.get("cmd"))) {
            long since = Long.parseLong(p.getOrDefault("time", "0"));
            StringBuilder list = new StringBuilder();
            for (PublicWifi w : publicWifi) {
                if (w.timestamp > since) {
                    list.append(list.length() == 0 ? "" : ",").append("{\"timestamp\":").append(w.timestamp)
                            .append(",\"ssid\":").append(quote(w.ssid)).append(",\"remark\":").append(quote(w.remark))
                            .append(",\"password\":").append(quote(w.password)).append(",\"encryptionType\":")
                            .append(w.encryptionType).append(",\"address\":").append(quote(w.address))
                            .append(",\"latitude\":").append(w.latitude).append(",\"longitude\":").append(w.longitude).append("}");
                }
            }
            json(ex, "{\"result\":0,\"list\":[" + list + "]}");
        } else if ("uploadStatus".equals(p.get("cmd"))) {
            boolean known = guests.containsValue(parseInt(p.get("guestId")));
            for (Account a : accounts.values()) {
                known |= a.id == parseInt(p.get("uid"));
            }
            json(ex, "{\"result\":" + (known ? OK : NOT_LOGGED_IN) + "}");
        } else {
            send(ex, 400, "text/plain", "unknown cmd");
        }
    }

    private Map<String, String> log(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        String cmd = p.get("cmd");
        received.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + (cmd == null ? "" : " " + cmd));
        return p;
    }

    private Account current(HttpExchange ex) {
        Integer id = sessions.get(cookie(ex, "SID"));
        if (id == null) {
            return null;
        }
        for (Account a : accounts.values()) {
            if (a.id == id) {
                return a;
            }
        }
        return null;
    }

    private void startSession(HttpExchange ex, int id) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        String sid = hex(b);
        sessions.put(sid, id);
        ex.getResponseHeaders().add("Set-Cookie", "SID=" + sid + "; Path=/; HttpOnly");
    }

    private boolean recentlyVerified(String phone) {
        Long at = verified.get(phone);
        return at != null && System.currentTimeMillis() - at < 30 * 60_000;
    }

    private void setPassword(Account a, String passwordHex) {
        byte[] b = new byte[8];
        random.nextBytes(b);
        a.salt = hex(b);
        a.hash = hash(a.salt, passwordHex);
    }

    private static String hash(String salt, String value) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest((salt + value).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean validPhone(String phone) {
        return phone.matches("1\\d{10}");
    }
}
