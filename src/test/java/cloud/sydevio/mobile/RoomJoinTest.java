/*
 * Tests joining a room from the entry screen using Robolectric shadows. join fills the room,
 * nickname and consent fields and taps invite; roomReady answers the room page's scripts in the
 * page's place; more taps a more-menu item and returns its title. The main test follows a pasted
 * invite into the room, checks a blocked redirect, goes back to setup and returns, leaves, then
 * opens the privacy and terms links. The second test checks that bad input is refused. The helpers
 * are static because ClientUpdateTest and EpisodePickerTest reuse them.
 */
package cloud.sydevio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowWebView;

/** Join a room from the entry screen, go back to it, leave it; the legal links. */
@RunWith(RobolectricTestRunner.class)
public class RoomJoinTest {
    static final String ORIGIN = BuildConfig.SERVER_ORIGIN;

    /**
     * All three inputs are set before the tap, and the status then reports the first problem
     * found.
     */
    static void join(MainActivity activity, String room, String nickname, boolean consent) {
        ((TextView) activity.findViewById(R.id.roomInput)).setText(room);
        ((TextView) activity.findViewById(R.id.nicknameInput)).setText(nickname);
        ((CheckBox) activity.findViewById(R.id.consentCheck)).setChecked(consent);
        activity.findViewById(R.id.inviteButton).performClick();
    }

    static WebView roomWeb(MainActivity activity) {
        // The room page is the room container's first child, just as the player is the web
        // container's first child.
        return (WebView) ((ViewGroup) activity.findViewById(R.id.roomContainer)).getChildAt(0);
    }

    static WebView webPlayer(MainActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(R.id.webContainer)).getChildAt(0);
    }

    /** Answers the room page's bootstrap and probe scripts in the page's place. */
    static void roomReady(MainActivity activity, String id) {
        WebView web = roomWeb(activity);
        ShadowWebView page = shadowOf(web);
        // The bootstrap script must be answered initialized before the app loads the room URL. The
        // page start then triggers a probe script, which must be answered ready. Each answer goes
        // to the callback of the most recently evaluated script, so the order matters.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"initialized\"");
        String target = ORIGIN + "/mobile-room/" + id;
        assertEquals(target, page.getLastLoadedUrl());
        page.getWebViewClient().onPageStarted(web, target, null);
        assertTrue(page.getLastEvaluatedJavascript().contains("TogetherWatchMobile"));
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"ready\"");
    }

    /** Taps the more menu's item at index and gives its title. */
    static String more(MainActivity activity, int index) {
        activity.findViewById(R.id.moreButton).performClick();
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        String title = menu.getItem(index).getTitle().toString();
        // The title is read first, then the item's action runs as if the popup had been tapped.
        menu.performIdentifierAction(menu.getItem(index).getItemId(), 0);
        return title;
    }

    @Test
    public void joinsWithAPastedInviteThenGoesBackAndLeaves() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        View roomArea = activity.findViewById(R.id.roomContainer);
        assertEquals(View.GONE, roomArea.getVisibility());
        // An invite pasted within surrounding text and closing punctuation still yields room
        // Movie_Night, and the nickname reaches the page with its spaces trimmed.
        join(activity, "来一起看：" + ORIGIN + "/mobile-room/Movie_Night。", " 小明 ", true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainContent).getVisibility());
        assertEquals(View.VISIBLE, roomArea.getVisibility());
        // The room WebView first loads bootstrap data under a base URL on the origin, while the
        // player starts at the discover page.
        assertTrue(shadowOf(roomWeb(activity)).getLastLoadDataWithBaseURL().baseUrl
                .startsWith(ORIGIN + "/__tw_room_bootstrap/"));
        assertTrue(shadowOf(roomWeb(activity)).getLastEvaluatedJavascript()
                .contains("\"小明\""));
        assertEquals(ORIGIN + "/discover", shadowOf(webPlayer(activity)).getLastLoadedUrl());
        View cover = activity.findViewById(R.id.roomLoadMessage);
        // The room page stays invisible behind a load cover until it reports ready.
        assertEquals(View.INVISIBLE, roomWeb(activity).getVisibility());

        roomReady(activity, "Movie_Night");
        assertEquals(View.VISIBLE, roomWeb(activity).getVisibility());
        assertEquals(View.GONE, ((View) cover.getParent()).getVisibility());
        // A redirect to a link that is not hierarchical, such as mail, is blocked and reported.
        assertTrue(shadowOf(roomWeb(activity)).getWebViewClient().shouldOverrideUrlLoading(
                roomWeb(activity), WebPlayerTest.request("mailto:host@example.com", Map.of(), false)));
        // After the blocked redirect, the cover text carries R04 and a retry button appears.
        assertTrue(((TextView) cover).getText().toString().contains("R04"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.roomLoadRetry).getVisibility());

        // Back returns to setup without leaving the room, so setup now shows a back button that
        // leads back to the room.
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.setupPanel).getVisibility());
        activity.findViewById(R.id.setupBackButton).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainContent).getVisibility());

        // Leave is the first menu item; it blanks the room page and returns to setup with no back
        // button.
        assertEquals("离开房间", more(activity, 0));
        assertEquals("about:blank", shadowOf(roomWeb(activity)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.setupPanel).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.setupBackButton).getVisibility());
        assertEquals(View.GONE, roomArea.getVisibility());

        activity.findViewById(R.id.privacyButton).performClick();
        // The legal links open as view intents at paths on the origin.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(ORIGIN + "/privacy", intent.getDataString());
        activity.findViewById(R.id.termsButton).performClick();
        assertEquals(ORIGIN + "/terms", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void refusesMissingConsentBadRoomAndEmptyNickname() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TextView status = activity.findViewById(R.id.setupStatus);
        // Each refusal sets a status about the missing consent, a room link on another host, or a
        // blank nickname; nothing opens and no bootstrap data is loaded.
        join(activity, "Movie_Night", "小明", false);
        assertTrue(status.getText().toString().contains("同意"));
        join(activity, "https://elsewhere.example/mobile-room/Movie_Night", "小明", true);
        assertTrue(status.getText().toString().contains("无效"));
        join(activity, "Movie_Night", "   ", true);
        assertTrue(status.getText().toString().contains("昵称"));
        assertEquals(View.GONE, activity.findViewById(R.id.mainContent).getVisibility());
        assertNull(shadowOf(roomWeb(activity)).getLastLoadDataWithBaseURL());
    }
}
