/*
 * Checks the app's update offer end to end. Each test writes a release record into a temporary
 * file, passes that file to RoomServer.start on port 443, and then lets a fresh MainActivity check
 * for updates. The static await helper pumps the Robolectric main looper while the answer arrives
 * from a worker thread, and other test classes reuse it. The server must be running before the
 * activity is created. The file can be rewritten mid-test so that the next check sees a different
 * release.
 */
package cloud.sydevio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import cloud.sydevio.stubs.RoomServer;
import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The update check against the stand-in room server. */
@RunWith(RobolectricTestRunner.class)
public class ClientUpdateTest {
    /**
     * Started before each test and stopped after it, so every test binds its own listener on port
     * 443.
     */
    HttpsServer server;
    Path updates;

    @Before
    public void startServer() throws Exception {
        // The temp file starts empty, so each test must write its release JSON into it before the
        // app checks.
        updates = Files.createTempFile("updates", ".json");
        server = RoomServer.start(443, updates, Path.of("stubs", "files"));
    }

    @After
    public void stopServer() {
        // A delay of zero stops the server at once, which lets the next test bind port 443 again.
        server.stop(0);
    }

    /**
     * Builds an Android release answer from two inputs: version_code, which the assertions below
     * treat as deciding newer or not, and the version string, from which the file name and the
     * download path are both derived. The sha256 field is sixteen hex characters repeated four
     * times, 64 in all, and size is fixed at 1048576.
     */
    static String release(int code, String version) {
        String file = "TogetherWatch-Android-" + version + ".apk";
        return "{\"schema\":1,\"available\":true,\"release\":{\"version\":\"" + version
                + "\",\"platform\":\"android\",\"filename\":\"" + file
                + "\",\"download_path\":\"/downloads/files/" + file + "\",\"sha256\":\""
                + "0123456789abcdef".repeat(4) + "\",\"size\":1048576,\"version_code\":" + code
                + ",\"notes\":[\"修复同步\"]}}";
    }

    /** Runs the main looper (and the clock) until the answer comes from a worker thread. */
    static <T> T await(Supplier<T> answer) throws InterruptedException {
        // Gives up after 200 rounds, each spending 50 ms of looper time and 50 ms of real sleep,
        // so roughly ten seconds of wall time.
        for (int tries = 0; tries < 200; tries++) {
            // Advancing the main looper's clock runs posted and delayed main-thread work,
            // including the callback that hands over a worker's result.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            T value = answer.get();
            // Null means not yet, so a caller that waits for a condition maps false to null, as
            // the lambdas below do.
            if (value != null) return value;
            Thread.sleep(50);
        }
        throw new AssertionError("no answer");
    }

    @Test
    public void offersANewerReleaseThenSaysTheCurrentOneIsNewest() throws Exception {
        // Code 49 is expected to be offered as newer; later in the test, code 48 is expected to be
        // reported as the current release.
        Files.writeString(updates, release(49, "0.3.44"));
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The dialog only appears after the background check returns, so it is polled for rather
        // than looked up once.
        AlertDialog dialog = await(() -> (AlertDialog) ShadowDialog.getLatestDialog());
        assertEquals("发现新版 0.3.44，是否更新？", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("修复同步"));
        // Accepting the offer should start a view intent for the server's downloads page; idle
        // lets the click's posted work run first.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BuildConfig.SERVER_ORIGIN + "/downloads",
                shadowOf(activity).getNextStartedActivity().getDataString());

        Files.writeString(updates, release(48, "0.3.43"));
        // The first more-menu item is checked by its title and then tapped, which runs a manual
        // check against the rewritten file.
        assertEquals("发现新版本，立即查看", RoomJoinTest.more(activity, 0));
        // The manual check reports through a toast that also comes from a worker thread, so it is
        // polled for as well.
        await(() -> "当前已是最新版本 · 0.3.43".equals(ShadowToast.getTextOfLatestToast()) ? true : null);
    }
}
