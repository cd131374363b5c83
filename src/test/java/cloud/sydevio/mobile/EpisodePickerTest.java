/*
 * Drives the episode picker dialog through the ScriptedWebView shadow. Each test starts with an
 * episode playing in the web player, opens the picker page as a WebView would, and answers the
 * JavaScript the app evaluates by matching a fragment of the script text with
 * ScriptedWebView.answer. Between answers, idle advances the main looper so that the app's posted
 * and delayed work can evaluate its next script. The order of answers therefore matters, and the
 * recorded scripts are shared static state.
 */
package cloud.sydevio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The episode picker, the next episode and the catalogue queries behind them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptedWebView.class)
public class EpisodePickerTest {
    /**
     * The entry URL carries both the picker and native flags; PickerRulesTest shows that the
     * bundled picker page is served only when both are present.
     */
    static final String ORIGIN = BuildConfig.SERVER_ORIGIN;
    static final String ENTRY = ORIGIN + "/discover?picker=1&native=1";
    MainActivity activity;

    @Before
    public void playAnEpisode() {
        // The recorded scripts are static and outlive a test, so they are cleared before a new
        // activity evaluates anything.
        ScriptedWebView.scripts.clear();
        activity = Robolectric.setupActivity(MainActivity.class);
        // The advanced entry reaches the web player that the play link below is sent to.
        activity.findViewById(R.id.entryAdvancedButton).performClick();
        WebView player = RoomJoinTest.webPlayer(activity);
        // A play link on the server origin is rewritten into the source's own page: the source,
        // item and episode segments 12 and 1-3 become /py/12-1-3.html on that site.
        shadowOf(player).getWebViewClient().shouldOverrideUrlLoading(player,
                WebPlayerTest.request(ORIGIN + "/discover/play/pkavi/12/1-3", Map.of()));
        assertEquals("https://www.pkavi.com/py/12-1-3.html", shadowOf(player).getLastLoadedUrl());
    }

    /**
     * Depth-first search that returns the first view of the given type whose text starts with
     * text, or the first view of that type when text is null. Views that are not TextViews never
     * match a non-null text, and the result is null when nothing matches.
     */
    static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null
                || view instanceof TextView && ((TextView) view).getText().toString().startsWith(text))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Opens the picker page as the WebView would: served, started, finished. */
    static WebView openPicker(Dialog dialog) throws Exception {
        // The dialog hosts its own WebView, separate from the player, which should already have
        // been told to load the entry URL.
        WebView page = find(dialog.getWindow().getDecorView(), WebView.class, null);
        assertEquals(ENTRY, shadowOf(page).getLastLoadedUrl());
        WebViewClient client = shadowOf(page).getWebViewClient();
        // Intercepting the entry URL must return the bundled picker HTML instead of a network
        // fetch, and that HTML must load the boot script.
        WebResourceResponse html = client.shouldInterceptRequest(page, WebPlayerTest.request(ENTRY, Map.of()));
        assertEquals("text/html", html.getMimeType());
        assertTrue(new String(html.getData().readAllBytes(), StandardCharsets.UTF_8)
                .contains("/static/android-picker/episode-picker-boot.js"));
        // Started then finished, in that order, as a real load reports them; the picker logic
        // behind the client reacts to these callbacks.
        client.onPageStarted(page, ENTRY, null);
        client.onPageFinished(page, ENTRY);
        return page;
    }

    /**
     * Advances the main looper by 500 ms so that posted and delayed picker work runs before the
     * next answer is given.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void pickerListsServesTheDetailQueryAndPlaysATappedEpisode() throws Exception {
        activity.findViewById(R.id.pickPageButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView page = openPicker(dialog);
        idle();
        // The metadata queue token is reused by the later drain and complete calls, tying them to
        // this document.
        ScriptedWebView.answer("__twMetadataQueue?.token", "\"tok-1\"");
        // The page first reports loading for the current episode, which should show the loading
        // label.
        ScriptedWebView.answer("({source:\"pkavi\",item:\"12\",episode:\"1-3\"}", "\"loading\"");
        TextView loading = find(dialog.getWindow().getDecorView(), TextView.class, "正在读取集数");
        assertEquals(View.VISIBLE, loading.getVisibility());
        idle();
        String detail = "\"page_url\":\"https://www.pkavi.com/mv/12.html\"";
        // The drain yields one non-interactive detail request whose page URL is item 12's
        // catalogue page on the source site.
        ScriptedWebView.answer("__twMetadataQueue?.drain()", "{\"token\":\"tok-1\",\"requests\":[{\"id\":"
                + "\"r1\",\"kind\":\"detail\",\"payload\":{\"source\":\"pkavi\"," + detail + "},"
                + "\"interactive\":false}]}");
        // The playing page does not answer, so the source page is read.
        ScriptedWebView.answer("TogetherWatchCatalogAdapters.readDocument(document, req)", "null");
        idle();
        // The read returns an ok directory with episodes 1-3 and 1-4, and the app must pass it
        // back through complete with the same token tok-1 and request id r1.
        ScriptedWebView.answer("|| !document.body", "{\"expected\":true,"
                + "\"data\":{\"status\":\"ok\",\"source_id\":\"pkavi\",\"item_id\":\"12\"," + detail
                + ",\"title\":\"剧\",\"episodes\":[{\"id\":\"1-3\",\"title\":\"第3集\"},{\"id\":\"1-4\",\"title\":\"第4集\"}]}}");
        assertTrue(ScriptedWebView.scripts.stream().anyMatch(s -> ((String) s[0]).contains(
                "__twMetadataQueue?.complete(\"tok-1\",\"r1\",{\"status\":\"ok\"")));
        idle();
        // Once the page reports ready, the loading label hides.
        ScriptedWebView.answer("({source:\"pkavi\",item:\"12\",episode:\"1-3\"}", "\"ready\"");
        assertEquals(View.GONE, loading.getVisibility());

        // The tap is consumed (true) and the player loads the source page for episode 1-4 instead.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                WebPlayerTest.request(ORIGIN + "/discover/play/pkavi/12/1-4", Map.of())));
        assertEquals("https://www.pkavi.com/py/12-1-4.html",
                shadowOf(RoomJoinTest.webPlayer(activity)).getLastLoadedUrl());
    }

    @Test
    public void nextEpisodePlaysTheHandOffThenSaysWhenThereIsNone() throws Exception {
        // The next-episode control sits on the native player view and opens the same picker to
        // look up what follows.
        View next = find(NativePlaybackTest.player(activity), TextView.class, "下一集");
        next.performClick();
        WebView page = openPicker(ShadowDialog.getLatestDialog());
        idle();
        ScriptedWebView.answer("({source:\"pkavi\",item:\"12\",episode:\"1-3\"}", "\"ready\"");
        // Answering the episode-list query with a play URL hands playback straight over to episode
        // 1-4.
        ScriptedWebView.answer("[data-tw-episodes]", "\"" + ORIGIN + "/discover/play/pkavi/12/1-4\"");
        assertEquals("https://www.pkavi.com/py/12-1-4.html",
                shadowOf(RoomJoinTest.webPlayer(activity)).getLastLoadedUrl());

        // Clearing the recorded scripts keeps the second round's answers from landing on scripts
        // left from the first round.
        ScriptedWebView.scripts.clear();
        next.performClick();
        openPicker(ShadowDialog.getLatestDialog());
        idle();
        ScriptedWebView.answer("({source:\"pkavi\",item:\"12\",episode:\"1-4\"}", "\"ready\"");
        // The answer end means there is no next episode: the status says so, the current episode
        // keeps playing, and the picker dialog is no longer showing.
        ScriptedWebView.answer("[data-tw-episodes]", "\"end\"");
        assertEquals("当前线路的目录里没有下一集，继续播放本集。",
                ((TextView) activity.findViewById(R.id.statusText)).getText().toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
