/*
 * Drives MainActivity's web player under Robolectric. A program page opens either from the
 * catalogue or from a typed link. The test answers the media-scan script in the page's place, then
 * checks whether playback is handed to the native player, kept in the page, or stopped at the
 * gate. request builds fake main-frame requests that are fed straight to the WebViewClient. answer
 * replies to whichever script was evaluated last.
 */
package cloud.sydevio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import cloud.sydevio.stubs.RoomServer;
import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** A program's page in the web player, its media scan and the hand-off to native. */
@RunWith(RobolectricTestRunner.class)
public class WebPlayerTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    HttpsServer server;
    MainActivity activity;
    WebView web;
    ShadowWebView page;

    @Before
    public void start() throws Exception {
        server = RoomServer.start(443, folder.newFile().toPath(), folder.newFolder().toPath());
        activity = Robolectric.setupActivity(MainActivity.class);
        web = RoomJoinTest.webPlayer(activity);
        page = shadowOf(web);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    static WebResourceRequest request(String url, Map<String, String> headers) {
        // Requests built this way count as started by the user's tap.
        return request(url, headers, true);
    }

    /** A main-frame request; without gesture, the page started it without the user's tap. */
    static WebResourceRequest request(String url, Map<String, String> headers, boolean gesture) {
        // Every fake request is a GET for the main frame that is not a redirect. Only the URL,
        // headers and gesture vary.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    String status() {
        return ((TextView) activity.findViewById(R.id.statusText)).getText().toString();
    }

    /** Answers the web player's last script in the page's place. */
    void answer(String json) {
        // Only the newest script's callback is reachable, so the app must not have evaluated
        // another script since the one meant.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue(json);
    }

    @Test
    public void catalogueLinkScansAndHandsOffToNativeWithTheObservedReferer() throws Exception {
        AtomicReference<String> referer = new AtomicReference<>();
        // HttpServer routes a request to the longest matching context, so this path wins over the
        // server's catch-all "/". The handler records the Referer the native player sends.
        server.createContext("/hls/ep2.mp4", exchange -> {
            referer.set(exchange.getRequestHeaders().getFirst("Referer"));
            byte[] body = Files.readAllBytes(NativePlaybackTest.SAMPLE);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        activity.findViewById(R.id.entryAdvancedButton).performClick();
        assertEquals(BuildConfig.SERVER_ORIGIN + "/discover", page.getLastLoadedUrl());
        // Returning true means the app handles the catalogue link itself by loading the source's
        // play page instead.
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(web, request(
                BuildConfig.SERVER_ORIGIN + "/discover/play/huarw/123/123-1-2", Map.of())));
        assertEquals("https://huarw.com/play/123-1-2", page.getLastLoadedUrl());
        // The countdown shows 24 seconds as soon as preparation starts.
        assertEquals("正在准备播放，剩余 24 秒…", status());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.finderToolbar).getVisibility());
        assertTrue(page.getLastEvaluatedJavascript().contains(
                "__twEpisodeMediaGuard.read({\"source\":\"huarw\",\"item\":\"123\",\"episode\":\"123-1-2\"}"));

        String media = "https://media.w3.org/hls/ep2.mp4";
        // Returning null lets the WebView fetch the media itself, while the app notes the
        // request's headers for the later hand-off.
        assertNull(page.getWebViewClient().shouldInterceptRequest(web, request(media,
                Map.of("Referer", "https://huarw.com/play/123-1-2?from=list"))));
        answer("{\"state\":\"scanning\"}");
        // After the "scanning" answer, half a second passes before the next scan script is
        // evaluated.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        answer("{\"state\":\"found\",\"url\":\"" + media + "\",\"bound\":true,\"manifest\":false}");
        assertEquals(View.GONE, activity.findViewById(R.id.finderToolbar).getVisibility());
        // await polls until the server has seen the request. The query "?from=list" on the
        // observed Referer is expected to be dropped.
        assertEquals("https://huarw.com/play/123-1-2",
                ClientUpdateTest.await(referer::get));
        NativePlaybackTest.awaitStatus(activity, "线路已加载，正在确认视频画面…");
    }

    @Test
    public void preferWebPageKeepsPlayingInThePage() {
        activity.findViewById(R.id.entryAdvancedButton).performClick();
        ((TextView) activity.findViewById(R.id.videoUrlInput)).setText("https://www.bilibili.com/video/BV1");
        activity.findViewById(R.id.openVideoButton).performClick();
        assertEquals("https://www.bilibili.com/video/BV1", page.getLastLoadedUrl());
        // A link that the media policy prefers to play in the web page stays in the page even when
        // media is found with bound set to false. No native player is created.
        answer("{\"state\":\"found\",\"url\":\"https://upos.bilivideo.com/a.mp4\",\"bound\":false,\"manifest\":false}");
        assertEquals("正在原网页中播放", status());
        assertNull(NativePlaybackTest.player(activity).getPlayer());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.webContainer).getVisibility());
    }

    @Test
    public void errorReasonIsShownAndTheDeadlineOpensTheGate() {
        activity.findViewById(R.id.entryAdvancedButton).performClick();
        ((TextView) activity.findViewById(R.id.videoUrlInput)).setText("https://video.example/watch/7");
        activity.findViewById(R.id.openVideoButton).performClick();
        answer("{\"state\":\"error\",\"reason\":\"no_video\"}");
        assertEquals(WebPlayerScripts.diagnostic("no_video"), status());
        // After 25 s the deadline passes: the diagnostic moves to the gate and the status line is
        // cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertEquals(WebPlayerScripts.diagnostic("no_video"),
                ((TextView) activity.findViewById(R.id.gateMessage)).getText().toString());
        assertEquals("", status());
        activity.findViewById(R.id.gateOriginal).performClick();
        assertEquals("正在原网页中播放", status());
        assertEquals(View.GONE, activity.findViewById(R.id.finderToolbar).getVisibility());
    }
}
