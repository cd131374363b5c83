/*
 * Checks the pure rules behind joining a room, with no Android runtime. RoomInvite.parse pulls a
 * room id out of pasted text or a link. RoomPageLoad tracks epochs, documents, phases and
 * deadlines from the boot page to the room page. RoomPageScripts builds the scripts given to that
 * page. Each test builds its own objects, so the tests share no state.
 */
package cloud.sydevio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules that joining a room rests on: invite parsing, the load phases, the page scripts. */
public class RoomRulesTest {
    /**
     * parse accepts links only on this host, which is passed in on every call.
     */
    private static final String HOST = "app-server.example";

    @Test
    public void inviteParsing() {
        assertEquals("abcd_1234", RoomInvite.parse("房间号： abcd_1234", HOST));
        // A 24-digit hex id is expected back in lower case.
        assertEquals("0123456789abcdef01234567",
                RoomInvite.parse("0123456789ABCDEF01234567", HOST));
        // A link may sit inside prose with trailing punctuation, and the host matches regardless
        // of case.
        assertEquals("Room-1", RoomInvite.parse("看这里 https://APP-SERVER.example/room/Room-1/)。", HOST));
        assertEquals("Room-1", RoomInvite.parse("https://app-server.example/?room=Room-1", HOST));
        // A repeated room parameter gives no room at all. The empty string, never null, is the
        // no-match answer here, even for null input.
        assertEquals("", RoomInvite.parse("https://app-server.example/?room=a1b2&room=c3d4", HOST));
        assertEquals("", RoomInvite.parse("https://app-server.example/other/Room-1", HOST));
        // An explicit port or user info on the right host still gives no room.
        assertEquals("", RoomInvite.parse("https://app-server.example:8443/room/Room-1", HOST));
        assertEquals("", RoomInvite.parse("https://user@app-server.example/room/Room-1", HOST));
        assertEquals("", RoomInvite.parse("abc", HOST));
        assertEquals("", RoomInvite.parse(null, HOST));
    }

    @Test
    public void loadPhases() {
        RoomPageLoad load = new RoomPageLoad();
        // begin returns the epoch that later answers must carry. The load then expects the boot
        // URL first and the room URL after it.
        int epoch = load.begin("https://o/boot", "https://o/mobile-room/r", 0);
        assertTrue(load.expected("https://o/boot"));
        int document = load.document();
        assertFalse(load.ready(epoch, document));
        assertTrue(load.initialized(epoch, document, 1_000));
        // The first document's late answers no longer count.
        assertFalse(load.accepts(epoch, document));
        assertTrue(load.expected("https://o/mobile-room/r"));
        assertTrue(load.started("https://o/mobile-room/r", 1_000));
        assertTrue(load.ready(epoch, load.document()));
        assertEquals(RoomPageLoad.Phase.READY, load.phase());
        // A reload of the ready page starts over in ROOM with a new deadline.
        assertTrue(load.started("https://o/mobile-room/r", 5_000));
        assertFalse(load.timedOut(24_999));
        assertTrue(load.timedOut(25_000));
        assertEquals(RoomPageLoad.Phase.FAILED, load.phase());
        assertFalse(load.current(epoch));

        // A new begin makes every earlier epoch stale. A navigation outside the expected pair is
        // refused, and the phase reads FAILED.
        int next = load.begin("https://o/boot2", "https://o/mobile-room/r", 0);
        assertFalse(load.current(epoch));
        assertFalse(load.started("https://o/elsewhere", 0));
        assertEquals(RoomPageLoad.Phase.FAILED, load.phase());
        load.begin("https://o/boot3", "https://o/mobile-room/r", 0);
        int before = load.document();
        load.resume(10_000);
        // next + 1 assumes that begin numbers epochs one after another. resume opens a new
        // document and restarts the deadline from 10_000, so the earlier document no longer
        // counts.
        assertFalse(load.accepts(next + 1, before));
        assertFalse(load.timedOut(29_999));
        load.close();
        // After close, fail leaves the phase at CLOSED.
        load.fail();
        assertEquals(RoomPageLoad.Phase.CLOSED, load.phase());
    }

    @Test
    public void pageScripts() {
        String token = "0f1e2d3c-aaaa";
        assertTrue(RoomPageScripts.document(token).contains("data-room-bootstrap=\"" + token + "\""));
        try {
            // A token that could break out of the attribute is rejected with
            // IllegalArgumentException.
            RoomPageScripts.document("\"><script>");
            throw new AssertionError("token accepted");
        } catch (IllegalArgumentException expected) {
        }
        String init = RoomPageScripts.initialize("https://o/boot", token, "r1", "a'\"</script>", "v1");
        // The user name goes in as a double-quoted JSON string, with "</" written as "<\/" so that
        // it cannot end the script element.
        assertTrue(init.contains("localStorage.setItem('tw_username',\"a'\\\"<\\/script>\")"));
        assertTrue(init.contains("'tw_legal_notice_version',\"v1\""));
        String probe = RoomPageScripts.probe("https://o/mobile-room/r1", "r1");
        assertTrue(probe.contains("getElementById('roomData')?.value===\"r1\""));
        assertTrue(probe.contains("TW_LEGAL_GATE_BLOCKED"));
    }
}
