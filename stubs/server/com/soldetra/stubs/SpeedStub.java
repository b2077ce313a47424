/*
 * Stand-in for the speed test's download hosts, which can't be had here: any GET answers with `size` bytes, sent
 * in chunks at a steady pace so that the app's traffic sampling sees a download in progress. `sent` counts the
 * bytes written so far (the tests feed it to the host's traffic counter). Listens on loopback only.
 */
package com.soldetra.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.OutputStream;

public class SpeedStub extends StubServer {

    public volatile int size = 4 * 1024 * 1024;
    public volatile int chunkDelayMs = 20;
    public volatile int requests;
    public volatile long sent;

    public SpeedStub() {
        route("/", this::serve);
    }

    private void serve(HttpExchange ex) throws Exception {
        requests++;
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, size);
        byte[] chunk = new byte[64 * 1024];
        try (OutputStream out = ex.getResponseBody()) {
            for (int n = 0; n < size; n += chunk.length) {
                int len = Math.min(chunk.length, size - n);
                out.write(chunk, 0, len);
                out.flush();
                synchronized (this) {
                    sent += len;
                }
                Thread.sleep(chunkDelayMs);
            }
        }
    }
}
