package meng52;

import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import org.junit.Test;

import java.io.ByteArrayOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.*;

public class CacheTest extends AppTest {

    static String body(WebResourceResponse response) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = response.getData().read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("utf-8");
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
        resources.shutdown();
        assertEquals("var a = 1;", body(client.shouldInterceptRequest(webView(activity), url)));

        assertNull(client.shouldInterceptRequest(webView(activity), "file:///android_asset/game.html"));
    }
}
