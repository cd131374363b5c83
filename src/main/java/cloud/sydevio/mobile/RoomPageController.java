/*
 * Drives a WebView through a two-step room load and keeps it hidden under a cover view until it is
 * ready. First a locally generated placeholder page on the site origin seeds local storage. Then
 * the room page loads and is polled until its scripts report it is ready. All phase, deadline and
 * staleness bookkeeping lives in RoomPageLoad, and this controller turns its answers into view
 * changes and script calls. open starts each attempt, watch reschedules itself on the main-thread
 * handler, and the WebViewClient feeds navigations and errors into the same state. Failures show a
 * message with a retry button.
 */
package cloud.sydevio.mobile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.UUID;
import java.util.function.Consumer;

final class RoomPageController {
    private final WebView web;
    private final View cover;
    private final TextView message;
    private final View retry;
    /**
     * Bound to the main looper, so queued polls and their WebView calls run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String origin;
    private final Runnable ready;
    private final Runnable navigation;
    private final Consumer<String> external;
    private final RoomPageLoad state = new RoomPageLoad();
    /**
     * Kept so that retry can reopen the same room with the same inputs; token and both URLs are
     * regenerated on every open.
     */
    private String room = "", nickname = "", legal = "", target = "", bootstrap = "", token = "";
    /**
     * pending is true while one evaluateJavascript result is outstanding, so only one script runs
     * at a time even though polls fire every 500 ms; paused stops watch from doing anything.
     */
    private boolean pending, paused;

    RoomPageController(
            Activity activity,
            WebView web,
            FrameLayout host,
            String origin,
            Runnable ready,
            Runnable navigation,
            Consumer<String> external
    ) {
        this.web = web;
        this.origin = origin;
        this.ready = ready;
        this.navigation = navigation;
        this.external = external;
        cover = activity.getLayoutInflater().inflate(R.layout.room_loading, host, false);
        message = cover.findViewById(R.id.roomLoadMessage);
        retry = cover.findViewById(R.id.roomLoadRetry);
        host.addView(cover, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A late tap after close is ignored so it cannot revive a closed page.
        retry.setOnClickListener(x -> {
            if (state.phase() != RoomPageLoad.Phase.CLOSED) open(room, nickname, legal);
        });
        web.setWebViewClient(new Client());
        // Stays hidden until the room reports ready.
        web.setVisibility(View.INVISIBLE);
    }

    /**
     * Begins a fresh attempt: queued polls are dropped, and state.begin returns a new epoch, so
     * callbacks from any earlier attempt fail their accepts check.
     */
    void open(String id, String name, String notice) {
        handler.removeCallbacksAndMessages(null);
        navigation.run();
        web.stopLoading();
        room = id;
        nickname = name;
        legal = notice;
        // A fresh token per attempt lets the initialize script tell this placeholder apart from a
        // stale one still in the WebView.
        token = UUID.randomUUID().toString();
        bootstrap = origin + "/__tw_room_bootstrap/" + token;
        // Uri.encode keeps the id a single path segment, for example "a b" becomes "a%20b".
        target = origin + "/mobile-room/" + Uri.encode(id);
        int epoch = state.begin(bootstrap, target, SystemClock.elapsedRealtime());
        // Any outstanding script result belongs to the old document and will be rejected, so it
        // must not block the first poll.
        pending = false;
        loading();
        // A local placeholder page on the site's origin lets local storage be seeded before the room page loads.
        web.loadDataWithBaseURL(bootstrap, RoomPageScripts.document(token), "text/html", "UTF-8", bootstrap);
        watch(epoch);
    }

    /**
     * Requires the WebView to still be on the room URL, because a navigation away may not have
     * been reported to the client yet.
     */
    boolean isReady() {
        return state.phase() == RoomPageLoad.Phase.READY
                && target.equals(web.getUrl());
    }

    void close() {
        // State is closed first so callbacks triggered by stopping and by the blank page see
        // CLOSED and do nothing.
        state.close();
        handler.removeCallbacksAndMessages(null);
        pending = false;
        navigation.run();
        web.stopLoading();
        web.setVisibility(View.INVISIBLE);
        web.loadUrl("about:blank");
    }

    /**
     * Only stops polling; the deadline is left alone because resume sets a fresh one.
     */
    void pause() {
        paused = true;
        handler.removeCallbacksAndMessages(null);
    }

    void resume() {
        paused = false;
        pending = false;
        // resume bumps document so a script result from before the pause is ignored, and gives
        // BOOTSTRAP or ROOM a new 20 s deadline; watch then returns at once if READY, FAILED or
        // CLOSED.
        state.resume(SystemClock.elapsedRealtime());
        handler.removeCallbacksAndMessages(null);
        watch(state.epoch());
    }

    private void loading() {
        web.setVisibility(View.INVISIBLE);
        cover.setVisibility(View.VISIBLE);
        retry.setVisibility(View.GONE);
        message.setText("正在连接房间，聊天与同步准备好后自动显示…");
    }

    /**
     * Only the first failure of an attempt is shown, and state.fail bumps document so pending
     * script results are dropped.
     */
    private void fail(String text) {
        if (state.phase() == RoomPageLoad.Phase.CLOSED
                || state.phase() == RoomPageLoad.Phase.FAILED) return;
        state.fail();
        showFailure(text);
    }

    /**
     * Called directly where the state is already FAILED, such as a timeout, because fail's guard
     * would skip it.
     */
    private void showFailure(String text) {
        handler.removeCallbacksAndMessages(null);
        pending = false;
        navigation.run();
        web.stopLoading();
        web.setVisibility(View.INVISIBLE);
        cover.setVisibility(View.VISIBLE);
        retry.setVisibility(View.VISIBLE);
        message.setText(text + "\n当前影片不会切换，无需重新建房。");
    }

    // Polls the page every 500 ms until it reports ready, fails or the deadline passes.
    private void watch(int generation) {
        // Stops when paused, when a newer open or close has replaced this generation, or once
        // ready.
        if (paused || !state.current(generation)
                || state.phase() == RoomPageLoad.Phase.READY) return;
        // timedOut has already marked the state FAILED, so the message goes through showFailure
        // rather than fail.
        if (state.timedOut(SystemClock.elapsedRealtime())) {
            showFailure("房间页面连接超时（R01），请重试。");
            return;
        }
        // The next poll is queued before the script is sent, so the timeout check keeps running
        // even if a callback never arrives.
        handler.postDelayed(() -> watch(generation), 500);
        if (pending) return;
        pending = true;
        // Snapshot of the document counter; a page start, resume or failure in the meantime bumps
        // it and the result below is discarded.
        int documentId = state.document();
        boolean initializing = state.phase() == RoomPageLoad.Phase.BOOTSTRAP;
        String js = initializing
                ? RoomPageScripts.initialize(bootstrap, token, room, nickname, legal)
                : RoomPageScripts.probe(target, room);
        web.evaluateJavascript(js, raw -> {
            if (!state.accepts(generation, documentId)) return;
            pending = false;
            // evaluateJavascript hands the result over JSON-encoded, so string results arrive
            // wrapped in double quotes.
            if ("\"storage-error\"".equals(raw)) {
                fail("房间初始化失败（R02），本机存储暂不可用。");
                return;
            }
            if ("\"legal\"".equals(raw)) {
                fail("网站使用说明已变化（R03），请返回首页确认新版说明或更新 APP。");
                return;
            }
            // state.initialized succeeds only once per bootstrap document and moves the phase to
            // ROOM before the room page is loaded.
            if (initializing && "\"initialized\"".equals(raw)
                    && state.initialized(
                            generation,
                            documentId,
                            SystemClock.elapsedRealtime()
                    )) {
                web.loadUrl(target);
                return;
            }
            // The URL check guards against the WebView having moved on between the probe and its
            // callback; state.ready succeeds only from ROOM.
            if (!initializing && "\"ready\"".equals(raw)
                    && target.equals(web.getUrl())
                    && state.ready(generation, documentId)) {
                handler.removeCallbacksAndMessages(null);
                cover.setVisibility(View.GONE);
                web.setVisibility(View.VISIBLE);
                ready.run();
            }
        });
    }

    /**
     * Confines the WebView to the one URL expected for the current phase and turns main-frame
     * errors for that URL into failures.
     */
    private final class Client extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest r) {
            // Subframe navigations are always cancelled.
            if (!r.isForMainFrame()) return true;
            String url = r.getUrl().toString();
            if (state.current(state.epoch()) && state.expected(url)) return false;
            // Tapped links open externally only when UrlPolicy.normalizeHttpsUrl returns a
            // non-empty string, and they never load here; navigations without a gesture fail the
            // attempt.
            if (r.hasGesture()) {
                if (!UrlPolicy.normalizeHttpsUrl(url).isEmpty()) external.accept(url);
            } else if (state.phase() != RoomPageLoad.Phase.CLOSED) {
                // Only a hierarchical URL has a query; an opaque one such as mailto: is R04.
                fail(r.getUrl().isHierarchical() && r.getUrl().getQueryParameter("notice") != null
                        ? "网站使用说明需要重新确认（R03）。"
                        : "房间页面发生异常跳转（R04），已阻止显示其他页面。");
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap icon) {
            // During BOOTSTRAP or ROOM, starts of unexpected URLs are ignored, but leaving the
            // room page once READY fails the attempt.
            if (state.phase() == RoomPageLoad.Phase.CLOSED
                    || state.phase() == RoomPageLoad.Phase.FAILED) return;
            if (!state.expected(url)) {
                if (state.phase() == RoomPageLoad.Phase.READY) {
                    fail("房间页面地址不匹配（R04），请重试。");
                }
                return;
            }
            // A new document has started, so any outstanding script result is stale and pending is
            // cleared.
            navigation.run();
            pending = false;
            // started bumps document and, on a mismatch, has already set FAILED, which is why
            // showFailure is used instead of fail.
            if (!state.started(url, SystemClock.elapsedRealtime())) {
                if (state.phase() == RoomPageLoad.Phase.FAILED) {
                    showFailure("房间页面地址不匹配（R04），请重试。");
                }
                return;
            }
            // A reload after READY shows the cover again and restarts polling with a 20 s
            // deadline.
            loading();
            handler.removeCallbacksAndMessages(null);
            watch(state.epoch());
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError error) {
            // Subresource errors and errors for other URLs are ignored.
            if (req.isForMainFrame() && state.expected(req.getUrl().toString())) {
                fail("房间页面无法连接（R05 / "
                        + error.getErrorCode() + "），请检查网络后重试。");
            }
        }

        @Override
        public void onReceivedHttpError(
                WebView view,
                WebResourceRequest req,
                WebResourceResponse response
        ) {
            if (req.isForMainFrame() && state.expected(req.getUrl().toString())) {
                fail("房间服务器返回错误（R06 / "
                        + response.getStatusCode() + "），请重试或检查服务器。");
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler h, SslError error) {
            // The connection is always cancelled, but a failure is only reported when the URL is
            // the one expected.
            h.cancel();
            if (state.expected(error.getUrl())) fail("房间网站证书异常（R07），已停止连接。");
        }
    }
}
