/*
 * Plain JUnit checks of the pure helpers behind the picker. They cover which URLs map to bundled
 * picker assets and their MIME types, the load and document state machines with their deadlines
 * and tokens, the catalogue policy that checks hosts and builds search and detail requests, and
 * the episode directory cache. Each helper takes the origin O explicitly, so no activity or server
 * is needed.
 */
package cloud.sydevio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

/** The rules that the picker and its catalogue queries rest on. */
public class PickerRulesTest {
    /**
     * Every asset and catalogue check runs against this origin; a host that merely begins with it
     * must not match.
     */
    private static final String O = "https://app-server.example";

    @Test
    public void assets() {
        // Only the discover page carrying both the picker and native flags maps to the HTML asset.
        assertEquals("episode-picker.html", PickerAssets.asset(O + "/discover?picker=1&native=1", O));
        assertNull(PickerAssets.asset(O + "/discover?picker=1", O));
        // Static paths map to asset names under one exact prefix: the adapter script is named
        // picker/catalog-adapters.js while the stylesheet sits at the top level. A path that
        // repeats picker/, a URL with a fragment, or a lookalike host all give null.
        assertEquals("picker/catalog-adapters.js",
                PickerAssets.asset(O + "/static/android-picker/catalog-adapters.js", O));
        assertEquals("episode-picker.css", PickerAssets.asset(O + "/static/android-picker/episode-picker.css", O));
        assertNull(PickerAssets.asset(O + "/static/android-picker/picker/catalog-adapters.js", O));
        assertNull(PickerAssets.asset(O + "/static/android-picker/episode-picker-boot.js#x", O));
        assertNull(PickerAssets.asset("https://app-server.example.evil/static/android-picker/episode-picker.css", O));
        assertEquals("text/css", PickerAssets.mime("episode-picker.css"));
        assertEquals("application/javascript", PickerAssets.mime("picker/watch-history.js"));
    }

    @Test
    public void loadAndDocumentStates() {
        PickerLoadState load = new PickerLoadState();
        load.start(0);
        // After start(0), there is no failure until 20,000 ms, when the load times out. Requests
        // at 20,000 and 25,000 with no reply count as no response by 28,000. A loading reply at
        // 28,000 allows 45,000 ms, failing at 73,000. A verifying reply sets no deadline even at
        // 200,000, and after ready the failure text is empty.
        assertEquals("", load.failure(19_999));
        assertTrue(load.failure(20_000).contains("超时"));
        load.request(20_000);
        load.request(25_000);
        assertTrue(load.failure(28_000).contains("没有响应"));
        load.reply("loading", 28_000);
        assertEquals("", load.failure(72_999));
        assertTrue(load.failure(73_000).contains("仍未读到"));
        load.reply("verifying", 73_000);
        assertEquals("", load.failure(200_000));
        load.reply("ready", 200_000);
        assertTrue(load.isReady());
        assertEquals("", load.failure(900_000));

        // A token is accepted only after commit and only until the next start, so replies meant
        // for an older document are dropped.
        PickerDocumentState document = new PickerDocumentState();
        document.start();
        int token = document.token();
        assertFalse(document.accepts(token));
        document.commit();
        assertTrue(document.accepts(token));
        document.start();
        assertFalse(document.accepts(token));
        // state reads a JSON string reply, and both null and unparseable text count as waiting.
        assertEquals("ready", PickerDocumentState.state("\"ready\""));
        assertEquals("waiting", PickerDocumentState.state("null"));
        assertEquals("waiting", PickerDocumentState.state("{"));
        // A TypeError keeps its name in the P03 code, other error names show the bare code, and
        // untrusted maps to P01.
        assertTrue(PickerDocumentState.failure("error-TypeError").contains("P03-TypeError"));
        assertTrue(PickerDocumentState.failure("error-Boom").contains("（P03）"));
        assertTrue(PickerDocumentState.failure("untrusted").contains("P01"));
    }

    @Test
    public void catalogueRequests() throws Exception {
        // Only discover pages on the origin count as catalogue pages; play pages do not.
        assertTrue(CatalogMetadataPolicy.catalogue(O + "/discover?picker=1", O));
        assertFalse(CatalogMetadataPolicy.catalogue(O + "/discover/play/a/b/c", O));
        // An explicit :443 is refused even though it is the HTTPS default port, so the URL must
        // match exactly as written.
        assertFalse(CatalogMetadataPolicy.allowed("huarw", "https://huarw.com:443/movie/1"));
        assertTrue(CatalogMetadataPolicy.allowed("huarw", "https://huarw.com/movie/1"));
        // Normalization drops the right-to-left override character, folds the full-width letter to
        // ASCII, and collapses whitespace runs into one space with the ends trimmed.
        assertEquals("a b", CatalogMetadataPolicy.normalizeQuery("\u202e ａ\t\n b "));
        JSONObject search = CatalogMetadataPolicy.request("search",
                new JSONObject().put("source", "pkavi").put("q", "进击 的+"));
        // The query is percent-encoded as UTF-8 with a space as %20 and plus as %2B, which is not
        // form encoding.
        assertEquals("https://www.pkavi.com/vs/-------------.html?wd=%E8%BF%9B%E5%87%BB%20%E7%9A%84%2B",
                search.getString("url"));
        // A page other than the first, or a source that offers no search, gives null.
        assertNull(CatalogMetadataPolicy.request("search",
                new JSONObject().put("source", "pkavi").put("q", "x").put("page", 2)));
        assertNull(CatalogMetadataPolicy.request("search", new JSONObject().put("source", "cupfox").put("q", "x")));
        JSONObject kanju = CatalogMetadataPolicy.request("detail", new JSONObject().put("source", "kanju")
                .put("page_url", "https://www.kanju.ai/player/abc?episode=e2"));
        // For a detail request, the player URL loses its query and the item id is taken from the
        // path; for another source, a page URL with a query gives null.
        assertEquals("https://www.kanju.ai/player/abc", kanju.getString("url"));
        assertEquals("abc", kanju.getString("item"));
        assertEquals("0123456789abcdef01234567", CatalogMetadataPolicy.request("detail", new JSONObject()
                .put("source", "233dm").put("page_url", "https://www.233dm.com/anime/0123456789abcdef01234567.html"))
                .getString("item"));
        assertNull(CatalogMetadataPolicy.request("detail", new JSONObject().put("source", "huarw")
                .put("page_url", "https://huarw.com/movie/12?x=1")));
        // Unknown kinds give null.
        assertNull(CatalogMetadataPolicy.request("list", new JSONObject().put("source", "huarw")));
    }

    @Test
    public void directoryCache() throws Exception {
        // Only ok results are stored, and the hit keeps just one of three episodes, dropping the
        // entry with the malformed id and the one with an empty title.
        EpisodeDirectoryCache cache = new EpisodeDirectoryCache();
        JSONObject req = new JSONObject("{\"kind\":\"detail\",\"source\":\"pkavi\",\"item\":\"12\","
                + "\"url\":\"https://www.pkavi.com/mv/12.html\"}");
        JSONObject data = new JSONObject("{\"status\":\"ok\",\"source_id\":\"pkavi\",\"item_id\":\"12\","
                + "\"page_url\":\"https://www.pkavi.com/mv/12.html\",\"title\":\"剧\",\"episodes\":["
                + "{\"id\":\"1-1\",\"title\":\"第1集\"},{\"id\":\"bad\",\"title\":\"x\"},{\"id\":\"1-2\",\"title\":\"\"}]}");
        cache.remember(req, new JSONObject(data.toString().replace("\"ok\"", "\"no_episodes\"")), 0);
        assertNull(cache.get(req, 0));
        cache.remember(req, data, 1_000);
        JSONObject hit = cache.get(req, 2_000);
        assertEquals(1, hit.getJSONArray("episodes").length());
        // get hands back a copy, so editing a hit leaves the cached title unchanged.
        hit.put("title", "changed");
        assertEquals("剧", cache.get(req, 2_000).getString("title"));
        // A different URL misses, and so does a time earlier than the one the entry was stored at.
        assertNull(cache.get(new JSONObject(req.toString()).put("url", "https://www.pkavi.com/mv/13.html"), 2_000));
        assertNull(cache.get(req, 500));
        cache.remember(req, data, 1_000);
        // An entry stored at 1,000 is gone at 1,000 + 900,000 + 1, that is, just past 15 minutes.
        assertNull(cache.get(req, 1_000 + 15 * 60 * 1000 + 1));
        // After nine items are stored, item 1 is evicted while item 9 remains, so the cache holds
        // fewer than nine entries and drops the oldest first.
        for (int item = 1; item <= 9; item++) {
            cache.remember(new JSONObject(req.toString()).put("item", "" + item),
                    new JSONObject(data.toString()).put("item_id", "" + item), 0);
        }
        assertNull(cache.get(new JSONObject(req.toString()).put("item", "1"), 0));
        assertEquals(1, cache.get(new JSONObject(req.toString()).put("item", "9"), 0)
                .getJSONArray("episodes").length());
    }
}
