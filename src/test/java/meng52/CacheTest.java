/*
 * Checks the client's shouldInterceptRequest. An http resource is fetched and answered with the
 * MIME type and charset split out of its Content-Type header. It is answered again after its
 * server is gone, while a file: URL gets null, which leaves it to the WebView.
 */
package meng52;

import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import org.junit.Test;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Okio;

import static org.junit.Assert.*;

public class CacheTest extends AppTest {

    static String body(WebResourceResponse response) throws Exception {
        return Okio.buffer(Okio.source(response.getData())).readUtf8();
    }

    @Test
    public void requestsAreFetchedAndKeptOnDiskAndOthersLeftToTheWebView() throws Exception {
        start(cfg(MainActivityTest.REMOTE));
        WebViewClient client = web().getWebViewClient();
        MockWebServer resources = new MockWebServer();
        resources.enqueue(new MockResponse().setHeader("Content-Type", "application/javascript; charset=utf-8").setBody("var a = 1;"));
        String url = resources.url("/game/main.js").toString();

        WebResourceResponse first = client.shouldInterceptRequest(webView(activity), url);
        assertEquals("application/javascript", first.getMimeType());
        assertEquals("UTF-8", first.getEncoding());
        assertEquals("var a = 1;", body(first));
        // The second call can reach no server, so its body must come from what the first call
        // stored on disk.
        resources.shutdown();
        assertEquals("var a = 1;", body(client.shouldInterceptRequest(webView(activity), url)));

        assertNull(client.shouldInterceptRequest(webView(activity), "file:///android_asset/game.html"));
    }
}
