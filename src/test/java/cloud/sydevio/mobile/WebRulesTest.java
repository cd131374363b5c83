/*
 * Plain JUnit checks of the policies behind playing a program's page. ProgramPolicy maps a source,
 * item and episode to a page URL and back. MediaSourcePolicy classifies media URLs.
 * PlaybackPreparation and NativeHandoff time and gate the switch to native playback.
 * PlaybackRequestHeaders chooses which observed headers go with a media URL. PlaybackBoundary and
 * DanmakuPacket filter what crosses between the page and the player. Each test builds its own
 * objects from literals.
 */
package cloud.sydevio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

/** The rules that playing a program's page rests on. */
public class WebRulesTest {
    private static final String SERVER = "https://app-server.example";

    @Test
    public void programs() {
        // The "ep-" prefix is stripped into the query: "ep-e1" becomes episode=e1, and fromPage
        // below adds the prefix back.
        assertEquals("https://www.kanju.ai/player/a_b?episode=e1",
                ProgramPolicy.create("kanju", "a_b", "ep-e1").page);
        assertNull(ProgramPolicy.create("kanju", "a b", "page"));
        // The item "12-3" is split into two path segments, 12/3.
        assertEquals("https://www.fcma.cc/p/12/3/45", ProgramPolicy.create("fcma", "12-3", "45").page);
        // An episode whose leading part is not its item is refused.
        assertNull(ProgramPolicy.create("huarw", "12", "13-1"));
        // The sample source has no page of its own.
        assertNull(ProgramPolicy.create("sample", "sintel", "page"));
        assertTrue(ProgramPolicy.create("233dm", "0123456789abcdef01234567", "1-2").page
                .endsWith("/play/1/2.html"));
        assertEquals("EP3", ProgramPolicy.handoff(SERVER + "/discover/play/yhdmoe/9/EP3", SERVER).episode);
        // A hand-off link must match exactly on the given server. A trailing slash, a query or
        // another host each give null.
        assertNull(ProgramPolicy.handoff(SERVER + "/discover/play/yhdmoe/9/EP3/", SERVER));
        assertNull(ProgramPolicy.handoff(SERVER + "/discover/play/yhdmoe/9/EP3?x=1", SERVER));
        assertNull(ProgramPolicy.handoff("https://evil.example/discover/play/yhdmoe/9/EP3", SERVER));
        ProgramPolicy.Selection current = ProgramPolicy.create("yhdmoe", "9", "EP3");
        // The picker gives a new selection only for a different episode of the same program. The
        // current episode or another source gives null.
        assertNull(ProgramPolicy.pickerSelection(SERVER + "/discover/play/yhdmoe/9/EP3", SERVER, current));
        assertNull(ProgramPolicy.pickerSelection(SERVER + "/discover/play/huarw/9/9-1", SERVER, current));
        assertEquals("EP4", ProgramPolicy.pickerSelection(SERVER + "/discover/play/yhdmoe/9/EP4",
                SERVER, current).episode);
        assertEquals("ep-e2", ProgramPolicy.fromPage("https://kanju.ai/player/x1?line=l1&episode=e2").episode);
        // An episode parameter that is repeated or missing gives null, while an unrelated line
        // parameter is ignored.
        assertNull(ProgramPolicy.fromPage("https://kanju.ai/player/x1?episode=e2&episode=e3"));
        assertNull(ProgramPolicy.fromPage("https://kanju.ai/player/x1?ad=1"));
        // On this source the episode is read from the fragment after "play_ep_".
        assertEquals("EP2.5", ProgramPolicy.fromPage("https://yhdmoe.com/watch/7#play_ep_EP2.5").episode);
        assertNull(ProgramPolicy.fromPage("https://yhdmoe.com/watch/7"));
        assertEquals("sintel", ProgramPolicy.fromPage(
                "https://media.w3.org/2010/05/sintel/trailer.mp4").item);
        assertNull(ProgramPolicy.fromPage("https://huarw.com:8443/play/1-2"));
        // The episode "page" marks a selection that must be confirmed and is not exact.
        assertTrue(ProgramPolicy.create("kanju", "x", "page").needsConfirmation());
        assertFalse(ProgramPolicy.create("kanju", "x", "page").exact());
    }

    @Test
    public void mediaSources() {
        // Subdomains and a trailing root dot still match the host. A name that merely ends with
        // the same letters does not. Unparseable input falls back to the web page.
        assertTrue(MediaSourcePolicy.preferWeb("https://m.youtube.com./watch"));
        assertFalse(MediaSourcePolicy.preferWeb("https://notyoutube.com/watch"));
        assertTrue(MediaSourcePolicy.preferWeb("not a url"));
        // The extension is checked regardless of case and after dropping the query. Plain http and
        // user info are refused.
        assertTrue(MediaSourcePolicy.isMedia("https://cdn.example/a/B.M3U8?token=1"));
        assertFalse(MediaSourcePolicy.isMedia("http://cdn.example/a.mp4"));
        assertFalse(MediaSourcePolicy.isMedia("https://u@cdn.example/a.mp4"));
        // With the second flag false, a URL without a media extension is not playable. With it
        // true, even ".image" is, ".php" also needs the third flag, and a directory path is
        // refused even then.
        assertFalse(MediaSourcePolicy.playable("https://cdn.example/stream", false));
        assertTrue(MediaSourcePolicy.playable("https://cdn.example/stream", true));
        assertTrue(MediaSourcePolicy.playable("https://cdn.example/cover.image", true));
        assertFalse(MediaSourcePolicy.playable("https://cdn.example/index.php", true));
        assertTrue(MediaSourcePolicy.playable("https://cdn.example/index.php", true, true));
        assertFalse(MediaSourcePolicy.playable("https://cdn.example/dir/", true, true));
        // The origin keeps an explicit port and ends in a slash. An http URL gives the empty
        // string.
        assertEquals("https://cdn.example:8443/", MediaSourcePolicy.origin("https://cdn.example:8443/a?b"));
        assertEquals("", MediaSourcePolicy.origin("http://cdn.example/a"));
        // The display name is the host, " / ", then the path cut to 55 characters plus an
        // ellipsis: 60 x's show as 55.
        assertEquals("cdn.example / " + "x".repeat(55) + "…",
                MediaSourcePolicy.displayName("https://cdn.example/" + "x".repeat(60)));
    }

    @Test
    public void preparationAndHandoff() {
        PlaybackPreparation preparation = new PlaybackPreparation();
        preparation.start(0);
        assertEquals(24, preparation.secondsLeft(1));
        preparation.advance(PlaybackPreparation.SCAN, 10_000);
        preparation.advance(PlaybackPreparation.CONFIRM, 11_000);
        // Each advance restarts the countdown from its own time, so 24 seconds are still reported
        // at 10_000.
        assertEquals(24, preparation.secondsLeft(10_000));
        preparation.advance(PlaybackPreparation.SCAN + 1, 50_000);
        assertFalse(preparation.active(60_000));
        preparation.stop();
        // After stop, the preparation is inactive at any time.
        assertFalse(preparation.active(0));

        NativeHandoff handoff = new NativeHandoff();
        // commit succeeds only once, and only for the exact pair given to begin.
        assertFalse(handoff.commit(-1, -1));
        handoff.begin(3, 7);
        assertFalse(handoff.commit(3, 8));
        assertTrue(handoff.commit(3, 7));
        assertFalse(handoff.commit(3, 7));
    }

    @Test
    public void requestHeaders() {
        PlaybackRequestHeaders headers = new PlaybackRequestHeaders();
        String media = "https://cdn.example/v.m3u8";
        PlaybackRequestHeaders.Snapshot plain = headers.snapshot(media, "https://site.example/", "UA");
        assertEquals(Map.of("Referer", "https://site.example/", "User-Agent", "UA"), plain.selected);
        // An observation over http is ignored for the https media URL. The later snapshot shows no
        // trace of it.
        headers.observe("http://cdn.example/v.m3u8", Map.of("Referer", "https://x.example/"));
        // Header names match regardless of case. The Referer loses its query and fragment, and the
        // Origin is cut to scheme and host. The Cookie is dropped. A User-Agent containing CR LF
        // is replaced by the one supplied.
        headers.observe(media, Map.of("referer", "https://site.example/p?q=1#f",
                "Origin", "https://site.example/path", "Cookie", "c=1", "User-Agent", "bad\r\nX: 1"));
        PlaybackRequestHeaders.Snapshot seen = headers.snapshot(media, "", "UA");
        assertEquals(Map.of("Referer", "https://site.example/p", "Origin", "https://site.example",
                "User-Agent", "UA"), seen.selected);
        // The chosen headers follow only URLs on the media's origin. Other hosts get only the
        // User-Agent.
        assertEquals(seen.selected, seen.forUrl("https://cdn.example/seg1.ts"));
        assertEquals(Map.of("User-Agent", "UA"), seen.forUrl("https://other.example/seg1.ts"));
        headers.clear();
        // The snapshot keeps its own observations after the source is cleared.
        assertEquals(1, seen.observed.size());
    }

    @Test
    public void boundary() throws Exception {
        // An area of 0 reduces the sample to inactive.
        assertEquals("{\"active\":false}", PlaybackBoundary.sample(
                new JSONObject("{\"active\":true,\"area\":0,\"time\":1,\"session\":1}"), 2).toString());
        JSONObject sample = PlaybackBoundary.sample(new JSONObject("{\"active\":true,\"area\":9,"
                + "\"time\":5,\"speed\":9,\"session\":4,\"ready\":true,\"blocked\":true,\"events\":["
                + "{\"type\":\"play\",\"time\":5},{\"type\":\"jump\",\"time\":1}]}"), 2);
        // The session is rebuilt as "web-" plus the generation and the page's session. Speed 9 is
        // clamped to 4, and only one of the two events survives.
        assertEquals("web-2-4", sample.getString("session"));
        assertEquals(4.0, sample.getDouble("speed"), 0);
        assertFalse(sample.getBoolean("ready"));
        assertEquals(1, sample.getJSONArray("events").length());
        // A command for another session gives null, and a volume of -3 is raised to 0.
        assertNull(PlaybackBoundary.command(new JSONObject("{\"session\":\"web-2-5\",\"type\":\"volume\"}"), 2, 4));
        assertEquals(0.0, PlaybackBoundary.command(new JSONObject(
                "{\"session\":\"web-2-4\",\"type\":\"volume\",\"value\":-3}"), 2, 4).getDouble("value"), 0);
        JSONObject state = PlaybackBoundary.command(new JSONObject("{\"session\":\"web-2-4\","
                + "\"type\":\"state\",\"id\":3,\"time\":30,\"playing\":false,\"seek\":true}"), 2, 4);
        // The session string is parsed back to the page's number, 4.
        assertEquals(4, state.getLong("session"));
        assertEquals(30.0, state.getDouble("time"), 0);
        // A negative command id gives null.
        assertNull(PlaybackBoundary.command(new JSONObject("{\"session\":\"web-2-4\","
                + "\"type\":\"state\",\"id\":-1,\"time\":30}"), 2, 4));
    }

    @Test
    public void danmakuPackets() throws Exception {
        // A session other than the expected one, or a packet without items, gives null.
        assertNull(DanmakuPacket.clean(new JSONObject("{\"session\":\"2\",\"items\":[]}"), 1));
        assertNull(DanmakuPacket.clean(new JSONObject("{\"session\":\"1\"}"), 1));
        // Of seven items only two survive. Text is cut to 80 characters, and an item without a
        // kind gets "public". The session here is the number 1 compared with the string "1".
        JSONObject clean = DanmakuPacket.clean(new JSONObject("{\"session\":1,\"enabled\":true,\"items\":["
                + "{\"text\":\"" + "长".repeat(90) + "\",\"time\":1,\"lane\":5,\"kind\":\"room\"},"
                + "{\"text\":\"x\",\"time\":1,\"lane\":2.5},{\"text\":\"y\",\"time\":-1,\"lane\":0},"
                + "{\"text\":7,\"time\":1,\"lane\":0},{\"text\":\"z\",\"time\":2,\"lane\":6},"
                + "{\"text\":\"w\",\"time\":3,\"lane\":1,\"kind\":\"vip\"},"
                + "{\"text\":\"late\",\"time\":3,\"lane\":1}]}"), "1");
        assertTrue(clean.getBoolean("enabled"));
        assertEquals(2, clean.getJSONArray("items").length());
        assertEquals(80, clean.getJSONArray("items").getJSONObject(0).getString("text").length());
        assertEquals("room", clean.getJSONArray("items").getJSONObject(0).getString("kind"));
        assertEquals("public", clean.getJSONArray("items").getJSONObject(1).getString("kind"));
    }
}
