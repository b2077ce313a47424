package com.soldetra.soldetra.rules;

import android.util.Base64;

import com.soldetra.soldetra.AppTest;
import com.soldetra.soldetra.crypto.ByteEncoder;
import com.soldetra.soldetra.net.HttpManager;
import com.soldetra.soldetra.net.RequestParams;
import com.soldetra.soldetra.net.ResponseCallback;
import com.soldetra.soldetra.net.WebCookieJar;
import com.soldetra.soldetra.sharefiles.http.HttpUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The networking rules the backend and portal jobs rest on: form requests, their tags and cancel, the lasting cookie
 * store shared with HttpURLConnection, the header encoder, and the file server's request/response parsing.
 */
public class NetRulesTest extends AppTest {

    private HttpServer server;
    private String base;
    private final Map<String, String> received = new ConcurrentHashMap<>();
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void startServer() throws Exception {
        restart();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            received.put(path, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            received.put(path + "#cookie", cookie == null ? "" : cookie);
            received.put(path + "#nick", String.valueOf(ex.getRequestHeaders().getFirst("u9Nick")));
            if (path.equals("/login")) {
                ex.getResponseHeaders().add("Set-Cookie", "SID=s1; Path=/");
            } else if (path.equals("/logout")) {
                ex.getResponseHeaders().add("Set-Cookie", "SID=; Path=/; Max-Age=0");
            } else if (path.equals("/slow")) {
                await(release);
            }
            byte[] body = "ok".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void await(CountDownLatch latch) {
        try {
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
    }

    @After
    public void stopServer() {
        release.countDown();
        server.stop(0);
    }

    /** As after a new start of the process: no HttpManager, no cookie jar in memory, no cookie handler. */
    private static void restart() throws Exception {
        setStatic(HttpManager.class, "instance", null);
        setStatic(WebCookieJar.class, "instance", null);
        CookieHandler.setDefault(null);
    }

    @Test
    public void formRequestsCarryTheirParamsAndCancelFindsThemByTag() throws Exception {
        RequestParams params = form("/form");
        params.putParam("phone", 13800000000L);
        params.putParam("nick", "小明 & co=1");
        params.putParam("none", null);
        assertEquals("ok", send(params));
        assertEquals("phone=13800000000&nick=" + URLEncoder.encode("小明 & co=1", "UTF-8").replace("+", "%20"),
                received.get("/form"));

        RequestParams slow = form("/slow");
        final BlockingQueue<String> result = new ArrayBlockingQueue<>(1);
        HttpManager.getInstance().send(slow, callback(result));
        waitFor("the slow call to reach the server", () -> received.containsKey("/slow"));
        HttpManager.getInstance().cancel(slow.getTag());
        assertEquals("cancelled before the server answered", "null", result.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void theSessionCookieIsKeptAcrossCallsClientsAndRestarts() throws Exception {
        send(form("/login"));
        send(form("/me"));
        assertEquals("SID=s1", received.get("/me#cookie"));
        HttpURLConnection campus = (HttpURLConnection) new URL(base + "/campus").openConnection();
        campus.setRequestMethod("POST");
        campus.setDoOutput(true);
        campus.getOutputStream().write("a=1".getBytes());
        assertEquals(200, campus.getResponseCode());
        campus.disconnect();
        assertEquals("HttpURLConnection shares the store", "SID=s1", received.get("/campus#cookie"));

        restart();
        send(form("/me"));
        assertEquals("the session survives a restart", "SID=s1", received.get("/me#cookie"));

        send(form("/logout"));
        restart();
        send(form("/me"));
        assertEquals("an expired cookie is dropped and not stored", "", received.get("/me#cookie"));
    }

    @Test
    public void encodedHeadersAreAsciiAndDecodeBack() throws Exception {
        String nick = "优久用户\nline2 ✓";
        String encoded = ByteEncoder.encode(nick.getBytes("utf-8"));
        assertTrue(encoded, encoded.matches("[\\x21-\\x7e]+"));
        BlockingQueue<String> result = new ArrayBlockingQueue<>(1);
        HttpManager.getInstance().getWithHeaders(base + "/head", Collections.singletonMap("u9Nick", encoded), callback(result));
        assertEquals("ok", result.poll(10, TimeUnit.SECONDS));
        assertEquals(nick, new String(Base64.decode(received.get("/head#nick"), Base64.DEFAULT), "utf-8"));
    }

    @Test
    public void theFileServerReadsLinesAndBuildsHeaders() throws Exception {
        InputStream in = new ByteArrayInputStream("GET /LoadFileList/%E7%85%A7%E7%89%87 HTTP/1.1\r\nHost: x\r\n\r\ntail".getBytes());
        assertEquals("GET /LoadFileList/%E7%85%A7%E7%89%87 HTTP/1.1", HttpUtil.readLine(in));
        assertEquals("Host: x", HttpUtil.readLine(in));
        assertEquals("", HttpUtil.readLine(in));
        assertEquals("a line cut by the end of the stream", "end", HttpUtil.readLine(in));
        assertEquals("/LoadFileList/照片 a+b", HttpUtil.urlDecode("/LoadFileList/%E7%85%A7%E7%89%87%20a%2Bb"));

        assertEquals("HTTP/1.1 404 Not Found\r\nConnection: close\r\nCache-Control: no-cache\r\nPragma: no-cache\r\n"
                + "Content-Length: 12\r\nContent-Type: text/html\r\nSet-Cookie: customer=k1\r\n\r\n",
                HttpUtil.buildResponseHeader(404, 12, "text/html", "k1"));
        assertEquals("HTTP/1.1 501 Not Implemented\r\nConnection: close\r\nCache-Control: public\r\nPragma: public\r\n\r\n",
                HttpUtil.buildCachedResponseHeader(418, -1, null, "public"));
    }

    private RequestParams form(String path) {
        RequestParams params = new RequestParams();
        params.setUrl(base + path);
        return params;
    }

    private static String send(RequestParams params) throws Exception {
        BlockingQueue<String> result = new ArrayBlockingQueue<>(1);
        HttpManager.getInstance().send(params, callback(result));
        return result.poll(10, TimeUnit.SECONDS);
    }

    private static ResponseCallback callback(final BlockingQueue<String> result) {
        return response -> {
            try {
                result.add(response == null ? "null" : response.body().string());
            } catch (Exception e) {
                result.add(String.valueOf(e));
            }
        };
    }
}
