/*
 * Stand-in for the app's backend, which can't be had here: accounts, SMS codes, avatars, update info and the APK
 * download, log and statistics uploads. It does the real work (keeps accounts with salted password hashes, issues
 * and checks SMS codes, keeps session cookies, stores avatars and uploads) and listens on loopback only.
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
    /** Release record served by the update check; the APK bytes are served under its name. */
    public int releaseVersionCode = 0;
    public String releaseApk = "soldetra.apk", releaseName = "1.0", readme = "Fixes and improvements";
    public byte[] apkBytes = "PK-stand-in-apk".getBytes(StandardCharsets.US_ASCII);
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
    }

    /** Lets a tester's uid see the test channel (flag 0x2). */
    public synchronized void setPermission(int uid, int flags) {
        permissions.put(uid, flags);
    }

    public synchronized String lastCode(String mobile) {
        return smsCodes.get(mobile);
    }

    private synchronized void user(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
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
                Account a = accounts.get(p.getOrDefault("phone", ""));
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
        Map<String, String> p = params(ex);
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
        Map<String, String> p = params(ex);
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
        json(ex, "{\"result\":" + permissions.getOrDefault(parseInt(params(ex).get("uid")), 0) + "}");
    }

    private synchronized void download(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/download/check/")) {
            boolean test = path.endsWith("_test");
            String body = "versionCode=" + (test ? 0 : releaseVersionCode) + "\nVERSION_CODE=0\nversionName=" + releaseName
                    + "\napk=" + releaseApk + "\nreadme=" + readme + "\ndate=2026-12-01\n";
            send(ex, 200, "text/plain; charset=utf-8", body);
        } else if (path.endsWith(".apk") && path.startsWith("/download/" + releaseApk.replace(".apk", "_"))) {
            send(ex, 200, "application/vnd.android.package-archive", apkBytes);
        } else {
            send(ex, 404, "text/plain", "not found");
        }
    }

    private synchronized void upload(HttpExchange ex) throws IOException {
        byte[] file = multipartFile(ex);
        if (file == null) {
            json(ex, "{\"result\":1}");
            return;
        }
        String who = ex.getRequestHeaders().getFirst("u9Uid");
        File dir = new File(uploadDir, who == null ? "unknown" : who);
        dir.mkdirs();
        String kind = ex.getRequestURI().getPath().endsWith("log") ? "log" : "anc";
        try (FileOutputStream out = new FileOutputStream(new File(dir, System.nanoTime() + "-" + kind + ".txt"))) {
            out.write(file);
        }
        json(ex, "{\"result\":0}");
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
