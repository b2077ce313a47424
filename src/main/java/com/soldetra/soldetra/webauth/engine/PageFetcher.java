/*
 * Downloads a page on a background thread with jsoup, after passing the URL through
 * ServerSettings.rewrite and sending the probe User-Agent. It reports the final base URI, the HTML
 * and a text/html MIME type built from the parsed charset. Every failure also reaches the
 * callback, with the original URL, null content and a result code. The callback runs on the
 * background thread, not on the UI thread.
 */
package com.soldetra.soldetra.webauth.engine;

import com.soldetra.soldetra.net.ServerSettings;
import com.soldetra.soldetra.util.AppUtils;
import com.soldetra.soldetra.webauth.probe.ProbeBase;

import java.io.IOException;
import java.nio.charset.MalformedInputException;

import org.jsoup.Connection;
import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;
import org.jsoup.UnsupportedMimeTypeException;
import org.jsoup.nodes.Document;

public class PageFetcher {
    public static final String TAG = PageFetcher.class.getName();

    /**
     * Result codes passed to FetchCallback; only RESULT_OK comes with content.
     */
    protected static int RESULT_OK = 0;
    protected static int RESULT_MALFORMED = 1;
    protected static int RESULT_HTTP_ERROR = 2;
    protected static int RESULT_UNSUPPORTED = 3;
    protected static int RESULT_IO_ERROR = 4;
    protected static int RESULT_UNKNOWN = 5;

    public static void fetchPage(final String url, final FetchCallback callback) {
        AppUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    Connection conn = Jsoup.connect(ServerSettings.rewrite(url));
                    conn.header("User-Agent", ProbeBase.getUserAgent(null));

                    Document doc = conn.execute().parse();
                    String baseurl = doc.baseUri();
                    String charset = doc.charset().name();
                    String html = doc.html();
                    // For example, a page parsed as UTF-8 gives "text/html; charset=UTF-8".
                    String mimeType = "text/html; charset=" + charset;

                    callback.onFetched(baseurl, html, mimeType, RESULT_OK);
                } catch (MalformedInputException e) {
                    callback.onFetched(url, null, null, RESULT_MALFORMED);
                } catch (HttpStatusException ex) {
                    callback.onFetched(url, null, null, RESULT_HTTP_ERROR);
                } catch (UnsupportedMimeTypeException uex) {
                    callback.onFetched(url, null, null, RESULT_UNSUPPORTED);
                } catch (IOException ioex) {
                    callback.onFetched(url, null, null, RESULT_IO_ERROR);
                } catch (Exception e) {
                    callback.onFetched(url, null, null, RESULT_UNKNOWN);
                }
            }
        });
    }

    public interface FetchCallback {
        void onFetched(String urlParam, String html, String mimeType, int result);
    }
}
