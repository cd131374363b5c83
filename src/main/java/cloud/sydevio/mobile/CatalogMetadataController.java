/*
 * Runs metadata lookups that script in the catalogue WebView queues, by loading source pages in
 * separate WebViews (hidden behind other views, or inside a dialog for interactive requests) and
 * reading them with injected adapter script. A main-looper ticker runs every 250 ms: it first
 * injects the adapters and bridge into the catalogue to obtain a document token, then drains
 * queued requests and cancellations. Each request becomes a Job bound to one Page per source, with
 * at most two jobs at once. A job polls its page until it has a result, hits its deadline or is
 * cancelled, and finish() replies through the catalogue queue under the job's token. navigation()
 * and close() bump a generation counter, so callbacks belonging to an older catalogue document
 * drop their results.
 */
package cloud.sydevio.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class CatalogMetadataController {

    private static final String LOG_TAG = "TogetherWatchCatalog";

    /**
     * One running lookup: its request, page and deadline, the callbacks that finish() must remove,
     * and the state carried between polls.
     */
    private final class Job {
        final String id, token;
        final int epoch;
        final JSONObject req;
        final Page page;
        final boolean interactive;
        final long startedAt = SystemClock.elapsedRealtime(), deadline;
        /**
         * One Runnable instance is reused for every poll, so the single removeCallbacks(job.poll)
         * call in finish() stops whichever poll is pending.
         */
        final Runnable poll = () -> read(this);
        Runnable watchdog, reload, playingFallback;
        AlertDialog dialog;
        /**
         * The last non-empty good result, which timeout() sends instead of a bare status.
         */
        JSONObject partial;
        boolean done, retried, readFailureLogged, resumed, pageStarted;
        /**
         * Zero means the timer has not started; read() sets each one on the first qualifying read
         * and resets it when a read leaves the ok or no_episodes states.
         */
        long emptySince, posterSince;
        String lastProgress = "";
        /**
         * Only ever "unavailable" or "verification_required"; timeout() replies with it and
         * retry() requires "unavailable".
         */
        String lastStatus = "unavailable";
        Job(String id, String token, int epoch, JSONObject req,
            Page page, boolean interactive) {
            this.id = id; this.token = token; this.epoch = epoch;
            this.req = req; this.page = page; this.interactive = interactive;
            // Interactive jobs get 178 s, others 28 s.
            deadline = startedAt + (interactive ? 178000 : 28000);
        }
    }

    /**
     * One WebView per source, kept in pages and reused across jobs; a non-null job marks it busy,
     * and start() then answers "busy" to any other request for that source.
     */
    private final class Page {
        final String source;
        final WebView view;
        Job job;
        boolean dead;
        int navigation;
        long completedAt;
        String resultStatus = "";
        String requested = "";
        Page(String source) {
            this.source = source;
            view = new WebView(activity);
            configure.accept(view);
            view.getSettings().setMediaPlaybackRequiresUserGesture(true);
            // The view is measured and laid out at screen size before it is attached, so pages
            // render at a real size. The height is at least the width: a 2400x1080 landscape
            // screen gives 2400x2400.
            int width = activity.getResources().getDisplayMetrics().widthPixels;
            int height = Math.max(
                width,
                activity.getResources().getDisplayMetrics().heightPixels
            );
            view.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
            );
            view.layout(0, 0, width, height);
            view.setWebChromeClient(new WebChromeClient() {
                // Every page permission request, such as camera or microphone, is refused.
                @Override public void onPermissionRequest(PermissionRequest request) { request.deny(); }
            });
            view.setWebViewClient(new WebViewClient() {
                @Override public boolean shouldOverrideUrlLoading(
                        WebView v, WebResourceRequest r) {
                    // Main-frame navigations must pass the source policy, while subframes only
                    // need https; returning true blocks the load.
                    boolean allowed = r.isForMainFrame()
                            ? CatalogMetadataPolicy.allowed(source, r.getUrl().toString())
                            : "https".equals(r.getUrl().getScheme());
                    // A blocked main-frame navigation ends the current job as unavailable and
                    // tells the catalogue.
                    if (!allowed && r.isForMainFrame() && job != null) {
                        finish(job, status("unavailable"), true);
                    }
                    return !allowed;
                }
                @Override public void onPageStarted(
                        WebView v, String url, Bitmap icon) {
                    // read() compares this counter before and after its script runs, to discard
                    // results from a document that was replaced mid-read.
                    navigation++;
                    // Catches navigations that reach the page without passing through
                    // shouldOverrideUrlLoading.
                    if (!CatalogMetadataPolicy.allowed(source, url) && job != null) {
                        v.stopLoading();
                        finish(job, status("unavailable"), true);
                    }
                }
                @Override public void onReceivedError(
                        WebView v, WebResourceRequest r, WebResourceError error) {
                    // Only a failure of the requested URL itself counts. One background retry is
                    // tried first, and the job fails only when retry() declines.
                    if (r.isForMainFrame() && job != null
                        && r.getUrl().toString().equals(job.req.optString("url"))
                        && !retry(job)) {
                        finish(job, status("unavailable"), true);
                    }
                }
                @Override public void onReceivedSslError(
                        WebView v, SslErrorHandler h, SslError e) {
                    // Certificate errors are never bypassed; the load is cancelled and the job
                    // fails.
                    h.cancel();
                    if (job != null) finish(job, status("unavailable"), true);
                }
                @Override public boolean onRenderProcessGone(
                        WebView v, RenderProcessGoneDetail detail) {
                    // dead stops finish() from calling into the crashed view. Removing the page
                    // makes the next request for this source build a fresh Page. Returning true
                    // tells WebView the crash was handled, so the app is not killed.
                    dead = true;
                    if (job != null) finish(job, status("unavailable"), true);
                    pages.remove(source);
                    detach(v);
                    v.destroy();
                    return true;
                }
            });
        }
    }

    private final Activity activity;
    private final WebView catalogue;
    private final ViewGroup queryHost;
    private final String origin, adapters, bridge;
    private final BooleanSupplier enabled;
    private final Consumer<WebView> configure;
    private final Executor disk;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Pages keyed by source id; jobs keyed by request id, never more than two entries because
     * start() answers busy at that size.
     */
    private final LinkedHashMap<String, Page> pages = new LinkedHashMap<>();
    private final LinkedHashMap<String, Job> jobs = new LinkedHashMap<>();
    private EpisodeDirectoryCache directoryCache;
    private boolean preferDirectoryCache;
    /**
     * Empty until the catalogue hands back a token; while empty, tick() performs the handshake
     * instead of draining.
     */
    private String documentToken = "";
    /**
     * Captured into each job and callback as its epoch; any bump makes older work stale in
     * current().
     */
    private int generation;
    private boolean closed;
    /**
     * The default supplier yields no view, so start() never reuses a playing page until
     * preferPlayingPage() is called.
     */
    private Supplier<WebView> playingPage = () -> null;
    private String playingDirectory = "";
    private final Runnable ticker = this::tick;

    CatalogMetadataController(
        Activity activity, WebView catalogue, ViewGroup queryHost,
        String adapters, String bridge, String origin,
        BooleanSupplier enabled, Consumer<WebView> configure,
        Executor disk
    ) {
        this.activity = activity; this.catalogue = catalogue;
        this.queryHost = queryHost;
        this.adapters = adapters; this.bridge = bridge; this.origin = origin;
        this.enabled = enabled; this.configure = configure; this.disk = disk;
        // Starts the ticker loop; each tick reschedules itself through next().
        handler.post(ticker);
    }

    /**
     * Catalogue work is allowed only while the controller is open and the catalogue's current URL
     * passes the policy check for the configured origin.
     */
    private boolean trusted() {
        return !closed && CatalogMetadataPolicy.catalogue(catalogue.getUrl(), origin);
    }

    /**
     * Sets the view supplier and the reader script expression used for detail requests; an empty
     * reader turns reuse off.
     */
    void preferPlayingPage(Supplier<WebView> supplier, String reader) {
        playingPage = supplier;
        playingDirectory = reader;
    }

    void useDirectories(EpisodeDirectoryCache cache, boolean prefer) {
        directoryCache = cache;
        preferDirectoryCache = prefer;
    }

    /**
     * A script condition true only at the configured origin on "/" or "/discover"; every script
     * sent to the catalogue is wrapped in it, so it does nothing once the catalogue is on another
     * page.
     */
    private String guard() {
        return "location.origin===" + JSONObject.quote(origin)
            + " && ['/', '/discover'].includes(location.pathname)";
    }

    /**
     * A new catalogue document: clears the token so the bridge is injected again, and cancels jobs
     * without replies because the old queue is gone.
     */
    void navigation() {
        generation++;
        documentToken = "";
        cancelAll(false);
    }

    /**
     * Cookie writes run on the disk executor; a rejected task, for example after the executor has
     * shut down, is dropped.
     */
    void flush() {
        try { disk.execute(() -> CookieManager.getInstance().flush()); }
        catch (RejectedExecutionException ignored) { }
    }

    /**
     * Safe to call twice. Removing every handler callback stops the ticker and all job timers
     * before the jobs are cancelled without replies.
     */
    void close() {
        if (closed) return;
        closed = true;
        generation++;
        handler.removeCallbacksAndMessages(null);
        cancelAll(false);
        flush();
        for (Page page : pages.values()) { detach(page.view); page.view.destroy(); }
        pages.clear();
    }

    private static void detach(WebView view) {
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
    }

    /**
     * Prepares a page for a job. Interactive pages are not added to queryHost because the dialog
     * shows them. Background pages go in at index 0, under the host's other children, hidden from
     * accessibility and pre-rastered offscreen. onResume() undoes the onPause() from finish().
     */
    private void mount(Page page, boolean interactive) {
        detach(page.view);
        page.view.setFocusable(interactive);
        page.view.setFocusableInTouchMode(interactive);
        page.view.setImportantForAccessibility(interactive
            ? View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
            : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        page.view.getSettings().setOffscreenPreRaster(!interactive);
        if (!interactive) {
            queryHost.addView(page.view, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        page.view.onResume();
    }

    private void cancelAll(boolean reply) {
        // Iterates over a copy because finish() removes each job from the map.
        for (Job job : new ArrayList<>(jobs.values())) finish(job, status("cancelled"), reply);
    }

    private static JSONObject status(String value) {
        JSONObject o = new JSONObject();
        try { o.put("status", value); } catch (Exception ignored) { }
        return o;
    }

    private void next() {
        // Every tick path ends here, keeping the 250 ms loop alive until close().
        if (!closed) handler.postDelayed(ticker, 250);
    }

    private void tick() {
        if (closed) return;
        // If the feature is disabled or the catalogue has left its allowed page, running jobs are
        // cancelled with replies while the loop keeps ticking.
        if (!enabled.getAsBoolean() || !trusted()) {
            cancelAll(true);
            next();
            return;
        }
        final int epoch = generation;
        // Handshake: inject adapters and bridge, then read the queue token. Only a string of 1 to
        // 80 letters, digits or hyphens is kept; otherwise the token stays empty and the next tick
        // tries again.
        if (documentToken.isEmpty()) {
            catalogue.evaluateJavascript(
                "(()=>{if(!(" + guard() + "))return null;" + adapters + ";"
                + bridge + ";return window.__twMetadataQueue?.token;})()",
                raw -> {
                    if (closed) return;
                    if (epoch == generation && trusted()) {
                        try {
                            Object parsed = new JSONTokener(raw).nextValue();
                            if (parsed instanceof String
                                    && ((String) parsed).matches("[a-zA-Z0-9-]{1,80}")) {
                                documentToken = (String) parsed;
                            }
                        } catch (Exception ignored) { }
                    }
                    next();
                });
            return;
        }
        final String token = documentToken;
        catalogue.evaluateJavascript(
            "(()=>{if(!(" + guard() + "))return null;return window.__twMetadataQueue"
            + "?.drain();})()",
            raw -> {
                if (closed) return;
                // A callback from an older generation, or one that arrives after the catalogue
                // moved or was disabled, only reschedules.
                if (epoch != generation || !trusted() || !enabled.getAsBoolean()) {
                    next();
                    return;
                }
                try {
                    // Drain replies over 16 KiB or with a different token are rejected outright.
                    if (raw.length() > 16 * 1024) throw new IllegalArgumentException();
                    JSONObject data = new JSONObject(raw);
                    if (!token.equals(data.optString("token"))) throw new IllegalArgumentException();
                    JSONArray cancelled = data.optJSONArray("cancelled");
                    // Each drain handles at most 16 cancellations and 2 new requests;
                    // cancellations get no reply because the page asked for them.
                    if (cancelled != null) for (int i = 0; i < Math.min(16, cancelled.length()); i++) {
                        Job job = jobs.get(cancelled.optString(i));
                        if (job != null) finish(job, status("cancelled"), false);
                    }
                    JSONArray requests = data.optJSONArray("requests");
                    if (requests != null) for (int i = 0; i < Math.min(2, requests.length()); i++) {
                        start(requests.optJSONObject(i), token, epoch);
                    }
                } catch (Exception ignored) {
                    // A "null" result means the guard failed or the queue object is missing.
                    // Parsing it throws, and navigation() then clears the token so the next tick
                    // injects the bridge again.
                    if (epoch == generation && trusted()
                            && ("null".equals(raw) || raw == null)) {
                        navigation();
                    }
                }
                next();
            });
    }

    /**
     * Delivers a final result to the catalogue queue, keyed by the token and id the request came
     * with.
     */
    private void reply(String token, String id, JSONObject result) {
        if (!trusted()) return;
        catalogue.evaluateJavascript(
            "(()=>{if(" + guard() + ")window.__twMetadataQueue?.complete("
            + JSONObject.quote(token) + "," + JSONObject.quote(id)
            + "," + result + ");})()", null);
    }

    /**
     * Progress updates exist only for searches; an identical snapshot to the previous one is not
     * sent again.
     */
    private void publish(Job job, JSONObject result) {
        if (!current(job) || !job.req.optString("kind").equals("search")) return;
        String snapshot = result.toString();
        if (snapshot.equals(job.lastProgress)) return;
        job.lastProgress = snapshot;
        catalogue.evaluateJavascript(
            "(()=>{if(" + guard() + ")window.__twMetadataQueue?.update?.("
            + JSONObject.quote(job.token) + "," + JSONObject.quote(job.id)
            + "," + snapshot + ");})()", null);
    }

    /**
     * A request is rejected as unavailable when its id is not 1 to 80 word characters or hyphens,
     * when the policy cannot build a request, or when "interactive" is not an actual boolean.
     */
    private void start(JSONObject data, String token, int epoch) {
        if (data == null) return;
        String id = data.optString("id");
        if (!id.matches("[a-zA-Z0-9_-]{1,80}")) return;
        JSONObject req = CatalogMetadataPolicy.request(
            data.optString("kind"), data.optJSONObject("payload"));
        if (req == null || !(data.opt("interactive") instanceof Boolean)) {
            Log.w(LOG_TAG, "request_rejected");
            reply(token, id, status("unavailable"));
            return;
        }
        String source = req.optString("source");
        Page page = pages.get(source);
        // A cached answer for a background request is sent before the busy check, so it arrives
        // even when both job slots are full.
        if (preferDirectoryCache && !data.optBoolean("interactive")
                && directoryCache != null) {
            JSONObject cached = directoryCache.get(req, SystemClock.elapsedRealtime());
            if (cached != null) {
                reply(token, id, cached);
                return;
            }
        }
        // Busy when two jobs are running, the id is already in use, or this source's page is
        // serving another job.
        if (jobs.size() >= 2 || jobs.containsKey(id)
                || page != null && page.job != null) {
            reply(token, id, status("busy"));
            return;
        }
        if (page == null) {
            page = new Page(source);
            pages.put(source, page);
        }
        Job job = new Job(id, token, epoch, req, page, data.optBoolean("interactive"));
        jobs.put(id, job); page.job = job;
        WebView playing = playingPage.get();
        String at = playing == null ? null : playing.getUrl();
        // A detail request may be answered from the page that is already playing,
        // falling back to loading the source page if that does not answer in time.
        boolean reusePlaying = !job.interactive
            && "detail".equals(req.optString("kind"))
            && !playingDirectory.isEmpty()
            && CatalogMetadataPolicy.allowed(source, at);
        if (!reusePlaying) {
            startPage(job);
            return;
        }
        // If the playing page has not answered within 900 ms, the source page is loaded anyway;
        // the script callback removes this fallback.
        job.playingFallback = () -> startPage(job);
        handler.postDelayed(job.playingFallback, 900);
        playing.evaluateJavascript(
            "(()=>{" + adapters + ";return (" + playingDirectory.trim()
                + ")(" + req + "," + JSONObject.quote(at) + ");})()",
            raw -> {
                // Once the fallback has started the page, a late answer from the playing page is
                // ignored.
                if (!current(job) || job.pageStarted) return;
                handler.removeCallbacks(job.playingFallback);
                // The answer counts only if the playing page still shows the same URL and the
                // reply is at most 1 MiB. It must also be ok, match the request's source, item and
                // page URL, and contain at least one episode; anything else falls back to loading
                // the page.
                if (at.equals(playing.getUrl()) && raw != null) {
                    try {
                        if (raw.length() <= 1024 * 1024) {
                            JSONObject result = new JSONObject(raw);
                            if ("ok".equals(result.optString("status"))
                                    && source.equals(result.optString("source_id"))
                                    && req.optString("item").equals(result.optString("item_id"))
                                    && req.optString("url").equals(result.optString("page_url"))
                                    && result.optJSONArray("episodes") != null
                                    && result.optJSONArray("episodes").length() > 0) {
                                finish(job, result, true);
                                return;
                            }
                        }
                    } catch (Exception ignored) { }
                }
                startPage(job);
            });
    }

    private void startPage(Job job) {
        // pageStarted makes this run once per job, whether it is reached through the timer or
        // through the callback.
        if (!current(job) || job.pageStarted) return;
        job.pageStarted = true;
        Page page = job.page;
        String source = page.source;
        mount(page, job.interactive);
        if (job.interactive) {
            // Picks the dialog title's display name from the source id, with a default name for
            // any other id.
            String name = source.equals("pkavi") ? "\u4e03\u5473\u7f51" : source.equals("kanju") ? "\u770b\u5267 AI" : source.equals("huarw") ? "\u534e\u4eba\u5f71\u9662" : "233 \u52a8\u6f2b";
            AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("\u539f\u7ad9\u67e5\u8be2 \u00b7 " + name).setView(page.view)
                .setNegativeButton("\u53d6\u6d88",
                    (d, w) -> finish(job, status("cancelled"), true))
                .setPositiveButton("\u5df2\u5b8c\u6210\uff0c\u7ee7\u7eed", null).create();
            job.dialog = dialog;
            dialog.setOnCancelListener(d ->
                finish(job, status("cancelled"), true));
            dialog.show();
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
            // Setting this listener after show() replaces the button's default dismissal, so
            // pressing it reloads the request URL and the dialog stays open until polling finishes
            // the job.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                if (!job.done) page.view.loadUrl(job.req.optString("url"));
            });
        }
        String url = job.req.optString("url");
        // The current document is reused unless the URL differs, the page left its allowed URLs,
        // or its last ok or no_episodes result is over 60 s old.
        if (!url.equals(page.requested)
                || !CatalogMetadataPolicy.allowed(source, page.view.getUrl())
                || (page.resultStatus.equals("ok")
                    || page.resultStatus.equals("no_episodes"))
                    && SystemClock.elapsedRealtime() - page.completedAt > 60000) {
            // Remembered so the next job for the same URL can reuse the loaded document; finish()
            // clears it after an unavailable result to force a reload.
            page.requested = url;
            page.view.loadUrl(url);
        }
        // The first read comes 400 ms after the load starts; read() then repeats every 500 ms.
        handler.postDelayed(job.poll, 400);
    }

    /**
     * A job stays live only while it is unfinished, belongs to the current generation and token,
     * and the catalogue is still allowed and enabled.
     */
    private boolean current(Job job) {
        return !closed && !job.done && job.epoch == generation
            && documentToken.equals(job.token) && trusted() && enabled.getAsBoolean();
    }

    /**
     * At most one reload for a background job with no partial result and an unavailable last
     * status, and only with at least 6 s left. For a 28 s job that is 23 s old, 5 s remain, so no
     * retry happens.
     */
    private boolean retry(Job job) {
        if (!current(job) || job.interactive || job.retried || job.partial != null
                || !"unavailable".equals(job.lastStatus)
                || job.deadline - SystemClock.elapsedRealtime() < 6000) return false;
        job.retried = true;
        job.reload = () -> {
            if (current(job)) job.page.view.loadUrl(job.req.optString("url"));
        };
        handler.postDelayed(job.reload, 800);
        return true;
    }

    /**
     * Sends the best partial result if there is one, otherwise the last status.
     */
    private void timeout(Job job) {
        if (job.done) return;
        Log.w(LOG_TAG, "read_timeout source=" + job.req.optString("source"));
        finish(job, job.partial != null ? job.partial : status(job.lastStatus), true);
    }

    private void read(Job job) {
        // Any loss of currency ends the job; finish() sends the cancellation only if the
        // generation still matches.
        if (!current(job)) {
            finish(job, status("cancelled"), true);
            return;
        }
        if (SystemClock.elapsedRealtime() > job.deadline) { timeout(job); return; }
        Page page = job.page;
        String at = page.view.getUrl();
        int navigation = page.navigation;
        // While the page is outside its allowed URLs, for example mid-redirect, the poll waits 500
        // ms and skips reading.
        if (!CatalogMetadataPolicy.allowed(page.source, at)) {
            handler.postDelayed(job.poll, 500);
            return;
        }
        // The script returns null if the page URL changed since 'at' was taken or has no body yet;
        // otherwise it returns whether this is the expected page, plus the adapter's reading.
        String code = "(()=>{if(location.href!==" + JSONObject.quote(at)
            + " || !document.body)return null;" + adapters
            + ";const a=window.TogetherWatchCatalogAdapters,r=" + job.req
            + ";return {expected:a.expectedPage(r,location.href),"
            + "data:a.readDocument(document,r)};})()";
        // Ends the job at its deadline even if evaluateJavascript never calls back; each poll
        // schedules a new watchdog and its callback removes it.
        job.watchdog = () -> timeout(job);
        handler.postDelayed(job.watchdog, Math.max(1, job.deadline - SystemClock.elapsedRealtime()));
        page.view.evaluateJavascript(code, raw -> {
            if (job.watchdog != null) handler.removeCallbacks(job.watchdog);
            if (!current(job)) return;
            // Results from a page that has since navigated are ignored.
            if (navigation == page.navigation && at.equals(page.view.getUrl())) try {
                if (raw == null || raw.length() > 1024 * 1024) throw new IllegalArgumentException();
                JSONObject envelope = new JSONObject(raw);
                JSONObject result = envelope.getJSONObject("data");
                String state = result.optString("status");
                job.lastStatus = state.equals("verification_required")
                    ? state : "unavailable";
                // Blocked pages end the job at once. Verification ends only background jobs;
                // interactive ones keep polling while the user completes it in the dialog.
                if (state.equals("access_blocked")
                        || (state.equals("verification_required") && !job.interactive)) {
                    finish(job, result, true);
                    return;
                }
                // A page still unavailable after a full load and 12 s of waiting may be reloaded;
                // retry() applies its own limits.
                if (state.equals("unavailable") && page.view.getProgress() == 100
                        && SystemClock.elapsedRealtime() - job.startedAt >= 12000) {
                    retry(job);
                }
                if (envelope.optBoolean("expected") && (state.equals("ok")
                        || state.equals("no_episodes"))) {
                    // Empty means no_episodes, or a search whose results array is present but has
                    // no rows.
                    boolean empty = state.equals("no_episodes")
                        || job.req.optString("kind").equals("search")
                            && result.optJSONArray("results") != null
                            && result.optJSONArray("results").length() == 0;
                    if (!empty) {
                        job.partial = result;
                        publish(job, result);
                        JSONArray rows = result.optJSONArray("results");
                        boolean missing = false;
                        if (job.req.optString("kind").equals("search") && rows != null) {
                            for (int i = 0; i < rows.length(); i++) {
                                JSONObject row = rows.optJSONObject(i);
                                if (row != null && (row.isNull("poster_url")
                                        || row.optString("poster_url").isEmpty())) missing = true;
                            }
                        }
                        // Search rows missing posters get up to 1.5 s from the first good read to
                        // fill in, unless under 600 ms remain.
                        long now = SystemClock.elapsedRealtime();
                        // Example: the first good read at 5000 ms has rows without posters, so the
                        // job finishes at the first read from 6500 ms on, or sooner if under 600
                        // ms remain before the deadline.
                        if (job.posterSince == 0) job.posterSince = now;
                        if (!missing || now - job.posterSince >= 1500
                                || job.deadline - now < 600) {
                            finish(job, result, true);
                            return;
                        }
                    }
                    // An empty reading finishes only once empty reads have run for over 2000 ms: a
                    // first empty read at 3000 ms does not finish at 5000 ms, but a later read
                    // does.
                    if (job.emptySince == 0) job.emptySince = SystemClock.elapsedRealtime();
                    if (empty && SystemClock.elapsedRealtime() - job.emptySince > 2000) {
                        finish(job, result, true);
                        return;
                    }
                } else { job.emptySince = 0; job.posterSince = 0; job.partial = null; }
                // When the user has left the expected page but it reads ok, for example after a
                // verification step, the request URL is loaded again, once per job.
                if (job.interactive && !job.resumed
                        && !envelope.optBoolean("expected")
                        && state.equals("ok")) {
                    job.resumed = true;
                    page.view.loadUrl(job.req.optString("url"));
                }
            } catch (Exception ignored) {
                // Read failures are logged once per job, and polling continues.
                if (!job.readFailureLogged) {
                    job.readFailureLogged = true;
                    Log.w(LOG_TAG, "read_response_invalid source=" + job.req.optString("source"));
                }
            }
            if (current(job)) handler.postDelayed(job.poll, 500);
        });
    }

    private void finish(Job job, JSONObject result, boolean send) {
        // The result is cached only on the first finish that replies; later calls return early
        // because done is already set.
        if (!job.done && send && directoryCache != null) {
            directoryCache.remember(job.req, result, SystemClock.elapsedRealtime());
        }
        if (job.done) return;
        job.done = true; handler.removeCallbacks(job.poll); jobs.remove(job.id);
        // Frees the page for the next job; completedAt and resultStatus feed the 60 s reuse rule
        // in startPage().
        job.page.job = null;
        job.page.completedAt = SystemClock.elapsedRealtime();
        job.page.resultStatus = result.optString("status");
        if (job.watchdog != null) handler.removeCallbacks(job.watchdog);
        if (job.reload != null) handler.removeCallbacks(job.reload);
        if (job.playingFallback != null) handler.removeCallbacks(job.playingFallback);
        if (job.dialog != null) {
            // The cancel listener is removed before dismissal, so no further finish() call comes
            // from this dialog.
            job.dialog.setOnCancelListener(null);
            job.dialog.dismiss();
        }
        detach(job.page.view);
        if ("unavailable".equals(result.optString("status"))) job.page.requested = "";
        // A crashed view is left alone; a live one stops prerendering, pauses its media and is
        // paused until mount() resumes it.
        if (!job.page.dead) {
            job.page.view.getSettings().setOffscreenPreRaster(false);
            job.page.view.evaluateJavascript(
                "document.querySelectorAll('video,audio').forEach(v=>v.pause())", null);
            job.page.view.onPause();
        }
        flush();
        // After a generation change the old catalogue queue no longer exists, so no reply is sent.
        if (send && job.epoch == generation) reply(job.token, job.id, result);
    }
}
