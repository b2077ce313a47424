/*
 * Stand-in for the captive portals and the campus gateway, which can't be had here. It serves the test URL
 * (a redirect to the login page while the client is logged out, a page titled "WiFi" once it is logged in),
 * a generic web login (form login, SMS-code login, logout) and the campus gateway's operations (login free or
 * fee, disconnect, disconnect all, list connections, disconnect one IP) in the gateway's reply format. The root "/"
 * stands for the gateway's host (https://its.pku.edu.cn, the app's reachability probe and the base of
 * /ipgw/ipgw.ipgw). It keeps the login state, the campus accounts with their balances and sessions, and listens on
 * loopback only. The app reaches it through its "U9_SERVERS" setting: "http://test.portal.example/" to this base URL,
 * "https://its.pku.edu.cn" to this base URL without its last "/".
 */
package com.soldetra.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class PortalStub extends StubServer {

    public static class CampusAccount {
        public String password;
        public String balance = "12.50";
        public boolean feeAllowed = true, blocked, loggedInTooLong;
        public int maxConnections = 2;
        public final Map<String, String> sessions = new LinkedHashMap<>();
    }

    /** Generic portal users: name to password. */
    public final Map<String, String> users = new HashMap<>();
    public final Map<String, CampusAccount> campus = new HashMap<>();
    /** SMS codes the portal "sent", as "phone code". */
    public final List<String> outbox = new ArrayList<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Random random = new Random();
    private volatile boolean online;
    public volatile int logins, checks;
    /** The login page the test URL redirects to: "portal/login" (form) or "portal/sms" (SMS code). */
    public volatile String loginPage = "portal/login";
    /** A portal that takes every login but never lets the client online. */
    public volatile boolean neverOnline;
    /** The gateway operations received, in order, as "operation" or "operation ip" for disconnectip. */
    public final List<String> operations = new ArrayList<>();
    /** When set, the gateway's next reply is this text as it is (e.g. a malformed one). */
    public volatile String nextGatewayReply;

    public PortalStub() {
        users.put("test", "test");
        route("/test/", this::test);
        route("/", ex -> send(ex, 200, "text/html; charset=UTF-8", "<html><head><title>Gateway</title></head><body>gateway</body></html>"));
        route("/portal/login", this::login);
        route("/portal/sms", this::sms);
        route("/portal/logout", ex -> {
            online = false;
            page(ex, "Logged out", "<p>You are logged out.</p>");
        });
        route("/ipgw/ipgw.ipgw", this::gateway);
    }

    public CampusAccount addCampusAccount(String uid, String password) {
        CampusAccount a = new CampusAccount();
        a.password = password;
        campus.put(uid, a);
        return a;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    private void test(HttpExchange ex) throws Exception {
        checks++;
        if (online) {
            send(ex, 200, "text/html; charset=UTF-8", "<html><head><title>WiFi OK</title></head><body>online</body></html>");
        } else {
            ex.getResponseHeaders().set("Location", baseUrl() + loginPage);
            send(ex, 302, "text/html", "");
        }
    }

    private synchronized void login(HttpExchange ex) throws Exception {
        String form = "<form method=\"post\" action=\"/portal/login\">"
                + "<input name=\"username\"><input type=\"password\" name=\"password\">"
                + "<input type=\"submit\" value=\"Log in\"></form>";
        if (!"POST".equals(ex.getRequestMethod())) {
            page(ex, "Portal login", form);
            return;
        }
        Map<String, String> p = params(ex);
        String password = users.get(p.getOrDefault("username", ""));
        if (password != null && password.equals(p.get("password"))) {
            online = !neverOnline;
            logins++;
            page(ex, "Portal", "<p>Login successful</p>");
        } else {
            page(ex, "Portal login", "<p>Wrong user name or password</p>" + form);
        }
    }

    private synchronized void sms(HttpExchange ex) throws Exception {
        Map<String, String> p = params(ex);
        String phone = p.getOrDefault("phone", "");
        if (!"POST".equals(ex.getRequestMethod()) || phone.isEmpty()) {
            page(ex, "Portal SMS login", "<form method=\"post\" action=\"/portal/sms\"><input name=\"phone\">"
                    + "<input type=\"submit\" value=\"Get code\"></form>");
        } else if (!p.containsKey("code")) {
            String code = String.valueOf(1000 + random.nextInt(9000));
            smsCodes.put(phone, code);
            outbox.add(phone + " " + code);
            System.out.println("[portal stub] SMS to " + phone + ": " + code);
            page(ex, "Portal SMS login", "<form method=\"post\" action=\"/portal/sms\"><input name=\"phone\" value=\""
                    + phone + "\"><input name=\"code\"><input type=\"submit\" value=\"Log in\"></form>");
        } else if (p.get("code").equals(smsCodes.get(phone))) {
            smsCodes.remove(phone);
            online = !neverOnline;
            logins++;
            page(ex, "Portal", "<p>Login successful</p>");
        } else {
            page(ex, "Portal SMS login", "<p>Wrong code</p>");
        }
    }

    private synchronized void gateway(HttpExchange ex) throws Exception {
        Map<String, String> p = params(ex);
        operations.add((p.getOrDefault("operation", "") + " " + p.getOrDefault("ip", "")).trim());
        if (nextGatewayReply != null) {
            send(ex, 200, "text/html; charset=UTF-8", nextGatewayReply);
            nextGatewayReply = null;
            return;
        }
        String operation = p.getOrDefault("operation", "");
        CampusAccount a = campus.get(p.getOrDefault("uid", ""));
        String ip = ex.getRemoteAddress().getAddress().getHostAddress();
        if (a == null || !a.password.equals(p.get("password"))) {
            fail(ex, "口令错误");
            return;
        }
        switch (operation) {
            case "connect":
                boolean fee = "1".equals(p.get("range"));
                if (a.blocked) {
                    fail(ex, "被封/账户名错/注销");
                } else if (a.loggedInTooLong) {
                    fail(ex, "已登录超过");
                } else if (fee && !a.feeAllowed) {
                    fail(ex, "没有访问收费地址的权限");
                } else if (!a.sessions.containsKey(ip) && a.sessions.size() >= a.maxConnections) {
                    fail(ex, "当前连接数超过预定值");
                } else {
                    a.sessions.put(ip, (fee ? "收费" : "免费") + ";Campus;" + new java.sql.Timestamp(System.currentTimeMillis()).toString().substring(0, 16));
                    online = true;
                    success(ex, a, ip);
                }
                return;
            case "disconnect":
                a.sessions.remove(ip);
                online = false;
                success(ex, a, ip);
                return;
            case "disconnectall":
                a.sessions.clear();
                online = false;
                success(ex, a, ip);
                return;
            case "disconnectip":
                String target = p.getOrDefault("ip", "");
                if (a.sessions.remove(target) == null) {
                    fail(ex, "no such connection");
                } else {
                    if (target.equals(ip)) {
                        online = false;
                    }
                    success(ex, a, ip);
                }
                return;
            case "getconnections":
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, String> s : a.sessions.entrySet()) {
                    sb.append(sb.length() == 0 ? "" : ";").append(s.getKey()).append(";").append(s.getValue());
                }
                json(ex, sb.length() == 0 ? "{}" : "{\"succ\":" + quote(sb.toString()) + "}");
                return;
            default:
                fail(ex, "unknown operation");
        }
    }

    public void addSession(String uid, String ip) {
        campus.get(uid).sessions.put(ip, "免费;Lab;2026-12-01 10:00");
    }

    private void success(HttpExchange ex, CampusAccount a, String ip) throws Exception {
        long minutes = 0; // the usage time: the minutes since each kept session's start, added up
        for (String s : a.sessions.values()) {
            minutes += (System.currentTimeMillis() - java.sql.Timestamp.valueOf(s.substring(s.lastIndexOf(';') + 1) + ":00").getTime()) / 60000;
        }
        send(ex, 200, "text/html; charset=UTF-8", "<html><body><!--IPGWCLIENT_START SUCCESS=YES IP=" + ip
                + " CONNECTIONS=" + a.sessions.size() + " BALANCE=" + a.balance + " SCOPE="
                + (String.valueOf(a.sessions.get(ip)).startsWith("收费") ? "international" : "domestic") + " IPGWCLIENT_END-->"
                + "<table><tr><td>包月累计时长：</td><td>" + minutes + "</td></tr></table></body></html>");
    }

    private void fail(HttpExchange ex, String reason) throws Exception {
        send(ex, 200, "text/html; charset=UTF-8", "<html><body><!--IPGWCLIENT_START SUCCESS=NO REASON=" + reason
                + " IPGWCLIENT_END--></body></html>");
    }

    private static void page(HttpExchange ex, String title, String body) throws Exception {
        send(ex, 200, "text/html; charset=UTF-8", "<html><head><title>" + title + "</title></head><body>" + body + "</body></html>");
    }
}
