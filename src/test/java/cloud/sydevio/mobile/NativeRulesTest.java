/*
 * Plain JUnit tests, without Robolectric, of the rule objects behind native playback: swipe
 * classification, double-tap pairing, the hold that tracks room time, playback recovery with its
 * page-refresh claim, and the error messages. Each object keeps state between calls, so the
 * assertions within a test depend on the ones before them.
 */
package cloud.sydevio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The gesture rules and the recovery rules that native playback rests on. */
public class NativeRulesTest {
    @Test
    public void swipeModesAndValues() {
        PlayerSwipe swipe = new PlayerSwipe();
        // The first begin is refused and the second accepted; moves of about 5 and 20 pixels stay
        // NONE, and only the 250-pixel horizontal move becomes SEEK.
        assertFalse(swipe.begin(1, 1200, 10, 1000, 500, 8, 0, 600, true, 1, 0.5));
        assertTrue(swipe.begin(1, 100, 250, 1000, 500, 8, 100, 600, true, 1, 0.5));
        assertEquals(PlayerSwipe.NONE, swipe.move(105, 252));
        assertEquals(PlayerSwipe.NONE, swipe.move(120, 270));
        assertEquals(PlayerSwipe.SEEK, swipe.move(350, 260));
        // The release seek is reported once; a second release returns NaN.
        assertEquals(130, swipe.seekOnRelease(1, true), 1e-9);
        assertTrue(Double.isNaN(swipe.seekOnRelease(1, true)));

        swipe.begin(1, 100, 250, 1000, 500, 8, 100, 600, true, 1, 0.5);
        swipe.move(400, 250);
        // A release whose first argument differs from the one passed to begin gives NaN.
        assertTrue(Double.isNaN(swipe.seekOnRelease(2, true)));
        swipe.begin(1, 100, 250, 1000, 500, 8, 100, 600, false, 1, 0.5);
        // The same swipe with the seekable flag false is reported as NOT_SEEKABLE instead of SEEK.
        assertEquals(PlayerSwipe.NOT_SEEKABLE, swipe.move(400, 250));

        swipe.begin(1, 100, 400, 1000, 500, 8, 0, 0, false, 0.5, 0.5);
        // A 175-pixel upward move is classified as VOLUME and raises value to 1; a 350-pixel
        // downward move on the other side is classified as BRIGHTNESS and lowers value to 0.05.
        assertEquals(PlayerSwipe.VOLUME, swipe.move(100, 225));
        assertEquals(1, swipe.value, 1e-9);
        swipe.begin(1, 900, 100, 1000, 500, 8, 0, 0, false, 0.5, 0.5);
        assertEquals(PlayerSwipe.BRIGHTNESS, swipe.move(900, 450));
        assertEquals(0.05, swipe.value, 1e-9);
    }

    @Test
    public void doubleTapPairs() {
        // Only the second call completes a pair. Every other call here returns false, including
        // the one right after a completed pair and those with a new first argument, a large time
        // gap, a larger position or a long press.
        PlayerDoubleTap tap = new PlayerDoubleTap();
        assertFalse(tap.tap(1, 0, 50, 10, 10, 300, 20));
        assertTrue(tap.tap(1, 200, 250, 15, 15, 300, 20));
        assertFalse(tap.tap(1, 300, 350, 15, 15, 300, 20));
        assertFalse(tap.tap(2, 400, 450, 15, 15, 300, 20));
        assertFalse(tap.tap(2, 900, 950, 15, 15, 300, 20));
        assertFalse(tap.tap(2, 1000, 1050, 60, 60, 300, 20));
        assertFalse(tap.tap(2, 1100, 1500, 60, 60, 300, 20));
        assertFalse(tap.tap(2, 1550, 1600, 60, 60, 300, 20));
    }

    @Test
    public void holdKeepsRoomTime() {
        // begin(10, 5) is refused, begin(10, 1) is accepted, and a second begin while held is
        // refused. boosted then reads 2 and roomTime(14) gives 12; after reset, roomTime returns
        // its argument unchanged.
        PlaybackHold hold = new PlaybackHold();
        assertFalse(hold.begin(10, 5));
        assertTrue(hold.begin(10, 1));
        assertFalse(hold.begin(11, 1));
        assertEquals(2, hold.boosted, 0);
        assertEquals(12, hold.roomTime(14), 1e-9);
        hold.reset();
        assertEquals(14, hold.roomTime(14), 1e-9);
        assertTrue(hold.begin(0, 3));
        assertEquals(3, hold.boosted, 0);
    }

    @Test
    public void recoveryRetriesAndMessages() {
        // The same network failure is retried after 1,000 and then 2,500 ms, and then refused with
        // -1. After reset, an HTTP 404 is not retried while a 503 is. Expiry falls at 1,000 +
        // 30,000 = 31,000, so the second loading call at 20,000 does not move it.
        PlaybackRecovery recovery = new PlaybackRecovery();
        PlaybackRecovery.Failure network = new PlaybackRecovery.Failure(2001, 0);
        assertEquals(1_000, recovery.retryDelay(network));
        assertEquals(2_500, recovery.retryDelay(network));
        assertEquals(-1, recovery.retryDelay(network));
        recovery.reset();
        assertEquals(-1, recovery.retryDelay(new PlaybackRecovery.Failure(2001, 404)));
        assertEquals(1_000, recovery.retryDelay(new PlaybackRecovery.Failure(4001, 503)));
        recovery.loading(1_000);
        recovery.loading(20_000);
        assertFalse(recovery.expired(30_999));
        assertTrue(recovery.expired(31_000));

        // Claims succeed only for the gone failure with the flag true on one particular source. A
        // network failure, the flag false or the other source are refused, a repeat claim is
        // refused, and reset allows one more claim.
        PlaybackRecovery.PageRefresh refresh = new PlaybackRecovery.PageRefresh();
        PlaybackRecovery.Failure gone = new PlaybackRecovery.Failure(2004, 410);
        assertFalse(refresh.claim(gone, true, "cupfox"));
        assertFalse(refresh.claim(gone, false, "kanju"));
        assertFalse(refresh.claim(network, true, "kanju"));
        assertTrue(refresh.claim(gone, true, "kanju"));
        assertFalse(refresh.claim(gone, true, "kanju"));
        refresh.reset();
        assertTrue(refresh.claim(gone, true, "kanju"));

        // Each message ends with its error code and includes the HTTP status only when one is
        // known.
        assertEquals("这条视频地址已失效或不存在（HTTP 404 · 错误码 4001）",
                new PlaybackRecovery.Failure(4001, 404).message());
        assertEquals("手机无法解码这条线路的音视频格式，请换源（错误码 4003）",
                new PlaybackRecovery.Failure(4003, 0).message());
        assertEquals("视频加载超时，请检查网络或换源（错误码 2002）",
                new PlaybackRecovery.Failure(2002, 0).message());
    }
}
