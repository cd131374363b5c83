/*
 * Exercises native playback in a Media3 PlayerView against the local HTTPS room server, which
 * serves a temp folder holding a copy of the sample video. One test plays the sample, drags across
 * the player to seek and toggles fullscreen. The other opens a missing link, expects the gate with
 * its HTTP error, then creates the file and retries. awaitStatus reuses ClientUpdateTest.await
 * because loading finishes off the main thread, and player and touch are shared with
 * EpisodePickerTest.
 */
package cloud.sydevio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;

import cloud.sydevio.stubs.RoomServer;
import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Native playback of the sample from the stand-in, a swipe, fullscreen, the gate. */
@RunWith(RobolectricTestRunner.class)
public class NativePlaybackTest {
    /**
     * The path is relative to the working directory, so the tests must run from the module root.
     */
    static final Path SAMPLE = Path.of("stubs", "files", "2010", "05", "sintel", "trailer.mp4");
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    HttpsServer server;
    Path files;

    @Before
    public void startServer() throws Exception {
        // Each test serves a fresh folder, so a file added mid-test, such as the late clip, never
        // reaches another test.
        files = folder.newFolder().toPath();
        Files.createDirectories(files.resolve("2010/05/sintel"));
        Files.copy(SAMPLE, files.resolve("2010/05/sintel/trailer.mp4"));
        // The update file is a new empty temp file; only the files folder matters for playback.
        server = RoomServer.start(443, folder.newFile().toPath(), files);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    static void awaitStatus(MainActivity activity, String text) throws InterruptedException {
        TextView status = activity.findViewById(R.id.statusText);
        // Maps false to null, so await keeps polling until the status text matches exactly.
        ClientUpdateTest.await(() -> status.getText().toString().equals(text) ? true : null);
    }

    static PlayerView player(MainActivity activity) {
        // The player is the video container's first child, and the cast fails if something else
        // sits there.
        return (PlayerView) ((ViewGroup) activity.findViewById(R.id.videoContainer)).getChildAt(0);
    }

    static void touch(View view, int action, float x, float y) {
        // Down time and event time are both now; each event is recycled after dispatch because
        // MotionEvent.obtain takes it from a pool.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void sampleReachesReadyThenSwipeSeeksAndFullscreenHidesBars() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.sampleButton).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainContent).getVisibility());
        assertEquals("media.w3.org / trailer.mp4",
                ((TextView) activity.findViewById(R.id.navigationTitle)).getText().toString());
        awaitStatus(activity, "线路已加载，正在确认视频画面…");

        PlayerView view = player(activity);
        // A horizontal drag at mid height from a quarter to three quarters of the width, with a
        // move halfway so the gesture is classified before it reaches its end.
        float width = view.getWidth(), middle = view.getHeight() / 2f;
        touch(view, MotionEvent.ACTION_DOWN, width / 4, middle);
        touch(view, MotionEvent.ACTION_MOVE, width / 2, middle);
        touch(view, MotionEvent.ACTION_MOVE, width * 3 / 4, middle);
        touch(view, MotionEvent.ACTION_UP, width * 3 / 4, middle);
        // A drag over half the view's width is expected to leave the player at exactly 20 seconds.
        assertEquals(20_000, view.getPlayer().getCurrentPosition());

        // Fullscreen hides the toolbar and the room area. Back leaves fullscreen and restores the
        // toolbar but not the room area, which stayed hidden because no room was joined.
        activity.findViewById(R.id.fullscreenButton).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.navigationToolbar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.roomContainer).getVisibility());
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.navigationToolbar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.roomContainer).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainContent).getVisibility());
    }

    @Test
    public void missingLinkEndsInTheGateAndRetryPlaysIt() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.entryAdvancedButton).performClick();
        TextView input = activity.findViewById(R.id.videoUrlInput);
        // A plain http link is refused before any load, with a status that mentions https.
        input.setText("http://media.w3.org/clips/late.mp4");
        activity.findViewById(R.id.openVideoButton).performClick();
        assertTrue(((TextView) activity.findViewById(R.id.statusText)).getText().toString()
                .contains("https://"));

        input.setText("https://media.w3.org/clips/late.mp4");
        activity.findViewById(R.id.openVideoButton).performClick();
        // The gate is the parent of its message view, and it is polled for because the 404 comes
        // back from the load.
        View gate = (View) activity.findViewById(R.id.gateMessage).getParent();
        ClientUpdateTest.await(() -> gate.getVisibility() == View.VISIBLE ? true : null);
        assertEquals("这条视频地址已失效或不存在（HTTP 404 · 错误码 2004）",
                ((TextView) activity.findViewById(R.id.gateMessage)).getText().toString());
        // The gateOriginal control stays hidden for this link.
        assertEquals(View.GONE, activity.findViewById(R.id.gateOriginal).getVisibility());

        Files.createDirectories(files.resolve("clips"));
        // The clip now exists at the requested path, so retry should hide the gate at once and
        // then load it.
        Files.copy(SAMPLE, files.resolve("clips/late.mp4"), StandardCopyOption.REPLACE_EXISTING);
        activity.findViewById(R.id.gateRetry).performClick();
        assertEquals(View.GONE, gate.getVisibility());
        awaitStatus(activity, "线路已加载，正在确认视频画面…");
        // Runs the remaining main-thread work before the server is stopped.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
