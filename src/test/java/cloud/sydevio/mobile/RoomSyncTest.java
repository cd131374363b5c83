/*
 * Runs MainActivity under Robolectric with native graphics against the HTTPS server from
 * RoomServer on port 443. It joins a room through the RoomJoinTest helpers, then plays the room
 * page's part. drain idles the main looper so that the app's periodic sync script runs, returns
 * that script, and feeds back a JSON array of messages. That array is how commands, danmaku and
 * program changes reach the app. Each test gets a fresh server and activity, and the server must
 * be stopped afterwards because the next setup binds the same port.
 */
package cloud.sydevio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.media3.ui.PlayerView;

import cloud.sydevio.stubs.RoomServer;
import com.sun.net.httpserver.HttpsServer;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

/** The room page and the player kept in step, answering the room page in its place. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoomSyncTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    HttpsServer server;
    MainActivity activity;
    ShadowWebView room;

    @Before
    public void joinRoom() throws Exception {
        // The files folder is resolved against the working directory, so these tests must run from
        // the project's root.
        server = RoomServer.start(443, folder.newFile().toPath(), java.nio.file.Path.of("stubs", "files"));
        activity = Robolectric.setupActivity(MainActivity.class);
        RoomJoinTest.join(activity, "Movie_Night", "小明", true);
        RoomJoinTest.roomReady(activity, "Movie_Night");
        room = shadowOf(RoomJoinTest.roomWeb(activity));
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Waits for the next sync script, gives the sample it sends and answers drain(). */
    String drain(String messages) {
        // The test assumes that a sync script is scheduled within 500 ms of idle time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        String script = room.getLastEvaluatedJavascript();
        assertTrue(script.contains("b.receive("));
        // The callback's value plays the page's return value: a JSON array of messages.
        room.getLastEvaluatedJavascriptCallback().onReceiveValue(messages);
        return script;
    }

    /** How many pixels of the danmaku layer are drawn. */
    static int drawn(View overlay) {
        // createBitmap throws when the overlay has zero width or height, so the overlay must
        // already be laid out. Any pixel that is not fully transparent black counts as drawn.
        Bitmap bitmap = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(bitmap));
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) if (bitmap.getPixel(x, y) != 0) count++;
        }
        return count;
    }

    @Test
    public void sampleFollowsTheRoomsStateAndShowsItsDanmaku() throws Exception {
        // Before any program is chosen, the sample reports only that playback is inactive.
        assertTrue(drain("[]").contains("b.receive({\"active\":false})"));
        activity.findViewById(R.id.sampleButton).performClick();
        // The sample button does not start playback by itself. It asks the room page to set the
        // program.
        assertEquals("window.TogetherWatchMobile.program({\"source\":\"sample\",\"item\":\"sintel\","
                + "\"episode\":\"video\"})", room.getLastEvaluatedJavascript());
        NativePlaybackTest.awaitStatus(activity, "线路已加载，正在确认视频画面…");
        // A state command with id 7 seeks to 30 s and pauses. The player then reports 30_000 ms.
        drain("[{\"kind\":\"command\",\"command\":{\"session\":1,\"type\":\"state\",\"id\":7,"
                + "\"time\":30,\"speed\":1,\"playing\":false,\"seek\":true}}]");
        PlayerView view = NativePlaybackTest.player(activity);
        assertEquals(30_000, view.getPlayer().getCurrentPosition());
        String sample = drain("[{\"kind\":\"danmaku\",\"payload\":{\"session\":\"1\",\"enabled\":true,"
                + "\"items\":[{\"text\":\"好看\",\"time\":26,\"lane\":0}]}}]");
        // The next sample acknowledges the command: it reports the position of 30 s and
        // appliedCommand 7.
        assertTrue(sample.contains("\"time\":30,"));
        assertTrue(sample.contains("\"appliedCommand\":7"));
        View overlay = view.getOverlayFrameLayout().getChildAt(0);
        // The item at 26 s is drawn while the player stands at 30 s.
        assertTrue(drawn(overlay) > 0);
        drain("[{\"kind\":\"danmaku\",\"payload\":{\"session\":\"1\",\"enabled\":false,\"items\":[]}}]");
        assertEquals(0, drawn(overlay));
        drain("[{\"kind\":\"danmaku\",\"payload\":{\"session\":\"1\",\"enabled\":true,"
                + "\"items\":[{\"text\":\"好看\",\"time\":26,\"lane\":0}]}}]");
        // This packet carries session 0, not the current session 1, so it is ignored and the
        // danmaku shown just before stays drawn.
        drain("[{\"kind\":\"danmaku\",\"payload\":{\"session\":\"0\",\"enabled\":false,\"items\":[]}}]");
        assertTrue(drawn(overlay) > 0);
    }

    @Test
    public void programMessageOpensItsPage() {
        drain("[{\"kind\":\"program\",\"revision\":2,\"program\":{\"source\":\"huarw\",\"item\":\"5\","
                + "\"episode\":\"5-1\"}}]");
        ShadowWebView player = shadowOf(RoomJoinTest.webPlayer(activity));
        // Revision 2's episode is turned into the source's play page.
        assertEquals("https://huarw.com/play/5-1", player.getLastLoadedUrl());
        drain("[{\"kind\":\"program\",\"revision\":3,\"program\":{\"source\":\"huarw\",\"item\":\"5\","
                + "\"episode\":\"6-1\"}},{\"kind\":\"program\",\"revision\":2,\"program\":"
                + "{\"source\":\"huarw\",\"item\":\"5\",\"episode\":\"5-2\"}}]");
        // Neither message in this batch changes the page. Episode 6-1 does not go with item 5, and
        // revision 2 is no newer than the revision already applied.
        assertEquals("https://huarw.com/play/5-1", player.getLastLoadedUrl());
    }
}
